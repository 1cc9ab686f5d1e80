/*
 * Counts downloads: each EVENT_DOWNLOAD raises the stored download count by one, and other event
 * codes do nothing.
 */
package ru.pelvaFen.helpers;

import ru.pelvaFen.FonApplication;

public class RateAppHelper {

    public static final int EVENT_DOWNLOAD = 0;

    public static void logEvent(int event) {
        if (event == EVENT_DOWNLOAD) {
            FonApplication app = FonApplication.getInstance();
            SettingsPref.setCountDown(app, SettingsPref.getCountDown(app) + 1);
        }
    }
}
