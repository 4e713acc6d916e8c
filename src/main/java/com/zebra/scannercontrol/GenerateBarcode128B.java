/*
 * Builds the bar and space widths of a Code 128 code set B symbol for a string, computing the
 * check symbol while it appends one pattern per character.
 */
package com.zebra.scannercontrol;

/**
 * Code 128 code set B symbol of a string: start B, one symbol per character, the modulo-103
 * check symbol and the stop symbol.
 */
class GenerateBarcode128B {
    /**
     * Bar and space widths in modules of symbol values 0 to 105, bar first; 106 is the stop.
     */
    private static final String[] PATTERNS = {
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232", "2331112"};
    /**
     * Set B value used for the marker character 3.
     */
    private static final int FNC3 = 96;
    private static final int START_B = 104;
    private static final int STOP = 106;
    private final String pattern;

    /**
     * A (char) 3, which SDKHandler puts first to mark a programming barcode, is encoded as FNC3;
     * every other character must be printable ASCII (32 to 127).
     */
    GenerateBarcode128B(String data) {
        StringBuilder widths = new StringBuilder(PATTERNS[START_B]);
        // The start symbol's value enters the sum once, with weight 1.
        int checksum = START_B;
        for (int i = 0; i < data.length(); i++) {
            // Example: 'A' gives 65 - 32 = 33; a character below 32 other than 3, or above 127,
            // gives an index outside PATTERNS and an ArrayIndexOutOfBoundsException.
            int value = data.charAt(i) == 3 ? FNC3 : data.charAt(i) - 32;
            widths.append(PATTERNS[value]);
            // Weights start at 1 for the first data character. Example "AB": 104 + 1*33 + 2*34 =
            // 205, and 205 % 103 = 102 picks the check pattern.
            checksum += (i + 1) * value;
        }
        // The result has 6 digits per symbol and 7 for the stop, so an n-character string gives 6
        // * (n + 2) + 7 digits, 25 for one character.
        pattern = widths.append(PATTERNS[checksum % 103]).append(PATTERNS[STOP]).toString();
    }

    /**
     * @return the widths in modules of all bars and spaces from start to stop, one digit each,
     * alternating bar and space and beginning with a bar
     */
    String getPattern() {
        return pattern;
    }
}
