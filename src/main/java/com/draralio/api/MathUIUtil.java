/*
 * Multiplies by screen density: at density 2.0, 8dp gives 16px.
 */
package com.draralio.api;

public class MathUIUtil {

    public static float convertDpToPixel(float dp) {
        return dp * MyApplication.getContext().getResources().getDisplayMetrics().density;
    }
}
