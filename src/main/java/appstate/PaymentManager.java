/*
 * Keeps the app's current payment choice for orders and runs the calls to the payment back end as
 * RxJava sources that do nothing until subscribed. The one shared instance holds a PaymentOptions
 * object with the chosen method and sums, plus session flags. Most yes/no queries read
 * PaymentSettings, PaymentRules or PaymentAvailability. Choices per order and per client are saved
 * in PaymentSelectionCache, keyed by order id, client id and the selected vtm key. Card lists load
 * through CardManager, are stored in CardStorage, and then syncCardList or syncCardsForClient
 * picks a default card and payment type. Call getInstance first; startPaymentRequest and
 * startCardCheck must run before their subjects exist.
 */
package appstate;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.client_info_provider.models.FakeClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.card.CardTextLoader;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.CardPaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.GooglePaymentManager;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentRequestSender;
import com.zenrenix.taxophone.provider.payment_provider.internal.payment.PaymentUtils;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayRefillTransactionParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionCreationParams;
import com.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionUpdateParams;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

import app.client.ClientInfoRepository;
import app.language.LanguageManager;
import app.log.AppLogger;
import app.order.OrderController;
import app.payment.PaymentAvailability;
import app.promotion.PromotionRepository;
import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import app.garlavex.GarlaVexManager;
import auth.AuthProvider;
import crewtypes.CrewTypeManager;
import invoice.InvoiceSender;
import payment.CardStorage;
import payment.PaymentRules;
import payment.PaymentSelectionCache;
import payment.PaymentSettings;
import app.rx.schedulers.IoScheduler;
import org.reactivestreams.Publisher;
import io.reactivex.subjects.BehaviorSubject;
import android.util.Pair;
import wallet.GooglePayRequests;
import wallet.PaymentGatewayConfig;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One instance per process, reached only through getInstance because the constructor is private;
 * most state sits in fields that resetAll returns to defaults.
 */
public class PaymentManager {

    /**
     * Created lazily by getInstance.
     */
    private static PaymentManager instance;
    /**
     * Static and left alone by resetAll, so it survives a reset; setReadyToPay writes it and
     * isCardFeatureAvailable reads it.
     */
    private static boolean readyToPay = false;

    /**
     * Null until startCardCheck, which replaces it with a new subject for each check; resetAll
     * sets it back to null.
     */
    private BehaviorSubject cardRefreshSubject;
    /**
     * Null until startPaymentRequest creates it; it then receives the updated flag from
     * handleCardsResult, or the load error.
     */
    private BehaviorSubject cardStatusSubject;
    private String invoiceId;
    /**
     * Used only by getDecimalPlaces; the other helpers call PaymentUtils statically.
     */
    private final PaymentUtils paymentUtils = new PaymentUtils();
    /**
     * Read by syncCardList: when true, an empty card list still goes through selectDefaultCard
     * instead of falling back to cash or cashless.
     */
    private boolean cardsLoaded;
    private boolean loading;
    /**
     * The live selection and sums; resetAll and resetOptions replace the object, so a reference
     * taken earlier from getPaymentOptions keeps the old one.
     */
    private PaymentOptions options;
    private String pendingCardId;
    /**
     * Combined with isSbpEnabled in fetchCommonCard to set the SBP flag of the card gate request.
     */
    private boolean bankCardAllowed;
    private String sessionId;
    /**
     * Created in the constructor and again in resetAll, so getSubscription never returns null.
     */
    private BehaviorSubject subscription;
    private PaymentsClient paymentsClient;
    private GooglePayRequests paymentClientBuilder;
    private boolean cardSumSet;
    private boolean cashAllowed;
    private boolean cardAddInProgress;
    private boolean bonusChanged;
    /**
     * Shared with getCardPhone and setCardPhone, which read and write this same field;
     * setReAuthRequired clears it.
     */
    private String paymentUrl;
    /**
     * In deeplink mode isCardPaymentAvailable needs this flag, and fetchCommonCard passes it
     * inside its first flag.
     */
    private boolean gpayFlag;
    /**
     * Like paymentUrl and readyToPay, resetAll leaves it unchanged.
     */
    private boolean reAuthRequired;
    private long lastOrderId;
    private CreatedOrder lastOrder;

    /**
     * paymentsClient is built here. resetAll builds it and paymentClientBuilder again, so
     * getPaymentsClient stays usable after a reset.
     */
    private PaymentManager() {
        // Created before any subscriber can call getSubscription.
        subscription = BehaviorSubject.create();
        options = new PaymentOptions();
        paymentClientBuilder = new GooglePayRequests();
        // The gateway name and merchant id come from PaymentSettings at this moment; the third
        // config value is passed as null.
        paymentClientBuilder.setConfig(createPaymentClientInfo());
        paymentsClient = paymentClientBuilder.paymentsClient();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                // Checked again inside the lock so that two threads that both passed the outer
                // check still build only one instance.
                if (instance == null)
                    instance = new PaymentManager();
            }
        }
        return instance;
    }

    /**
     * Returns every field to its initial state except readyToPay (static), reAuthRequired and
     * paymentUrl, which survive the reset.
     */
    public void resetAll() {
        options = new PaymentOptions();
        sessionId = null;
        pendingCardId = null;
        invoiceId = null;
        loading = false;
        cardStatusSubject = null;
        cardAddInProgress = false;
        cardRefreshSubject = null;
        // Rebuilding here reads the current gateway settings again, so a settings change takes
        // effect after a reset.
        paymentClientBuilder = new GooglePayRequests();
        paymentClientBuilder.setConfig(createPaymentClientInfo());
        paymentsClient = paymentClientBuilder.paymentsClient();
        cardsLoaded = false;
        subscription = BehaviorSubject.create();
        cashAllowed = false;
        gpayFlag = false;
        bankCardAllowed = false;
        cardSumSet = false;
        bonusChanged = false;
    }

    /**
     * The order matters: the saved cash choice is dropped, a cash-plus-cashless mix collapses to
     * cashless, bonuses are reset, and the client's cashless default is applied last so that it
     * wins.
     */
    public void resetChanges() {
        clearCashSelection();
        resetCashlessIfBoth();
        resetBonuses();
        applyCashlessDefault();
    }

    public boolean isCardPaymentEnabled() {
        return PaymentSettings.isSberpayEnabled();
    }

    /**
     * Returns false at once when card payment is disabled; otherwise true on the first non-null
     * stored card that reports isSberPayCard. An empty list gives false.
     */
    public boolean hasSberPayCard() {
        if (!isCardAllowed()) return false;
        List cards = getCards();
        Iterator iterator = cards.iterator();

        CardForStorage card;
        do {
            if (!iterator.hasNext()) return false;
            card = (CardForStorage) iterator.next();
        } while (card == null || !card.isSberPayCard());

        return true;
    }

    /**
     * A non-positive id returns an empty string without reading the cache.
     */
    public String getOrderKey(long orderId) {
        return orderId > 0L ? PaymentSelectionCache.getOrderCardId(orderId) : "";
    }

    public void setOrderKey(long orderId, String key) {
        // Non-positive ids and null or empty keys are ignored, so nothing is ever saved under an
        // invalid order.
        if (orderId > 0L && key != null && !key.isEmpty())
            PaymentSelectionCache.saveOrderPayCardId(orderId, key);
    }

    public boolean isDeeplinkPayment() {
        String type = getSberpayAuthorizationMethod();
        return type != null && type.equals("deeplink");
    }

    public PaymentOptions getPaymentOptions() {
        return options;
    }

    public void setBonusChanged(boolean changed) {
        bonusChanged = changed;
    }

    private ClientInfo getClientInfoOrFake() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client == null ? new FakeClientInfo() : client;
    }

    public double getCashlessAvailable() {
        return PaymentRules.getCashlessAvailable();
    }

    public boolean isSberPaymentSystem() {
        return options.isSberPaymentSystem() && !PaymentSettings.isSberpayConfirmationRequired();
    }

    public boolean isBankCardConfirmationRequired() {
        return options.isClientUseBankCard() && PaymentSettings.isCardConfirmationRequired();
    }

    public void dropChangeFlags() {
        if (options != null) options.dropChangeFlags();
    }

    public void clearBonusParams() {
        if (options != null) options.clearBonusOptionsParams();
    }

    /**
     * True only when the message equals "158" ignoring case; a null error or a null message gives
     * false.
     */
    public boolean isError158(Throwable error) {
        return error != null && error.getMessage() != null && error.getMessage().equalsIgnoreCase("158");
    }

    public boolean isWebformPayment() {
        // A null register card type gives false rather than an exception.
        String type = PaymentSettings.getRegisterCardType();
        return type != null && type.equals("webform");
    }

    public double getBonusSum() {
        return options != null ? options.getBonusSum() : 0.0D;
    }

    public String getCountryCode() {
        return PaymentSettings.getCountryCode();
    }

    public void setPendingCardId(String cardId) {
        pendingCardId = cardId;
    }

    public boolean isCardAllowed() {
        return isCardPaymentEnabled();
    }

    /**
     * The arguments run cash, cashless, card, bonus, unlike sendPaymentSums, which takes bonus
     * first.
     */
    private void setPaymentSums(double cash, double cashless, double card, double bonus) {
        options.setCashSum(cash);
        options.setCashlessSum(cashless);
        options.setCardSum(card);
        options.setBonusSum(bonus);
    }

    public boolean isSbpPaymentAvailable() {
        // All three must hold: SBP enabled in settings, SBP chosen in the options, and no SBP
        // confirmation required.
        return isSbpEnabled() && options.useSbpPay() && !isSbpConfirmationRequired();
    }

    public List getCardsForFamily(String ownerId) {
        // A null or empty owner id gives a new empty list without a storage lookup.
        return ownerId != null && !ownerId.isEmpty() ? CardStorage.getFamilyCards(ownerId) : new ArrayList();
    }

    public void clearCardStatus(long orderId) {
        if (orderId > 0L) PaymentSelectionCache.clearOrderPayCardId(orderId);
    }

    public boolean isReAuthRequired() {
        return reAuthRequired;
    }

    public boolean isSberPayAllowed() {
        return PaymentAvailability.isSberPayAllowed();
    }

    public boolean isCashNotAllowed() {
        // Returns true when PaymentSettings.isCashHiddenForIndividual is false; isPaymentAllowed,
        // clearCashSelection and selectDefaultCard depend on this exact polarity.
        return !PaymentSettings.isCashHiddenForIndividual();
    }

    public void clearNonAutoPaymentCash(long orderId, String vtmKey) {
        // Needs both a non-empty vtm key and a positive order id; the id is turned into its
        // decimal string because the cache keys these flags by string.
        if (vtmKey != null && !vtmKey.isEmpty() && orderId > 0L) {
            String orderKey = String.valueOf(orderId);
            PaymentSelectionCache.clearNonAutoPaymentCash(orderKey, vtmKey);
        }
    }

    private CardPayment createCardPaymentFromOrder(CreatedOrder order, boolean force) throws IOException {
        return createCardPaymentInternal(order, force);
    }

    public int getCardCount() {
        return CardStorage.getCardsCount();
    }

    private Single fetchFamilyCards(boolean refresh, String ownerId) {
        // null rather than FALSE is passed when SBP is off, so the loader gets no with_sbp flag
        // at all.
        Boolean withSbp = isSbpEnabled() ? Boolean.TRUE : null;
        // fromCallable delays the network call until subscription, and a thrown IOException
        // becomes the Single's error.
        Single request = Single.fromCallable(() -> fetchCardsList(refresh, ownerId, withSbp));

        // Each loaded list is stored for the owner, and the owner's client selection is updated
        // before the list is emitted.
        return request.map((value) -> syncCardsForClient(ownerId, (List) value));
    }

    public boolean hasAvailableCards(ClientInfo client) {
        // A null client gives false. A family account of a simple user is checked against its gate
        // owner's cards; any other client is checked against the shared list.
        boolean available = false;
        if (client != null) {
            if (client.isFamilyAccountForSimpleUser()) {
                List familyCards = getCardsForFamily(client.getPaymentGateOwnerId());
                available = familyCards != null && !familyCards.isEmpty();
            } else {
                List cards = getCards();
                available = cards != null && !cards.isEmpty();
            }
        }

        return available;
    }

    public void startCardCheck(CardForStorage card) {
        // The flag is set before the check starts; onCardAdded clears it whether the server says
        // true or false.
        cardAddInProgress = true;
        // A new subject each time, so the caller must fetch getCardRefreshSubject after this call;
        // subscribers of an earlier subject see nothing from this check.
        cardRefreshSubject = BehaviorSubject.create();

        // The check runs and its result is handled on the IO scheduler; subscribeWith makes the
        // subject hold the result or the error for later subscribers.
        Observable.fromCallable(() -> checkCardValid(card)).subscribeOn(IoScheduler.io()).observeOn(IoScheduler.io())
                .map(result -> onCardAdded(card, (Boolean) result)).subscribeWith(cardRefreshSubject);
    }

    public boolean isCashAllowedNow() {
        return !PaymentSettings.isPaymentMethodHidden();
    }

    /**
     * Works out what to send. With no sum or bonus change, the stored sums go out unchanged.
     * Otherwise the changed method gets total minus bonus and the rest get 0. Card comes first,
     * but only if the client uses a bank card, then cashless, then cash. Example: total 500, bonus
     * 120, cashless changed: cashless 380, cash 0, card 0.
     */
    public Completable getPaymentSumsState(boolean usePromoCodes, boolean confirm) {
        double bonusSum;
        double cashSum;
        double cashlessSum;
        double cardSum;
        if (!options.isSumChanged() && !options.isBonusSumChanged()) {
            bonusSum = options.getBonusSum();
            cashSum = options.getCashSum();
            cashlessSum = options.getCashlessSum();
            cardSum = options.getCardSum();
        } else {
            bonusSum = options.getBonusSum();
            if (options.isCardSumChanged() && options.isClientUseBankCard()) {
                cardSum = options.getTotalSum() - bonusSum;
                cashSum = 0.0D;
                cashlessSum = 0.0D;
            } else if (options.isCashlessSumChanged()) {
                cashlessSum = options.getTotalSum() - bonusSum;
                cashSum = 0.0D;
                cardSum = 0.0D;
            } else if (options.isCashSumChanged()) {
                cashSum = options.getTotalSum() - bonusSum;
                cashlessSum = 0.0D;
                cardSum = 0.0D;
            } else {
                cashSum = options.getCashSum();
                cashlessSum = options.getCashlessSum();
                cardSum = options.getCardSum();
            }
        }

        // Effectively final copies, because the lambda below cannot capture the reassigned locals.
        double finalBonusSum = bonusSum;
        double finalCashSum = cashSum;
        double finalCashlessSum = cashlessSum;
        double finalCardSum = cardSum;
        // Nothing is sent until subscription; andThen runs the promo code request only after the
        // sums were sent without error.
        Completable request = Completable.fromAction(
                () -> sendPaymentSums(
                        finalBonusSum,
                        finalCashSum,
                        finalCashlessSum,
                        finalCardSum,
                        usePromoCodes, confirm
                )
        );

        return request.andThen(getPromoCodeState(usePromoCodes));
    }

    public int getDecimalPlaces() {
        return paymentUtils.getDecimalPlaces();
    }

    public boolean canChangePaymentType() {
        return PaymentSettings.canChangePaymentType() && isCashAllowedNow();
    }

    /**
     * The tick from interval is ignored; every poll asks for the same order payment again.
     */
    private CardPayment createCardPaymentWithDelay(CreatedOrder order, boolean force, Long tick) throws IOException {
        return createCardPaymentInternal(order, force);
    }

    public boolean isSberAvailable() {
        return PaymentAvailability.isCardAutoPaymentAllowed();
    }

    public Single<CardPayment> createCardPaymentByIds(String orderKey, String cardId) {
        // confirmPayment runs first, and its result then goes to processPaymentAsync for the rest
        // of the flow.
        Single request = Single.fromCallable(() -> createCardPaymentByIdsStatic(orderKey, cardId));

        return request.flatMap((value) -> CardPaymentManager.processPaymentAsync((CardPayment) value));
    }

    public Flowable<CardPayment> getDelayedPayment(CreatedOrder order, boolean force) {
        // defer builds a new polling stream for each subscriber, so each one gets its own interval
        // that starts at 0.
        return Flowable.defer(() -> createPaymentWithDelay(order, force));
    }

    private GpayTransactionCreationParams getSberPayCostParams() {
        return GooglePaymentManager.createSberPayCostParams();
    }

    private GpayTransactionCreationParams getSberPayOrderCreationParams() {
        return GooglePaymentManager.createSberPaySumParams();
    }

    private String getSberpayAuthorizationMethod() {
        return PaymentSettings.getSberpayAuthorizationMethod();
    }

    public Single createCashlessTransaction(String orderNum, double amount) {
        return Single.fromCallable(() -> requestCashlessTransaction(orderNum, amount));
    }

    /**
     * The tick is ignored; each poll fetches the refill state of the same order again.
     */
    private static CashlessTransaction createCashlessTransactionByOrderId(String orderNum, Long tick) throws IOException {
        return CardPaymentManager.getRefill(orderNum);
    }

    public void resetOptions() {
        options = new PaymentOptions();
    }

    public boolean isCashlessMode() {
        // A saved client id of -1 means no client is saved, so the general cashless rule applies
        // instead of the per-client one.
        int clientId = ClientInfoRepository.getInstance().getSavedClientId();
        return clientId != -1
                ? PaymentRules.canPayWithCashlessFor(clientId)
                : PaymentRules.canPayWithCashless();
    }

    public void setCardsLoaded(boolean flag) {
        cardsLoaded = flag;
    }

    public String getPaymentAgreementName() {
        return PaymentSettings.getPaymentAgreementName();
    }

    public void reSavePaymentTypes() {
        options.reSaveSelectedPaymentTypes();
    }

    public boolean isBonusAvailable() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // A family simple user whose family account does not use bonuses always gets false.
        // Otherwise, a null client included, it needs the bonus hint setting, permission to pay
        // with bonus, and bonuses not already chosen in the options.
        return client != null && client.isFamilyAccountForSimpleUser() && !client.isFamilyAccountUseBonus()
                ? false
                : PaymentSettings.isShowBonusBalanceHint() && canPayWithBonus() && !options.useBonus();
    }

    public boolean isApplicationPayment() {
        // Needs a non-null register card type: unlike isWebformPayment, a null type throws
        // NullPointerException here.
        return PaymentSettings.getRegisterCardType().equals("application");
    }

    public void setCardSumFlag(boolean flag) {
        cardSumSet = flag;
    }

    public boolean isCardSumSet() {
        return cardSumSet;
    }

    private PaymentGatewayConfig createPaymentClientInfo() {
        // Gateway and merchant id are read from PaymentSettings each time; the third value is
        // always null here.
        return new PaymentGatewayConfig(
                getGateway(),
                getGatewayMerchantId(),
                null
        );
    }

    public boolean hasBonusParam() {
        return options != null ? options.isBonusParamExists() : false;
    }

    public void setOrderCashCleared(long orderId) {
        PaymentSelectionCache.clearCardPaymentInProgress(orderId);
    }

    public Single createCardAdapter() {
        return Single.fromCallable(CardTextLoader::loadText);
    }

    public boolean isBonusCardPaymentAllowed() {
        return PaymentAvailability.isBonusCardPaymentAllowed();
    }

    public void clearClientPayment(int clientId) {
        if (clientId > 0) {
            PaymentSelectionCache.clearClientPaymentData(clientId);
        }
    }

    public void clearPaymentCache() {
        // Does nothing unless a client is selected. Then, for every listed client, it clears the
        // saved payment data in the cache and the per-client options in PaymentOptions.
        if (!ClientInfoRepository.getInstance().hasSelectedClient()) return;

        List clientList = ClientInfoRepository.getInstance().getClientList();
        if (clientList == null || clientList.isEmpty()) return;

        Iterator iterator = clientList.iterator();

        while (iterator.hasNext()) {
            ClientInfo client = (ClientInfo) iterator.next();
            int cid = client.getId();
            PaymentSelectionCache.clearClientPaymentData(cid);
            options.clearAllPaymentOptions(cid);
        }
    }

    /**
     * Stores the cards loaded for one family owner and fixes the payment choice of the client that
     * owns that gate. Without a payment system the list is emptied, stored empty, and stale card
     * choices are dropped. With a payment system, a stored "card" type whose card id is missing
     * from the list counts as no choice, and then the first card becomes the choice.
     */
    private List syncCardsForClient(String family, List<CardForStorage> cards) {
        if (!hasPaymentSystem()) {
            // The caller's list is emptied in place, so the same empty list is stored and then
            // emitted to subscribers.
            cards.clear();
            CardStorage.cacheCards(family, cards);
            removeUnavailableCards();
        } else {
            CardStorage.cacheCards(family, cards);

            ClientInfo client = ClientInfoRepository.getInstance().findClientByPaymentOwner(family);
            int selectedClientId = ClientInfoRepository.getInstance().getSavedClientId();

            if (client != null && !cards.isEmpty()) {
                // getInstance() is this same object, so this reads the same cache as
                // getClientCardId on this.
                String cardId = getInstance().getClientCardId(client.getId());
                String key = getStoredPaymentTypeForClient(client.getId());

                // The stored type must be non-null here, because equalsIgnoreCase is called on it.
                if (key.equalsIgnoreCase("card")) {
                    boolean valid = false;
                    for (int i = 0; i < cards.size(); i++) {
                        final CardForStorage cardAtIndex = cards.get(i);
                        // Ids match ignoring case; a null stored card id never matches, so the
                        // choice counts as invalid.
                        if (cardAtIndex != null && cardAtIndex.getCardId().equalsIgnoreCase(cardId)) {
                            valid = true;
                            break;
                        }
                    }
                    // Example: stored type "card" with card "B" while the list holds "A" and "C":
                    // no match, so the key is cleared and "A" is chosen below.
                    if (!valid) {
                        key = null;
                    }
                }

                if (key == null || key.isEmpty()) {
                    // Only the first entry is tried; if it is null, nothing is saved and the
                    // client keeps no choice.
                    CardForStorage firstCard = cards.get(0);
                    if (firstCard != null) {
                        setCardForClient(firstCard.getCardId(), client.getId());
                        saveSelectedPaymentTypeForClient("card", client.getId());
                        // The live options change only when this owner's client is also the saved
                        // selected client; other clients change only in the cache.
                        if (selectedClientId > 0 && client.getId() == selectedClientId) {
                            ClientInfoRepository repository = ClientInfoRepository.getInstance();
                            ClientInfo currentClient = repository.findClientById(selectedClientId);
                            if (currentClient != null) {
                                options.setSelectedCardId(firstCard.getCardId());
                            }
                        }
                    }
                }
            } else if (client != null && cards.isEmpty()) {
                // An empty list for the owner clears that client's saved card id, but not its
                // payment type.
                clearClientCards(client.getId());
            }
        }
        return cards;
    }

    private static CreatedOrder applyCommission(CreatedOrder order, CardPayment payment) {
        // The commission arrives as a string and is parsed into the shared options, so "12.5"
        // becomes 12.5. A bad number is logged and ignored, and the order is returned unchanged so
        // the stream goes on.
        if (payment.getCommission() != null) {
            PaymentOptions paymentOptions = getInstance().options;
            if (paymentOptions != null) {
                try {
                    paymentOptions.updateCommission(Double.parseDouble(payment.getCommission()));
                } catch (NullPointerException | NumberFormatException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }
        return order;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }

    public void clearActiveOrderNonAutoPaymentCash() {
        CreatedOrder lastOrder = OrderController.getInstance().getActiveOrder();
        if (lastOrder != null) {
            // The selected vtm key is passed as it is, null included; the cache keys the flag by
            // order id and that key.
            String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
            PaymentSelectionCache.clearNonAutoPaymentCash(String.valueOf(lastOrder.getOrderId()), vtmKey);
        }
    }

    private Boolean onGpayChecked(Boolean checked) {
        // On a confirmed check, the stored Google Pay transaction of the active order is cleared.
        if (checked) {
            CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) {
                clearGpayTransaction(String.valueOf(order.getOrderId()));
            }
        }
        return checked;
    }

    public Flowable<CardPayment> fetchCardPaymentPriceByIdObservable(String orderKey, String cardId, double amount) {
        // defer means the payment request is sent once per subscriber, at subscription time.
        return Flowable.defer(() -> fetchCardPaymentPriceById(orderKey, cardId, amount));
    }

    public void clearClientCards(int clientId) {
        // Ids of 0 or less are ignored.
        if (clientId > 0)
            PaymentSelectionCache.clearSelectedCardIdForClient(String.valueOf(clientId));
    }

    public void setInvoiceId(String id) {
        invoiceId = id;
    }

    /**
     * Finds the card id saved for the active order under the selected vtm key, then the stored
     * card with that id, ignoring case. It is true only if that card is a SberPay card. With no
     * order, no vtm key, no saved id or no match, it is false.
     */
    public boolean isSberPayCardSelected() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        if (order != null && vtmKey != null) {
            String cardId = getCardIdForOrder(String.valueOf(order.getOrderId()), vtmKey);
            if (cardId == null || cardId.isEmpty()) return false;

            List cards = getCards();
            if (cards != null && !cards.isEmpty()) {
                Iterator iterator = cards.iterator();

                CardForStorage card;
                do {
                    if (!iterator.hasNext()) return false;
                    card = (CardForStorage) iterator.next();
                } while (!card.getCardId().equalsIgnoreCase(cardId));

                return card.isSberPayCard();
            }
        }

        return false;
    }

    public boolean isQrPaymentAllowed() {
        return isQrPaymentAllowedFor(ClientInfoRepository.getInstance().getCurrentClient());
    }

    public boolean isTipsEnabled() {
        // With the bonus hint shown, bonuses must be enabled; otherwise paying with bonus must be
        // allowed. Both paths also need PaymentRules.canPayWithBonus.
        boolean allowed = PaymentSettings.isShowBonusBalanceHint() ? isBonusEnabled() : canPayWithBonus();
        return allowed && PaymentRules.canPayWithBonus();
    }

    private static List fetchCardsList(boolean refreshPayments, String family, Boolean withSbp) throws IOException {
        // The third argument is always false on this path, while loadCardList passes true to
        // loadCards.
        return CardManager.loadCardsForOwner(refreshPayments, family, false, withSbp);
    }

    private Boolean onCardAdded(CardForStorage card, Boolean result) throws IOException {
        // Cleared before the result is checked, so the flag drops for both outcomes.
        cardAddInProgress = false;
        // A false result becomes an IOException, which the refresh subject passes on to its
        // subscribers as an error.
        if (!result) throw new IOException();

        // On success the card is removed from storage, the saved choice of its id is cleared, and
        // every client's saved payment data is wiped by clearPaymentCache.
        CardStorage.removeCard(card);
        clearSelectedCardId(card.getCardId());
        clearPaymentCache();
        return Boolean.TRUE;
    }

    public String getStoredPaymentTypeForClient(int clientId) {
        return PaymentSelectionCache.getStoredPaymentTypeForClient(clientId);
    }

    public boolean isPaymentAgreementRequired() {
        return PaymentSettings.isPaymentAgreementRequired();
    }

    public boolean isPaymentOptionEnabled() {
        return !PaymentSettings.isPaymentMethodHidden();
    }

    public String formatPrice(double value) {
        // Calls the same PaymentUtils.formatTime as formatShortCost.
        return PaymentUtils.formatTime(value);
    }

    public void setReAuthRequired(boolean required) {
        reAuthRequired = required;
        // Also clears the phone that setCardPhone stores, because both use paymentUrl.
        paymentUrl = null;
    }

    public void setGpayFlag(boolean flag) {
        this.gpayFlag = flag;
    }

    private CommonCard fetchCommonCard(CardForGate gate, String deeplink) throws IOException {
        // The second flag is true only when card payment is available and gpayFlag is set; the
        // third only when SBP is enabled and bankCardAllowed is set.
        return CardManager.requestGate(gate, isCardPaymentAvailable() && gpayFlag, isSbpEnabled() && bankCardAllowed, deeplink);
    }

    private static DeviceInfo fetchDeviceInfo(String variant) {
        return CardPaymentManager.getDeviceInfo(variant);
    }

    private DeviceInfo storeDeviceInfo(DeviceInfo info) {
        // Kept on the live options so that getDeviceInfo returns it later; a null options object
        // drops it.
        setDeviceInfoValue(info);
        return info;
    }

    public void applyEditState(PaymentOptionsForEdit edit) {
        if (edit != null && this.options != null) {
            this.options.updateFromEditState(edit);
        }
    }

    public boolean isPaymentOptionChanged(PaymentOptionsForEdit edit) {
        return edit != null && this.options != null && this.options.isPaymentOptionChanged(edit);
    }

    public boolean isLoading() {
        return loading;
    }

    private void applyCashlessDefault() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Only a current client that uses cashless by default, in cashless mode, switches the
        // options to cashless; everyone else keeps their choice.
        if (isCashlessMode() && client != null && client.useCashlessByDefault()) {
            options.setUseCashless();
        }
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    private Boolean setCardFamilyAvailable(String cardId, boolean available, Boolean result) {
        // Runs after the server call. On true, every stored card with exactly this id
        // (case-sensitive) gets the new family flag in place; on false the stored cards are left
        // as they were. The server result is passed on unchanged.
        if (result) {
            List cards = this.getCards();
            Iterator iterator = cards.iterator();

            while (iterator.hasNext()) {
                CardForStorage card = (CardForStorage) iterator.next();
                if (card.getCardId().equals(cardId)) {
                    card.setFamilyAvailable(available);
                }
            }
        }

        return result;
    }

    public boolean isBonusOptionMax() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null ? PaymentSelectionCache.isBonusOptionMax(order.getOrderId()) : false;
    }

    public boolean isCardPaid(long order) {
        // Reads the order's "paid by Google" flag that setOrderFlag writes; ids of 0 or less give
        // false without a lookup.
        return order > 0 && PaymentSelectionCache.isOrderPaidByGoogle(order);
    }

    public boolean isOrderPaidFlag(CreatedOrder order) {
        return order != null && PaymentSelectionCache.isBonusOrderFinished(order.getOrderId());
    }

    public boolean isOrderCardPaidFlag() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && PaymentSelectionCache.isCardPaymentInProgress(order.getOrderId());
    }

    public boolean isOrderCardPaid() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null && PaymentSelectionCache.isBonusesSelectedFor(String.valueOf(order.getOrderId()));
    }

    public boolean isOrderPaid() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String orderKey = GarlaVexManager.getInstance().getSelectedVtmKey();
            return PaymentSelectionCache.isCashlessChanged(String.valueOf(order.getOrderId()), orderKey);
        }
        return false;
    }

    private CardPayment createCardPaymentInternal(CreatedOrder order, boolean force) throws IOException {
        // A family simple user pays through its gate owner with findOrderPayment. Any other case
        // uses fetchOrderPayment: no client id, an unknown client, or a client that is not family.
        // A null order returns null, which RxJava 2's fromCallable reports as a
        // NullPointerException error.
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfoRepository repo = ClientInfoRepository.getInstance();
                ClientInfo info = repo.findClientById(clientId);
                if (info != null) {
                    if (info.isFamilyAccountForSimpleUser()) {
                        String owner = info.getPaymentGateOwnerId();
                        return CardPaymentManager.findOrderPayment(owner, order, force);
                    } else {
                        return CardPaymentManager.fetchOrderPayment(order, force);
                    }
                } else {
                    return CardPaymentManager.fetchOrderPayment(order, force);
                }
            } else {
                return CardPaymentManager.fetchOrderPayment(order, force);
            }
        }
        return null;
    }

    private static CardForStorage fetchStoredCard(CardForGate gate, String deeplink) throws IOException {
        return CardManager.confirmCard(gate, deeplink);
    }

    /**
     * Stores a fresh shared card list and sets the payment method from it. Without a payment
     * system the list is emptied and cash or cashless is chosen by cashless mode. With one, a
     * non-empty list (or any list once cardsLoaded is set) goes to selectDefaultCard, or to cash
     * when there is no current client. An empty list before loading falls back to cash or
     * cashless.
     */
    private List syncCardList(List cards) {
        if (!this.hasPaymentSystem()) {
            cards.clear();
            if (!this.isCashlessMode()) {
                this.options.setUseCash();
            } else {
                this.options.setUseCashless();
            }
        } else if (!cards.isEmpty() || this.cardsLoaded) {
            ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
            if (client != null) {
                this.selectDefaultCard(cards);
            } else {
                this.options.setUseCash();
            }
        } else if (!this.isCashlessMode()) {
            this.options.setUseCash();
        } else {
            this.options.setUseCashless();
        }

        // Stored even when emptied above, so CardStorage always holds what this method emits.
        CardStorage.setCards(cards);
        List clients = ClientInfoRepository.getInstance().getClientList();
        if (clients != null && !clients.isEmpty()) {
            Iterator iterator = clients.iterator();

            while (iterator.hasNext()) {
                ClientInfo client = (ClientInfo) iterator.next();
                if (client != null) {
                    String paymentType = PaymentSelectionCache.getStoredPaymentTypeForClient(client.getId());
                    // The stored type must be non-null. Any client with type "card" and no saved
                    // card id makes the shared options use the first card, whichever client
                    // matched.
                    if (paymentType.equals("card") && TextUtils.isEmpty(PaymentSelectionCache.getSelectedCardIdForClient("" + client.getId())) && !cards.isEmpty()) {
                        CardForStorage firstCard = (CardForStorage) cards.get(0);
                        if (firstCard != null) {
                            getInstance().getPaymentOptions().setUseCard(firstCard.getCardId());
                        }
                    }
                }
            }
        }

        return cards;
    }

    private static Boolean updateCardFamilyFlag(String cardId, boolean available) throws IOException {
        return CardManager.updateFamilyAvailable(cardId, available);
    }

    public String getClientCardId(int id) {
        // Non-positive ids give null, not an empty string, so callers comparing the result must
        // handle null.
        return id > 0 ? PaymentSelectionCache.getSelectedCardIdForClient(String.valueOf(id)) : null;
    }

    public boolean isAuction() {
        // The fake client stands in when there is no current client, so this never has to check
        // for null; without a selected crew type the id is 0.
        return this.options != null && this.getClientInfoOrFake().canUseAuctionOrders() ? this.options.isAuction(this.getCrewTypeId()) : false;
    }

    public boolean isAuctionForCrew(CrewType crewType) {
        return this.options != null && this.getClientInfoOrFake().canUseAuctionOrders() ? this.options.isAuction(crewType != null ? crewType.getCrewTypeId() : 0) : false;
    }

    public double getAuctionCost() {
        // -1 means no auction cost applies: no options, or the client may not use auction orders.
        return this.options != null && this.getClientInfoOrFake().canUseAuctionOrders() ? this.options.getAuctionCost(this.getCrewTypeId()) : -1.0D;
    }

    public List<CardForStorage> getCards() {
        List cards = CardStorage.getCards();
        // When storage has no list, a new empty list comes back and changes to it are not stored.
        return cards == null ? new ArrayList() : cards;
    }

    public double getAuctionCostForCrew(CrewType crewType) {
        return this.options != null && this.getClientInfoOrFake().canUseAuctionOrders() ? this.options.getAuctionCost(crewType != null ? crewType.getCrewTypeId() : 0) : -1.0D;
    }

    private static CommonCard requireCommonCard(CommonCard card) throws IOException {
        // Turns a null gate answer into an IOException, because RxJava 2's map cannot emit null.
        if (card == null) {
            throw new IOException();
        } else {
            return card;
        }
    }

    public void setCardFlag(boolean flag) {
        CreatedOrder lastOrder = OrderController.getInstance().getActiveOrder();
        // The active order only decides whether to write; the bonuses flag is saved without an
        // order id.
        if (lastOrder != null) {
            PaymentSelectionCache.setBonusesSelected(flag);
        }
    }

    public boolean isCardsLoaded() {
        return cardsLoaded;
    }

    private int getCrewTypeId() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // 0 stands for no selected crew type; the auction lookups use it as the key.
        return crewType != null ? crewType.getCrewTypeId() : 0;
    }

    public void setOrderFlag(long orderId, boolean flag) {
        // Non-positive ids are ignored.
        if (orderId > 0) {
            PaymentSelectionCache.setOrderPaidByGoogle(orderId, flag);
        }
    }

    public void clearOrderFlag(CreatedOrder order) {
        if (order != null) {
            PaymentSelectionCache.clearOrderPaidByGoogle(order.getOrderId());
        }
    }

    public void markOrderWithBonus() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            PaymentSelectionCache.markOrderWithBonus(order.getOrderId());
        }
    }

    public void markActiveOrderProcessed() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            PaymentSelectionCache.markBonusOrderFinished(order.getOrderId());
        }
    }

    public void clearCachedPaymentId(long orderId) {
        PaymentSelectionCache.clearCachedPaymentId(orderId);
    }

    public boolean isGpayConfirmationRequired() {
        return PaymentSettings.isGpayConfirmationRequired();
    }

    public boolean isGpayUsed() {
        // Same result as isGpayFlagSet: Google Pay chosen and no Google Pay confirmation required.
        return this.options.useGooglePay() && !isGpayConfirmationRequired();
    }

    public void clearBonusOptionMax(long orderId) {
        PaymentSelectionCache.clearBonusOptionMax(orderId);
    }

    public boolean isGpayFlagSet() {
        return this.options.useGooglePay() && !PaymentSettings.isGpayConfirmationRequired();
    }

    public boolean isCashAllowed() {
        return cashAllowed;
    }

    public boolean isSberBankAvailable() {
        return PaymentAvailability.isOrderPaid();
    }

    public boolean isNonAutoPaymentCash() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String orderKey = GarlaVexManager.getInstance().getSelectedVtmKey();
            return PaymentSelectionCache.isNonAutoPaymentCash(String.valueOf(order.getOrderId()), orderKey);
        }
        return false;
    }

    public String getCardIdForOrder(String orderId, String vtmKey) {
        return PaymentSelectionCache.getSelectedCardIdFor(orderId, vtmKey);
    }

    public Single<CashlessTransaction> createGpayRefillForCard(PaymentOptions.GpayCardInfo info, String txData, double amount) {
        // The crew and order id come from the active order when this is called, not at
        // subscription: null and 0 without one.
        GpayRefillTransactionParams params = GooglePaymentManager.createCrewRefillParams(info, txData, amount,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getAssignedCrew() : null,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getOrderId() : 0L);
        // Uses requestTokenRefill with null transaction data, while createGpayRefill uses
        // requestCardRefill.
        return Single.fromCallable(() -> createOrderRefill(params));
    }

    public Single createGpayRefill(PaymentOptions.GpayCardInfo info, String txData, double amount) {
        // Builds plain refill params without crew or order; used to top up outside an order.
        GpayRefillTransactionParams params = GooglePaymentManager.createRefillParams(info, txData, amount);
        return Single.fromCallable(() -> createGpayRefillTransaction(params));
    }

    private static CashlessTransaction createGpayRefillTransaction(GpayRefillTransactionParams params) throws IOException {
        return GooglePaymentManager.requestCardRefill(params);
    }

    private static CashlessTransaction createOrderRefill(GpayRefillTransactionParams params) throws IOException {
        return GooglePaymentManager.requestTokenRefill(params, null);
    }

    private static CashlessTransaction createSberPayRefillTransaction(GpayRefillTransactionParams params, String txData) throws IOException {
        return GooglePaymentManager.requestTokenRefill(params, txData);
    }

    public String getCurrencyFormat() {
        return PaymentSettings.getCurrencyFormat();
    }

    public boolean isBonusEnabled() {
        return PaymentRules.isBonusEnabled();
    }

    public boolean isSberPayEnabled() {
        return isCardPaymentEnabled() && options.useSberPay() && !PaymentSettings.isSberpayConfirmationRequired();
    }

    public boolean isSberPayOnly() {
        return isCardPaymentEnabled() && PaymentSettings.isSberpayConfirmationRequired();
    }

    public Single<GpayTransaction> createSberPayFlow() {
        // The params depend on the active order when this is called: cost params without an order,
        // sum params with one.
        GpayTransactionCreationParams params;
        if (OrderController.getInstance().getActiveOrder() == null)
            params = getSberPayCostParams();
        else
            params = getSberPayOrderCreationParams();

        // The transaction is created with the check flag false, unlike createGpayFlow, and then
        // stored only if SberPay is chosen.
        Single request = Single.fromCallable(() -> createGpayTransactionNoCheck(params));
        request = request.map((value) -> storeSberPayTransaction((GpayTransaction) value));
        return request;
    }

    private GpayTransactionUpdateParams getGpayUpdateParams() {
        return GooglePaymentManager.createOrderUpdateParams();
    }

    private GpayTransactionUpdateParams getGpayUpdateParamsAlt() {
        return GooglePaymentManager.createUpdateParams();
    }

    public String getFloatFormat() {
        return PaymentSettings.getFloatFormat();
    }

    public Observable<CardPayment> createCardPaymentWithTimeout(String orderKey) {
        // Fails with a TimeoutException if the payment does not come back within 3000 ms of
        // subscription.
        return Observable.defer(() -> fetchCardPaymentsList(orderKey)).timeout(3000L, TimeUnit.MILLISECONDS);
    }

    public void onPaymentStart(String orderNum) {
        // The string-keyed data is cleared first. A non-numeric orderNum such as "abc" throws at
        // the first parse; the error is logged, and the three id-keyed clears are all skipped.
        PaymentSelectionCache.clearPaymentDataFor(orderNum);
        try {
            clearCachedPaymentId(Long.parseLong(orderNum));
            clearBonusOptionMax(Long.parseLong(orderNum));
            clearOrderCache(Long.parseLong(orderNum));
        } catch (Throwable e) {
            AppLogger.getInstance().logException(e);
        }
    }

    public void clearOrderCache(long orderId) {
        PaymentSelectionCache.clearBonusOrderFinished(orderId);
    }

    private GpayTransactionCreationParams getGpayCreationParams() {
        return GooglePaymentManager.createCostPaymentParams();
    }

    private GpayTransactionCreationParams getGpayCreationParamsAlt() {
        return GooglePaymentManager.createSumPaymentParams();
    }

    public Single createInvoice(CreateInvoiceParam param) {
        return Single.fromCallable(() -> sendInvoice(param));
    }

    public String getPaymentCurrency() {
        return PaymentSettings.getPaymentCurrency();
    }

    public Single<CashlessTransaction> createSberPayRefill(PaymentOptions.GpayCardInfo info, String txData, double amount) {
        // The transaction data stays out of the params here and goes as a separate argument to
        // requestTokenRefill; the payment system is set to "sberpay".
        GpayRefillTransactionParams params = GooglePaymentManager.createCrewRefillParams(info, null, amount,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getAssignedCrew() : null,
                OrderController.getInstance().getActiveOrder() != null ? OrderController.getInstance().getActiveOrder().getOrderId() : 0L);
        params.setPaymentSystem("SberPay".toLowerCase());
        return Single.fromCallable(() -> createSberPayRefillTransaction(params, txData));
    }

    public boolean isStripeGateway() {
        // A null payment system gives false.
        return PaymentSettings.getPaymentSystem() != null
            && PaymentSettings.getPaymentSystem().equals("stripe_pg");
    }

    public Single createCardPaymentForSum(CreatedOrder order, String txData, double amount) {
        // The txData argument becomes the order key of startOrderPayment; the commission of the
        // result is then copied into the options.
        return Single.fromCallable(() -> createCardPayment(txData, amount))
                .map(value -> applyCommission(order, (CardPayment) value));
    }

    public Completable sendPaymentSumsWithUpdate(double bonus, double cash, double cashless, double card, boolean usePromoCodes) {
        // Always sent with confirm true. The local sums change only after the server accepts them
        // (doOnComplete); promo codes are requested after that.
        Completable request = Completable.fromAction(() -> sendPaymentSumsNoCheck(bonus, cash, cashless, card, usePromoCodes));
        return request.doOnComplete(() -> setPaymentSums(cash, cashless, card, bonus)).andThen(getPromoCodeState(usePromoCodes));
    }

    private static void sendPaymentSums(double bonus, double cash, double cashless, double card, boolean usePromoCodes, boolean confirm) throws IOException {
        PaymentRequestSender.sendPayment(bonus, cash, cashless, card, usePromoCodes, confirm);
    }

    private static void sendPaymentSumsNoCheck(double bonus, double cash, double cashless, double card, boolean usePromoCodes) throws IOException {
        PaymentRequestSender.sendPayment(bonus, cash, cashless, card, usePromoCodes, true);
    }

    public Single getPaymentStateObservable() {
        PaymentManager manager = getInstance();
        // An active Google Pay order, or SberPay in use without SberPay-only mode, gets the update
        // flow, which cancels through GooglePaymentManager; otherwise it is TRUE at once.
        if (OrderController.getInstance().isGooglePayFlag()) {
            return getInstance().createGpayUpdateFlow();
        }
        if (!manager.isSberPayOnly() && manager.isSberPayEnabled() && manager.isCardPaymentEnabled()) {
            return getInstance().createGpayUpdateFlow();
        }
        return Single.just(Boolean.TRUE);
    }

    public Single<Boolean> updateCardFamily(String cardId, boolean available) {
        // An empty or null id fails at once without a server call.
        if (TextUtils.isEmpty(cardId)) {
            Single error = Single.error(new IllegalArgumentException("empty card id error"));
            return error;
        } else {
            Single request = Single.fromCallable(() -> updateCardFamilyFlag(cardId, available));
            request = request.map((value) -> setCardFamilyAvailable(cardId, available, (Boolean) value));
            return request;
        }
    }

    private String getGatewayMerchantId() {
        return PaymentSettings.getGatewayMerchantId();
    }

    private String getGateway() {
        return PaymentSettings.getGateway();
    }

    private static Publisher fetchCardPaymentPrice(String orderKey, double amount) throws IOException {
        // The card payment is requested when the deferred source is built, that is once per
        // subscriber.
        return Flowable.just(CardPaymentManager.payWithCard(orderKey, amount));
    }

    private static Publisher fetchCardPaymentPriceById(String orderKey, String cardId, double amount) throws IOException {
        return Flowable.just(CardPaymentManager.payWithCardForApp(orderKey, cardId, amount));
    }

    public Flowable<CardPayment> fetchCardPaymentPriceObservable(String orderKey, double amount) {
        return Flowable.defer(() -> fetchCardPaymentPrice(orderKey, amount));
    }

    public Flowable getFamilyCardsObservable(boolean refresh) {
        // Loads cards for each client that is a family simple user using bank cards with a
        // non-empty gate owner id. Single.merge emits each owner's list as it arrives, and each
        // list is stored by syncCardsForClient. With no such client it emits one empty list.
        List clients = ClientInfoRepository.getInstance().getClientList();
        if (clients != null && !clients.isEmpty()) {
            ArrayList requests = new ArrayList();
            Iterator iterator = clients.iterator();

            while (iterator.hasNext()) {
                ClientInfo client = (ClientInfo) iterator.next();
                if (client != null && client.isFamilyAccountForSimpleUser() && client.isFamilyAccountUseBankCard() && client.getPaymentGateOwnerId() != null && !client.getPaymentGateOwnerId().isEmpty()) {
                    requests.add(this.fetchFamilyCards(refresh, client.getPaymentGateOwnerId()));
                }
            }

            if (!requests.isEmpty()) {
                return Single.merge(requests);
            }
        }

        return Flowable.just(new ArrayList<>());
    }

    public Flowable<CardPayment> getDelayedPaymentWithTimeout(CreatedOrder order, boolean force) {
        // Polls every 3 s like getDelayedPayment, but does not pass results through
        // updateCardPaymentStatus, so the cache is not touched.
        return Flowable.defer(() -> delayedCardPaymentOrder(order, force));
    }

    public Single<Boolean> getGpayCheckState() {
        // A check runs only when a Google Pay transaction is stored in the options; otherwise it
        // is TRUE at once. The params are built when this is called.
        PaymentOptions paymentOptions = getInstance().getPaymentOptions();
        if (paymentOptions != null && paymentOptions.getGPayTransaction() != null) {
            GpayTransactionUpdateParams params = getGpayUpdateParams();
            return Single.fromCallable(() -> checkGpayTransaction(params))
                    .map(result -> onGpayChecked((Boolean) result));
        }
        return Single.just(Boolean.TRUE);
    }

    public boolean isCardAddInProgress() {
        return cardAddInProgress;
    }

    public boolean isSbpEnabled() {
        return PaymentSettings.isSbpEnabled();
    }

    private void saveGpayTransactionJson(String txData) {
        PaymentSelectionCache.saveGpayTransaction(txData);
    }

    public boolean isQrPaymentAllowedFor(ClientInfo client) {
        boolean authorized = AuthProvider.getInstance().hasToken();
        boolean allowed = false;
        if (authorized) {
            PaymentManager manager = getInstance();
            if (client != null) {
                // An individual client is allowed QR payment only when QR payment is used, it is
                // not a family account, and it is not cash-denied. Entity clients skip the family
                // check. An unauthorized user is never allowed QR payment.
                if (client.isIndividualClientType()) {
                    return manager.isQrPaymentUsed() && !client.isFamilyAccountForSimpleUser() && !client.isCashDenied() ? true : allowed;
                }
                if (client.isEntityClientType() && manager.isQrPaymentUsed() && !client.isCashDenied()) {
                    allowed = true;
                }
            }
        }

        return allowed;
    }

    public Single<DeviceInfo> getDeviceInfoState(String variant) {
        // Only the "bisys" gateway asks the server for device info and stores it in the options;
        // every other gateway gets the empty DeviceInfo at once.
        if (this.isBisysGateway()) {
            Single request = Single.fromCallable(() -> fetchDeviceInfo(variant));
            request = request.map((value) -> storeDeviceInfo((DeviceInfo) value));
            return request;
        } else {
            return Single.just(DeviceInfo.getEmpty());
        }
    }

    public boolean isBisysGateway() {
        // Needs a non-null payment system; unlike isStripeGateway, a null value throws
        // NullPointerException here.
        return PaymentSettings.getPaymentSystem().equals("bisys");
    }

    public void setUseBonus(boolean useBonus) {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            paymentOptions.setUseBonus(useBonus);
        }
    }

    public boolean hasSbpCard() {
        // Returns false when SBP is off; otherwise true on the first non-null stored card that
        // reports isSbp.
        if (!this.isSbpEnabled()) {
            return false;
        } else {
            List cards = this.getCards();
            Iterator iterator = cards.iterator();

            CardForStorage card;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                card = (CardForStorage) iterator.next();
            } while (card == null || !card.isSbp());

            return true;
        }
    }

    private GpayTransaction storeGpayTransaction(GpayTransaction transaction) {
        // Only stored when Google Pay is chosen. It is kept on the options and saved as JSON in
        // the same cache slot that storeSberPayTransaction uses.
        if (options.useGooglePay() && transaction != null) {
            options.setGPayTransaction(transaction);
            // Setting the excluded modifiers replaces Gson's default exclusion, so transient and
            // static are listed again next to final.
            String json = new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create().toJson(transaction);
            saveGpayTransactionJson(json);
        }
        return transaction;
    }

    public int getFloatFormatPrecision() {
        return PaymentUtils.parsePrecision(PaymentSettings.getFloatFormat());
    }

    public Single<CardPayment> createCardPaymentNow(CreatedOrder order, boolean force) {
        return Single.fromCallable(() -> this.createCardPaymentFromOrder(order, force));
    }

    public String getSessionId() {
        return sessionId;
    }

    public Single<CardPayment> getOrderPaymentState(CreatedOrder order, boolean force) {
        // Fetches the order payment, then hands it to processPaymentAsync; a null order ends in an
        // error because fromCallable rejects null.
        return Single.fromCallable(() -> this.createCardPaymentNoCheck(order, force))
                .flatMap((value) -> CardPaymentManager.processPaymentAsync((CardPayment) value));
    }

    public boolean canUseNonCardPayment() {
        // Cashless is possible only when no bank card confirmation is required, neither Google Pay
        // nor a card is chosen, and the rules allow cashless.
        return !isBankCardConfirmationRequired() && !options.useGooglePay() && !options.useCard() && PaymentRules.isCashlessPaymentAllowed();
    }

    private Completable getPromoCodeState(boolean usePromoCodes) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // Only a current client allowed to use promo codes triggers the request; the returned
        // value is dropped and only completion or error is kept.
        if (clientInfo != null && usePromoCodes && clientInfo.isCanUsePromoCodes()) {
            return PromotionRepository.getInstance().requestPromoCodes(clientInfo.getId()).ignoreElement();
        } else {
            return Completable.complete();
        }
    }

    public String formatPriceWithKey(double value) {
        // Uses the currency format from settings with the system locale; with a format of %.2f,
        // 12.5 becomes 12.50, or 12,50 in a locale that uses a comma.
        return String.format(LanguageManager.getInstance().getSystemLocale(), getCurrencyFormat(), Double.valueOf(value));
    }

    public double getTotalWithCommission() {
        // Total plus the card commission set by applyCommission; getTotalSum throws
        // NullPointerException if the options' total is null when unboxed.
        return getTotalSum() + options.getCardCommission();
    }

    private CardPayment createCardPaymentNoCheck(CreatedOrder order, boolean force) throws IOException {
        return createCardPaymentInternal(order, force);
    }

    public String getCashlessText() {
        return PaymentRules.getCashlessText();
    }

    public Completable getGpayPaymentState() {
        PaymentManager manager = getInstance();
        OrderController controller = OrderController.getInstance();
        GpayTransaction transaction = manager.getPaymentOptions().getGPayTransaction();
        // A Google Pay check runs when Google Pay is chosen, there is an active order, no
        // confirmation is required and a transaction is stored. Otherwise it runs only when
        // SberPay is in use without SberPay-only mode.
        if (!manager.getPaymentOptions().useGooglePay() || controller.getActiveOrder() == null || manager.isGpayConfirmationRequired() ||
                transaction == null) {
            if (!manager.isSberPayOnly() && manager.isSberPayEnabled() && manager.isCardPaymentEnabled()) {
                return manager.getGpayCheckState().ignoreElement();
            } else {
                return Completable.complete();
            }
        }
        return manager.getGpayCheckState().ignoreElement();
    }

    private boolean containsCard(String cardId, List cards) {
        // Null or empty inputs give false; ids are compared ignoring case, and null entries are
        // skipped.
        if (cards != null && !cards.isEmpty() && cardId != null && !cardId.isEmpty()) {
            Iterator iterator = cards.iterator();

            CardForStorage card;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                card = (CardForStorage) iterator.next();
            } while (card == null || !card.getCardId().equalsIgnoreCase(cardId));

            return true;
        } else {
            return false;
        }
    }

    private void resetCashlessIfBoth() {
        // A mix of cash and cashless becomes cashless alone; any other choice is left as it is.
        if (options.useCashlessAndCash()) {
            options.setUseCashless();
        }
    }

    private void resetBonuses() {
        options.resetSelectedBonuses();
    }

    public void resetSelectedBonuses() {
        resetBonuses();
    }

    public double getFinalPriceForCrewType(double price, double crewPrice) {
        // Prices of 0 or less are returned unchanged without asking the options.
        return options != null && price > 0.0D ? options.getFinalPriceForCrewType(price, crewPrice) : price;
    }

    public void updateBonusState() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (this.options != null && client != null) {
            // Only when bonuses are used does this set the order's "max bonus" flag. It is true if
            // the bonus covers the whole total, or if the total equals the client's bonus limit,
            // with exact double equality. Example: total 300 and bonus 300 give true; total 300,
            // bonus 200 and limit 500 give false.
            double totalSum = this.options.getTotalSum();
            boolean useBonus = this.options.useBonus();
            double bonusSum = this.options.getBonusSum();
            double bonusMaxValue = client.getBonusMaxValue();
            if (useBonus) {
                this.setOrderBonusUsed(totalSum == bonusSum || totalSum == bonusMaxValue);
            }
        }
    }

    public void setOrderBonusUsed(boolean used) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            PaymentSelectionCache.setBonusOptionMax(order.getOrderId(), used);
        }
    }

    public void clearOrderPayment() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
            PaymentSelectionCache.clearCashlessChanged(String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    public void clearCardList() {
        CardStorage.resetCards();
    }

    public void setReadyToPay(boolean enabled) {
        readyToPay = enabled;
    }

    public boolean isCalcCompleted() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // Needs cash payment allowed, an active order, and the order's state exactly
        // "calc_completed".
        return PaymentAvailability.isCashPaymentAllowed() && order != null && "calc_completed".equals(order.getState());
    }

    public double getCorrectedBonus() {
        // The corrected bonus is capped by the total; corrected 700 with total 500 gives 500, and
        // no options gives 0.
        return options != null ? Math.min(options.getCorrectedBonusSum(), options.getTotalSum()) : 0.0D;
    }

    public int getCardLimit() {
        return PaymentSettings.getCardLimit();
    }

    public int getCurrencyFormatPrecision() {
        return PaymentUtils.parsePrecision(PaymentSettings.getCurrencyFormat());
    }

    public String getUserAgent(Context context) {
        return PaymentUtils.getUserAgent(context);
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public GooglePayRequests getPaymentClientBuilder() {
        return paymentClientBuilder;
    }

    public boolean canChangeBonusSumAtFinishOrder() {
        return PaymentSettings.canChangeBonusSumAtFinishOrder();
    }

    public boolean isReadyToPay() {
        return readyToPay;
    }

    public Double getTotalSum() {
        return options.getTotalSum();
    }

    public BehaviorSubject getCardStatusSubject() {
        // Null before the first startPaymentRequest and again after resetAll.
        return this.cardStatusSubject;
    }

    public BehaviorSubject getCardRefreshSubject() {
        // Null before the first startCardCheck and again after resetAll.
        return this.cardRefreshSubject;
    }

    public BehaviorSubject getSubscription() {
        return this.subscription;
    }

    public void reSaveAuctionOptions() {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            paymentOptions.reInitAuctionOptions();
        }
    }

    public boolean isSbpConfirmationRequired() {
        return PaymentSettings.isSbpConfirmationRequired();
    }

    public void setNonAutoPaymentCash(boolean flag) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
            PaymentSelectionCache.setNonAutoPaymentCash(String.valueOf(order.getOrderId()), vtmKey, flag);
        }
    }

    public boolean isPaymentAllowed(ClientInfo client) {
        // A null client is always allowed. Without a payment system, a cashless account or the
        // isCashNotAllowed flag, it is allowed too. Otherwise cards, a cashless account or that
        // flag are needed. Example: a payment system, no cards, no cashless account and the flag
        // false give false.
        if (client == null) {
            return true;
        } else {
            boolean cashlessAccount = this.hasPaymentSystem();
            boolean useCashlessAccount = client.isUseCashlessAccount();
            boolean cashNotAllowed = this.isCashNotAllowed();
            if (!cashlessAccount && !useCashlessAccount && !cashNotAllowed) {
                return true;
            } else {
                return this.hasAvailableCards(client) || client.isUseCashlessAccount() || this.isCashNotAllowed();
            }
        }
    }

    public void setAuction(boolean auction) {
        if (options != null) {
            // The crew type id selected right now decides which crew type's auction flag changes.
            if (getClientInfoOrFake().canUseAuctionOrders()) {
                options.setAuction(auction, getCrewTypeId());
            }
        }
    }

    public void startPaymentRequest() {
        // Set before the request and cleared by handleCardsResult when a result arrives.
        this.loading = true;
        // A new subject each time; subscribers must fetch getCardStatusSubject after this call.
        cardStatusSubject = BehaviorSubject.create();

        // The number of stored cards at the time of the call is passed to waitForCards; SBP is
        // requested only when enabled, otherwise null is passed.
        int cardsCount = getCardCount();
        Boolean withSbp = isSbpEnabled() ? Boolean.TRUE : null;

        Observable.fromCallable(() -> fetchCards(cardsCount, withSbp)).subscribeOn(IoScheduler.io()).observeOn(IoScheduler.io())
                .map(result -> handleCardsResult((Pair) result)).subscribeWith(cardStatusSubject);
    }

    private static Pair fetchCards(int cardCount, Boolean withSbp) throws IOException {
        return CardManager.waitForCards(cardCount, 40000L, withSbp);
    }

    private Boolean handleCardsResult(Pair fileItem) throws IOException {
        // first holds the card list and second the updated flag, where null counts as false; an
        // unchecked cast fails if the pair holds other types.
        List cards = (List) fileItem.first;
        Boolean updated = fileItem.second != null ? (Boolean) fileItem.second : false;
        // Cleared before the null check, so a null list still ends loading before the IOException
        // reaches the subject.
        this.loading = false;
        if (cards == null) throw new IOException();

        // The list is stored only when updated, but a default card is picked from it either way.
        if (updated) CardStorage.setCards(cards);

        selectDefaultCard(cards);

        return updated;
    }

    public void setCorrectedBonusSum(double bonusSum) {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            // The corrected bonus is capped by the total; 800 with total 600 stores 600.
            paymentOptions.setCorrectedBonusSum(Math.min(bonusSum, paymentOptions.getTotalSum()));
        }
    }

    public boolean isBankCardPaymentFlag() {
        // A bank card payment in the narrow sense: the client uses a bank card, no confirmation is
        // required, the payment system is not QR, Sber or SBP, and the order's chosen card is not
        // a SberPay card.
        return options.isClientUseBankCard() && !PaymentSettings.isCardConfirmationRequired() && !options.isQrPaymentSystem() && !options.isSberPaymentSystem() && !options.isSbpPaymentSystem() && !isSberPayCardSelected();
    }

    public boolean isBankCardUsed() {
        return options.isClientUseBankCard() && !PaymentSettings.isCardConfirmationRequired();
    }

    public String getOrderCardId(long orderId) {
        return PaymentSelectionCache.getOrderCardId(orderId);
    }

    public boolean isCardUsed() {
        return getPaymentOptions().useCard() && !PaymentSettings.isCardConfirmationRequired();
    }

    public boolean isCashlessAccountUsed() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && options.useCashless() && client.isUseCashlessAccount();
    }

    public double getCashlessMinLimit() {
        return PaymentRules.getCashlessMinLimit();
    }

    public void setPaymentUrl(String payUrl) {
        paymentUrl = payUrl;
    }

    public void setCardForClient(String id, int clientId) {
        // Null or empty ids are ignored, so an earlier choice is not overwritten with nothing.
        if (id != null && !id.isEmpty())
            PaymentSelectionCache.saveSelectedCardIdForClient(id, clientId);
    }

    public void saveSelectedPaymentTypeForClient(String paymentType, int clientId) {
        PaymentSelectionCache.saveSelectedPaymentTypeForClient(paymentType, clientId);
    }

    public boolean isBonusChanged() {
        return bonusChanged;
    }

    public double getFinalPrice(double price) {
        return options != null && price > 0.0D ? options.getFinalPrice(price) : price;
    }

    public void setCashAllowed(boolean allowed) {
        cashAllowed = allowed;
    }

    public void setBonusSum(double bonusSum) {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            paymentOptions.setBonusSum(bonusSum);
        }
    }

    public String getInvoiceId() {
        return this.invoiceId;
    }

    private static Boolean checkGpayTransaction(GpayTransactionUpdateParams params) throws IOException {
        // Reports the Google Pay transaction of the order through updateOrderPayment;
        // onGpayChecked uses its boolean.
        return GooglePaymentManager.updateOrderPayment(params);
    }

    private static Boolean updateGpayTransaction(GpayTransactionUpdateParams params) throws IOException {
        // Calls cancelTransaction; createGpayUpdateFlow is the only caller shown.
        return GooglePaymentManager.cancelTransaction(params);
    }

    public boolean isImplicitBonusUsed() {
        // True only when the bonus sum may change at the end of the order and the options use
        // implicit bonuses; null options give false.
        return this.options == null ? false : (this.canChangeBonusSumAtFinishOrder() && this.options.isUseImplicitBonuses() ? true : false);
    }

    public void reInitPayment() {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            paymentOptions.partialReInit();
        }
    }

    public boolean isCashDenied() {
        // True only when a client is selected and current, that client is denied cash, and
        // cashless mode applies.
        if (!ClientInfoRepository.getInstance().hasSelectedClient()) return false;

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();

        if (client == null) return false;

        if (client.isCashDenied() && isCashlessMode()) return true;

        return false;
    }

    public void setBankCardAllowed(boolean allowed) {
        this.bankCardAllowed = allowed;
    }

    public boolean isCardFeatureAvailable() {
        boolean authorized = AuthProvider.getInstance().hasToken();
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentManager manager = getInstance();
        // Needs a token, Google Pay enabled in settings, the static readyToPay flag, and either no
        // current client or an individual one.
        return authorized && manager.isGpayEnabled() && manager.isReadyToPay() && (client == null || client.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public void resetAuctionFlags() {
        BonusHelper.applyBonus();
    }

    public void setOrderPayment(long orderId, String vtmKey) {
        // Clears the same order and vtm-key flag that setOrderCardUsed writes and isOrderPaid
        // reads.
        PaymentSelectionCache.clearCashlessChanged(String.valueOf(orderId), vtmKey);
    }

    public boolean isGpayEnabled() {
        return PaymentSettings.isGpayEnabled();
    }

    public void clearSelectedOptions() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Without a current client nothing is cleared.
        if (client != null) {
            clearClientCards(client.getId());
            clearClientPayment(client.getId());
        }
    }

    public boolean isOrderWithBonus() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        return order != null ? PaymentSelectionCache.isOrderWithBonus(order.getOrderId()) : false;
    }

    public Single<GpayTransaction> createGpayFlow() {
        GpayTransactionCreationParams params;
        // Params are chosen when this is called: cost params without an active order, sum params
        // with one. The transaction is created with the check flag true and stored only if Google
        // Pay is chosen.
        if (OrderController.getInstance().getActiveOrder() == null) {
            params = getGpayCreationParams();
        } else {
            params = getGpayCreationParamsAlt();
        }
        Single result = Single.fromCallable(() -> createGpayTransaction(params)).map(value -> storeGpayTransaction((GpayTransaction) value));
        return result;
    }

    public Single getPaymentTransactionState() {
        PaymentManager manager = getInstance();
        // An active Google Pay order creates a Google Pay transaction; SberPay in use without
        // SberPay-only mode creates a SberPay one; otherwise it emits EMPTY_TRAN without a
        // request.
        if (OrderController.getInstance().isGooglePayFlag()) {
            return manager.createGpayFlow();
        } else if (!manager.isSberPayOnly() && manager.isSberPayEnabled() && manager.isCardPaymentEnabled()) {
            return manager.createSberPayFlow();
        } else {
            return Single.just(GpayTransaction.EMPTY_TRAN);
        }
    }

    private void clearSelectedCardId(String cardId) {
        PaymentSelectionCache.clearSelectedCardId(cardId);
    }

    public Flowable getDelayedCashlessTransaction(String txData) {
        // defer gives each subscriber its own polling stream.
        return Flowable.defer(() -> delayedCashlessTransaction(txData));
    }

    // Polls the cashless transaction every 3 seconds.
    private static Publisher delayedCashlessTransaction(String txData) {
        // The first poll runs at once. interval never completes, so the subscriber must dispose;
        // an IOException from a poll ends the stream with that error.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(value -> createCashlessTransactionByOrderId(txData, (Long) value));
    }

    private static CashlessTransaction requestCashlessTransaction(String orderKey, double amount) throws IOException {
        return CardPaymentManager.createRefill(orderKey, amount);
    }

    private GpayTransaction storeSberPayTransaction(GpayTransaction transaction) {
        // Like storeGpayTransaction, but only when SberPay is chosen; it writes the same options
        // field and cache slot, so the later of the two wins.
        if (options.useSberPay()) {
            if (transaction != null) {
                options.setGPayTransaction(transaction);
                String json = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        ).create().toJson(transaction);
                saveGpayTransactionJson(json);
            }
        }

        return transaction;
    }

    public boolean hasPaymentSystem() {
        return PaymentSettings.hasPaymentSystem();
    }

    public void setOrderCardUsed(boolean used) {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
            // Writes the cashless-changed flag for the active order and the selected vtm key;
            // isOrderPaid reads it and clearOrderPayment clears it.
            PaymentSelectionCache.setCashlessChanged(used, String.valueOf(order.getOrderId()), vtmKey);
        }
    }

    private static CardForStorage storeCard(CardForStorage card) throws IOException {
        // A null card from the gate becomes an IOException; otherwise the card is added to storage
        // before it is emitted.
        if (card == null) {
            throw new IOException();
        } else {
            CardStorage.addCard(card);
            return card;
        }
    }

    public boolean isPushPayment() {
        String type = getSberpayAuthorizationMethod();
        return type != null && type.equals("push");
    }

    private static CardPayment createCardPayment(String orderKey, double amount) {
        return CardPaymentManager.startOrderPayment(orderKey, amount);
    }

    private static Boolean checkCardValid(CardForStorage card) {
        return CardManager.checkCard(card.getCardId());
    }

    public Single saveCard(CardForGate gate, String deeplink) {
        // The gate confirms the card first, and only a non-null card is stored.
        return Single.fromCallable(() -> fetchStoredCard(gate, deeplink))
                .map((value) -> storeCard((CardForStorage) value));
    }

    private static ObservableSource fetchCardPaymentsList(String orderKey) throws IOException {
        return Observable.just(CardPaymentManager.getPayment(orderKey));
    }

    private static CardPayment createCardPaymentByIdsStatic(String orderKey, String cardId) throws IOException {
        return CardPaymentManager.confirmPayment(orderKey, cardId);
    }

    private static CardPayment updateCardPaymentStatus(CreatedOrder order, CardPayment payment) {
        // Fake payments leave the cache alone. A payment that did not fail saves its id for
        // getSavedPaymentId; a failed one clears the in-progress mark and the order's chosen card.
        if (!payment.isFake()) {
            if (!payment.isFailed()) {
                PaymentSelectionCache.saveCachedPaymentId(order.getOrderId(), payment.getPaymentId());
            } else {
                PaymentSelectionCache.clearCardPaymentInProgress(order.getOrderId());
                PaymentSelectionCache.clearOrderPayCardId(order.getOrderId());
            }
        }

        return payment;
    }

    // Polls the order payment every 3 seconds and stores its result.
    private Publisher createPaymentWithDelay(CreatedOrder order, boolean force) {
        // Polls at once and then every 3000 ms until disposed; each result updates the cache
        // before it is emitted, and a thrown IOException ends the stream.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map((tick) -> this.createCardPaymentWithDelay(order, force, (Long) tick))
                .map((value) -> updateCardPaymentStatus(order, (CardPayment) value));
    }

    private Publisher delayedCardPaymentOrder(CreatedOrder order, boolean force) {
        // Same polling as createPaymentWithDelay, but results are emitted without updating the
        // cache.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map((tick) -> this.createCardPaymentWithLong(order, force, (Long) tick));
    }

    private static GpayTransaction createGpayTransactionNoCheck(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createGpayTransaction(params, false);
    }

    private static GpayTransaction createGpayTransaction(GpayTransactionCreationParams params) throws IOException {
        return GooglePaymentManager.createGpayTransaction(params, true);
    }

    public Single createGpayUpdateFlow() {
        // The params are built when this is called, and the request cancels the transaction when
        // subscribed.
        final GpayTransactionUpdateParams params = getGpayUpdateParamsAlt();
        return Single.fromCallable(() -> updateGpayTransaction(params));
    }

    public boolean canPayWithBonus() {
        return PaymentRules.canPayWithBonus();
    }

    public boolean isCashlessMinLimitUsed() {
        return PaymentRules.isCashlessMinLimitUsed();
    }

    public void clearOrderStatusFlag(CreatedOrder order) {
        if (order != null) {
            PaymentSelectionCache.clearOrderPayCardId(order.getOrderId());
        }
    }

    public void saveSelectedPaymentType(String code) {
        PaymentSelectionCache.saveSelectedPaymentType(code);
    }

    public void saveSelectedCardId(String code) {
        PaymentSelectionCache.saveSelectedCardId(code);
    }

    public void clearGpayTransaction(String code) {
        PaymentSelectionCache.clearGpayTransaction(code);
    }

    public boolean isQrPaymentUsed() {
        return PaymentSettings.isQrPaymentUsed();
    }

    public void setDeviceInfoValue(DeviceInfo info) {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            paymentOptions.setDeviceInfo(info);
        }
    }

    public DeviceInfo getDeviceInfo() {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            return paymentOptions.getDeviceInfo();
        }
        return null;
    }

    public void clearCardCaches() {
        CardStorage.resetCards();
        CardStorage.clearCardsCache();
    }

    public boolean canShowDiscount() {
        return options != null ? options.canShowDiscount() : false;
    }

    public void correctBonusSum() {
        PaymentOptions paymentOptions = options;
        if (paymentOptions != null) {
            paymentOptions.setCorrectedBonusSum(Math.min(paymentOptions.getBonusSum(), options.getTotalSum()));
        }
    }

    public double getCardSum() {
        // Returns the same PaymentRules value as getCashlessAvailable, not the card sum in the
        // options.
        return PaymentRules.getCashlessAvailable();
    }

    private void clearCashSelection() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Clears only when the current type is "cash" (ignoring case) and isCashNotAllowed is
        // false; the stored type must be non-null.
        String cashKey = PaymentSelectionCache.getCurrentPaymentType();
        if (client != null && cashKey.equalsIgnoreCase("cash") && !isCashNotAllowed()) {
            PaymentSelectionCache.clearClientPaymentData(client.getId());
        }
    }

    // Drops the saved card selection of clients whose selected card is no longer available.
    private void removeUnavailableCards() {
        List clients = ClientInfoRepository.getInstance().getClientList();
        List cards = getCards();
        if (clients != null) {
            for (ClientInfo client : (List<ClientInfo>) clients) {
                if (client != null) {
                    String cardId = getClientCardId(client.getId());
                    // Only individual clients are checked. One with a gate owner id is checked
                    // against the owner's family cards, and any other against the shared list. A
                    // missing card clears both the saved card and the payment data.
                    if (cardId != null && !cardId.isEmpty() && client.isIndividualClientType() && (client.getPaymentGateOwnerId()
                            != null && !client.getPaymentGateOwnerId().isEmpty()
                            ? !containsCard(cardId, getCardsForFamily(client.getPaymentGateOwnerId())) : !containsCard(cardId, cards))) {
                        clearClientCards(client.getId());
                        clearClientPayment(client.getId());
                    }
                }
            }
        }
    }

    private void selectDefaultCard(List cards) {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Acts only for a current client without a cashless account, with isCashNotAllowed false
        // and a non-null first card. If the client's saved card is not in the list, the first card
        // is chosen in the options. Example: saved "B", list "A","C": "A" is chosen.
        if (client != null && !client.isUseCashlessAccount() && !this.isCashNotAllowed() && !cards.isEmpty() && cards.get(0) != null) {
            String selected = this.getClientCardId(client.getId());
            boolean found = false;
            Iterator iterator = cards.iterator();

            while (iterator.hasNext()) {
                // A null saved id never matches, so a client with no saved card also gets the
                // first card.
                if (((CardForStorage) iterator.next()).getCardId().equalsIgnoreCase(selected)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                this.options.setUseCard(((CardForStorage) cards.get(0)).getCardId());
            }
        }
    }

    public void setAuctionCost(double cost) {
        if (this.options != null) {
            if (this.getClientInfoOrFake().canUseAuctionOrders()) {
                PaymentOptions paymentOptions = this.options;
                // Negative costs become 0: -50 is stored as 0.
                double auctionCost = Math.max(cost, 0.0D);
                paymentOptions.setAuctionCost(auctionCost, this.getCrewTypeId());
            }
        }
    }

    private CardPayment createCardPaymentWithLong(CreatedOrder order, boolean force, Long tick) throws IOException {
        return createCardPaymentInternal(order, force);
    }

    public boolean isCardPaymentAvailable() {
        // The SberPay authorization method decides: "deeplink" needs card payment allowed and
        // gpayFlag, "push" needs only card payment allowed, and any other method gives false.
        boolean deeplink = isDeeplinkPayment();
        boolean result = false;
        if (deeplink) {
            return isCardAllowed() && gpayFlag ? true : result;
        }
        if (isPushPayment()) {
            return isCardAllowed();
        }
        return false;
    }

    public Single<CommonCard> createCommonCardFlow(CardForGate gate) {
        // The deeplink string is read from app resources when this is called and sent with the
        // gate request.
        String deeplink = TaxophoneApplication.getApplication().getString(R.string.sber_deeplink);
        return Single.fromCallable(() -> this.fetchCommonCard(gate, deeplink))
                .map((value) -> requireCommonCard((CommonCard) value));
    }

    public Single loadCards(boolean refresh) {
        Boolean withSbp = isSbpEnabled() ? Boolean.TRUE : null;
        // The second argument of loadCards is always true here, and the loaded list goes through
        // syncCardList before it is emitted.
        return Single.fromCallable(() -> loadCardList(refresh, withSbp))
                .map((value) -> syncCardList((List) value));
    }

    private static List loadCardList(boolean refresh, Boolean withSbp) throws IOException {
        return CardManager.loadCards(refresh, true, withSbp);
    }

    public Single<TipsTransaction> createTipsTransaction(String orderKey, double amount) {
        // Creates the tips transaction once per subscription; getDelayedTips then polls its state.
        return Single.fromCallable(() -> fetchTips(orderKey, amount));
    }

    private static TipsTransaction fetchTips(String orderKey, double amount) throws IOException {
        return CardPaymentManager.createTips(orderKey, amount);
    }

    private static TipsTransaction fetchTipsWithLong(String orderKey, Long tick) throws IOException {
        return CardPaymentManager.getTips(orderKey);
    }

    public Flowable<TipsTransaction> getDelayedTips(String orderKey) {
        return Flowable.defer(() -> delayedTips(orderKey));
    }

    // Polls the tips transaction every 3 seconds.
    private static Publisher delayedTips(String orderKey) {
        // The first poll runs at once; the tick is ignored and the stream runs until disposed or
        // until a poll throws.
        return Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                .map(value -> fetchTipsWithLong(orderKey, (Long) value));
    }

    /**
     * Declared to throw Exception, and fromCallable passes any of them to the Single's error.
     */
    private static Boolean sendInvoice(CreateInvoiceParam param) throws Exception {
        return InvoiceSender.sendInvoice(param);
    }

    public void clearOrderWithBonus(long orderId) {
        // Non-positive ids are ignored.
        if (orderId > 0L) {
            PaymentSelectionCache.clearOrderWithBonus(orderId);
        }
    }

    // The payment id stored for the order by updateCardPaymentStatus; empty for an invalid id.
    public String getSavedPaymentId(long orderId) {
        return orderId > 0L ? PaymentSelectionCache.getCachedPaymentId(orderId) : "";
    }

    public void saveLastOrderId(long orderId) {
        lastOrderId = orderId;
    }

    public void saveLastOrder(CreatedOrder order) {
        lastOrder = order;
    }

    // The bonus part of the active order is paid (markActiveOrderProcessed).
    public boolean isBonusPaid() {
        return isOrderPaidFlag(OrderController.getInstance().getActiveOrder());
    }

    public boolean isPaymentCompleted() {
        // Reads the success of the auto payment state from the options; null options give false.
        return options != null && options.autoPaymentStateIsSuccess();
    }

    public boolean isPaymentConfirmed() {
        // Same as isPaymentCompleted, but for the hold state of the auto payment.
        return options != null && options.autoPaymentHoldStateIsSuccess();
    }

    // A card payment was started for the order and has not failed yet.
    public boolean hasCardPayment(CreatedOrder order) {
        return order != null && PaymentSelectionCache.isCardPaymentInProgress(order.getOrderId());
    }

    public void setPaymentInProgress(CreatedOrder order) {
        if (order != null) {
            // Sets the mark that hasCardPayment and isOrderCardPaidFlag read;
            // updateCardPaymentStatus and setOrderCashCleared clear it.
            PaymentSelectionCache.markCardPaymentInProgress(order.getOrderId());
        }
    }

    public boolean isCardHoldMode() {
        return options != null && options.isHoldUsed();
    }

    public void clearDeviceInfo(String orderId) {
        PaymentSelectionCache.clearDeviceInfo(orderId);
    }

    // Card, Google Pay or SberPay: paid online rather than cash, cashless account or QR.
    public boolean isOnlinePaymentSelected() {
        return options != null && (options.useCard() || options.useGooglePay() || options.useSberPay());
    }

    public boolean isQrPaymentSelected() {
        return options != null && options.useQR();
    }

    public void setCardAddInProgress(boolean inProgress) {
        cardAddInProgress = inProgress;
    }

    /**
     * The phone to send with the next card binding: the Sber phone dialog stores it as the payment
     * URL; used once, then cleared by the caller.
     */
    public String getCardPhone() {
        return paymentUrl;
    }

    public void setCardPhone(String phone) {
        paymentUrl = phone;
    }

    /** The client's bonus limit for an order. */
    public double getBonusMax() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // No current client gives 0.
        return client != null ? client.getBonusMaxValue() : 0.0D;
    }

    public String getCashlessMinLimitText() {
        return formatPriceWithKey(PaymentRules.getCashlessMinLimit());
    }

    // The payment page lists the cards: with cards the list scrolls, so the menu is not dragged.
    public boolean isDraggingAllowed() {
        // True only while no card is stored.
        return getCardCount() == 0;
    }

    /** Loads the card list from the server again; true once it is stored. */
    public Single<Boolean> reloadCards() {
        // Any loaded list, empty ones included, becomes TRUE; load errors pass through as the
        // Single's error.
        return loadCards(true).map(cards -> Boolean.TRUE);
    }

    /** The payment method choice is hidden (hide_payment_method), the family screen's card rows with it. */
    public boolean isBankCardsHidden() {
        return PaymentSettings.isPaymentMethodHidden();
    }

    /** The current client's family account pays with bank cards. */
    public boolean isFamilyCardsAvailable() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Without a current client this is false.
        return client != null && client.isFamilyAccountUseBankCard();
    }

    /** No more cards may be added (card_limit reached; 0 means no limit). */
    public boolean isFamilyCardsRestricted() {
        // With a limit of 3 and 3 stored cards this is true; with a limit of 0 the first check
        // makes it false.
        return getCardLimit() != 0 && getCardCount() >= getCardLimit();
    }

    /** A cost in the short (hours and minutes) form of use_hourminute_format_for_cashless. */
    public String formatShortCost(double value) {
        return PaymentUtils.formatTime(value);
    }
}
