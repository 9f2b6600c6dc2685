/*
 * Wraps a subclass's screen in a navigation drawer and keeps the drawer's header and items in step
 * with sign-in, client, order, promotion and news state. A subclass calls initLayout with its
 * content layout. That inflates the shared shell, places the content inside it, wires the drawer
 * and starts observing news. Each time the drawer starts settling, the header views are bound
 * again and updateMenuState works out which items show or are enabled, reading singleton
 * repositories directly. Every item tap goes through onMenuItemClick, which closes the drawer and
 * posts the matching screen launch 150 ms later. Subclasses pick a MenuMode with setMode and can
 * override the empty hooks for drawer open/close, family, become-driver and orders-history
 * callbacks.
 */
package com.zenrenix.taxophone.view.activities.base;

import androidx.core.content.ContextCompat;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.client.ClientInfoRepository;
import app.language.LanguageManager;
import app.log.AppLogger;
import app.dialog2.MessageDialog;
import app.order.OrderController;
import app.promotion.PromotionRepository;
import app.routes.RouteRepository;
import app.storage.CacheProvider;
import app.util3.StringUtils;
import app.util3.SystemUtils;
import app.garlavex.GarlaVexManager;
import analytics.AnalyticsTracker;
import appstate.PaymentManager;
import app.company.TaxiCompanyRepository;
import auth.AuthProvider;
import news.NewsRepository;
import io.reactivex.disposables.Disposable;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.auth.AuthActivity;
import com.zenrenix.taxophone.ui.bundles_history.RenviLorActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.taxophone.ui.news.NewsActivity;
import com.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.sharing.SharingActivity;
import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

import java.io.File;
import java.util.List;

/**
 * Base activity for screens hosted inside the side drawer. Subclasses pass their own layout to
 * initLayout and choose a MenuMode through setMode.
 */
public class MenuActivity extends ConfigurationListenerActivity {

    /**
     * Assigned in setupDrawer from R.id.drawer_layout, so it is null until initLayout runs or when
     * the shell has no drawer; the protected helpers check it before use.
     */
    @SuppressWarnings("WeakerAccess")
    protected DrawerLayout drawerLayout;
    /**
     * Read only by onHeaderClick; when false, tapping the logo button in the content area does not
     * open the drawer.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean drawerClickEnabled = true;

    /**
     * Set by inflateLayout from the subclass's content view, so it stays null if that layout has
     * no R.id.taxi_company_logo.
     */
    protected ConstraintLayout companyLogoContainer;

    private TextView ordersHistoryItem;
    private TextView renviLorItem;

    private TextView familyItem;
    private TextView addressesItem;

    private TextView feedbackItem;
    private TextView debugItem;

    private TextView settingsItem;
    private TextView becomeDriverItem;

    private NavigationView navigationView;

    /**
     * Null until setMode is called. In that case updateMenuState matches neither mode branch, so
     * the header's enabled state is left as is and the become-driver item stays hidden.
     */
    private MenuMode mode;

    /**
     * Found with the activity's findViewById rather than inside the header view. setupHeaderClick
     * enables it on every bind, and updateMenuState may disable it again according to mode.
     */
    private View headerClickable;
    private TextView userNameView;
    private View lockProfileView;

    private TextView paymentMethodsItem;
    private TextView paymentMethodsSubtitle;

    private TextView myCodeItem;
    private TextView aboutCompanyItem;
    private TextView aboutCompanyNameView;
    private TextView tariffsItem;
    private TextView newsItem;

    private TextView aboutItem;
    private TextView newsCounter;

    private View newsContainer;

    /**
     * Holds the news observation started by subscribeToVtmChats; disposed in onDestroy so results
     * stop reaching a destroyed activity.
     */
    private Disposable loadSubscription;

    /**
     * Called when the drawer opens.
     */
    protected void onMenuOpened() {
    }

    /**
     * Called when the drawer closes.
     */
    protected void onMenuClosed() {
    }

    /**
     * False when there is no current client; otherwise follows the client's
     * isFamilyAccountForSuperUser flag. Gates both the family item's visibility and its click.
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean hasFamilyAccount() {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isFamilyAccountForSuperUser();
    }

    /**
     * Closes every open drawer; does nothing before setupDrawer has found the drawer layout.
     */
    @SuppressWarnings("WeakerAccess")
    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Passed to OrdersHistoryActivity.start when the orders history item is opened. The default
     * callback does nothing; subclasses override this to react when that screen finishes.
     */
    @SuppressWarnings("WeakerAccess")
    protected OrdersHistoryActivity.FinishCallback createOrdersHistoryCallback() {
        return () -> noopAction();
    }

    /**
     * Chooses how updateMenuState treats the header and the become-driver item. MAIN_ACTIVITY can
     * show the item and enables the header unless an order is in progress; SELECT_CREW_ACTIVITY
     * always disables the header and hides the item.
     */
    @SuppressWarnings("WeakerAccess")
    public enum MenuMode {
        MAIN_ACTIVITY,
        SELECT_CREW_ACTIVITY
    }

    /**
     * Only read inside updateMenuState, which runs at each drawer settle, so a change takes effect
     * the next time the drawer moves.
     */
    protected void setMode(MenuMode mode) {
        this.mode = mode;
    }

    /**
     * Opens the system chooser with the given string as plain-text content. onShareReferralClick
     * passes the whole message from buildReferralText here, not just the code.
     */
    @SuppressWarnings("WeakerAccess")
    protected void shareReferral(String referralCode) {
        final Intent intent = createShareIntent(referralCode);
        startActivity(intent);
    }

    /**
     * Handed to FamilyActivity.start as its callback; empty by default.
     */
    @SuppressWarnings("WeakerAccess")
    protected void onFamilyOpen() {

    }

    /**
     * Starts a fresh task from the package's launch intent, then ends the process with status 0,
     * so every in-memory singleton and cache is gone and the app starts again from stored data. If
     * there is no package manager or no launch intent, nothing happens and the process keeps
     * running.
     */
    protected void restartApp() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        if (packageManager == null) {
            return;
        }
        Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            final ComponentName componentName = intent.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            startActivity(mainIntent);
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * True when there is no current client. It is also true when the client uses neither bonuses
     * nor a cashless account and card payment is either disabled or still needs an agreement.
     * Example: useBonus false, no cashless account, card enabled, agreement required → true. Any
     * one of bonuses, a cashless account, or card payment without a pending agreement makes it
     * false.
     */
    protected boolean isReferralUnavailable() {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        return clientInfo == null || (!clientInfo.useBonus() && !clientInfo.isUseCashlessAccount() && (!paymentManager.isCardPaymentEnabled() || paymentManager.isPaymentAgreementRequired()));
    }

    /**
     * Entry point for subclasses. It inflates the shell with the content, wires the drawer, then
     * observes news. It must run before lockDrawerMenu, unlockDrawerMenu or any drawer update,
     * because those use the fields it sets.
     */
    @SuppressWarnings("WeakerAccess")
    protected void initLayout(@LayoutRes int contentLayoutId) {
        inflateLayout(contentLayoutId);

        setupDrawer();

        subscribeToVtmChats();
    }

    /**
     * False without a current client; otherwise follows the client's hasEmployees. Together with
     * the family checks, it decides whether the family item is shown.
     */
    protected boolean hasEmployees() {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.hasEmployees();
    }

    /**
     * False without a current client. Controls both the visibility of the RenviLor (bundles
     * history) item and whether tapping it does anything.
     */
    protected boolean canUseJaldaTo() {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isCanUseJaldaTo();
    }

    /**
     * Keeps the drawer closed and ignores swipes until unlockDrawerMenu is called; drawerLayout
     * must already be set by initLayout.
     */
    @Keep
    public void lockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Dispose before super so no news emission is delivered while the activity is being torn down.
     */
    @Override
    protected void onDestroy() {
        if (loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
        }

        super.onDestroy();
    }

    /**
     * Runs setupDrawer again so the header and items reflect whatever state the new intent brings.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setupDrawer();
    }

    @Keep
    public void unlockDrawerMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Logs the analytics events first, then opens the payment options screen.
     */
    private void openPaymentOptions() {
        AnalyticsTracker.getInstance().logRegistrationStart();
        trackPaymentOptions();
        PaymentOptionsActivity.start(this);
    }

    private void openFamily() {
        FamilyActivity.start(this, this::onFamilyOpen);
        trackFamilyOpen();
    }

    private void openFavorites() {
        AnalyticsTracker.getInstance().logTripStart();
        FavoriteActivity.start(this);
    }

    protected void onBecomeDriverClick() {
        // Does nothing by default.
    }

    /**
     * When both the client and PromotionRepository allow referral codes, opens SharingActivity in
     * MENU mode. Otherwise it falls back to the system share chooser with a message built from the
     * app name and the stored referral code. Each path logs its own invite event.
     */
    private void onShareReferralClick() {
        if (canShareReferral()) {
            AnalyticsTracker.getInstance().logPaymentStarted();
            SharingActivity.start(this, SharingActivity.StartMode.MENU, null);
            trackInviteWithReferral();
        } else {
            final String referralText = buildReferralText();
            shareReferral(referralText);
            trackInviteWithoutReferral();
        }

    }

    /**
     * If the selected city has only one Vtm, goes straight to the company screen; otherwise opens
     * the Vtm selection screen with city info first.
     */
    private void openAboutCompany() {
        AnalyticsTracker.getInstance().logLaunch();
        if (GarlaVexManager.getInstance().hasSingleVtmForSelectedCity()) {
            TaxiCompanyActivity.startFromMenu(this);
        } else {
            SelectVtmActivity.launchWithCityInfo(this);
        }
    }

    /**
     * Reached only through the confirmation dialog. It drops the remote cache and the cached route
     * entry for the selected key, then restarts the process so nothing stale stays in memory.
     */
    private void clearCacheAndRestart(final String selectedVtmKey) {
        CacheProvider.getInstance().removeRemote(selectedVtmKey);
        RouteRepository.getInstance().clearCachedItem(selectedVtmKey);
        restartApp();
    }

    /**
     * False when no Vtm is selected. Otherwise true if at least one contact channel exists: a
     * phone, an email, or a non-empty chats links list. Example: empty phone and email with
     * non-empty chats links → true; all three empty or null → false. Decides whether the feedback
     * item is shown.
     */
    private boolean hasCompanyInfo() {
        final VtmInfo currentVtmInfo = GarlaVexManager.getInstance().findSelectedVtm();
        final String companyPhoneNumber = TaxiCompanyRepository.getInstance().getCompanyPhone(currentVtmInfo);
        final VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        if (selectedVtm != null) {
            final ChatsLinks chatsLinks = TaxiCompanyRepository.getInstance().getChatsLinks();
            final String companyEmail = TaxiCompanyRepository.getInstance().getCompanyEmail(currentVtmInfo);
            return !(TextUtils.isEmpty(companyPhoneNumber)
                    && TextUtils.isEmpty(companyEmail)
                    && ((chatsLinks == null) || (chatsLinks.isEmpty())));
        } else {
            return false;
        }
    }

    /**
     * Both the current client's isCanUseReferralCodes flag and PromotionRepository's
     * isReferralAllowed must be true; with no client the result is false.
     */
    private boolean canShareReferral() {
        final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        final boolean canUseReferralCodes = currentClient != null && currentClient.isCanUseReferralCodes();
        final boolean referralAllowed = PromotionRepository.getInstance().isReferralAllowed();
        return canUseReferralCodes && referralAllowed;
    }

    /**
     * onNext handler for subscribeToVtmChats. It ignores the lists, because the menu reads news
     * state straight from NewsRepository when updateMenuState runs.
     */
    private static void consumeList(List list) {
        // just to consume list from repository
    }

    /**
     * False when no client is selected; otherwise depends on whether PaymentManager allows cash
     * right now. updateMenuState calls it for the payment item, its subtitle and its layout
     * branch.
     */
    private boolean isPaymentAvailable() {
        if (!ClientInfoRepository.getInstance().hasSelectedClient()) {
            return false;
        }
        return PaymentManager.getInstance().isCashAllowedNow();
    }

    /**
     * Each track method logs one fixed event name with an empty parameter Bundle.
     */
    private void trackTariffs() {
        AnalyticsTracker.getInstance().logEvent("on_menu_tariffs", new Bundle());
    }

    private void trackOrdersHistory() {
        AnalyticsTracker.getInstance().logEvent("on_menu_orders_history", new Bundle());
    }

    private void trackFamilyOpen() {
        AnalyticsTracker.getInstance().logEvent("on_menu_family_open", new Bundle());
    }

    private void trackInviteWithReferral() {
        AnalyticsTracker.getInstance().logEvent("on_invite_friends_with_referral", new Bundle());
    }

    private void trackCompaniesList() {
        AnalyticsTracker.getInstance().logEvent("on_menu_companies_list", new Bundle());
    }

    private void trackInviteWithoutReferral() {
        AnalyticsTracker.getInstance().logEvent("on_invite_friends_without_referral", new Bundle());
    }

    private void trackPaymentOptions() {
        AnalyticsTracker.getInstance().logEvent("on_payment_options_opened_from_menu", new Bundle());
    }

    /**
     * Logs only for signed-in users; anonymous taps on the header lead to the auth screen without
     * this event.
     */
    private void trackProfileOpen() {
        if (AuthProvider.getInstance().hasToken()) {
            AnalyticsTracker.getInstance().logEvent("on_menu_open_profile", new Bundle());
        }
    }

    private void trackNewsOpen() {
        AnalyticsTracker.getInstance().logEvent("on_menu_news", new Bundle());
    }

    /**
     * Shows the unread news count for the selected Vtm on a badge. A count of 0 hides it, 1–99
     * shows the number and 100 or more shows "99+". A negative count matches no branch and leaves
     * visibility as it was. Signed-out users never see the badge.
     */
    @SuppressWarnings("MagicNumber")
    private void updateNewsCounter() {
        if (!AuthProvider.getInstance().hasToken()) {
            newsCounter.setVisibility(View.GONE);
            return;
        }
        final String selectedVtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        final long newsCacheSize = NewsRepository.getInstance().getUnreadCount(selectedVtmKey);
        if (newsCacheSize == 0) {
            newsCounter.setVisibility(View.GONE);
        } else if (newsCacheSize > 0 && newsCacheSize < 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText(String.valueOf(newsCacheSize));
        } else if (newsCacheSize >= 100) {
            newsCounter.setVisibility(View.VISIBLE);
            newsCounter.setText("99+");
        }

        // Runs only when the badge's direct parent is a ConstraintLayout. The parent's constraints
        // are cloned, the badge's aspect ratio is changed, and the set is applied back, because
        // applyTo writes the whole set to the parent. Example: count 5 → "5" with ratio 2:1; count
        // 2 → "2" with ratio 1:1.
        if (newsCounter.getParent() instanceof ConstraintLayout) {
            final androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
            constraintSet.clone((ConstraintLayout) newsCounter.getParent());
            if (newsCacheSize > 2) {
                constraintSet.setDimensionRatio(newsCounter.getId(), "2:1");
            } else {
                constraintSet.setDimensionRatio(newsCounter.getId(), "1:1");
            }
            constraintSet.applyTo((ConstraintLayout) newsCounter.getParent());
        }

    }

    /**
     * The format resource receives the app name first and the referral code second.
     */
    private String buildReferralText() {
        final String appName = getString(R.string.app_name);
        final String referralCode = PromotionRepository.getInstance().getReferralCode();
        return String.format(getString(R.string.ref_from_menu_item_text), appName, referralCode);
    }

    /**
     * Wraps ACTION_SEND in a chooser, so the user picks the target app each time.
     */
    private Intent createShareIntent(String referralText) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, referralText);
        sendIntent.setType("text/plain");
        return Intent.createChooser(sendIntent, getString(R.string.activity_referral_sharing_text_title));
    }

    /**
     * Acts only when signed in: it shows the stored user name, or a fallback title when there is
     * none. For anonymous users bindNavigationHeader calls showAnonymousName instead.
     */
    private void updateHeaderName() {
        if (AuthProvider.getInstance().hasToken()) {
            if (AuthProvider.getInstance().hasUserName()) {
                final String userName = AuthProvider.getInstance().getUserName();
                userNameView.setText(userName);
            } else {
                userNameView.setText(R.string.activity_auth_title_after);
            }
        }
    }

    /**
     * Always sets the tinted bonus icon. The amount is shown only when a client exists, may view
     * the balance, uses bonuses and has a value of at least zero; it is formatted with
     * PaymentManager's currency format. Example: 12.5 → visible formatted amount; -1 or no client
     * → hidden.
     */
    @SuppressWarnings("MagicNumber")
    private void updateBonus(View header) {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        final TextView bonusView = header.findViewById(R.id.menu_header_user_bonus);
        bonusView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                BitmapUtils.getTintedDrawable(this, R.drawable.ic_bonuses_small, R.color.menu_header_user_bonus_color),
                null, null, null);
        if (clientInfo != null && clientInfo.isTaxophoneCanViewBalance() && clientInfo.useBonus()) {
            final double bonusValue = clientInfo.getBonusValue();
            if (bonusValue >= 0) {
                bonusView.setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), bonusValue));
                bonusView.setVisibility(View.VISIBLE);
            } else {
                bonusView.setVisibility(View.GONE);
            }
        } else {
            bonusView.setVisibility(View.GONE);
        }
    }

    private void openTariffs() {
        AnalyticsTracker.getInstance().logTariffsOpened();
        TariffsActivity.start(this);
    }

    /**
     * Null when no Vtm is selected; setupMenuItems passes the result straight to the company name
     * view.
     */
    @Nullable
    private String getCompanyName() {
        final VtmInfo currentVtmInfo = GarlaVexManager.getInstance().findSelectedVtm();
        return currentVtmInfo != null ? currentVtmInfo.getCompanyName() : null;
    }

    private void openNews() {
        AnalyticsTracker.getInstance().logNewsOpened();
        NewsActivity.start(this, true, -1, -1, false);
    }

    private void openFeedback() {
        FeedbacksActivity.start(this);
    }

    private void openSettings() {
        SettingsActivity.launch(this);
    }

    private void openAbout() {
        AboutActivity.start(this);
    }

    /**
     * Anonymous users are sent to sign in; signed-in users go to their profile.
     */
    private void openProfile() {
        AnalyticsTracker.getInstance().logMenuSectionOpened();
        if (!AuthProvider.getInstance().hasToken()) {
            AuthActivity.start(this);
        } else {
            UserInfoActivity.start(this);
        }
    }

    private void openOrdersHistory() {
        AnalyticsTracker.getInstance().logMenuSectionOpened();
        OrdersHistoryActivity.start(this, false, createOrdersHistoryCallback());
    }

    private void openRenviLor() {
        RenviLorActivity.start(this);
    }

    /**
     * Calls the onMenuOpened hook before the drawer animates, and the drawer listener calls it
     * again once the drawer is fully open, so overrides must tolerate repeated calls.
     */
    private void openDrawer() {
        onMenuOpened();
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Tints the icon with the history header icon color and sets its bounds from (margin, margin)
     * to (size, size), so the drawn square is size minus margin on each side. Example: size 24,
     * margin 4 → 20×20 offset by 4. The icon goes on the start side, which means the right in RTL.
     * A non-positive iconId leaves the item unchanged.
     */
    private void setMenuIcon(@NonNull TextView menuItem, @DrawableRes int iconId, int alpha) {

        int componentSize = (int) getResources().getDimension(R.dimen.menu_item_size);
        int componentMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);

        if ((iconId > 0) && (menuItem != null)) {
            Drawable icon = BitmapUtils.getTintedDrawable(this, iconId, R.color.order_history_header_icon_color);
            if (icon != null) {
                // 255 is full opacity for Drawable.setAlpha, so opaque icons are left untouched;
                // callers pass 150 for dimmer items.
                if (alpha < 255) {
                    icon.setAlpha(alpha);
                }
                icon.setBounds(componentMargin, componentMargin, componentSize, componentSize);

                if (SystemUtils.isLayoutRtl()) {
                    menuItem.setCompoundDrawables(null, null, icon, null);
                } else {
                    menuItem.setCompoundDrawables(icon, null, null, null);
                }
            }
        }
    }

    /**
     * Puts the shared shell on screen and inflates the subclass layout into content_container.
     * Because inflate is given a root, the view is attached and the container itself is returned,
     * so the lookups below search the whole container. The logo button is then filled and wired to
     * open the drawer.
     */
    @SuppressWarnings("MagicNumber")
    private void inflateLayout(@LayoutRes int contentLayoutId) {
        setContentView(R.layout.activity_menu);

        final LinearLayout container = findViewById(R.id.content_container);
        final View containerContent = getLayoutInflater().inflate(contentLayoutId, container);

        final View logoRoot = containerContent.findViewById(R.id.taxi_company_logo_clickable);
        companyLogoContainer = containerContent.findViewById(R.id.taxi_company_logo);

        // Looks up an optional drawable named icon_menu at runtime. getIdentifier returns 0 when
        // the build has no such resource, and that selects the default tinted icon below.
        final String resName = "icon_menu";
        final int resId = getResources().getIdentifier(resName, "drawable", getPackageName());

        final ImageView logoImage = containerContent.findViewById(R.id.taxi_company_logo_image);
        // With a custom icon, the button background is removed and Glide loads the resource
        // without disk caching, sized to the extra-extra-large margin dimension in both
        // directions.
        if (resId != 0) {
            logoRoot.setBackgroundResource(0);
            int padding = (int) getResources().getDimension(R.dimen.extra_extra_large_margin);
            logoImage.setPaddingRelative(0, 0, 0, 0);
            com.bumptech.glide.Glide.with(this).load(resId).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).override(padding, padding).into(logoImage);
        } else {
            // default settings
            int padding = (int) getResources().getDimension(R.dimen.smallest_margin);
            logoImage.setPaddingRelative(padding, padding, padding, padding);
            @ColorRes int fillColor;
            // The fallback icon's tint follows the active theme so it stays visible on dark and
            // light backgrounds.
            if (SystemUtils.isDarkThemeActiveIn(this)) {
                // dark
                fillColor = R.color.map_buttons_color_dark;
            } else {
                // light
                fillColor = R.color.map_buttons_color;
            }
            logoImage.setImageDrawable(BitmapUtils.getTintedDrawable(this, R.drawable.icon_menu_standard, fillColor));

        }
        logoRoot.setOnClickListener(this::onHeaderClick);
    }

    /**
     * Like setMenuIcon, but the tint comes from the theme's text color resource and the icon is
     * taller. Its bounds run from (margin, smallest margin) to (size, size × 1.25). Example: size
     * 24, margin 4, smallest margin 2 → bounds 4, 2, 24, 30. The icon is placed on the start side
     * as in setMenuIcon.
     */
    private void setMenuIconWithPadding(@NonNull TextView menuItem, @DrawableRes int iconId, int componentAlpha) {
        int componentSize = (int) getResources().getDimension(R.dimen.menu_item_size);
        int componentMargin = (int) getResources().getDimension(R.dimen.menu_item_icon_margin);
        int verticalPadding = (int) getResources().getDimension(R.dimen.smallest_margin);

        if (menuItem != null) {
            final int currentTextColor;
            if (SystemUtils.isDarkThemeActiveIn(this)) {
                currentTextColor = R.color.attrs_selected_text_color;
            } else {
                currentTextColor = R.color.order_history_header_text_color;
            }

            Drawable aboutCompanyIcon = BitmapUtils.getTintedDrawable(this, iconId, currentTextColor);

            if (aboutCompanyIcon != null) {
                if (componentAlpha < 255) {
                    aboutCompanyIcon.setAlpha(componentAlpha);
                }
                aboutCompanyIcon.setBounds(componentMargin, verticalPadding,
                        componentSize, (int) (componentSize * 1.25));

                if (SystemUtils.isLayoutRtl()) {
                    menuItem.setCompoundDrawables(null, null, aboutCompanyIcon, null);
                } else {
                    menuItem.setCompoundDrawables(aboutCompanyIcon, null, null, null);
                }
            }
        }
    }

    /**
     * Runs after findMenuViews. Each item is set up only when its view exists in the drawer
     * layout, and every tap is routed to onMenuItemClick. Icons drawn with alpha 150 appear dimmer
     * than those with 255.
     */
    private void setupMenuItems() {
        if (navigationView != null) {
            View menuRoot = navigationView.findViewById(R.id.menu_root);
            menuRoot.setOnClickListener(this::onMenuItemClick);
        }

        if (ordersHistoryItem != null) {
            setMenuIcon(ordersHistoryItem, R.drawable.icon_history_menu, 255);
            ordersHistoryItem.setText(R.string.activity_orders_history_title_list_view);
            ordersHistoryItem.setOnClickListener(this::onMenuItemClick);
        }

        if (renviLorItem != null) {
            setMenuIcon(renviLorItem, R.drawable.icon_history_menu, 255);
            renviLorItem.setText(R.string.bundles_history_menu_title);
            renviLorItem.setOnClickListener(this::onMenuItemClick);
        }

        // The subtitle is used whenever the payment item exists, so a layout holding that item
        // must also hold R.id.nav_item_payment_methods_subtitle.
        if (paymentMethodsItem != null) {
            paymentMethodsSubtitle.setText(R.string.menu_payment_item_subtitle);
            paymentMethodsItem.setText(R.string.nav_item_payments_methods);
            paymentMethodsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (familyItem != null) {
            setMenuIcon(familyItem, R.drawable.ic_family, 255);
            familyItem.setText(R.string.nav_item_favorites_family_msg);
            familyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (addressesItem != null) {
            setMenuIcon(addressesItem, R.drawable.icon_favorites, 255);
            addressesItem.setText(R.string.menu_item_favorite_addresses);
            addressesItem.setOnClickListener(this::onMenuItemClick);
        }

        if (myCodeItem != null) {
            setMenuIcon(myCodeItem, R.drawable.icon_referral_code_menu_item, 255);
            myCodeItem.setText(R.string.menu_bottom_invite_friends);
            myCodeItem.setOnClickListener(this::onMenuItemClick);
        }

        // The company name view is filled at setup time only, from the Vtm selected at that
        // moment.
        if (aboutCompanyItem != null) {
            setMenuIconWithPadding(aboutCompanyItem, R.drawable.icon_comany_menu_item, 150);
            aboutCompanyItem.setText(R.string.nav_item_about_company);
            aboutCompanyNameView.setText(getCompanyName());
            aboutCompanyItem.setOnClickListener(this::onMenuItemClick);
        }

        if (tariffsItem != null) {
            setMenuIcon(tariffsItem, R.drawable.icon_tariffs, 255);
            tariffsItem.setText(R.string.menu_item_tariffs);
            tariffsItem.setOnClickListener(this::onMenuItemClick);
        }

        // News takes taps on its whole container, not on the label, so onMenuItemClick matches
        // news_container.
        if (newsItem != null) {
            setMenuIcon(newsItem, R.drawable.icon_news_menu, 255);
            newsContainer.setOnClickListener(this::onMenuItemClick);
        }

        if (feedbackItem != null) {
            setMenuIcon(feedbackItem, R.drawable.ic_feedback, 150);
            feedbackItem.setText(R.string.nav_item_feedback);
            feedbackItem.setOnClickListener(this::onMenuItemClick);
        }

        if (settingsItem != null) {
            setMenuIcon(settingsItem, R.drawable.ic_settings, 150);
            settingsItem.setText(R.string.nav_item_settings);
            settingsItem.setOnClickListener(this::onMenuItemClick);
        }

        if (aboutItem != null) {
            setMenuIcon(aboutItem, R.drawable.icon_about, 255);
            aboutItem.setText(R.string.activity_about_company_title);
            aboutItem.setOnClickListener(this::onMenuItemClick);
            // A long press on the about item starts the cache-clearing path in
            // onDebugItemLongClick.
            aboutItem.setOnLongClickListener(this::onDebugItemLongClick);
        }

        if (debugItem != null) {
            setMenuIcon(debugItem, R.drawable.ic_test, 150);
            debugItem.setText("Debug item");
            debugItem.setOnClickListener(this::onMenuItemClick);
        }

        if (becomeDriverItem != null) {
            setMenuIcon(becomeDriverItem, R.drawable.ic_become_driver, 150);
            becomeDriverItem.setText(R.string.nav_item_become_driver);
            becomeDriverItem.setOnClickListener(this::onMenuItemClick);
        }
    }

    /**
     * Dispatches on the tapped view's id. Most actions are posted 150 ms later on the main looper
     * while closeDrawer runs at once, so the drawer starts closing before the next screen opens.
     * Gated items (bundles history, family, news) do nothing when their condition fails, but the
     * drawer still closes. The menu_root id matches no branch, so a tap there only closes the
     * drawer. Null views are ignored.
     */
    private void onMenuItemClick(View v) {

        if (v != null) {
            int itemId = v.getId();

            if (itemId == R.id.menu_header_clickable) {
                trackProfileOpen();
                new Handler(Looper.getMainLooper()).postDelayed(this::openProfile, 150);
            } else if (itemId == R.id.nav_item_orders_history) {
                trackOrdersHistory();
                new Handler(Looper.getMainLooper()).postDelayed(this::openOrdersHistory, 150);
            } else if (itemId == R.id.nav_item_bundles_history) {
                if (canUseJaldaTo()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::openRenviLor, 150);
                }
            } else if (itemId == R.id.nav_item_payment_methods) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openPaymentOptions, 150);
            } else if (itemId == R.id.nav_item_favorites_family) {
                // The click gate repeats the visibility rule from updateMenuState without the
                // hasEmployees part.
                if (hasFamilyAccount() && !isReferralUnavailable()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::openFamily, 150);
                }
            } else if (itemId == R.id.nav_item_favorites_addresses) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openFavorites, 150);
            } else if (itemId == R.id.nav_item_my_code) {
                new Handler(Looper.getMainLooper()).postDelayed(this::onShareReferralClick, 150);
            } else if (itemId == R.id.nav_item_about_company) {
                trackCompaniesList();
                new Handler(Looper.getMainLooper()).postDelayed(this::openAboutCompany, 150);
            } else if (itemId == R.id.nav_item_tariffs) {
                trackTariffs();
                new Handler(Looper.getMainLooper()).postDelayed(this::openTariffs, 150);
            } else if (itemId == R.id.news_container) {
                // The container can take taps while the news label is hidden, so the label's
                // visibility decides whether news opens.
                if (newsItem.getVisibility() == View.VISIBLE) {
                    trackNewsOpen();
                    new Handler(Looper.getMainLooper()).postDelayed(this::openNews, 150);
                }
            } else if (itemId == R.id.nav_item_feedback) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openFeedback, 150);
            } else if (itemId == R.id.nav_item_settings) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openSettings, 150);
            } else if (itemId == R.id.nav_item_about) {
                new Handler(Looper.getMainLooper()).postDelayed(this::openAbout, 150);
            } else if (itemId == R.id.nav_item_test) {
                // the debug item has no action
            } else if (itemId == R.id.nav_item_become_driver) {
                new Handler(Looper.getMainLooper()).postDelayed(this::onBecomeDriverClick, 150);
            }

            closeDrawer();
        }
    }

    /**
     * Wired to the about item. It asks to clear the cache only when a non-empty Vtm key is
     * selected and the is_cleanable boolean resource is true. It always returns true, which
     * consumes the long press so no ordinary click follows.
     */
    private boolean onDebugItemLongClick(View view) {
        final String selectedVtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if ((selectedVtmKey != null) && (!selectedVtmKey.isEmpty()) && getResources().getBoolean(R.bool.is_cleanable)) {
            confirmClearCache(selectedVtmKey);
        }
        return true;
    }

    /**
     * Yes clears the cache for the given key and restarts; No has no action and only dismisses;
     * the dialog can also be cancelled.
     */
    private void confirmClearCache(String selectedVtmKey) {

        new MessageDialog.DialogBuilder(this)
                .setTitle("Attention")
                .setMessage("Do you wanna drop saved cache files and restart app?")
                .setButton4(R.string.app_yes, () -> clearCacheAndRestart(selectedVtmKey))
                .setButton1(R.string.app_no, null)
                .setCancelable(true)
                .show(null);
    }

    /**
     * Enables the header each time it is bound; updateMenuState may disable it again according to
     * mode.
     */
    private void setupHeaderClick() {
        if (headerClickable != null) {
            headerClickable.setEnabled(true);
            headerClickable.setOnClickListener(this::onMenuItemClick);
        }
    }

    private void bindHeaderViews(View navigationHeaderView) {
        userNameView = navigationHeaderView.findViewById(R.id.menu_header_icon_need_auth);
        lockProfileView = navigationHeaderView.findViewById(R.id.lock_profile);
    }

    /**
     * Recomputes what the drawer shows, using the fields set by findMenuViews and bindHeaderViews.
     * It runs at each settle, after bindNavigationHeader. An active order shows the profile lock
     * and disables the settings and payment items. Signed-out users lose the orders history,
     * addresses and news items.
     */
    @SuppressWarnings("MagicNumber")
    private void updateMenuState() {
        if (navigationView != null) {
            final boolean isAuthenticated = AuthProvider.getInstance().hasToken();
            // True while OrderController reports any active order; this is broader than the
            // in-progress check used for the header below.
            boolean blockNav = OrderController.getInstance().hasActiveOrder();

            lockProfileView.setVisibility(blockNav ? View.VISIBLE : View.GONE);

            settingsItem.setEnabled(!blockNav);

            ordersHistoryItem.setVisibility(isAuthenticated ? View.VISIBLE : View.GONE);
            addressesItem.setVisibility(isAuthenticated ? View.VISIBLE : View.GONE);
            renviLorItem.setVisibility(canUseJaldaTo() ? View.VISIBLE : View.GONE);


            final VtmInfo currentVtmInfo = GarlaVexManager.getInstance().findSelectedVtm();

            final String companyChatUrl = TaxiCompanyRepository.getInstance().getCompanyChatUrl(currentVtmInfo);
            // The tariffs item depends on a non-empty company chat URL for the selected Vtm.
            tariffsItem.setVisibility(!TextUtils.isEmpty(companyChatUrl) ? View.VISIBLE : View.GONE);
            debugItem.setVisibility(View.GONE);

            // The become-driver item needs the driver link flag, a non-empty link and
            // MAIN_ACTIVITY mode all at once.
            final boolean needShowBecomeDriverItem = PromotionRepository.getInstance().isDriverFrameLinkShown()
                    && (!PromotionRepository.getInstance().getDriverFrameLink().isEmpty());
            becomeDriverItem.setVisibility((needShowBecomeDriverItem && (mode == MenuMode.MAIN_ACTIVITY))
                    ? View.VISIBLE : View.GONE);

            final NewsRepository newsRepository = NewsRepository.getInstance();

            // The label follows which kinds of news exist: both kinds → nav_item_news, only
            // regular → the news channel name, only action items → the actions tab title. If none
            // of these holds, the label keeps its previous text.
            if (isAuthenticated && newsRepository.hasItems()) {
                newsItem.setVisibility(View.VISIBLE);

                if (newsRepository.hasActionItems() && newsRepository.hasRegularItems()) {
                    newsItem.setText(R.string.nav_item_news);
                } else if (newsRepository.hasRegularItems() && !newsRepository.hasActionItems()) {
                    newsItem.setText(R.string.push_provider_channel_name_news);
                } else if (!newsRepository.hasRegularItems() && newsRepository.hasActionItems()) {
                    newsItem.setText(R.string.actions_tab_title);
                }

                updateNewsCounter();
            } else {
                newsItem.setVisibility(View.GONE);
                newsCounter.setVisibility(View.GONE);
            }

            // The family item needs a family account, referral availability and employees all
            // together.
            familyItem.setVisibility(hasFamilyAccount() && !isReferralUnavailable() && hasEmployees() ? View.VISIBLE : View.GONE);
            paymentMethodsItem.setVisibility(isPaymentAvailable() ? View.VISIBLE : View.GONE);
            paymentMethodsSubtitle.setVisibility(isPaymentAvailable() ? View.VISIBLE : View.GONE);

            // With promotions, the subtitle is shown, the item gets small top and medium bottom
            // padding, and a taller dim icon is used. Without them, the subtitle is hidden, the
            // padding is normal on both sides, the icon is opaque and the parent is asked to lay
            // out again. setPaddingRelative takes start and end, so in RTL the right padding is
            // passed as start to keep each side in place.
            if (isPaymentAvailable()) {
                paymentMethodsItem.setEnabled(!blockNav);

                if (PromotionRepository.getInstance().canUsePromotions()) {
                    paymentMethodsSubtitle.setVisibility(View.VISIBLE);

                    paymentMethodsItem.setPaddingRelative(SystemUtils.isLayoutLtr() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(),
                            (int) getResources().getDimension(R.dimen.small_margin),
                            SystemUtils.isLayoutLtr() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(),
                            (int) getResources().getDimension(R.dimen.medium_margin));
                    setMenuIconWithPadding(paymentMethodsItem, R.drawable.icon_balance, 150);
                } else {
                    paymentMethodsSubtitle.setVisibility(View.GONE);

                    paymentMethodsItem.setPaddingRelative(SystemUtils.isLayoutLtr() ? paymentMethodsItem.getPaddingLeft() : paymentMethodsItem.getPaddingRight(),
                            (int) getResources().getDimension(R.dimen.normal_margin),
                            SystemUtils.isLayoutLtr() ? paymentMethodsItem.getPaddingRight() : paymentMethodsItem.getPaddingLeft(),
                            (int) getResources().getDimension(R.dimen.normal_margin));
                    setMenuIcon(paymentMethodsItem, R.drawable.icon_balance, 255);

                    paymentMethodsItem.getParent().requestLayout();
                }
            }

            // The invite item follows PromotionRepository's isReferralUsable; its click path
            // re-checks referral permission in onShareReferralClick.
            myCodeItem.setVisibility(PromotionRepository.getInstance().isReferralUsable() ? View.VISIBLE : View.GONE);

            // With no mode set, neither branch runs and the header keeps the enabled state that
            // setupHeaderClick gave it.
            if (mode == MenuMode.SELECT_CREW_ACTIVITY) {
                headerClickable.setEnabled(false);
            } else if (mode == MenuMode.MAIN_ACTIVITY) {
                headerClickable.setEnabled(!(OrderController.getInstance()).isActiveOrderInProgress());
            }

            feedbackItem.setVisibility(hasCompanyInfo() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * If profile.jpg exists in the app's files directory, Glide decodes it while skipping both the
     * memory and disk caches, since the same path can hold a newer picture. The image is sized to
     * the extra-large margin square and cropped to a circle. Without the file, the default profile
     * drawable is shown centered with header icon padding.
     */
    @SuppressWarnings("MagicNumber")
    private void loadProfileImage(View heardView) {
        int padding = (int) this.getResources().getDimension(R.dimen.extra_large_margin);

        final ImageView icon = heardView.findViewById(R.id.menu_header_icon);

        File fileProfile = new File(this.getFilesDir(), "profile.jpg");
        if (fileProfile.exists()) {
            icon.setPaddingRelative(0, 0, 0, 0);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The request is tied to the application context, so it is not bound to this
            // activity's lifecycle.
            com.bumptech.glide.Glide.with(MenuActivity.this.getApplicationContext())
                    .asBitmap()
                    .load(fileProfile)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(padding, padding)
                    .circleCrop()
                    .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            setBitmap((Bitmap) resource, transition);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        // Any exception from setting the bitmap is logged instead of thrown, so a
                        // late result cannot crash the drawer.
                        public void setBitmap(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            try {
                                icon.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                AppLogger.getInstance().logException(e);
                            }
                        }
                    });

        } else {

            padding = (int) this.getResources().getDimension(R.dimen.menu_header_icon_padding);

            icon.setPaddingRelative(padding, padding, padding, padding);
            @Nullable final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_profile_default);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageDrawable(drawable);
        }
    }

    /**
     * Sets a 65% black scrim and zero elevation, adds the drawer listener, then binds the header
     * and items if a navigation view exists. Finally it sets the overscroll mode of the scrollable
     * content container.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            @ColorInt int scrimColor = getResources().getColor(R.color.black65);
            drawerLayout.setScrimColor(scrimColor);
            drawerLayout.setDrawerElevation(0);
        }

        setupDrawerListener();

        navigationView = findViewById(R.id.nav_view);

        if (navigationView != null) {
            disableNavScrollbar();

            bindNavigationHeader();

            setupMenuItems();
        }

        final NestedScrollView scrollView = findViewById(R.id.scrollable_container);
        applyOverScrollMode(scrollView);
    }

    /**
     * Returns early, leaving the header and item fields as they were, when the default profile
     * drawable cannot be loaded or the navigation view or its first header is missing. Otherwise
     * it rebinds the views and refreshes the photo, edit icon, rating, bonus and name. It runs
     * from setupDrawer and again at each drawer settle, so header data stays current.
     */
    @SuppressWarnings("MagicNumber")
    private void bindNavigationHeader() {
        final Drawable defIcon = ContextCompat.getDrawable(this, R.drawable.ic_profile_default);
        if (defIcon == null || navigationView == null) {
            return;
        }
        final View navigationHeaderView = navigationView.getHeaderView(0);
        if (navigationHeaderView == null) {
            return;
        }

        headerClickable = findViewById(R.id.menu_header_clickable);
        bindHeaderViews(navigationHeaderView);
        findMenuViews();
        loadProfileImage(navigationHeaderView);
        bindEditIcon(navigationHeaderView);
        bindRating(navigationHeaderView);
        updateBonus(navigationHeaderView);

        if (AuthProvider.getInstance().hasToken()) {
            updateHeaderName();
        } else {
            showAnonymousName();
        }

        setupHeaderClick();
    }

    /**
     * Looks up every item inside the navigation view; an id missing from the layout leaves that
     * field null.
     */
    private void findMenuViews() {
        ordersHistoryItem = navigationView.findViewById(R.id.nav_item_orders_history);
        renviLorItem = navigationView.findViewById(R.id.nav_item_bundles_history);
        paymentMethodsItem = navigationView.findViewById(R.id.nav_item_payment_methods);
        paymentMethodsSubtitle = navigationView.findViewById(R.id.nav_item_payment_methods_subtitle);
        familyItem = navigationView.findViewById(R.id.nav_item_favorites_family);
        addressesItem = navigationView.findViewById(R.id.nav_item_favorites_addresses);
        myCodeItem = navigationView.findViewById(R.id.nav_item_my_code);
        aboutCompanyItem = navigationView.findViewById(R.id.nav_item_about_company);
        aboutCompanyNameView = navigationView.findViewById(R.id.nav_item_about_company_name);
        tariffsItem = navigationView.findViewById(R.id.nav_item_tariffs);
        newsItem = navigationView.findViewById(R.id.nav_item_news);
        newsContainer = navigationView.findViewById(R.id.news_container);
        feedbackItem = navigationView.findViewById(R.id.nav_item_feedback);
        settingsItem = navigationView.findViewById(R.id.nav_item_settings);
        aboutItem = navigationView.findViewById(R.id.nav_item_about);
        becomeDriverItem = navigationView.findViewById(R.id.nav_item_become_driver);
        newsCounter = navigationView.findViewById(R.id.news_counter);
        debugItem = navigationView.findViewById(R.id.nav_item_test);
    }

    /**
     * Opening and closing call the subclass hooks. STATE_SETTLING starts when the drawer moves to
     * its final position without the user dragging, after a release or a programmatic open or
     * close. Refreshing there means the contents are current as the drawer slides in.
     */
    private void setupDrawerListener() {
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    onMenuOpened();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    onMenuClosed();
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        bindNavigationHeader();
                        updateMenuState();
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }
            });
        }
    }

    /**
     * Observes news for the Vtm key selected at the moment of subscription. Work runs on the io
     * scheduler and results arrive on the main thread; errors go to the app logger.
     */
    private void subscribeToVtmChats() {
        final String selectedVtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        loadSubscription = NewsRepository.getInstance()
                .observeNews(selectedVtmKey)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(MenuActivity::consumeList, AppLogger.getInstance()::logException);
    }

    /**
     * Casts the navigation view's first child to NavigationMenuView and turns off its vertical
     * scrollbar; does nothing when the view or child is null.
     */
    private void disableNavScrollbar() {
        final ViewGroup navView = navigationView;
        if (navView != null) {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    private void bindEditIcon(View heardView) {
        @Nullable final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_profile_edit);
        ImageView editIcon = heardView.findViewById(R.id.profile_edit_icon);
        editIcon.setImageDrawable(drawable);
    }

    /**
     * Shows the rating only for a signed-in client whose rating is above 0.01. StringUtils picks
     * the format pattern for the value, and the app's current locale sets the decimal separator.
     * The star icon is set in both cases.
     */
    @SuppressWarnings({"MagicNumber", "StringFormatMatches"})

    private void bindRating(View headerView) {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        TextView ratingView = headerView.findViewById(R.id.menu_header_user_rating);
        if (clientInfo != null && AuthProvider.getInstance().hasToken() && clientInfo.getRating() > 0.01f) {
            final double rating = Math.max(0.0, clientInfo.getRating());
            String format = StringUtils.getTwoDecimalPattern(rating);
            ratingView.setText(String.format(LanguageManager.getInstance().getCurrentLocale(), format, rating));
            ratingView.setVisibility(View.VISIBLE);
        } else {
            ratingView.setText(null);
            ratingView.setVisibility(View.GONE);
        }
        @Nullable final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_star);
        ratingView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Used for signed-out users in place of updateHeaderName, and forces the name view visible.
     */
    private void showAnonymousName() {
        userNameView.setText(R.string.menu_top_item_user_anon);
        userNameView.setVisibility(View.VISIBLE);
    }

    private static void noopAction() {
    }

    /**
     * Handles taps on the logo button placed in the content area by inflateLayout.
     */
    private void onHeaderClick(View v) {
        if (drawerClickEnabled) {
            openDrawer();
        }
    }
}
