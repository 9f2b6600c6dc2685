/*
 * Shows the combined-trip description in a WebView under a fixed header, with an order button and
 * a cancel button, and forwards user actions to a CombinedOrderListener set by the owner. The
 * description HTML comes from the current crew type whenever the container calls onAttached. Links
 * tapped in it are routed by scheme to a browser, a mail app, the dialer or a resolved external
 * intent instead of loading in place. WebView scroll changes become up/down indicator flags,
 * reported only while active is true. The order button's label and click outcome both follow
 * OrderController's payment and multi-address state.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.net.URISyntaxException;

import crewtypes.CrewTypeManager;
import app.log.AppLogger;
import app.order.OrderController;
import app.util3.PhoneDialer;
import app.util3.StringUtils;
import app.widget.OverScrollContainer;

public class CombinedOrderView extends OverScrollContainer {

    private WebView webView;
    private Button createOrderButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    private CombinedOrderListener listener;

    /**
     * Gate for scroll reports; set through setActive and cleared on window detach, so a detached
     * view stops sending indicator state.
     */
    private boolean active;

    /**
     * Intercepts navigation in the description WebView so a tapped link never replaces the
     * description; both shouldOverrideUrlLoading overloads share handleUrl.
     */
    private class CombinedWebViewClient extends WebViewClient {

        /**
         * Returns true (navigation consumed) for every http, mailto, tel, intent, market, callto
         * and sberpay URL, even when nothing is launched; only other schemes return false and load
         * inside the WebView. Activities start only when the context is an AppCompatActivity.
         */
        private boolean handleUrl(String url) {

            // The "http" prefix also matches https, so both open outside the app.
            if (url.startsWith("http")) {
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                if (getContext() instanceof AppCompatActivity) {
                    getContext().startActivity(launchBrowser);
                }

                return true;
            }

            if (url.startsWith("mailto")) {
                MailTo mailTo = MailTo.parse(url);
                // Only the recipient is filled in; the message/rfc822 type limits the chooser to
                // mail-capable apps.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                intent.setType("message/rfc822");

                if (getContext() instanceof AppCompatActivity) {
                    getContext().startActivity(intent);
                }

                return true;
            }

            if (url.startsWith("tel:")) {
                // Everything after the scheme is the number, e.g. "tel: 123 " gives "123" after
                // trim; an empty remainder dials nothing.
                int start = url.indexOf("tel:") + "tel:".length();
                String target = url.substring(start).trim();

                if (getContext() instanceof AppCompatActivity && !target.isEmpty()) {
                    PhoneDialer.dialPhone(getContext(), target);
                }

                return true;
            }

            if (url.startsWith("intent") || url.startsWith("market") || url.startsWith("callto:") || url.startsWith("sberpay:")) {

                try {
                    // URI_INTENT_SCHEME decodes an intent: URL into the Intent it describes; for
                    // the other prefixes parseUri yields an ACTION_VIEW intent on the URL.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                    // Fallback when no intent or context is available: callto links are rewritten
                    // to tel and passed to the dialer.
                    if (intent == null || getContext() == null || getContext().getApplicationContext() == null) {
                        String telUrl = url.replace("callto:", "tel:");
                        if (telUrl != null && telUrl.startsWith("tel:")) {
                            // the offset is taken from the url before replacement
                            int start = url.indexOf("tel:") + 5;
                            String target = telUrl.substring(start).trim();

                            if (getContext() instanceof AppCompatActivity && !target.isEmpty()) {
                                PhoneDialer.dialPhone((AppCompatActivity) getContext(), target);
                            }
                        }
                        
                        return true;
                    }

                    // MATCH_DEFAULT_ONLY matches only activities accepting CATEGORY_DEFAULT, the
                    // set startActivity can launch; with no match the link is dropped silently
                    // instead of throwing ActivityNotFoundException.
                    ResolveInfo resolve = getContext().getApplicationContext().getPackageManager()
                            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    if (resolve != null) {
                        if (getContext() instanceof AppCompatActivity) {
                            getContext().startActivity(intent);
                        }
                    }

                    return true;

                } catch (URISyntaxException exception) {
                    // A malformed URI is only logged and the URL still counts as handled.
                    AppLogger.getInstance().logException(exception);
                }

                return true;
            }

            return false;
        }

        /**
         * Overload called on API 24 and later.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        /**
         * Older overload, used by platform versions before API 24.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }
    }

    private void registerScrollListener() {
        this.webView.getViewTreeObserver().addOnScrollChangedListener(this::onScrollChanged);
    }

    /**
     * Inflates into this container first, because every later setup step dereferences the fields
     * findViews assigns.
     */
    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_combined_order_info_view, this, true);

        findViews();
        setupHeader();
        setupOrderButton();
        setupCancelButton();
        setupWebView();

        applyOverScrollMode(webView);
    }

    private void setupCancelButton() {
        cancelButton.setText(R.string.app_error_dialog_btn);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * Label rule: payment enabled or a single address gives the create-order text; otherwise
     * "next" only with multi-address enabled, and with neither the label keeps its current text.
     */
    private void setupOrderButton() {
        final OrderController controller = OrderController.getInstance();

        if (controller.isPaymentEnabled() || !controller.hasSeveralAddresses()) {
            createOrderButton.setText(R.string.create_order_btn_text);
        } else {
            if (controller.isMultiAddressEnabled()) {
                createOrderButton.setText(R.string.button_next);
            }
        }
        // The controller is the singleton captured at setup; onOrderClick reads its flags again at
        // click time.
        createOrderButton.setOnClickListener(
                (View view) -> onOrderClick(controller, view)
        );
    }

    private void setupWebView() {
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new CombinedWebViewClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private void findViews() {
        this.webView = findViewById(R.id.combined_content);
        this.createOrderButton = findViewById(R.id.combined_create_order);
        this.cancelButton = findViewById(R.id.combined_cancel);
        this.progressBar = findViewById(R.id.create_order_progress);
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onCancelRequested();
        }
    }

    /**
     * Payment takes priority over multi-address. With neither enabled and several addresses, the
     * click does nothing.
     */
    private void onOrderClick(OrderController controller, View view) {
        if (listener != null) {
            if (controller.isPaymentEnabled()) {
                listener.onContinueOrderRequested();
            } else {
                // These are exactly the non-payment cases where the button reads create-order or
                // next.
                if (controller.isMultiAddressEnabled() || !controller.hasSeveralAddresses()) {
                    listener.onCreateOrderRequested();
                }
            }
        }
    }

    private void setupHeader() {
        ImageView viewIcon = findViewById(R.id.view_icon);
        viewIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_combined));

        TextView viewTitle = findViewById(R.id.view_title);
        viewTitle.setText(R.string.combined_trip_view_title);
    }

    /**
     * Loads only when a current crew type exists and has combined orders enabled; otherwise the
     * WebView keeps its previous content. A null base URL gives the page an about:blank origin.
     */
    private void loadDescription() {

        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

        if (crewType != null && crewType.isUseCombinedOrders()) {
            String desc = StringUtils.wrapHtml(crewType.getCombinedOrdersClientDescription());
            webView.loadDataWithBaseURL(null, StringUtils.wrapHtml(desc), "text/html", "utf-8", null);
        }
    }

    /**
     * Runs on each container attach, so a changed crew type shows up the next time the view is
     * displayed.
     */
    @Override
    public void onAttached() {
        loadDescription();
    }

    /**
     * canScrollVertically(1) tests downward and (-1) upward; e.g. a long page at its top gives
     * down true, up false, and a short page gives false, false, which becomes down true, up false.
     */
    public void onScrollChanged() {
        boolean canScrollDown = webView.canScrollVertically(1);
        boolean showScrollUp = webView.canScrollVertically(-1);
        // when the content does not scroll at all, the down indicator stays on
        boolean showScrollDown = canScrollDown || !showScrollUp;

        if (listener != null) {
            if (active) {
                listener.onScrollStateChanged2(showScrollDown, showScrollUp);
            }
        }
    }

    /**
     * Consumes back only when a listener exists and the container reports this view attached; the
     * listener decides what cancelling does.
     */
    public boolean handleBackPressed() {
        if (listener != null && isAttached()) {
            listener.onCancelRequested();
            return true;
        }

        return false;
    }

    public void updateOrderButtonText() {
        final OrderController controller = OrderController.getInstance();

        if (controller.isPaymentEnabled() || !controller.hasSeveralAddresses()) {
            createOrderButton.setText(R.string.create_order_btn_text);
        } else {
            if (controller.isMultiAddressEnabled()) {
                createOrderButton.setText(R.string.button_next);
            }
        }
    }

    public interface CombinedOrderListener {
        void onCreateOrderRequested();

        void onContinueOrderRequested();

        void onCancelRequested();

        void onScrollStateChanged2(boolean showScrollDown, boolean showScrollUp);
    }

    /**
     * Builds the whole view tree at once, so the setters work right after construction.
     */
    public CombinedOrderView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Each attach shows the order button again, clearing any loading state from an earlier
     * display.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerScrollListener();
        setOrderButtonStateEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before super so no scroll report goes out during detach.
        active = false;
        setOrderButtonStateEnabled(true);
        super.onDetachedFromWindow();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(CombinedOrderListener listener) {
        this.listener = listener;
    }

    /**
     * Disabling hides the button with INVISIBLE, keeping its layout space, and shows the progress
     * bar there; enabling reverses it, with the bar GONE.
     */
    public void setOrderButtonStateEnabled(boolean isEnabled) {
        createOrderButton.setEnabled(isEnabled);
        createOrderButton.setClickable(isEnabled);
        createOrderButton.setFocusable(isEnabled);
        createOrderButton.setVisibility(isEnabled ? VISIBLE : INVISIBLE);
        progressBar.setVisibility(isEnabled ? GONE : VISIBLE);
    }
}
