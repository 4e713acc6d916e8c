/*
 * Decodes raw scan records from scanner beacons into ZebraBeacon objects and keeps a shared list
 * of those that pass the callback's filters. getInstance must run first: it creates the singleton
 * and the list, stores the callback and, on API 24 and later, creates the date formatters that the
 * date code needs. processBeaconData checks the code bytes, decodes fields at fixed offsets,
 * applies filter(), then adds or replaces the list entry and notifies the callback. Every add or
 * replace schedules a timer task that removes that exact entry after BEACON_EXPIRE_TIMER, unless a
 * newer sighting has replaced it.
 */
package com.zebra.scannercontrol.beacon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Build;

import com.zebra.scannercontrol.beacon.entities.ZebraBeacon;
import com.zebra.scannercontrol.beacon.entities.ZebraBeaconFilter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class BeaconManager {


    /**
     * Delay in milliseconds from a beacon's latest add or update until its removal is attempted,
     * so a beacon that is not seen again for 20000 ms drops out of the list.
     */
    long BEACON_EXPIRE_TIMER = 20000;
    /**
     * Compared after trimming with the hex text of bytes 5 and 4, taken in that order; bytes 0xC1
     * at offset 5 and 0xAD at offset 4 give "c1 ad ", which trims to this value.
     */
    public static String ZEBRA_BEACON_CODE = "c1 ad";

    // These are Filter Properties.
    // For Condition.
    public static String BEACON_FILTER_EQUALS = "EQUALS";
    /**
     * TO is the upper bound and FROM the lower bound in the range maps; for battery percentage
     * both bounds are inclusive, for date of manufacture both are exclusive.
     */
    public static String BEACON_FILTER_TO = "TO";
    public static String BEACON_FILTER_FROM = "FROM";
    // Matches any value of a status filter.
    public static String BEACON_FILTER_ALL = "ALL";
    // For BatteryChargeStatus & VirtualTetherAlarm
    public static String BEACON_FILTER_ON = "ON";
    public static String BEACON_FILTER_OFF = "OFF";
    // For InMotion, InCradle & isConnected
    public static String BEACON_FILTER_YES = "YES";
    public static String BEACON_FILTER_NO = "NO";
    /**
     * The singleton, and also the monitor that BeaconExpiredTimer locks.
     */
    private static BeaconManager beaconManager;
    /**
     * Replaced on every getInstance call; each record consults it for scan enablement and filters,
     * and all events are sent through it.
     */
    private static IDcsBeaconEvents beaconEventsCallback;
    /**
     * Callbacks receive this list object itself. contains and indexOf find entries through
     * ZebraBeacon.equals, so that method decides what counts as the same beacon.
     */
    public static ArrayList<ZebraBeacon> beaconList;
    /**
     * Parses the three hex pairs from bytes 42 to 44 as day, month and two-digit year. It also
     * parses the FROM and TO values in date filters.
     */
    private static SimpleDateFormat stringToDateFormatter;
    /**
     * Format of the stored date of manufacture; filterByDateOfManufacture parses that text back
     * with it and compares EQUALS filters against it.
     */
    private static SimpleDateFormat dateToStringFormatter;
    /**
     * Created lazily on the first schedule; every expiry task runs on its single background
     * thread.
     */
    private static Timer timerForExpire;
    private static BeaconExpiredTimer beaconExpiredTimer;



    /**
     * Does no setup; the list, callback and formatters are set only by getInstance.
     */
    public BeaconManager() {
        // Default constructor.
    }

    /**
     * The singleton and list are created once, but the callback and, on API 24 and later, both
     * formatters are replaced on every call. Below API 24 the formatters stay null and the date
     * code skips its work.
     */
    @SuppressLint("SimpleDateFormat")
    public static BeaconManager getInstance(Context context, IDcsBeaconEvents iBeaconEventsCallback) {
        if (beaconManager == null) {
            beaconManager = new BeaconManager();
            beaconList = new ArrayList<>();
        }
        beaconEventsCallback = iBeaconEventsCallback;
        // android.icu.text.SimpleDateFormat exists only from API 24, hence the guard.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stringToDateFormatter = new SimpleDateFormat("dd MM yy");
            dateToStringFormatter = new SimpleDateFormat("dd MMM yyyy");
        }
        return beaconManager;
    }

    public synchronized void processBeaconData(byte[] scanRecord) {

        // The Zebra Beacon layout reads the ScanRecord up to offset 60.
        if (scanRecord == null || scanRecord.length <= 60) {
            return;
        }

        // From ScanRecord offset '5,4' are the Zebra Beacon Code it is always constant.
        if (convertByteArrayToString(new byte[]{scanRecord[5], scanRecord[4]}).trim().equalsIgnoreCase(ZEBRA_BEACON_CODE.trim())) {
            // While scanning is disabled, matching records are dropped and the list is left alone,
            // though expiry tasks already scheduled still run.
            if (beaconEventsCallback.getBeaconScanEnable()) {
                ZebraBeacon zebraBeacon = new ZebraBeacon();

                zebraBeacon.setzBeaconCode(convertByteArrayToString(new byte[]{scanRecord[5], scanRecord[4]}));
                // The company id bytes are read high byte first, so offset 3 = 0x12 and offset 2 =
                // 0x34 give "12 34 ".
                zebraBeacon.setzCompanyId(convertByteArrayToString(new byte[]{scanRecord[3], scanRecord[2]}));
                zebraBeacon.setzScannerBeaconCode(convertByteArrayToString(new byte[]{scanRecord[5], scanRecord[4]}));
                zebraBeacon.setzModelNumber(mapZModelNo(scanRecord));
                zebraBeacon.setzSerialNumber(mapZSerialNo(scanRecord));
                // Stored as a single hex pair with a trailing space, for example "c5 ", which is
                // the text filterByRSSIPowerReference searches.
                zebraBeacon.setzRSSIPowerReference(convertByteArrayToString(new byte[]{scanRecord[26]}));
                String[] batteryRecord = getByteBinaryString(scanRecord[27]);
                // Upper 7 bits of offset 27 hold the battery percentage.
                String batteryPercentageBinary = batteryRecord[7] + batteryRecord[6] + batteryRecord[5] + batteryRecord[4] + batteryRecord[3] + batteryRecord[2] + batteryRecord[1];
                // Bits 7 down to 1 form a 7-bit number from 0 to 127. For byte 0xC9 (11001001)
                // that is 1100100 = 100 percent, and bit 0 is 1, so the charge status is ON.
                zebraBeacon.setzBatteryPercentage(String.valueOf(Integer.parseInt(batteryPercentageBinary, 2)));
                // Lowest bit of offset 27 is the charge status.
                zebraBeacon.setzBatteryChargeStatus(batteryRecord[0].equals("1") ? BEACON_FILTER_ON : BEACON_FILTER_OFF);
                // Lowest 4 bits of offset 28 are status flags.
                String[] additionalDataRecord = getByteBinaryString(scanRecord[28]);
                // Bit 0 is motion, bit 1 cradle, bit 2 connected and bit 3 tether alarm. YES/NO
                // and ON/OFF are used so that the values match the status filter constants.
                zebraBeacon.setzInMotion(additionalDataRecord[0].equals("1") ? BEACON_FILTER_YES : BEACON_FILTER_NO);
                zebraBeacon.setzInCradle(additionalDataRecord[1].equals("1") ? BEACON_FILTER_YES : BEACON_FILTER_NO);
                zebraBeacon.setzConnected(additionalDataRecord[2].equals("1") ? BEACON_FILTER_YES : BEACON_FILTER_NO);
                zebraBeacon.setzVirtualTetherAlarm(additionalDataRecord[3].equals("1") ? BEACON_FILTER_ON : BEACON_FILTER_OFF);

                // Extra fields...
                zebraBeacon.setzProductReleaseName(mapZProductReleaseName(scanRecord));
                // Null below API 24 or when bytes 42 to 44 do not parse; a date filter then
                // rejects the beacon.
                zebraBeacon.setzDateOfManufacture(mapZManufactureDate(scanRecord));
                zebraBeacon.setzConfigFileName(mapZConfigFileName(scanRecord));

                // A rejected sighting neither adds nor refreshes an entry, so a listed beacon that
                // stops matching expires on its earlier task.
                if (filter(zebraBeacon)) {
                    if (!beaconList.contains(zebraBeacon)) {
                        beaconList.add(zebraBeacon);
                        beaconEventsCallback.onFoundBeacon(beaconList,zebraBeacon);
                        // Each sighting schedules its own removal BEACON_EXPIRE_TIMER ms later, on
                        // the one Timer (and thread) that all removals share.
                        if (timerForExpire == null) timerForExpire = new Timer();
                        timerForExpire.schedule(new BeaconExpiredTimer(zebraBeacon), BEACON_EXPIRE_TIMER);
                    } else {
                        // Storing the new object, not just keeping the equal old one, makes the
                        // old entry's pending task fail its identity check, so only the newest
                        // task can remove the entry.
                        int index = beaconList.indexOf(zebraBeacon);
                        if (index >= 0) {
                            beaconList.set(index, zebraBeacon);
                            beaconEventsCallback.onBeaconUpdated(beaconList,zebraBeacon);
                            if (timerForExpire == null) timerForExpire = new Timer();
                            // A TimerTask can only be scheduled once, so each update gets a new one.
                            beaconExpiredTimer = new BeaconExpiredTimer(zebraBeacon);
                            timerForExpire.schedule(beaconExpiredTimer, BEACON_EXPIRE_TIMER);
                        }
                    }
                }
            }
        }
    }

    /**
     * Case-insensitive comparison of every decoded field except the two code fields. Each getter
     * on beaconPrimary must return non-null, which includes a parsed date of manufacture.
     */
    public boolean compareBeacon(ZebraBeacon beaconPrimary, ZebraBeacon beaconSecondary){

        return beaconPrimary.getzCompanyId().equalsIgnoreCase(beaconSecondary.getzCompanyId()) &&
                beaconPrimary.getzModelNumber().equalsIgnoreCase(beaconSecondary.getzModelNumber()) &&
                beaconPrimary.getzSerialNumber().equalsIgnoreCase(beaconSecondary.getzSerialNumber()) &&
                beaconPrimary.getzRSSIPowerReference().equalsIgnoreCase(beaconSecondary.getzRSSIPowerReference()) &&
                beaconPrimary.getzBatteryPercentage().equalsIgnoreCase(beaconSecondary.getzBatteryPercentage()) &&
                beaconPrimary.getzBatteryChargeStatus().equalsIgnoreCase(beaconSecondary.getzBatteryChargeStatus()) &&
                beaconPrimary.getzInMotion().equalsIgnoreCase(beaconSecondary.getzInMotion()) &&
                beaconPrimary.getzInCradle().equalsIgnoreCase(beaconSecondary.getzInCradle()) &&
                beaconPrimary.getzConnected().equalsIgnoreCase(beaconSecondary.getzConnected()) &&
                beaconPrimary.getzVirtualTetherAlarm().equalsIgnoreCase(beaconSecondary.getzVirtualTetherAlarm()) &&
                beaconPrimary.getzProductReleaseName().equalsIgnoreCase(beaconSecondary.getzProductReleaseName()) &&
                beaconPrimary.getzDateOfManufacture().equalsIgnoreCase(beaconSecondary.getzDateOfManufacture()) &&
                beaconPrimary.getzConfigFileName().equalsIgnoreCase(beaconSecondary.getzConfigFileName());
    }

    /**
     * For example, 0x0A yields {"0","1","0","1","0","0","0","0"}.
     */
    public String[] getByteBinaryString(byte b) {

        // arr[i] holds bit i of the byte, least significant first.
        String[] arr = new String[8];
        for (int i = 7; i >= 0; i--) {

            // The byte is sign-extended to int before the shift, but masking with 1 keeps only bit
            // i, so negative bytes decode correctly.
            arr[i] = String.valueOf((b >>> i) & 1);
        }
        return arr;
    }

    /**
     * Sixteen characters from bytes 45 to 60, with padding bytes kept, so substring filters see
     * them too.
     */
    public String mapZConfigFileName(byte[] scanRecord) {
        StringBuilder zConfigFileName = new StringBuilder();
        for (int i = 45; i <= 60; i++) {
            zConfigFileName.append(Character.toString((char) scanRecord[i]));
        }
        return zConfigFileName.toString();
    }

    /**
     * Each byte's two hex digits are read as a decimal value, so byte 0x12 becomes "12", read as
     * twelve. Returns null below API 24 or on a ParseException.
     */
    public String mapZManufactureDate(byte[] scanRecord) {
        String dateStringMFD = null;
        try {
            Date date = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                date = stringToDateFormatter.parse(convertByteArrayToString(new byte[]{scanRecord[42], scanRecord[43], scanRecord[44]}));
                dateStringMFD = dateToStringFormatter.format(date);
            }
            return dateStringMFD;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Nine characters from bytes 33 to 41, one char per byte.
     */
    public String mapZProductReleaseName(byte[] scanRecord) {
        StringBuilder zProductName = new StringBuilder();
        for (int i = 33; i <= 41; i++) {
            zProductName.append(Character.toString((char) scanRecord[i]));
        }
        return zProductName.toString();
    }

    /**
     * Six characters from bytes 6 to 11. Casting a byte to char sign-extends it, so bytes of 0x80
     * and above become chars U+FF80 to U+FFFF rather than Latin-1 letters.
     */
    public String mapZModelNo(byte[] scanRecord) {
        StringBuilder zModelNumber = new StringBuilder();
        for (int i = 6; i <= 11; i++) {
            zModelNumber.append(Character.toString((char) scanRecord[i]));
        }
        return zModelNumber.toString();
    }

    /**
     * Fourteen characters from bytes 12 to 25, decoded the same way as the model number.
     */
    public String mapZSerialNo(byte[] scanRecord) {
        StringBuilder zSerialNumber = new StringBuilder();
        for (int i = 12; i <= 25; i++) {
            zSerialNumber.append(Character.toString((char) scanRecord[i]));
        }
        return zSerialNumber.toString();
    }



    /**
     * Removes zBeacon and reports it, unless a later sighting has replaced it in the list (that one
     * has its own removal). Runs on the Timer's thread, not the caller's, holding the manager's
     * lock as processBeaconData does, so the two never change the list at once.
     */
    static class BeaconExpiredTimer extends TimerTask {

        private final ZebraBeacon zBeacon;
        BeaconExpiredTimer(ZebraBeacon zBeacon) {
            this.zBeacon = zBeacon;
        }

        @Override
        public void run() {
            synchronized (beaconManager) {
                int index = beaconList.indexOf(zBeacon);
                // indexOf finds an equal entry, and == then confirms it is the very object this
                // task was scheduled for.
                if (index >= 0 && beaconList.get(index) == zBeacon) {
                    beaconList.remove(index);
                    beaconEventsCallback.onBeaconRemoved(beaconList,zBeacon);
                }
            }
        }
    }

    // Beacon utility methods ...
    private String convertByteArrayToString(byte[] byteArray) {
        // Each byte becomes two lowercase hex digits and a space, with negative bytes printed
        // unsigned, so {0xC1, 0xAD} gives "c1 ad ".
        String bytesAsString = "";
        for (byte singlebyte : byteArray) {
            bytesAsString += String.format("%02x ", singlebyte);
        }
        return bytesAsString;
    }

    /**
     * Fetches the filter afresh on each call and stops at the first test that fails. The filter
     * object and its five status strings must be non-null, while a null text or map filter means
     * no restriction.
     */
    public boolean filter(ZebraBeacon zebraBeacon) {
        ZebraBeaconFilter zebraBeaconFilter = beaconEventsCallback.getBeaconFilters();
        return filterByModelNo(zebraBeacon, zebraBeaconFilter.getzModelNumber()) &&
                filterBySerialNo(zebraBeacon, zebraBeaconFilter.getzSerialNumber()) &&
                filterByRSSIPowerReference(zebraBeacon, zebraBeaconFilter.getzRSSIPowerReference()) &&
                filterByBatteryPercentage(zebraBeacon, zebraBeaconFilter.getzBatteryPercentage()) &&
                filterByBatteryChargeStatus(zebraBeacon, zebraBeaconFilter.getzBatteryChargeStatus()) &&
                filterByInMotion(zebraBeacon, zebraBeaconFilter.getzInMotion()) &&
                filterByInCradle(zebraBeacon, zebraBeaconFilter.getzInCradle()) &&
                filterByIsConnected(zebraBeacon, zebraBeaconFilter.getzConnected()) &&
                filterByVirtualTetherAlarm(zebraBeacon, zebraBeaconFilter.getzVirtualTetherAlarm()) &&
                filterByProductReleaseName(zebraBeacon,zebraBeaconFilter.getzProductReleaseName()) &&
                filterByConfigFileName(zebraBeacon,zebraBeaconFilter.getzConfigFileName()) &&
                filterByDateOfManufacture(zebraBeacon,zebraBeaconFilter.getzDateOfManufacture());
    }

    /**
     * Pattern.quote makes the filter literal, and find() makes it a case-insensitive substring
     * test, so "ab" matches "xAbz" and an empty filter matches any value.
     */
    public boolean filterByModelNo(ZebraBeacon zebraBeacon, String zFilterModelNo) {
        if (zFilterModelNo != null) {
            Pattern pattern = Pattern.compile(Pattern.quote(zFilterModelNo), Pattern.CASE_INSENSITIVE);
            return pattern.matcher(zebraBeacon.getzModelNumber()).find();
        }
        return true;
    }

    /**
     * Same literal, case-insensitive substring test, applied to the serial number.
     */
    public boolean filterBySerialNo(ZebraBeacon zebraBeacon, String zFilterSerialNo) {

        if (zFilterSerialNo != null) {
            Pattern pattern = Pattern.compile(Pattern.quote(zFilterSerialNo), Pattern.CASE_INSENSITIVE);
            return pattern.matcher(zebraBeacon.getzSerialNumber()).find();
        }
        return true;
    }

    /**
     * Matches against the hex text of byte 26, so "c5" matches the stored "c5 ".
     */
    public boolean filterByRSSIPowerReference(ZebraBeacon zebraBeacon, String zFilterRSSIPowerReference) {

        if (zFilterRSSIPowerReference != null) {
            Pattern pattern = Pattern.compile(Pattern.quote(zFilterRSSIPowerReference), Pattern.CASE_INSENSITIVE);
            return pattern.matcher(zebraBeacon.getzRSSIPowerReference()).find();
        }
        return true;
    }

    /**
     * EQUALS takes precedence over any range. With FROM=20 and TO=80, a beacon at 80 passes and
     * one at 81 fails. A map with none of the keys passes every beacon.
     */
    public boolean filterByBatteryPercentage(ZebraBeacon zebraBeacon, HashMap<String, Integer> zFilterBatteryPercentage) {

        if (zFilterBatteryPercentage != null) {
            if (zFilterBatteryPercentage.containsKey(BEACON_FILTER_EQUALS)) {
                return Integer.parseInt(zebraBeacon.getzBatteryPercentage()) == zFilterBatteryPercentage.get(BEACON_FILTER_EQUALS);
            } else if (zFilterBatteryPercentage.containsKey(BEACON_FILTER_TO) && zFilterBatteryPercentage.containsKey(BEACON_FILTER_FROM)) {
                return Integer.parseInt(zebraBeacon.getzBatteryPercentage()) <= zFilterBatteryPercentage.get(BEACON_FILTER_TO) && Integer.parseInt(zebraBeacon.getzBatteryPercentage()) >= zFilterBatteryPercentage.get(BEACON_FILTER_FROM);
            } else if (zFilterBatteryPercentage.containsKey(BEACON_FILTER_TO)) {
                return Integer.parseInt(zebraBeacon.getzBatteryPercentage()) <= zFilterBatteryPercentage.get(BEACON_FILTER_TO);
            } else if (zFilterBatteryPercentage.containsKey(BEACON_FILTER_FROM)) {
                return Integer.parseInt(zebraBeacon.getzBatteryPercentage()) >= zFilterBatteryPercentage.get(BEACON_FILTER_FROM);
            }
        }
        return true;
    }

    /**
     * ALL passes every beacon. Any other value must equal ON or OFF ignoring case, so a value such
     * as "YES" rejects every beacon.
     */
    public boolean filterByBatteryChargeStatus(ZebraBeacon zebraBeacon, String zFilterBatteryStatus) {

        if (!zFilterBatteryStatus.equalsIgnoreCase(BEACON_FILTER_ALL)) {
            return zebraBeacon.getzBatteryChargeStatus().equalsIgnoreCase(zFilterBatteryStatus);
        }
        return true;
    }

    /**
     * ALL passes every beacon; otherwise the value is compared with YES or NO, ignoring case.
     */
    public boolean filterByInMotion(ZebraBeacon zebraBeacon, String zFilterInMotion) {

        if (!zFilterInMotion.equalsIgnoreCase(BEACON_FILTER_ALL)) {
            return zebraBeacon.getzInMotion().equalsIgnoreCase(zFilterInMotion);
        }
        return true;
    }

    /**
     * Same rule as the motion filter, applied to the cradle flag.
     */
    public boolean filterByInCradle(ZebraBeacon zebraBeacon, String zFilterInCradle) {

        if (!zFilterInCradle.equalsIgnoreCase(BEACON_FILTER_ALL)) {
            return zebraBeacon.getzInCradle().equalsIgnoreCase(zFilterInCradle);
        }
        return true;
    }

    /**
     * Same rule as the motion filter, applied to the connected flag.
     */
    public boolean filterByIsConnected(ZebraBeacon zebraBeacon, String zFilterIsConnected) {
        if (!zFilterIsConnected.equalsIgnoreCase(BEACON_FILTER_ALL)) {
            return zebraBeacon.getzConnected().equalsIgnoreCase(zFilterIsConnected);
        }
        return true;
    }

    /**
     * Takes ALL, ON or OFF, like the charge status filter.
     */
    public boolean filterByVirtualTetherAlarm(ZebraBeacon zebraBeacon, String zFilterVirtualTetherAlarm) {
        if (!zFilterVirtualTetherAlarm.equalsIgnoreCase(BEACON_FILTER_ALL)) {
            return zebraBeacon.getzVirtualTetherAlarm().equalsIgnoreCase(zFilterVirtualTetherAlarm);
        }
        return true;
    }

    /**
     * Substring test over the nine decoded characters.
     */
    public boolean filterByProductReleaseName(ZebraBeacon zebraBeacon, String zFilterProductReleaseName) {
        if (zFilterProductReleaseName != null) {
            Pattern pattern = Pattern.compile(Pattern.quote(zFilterProductReleaseName), Pattern.CASE_INSENSITIVE);
            return pattern.matcher(zebraBeacon.getzProductReleaseName()).find();
        }
        return true;
    }

    /**
     * Substring test over all sixteen characters, padding included.
     */
    public boolean filterByConfigFileName(ZebraBeacon zebraBeacon, String zFilterConfigFileName) {
        if (zFilterConfigFileName != null) {
            Pattern pattern = Pattern.compile(Pattern.quote(zFilterConfigFileName), Pattern.CASE_INSENSITIVE);
            return pattern.matcher(zebraBeacon.getzConfigFileName()).find();
        }
        return true;
    }

    /**
     * Skipped when the map is null or below API 24. The stored date is parsed even for EQUALS,
     * which compares text and so needs the "dd MMM yyyy" form. FROM and TO use "dd MM yy" and are
     * exclusive, so a beacon made on the FROM day fails.
     */
    public boolean filterByDateOfManufacture(ZebraBeacon zebraBeacon, HashMap<String, String> zFilterDateOfManufacture) {
        if (zFilterDateOfManufacture != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (zebraBeacon.getzDateOfManufacture() == null) {
                return false;
            }
            try {

                Date zebraBeaconMFD = dateToStringFormatter.parse(zebraBeacon.getzDateOfManufacture());
                if (zFilterDateOfManufacture.containsKey(BEACON_FILTER_EQUALS)) {
                    return zebraBeacon.getzDateOfManufacture().equalsIgnoreCase(zFilterDateOfManufacture.get(BEACON_FILTER_EQUALS));
                } else if (zFilterDateOfManufacture.containsKey(BEACON_FILTER_TO) && zFilterDateOfManufacture.containsKey(BEACON_FILTER_FROM)) {
                    Date dateFrom = stringToDateFormatter.parse(zFilterDateOfManufacture.get(BEACON_FILTER_FROM));
                    Date dateTo = stringToDateFormatter.parse(zFilterDateOfManufacture.get(BEACON_FILTER_TO));
                    return zebraBeaconMFD.after(dateFrom) && zebraBeaconMFD.before(dateTo);
                } else if (zFilterDateOfManufacture.containsKey(BEACON_FILTER_TO)) {
                    Date dateTo = stringToDateFormatter.parse(zFilterDateOfManufacture.get(BEACON_FILTER_TO));
                    return zebraBeaconMFD.before(dateTo);
                } else if (zFilterDateOfManufacture.containsKey(BEACON_FILTER_FROM)) {
                    Date dateFrom = stringToDateFormatter.parse(zFilterDateOfManufacture.get(BEACON_FILTER_FROM));
                    return zebraBeaconMFD.after(dateFrom);
                }
            } catch (ParseException e) {
                // A malformed filter date escapes as an unchecked exception through filter() and
                // out of processBeaconData.
                throw new RuntimeException(e);
            }
        }
        return true;
    }
}
