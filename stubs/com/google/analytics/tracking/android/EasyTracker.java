/* Stand-in for Google Analytics v2's EasyTracker: records and sends nothing. */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    private EasyTracker() { }

    public static EasyTracker getInstance() { return INSTANCE; }

    public static Tracker getTracker() { return TRACKER; }

    /**
     * Empty in this stub; the library's EasyTracker tracks the activity's start here.
     */
    public void activityStart(Activity activity) { }

    public void activityStop(Activity activity) { }
}
