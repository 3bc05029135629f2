/*
 * Offers one static method, noOp, whose body runs no statements at all.
 */
package com.branovik.android.splashid.screens;

public abstract class ScreenNoOpHelper {
    public static void noOp() {
    }
}
