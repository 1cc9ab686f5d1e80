package ru.pelvaFen.db;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.prefs.PrefHelper;

/**
 * The images that the user liked, by sid. An unliked image stays in mItems until the next start,
 * with its flag off, so that its count can still be shown; only liked ones are kept on the device.
 */
public class LikeHelper {

    public static Map<String, ImgObj> mItems = new LinkedHashMap<>();

    public static void load(Context context) {
        mItems = read(context, "likes");
    }

    public static boolean isLiked(String sid) {
        ImgObj item = sid == null ? null : mItems.get(sid);
        return item != null && item.is_liked();
    }

    public static void save(ImgObj item) {
        mItems.put(item.getSid(), item);
        List<ImgObj> liked = new ArrayList<>();
        for (ImgObj i : mItems.values()) {
            if (i.is_liked()) liked.add(i);
        }
        write("likes", liked);
    }

    // A list of images kept as JSON under one key of the named preferences.
    static Map<String, ImgObj> read(Context context, String name) {
        Map<String, ImgObj> items = new LinkedHashMap<>();
        String json = new PrefHelper(context, name).getString("items", "[]");
        for (ImgObj item : new Gson().fromJson(json, ImgObj[].class)) {
            items.put(item.getSid(), item);
        }
        return items;
    }

    static void write(String name, Collection<ImgObj> items) {
        new PrefHelper(FonApplication.getInstance(), name).saveString("items", new Gson().toJson(items));
    }
}
