package ru.pelvaFen.db;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelvaFen.db.entities.ImgObj;

/**
 * The images that were downloaded, by sid, kept on the device as LikeHelper keeps likes.
 */
public class LoadedImgHelper {

    public static Map<String, ImgObj> mItems = new LinkedHashMap<>();

    public static void load(Context context) {
        mItems = LikeHelper.read(context, "downloads");
    }

    /**
     * Whether the image was downloaded; it also leaves item.isFullSize() telling whether the
     * original was saved.
     */
    public static boolean isDownloaded(ImgObj item) {
        ImgObj saved = mItems.get(item.getSid());
        item.setFullSize(saved != null && saved.isFullSize());
        return saved != null;
    }

    public static void add(ImgObj item, boolean fullSize) {
        ImgObj saved = mItems.get(item.getSid());
        item.setFullSize(fullSize || saved != null && saved.isFullSize());
        mItems.put(item.getSid(), item);
        LikeHelper.write("downloads", mItems.values());
    }
}
