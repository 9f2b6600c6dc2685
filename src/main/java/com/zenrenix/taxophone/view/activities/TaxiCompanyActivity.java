/*
 * Shows one taxi company's details (name, phone numbers, website, email, icon and a plain-text or
 * HTML description) and lets the user pick that company. onCreate builds the top bar and binds
 * views. setupSelectButton then takes the city and VTM from GarlaVexManager before loadCompany
 * fills the views, either from the repository cache or from a background fetch. Phone taps either
 * send a call-back request to the dispatcher or dial one of the listed numbers. The static start
 * methods set a shared flag that decides whether the select button may show. Selecting saves the
 * city and VTM, resets session data and restarts at the initial screen, and onDestroy disposes
 * every pending Rx subscription.
 */
package com.zenrenix.taxophone.view.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.activities.load.InitialActivity;
import com.zenrenix.taxophone.view.fragments.WebFragment;
import com.zenrenix.taxophone.view.view.EllipsizedTextView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import analytics.AnalyticsTracker;
import auth.AuthProvider;
import app.city.LocationState;
import app.client.ClientInfoRepository;
import app.company.TaxiCompanyRepository;
import crewtypes.CrewTypeManager;
import app.rx.schedulers.IoScheduler;
import app.log.AppLogger;
import io.reactivex.android.schedulers.AndroidSchedulers;
import addressmap.MarkerIconFactory;
import app.order.OrderController;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import app.analytics2.AnalyticsScreens;
import settings2.JaldaToRepository;
import app.startup.SessionDataLoader;
import address.model.ButtonStyle;
import app.util3.PhoneDialer;
import app.util3.StringUtils;
import app.util3.SystemUtils;
import app.util3.UrlLauncher;
import app.garlavex.GarlaVexManager;

public class TaxiCompanyActivity extends ConnectivityActivity implements WebFragment.PageStateListener {
   /**
    * Edge length in pixels of the square the company icon is decoded to. It is read once in the
    * static initializer from a dimension resource, and the float is truncated to int.
    */
   private static final int companyIconSize;
   private static boolean sFirstOpen;
   /**
    * Written by the static start methods just before the activity starts, and read by
    * isSelectAllowed. True (the menu entry) hides the select button. Being static, it holds
    * whatever the most recent start call wrote.
    */
   private static boolean sFromOrderFlow;
   /**
    * Loaded during construction, before onCreate runs. wrapHtml substitutes bodies that lack a
    * body tag into it with String.format.
    */
   private final String htmlTemplate = loadHtmlTemplate();
   /**
    * Collects the company fetch and the call-back requests so onDestroy can dispose them together
    * and no callback reaches views after destruction.
    */
   private final CompositeDisposable disposables = new CompositeDisposable();
   private TaxiCompany taxiCompany;
   private EllipsizedTextView nameView;
   private TextView phoneView;
   private TextView websiteView;
   private TextView emailView;
   private TextView infoView;
   private WebView webView;
   private ImageView iconView;
   private Button selectButton;
   private ProgressBar progressBar;
   /**
    * Set in setupSelectButton. vtmInfo also keys the company lookup, so it must be assigned before
    * loadCompany runs, which setupContent guarantees.
    */
   private CityInfo cityInfo;
   private VtmInfo vtmInfo;
   /**
    * Parsed from the start intent. When it carries coordinates, selecting restarts the app with it
    * instead of returning through finishWithSelection.
    */
   private AddressBeforeCreating departureAddress;

   private static void logError(Throwable e) {
      AppLogger.getInstance().logException(e);
   }

   /**
    * Both callbacks return false, so Glide still places the loaded or error drawable into the
    * target. The listener only swaps spinner and icon visibility.
    */
   private RequestListener<Drawable> createImageListener() {
      return new RequestListener<Drawable>() {
         @Override
         public boolean onLoadFailed(GlideException error, Object model, Target<Drawable> target, boolean isFirstResource) {
            // On failure the spinner goes and the launcher icon is shown instead.
            TaxiCompanyActivity.this.progressBar.setVisibility(View.GONE);
            TaxiCompanyActivity.this.iconView.setVisibility(View.VISIBLE);
            TaxiCompanyActivity.this.iconView.setImageDrawable(ContextCompat.getDrawable(TaxiCompanyActivity.this, R.drawable.ic_launcher));
            return false;
         }

         @Override
         public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Exceptions while toggling the views are logged rather than propagated into Glide's
            // callback.
            try {
               TaxiCompanyActivity.this.progressBar.setVisibility(View.GONE);
               TaxiCompanyActivity.this.iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
               AppLogger.getInstance().logException(e);
            }

            return false;
         }
      };
   }

   /**
    * Falls back to the call-back label only when no number is known and calling back is allowed.
    * Otherwise it returns the number text, possibly empty, which fillViews uses to hide the phone
    * row.
    */
   private String getPhoneText() {
      String phone = this.getDisplayPhone();
      return (phone == null || phone.isEmpty()) && this.canCall() ? this.getString(R.string.about_company_call_back) : phone;
   }

   /**
    * Splits on single whitespace characters and turns each word starting with https: into a
    * tappable span. Words starting with http: stay plain. Null or empty input gives an empty
    * spannable.
    */
   private Spannable buildLinkedText(String textTemplate) {
      if (textTemplate != null && !textTemplate.isEmpty()) {
         SpannableString spannableString = new SpannableString(textTemplate);
         String[] words = textTemplate.split("\\s");
         int k = 0;

         for(int length = words.length; k < length; ++k) {
            String word = words[k];
            if (word.trim().startsWith("https:")) {
               ClickableSpan clickableSpan = new ClickableSpan() {
                  private void showNoBrowser() {
                     TaxiCompanyActivity.this.showSnackbarById(TaxiCompanyActivity.this.rootLayout, R.string.activity_taxi_company_no_browser, false);
                  }

                  @Override
                  public void onClick(View widget) {
                     // Uses the application context. The callback shows a snackbar when no app can
                     // open the link.
                     StringUtils.openUrl(TaxiCompanyActivity.this.getApplicationContext(), word.trim(), () -> {
                        this.showNoBrowser();
                     });
                  }

                  @Override
                  public void updateDrawState(TextPaint ds) {
                     super.updateDrawState(ds);
                     ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.hyperlink_color));
                  }
               };
               int start = textTemplate.indexOf(word.trim());
               int end = start + word.trim().length();
               spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
         }

         return spannableString;
      } else {
         return new SpannableString("");
      }
   }

   /**
    * A body that already contains a body tag is only prefixed with a style block whose image
    * colors follow the dark theme. A fragment is first substituted into htmlTemplate, and images
    * are limited to the page width. Empty or null input yields an empty page.
    */
   private String wrapHtml(String htmlBody) {
      if (TextUtils.isEmpty(htmlBody)) {
         return "";
      } else {
         String css;
         if (htmlBody.contains("<body>")) {
            css = "<style>img{display: inline;height: auto;max-width: 100%;background-color:" + (SystemUtils.isDarkThemeActive() ? "#333333" : "#ffffff") + ";" + "color: " + (!SystemUtils.isDarkThemeActive() ? "#333333" : "#ffffff") + ";" + "}" + "</style>";
            return css + htmlBody;
         } else {
            css = "<style>img{display: inline;height: auto;max-width: 100%;}</style>";
            return css + String.format(this.htmlTemplate, htmlBody);
         }
      }
   }

   private WebViewClient createWebViewClient() {
      return new WebViewClient() {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.isEmpty()) {
               AppLogger logger = AppLogger.getInstance();
               if (url.startsWith("tel:")) {
                  UrlLauncher.openTel(TaxiCompanyActivity.this, url);
               } else if (url.startsWith("mailto")) {
                  UrlLauncher.sendMail(TaxiCompanyActivity.this, url);
               } else if (url.startsWith("callto:")) {
                  UrlLauncher.openCallto(TaxiCompanyActivity.this, url, logger);
               } else if (!url.startsWith("intent") && !url.startsWith("market")) {
                  if (url.startsWith("http")) {
                     UrlLauncher.openHttpLink(TaxiCompanyActivity.this, url, logger);
                  }
               } else {
                  UrlLauncher.openIntentUri(TaxiCompanyActivity.this, url, logger);
               }

               return true;
            } else {
               return false;
            }
         }
      };
   }

   /**
    * Must run after setContentView, because every lookup is against the inflated
    * activity_taxi_company layout.
    */
   private void bindViews() {
      this.nameView = this.findViewById(R.id.taxi_company_name);
      this.phoneView = this.findViewById(R.id.taxi_company_phone);
      this.websiteView = this.findViewById(R.id.taxi_company_website);
      this.emailView = this.findViewById(R.id.taxi_company_email);
      this.infoView = this.findViewById(R.id.taxi_company_info);
      this.iconView = this.findViewById(R.id.taxi_company_icon);
      this.selectButton = this.findViewById(R.id.taxi_company_select_button);
      this.progressBar = this.findViewById(R.id.vtm_icon_load_wait_bar);
      this.webView = this.findViewById(R.id.taxi_company_view);
   }

   /**
    * Runs when the select button is tapped. There are three outcomes: restart with a departure
    * address, confirm a VTM change while orders exist, or restore the saved location and finish.
    */
   private void onSelectClick(GarlaVexManager garlaVexManager, View view) {
      CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
      // Delivery and bus crew types are flagged for reset, so the crew choice is rebuilt for the
      // newly chosen company.
      if (selected != null && (selected.isDeliveryType() || selected.isBusType())) {
         CrewTypeManager.getInstance().setResetRequired(true);
      }

      // Only an address with coordinates takes this path. The city and VTM are persisted with the
      // AndSave variants, and session data is reset before restartApp receives the serialized
      // address.
      if (this.departureAddress != null && this.departureAddress.withCoordinates()) {
         String departureString = (new Gson()).toJson(this.departureAddress);
         if (this.cityInfo != null) {
            GarlaVexManager.getInstance().selectCityAndSave(this.cityInfo);
         }

         if (this.vtmInfo != null) {
            GarlaVexManager.getInstance().selectVtmAndSave(this.vtmInfo);
         }

         SessionDataLoader.getInstance().resetForLogout();
         this.restartApp(departureString);
      } else if (garlaVexManager.findSelectedVtm() != null && !garlaVexManager.findSelectedVtm().equals(this.vtmInfo) && OrderController.getInstance().getOrdersCount() > 0) {
         this.showChangeVtmDialog(() -> {
            this.finishWithSelection();
         });
      } else {
         // The saved location is restored first and then cleared, so it is applied once and not
         // reused later.
         LocationState.getInstance().restoreLocation();
         LocationState.getInstance().clearSavedLocation();
         this.finishWithSelection();
      }

   }

   private void onBackClick(View ignored) {
      this.onBackPressed();
   }

   /**
    * Sends a SEND intent typed message/rfc822 so mail apps are offered. The recipient is added
    * only when the company has an email, and a message is shown if no app handles the intent.
    */
   private void onEmailClick(View ignored) {
      Intent intent = new Intent("android.intent.action.SEND");
      if (!TextUtils.isEmpty(this.taxiCompany.getEmail())) {
         intent.putExtra("android.intent.extra.EMAIL", new String[]{this.taxiCompany.getEmail()});
      }

      intent.setType("message/rfc822");

      try {
         this.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         this.showMessageById(R.string.activity_taxi_company_no_email_client);
      }

   }

   private void onPhoneClick(ClientInfo clientInfo, View view) {
      this.callDispatcher(clientInfo);
   }

   private void onWebsiteClick(View ignored) {
      String url = this.taxiCompany.getUrl();
      if (!TextUtils.isEmpty(url)) {
         if (!url.startsWith("http")) {
            url = "http://" + url;
         }

         Intent intent = new Intent("android.intent.action.VIEW");
         intent.setData(Uri.parse(url));

         try {
            this.startActivity(intent);
         } catch (ActivityNotFoundException e) {
            this.showMessageById(R.string.activity_taxi_company_no_browser);
         }

      }
   }

   /**
    * A null result leaves the views as they are, so the screen keeps its layout defaults.
    */
   private void onCompanyLoaded(TaxiCompany company) {
      if (company != null) {
         this.taxiCompany = company;
         this.fillViews();
      }

   }

   /**
    * With a path, the icon is hidden and the spinner shown until the listener swaps them back.
    * Without one, the launcher icon is set directly.
    */
   private void loadIcon(String iconPath) {
      if (!TextUtils.isEmpty(iconPath)) {
         // INVISIBLE keeps the icon's layout space while the spinner shows.
         this.iconView.setVisibility(View.INVISIBLE);
         this.progressBar.setVisibility(View.VISIBLE);
         // Decoded to a square of companyIconSize, center-cropped and cross-faded over 250 ms. The
         // launcher icon is the error drawable.
         Glide.with(this).load(iconPath)
                 .override(TaxiCompanyActivity.companyIconSize, TaxiCompanyActivity.companyIconSize)
                 .listener(this.createImageListener())
                 .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                 .centerCrop()
                 .transition(DrawableTransitionOptions.withCrossFade(250))
                 .error(R.drawable.ic_launcher)
                 .into(this.iconView);
      } else {
         this.iconView.setImageResource(R.drawable.ic_launcher);
      }

   }

   private boolean canCall() {
      // Calling back needs both an authorized user and the connect-client-and-dispatcher setting.
      return AuthProvider.getInstance().hasToken() ? TaxiCompanyRepository.getInstance().isConnectClientAndDispatcherEnabled() : false;
   }

   /**
    * False when the screen was opened through startFromMenu.
    */
   private boolean isSelectAllowed() {
      return !sFromOrderFlow;
   }

   // Shows the cached company unless the cache says it has to be fetched again.
   private void loadCompany() {
      if (vtmInfo != null) {
         TaxiCompanyRepository repository = TaxiCompanyRepository.getInstance();
         TaxiCompanyTimestamped timestamped = repository.getCompanyInfo(vtmInfo);
         // An outdated or missing cache entry triggers a fetch on the IO scheduler. The result is
         // delivered on the main thread and unwrapped to the company before onCompanyLoaded.
         if (TaxiCompanyRepository.isOutdated(timestamped, vtmInfo)) {
            AppLogger.getInstance().debug(TaxiCompanyActivity.class, "shouldUpdateTaxiCompany");
            this.disposables.add(repository.loadCompany(vtmInfo.getKey())
                    .subscribeOn(IoScheduler.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(TaxiCompanyTimestamped::getTaxiCompany)
                    .subscribe(this::onCompanyLoaded, TaxiCompanyActivity::logError));
         } else {
            // A fresh entry is marked as checked and shown directly, without a network call.
            repository.updateCacheType(CacheableData.CacheDataType.CACHE_CHECKED, vtmInfo);
            TaxiCompany cachedCompany = timestamped.getTaxiCompany();
            if (cachedCompany != null) {
               taxiCompany = cachedCompany;
               fillViews();
            }
         }
      }

   }

   /**
    * Needs taxiCompany to be non-null, which both callers ensure. The phone text is written before
    * bindPhoneClick because that method reads it back from the view to build its spans. The
    * description is updated last.
    */
   private void fillViews() {
      if (vtmInfo != null) {
         nameView.setMaxLines(3);
         nameView.setText(vtmInfo.getCompanyName());
      }

      String url = taxiCompany.getUrl();
      String email = taxiCompany.getEmail();
      String iconPath = taxiCompany.getIconPath();
      String phone = getPhoneText();
      phoneView.setText(phone);
      phoneView.setVisibility(!TextUtils.isEmpty(phone) ? View.VISIBLE : View.GONE);
      websiteView.setText(url);
      websiteView.setVisibility(!TextUtils.isEmpty(url) ? View.VISIBLE : View.GONE);
      // OR-ing the flag keeps existing paint flags and adds underlining even while the view is
      // hidden.
      websiteView.setPaintFlags(websiteView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      emailView.setText(email);
      emailView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
      emailView.setPaintFlags(emailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      loadIcon(iconPath);
      bindPhoneClick();
      bindWebsiteClick();
      bindEmailClick();
      updateDescription();
   }

   /**
    * Sends the call-back request for the client's id off the main thread. Success and failure each
    * show a message, and failures are also logged.
    */
   private void callDispatcher(ClientInfo client) {
      Disposable disposableCache = TaxiCompanyRepository.getInstance()
              .connectToDispatcherAsync(client.getId()).subscribeOn(IoScheduler.io()).observeOn(AndroidSchedulers.mainThread())
              .subscribe(this::onCallSent, error -> this.onCallError(error));
      this.disposables.add(disposableCache);
   }

   private void onCallSent() {
      this.showMessageById(R.string.select_crew_activity_call_request_send);
   }

   private void onCallError(Throwable e) {
      this.showMessageById(R.string.call_request_send_error);
      AppLogger.getInstance().logException(e);
   }

   private String loadHtmlTemplate() {
      return StringUtils.getHtmlTemplate();
   }

   /**
    * Returns null when there is no intent, no DEPARTURE_STRING extra, or an empty one. Otherwise
    * the extra is parsed from JSON with Gson.
    */
   private AddressBeforeCreating readDepartureAddress() {
      Intent intent = this.getIntent();
      if (intent == null) {
         return null;
      } else {
         String departureString = intent.getStringExtra("DEPARTURE_STRING");
         return !TextUtils.isEmpty(departureString) ? (AddressBeforeCreating)(new Gson()).fromJson(departureString, AddressBeforeCreating.class) : null;
      }
   }

   /**
    * Prefers the current client's non-empty dispatcher phone. Otherwise the company phone string
    * is split by PhoneDialer into numbers joined with the system line separator, so two numbers
    * appear on two lines.
    */
   private String getDisplayPhone() {
      ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
      if (clientInfo != null) {
         String dispatcherPhone = clientInfo.getDispatcherPhone();
         if (!dispatcherPhone.isEmpty()) {
            return dispatcherPhone;
         }
      }

      String newLine = System.getProperty("line.separator");
      return newLine != null ? TextUtils.join(newLine, PhoneDialer.parsePhoneNumbers(taxiCompany.getPhone())) : "";
   }

   /**
    * If calling back is possible, the whole view sends a dispatcher call request. Otherwise each
    * line of the current phone text becomes its own span that dials that number.
    */
   private void bindPhoneClick() {
      ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
      if (this.canCall() && clientInfo != null) {
         this.phoneView.setFocusable(true);
         this.phoneView.setClickable(true);
         this.phoneView.setOnClickListener(v -> this.onPhoneClick(clientInfo, v));
      } else {
         String phoneText = this.phoneView.getText().toString();
         if (!TextUtils.isEmpty(phoneText)) {
            SpannableString spannableString = new SpannableString(phoneText);
            String newLine = System.getProperty("line.separator");
            if (newLine != null) {
               String[] phones = phoneText.split(newLine);
               int k = 0;

               for(int length = phones.length; k < length; ++k) {
                  String phone = phones[k];
                  ClickableSpan clickableSpan = new ClickableSpan() {
                     @Override
                     public void onClick(View widget) {
                        PhoneDialer.dialPhone(TaxiCompanyActivity.this, phone);
                     }

                     @Override
                     public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ContextCompat.getColor(TaxiCompanyActivity.this, R.color.vtm_ino_links_color));
                     }
                  };
                  // For example, with phone text "111\n222", the spans cover 0 to 3 and 4 to 7.
                  int start = phoneText.indexOf(phone);
                  // A piece not found in the text gets a span over the whole text, so tapping
                  // still dials it.
                  if (start < 0) {
                     spannableString.setSpan(clickableSpan, 0, phoneText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  } else {
                     int end = start + phone.length();
                     spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  }
               }

               // LinkMovementMethod is what makes the ClickableSpans receive taps.
               this.phoneView.setMovementMethod(LinkMovementMethod.getInstance());
               this.phoneView.setText(spannableString, TextView.BufferType.SPANNABLE);
            }
         }
      }

   }

   private void bindWebsiteClick() {
      this.websiteView.setOnClickListener(v -> this.onWebsiteClick(v));
   }

   private void bindEmailClick() {
      this.emailView.setOnClickListener(v -> this.onEmailClick(v));
   }

   /**
    * Enables JavaScript and DOM storage, turns on pinch zoom without on-screen controls, uses a
    * wide viewport and disables caching. An initial scale of 0 leaves scaling to the WebView's
    * default. Content loads with a null base URL, and link taps go through createWebViewClient.
    */
   private void showWebDescription(String info) {
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setDomStorageEnabled(true);
      this.webView.getSettings().setBuiltInZoomControls(true);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setUseWideViewPort(true);
      this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      this.webView.setInitialScale(0);
      this.webView.setWebChromeClient(new WebChromeClient());
      this.webView.setWebViewClient(this.createWebViewClient());
      this.webView.loadDataWithBaseURL((String)null, this.wrapHtml(info), "text/html", "utf-8", (String)null);
   }

   private void showTextDescription(String description) {
      int highlightColor = ContextCompat.getColor(this, R.color.hyperlink_highlight_color);
      this.infoView.setHighlightColor(highlightColor);
      this.infoView.setText(this.buildLinkedText(description), TextView.BufferType.SPANNABLE);
      this.infoView.setMovementMethod(LinkMovementMethod.getInstance());
   }

   // HTML descriptions go to the WebView, plain text to the TextView.
   private void updateDescription() {
      String companyInfo = this.taxiCompany.getDescription();
      if (!TextUtils.isEmpty(companyInfo)) {
         if (StringUtils.containsHtmlTags(companyInfo)) {
            this.showWebDescription(companyInfo);
            this.webView.setVisibility(View.VISIBLE);
            this.infoView.setVisibility(View.GONE);
         } else {
            this.showTextDescription(companyInfo);
            this.infoView.setVisibility(View.VISIBLE);
            this.webView.setVisibility(View.GONE);
         }
      } else {
         this.infoView.setVisibility(View.GONE);
         this.webView.setVisibility(View.GONE);
      }

   }

   /**
    * Used when a departure address may be carried. It allows the select button and disables
    * auto-select, which also makes back navigation open the VTM list. The extra is attached only
    * when the string is non-empty.
    */
   public static void startWithDeparture(Context context, String departureString) {
      sFromOrderFlow = false;
      GarlaVexManager.getInstance().setAutoSelectDisabled(true);
      Intent intent = new Intent(context, TaxiCompanyActivity.class);

      if (departureString != null && !departureString.isEmpty()) {
         Bundle savedState = new Bundle();
         savedState.putString("DEPARTURE_STRING", departureString);
         intent.putExtras(savedState);
      }

      context.startActivity(intent);
   }

   /**
    * Used from the menu. It hides the select button and re-enables auto-select, so back behaves
    * normally.
    */
   public static void startFromMenu(Context context) {
      sFromOrderFlow = true;
      GarlaVexManager.getInstance().setAutoSelectDisabled(false);
      context.startActivity(new Intent(context, TaxiCompanyActivity.class));
   }

   /**
    * Unlike the departure branch of onSelectClick, the city and VTM are selected without the
    * AndSave calls. Session data is then reset, and the flow restarts at InitialActivity while
    * this screen closes.
    */
   private void finishWithSelection() {
      if (cityInfo != null) {
         GarlaVexManager.getInstance().selectCity(cityInfo);
      }

      if (vtmInfo != null) {
         GarlaVexManager.getInstance().selectVtm(vtmInfo);
      }

      SessionDataLoader.getInstance().resetForLogout();
      // Special transport is marked for reload only when no company choosing will follow.
      if (!GarlaVexManager.getInstance().isCompanyChoosingRequired()) {
         JaldaToRepository.getInstance().setLoaded(false);
      }

      InitialActivity.start(this);
      this.finish();
   }

   @Override
   public void onPageFinished() {
   }

   @Override
   public void onPageError() {
   }

   @Override
   public void onBackPressed() {
      // When auto-select is disabled (entry through startWithDeparture), the VTM list is opened
      // and this screen finished before the default back handling runs.
      if (GarlaVexManager.getInstance().isAutoSelectDisabled()) {
         SelectVtmActivity.launchSimple(this);
         this.finish();
      }

      super.onBackPressed();
   }

   @Override
   public void onConfigurationChanged(final Configuration newConfig) {
      // SYSTEM follows the new night flag in both directions, while DARK and WHITE react only when
      // the system switches to their own mode. For example, with DARK and the system turning
      // light, the night mode is left unchanged, yet the activity is still recreated.
      if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.SYSTEM) {
         switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
               SessionDataLoader.getInstance().setSyncResult(true);
               AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
               break;
            case Configuration.UI_MODE_NIGHT_NO:
               SessionDataLoader.getInstance().setSyncResult(false);
               AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
               break;
         }
      } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.DARK) {
         if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            SessionDataLoader.getInstance().setSyncResult(true);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
         }
      } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.WHITE) {
         if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            SessionDataLoader.getInstance().setSyncResult(false);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
         }
      }

      // Cached marker bitmaps are cleared so they are redrawn in the new theme, and the recreate
      // reapplies the layout under the new configuration.
      MarkerIconFactory.clearBitmapCache();
      super.onConfigurationChanged(newConfig);
      this.recreate();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // rootLayout must be set before any snackbar is shown. setupContent reads GarlaVexManager
      // state and loads the company, and the departure address is read last because only a select
      // tap uses it.
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_taxi_company);
      this.rootLayout = this.findViewById(R.id.screen_root);
      this.setupTopBar();
      this.bindViews();
      this.setupContent();
      this.departureAddress = this.readDepartureAddress();
   }

   private void resetSelectButtonText() {
      if (this.selectButton != null) {
         this.selectButton.setText(R.string.activity_taxi_company_select_button);
      }

   }

   /**
    * If a load was awaited, the selected city and VTM are taken and the flag is cleared, so later
    * creations use only findSelectedVtm. The button shows only when selection is allowed and a
    * target exists. For example, a menu entry hides it even when a VTM is set.
    */
   private void setupSelectButton() {
      GarlaVexManager garlaVexManager = GarlaVexManager.getInstance();
      if (garlaVexManager.isAwaitingLoad()) {
         this.cityInfo = garlaVexManager.getSelectedCity();
         this.vtmInfo = garlaVexManager.getSelectedVtm();
         garlaVexManager.setAwaitingLoad(false);
      } else {
         this.vtmInfo = garlaVexManager.findSelectedVtm();
      }

      boolean withTarget = this.isSelectAllowed() && (this.cityInfo != null || this.vtmInfo != null);
      this.selectButton.setVisibility(withTarget ? View.VISIBLE : View.GONE);
      this.selectButton.setOnClickListener(v -> this.onSelectClick(garlaVexManager, v));
      this.resetSelectButtonText();
   }

   private void setupTopBar() {
      // The back button and its click listener route to onBackPressed, and the title comes from
      // the about-company string.
      TopBarView topBar = this.findViewById(R.id.top_bar_view);
      topBar.setBackButtonState(true, false);
      topBar.setBackgroundType(ButtonStyle.WHITE);
      topBar.setBackBackgroundType(ButtonStyle.WHITE);
      topBar.setShouldShowTitle(true);
      topBar.applyTitleStyle();
      topBar.setTitle(this.getString(R.string.nav_item_about_company));
      topBar.setClickListener(v -> this.onBackClick(v));
      topBar.onAttached();
   }

   private void setupContent() {
      this.setupSelectButton();
      this.loadCompany();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Logs the screen to analytics on every resume, not just on the first creation.
      this.openNextScreen();
   }

   private void openNextScreen() {
      AnalyticsTracker.getInstance().logCurrentScreen(this, AnalyticsScreens.TAXI_COMPANY, this.getClass(), new Bundle());
   }

   @Override
   protected void onDestroy() {
      // Disposing first stops pending fetch and call-back callbacks from touching views after
      // destruction.
      this.disposables.dispose();
      sFirstOpen = true;
      super.onDestroy();
   }

   static {
      // Runs once per class load and needs the application instance to exist already.
      companyIconSize = (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
      sFirstOpen = true;
   }
}
