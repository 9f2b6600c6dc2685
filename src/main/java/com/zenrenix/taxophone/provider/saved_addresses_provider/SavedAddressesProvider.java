/*
 * Single shared entry point for saved and recent addresses. Most calls pass straight to
 * SavedAddresses or CrewManager, and lookups are wrapped in RxJava Singles that run on
 * subscription. The save methods take an order's addresses with its result, copy the qualifying
 * titled addresses into history, and then emit that result. It also filters favourites and history
 * by title, coordinates and city. It holds mutable state, an AddressFocus listener and one pending
 * address, that every caller of getInstance shares.
 */
package com.zenrenix.taxophone.provider.saved_addresses_provider;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import address.model.AddressFocus;
import app.geo.GeoUtils;
import history.CrewManager;
import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import savedaddresses.SavedAddresses;
import app.address3.AddressSuggestSorter;
import app.garlavex.GarlaVexManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SavedAddressesProvider {
    /**
     * Created lazily by getInstance.
     */
    private static SavedAddressesProvider instance;
    /**
     * Stored for callers through setListener and getListener; this class never invokes it.
     */
    private AddressFocus listener = null;
    /**
     * Address being prepared before creation; setPendingAddress carries its entrance number over
     * to a replacement.
     */
    private AddressBeforeCreating pendingAddress;

    @Keep
    public enum DisplayType {
        MENU_VIEW,
        PRE_SCREEN_VIEW,
        MAP_VIEW
    }


    /**
     * Checks once without the lock and again inside it, so threads that passed the first check
     * together do not create a second instance.
     */
    public static SavedAddressesProvider getInstance() {
        if (instance == null) {
            synchronized (SavedAddressesProvider.class) {
                if (instance == null) {
                    instance = new SavedAddressesProvider();
                }
            }
        }
        return instance;
    }

    public Completable addAddress(HistoryAddress address) {
        return SavedAddresses.addAddress(address);
    }

    public Single loadRecentAddresses() {
        // fromCallable defers SavedAddresses.getAllAddresses until subscription, so the subscriber
        // picks the thread. A null result fails the Single, since RxJava 2 forbids null values.
        return Single.fromCallable(SavedAddresses::getAllAddresses);
    }

    private static List findAddresses(String input) {
        return SavedAddresses.searchAddresses(input);
    }

    public Single loadAddressesByTitle(String input) {
        // The search runs on subscription and receives input unchanged, including null or empty
        // text.
        return Single.fromCallable(() -> findAddresses(input));
    }

    /**
     * Removes a favourite by saving it back to the history without its name.
     */
    public Completable addToHistory(HistoryAddress address) {
        return SavedAddresses.addToHistory(address);
    }

    private static HistoryAddress loadHistoryAddress(long id) throws IOException {
        return SavedAddresses.getSavedAddress(id);
    }

    public Single loadAddressById(long addressId) {
        // An IOException from the lookup arrives as the Single's error rather than being thrown
        // here.
        return Single.fromCallable(() -> loadHistoryAddress(addressId));
    }

    public void removeAddressById(long addressId) {
        // Runs at once on the calling thread, unlike the Single-returning loaders.
        CrewManager.removeAddressById(addressId);
    }

    public Single loadFavorites() {
        return Single.fromCallable(SavedAddresses::getFavorites);
    }

    public Single loadHistory() {
        return Single.fromCallable(SavedAddresses::getHistory);
    }

    public Completable saveFavorite(HistoryAddress address) {
        return SavedAddresses.saveFavorite(address);
    }

    public Completable updateAddressPosition(HistoryAddress address, Integer sortOrder) {
        return SavedAddresses.editFavorite(address, sortOrder);
    }

    public void clearHistory() {
        CrewManager.clearHistory();
    }

    public Completable replaceHistory(List addresses) {
        return SavedAddresses.replaceHistory(addresses);
    }

    public long getSavedTimestamp() {
        return CrewManager.getSavedTimestamp();
    }

    public boolean isSameAddressList(List left, List right) {
        return CrewManager.isSameAddressList(left, right);
    }

    private static boolean hasTitle(AddressBeforeCreating address) {
        // A title counts as missing when it is null or empty.
        return !TextUtils.isEmpty(address.getTitle());
    }

    private CompletableSource toHistoryForCreating(AddressBeforeCreating address) {
        return addAddress(new HistoryAddress(address));
    }

    // Методы сохранения для разных сценариев

    public Single saveAddressesForCreate(List addresses, OrderForCreatingResponse response) {
        // For a non-empty list, the chain emits each item and keeps non-favourite addresses with a
        // title. It saves each one as a HistoryAddress through addAddress and emits response once
        // every save completes; one failed save fails the whole Single. For example, three items,
        // one a favourite and one untitled, save one address. Items must be AddressBeforeCreating,
        // or the cast throws. A null or empty list emits response at once. response must be
        // non-null, as RxJava 2 rejects null values.
        if (addresses != null && !addresses.isEmpty()) {
            return Observable.just(addresses)
                    .flatMapIterable(items -> asIterable(items))
                    .filter(item -> isNonFavoriteTitledForOrder((AddressBeforeCreating) item))
                    .flatMapCompletable(item -> toHistoryForCreating((AddressBeforeCreating) item))
                    .toSingleDefault(response);
        }
        return Single.fromCallable(() -> returnOrderResponse(response));
    }

    private static OrderForCreatingResponse returnOrderResponse(OrderForCreatingResponse response) {
        return response;
    }

    public Single saveAddressesForUpdate(List addresses, UpdatedOrder.UpdateResult result) {
        // Same flow and same non-favourite, titled filter as saveAddressesForCreate, ending in the
        // update result.
        if (addresses != null && !addresses.isEmpty()) {
            return Observable.just(addresses)
                    .flatMapIterable(items -> asIterableForUpdate(items))
                    .filter(item -> isNonFavoriteTitled((AddressBeforeCreating) item))
                    .flatMapCompletable(item -> toHistoryForBundle((AddressBeforeCreating) item))
                    .toSingleDefault(result);
        }
        return Single.fromCallable(() -> returnUpdateResult(result));
    }

    private static UpdatedOrder.UpdateResult returnUpdateResult(UpdatedOrder.UpdateResult result) {
        return result;
    }

    public Single saveAddressesForBundle(List addresses, CreateOrderBundleResponse response) {
        // This filter checks only the title, so titled favourites are also saved to history,
        // unlike the create and update paths.
        if (addresses != null && !addresses.isEmpty()) {
            return Observable.just(addresses)
                    .flatMapIterable(items -> asIterableFiltered(items))
                    .filter(item -> hasTitle((AddressBeforeCreating) item))
                    .flatMapCompletable(item -> toHistoryForOrder((AddressBeforeCreating) item))
                    .toSingleDefault(response);
        }
        return Single.fromCallable(() -> returnBundleResponse(response));
    }

    private static CreateOrderBundleResponse returnBundleResponse(CreateOrderBundleResponse response) {
        return response;
    }

    // Вспомогательные методы

    private static Iterable asIterable(List addresses) {
        // Returns the list itself so flatMapIterable emits its items one by one; the three
        // asIterable helpers are identical.
        return addresses;
    }

    private static Iterable asIterableForUpdate(List addresses) {
        return addresses;
    }

    private static Iterable asIterableFiltered(List addresses) {
        return addresses;
    }

    private static boolean isNonFavoriteTitled(AddressBeforeCreating address) {
        // Drops favourites and addresses whose title is null or empty.
        return !address.isFavorite() && !TextUtils.isEmpty(address.getTitle());
    }

    private CompletableSource toHistoryForBundle(AddressBeforeCreating address) {
        return addAddress(new HistoryAddress(address));
    }

    private static boolean isNonFavoriteTitledForOrder(AddressBeforeCreating address) {
        return !address.isFavorite() && !TextUtils.isEmpty(address.getTitle());
    }

    private CompletableSource toHistoryForOrder(AddressBeforeCreating address) {
        return addAddress(new HistoryAddress(address));
    }

    public Single loadFilteredFavorites() {
        // Each element is cast to HistoryAddress, so the favourites list must hold only non-null
        // HistoryAddress objects or the mapping fails.
        return loadFavorites().map(objects -> filterValidHistory((List) objects));
    }

    /**
     * Returns SavedAddresses.clearHistory, which deletes every saved address, favorites included.
     */
    public Single clearAllAddresses() {
        return SavedAddresses.clearHistory();
    }

    public Single loadFilteredHistory() {
        return loadHistory().map(objects -> filterValidHistory((List) objects));
    }

    /**
     * Keeps an address only if it has a title and passes matchesCoordinatesFilter both with the
     * second argument true and with it false. The result is a new list in the original order.
     */
    private ArrayList filterValidHistory(List addresses) {
        ArrayList result = new ArrayList();
        for (HistoryAddress address : (List<HistoryAddress>) addresses) {
            if (TextUtils.isEmpty(address.getTitle())
                    || !AddressSuggestSorter.matchesCoordinatesFilter(address, true, false)
                    || !AddressSuggestSorter.matchesCoordinatesFilter(address, false, false)) {
                continue;
            }
            result.add(address);
        }
        return result;
    }

    public List filterAddressesByCity(List addresses, CityInfo city) {
        // Null or empty input, and a null city, return the same list object unfiltered.
        if (addresses == null || addresses.isEmpty()) {
            return addresses;
        }
        if (city == null) {
            return addresses;
        }
        ArrayList result = new ArrayList();
        for (HistoryAddress address : (List<HistoryAddress>) addresses) {
            if (address == null) {
                continue;
            }
            // Addresses without coordinates skip the city test and are always kept.
            if (!address.withCoordinates()) {
                result.add(address);
                continue;
            }
            boolean inside = GeoUtils.isInsideCity(address.getLatitude(), address.getLongitude(),
                    city.getPolygon(), city.getCityCircle());
            boolean shouldHide = !inside;
            // An address outside the city is dropped only when its title also matches a city in
            // the visible list. For example, an outside address whose title matches no visible
            // city is still kept.
            if (!shouldHide || !GeoUtils.isCityInList(address.getTitle(),
                    GarlaVexManager.getInstance().getVisibleCities(true))) {
                result.add(address);
            }
        }
        return result;
    }

    public void setListener(AddressFocus listener) {
        this.listener = listener;
    }

    public AddressFocus getListener() {
        return listener;
    }

    public void setPendingAddress(AddressBeforeCreating address) {
        // A null argument clears the pending address.
        if (address == null) {
            this.pendingAddress = null;
            return;
        }

        // A non-empty entrance number on the current pending address overwrites the new one's,
        // changing the object passed in. For example, old entrance 3 and new entrance 5 leave the
        // new address with 3.
        if (this.pendingAddress != null &&
                !TextUtils.isEmpty(this.pendingAddress.getEntranceNumber())) {
            address.setEntranceNumber(this.pendingAddress.getEntranceNumber());
        }

        this.pendingAddress = address;
    }

    public AddressBeforeCreating getPendingAddress() {
        return pendingAddress;
    }

    public void setPendingFromHistory(HistoryAddress address) {
        // Replaces the pending address outright and carries no entrance number over, unlike
        // setPendingAddress.
        if (address != null) {
            this.pendingAddress = new AddressBeforeCreating(address);
        } else {
            this.pendingAddress = null;
        }
    }

    public HistoryAddress getPendingHistoryAddress() {
        // Builds a new HistoryAddress from the pending address on each call; returns null when
        // nothing is pending.
        if (pendingAddress != null) {
            return new HistoryAddress(pendingAddress);
        }
        return null;
    }

    public int getHistoryLimit() {
        // Fixed value, independent of stored addresses or any setting.
        return 30;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private SavedAddressesProvider() {}

}
