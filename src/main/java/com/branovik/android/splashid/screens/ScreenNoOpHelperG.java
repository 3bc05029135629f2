/*
 * Offers one static method, noOp, whose body runs no statements at all.
 */
package com.branovik.android.splashid.screens;

public abstract class ScreenNoOpHelperG {
    public static void noOp(){}
}
