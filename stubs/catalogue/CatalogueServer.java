// Stand-in for the catalogue server (the app's real server is not part of this project): a small
// HTTP server over a plain catalogue file, answering the app's calls for real.
//   /images  the list for a request (tip: text/color/similar/section, else all; sch holds the text,
//            or the id that "similar" starts from), one section of 100 ending at spn, with the
//            total count and the catalogue's warning, if any
//   /info    an image's info, with the last vote given;  /vote  keeps a vote and answers the info
//            with the new rating
//   /image   the image bytes (size=preview or original): a JPEG of stripes in the entry's colours
// The catalogue file: one entry a line, tab-separated: id, name (or comma-separated tags), lang,
// section, section number, user, licence, likes, downloads, colours ("r,g,b;r,g,b"), crop, res.
// A line "warning<TAB>text" gives the warning; lines starting with "#" are comments.
// Run: java catalogue.CatalogueServer PORT CATALOGUE (port 0 takes a free one).
package catalogue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CatalogueServer {

    private static final int SECTION = 100;

    private final List<Entry> mEntries = new ArrayList<>();
    private final Map<String, Entry> mById = new HashMap<>();
    private final HttpServer mServer;
    private String mWarning;

    static class Entry {
        String id, name, section, user, license, res;
        int lang, sectionNo, likes, downloads, crop;
        int[][] colors;
        final List<Integer> votes = Collections.synchronizedList(new ArrayList<>());
    }

    private CatalogueServer(int port, File catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            if (f[0].equals("warning")) {
                mWarning = f[1];
                continue;
            }
            Entry e = new Entry();
            e.id = f[0];
            e.name = f[1];
            e.lang = Integer.parseInt(f[2]);
            e.section = f[3];
            e.sectionNo = Integer.parseInt(f[4]);
            e.user = f[5];
            e.license = f[6];
            e.likes = Integer.parseInt(f[7]);
            e.downloads = Integer.parseInt(f[8]);
            String[] colors = f[9].split(";");
            e.colors = new int[colors.length][];
            for (int i = 0; i < colors.length; i++) {
                e.colors[i] = Arrays.stream(colors[i].split(",")).mapToInt(Integer::parseInt).toArray();
            }
            e.crop = Integer.parseInt(f[10]);
            e.res = f[11];
            mEntries.add(e);
            mById.put(e.id, e);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/images", ex -> json(ex, images(query(ex))));
        mServer.createContext("/info", ex -> {
            Entry e = mById.get(query(ex).get("sid"));
            if (e == null) send(ex, 404, "text/plain", new byte[0]);
            else json(ex, info(e));
        });
        mServer.createContext("/vote", ex -> {
            Map<String, String> q = query(ex);
            Entry e = mById.get(q.get("sid"));
            int vote = Integer.parseInt(q.getOrDefault("vote", "0"));
            if (e == null || vote < 1 || vote > 5) {
                send(ex, 400, "text/plain", new byte[0]);
                return;
            }
            e.votes.add(vote);
            json(ex, info(e));
        });
        mServer.createContext("/image", ex -> {
            Map<String, String> q = query(ex);
            Entry e = mById.get(q.get("sid"));
            if (e == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "image/jpeg", image(e, "original".equals(q.get("size"))));
        });
        mServer.start();
    }

    public static CatalogueServer start(int port, File catalogue) throws IOException {
        return new CatalogueServer(port, catalogue);
    }

    public String getUrl() {
        return "http://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0]), new File(args[1])).getUrl());
    }

    private Map<String, Object> images(Map<String, String> q) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : mEntries) {
            if (matches(e, q)) found.add(e);
        }
        int spn = Integer.parseInt(q.getOrDefault("spn", String.valueOf(SECTION)));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = Math.max(0, spn - SECTION); i < Math.min(spn, found.size()); i++) {
            Entry e = found.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("sid", e.id);
            item.put("like", e.likes);
            item.put("top", rating(e));
            list.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("mass", "");
        answer.put("count", found.size());
        answer.put("id", list);
        if (mWarning != null) answer.put("warning", Collections.singletonMap("text", mWarning));
        return answer;
    }

    private boolean matches(Entry e, Map<String, String> q) {
        String tip = q.getOrDefault("tip", "");
        switch (tip) {
            case "text":
                String text = q.getOrDefault("sch", "");
                int lang = text.indexOf(" %");
                if (lang >= 0) text = text.substring(0, lang);
                return e.name.toLowerCase().contains(text.trim().toLowerCase());
            case "color":
                int rgb = Integer.parseInt(q.getOrDefault("color", "0"), 16);
                for (int[] c : e.colors) {
                    if (Math.abs(c[0] - (rgb >> 16 & 0xff)) + Math.abs(c[1] - (rgb >> 8 & 0xff))
                            + Math.abs(c[2] - (rgb & 0xff)) <= 60) return true;
                }
                return false;
            case "similar":
                Entry start = mById.get(q.get("sch"));
                if (start == null || start == e) return false;
                if (start.sectionNo == e.sectionNo) return true;
                List<String> tags = tags(start);
                for (String tag : tags(e)) {
                    if (tags.contains(tag)) return true;
                }
                return false;
            case "section":
                int number = Integer.parseInt(q.getOrDefault("nrzr", "0"));
                return number > 0 ? e.sectionNo == number : e.section.equalsIgnoreCase(q.get("rzr"));
            default:
                return true;
        }
    }

    private static List<String> tags(Entry e) {
        List<String> tags = new ArrayList<>();
        for (String tag : e.name.split(",")) tags.add(tag.trim().toLowerCase());
        return tags;
    }

    // The average of the votes given, to one decimal; 0 while there is none.
    private static float rating(Entry e) {
        synchronized (e.votes) {
            if (e.votes.isEmpty()) return 0;
            float sum = 0;
            for (int v : e.votes) sum += v;
            return Math.round(sum * 10 / e.votes.size()) / 10f;
        }
    }

    private Map<String, Object> info(Entry e) {
        Map<String, Object> img = new LinkedHashMap<>();
        img.put("id", e.id);
        img.put("name", e.name);
        img.put("lang", e.lang);
        img.put("rzr", e.section);
        img.put("nrzr", e.sectionNo);
        img.put("user", e.user);
        img.put("license", e.license);
        img.put("likes", e.likes);
        img.put("down", e.downloads);
        List<String> colors = new ArrayList<>();
        for (int[] c : e.colors) colors.add(c[0] + "," + c[1] + "," + c[2]);
        img.put("colors", colors);
        img.put("vote", e.votes.isEmpty() ? 0 : e.votes.get(e.votes.size() - 1));
        img.put("top", rating(e));
        img.put("like", "no");
        img.put("crop", e.crop);
        img.put("res", e.res);
        img.put("domain", getUrl());
        return Collections.singletonMap("id", img);
    }

    // Vertical stripes of the entry's colours, 320x180 or 1280x720.
    private static byte[] image(Entry e, boolean original) throws IOException {
        int width = original ? 1280 : 320;
        int height = width * 9 / 16;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            int[] c = e.colors[x * e.colors.length / width];
            int rgb = new Color(c[0], c[1], c[2]).getRGB();
            for (int y = 0; y < height; y++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void json(HttpExchange ex, Object answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
