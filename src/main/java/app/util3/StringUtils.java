/*
 * String helpers: capitalizing, joining, trimming, stripping and repeating text, and wrapping HTML
 * fragments in a page whose background follows SystemUtils.isDarkThemeActive and whose inline
 * black colors become theme grays. Other helpers look up transport names among string resources,
 * highlight a range of text with spans, open URLs, copy to the clipboard and URL-encode. wrapHtml
 * chains adjustInlineColors and getHtmlTemplate; the other methods stand alone. Failures in
 * resource lookup, URL opening and encoding are logged through AppLogger rather than thrown.
 */
package app.util3;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;

import app.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.util.regex.Pattern;

public abstract class StringUtils {

    public static String capitalize(String str) {
        if (str == null || str.equals("")) return str;
        // Only the first character is upper-cased, using the default locale; the rest stays as it
        // is. Null and empty strings come back unchanged.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * The delimiter goes before every element except the first, so an empty iterable gives "" and
     * a null element is appended as "null".
     */
    public static String join(Iterable<String> list, String delim) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";

        for (String s : list) {
            sb.append(loopDelim);
            sb.append(s);
            loopDelim = delim;
        }

        return sb.toString();
    }

    public static String getHtmlTemplate() {
        String bkgColor = SystemUtils.isDarkThemeActive() ? "#333333" : "#ffffff";
        // The %s is the slot that wrapHtml fills with String.format, and the background turns dark
        // gray under the dark theme.
        return "<!DOCTYPE html><" + "head><meta name=\"viewport\" content=\"width=device-width, " +
                "initial-scale=1.0\"></head><body style=\"background-color:" + bkgColor + ";\">%s</body></html>";
    }

    public static String getTwoDecimalPattern(double value) {
        // value is not read, and the same pattern is returned for any input.
        return "%.2f";
    }

    public static String getTransportString(String transportKey) {
        if (TextUtils.isEmpty(transportKey)) return null;

        Context context = TaxophoneApplication.instance();
        // A key such as "bus" is looked up as the string resource gis_transport_bus. getIdentifier
        // returns 0 when no such resource exists, which leaves the result null.
        String resourceName = "gis_transport_" + transportKey;
        int resourceId = context.getResources().getIdentifier(resourceName, "string",
                context.getPackageName());

        String value = null;

        if (resourceId != 0) {
            try {
                value = context.getString(resourceId);
            } catch (Throwable e) {
                AppLogger.getInstance().logException(e);
            }
        }
        return value;
    }

    public static String wrapHtml(String htmlStr) {
        if (TextUtils.isEmpty(htmlStr)) return "";
        htmlStr = adjustInlineColors(htmlStr);
        StringBuilder sb = new StringBuilder();
        // Only the exact lowercase tag "<body>" counts as a full page, which gets just the image
        // style put in front. Anything else is placed into the template first.
        if (htmlStr.contains("<body>")) {
            sb.append("<style>img{display: inline;height: auto;max-width: 100%;}</style>");
            sb.append(htmlStr);
        } else {
            sb.append("<style>img{display: inline;height: auto;max-width: 100%;}</style>");
            sb.append(String.format(getHtmlTemplate(), htmlStr));
        }
        return sb.toString();
    }

    public static String orEmpty(String string) {
        return string != null ? string : "";
    }

    public static boolean containsHtmlTags(String string) {
        if (string == null || string.isEmpty()) return false;
        // Any '<' followed later by '>' with at least one character between them counts, so "a <b>
        // c" matches but "<>" does not.
        Pattern tagPattern = Pattern.compile("<[^>]+>");
        return tagPattern.matcher(string).find();
    }

    public static SpannableStringBuilder highlightText(final String text, final int begin, final int end, final int color) {
        if (TextUtils.isEmpty(text)) return null;
        // The range is clamped to the text, then bold is applied with exclusive edges and color
        // with inclusive edges. Text inserted at either edge therefore takes the color but not the
        // bold.
        int clampedBegin = Math.max(0, begin);
        int clampedEnd = Math.min(end, text.length());
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), clampedBegin, clampedEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(span, clampedBegin, clampedEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ssb;
    }

    public static void openUrl(Context context, String urlStr, BaseActivity.VoidCallback onFailure) {
        if (TextUtils.isEmpty(urlStr) || context == null) return;
        try {
            Uri url = Uri.parse(urlStr);
            PackageManager pkgManager = context.getPackageManager();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
            // NEW_TASK lets the view intent start from a non-activity context. onFailure runs only
            // when no app can handle the URL, while thrown exceptions are just logged.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (browserIntent.resolveActivity(pkgManager) != null) {
                context.startActivity(browserIntent);
            } else if (onFailure != null) onFailure.call();
        } catch (Exception ex) {
            AppLogger.getInstance().logException(ex);
        }
    }

    public static String stripPunctuation(String string) {
        // Removes semicolons, colons, dots, commas, whitespace, square brackets and parentheses,
        // so "(12.5, 3)" becomes "1253".
        return string != null ? string.replaceAll("[;:.,\\s\\[\\]()]", "") : string;
    }

    public static String trimCommas(String string) {
        if (string == null || string.isEmpty()) return string;
        // The string is trimmed once, then at most one leading and one trailing comma is removed.
        // Thus " , a ," becomes " a " and ",,a," becomes ",a".
        string = string.trim();
        if (string.startsWith(",")) {
            string = string.substring(1);
        }
        if (string.endsWith(",")) {
            string = string.substring(0, string.length() - 1);
        }
        return string;
    }

    public static String repeat(String value, int count) {
        if (TextUtils.isEmpty(value)) return "";
        // A non-positive count returns the value once, not an empty string. Otherwise each of the
        // count NUL characters is replaced, so repeat("ab", 3) gives "ababab".
        if (count <= 0) return value;
        return new String(new char[count]).replace("\0", value);
    }

    public static String adjustInlineColors(String html) {
        if (html == null || html.isEmpty()) return html;
        // Case-insensitive, this matches "color", an optional space, a colon, an optional space,
        // "#" and a run of zeros (each optionally preceded by a colon), and swaps in a gray for
        // the theme. For example, "Color: #000000" becomes "color:#333333" in the light theme.
        html = html.replaceAll("(?i)color\\s?:\\s?#\\s?(:?0)+",
                "color:" + (SystemUtils.isDarkThemeActive() ? "#BDBDBD" : "#333333"));
        return html;
    }

    public static String replaceLast(String source, String toReplace, String replacement) {
        // The last match is found by reversing both strings and replacing the first match.
        // Example: "a,b,c" with "," and ";" reverses to "c,b,a", becomes "c;b,a", and reverses
        // back to "a,b;c". replaceFirst treats the reversed target as a regex.
        String result = new StringBuffer(source)
                .reverse()
                .toString()
                .replaceFirst(new StringBuffer(toReplace).reverse().toString(), replacement);

        return new StringBuffer(result).reverse().toString();
    }

    public static void copyToClipboard(Context context, String value) {
        if (value == null || value.isEmpty() || context == null) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty; only the plain-text value matters.
        ClipData clip = ClipData.newPlainText("", value);
        clipboard.setPrimaryClip(clip);
    }

    public static String padTwoDigits(int number) {
        String numStr = String.valueOf(number);
        // Only one-character strings are padded: 7 gives "07", while 12 and -5 stay "12" and "-5".
        if (numStr.length() == 1) return "0" + numStr;
        return numStr;
    }

    public static String urlEncode(String string) {
        if (string != null && !string.isEmpty()) {
            try {
                // URL form encoding, so a space becomes "+". Null or empty input gives null, and
                // an encoding exception returns the input unchanged.
                return URLEncoder.encode(string, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalCharsetNameException ex) {
                AppLogger.getInstance().logException(ex);
            }
        } else return null;
        return string;
    }

}
