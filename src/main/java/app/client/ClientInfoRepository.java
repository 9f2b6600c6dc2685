/*
 * Keeps the signed-in user's client accounts in memory and decides which of them is current. Loads
 * run through ClientInfoLoader inside RxJava Singles. On success the list is filtered, prepared
 * and sorted into cachedClients, the current client is resolved from the saved client_id
 * preference and selected, and resultSubject is completed. Selecting a client saves its id and
 * triggers promotion codes, an optional payment options refresh and crew type updates, and it may
 * push the client to clientInfoStore. Write operations build JSON up front and return Singles that
 * make the network call only when subscribed. The singleton's cached list is shared,
 * unsynchronised state that the query methods read.
 */
package app.client;

import appstate.PaymentManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ClientInfoHelper;
import com.zenrenix.taxophone.provider.client_info_provider.internal.ClientInfoLoader;
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.log.AppLogger;
import app.prefs.PreferencesStore;
import app.promotion.PromotionRepository;
import io.reactivex.Single;
import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import io.reactivex.subjects.PublishSubject;

import app.rx.schedulers.IoScheduler;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import crewtypes.CrewTypeManager;

import io.reactivex.functions.Consumer;
public class ClientInfoRepository {
    private static ClientInfoRepository instance;
    /**
     * Completed after a successful load. Once completed, later onComplete calls have no effect,
     * and late subscribers still receive the completion.
     */
    private final BehaviorSubject resultSubject = BehaviorSubject.create();
    /**
     * Emits a client only when it is selected while AuthProvider reports that a client sync is
     * needed. Subscribers see only emissions made after they subscribe.
     */
    private final PublishSubject<ClientInfo> clientInfoStore = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Null until a load stores a list, and null again after clearClients. Code reading it directly
     * or through getClientList has to allow for that.
     */
    private List cachedClients;
    /**
     * Set by markUpdatePending and cleared by the next client selection, which refreshes payment
     * options once.
     */
    private boolean pendingUpdate;

    /**
     * The outer test skips the lock once the instance exists. The inner test stops two threads
     * that both saw null from each creating one.
     */
    public static ClientInfoRepository getInstance() {
        if (instance == null) {
            synchronized (ClientInfoRepository.class) {
                if (instance == null) {
                    instance = new ClientInfoRepository();
                }
            }
        }

        return instance;
    }

    private static Integer requestEmployeeChange(String authToken, JsonObject json) throws IOException {
        return ClientInfoLoader.createEmployee(authToken, json);
    }

    /**
     * Orders INDIVIDUAL clients after every other type and treats all other pairs as equal, so the
     * stable sort keeps the prepared order within each group. For example, (INDIVIDUAL, ENTITY)
     * gives 1, (ENTITY, INDIVIDUAL) gives -1, (ENTITY, ENTITY) gives 0, and a null on either side
     * gives 0.
     */
    private static int compareClientTypes(ClientInfo left, ClientInfo right) {
        if (left == null || right == null) {
            return 0;
        }

        if (left.getClientType() == ClientInfo.ClientType.INDIVIDUAL && right.getClientType() != ClientInfo.ClientType.INDIVIDUAL) {
            return 1;
        }

        return right.getClientType() == ClientInfo.ClientType.INDIVIDUAL && left.getClientType() != ClientInfo.ClientType.INDIVIDUAL ? -1 : 0;
    }

    private static List loadAccountHistory(AccountHistoryItem.AccountKind accountKind, int accountId, int fromTimestamp, int toTimestamp) throws IOException {
        return ClientInfoLoader.loadAccountHistory(accountKind, accountId, fromTimestamp, toTimestamp);
    }

    private static List<ClientInfo> loadClientInfos(String authToken) throws IOException {
        return ClientInfoLoader.loadClients(authToken);
    }

    /**
     * Success step of fetchClientInfos. The current client is selected before resultSubject
     * completes, so anyone observing the completion already sees the new selection.
     */
    private void onClientsLoaded(List clients) {
        // filterEntities always returns a new list, so the in-place sort below never reorders the
        // list the loader returned.
        cachedClients = filterEntities(clients);
        cachedClients = sortClients(cachedClients);
        Collections.sort(cachedClients, clientComparator());
        // Resolution reads the list just stored, through getClientsSnapshot and the saved
        // preference.
        ClientInfo selectedClient = resolveCurrentClient();
        if (selectedClient != null) {
            selectClient(selectedClient);
        }

        resultSubject.onComplete();
    }

    /**
     * Ignores the list: storing and selecting already happened in fetchClientInfos' own success
     * step, and completing an already completed subject does nothing.
     */
    private void completeLoad(List clients) {
        resultSubject.onComplete();
    }

    /**
     * Empty success handler for refreshClients, whose work all happens in the doOnSuccess steps
     * before it.
     */
    private static void ignoreClients(List clients) {
    }

    private static Boolean sendFamilyAccountChange(String authToken, JsonObject json) throws IOException {
        return ClientInfoLoader.sendBooleanRequest(authToken, json);
    }

    private static List loadClientList(String authToken) throws IOException {
        return ClientInfoLoader.loadClientsAllowEmpty(authToken);
    }

    private static Boolean sendClientProfile(String authToken, String vtmKey, JsonObject json) throws IOException {
        return ClientInfoLoader.updateClient(authToken, vtmKey, json);
    }

    /**
     * sendClientProfile, sendNewClient and sendNewClientWithFavourites all go through the same
     * updateClient call. They differ only in the JSON their callers build.
     */
    private static Boolean sendNewClient(String authToken, String vtmKey, JsonObject json) throws IOException {
        return ClientInfoLoader.updateClient(authToken, vtmKey, json);
    }

    private static Boolean sendNewClientWithFavourites(String authToken, String vtmKey, JsonObject json) throws IOException {
        return ClientInfoLoader.updateClient(authToken, vtmKey, json);
    }

    /**
     * Only selectClient calls this, and only with a non-null client. The steps run in order:
     * promotion codes, a pending payment options refresh, then crew type and clientInfoStore
     * updates.
     */
    private void applyClientSelection(ClientInfo clientInfo) {
        if (clientInfo != null) {
            PromotionRepository.getInstance().applyPartnerCode();
            PromotionRepository.getInstance().applyDefaultReferral();
        }

        // The flag is cleared before refreshing, so each markUpdatePending call leads to at most
        // one refresh.
        if (pendingUpdate) {
            pendingUpdate = false;
            PaymentManager.getInstance().getPaymentOptions().update();
        }

        AuthProvider authProvider = AuthProvider.getInstance();
        if (clientInfo != null) {
            // The sync flag is reset before emitting. Only the first selection after the flag is
            // set publishes the client and reports a change; later selections report it as
            // unchanged.
            if (authProvider.needsClientSync()) {
                authProvider.setNeedsClientSync(false);
                clientInfoStore.onNext(clientInfo);
                CrewTypeManager.getInstance().onClientChanged();
            } else {
                CrewTypeManager.getInstance().onClientUnchanged();
            }
        }
    }

    private Comparator<ClientInfo> clientComparator() {
        return ClientInfoRepository::compareClientTypes;
    }

    /**
     * When isGpayConfirmationRequired is true, keeps only ENTITY clients and falls back to a copy
     * of the full list if none exist; otherwise it just copies the list. For example, [ENTITY a,
     * INDIVIDUAL b] gives [a] under the requirement and [a, b] without it, while [INDIVIDUAL b]
     * gives [b] either way.
     */
    private List filterEntities(List clients) {
        if (!PaymentManager.getInstance().isGpayConfirmationRequired() || clients.isEmpty()) {
            return new ArrayList(clients);
        }

        List entities = new ArrayList();
        for (Object object : clients) {
            ClientInfo clientInfo = (ClientInfo) object;
            // Null entries are dropped here, but they stay in the fallback copy.
            if (clientInfo != null && clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                entities.add(clientInfo);
            }
        }

        return entities.isEmpty() ? new ArrayList(clients) : entities;
    }

    private List sortClients(List clients) {
        return ClientInfoHelper.prepareClientInfos(clients);
    }

    /**
     * Leaves out every field whose value is null, and treats an empty name, email or birthday as
     * null, so an empty string is never sent as a value. For example, name "" with email "x" and
     * emailInformingEnabled false gives {"email":"x","use_email_informing":false}. Favourites are
     * added only when includeFavourites is true.
     */
    private JsonObject buildClientJson(String name, String email, String birthday, Boolean emailInformingEnabled, String paymentGateOwnerId, List favourites, Boolean disableSms, Boolean disableCallback, boolean includeFavourites) {
        String normalizedName = name;
        if (normalizedName == null || normalizedName.isEmpty()) {
            normalizedName = null;
        }

        String normalizedEmail = email;
        if (normalizedEmail == null || normalizedEmail.isEmpty()) {
            normalizedEmail = null;
        }

        String normalizedBirthday = birthday;
        if (normalizedBirthday == null || normalizedBirthday.isEmpty()) {
            normalizedBirthday = null;
        }

        JsonObject json = new JsonObject();

        if (normalizedName != null) {
            json.addProperty("name", normalizedName);
        }

        if (normalizedEmail != null) {
            json.addProperty("email", normalizedEmail);
        }

        if (emailInformingEnabled != null) {
            json.addProperty("use_email_informing", emailInformingEnabled);
        }

        if (normalizedBirthday != null) {
            json.addProperty("birthday", normalizedBirthday);
        }

        if (disableSms != null) {
            json.addProperty("disable_sms", disableSms);
        }

        if (disableCallback != null) {
            json.addProperty("disable_callback", disableCallback);
        }

        if (includeFavourites) {
            List favouritesList = favourites != null ? favourites : getFavourites();
            // Uses the given favourites, or the current client's list when none are given. A null
            // or empty list is sent as an empty array rather than left out, so the field is always
            // present when it is requested.
            JsonElement favouritesElement = favouritesList != null && !favouritesList.isEmpty() ? JsonParser.parseString((new GsonBuilder()).excludeFieldsWithModifiers(16, 128, 8).create().toJson(favouritesList)) : new JsonArray();
            json.add("favourite_addresses", favouritesElement);
        }

        if (paymentGateOwnerId != null) {
            json.addProperty("payment_gate_owner_id", paymentGateOwnerId);
        }

        return json;
    }

    public ClientInfo findUsableFamilyAccount() {
        return ClientInfoHelper.findUsableFamilyAccount(getClientList());
    }

    public ClientInfo findClientByPaymentOwner(String ownerId) {
        return ClientInfoHelper.findFamilyAccountByOwnerId(getClientList(), ownerId);
    }

    public List getCurrentAccounts() {
        ClientInfo currentClient = getCurrentClient();
        return ClientInfoHelper.favouritesToHistoryAddresses(currentClient);
    }

    public List getFavourites() {
        ClientInfo currentClient = getCurrentClient();
        return currentClient != null ? currentClient.getFavourites() : null;
    }

    public List<ClientInfo> getClientsSnapshot() {
        return ClientInfoHelper.filterVisibleClientInfos(getClientList());
    }

    public BehaviorSubject getResultSubject() {
        return resultSubject;
    }

    /**
     * -1 means no client id has been saved yet. resolveCurrentClient treats it and 0 as special
     * values.
     */
    public int getSavedClientId() {
        return PreferencesStore.getIntWithDefault("client_id", -1);
    }

    /**
     * Recomputed on every call from the visible snapshot. It picks the saved client if that client
     * is still visible. With nothing saved it picks the first ENTITY; with saved id 0, the first
     * INDIVIDUAL; otherwise the first entry. For [INDIVIDUAL id 5, ENTITY id 7]: saved -1 gives 7,
     * saved 5 gives 5, and saved 0 or 9 gives 5. An empty snapshot gives null.
     */
    ClientInfo resolveCurrentClient() {
        List clients = getClientsSnapshot();
        int savedClientId = getSavedClientId();
        ClientInfo currentClient;
        if (savedClientId == -1) {
            if (clients == null || clients.size() <= 0) {
                return null;
            }

            for (Object object : clients) {
                ClientInfo clientInfo = (ClientInfo) object;
                if (clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                    return clientInfo;
                }
            }
        } else {
            currentClient = findClientById(savedClientId);
            // findClientById searches the whole cached list, so contains also rejects a client
            // that is cached but filtered out of the visible snapshot.
            if (currentClient != null && clients.contains(currentClient)) {
                return currentClient;
            }

            if (clients == null || clients.size() <= 0) {
                return null;
            }

            if (savedClientId == 0) {
                for (Object object : clients) {
                    currentClient = (ClientInfo) object;
                    if (currentClient.getClientType().equals(ClientInfo.ClientType.INDIVIDUAL)) {
                        return currentClient;
                    }
                }
            }
        }

        // Reached when nothing is saved and there is no ENTITY, when 0 is saved and there is no
        // INDIVIDUAL, or when the saved id is no longer visible.
        return (ClientInfo) clients.get(0);
    }

    public PublishSubject<ClientInfo> getClientInfoStore() {
        return clientInfoStore;
    }

    /**
     * Checks the raw cached list rather than the visible snapshot, so a hidden client still counts
     * as contained.
     */
    public boolean containsClient(int clientId) {
        if (cachedClients != null) {
            for (Object clientObject : cachedClients) {
                ClientInfo clientInfo = (ClientInfo) clientObject;
                if (clientInfo != null && clientInfo.getId() == clientId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * False before any list is cached or after clearClients, even if a token exists.
     */
    public boolean hasSelectedClient() {
        return AuthProvider.getInstance().hasToken() && cachedClients != null && cachedClients.size() > 0 && resolveCurrentClient() != null;
    }

    /**
     * The token check and token read happen when this method is called, not when the Single is
     * subscribed. Without a token, the Single fails with an IOException and the loader is never
     * called. The load runs on the subscribing thread unless the caller adds subscribeOn.
     */
    public Single<List<ClientInfo>> fetchClientInfos() {
        AppLogger.getInstance().debugTagged(ClientInfoRepository.class, "LOADING", "I started");
        if (!AuthProvider.getInstance().hasToken()) {
            return Single.error(new IOException("UNAUTHORIZED"));
        } else {
            String authToken = AuthProvider.getInstance().getAccessToken();
            return Single.fromCallable(() -> loadClientInfos(authToken)).doOnSuccess((result) -> onClientsLoaded(result));
        }
    }

    /** The client request on the IO scheduler, as the repository's own loads run it. */
    public Single<List<ClientInfo>> refreshClientInfo() {
        return fetchClientInfos().subscribeOn(IoScheduler.io());
    }

    /**
     * Blocking counterpart that runs the network call on the calling thread. It only filters the
     * list, skipping the prepare and type-sort steps, and does not complete resultSubject. It
     * reselects only when no id is saved or the saved id is still present; otherwise the saved
     * choice stays.
     */
    public void reloadClients() throws IOException {
        cachedClients = filterEntities(ClientInfoLoader.loadClients(AuthProvider.getInstance().getAccessToken()));
        int savedClientId = getSavedClientId();
        if (savedClientId == -1 || containsClient(savedClientId)) {
            selectClient(resolveCurrentClient());
        }

    }

    /**
     * Reloads in the background on the IO scheduler. fetchClientInfos stores and selects the
     * clients, errors are only logged, and the subscription is kept in disposables so dispose can
     * cancel it.
     */
    public void refreshClients() {
        Single single = fetchClientInfos().subscribeOn(IoScheduler.io()).observeOn(IoScheduler.io()).doOnSuccess((result) -> completeLoad(result));
        Consumer successConsumer = (result) -> ignoreClients((List) result);
        AppLogger logger = AppLogger.getInstance();
        Disposable disposable = single.subscribe(successConsumer, (error) -> logger.logException((Throwable) error));
        disposables.add(disposable);
    }

    public boolean hasFamilyAccounts() {
        return ClientInfoHelper.hasFamilyAccounts(getClientList());
    }

    /**
     * Passes the cached list, together with the family account matching the current client's
     * payment gate owner id, to applyPaymentMethodRules. Nothing happens when no current client
     * resolves.
     */
    public void updatePaymentOwner() {
        ClientInfo currentClient = resolveCurrentClient();
        if (currentClient != null) {
            String ownerId = currentClient.getPaymentGateOwnerId();
            ClientInfo ownerClient = findClientByPaymentOwner(ownerId);
            ClientInfoHelper.applyPaymentMethodRules(cachedClients, ownerClient);
        }
    }

    public Single changeFamilyAccount(ChangeFamilyAccountRequest request) {
        if (!AuthProvider.getInstance().hasToken()) {
            return Single.error(new IOException("unauthorized access"));
        } else {
            String authToken = AuthProvider.getInstance().getAccessToken();
            if (!AuthProvider.getInstance().hasToken()) {
                return Single.error(new IOException("auth token cannot be empty"));
            } else if (request == null) {
                return Single.error(new IOException("request param cannot be empty"));
            } else {
                // The JSON is built now, and the request is sent only when the returned Single is
                // subscribed.
                JsonObject json = ClientInfoHelper.familyRequestToJson(request);
                return Single.fromCallable(() -> sendFamilyAccountChange(authToken, json));
            }
        }
    }

    public void markUpdatePending() {
        pendingUpdate = true;
    }

    /**
     * The id is saved before applyClientSelection runs, so any resolveCurrentClient call made
     * during those side effects already sees the new choice. A null client is ignored.
     */
    public void selectClient(ClientInfo clientInfo) {
        if (clientInfo != null) {
            PreferencesStore.putInt("client_id", clientInfo.getId());
            applyClientSelection(clientInfo);
        }
    }

    /**
     * Same flow as fetchClientInfos, but it loads through loadClientsAllowEmpty, stores through
     * onClientsFetched, and fails with a message-less IOException when there is no token.
     */
    public Single fetchClientList() {
        AppLogger.getInstance().debugTagged(ClientInfoRepository.class, "LOADING", "I started");
        if (!AuthProvider.getInstance().hasToken()) {
            return Single.error(new IOException());
        } else {
            String authToken = AuthProvider.getInstance().getAccessToken();
            return Single.fromCallable(() -> loadClientList(authToken)).doOnSuccess((result) -> onClientsFetched(result));
        }
    }

    /**
     * The token and selected key are read now and may be null. Because includeFavourites is false,
     * the favourites argument does not reach the request body.
     */
    public Single createClient(String name, String email, String birthday, Boolean emailInformingEnabled, String paymentGateOwnerId, List favourites) {
        String authToken = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        JsonObject json = buildClientJson(name, email, birthday, emailInformingEnabled, paymentGateOwnerId, favourites, null, null, false);
        return Single.fromCallable(() -> sendNewClient(authToken, vtmKey, json));
    }

    /**
     * emailInformingEnabled is a primitive here, so use_email_informing is always sent. In the
     * create methods, a null value leaves it out.
     */
    public Single<Boolean> updateClientProfile(String name, String email, String birthday, boolean emailInformingEnabled, String paymentGateOwnerId, Boolean disableSms, Boolean disableCallback) {
        String authToken = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        JsonObject json = buildClientJson(name, email, birthday, emailInformingEnabled, paymentGateOwnerId, null, disableSms, disableCallback, false);
        return Single.fromCallable(() -> sendClientProfile(authToken, vtmKey, json));
    }

    /**
     * Always sends favourite_addresses, taken from the favourites argument or, when that is null,
     * from the current client.
     */
    public Single createClientWithFavourites(String name, String email, String birthday, Boolean emailInformingEnabled, String paymentGateOwnerId, List favourites) {
        String authToken = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();
        JsonObject json = buildClientJson(name, email, birthday, emailInformingEnabled, paymentGateOwnerId, favourites, null, null, true);
        return Single.fromCallable(() -> sendNewClientWithFavourites(authToken, vtmKey, json));
    }

    /**
     * Same steps as onClientsLoaded, used as the success step of fetchClientList.
     */
    void onClientsFetched(List clients) {
        cachedClients = filterEntities(clients);
        cachedClients = sortClients(cachedClients);
        Collections.sort(cachedClients, clientComparator());
        ClientInfo selectedClient = resolveCurrentClient();
        if (selectedClient != null) {
            selectClient(selectedClient);
        }

        resultSubject.onComplete();
    }

    /**
     * Same checks as changeFamilyAccount plus request.isCorrect(). An invalid request fails with
     * its toString in the error message, before any JSON is built.
     */
    public Single<Integer> changeEmployee(ChangeEmployeeRequest request) {
        if (!AuthProvider.getInstance().hasToken()) {
            return Single.error(new IOException("unauthorized access"));
        } else {
            String authToken = AuthProvider.getInstance().getAccessToken();
            if (!AuthProvider.getInstance().hasToken()) {
                return Single.error(new IOException("auth token cannot be empty"));
            } else if (request == null) {
                return Single.error(new IOException("request param cannot be empty"));
            } else if (!request.isCorrect()) {
                return Single.error(new IOException(String.format("request param is invalid %s", request.toString())));
            } else {
                JsonObject json = ClientInfoHelper.employeeRequestToJson(request);
                return Single.fromCallable(() -> requestEmployeeChange(authToken, json));
            }
        }
    }

    /**
     * After a CompositeDisposable is disposed, anything added to it is disposed immediately, so
     * refreshClients calls made afterwards keep no running subscription.
     */
    public void dispose() {
        disposables.dispose();
    }

    public List convertHistoryToFavourites(List historyAddresses) {
        return ClientInfoHelper.convertHistoryToFavourites(historyAddresses);
    }

    /**
     * Drops only the cached list. The saved client_id preference stays, so the next load resolves
     * to the same client if it is still present.
     */
    public void clearClients() {
        cachedClients = null;
    }

    public Single<List<AccountHistoryItem>> fetchAccountHistory(AccountHistoryItem.AccountKind accountKind, int cityId, int fromTimestamp, int toTimestamp) {
        return Single.fromCallable(() -> loadAccountHistory(accountKind, cityId, fromTimestamp, toTimestamp));
    }

    public String getCurrentEmail() {
        ClientInfo currentClient = getCurrentClient();
        return currentClient == null ? null : currentClient.getEmail();
    }

    /**
     * Not cached: every call resolves again from the list and the preference.
     */
    public ClientInfo getCurrentClient() {
        return resolveCurrentClient();
    }

    /**
     * Works on a copy of the cached list and skips null entries. Any exception is logged and the
     * method returns null, the same as when no id matches.
     */
    public ClientInfo findClientById(int clientId) {
        try {
            if (cachedClients != null) {
                List clients = new ArrayList(cachedClients);
                if (!clients.isEmpty()) {
                    Iterator i = clients.iterator();

                    while (i.hasNext()) {
                        Object object = i.next();
                        if (object != null) {
                            ClientInfo clientInfo = (ClientInfo) object;
                            if (clientInfo.getId() == clientId) {
                                return clientInfo;
                            }
                        }
                    }
                }
            }
        } catch (Throwable error) {
            AppLogger.getInstance().logException(error);
        }

        return null;
    }

    /**
     * This is the helper's comparator, not the type comparator used when the list is stored.
     */
    public Comparator getComparator() {
        return ClientInfoHelper.getClientInfoComparator();
    }

    /**
     * Returns the live cached list, not a copy. It is null before the first load and after
     * clearClients.
     */
    public List<ClientInfo> getClientList() {
        return cachedClients;
    }
}
