/*
 * Shows web content for one of three modes: a partner crew type, a become-driver page or the
 * offer/agreement site. The constructor inflates the layout and sets up the top bar. While the
 * mode still has its default value, it also takes the crew type from CrewTypeManager when that
 * type is a partner or frame partner. setCrewType and setWorkMode must be called before
 * onAttached, which builds a fresh WebView each time and picks the content. A set crewType takes
 * priority over workMode there, and also in back handling and link handling. Clicked tel, mailto,
 * intent, market and callto links are sent to other apps, and some http links are opened
 * externally. The top-bar back button and handleBack step back through web history or close
 * through the listener.
 */
package app.jaldato;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import address.model.ButtonStyle;

import app.log.AppLogger;
import app.promotion.PromotionRepository;
import app.util3.PhoneDialer;
import app.util3.StringUtils;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import java.net.URISyntaxException;

import crewtypes.CrewTypeManager;

@SuppressLint("ViewConstructor")
public class PartnerWebView extends OverScrollContainer {

    /**
     * PARTNER_CREW_TYPE is the default and is the value resolveCrewType sees during construction.
     */
    public enum WorkMode {
        PARTNER_CREW_TYPE,
        BECOME_DRIVER,
        OFFER_SITE
    }

    private TopBarView topBar;
    private WebView webView;
    private ProgressBar loadBar;
    private CloseListener listener;
    private ConstraintLayout root;

    /**
     * Set either from CrewTypeManager at construction or by setCrewType. When it is non-null, the
     * partner branches run whatever workMode is.
     */
    private CrewType crewType;

    private WorkMode workMode = WorkMode.PARTNER_CREW_TYPE;

    public PartnerWebView(Context context) {
        super(context);

        initView();
    }

    /**
     * Removes any existing WebView children of root, inserts the new one at child index 1 and
     * constrains it below the top bar and to root's start, end and bottom.
     */
    private WebView createWebView() {
        WebView result = new WebView(getContext());
        // Starts at zero size; the constraints applied below set its actual size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
        result.setLayoutParams(layoutParams);

        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if (child instanceof WebView) {
                root.removeView(child);
            }
        }

        // The id is needed because ConstraintSet refers to views by id.
        result.setId(R.id.web_view);
        root.addView(result, 1);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(root);
        constraints.connect(R.id.web_view, ConstraintSet.TOP,
                R.id.top_bar_view, ConstraintSet.BOTTOM, 0);
        constraints.connect(R.id.web_view, ConstraintSet.START,
                root.getId(), ConstraintSet.START, 0);
        constraints.connect(R.id.web_view, ConstraintSet.END,
                root.getId(), ConstraintSet.END, 0);
        constraints.connect(R.id.web_view, ConstraintSet.BOTTOM,
                root.getId(), ConstraintSet.BOTTOM, 0);
        constraints.applyTo(root);

        return result;
    }

    /**
     * Every close path calls this after listener.onClose.
     */
    private void removeWebView() {
        root.removeView(webView);
    }

    /**
     * root must be found here because createWebView uses it later. resolveCrewType runs before any
     * setter can be called, so it always sees PARTNER_CREW_TYPE.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(
                R.layout.layout_menu_taxophone_web_view,
                this,
                true
        );

        setupTopBar();

        root = findViewById(R.id.root);

        loadBar = findViewById(R.id.page_load_bar);
        resolveCrewType();
    }

    private void resolveCrewType() {
        // Fills crewType only if it is still unset. The selected crew type is taken only if its
        // group is PARTNER or FRAME_PARTNER.
        if (crewType == null && workMode == WorkMode.PARTNER_CREW_TYPE) {
            CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (selectedCrewType != null) {
                CrewType.CrewGroupProperties properties = selectedCrewType.getCrewGroupProperties();
                if (properties == CrewType.CrewGroupProperties.PARTNER
                        || properties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    crewType = selectedCrewType;
                }
            }
        }
    }

    /**
     * Configures the back button, title and white styling, then calls onAttached on the top bar
     * directly.
     */
    private void setupTopBar() {
        topBar = findViewById(R.id.top_bar_view);
        if (topBar != null) {
            topBar.setClickListener(v -> onTopBarBack(v));

            topBar.setBackButtonState(true, false);
            topBar.setShouldShowTitle(true);
            topBar.applyTitleStyle();
            topBar.setBackgroundType(ButtonStyle.WHITE);
            topBar.setBackBackgroundType(ButtonStyle.WHITE);

            topBar.onAttached();
        }
    }

    private void setupWebView() {
        // A fresh web view replaces the previous one for every page shown
        webView = createWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        webView.setWebChromeClient(new WebChromeClient());

        // The load bar is visible from page start to page finish.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadBar.setVisibility(GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadBar.setVisibility(VISIBLE);
            }

            // Returning true stops the WebView from loading the URL itself; returning false lets
            // it load. Links are intercepted only for the PARTNER and FRAME_PARTNER groups, and a
            // null crewType counts as PARTNER, so become-driver and offer-site pages are
            // intercepted too.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CrewType.CrewGroupProperties crewGroupProperties = crewType != null
                        ? crewType.getCrewGroupProperties() : CrewType.CrewGroupProperties.PARTNER;
                if ((crewGroupProperties == CrewType.CrewGroupProperties.PARTNER
                                || crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER)
                        && url != null && !url.isEmpty()) {
                    if (url.startsWith("tel:")) {
                        // For example, "tel: 123" gives " 123", which trims to "123". The dialer
                        // opens only from an AppCompatActivity and with a non-empty number, but
                        // the link is consumed either way.
                        String phone = url.substring(url.indexOf("tel:") + 4).trim();

                        if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                            PhoneDialer.dialPhone((AppCompatActivity) getContext(), phone);
                        }

                        return true;
                    } else if (url.startsWith("mailto")) {
                        // Only the recipient is taken from the mailto link. The send intent uses
                        // the rfc822 type so mail apps handle it.
                        MailTo mailTo = MailTo.parse(url);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        emailIntent.setType("message/rfc822");

                        if (getContext() instanceof AppCompatActivity) {
                            getContext().startActivity(emailIntent);
                        }

                        return true;
                    } else if (url.startsWith("intent") || url.startsWith("market")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (intent != null) {
                                restrictToBrowsable(intent);
                                ResolveInfo info = getContext().getApplicationContext()
                                        .getPackageManager().resolveActivity(intent,
                                                PackageManager.MATCH_DEFAULT_ONLY);
                                if (info != null) {
                                    if (getContext() instanceof AppCompatActivity) {
                                        getContext().startActivity(intent);
                                    }
                                }
                            }
                        } catch (URISyntaxException e) {
                            AppLogger.getInstance().logException(e);
                        }
                        return true;
                    } else if (url.startsWith("callto:")) {
                        try {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (intent != null) {
                                restrictToBrowsable(intent);
                                ResolveInfo info = getContext().getApplicationContext()
                                        .getPackageManager().resolveActivity(intent,
                                                PackageManager.MATCH_DEFAULT_ONLY);
                                if (info != null) {
                                    if (getContext() instanceof AppCompatActivity) {
                                        getContext().startActivity(intent);
                                    }
                                } else {
                                    String newUrl = url.replace("callto:", "tel:");
                                    if (newUrl.startsWith("tel:")) {
                                        String phone = newUrl.substring(url.indexOf("tel:") + 5).trim();
                                        if (getContext() instanceof AppCompatActivity && !phone.isEmpty()) {
                                            PhoneDialer.dialPhone(
                                                    (AppCompatActivity) getContext(),
                                                    phone
                                            );
                                        }
                                    }
                                }
                            }
                        } catch (URISyntaxException e) {
                            AppLogger.getInstance().logException(e);
                        }

                        return true;
                    } else if (url.startsWith("http")) {
                        if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER
                                && workMode != WorkMode.OFFER_SITE) {
                            try {
                                Uri uri = Uri.parse(url);
                                if (uri != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    Context context = getContext();
                                    if (intent.resolveActivity(context.getApplicationContext().getPackageManager()) != null) {
                                        getContext().startActivity(intent);
                                        return true;
                                    } else {
                                        showNoBrowserMessage();
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.getInstance().logException(e);
                            }
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * With a crewType, PARTNER closes and FRAME_PARTNER steps back through history before closing;
     * any other group does nothing. Without a crewType, OFFER_SITE steps back through history if
     * possible and every other mode closes.
     */
    private void onTopBarBack(View view) {
        if (listener != null && crewType != null) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
            if (crewGroupProperties != null) {
                switch (crewGroupProperties) {
                    case PARTNER:
                        listener.onClose();
                        removeWebView();
                        break;
                    case FRAME_PARTNER:
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            listener.onClose();
                            removeWebView();
                        }
                        break;
                }
            }
        } else if (listener != null) {
            if (workMode == WorkMode.OFFER_SITE && webView.canGoBack()) {
                webView.goBack();
            } else {
                listener.onClose();
                removeWebView();
            }
        }
    }

    /**
     * Adds the browsable category and clears the explicit component and selector, so the target is
     * chosen by matching browsable activities. It also strips the URI read, write, persistable and
     * prefix grant flags the parsed link may carry.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }

    /**
     * The format string is filled with an empty argument and trimmed. The message is shown through
     * PermissionsActivity when that is the host, otherwise as a short toast.
     */
    private void showNoBrowserMessage() {
        String messageFormat = getContext().getString(R.string.activity_taxi_company_no_browser);
        String message = String.format(messageFormat, "").trim();

        Context context = getContext();
        if (context instanceof PermissionsActivity) {
            ((PermissionsActivity) context).showMessage(message);
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts ACTION_VIEW without first checking that an activity can handle it.
     */
    private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        getContext().startActivity(intent);
    }

    /**
     * Runs on each attach and builds a new WebView through setupWebView. With no crewType and
     * PARTNER_CREW_TYPE mode, no WebView is created.
     */
    @Override
    protected void onAttached() {
        if (crewType != null) {
            setupWebView();

            if (crewType.getName() != null) {
                topBar.setTitle(crewType.getName());
            }

            // Frame-partner pages get JavaScript, no cache, DOM storage, pinch zoom without
            // on-screen controls and a wide viewport. An initial scale of 0 leaves the scale to
            // the WebView's default.
            if (crewType.getCrewGroupProperties()
                    == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(0);

                if (crewType.getLinkToPartnerFrame() != null) {
                    webView.loadUrl(crewType.getLinkToPartnerFrame());
                }
            } else if (crewType.getCrewGroupProperties()
                    == CrewType.CrewGroupProperties.PARTNER) {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // Alpha 1 out of 255 makes the background almost fully transparent white.
                webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
                webView.getSettings().setDefaultFontSize(12);
                webView.getSettings().setStandardFontFamily("Roboto-Regular");

                if (crewType.getPartnerInfo() != null) {
                    // The partner info is inline HTML wrapped by StringUtils and loaded with no
                    // base URL.
                    webView.loadDataWithBaseURL(
                            null,
                            StringUtils.wrapHtml(crewType.getPartnerInfo()),
                            "text/html",
                            "utf-8",
                            null);
                }
            }
        } else {
            if (workMode == WorkMode.BECOME_DRIVER) {
                setupWebView();

                topBar.setTitle(getContext().getString(R.string.nav_item_become_driver));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(0);

                // An empty driver link leaves the WebView blank.
                if (!PromotionRepository.getInstance().getDriverFrameLink().isEmpty()) {
                    webView.loadUrl(PromotionRepository.getInstance().getDriverFrameLink());
                }
            } else if (workMode == WorkMode.OFFER_SITE) {
                setupWebView();

                topBar.setTitle(getContext().getString(R.string.offer_site_title));
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(0);

                // This local variable shadows the field, so the field stays null and back handling
                // keeps following OFFER_SITE rules.
                CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
                if (crewType != null && crewType.isUseClientAgreement()
                        && crewType.getAgreementOfferUrl() != null) {
                    String url = crewType.getAgreementOfferUrl();
                    if (!url.isEmpty()) {
                        webView.loadUrl(url);
                    }
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Passing true clears disk-cached files as well as the memory cache.
        if (webView != null) {
            webView.clearCache(true);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Returns true when it closed the view or stepped back. It returns false when there is no
     * listener, the view is not attached, or crewType is null in PARTNER_CREW_TYPE mode, so the
     * caller handles those cases.
     */
    public boolean handleBack() {
        if (listener != null && isAttached()) {
            if (workMode == WorkMode.BECOME_DRIVER && crewType == null) {
                listener.onClose();
                removeWebView();
                return true;
            }

            if (workMode == WorkMode.OFFER_SITE && crewType == null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    listener.onClose();
                    removeWebView();
                }
                return true;
            }

            if (crewType != null) {
                CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
                if (crewGroupProperties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onClose();
                    removeWebView();
                    return true;
                } else if (crewGroupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        listener.onClose();
                        removeWebView();
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Must be called before onAttached to affect the content shown.
     */
    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the trimmed partner site or frame link in an external app. Null or empty links and
     * other groups do nothing.
     */
    public void openPartnerSite() {
        if (crewType != null) {
            CrewType.CrewGroupProperties crewGroupProperties = crewType.getCrewGroupProperties();
            if (crewGroupProperties != null) {
                switch (crewGroupProperties) {
                    case PARTNER:
                        if (crewType.getLinkToPartnerSite() != null && !crewType.getLinkToPartnerSite().isEmpty()) {
                            openExternalUrl(crewType.getLinkToPartnerSite().trim());
                        }
                        break;
                    case FRAME_PARTNER:
                        if (crewType.getLinkToPartnerFrame() != null && !crewType.getLinkToPartnerFrame().isEmpty()) {
                            openExternalUrl(crewType.getLinkToPartnerFrame().trim());
                        }
                        break;
                }
            }
        }
    }

    /**
     * resolveCrewType has already run by the time this is called, so a crew type picked up at
     * construction still takes priority over the mode set here.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Called by every close path before the WebView is removed.
     */
    public interface CloseListener {
        void onClose();
    }
}
