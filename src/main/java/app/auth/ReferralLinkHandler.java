/*
 * Handles incoming deep links and records their referral or promo codes in preferences. The last
 * content link and the last mail-confirmation link are kept in instance fields for later reads.
 * handleUri matches the link, then handleLink branches on the path. On a first-run promo link, the
 * "data" parameter becomes the stored install referrer; a "promo" content link seen later clears
 * it instead. Both cases then save that data as CodeFromLink, unless it equals the selected promo
 * code. The class also keeps the first-run flag and run counter, and trackInstall reports the
 * install with the best available code to analytics.
 */
package app.auth;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import auth.AuthProvider;

import app.tracking.ReferralCode;

import app.promotion.PromotionRepository;

import app.prefs.PreferencesStore;

import app.log.AppLogger;

import analytics.AnalyticsTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferralLinkHandler {
    private static final Pattern linkPattern = Pattern.compile("^https?://([^/]+)/([^/?]+)/?(?:\\?.*)?$", Pattern.CASE_INSENSITIVE);
    /**
     * Captures only the host, as long as "/" or "?" follows it; used for links whose path isn't a
     * single segment.
     */
    private static final Pattern hostPattern = Pattern.compile("^https?://([^/]+)(?:[/?]).*$", Pattern.CASE_INSENSITIVE);

    /**
     * Last accepted content link; getDataFromContentUri and the isNews and isPromo checks read it,
     * and clearContentUri resets it.
     */
    private Uri contentUri;
    private Uri mailConfirmedUri;

    private void saveInstallReferrer(ReferralCode referrer) {
        if (referrer == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        String value = gson.toJson(referrer);
        if (value != null && !value.isEmpty()) {
            // The stored JSON fully replaces any earlier referrer.
            PreferencesStore.removeKey("InstallReferrer");
            PreferencesStore.putString("InstallReferrer", value);
        }
    }

    private void handleLink(String host, String path, Uri uri) {
        if (host == null || host.isEmpty() || path == null || path.isEmpty() || uri == null) {
            return;
        }

        // Set for any link with a non-empty host and path, even a path that neither branch below
        // handles.
        PromotionRepository.getInstance().setPending(true);

        if (path.equals("mail_confirmed")) {
            this.mailConfirmedUri = uri;
        } else if (path.equals("content")) {
            // First-run promo link: an already stored valid referrer wins and the link is ignored;
            // otherwise the "data" value becomes the new referrer.
            if (isPromoLink(uri)) {
                ReferralCode referrer = getInstallReferrer();
                if (referrer != null) {
                    return;
                }
                referrer = buildReferrer(getDataParam(uri));
                if (referrer != null) {
                    clearCodeFromLink();
                    saveInstallReferrer(referrer);
                    // Storing the URI here lets getDataFromContentUri below return this link's
                    // data.
                    if (uri.getQueryParameter("data") != null) {
                        this.contentUri = uri;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                // Any other content link is kept; only a link with item "promo", for example a
                // promo link after the first run, clears the old referrer and goes on to save its
                // code.
                this.contentUri = uri;
                if (!isPromoContent()) {
                    return;
                }
                clearInstallReferrer();
            }
            // Both branches that reach here drop the processed code and store this link's "data"
            // as CodeFromLink.
            clearProcessedCode();
            saveCodeFromLink(getDataFromContentUri());
        }
    }

    private ReferralCode buildReferrer(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        return new ReferralCode(code, "refcode", "referrer");
    }

    private Uri parseUri(String uriString) {
        if (uriString == null || uriString.isEmpty()) {
            return null;
        }

        try {
            // A parse failure is logged and turned into null, so callers skip the link.
            return Uri.parse(uriString);
        } catch (Throwable thr) {
            AppLogger.getInstance().logException(thr);
            return null;
        }
    }

    public void markFirstRunDone() {
        PreferencesStore.putBoolean("FirstRunExists", true);
    }

    public void markReferralProcessed() {
        PreferencesStore.putBoolean("ReferralProcessed", true);
    }

    public void saveProcessedCode(String code) {
        if (code != null && !code.isEmpty()) {
            PreferencesStore.putString("ProcessedCodeFromLink", code.trim());
        }
    }

    public void handleUri(Uri uri) {
        if (uri == null) {
            return;
        }

        String link = uri.toString();
        if (!link.isEmpty()) {
            Matcher matcher = linkPattern.matcher(link);
            if (matcher.matches() && matcher.groupCount() == 2) {
                String host = matcher.group(1);
                String path = matcher.group(2);
                if (host != null && !host.isEmpty() && path != null && !path.isEmpty()) {
                    handleLink(host, path, uri);
                }
                // Once the single-segment pattern matches, the fallback isn't tried, even if
                // handleLink ignored the link.
                return;
            }

            // Links that only carry "content=fblink" in the query are handled as content links
            String fullLink = uri.toString();
            if (!fullLink.isEmpty()) {
                matcher = hostPattern.matcher(fullLink);
                if (matcher.matches() && matcher.groupCount() == 1) {
                    String host = matcher.group(1);
                    if (host != null && !host.isEmpty()) {
                        Uri parsedUri = parseUri(fullLink);
                        if (parsedUri != null) {
                            String content = parsedUri.getQueryParameter("content");
                            if (content != null && content.equalsIgnoreCase("fblink")) {
                                handleLink(host, "content", parseUri(fullLink));
                            }
                        }
                    }
                }
            } else {
                matcher = hostPattern.matcher(link);
                if (matcher.matches() && matcher.groupCount() == 1) {
                    String host = matcher.group(1);
                    if (host != null && !host.isEmpty()) {
                        Uri parsedUri = parseUri(link);
                        if (parsedUri != null) {
                            String content = parsedUri.getQueryParameter("content");
                            if (content != null && content.equalsIgnoreCase("fblink")) {
                                handleLink(host, "content", parseUri(link));
                            }
                        }
                    }
                }
            }
        }
    }

    public void clearContentUri() {
        this.contentUri = null;
    }

    public void clearMailConfirmedUri() {
        this.mailConfirmedUri = null;
    }

    public void clearInstallReferrer() {
        PreferencesStore.removeKey("InstallReferrer");
        PreferencesStore.removeKey("ReferralProcessed");
    }

    public void clearProcessedCode() {
        PreferencesStore.removeKey("ProcessedCodeFromLink");
    }

    public String getCodeFromLink() {
        String currentCode = PromotionRepository.getInstance().getSelectedPromoCode();
        String codeFromLink = PreferencesStore.getString("CodeFromLink");
        // Hides a stored code that equals the currently selected promo code, so an applied code
        // isn't offered again.
        return codeFromLink != null && !codeFromLink.isEmpty() && !codeFromLink.equals(currentCode)
                ? codeFromLink
                : null;
    }

    public String getDataFromContentUri() {
        if (this.contentUri == null) {
            return null;
        }
        return this.contentUri.getQueryParameter("data");
    }

    public String getDataParam(Uri uri) {
        if (uri == null) {
            return null;
        }
        return uri.getQueryParameter("data");
    }

    public String getMailConfirmedUrl() {
        return String.format("https://%s/mail_confirmed/", getAssociatedDomain());
    }

    public Uri getMailConfirmedUri() {
        return this.mailConfirmedUri;
    }

    public ReferralCode getInstallReferrer() {
        String value = PreferencesStore.getString("InstallReferrer");
        if (value != null && !value.isEmpty()) {
            Gson gson = new GsonBuilder().create();
            ReferralCode code = gson.fromJson(value, ReferralCode.class);
            // Only a referrer that passes isValid is returned; otherwise the result is null.
            if (code.isValid()) {
                return code;
            }
        }
        return null;
    }

    public String getProcessedCode() {
        return PreferencesStore.getString("ProcessedCodeFromLink");
    }

    public int getRunCounter() {
        // Returns -1 when the counter was never stored, so the first incrementRunCounter stores 0.
        return PreferencesStore.getIntOrMinusOne("RunCounter");
    }

    public String getAssociatedDomain() {
        // Trimmed and lower-cased, so it can be compared with link hosts and used in
        // getMailConfirmedUrl.
        return TaxophoneApplication.instance().getString(R.string.associated_domain).trim().toLowerCase();
    }

    public void incrementRunCounter() {
        int count = getRunCounter() + 1;
        PreferencesStore.putInt("RunCounter", count);
    }

    public boolean isNewsDiscountLink() {
        if (this.contentUri == null) {
            return false;
        }
        String item = this.contentUri.getQueryParameter("item");
        String data = this.contentUri.getQueryParameter("data");
        // Case-insensitive check for item "news" together with data "discount".
        return item != null && item.toLowerCase().equals("news") & data != null && data.toLowerCase().equals("discount");
    }

    public boolean isFirstRun() {
        // Stays true until markFirstRunDone stores the flag.
        return !PreferencesStore.getBoolean("FirstRunExists");
    }

    public boolean isPromoLink(Uri uri) {
        if (uri == null) {
            return false;
        }
        String item = uri.getQueryParameter("item");
        if (item == null) {
            return false;
        }
        // The "promo" item counts as a promo link only on the first run.
        return item.toLowerCase().equals("promo") && this.isFirstRun();
    }

    public boolean isReferralProcessed() {
        return PreferencesStore.getBooleanWithDefault("ReferralProcessed", false);
    }

    public boolean isNewsLink() {
        if (this.contentUri == null) {
            return false;
        }
        String item = this.contentUri.getQueryParameter("item");
        String data = this.contentUri.getQueryParameter("data");
        return item != null && item.toLowerCase().equals("news") && data != null && data.toLowerCase().equals("news");
    }

    public boolean isPromoContent() {
        if (this.contentUri == null) {
            return false;
        }
        String item = this.contentUri.getQueryParameter("item");
        return item != null && item.toLowerCase().equals("promo");
    }

    public void trackInstall() {
        ReferralCode referralCode = getInstallReferrer();
        Bundle params = new Bundle();
        // Fallback order: the valid install referrer's code, then AuthProvider's processed code,
        // and otherwise the literal string "null".
        String code = referralCode != null && referralCode.isValid()
                ? referralCode.getCode()
                : !TextUtils.isEmpty(AuthProvider.getInstance().getProcessedCode())
                ? AuthProvider.getInstance().getProcessedCode()
                : "null";
        params.putString("referral_code", code);
        AnalyticsTracker.getInstance().logEventWithBundle("on_app_install", params);
    }

    public void clearCodeFromLink() {
        PreferencesStore.removeKey("CodeFromLink");
    }

    public void saveCodeFromLink(String code) {
        if (code != null && !code.isEmpty()) {
            String currentCode = PromotionRepository.getInstance().getSelectedPromoCode();
            // A code equal to the selected promo code is not stored, which matches the filter in
            // getCodeFromLink.
            if (!code.equals(currentCode)) {
                PreferencesStore.putString("CodeFromLink", code);
            }
        }
    }
}
