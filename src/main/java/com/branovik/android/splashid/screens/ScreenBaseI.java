/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.branovik.android.splashid.screens;

public abstract class ScreenBaseI {
}
