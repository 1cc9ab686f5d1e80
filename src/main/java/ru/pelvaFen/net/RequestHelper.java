package ru.pelvaFen.net;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The query maps of the server's calls. Empty values are left out. The callers give "0" as the
 * eighth value of getSearchData; nothing shows what it means, so it is not sent.
 */
public class RequestHelper {

    public static Map<String, String> getSearchData(String tip, int top, String sch, int spn, String rzr,
                                                    String color, int nrzr, String unused, String w, String h) {
        Map<String, String> data = new HashMap<>();
        put(data, "tip", tip);
        put(data, "top", String.valueOf(top));
        put(data, "sch", sch);
        put(data, "spn", String.valueOf(spn));
        put(data, "rzr", rzr);
        put(data, "color", color);
        put(data, "nrzr", String.valueOf(nrzr));
        put(data, "w", w);
        put(data, "h", h);
        return data;
    }

    public static Map<String, String> getInfoData(String sid) {
        Map<String, String> data = new HashMap<>();
        put(data, "sid", sid);
        return data;
    }

    public static Map<String, String> getVoteData(String sid, int vote) {
        Map<String, String> data = getInfoData(sid);
        put(data, "vote", String.valueOf(vote));
        return data;
    }

    private static void put(Map<String, String> data, String key, String value) {
        if (!TextUtils.isEmpty(value)) data.put(key, value);
    }
}
