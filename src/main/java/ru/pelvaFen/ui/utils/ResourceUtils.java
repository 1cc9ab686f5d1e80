package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.util.TypedValue;

public class ResourceUtils {

    /**
     * The drawable that the theme gives for the attribute, or 0.
     */
    public static int getDrawableByAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
