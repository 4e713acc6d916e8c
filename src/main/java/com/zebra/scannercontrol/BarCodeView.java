/*
 * Turns a pattern of digit widths into bars at draw time. Even positions are bars and odd
 * positions are spaces, and each digit gives that element's width in modules.
 */
package com.zebra.scannercontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a Code 128 symbol in black on white across the width of the view, with a quiet zone of
 * 10 modules on each side.
 */
public class BarCodeView extends View {
    private static final int QUIET_ZONE_MODULES = 10;
    private final String pattern;
    private final Paint paint = new Paint();

    BarCodeView(Context context, GenerateBarcode128B barcode) {
        super(context);
        pattern = barcode.getPattern();
        paint.setColor(Color.BLACK);
    }

    /**
     * Each module gets the same whole number of pixels, so all bars of one width match; the symbol
     * is centred in what is left over.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        int modules = 2 * QUIET_ZONE_MODULES;
        for (int i = 0; i < pattern.length(); i++) {
            modules += pattern.charAt(i) - '0';
        }
        // Example: 80 pattern modules plus 20 quiet modules make 100. A 530-pixel view gives 5
        // pixels per module with 30 left over, so drawing starts at 15 + 50 = 65. A view narrower
        // than the module count gets width 0 and shows only white.
        int moduleWidth = getWidth() / modules;
        int x = (getWidth() - moduleWidth * modules) / 2 + QUIET_ZONE_MODULES * moduleWidth;
        for (int i = 0; i < pattern.length(); i++) {
            int width = (pattern.charAt(i) - '0') * moduleWidth;
            if (i % 2 == 0) {
                canvas.drawRect(x, 0, x + width, getHeight(), paint);
            }
            x += width;
        }
    }
}
