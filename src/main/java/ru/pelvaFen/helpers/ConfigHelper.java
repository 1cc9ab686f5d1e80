package ru.pelvaFen.helpers;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;

/**
 * The remote-config flags, read from their stored values ("config" preferences). Nothing fetches
 * a config here, so the defaults stand: the first ad provider, tags, category and colours shown,
 * no instruction button.
 */
public class ConfigHelper {

    private static PrefHelper config() {
        return new PrefHelper(FonApplication.getInstance(), "config");
    }

    public static int getAds() {
        return config().getInt("ads", 0);
    }

    public static boolean isShowTagsInfo() {
        return config().getBoolean("show_tags_info", true);
    }

    public static boolean isShowCategoryInfo() {
        return config().getBoolean("show_category_info", true);
    }

    public static boolean isShowColorIconsInfo() {
        return config().getBoolean("show_color_icons_info", true);
    }

    public static boolean isShowInstruction() {
        return config().getBoolean("show_instruction", false);
    }
}
