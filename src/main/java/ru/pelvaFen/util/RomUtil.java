/*
 * Detects vendor system builds by reading system properties by name through reflection on
 * android.os.SystemProperties. Both checks use getSystemProperty, and the Huawei check also
 * accepts a matching manufacturer string.
 */
package ru.pelvaFen.util;

import android.os.Build;
import android.text.TextUtils;

public class RomUtil {

    public static boolean isMiuiRom() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isHuaweiRom() {
        // Either a non-empty EMUI version property or a manufacturer of huawei in any letter case
        // counts.
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))
                || "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static String getSystemProperty(String name) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }
}
