/*
 * Shows either a remote page or a local HTML snippet in a WebView, and decides for each tapped
 * link whether another app should open it. setListener picks the content from the listener's
 * concrete type, so it has to run before onCreateView. onCreateView loads url when it is set and
 * otherwise wraps htmlContent in a theme-coloured font tag. UrlLoadingClient.handleUrl has two
 * modes keyed on htmlContent: local mode sends web, mail, phone, intent-style and bank links out,
 * while remote mode hands off only sberpay, bank and resolvable non-web URLs.
 */
package com.zenrenix.taxophone.view.fragments;

import appstate.PaymentManager;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.ui.auth.AuthView;
import com.zenrenix.taxophone.view.activities.AgreementActivity;
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import com.zenrenix.taxophone.view.fragments.base.BaseFragment;

import java.net.URISyntaxException;

import app.company.TaxiCompanyRepository;
import app.log.AppLogger;
import app.util3.PhoneDialer;
import app.util3.SystemUtils;

public class WebFragment extends BaseFragment {
    private WebView webView;
    private String htmlContent;
    private String url;
    private PageStateListener listener;

    private class UrlLoadingClient extends WebViewClient {


        /**
         * Used from API 24, where the request carries a Uri; both overloads share handleUrl so
         * every WebView version follows the same rules.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        /**
         * Turns an "intent:"-style URI into an Intent, adds the BROWSABLE category and drops any
         * component and selector named in the URL, so the target is resolved only from action,
         * data and categories.
         */
        private Intent parseBrowsableIntent(String url) throws URISyntaxException {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        }

        /**
         * Returns true when the URL was dealt with here, even when nothing could be opened, so the
         * WebView does not load it; false lets the WebView load it. packageManager stays null
         * while the fragment is detached, which makes every resolveActivity check below fail.
         */
        private boolean handleUrl(String url) {
            PackageManager packageManager = null;
            if (getContext() != null) {
                packageManager = getContext().getPackageManager();
            }

            // The mode follows htmlContent rather than url; once onCreateView has run its local
            // branch, htmlContent is non-null.
            if (WebFragment.this.isHtmlContentSet()) {
                if (url.startsWith("http")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    WebFragment.this.startActivity(i);
                    return true;
                } else if (url.startsWith("mailto")) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    i.setType("message/rfc822");
                    WebFragment.this.startActivity(i);
                    return true;
                } else if (url.startsWith("tel:")) {
                    // The prefix sits at index 0, so this drops the first four characters, e.g.
                    // "tel: 12345" becomes "12345"; an empty number is swallowed without dialling.
                    url = url.substring(url.indexOf("tel:") + "tel:".length()).trim();
                    if (getContext() instanceof AppCompatActivity && !url.isEmpty()) {
                        PhoneDialer.dialPhone((AppCompatActivity) getContext(), url);
                    }
                    return true;
                } else if (url.startsWith("intent") || url.startsWith("market") || url.startsWith("callto:") || url.startsWith("sberpay:")) {
                    try {
                        Intent i = parseBrowsableIntent(url);

                        if (i != null && getContext() != null && getContext().getApplicationContext() != null) {
                            if (packageManager != null
                                    && packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                if (getContext() instanceof AppCompatActivity) {
                                    getContext().startActivity(i);
                                }
                            }
                        } else {
                            String telUrl = url.replace("callto:", "tel:");
                            if (telUrl != null && !telUrl.isEmpty() && telUrl.startsWith("tel:")) {
                                // the offset is taken from the original url, before "callto:" was replaced
                                String phone = telUrl.substring(url.indexOf("tel:") + "tel:".length() + 1).trim();
                                if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                    PhoneDialer.dialPhone((AppCompatActivity) getContext(), phone);
                                }
                            }
                        }
                    } catch (URISyntaxException e) {
                        AppLogger.getInstance().logException(e);
                    }

                    return true;
                } else if (url.startsWith("bank")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The flag is set before launching, so if startActivity throws it stays
                        // set, the error message is shown and control falls through to return
                        // false.
                        PaymentManager.getInstance().setCardSumFlag(true);
                        WebFragment.this.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        WebFragment.this.showErrorDialog();
                        AppLogger.getInstance().logException(e);
                    }
                }
            } else {
                // Remote-page mode: only payment and bank schemes are special-cased; everything
                // else except http and https is tried as an external intent.
                if (url.startsWith("sberpay:")) {
                    // In remote mode sberpay returns true whether or not an app resolved it; only
                    // a parse failure falls through to false.
                    try {
                        Intent i = parseBrowsableIntent(url);

                        if (i != null) {
                            if (getContext() != null && getContext().getApplicationContext() != null) {
                                if (packageManager != null
                                        && packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                    if (getContext() instanceof AppCompatActivity) {
                                        getContext().startActivity(i);
                                    }
                                }
                            }
                        }

                        return true;
                    } catch (URISyntaxException e) {
                        AppLogger.getInstance().logException(e);
                    }
                } else if (url.startsWith("bank")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        PaymentManager.getInstance().setCardSumFlag(true);
                        WebFragment.this.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        WebFragment.this.showErrorDialog();
                        AppLogger.getInstance().logException(e);
                    }
                } else {
                    try {
                        Intent intent = parseBrowsableIntent(url);

                        // Ordinary http and https pages are never handed off; other URLs only when
                        // some activity resolves them. Otherwise it falls through to false and the
                        // WebView loads the URL.
                        if (!url.startsWith("http:") && !url.startsWith("https:")
                                && packageManager != null
                                && packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            WebFragment.this.startActivity(intent);
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        AppLogger.getInstance().logException(e);
                    }
                }
            }

            // Reached for unmatched schemes in local mode, failed bank launches, sberpay parse
            // failures, and web or unresolved URLs in remote mode; the WebView then loads the URL
            // itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (WebFragment.this.listener != null) {
                WebFragment.this.listener.onPageFinished();
            }
        }

        /**
         * This overload runs from API 23 and, per the WebView contract, for failures of any
         * resource on the page, not only the main document, so onPageError can arrive while the
         * page still shows.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if (WebFragment.this.listener != null) {
                WebFragment.this.listener.onPageError();
            }
        }


    }

    private boolean isHtmlContentSet() {
        return htmlContent != null;
    }

    private boolean hasUrl() {
        return url != null;
    }

    /**
     * The message appears only when the host activity is a PermissionsActivity; elsewhere the
     * failure is just logged by the caller.
     */
    private void showErrorDialog() {
        if (getContext() instanceof PermissionsActivity) {
            PermissionsActivity permissionsActivity = (PermissionsActivity) getContext();
            permissionsActivity.showMessageById(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    @Keep
    public WebFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // installIfNeeded updates the device security provider through Google Play services and
        // blocks until done; when Play services is missing or needs repair the exception is
        // dropped and loading goes on.
        try {
            if (getContext() != null) {
                ProviderInstaller.installIfNeeded(getContext());
            }
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is cast straight to WebView, so fragment_web must have a WebView as
        // its root element.
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) view;

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new UrlLoadingClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        if (hasUrl()) {

            // Remote pages get JavaScript, DOM storage, pinch zoom without on-screen buttons, a
            // wide viewport and no HTTP cache.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setInitialScale(0);
            webView.loadUrl(url);
        } else {
            // E.g. "<p>Hi</p>" becomes "<font color='#e0e0e0'><p>Hi</p></font>" in dark mode; the
            // field itself is replaced with the wrapped string.
            htmlContent = (SystemUtils.isDarkThemeActive() ? "<font color='#e0e0e0'>" : "<font color='#3e4446'>") + htmlContent + "</font>";
            // An alpha of 1 out of 255 makes the background almost fully transparent, so the host
            // screen's background shows through.
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
            webView.getSettings().setDefaultFontSize(12);
            webView.getSettings().setStandardFontFamily("Roboto-Regular");
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
        }

        return view;
    }

    /**
     * The instanceof checks are independent: a listener matching none leaves both fields
     * unchanged, and one matching several keeps the last htmlContent assignment.
     */
    public void setListener(PageStateListener listener) {
        this.listener = listener;

        if (this.listener instanceof AgreementActivity) {
            this.htmlContent = PaymentManager.getInstance().getSessionId();
        }

        if (this.listener instanceof TaxiCompanyActivity
                || this.listener instanceof AuthView) {
            this.htmlContent = TaxiCompanyRepository.getInstance().getAboutApp();
        }

        if (this.listener instanceof PaymentAuthActivity) {
            this.url = PaymentManager.getInstance().getInvoiceId();
        }
    }

    @Override
    public void onDestroy() {
        // clearCache(true) also removes files on disk, and because the WebView cache belongs to
        // the whole application this empties it for every WebView in the app.
        if (webView != null) {
            webView.clearCache(true);
        }
        super.onDestroy();
    }

    public interface PageStateListener {
        void onPageFinished();

        void onPageError();
    }
}
