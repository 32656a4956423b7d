/*
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves. Crash reporting
 * is not rebuilt: this kit does nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
