/*
 * Turns a list of screen objects into CacheEntry items sorted by their "num" field. Each element
 * is converted with toString and parsed as JSON. The fields "num", "subject", "text" and "src" are
 * then read one at a time, and any failure is logged and leaves that field at 0 or "". A screen is
 * kept only when at least one of src, headline or text is non-empty.
 */
package app.guides;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.guidescreens.CacheEntry;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class GuideScreenParser {

    private static Comparator<CacheEntry> comparator() {
        // Orders entries by ascending num; Integer.compare gives the sign directly, without
        // subtracting.
        return (entry1, entry2) -> compareByNum(entry1, entry2);
    }

    private static int compareByNum(CacheEntry entry1, CacheEntry entry2) {
        return Integer.compare(entry1.getNum(), entry2.getNum());
    }

    public static List parseGuideScreens(List screens) {
        List rv = new ArrayList<>();
        if (screens != null) {
            for (Object scr : screens) {
                // Each element must print as JSON through toString; a parse error here is not
                // caught inside this method and propagates to the caller.
                JsonObject jsonScreen = new Gson().fromJson(scr.toString(), JsonObject.class);
                if (jsonScreen != null && jsonScreen.isJsonObject()) {
                    int num = 0;
                    try {
                        // A missing "num" throws NullPointerException, which is logged and leaves
                        // 0, so such screens sort before any with a positive num.
                        num = jsonScreen.get("num").getAsInt();
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                    }
                    String headline = "";
                    try {
                        headline = jsonScreen.get("subject").getAsString();
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                    }
                    String text = "";
                    try {
                        text = jsonScreen.get("text").getAsString();
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                    }

                    String src = "";

                    try {
                        src = jsonScreen.get("src").getAsString();
                    } catch (Exception e) {
                        AppLogger.getInstance().logException(e);
                    }

                    // For example {"num":2,"subject":"Hi"} becomes an entry with src "" and text
                    // "", while {"num":3} on its own is dropped.
                    if (((src != null) && !src.isEmpty()) || ((headline != null) && !headline.isEmpty()) || ((text != null) && !text.isEmpty())) {
                        rv.add(new CacheEntry(num, src, headline, text));
                    }
                }
            }
        }
        // Collections.sort is stable, so screens with equal num keep their input order.
        Collections.sort(rv, comparator());
        return rv;
    }
}
