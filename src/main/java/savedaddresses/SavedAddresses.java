/*
 * Stores and reads saved addresses through the DAO held by DatabaseHolder. History rows are the
 * ones the DAO returns as unnamed, and favorites are the named ones; addToHistory clears the name
 * so a row lands in history. Public write methods check their argument at once and return a
 * failing Completable for bad input. Otherwise they run a private worker inside map on
 * IoScheduler.io(), so DAO work starts only on subscribe, and an IOException thrown there reaches
 * the subscriber as an error. Read methods call the DAO on the caller's thread.
 */
package savedaddresses;

import android.text.TextUtils;

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import app.database.DatabaseHolder;
import io.reactivex.Observable;
import io.reactivex.Completable;
import io.reactivex.Single;
import app.rx.schedulers.IoScheduler;

public abstract class SavedAddresses {


	/**
	 * Deletes every row, favorites included, because clearAll calls deleteAll; the Single then
	 * emits TRUE.
	 */
	public static Single clearHistory() {

		return Single.just(Boolean.TRUE)
				.subscribeOn(IoScheduler.io())
				.observeOn(IoScheduler.io())
				.map(SavedAddresses::clearAll);

	}

	/**
	 * The name is cleared at call time, before subscription, so the caller's object changes even
	 * if nobody subscribes.
	 */
	public static Completable addToHistory(final HistoryAddress address) {

		// Validation runs when the method is called, not on subscribe; the returned Completable
		// only carries the failure.
		if (address == null) {
			return Observable.error(new IOException("Address can't be null")).ignoreElements();
		}

		if (TextUtils.isEmpty(address.getTitle())) {
			return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
		}

		address.setName(null);

		return Single.just(address)
				.subscribeOn(IoScheduler.io())
				.observeOn(IoScheduler.io())
				.map(a -> upsertHistory(address, a))
				.ignoreElement();

	}

	/**
	 * Makes room before a new history row: with 30 or more rows, every entry from index 29 on in
	 * getHistory order is deleted. Example: 32 rows → indexes 29, 30 and 31 go, 29 remain, and the
	 * following insert makes 30.
	 */
	private static void trimHistory() {

		List history;
		HistoryAddress historyAddress;

		history = getHistory();

		if (history.size() >= 30) {

			for (int i = 0; i < history.size(); i++) {

				if (i >= 29) {

					historyAddress = (HistoryAddress) history.get(i);

					DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteAddress(historyAddress);

				}

			}

		}

	}

	/**
	 * Ids of 0 or below fail with IOException before the DAO is touched.
	 */
	public static HistoryAddress getSavedAddress(final long id) throws IOException {

		if (id <= 0L) {
			throw new IOException("Saved address must be grate than 0");
		}

		return DatabaseHolder.getInstance().getDatabase().historyAddressDao().findById(id);

	}

	/**
	 * Sorted in memory by LastTripDateComparator; trimHistory depends on this order to pick what
	 * to delete.
	 */
	public static List getHistory() {
		final List result = DatabaseHolder.getInstance().getDatabase().historyAddressDao().getUnnamedAddresses();
		Collections.sort(result, new HistoryAddress.LastTripDateComparator());

		return result;
	}

	/**
	 * insertFavorite and updateAddress check the limit and duplicates against this name-sorted
	 * list.
	 */
	public static List getFavorites() {
		final List result = DatabaseHolder.getInstance().getDatabase().historyAddressDao().getNamedAddresses();
		Collections.sort(result, new HistoryAddress.NameComparator());

		return result;
	}

	private static HistoryAddress findByHash(final HistoryAddress address) {

		return DatabaseHolder.getInstance().getDatabase().historyAddressDao().findByHash(address.getHash());

	}

	/**
	 * A null or empty list fails before anything is deleted, so this cannot be used to empty the
	 * table.
	 */
	public static Completable replaceHistory(final List history) {

		if (history == null || history.isEmpty()) {
			return Observable.error(new IOException("Address can't be null")).ignoreElements();
		}

		return Single.just(history)
				.subscribeOn(IoScheduler.io())
				.observeOn(IoScheduler.io())
				.map(a -> replaceAllAddresses(history, a))
				.ignoreElement();

	}

	/**
	 * The Boolean parameter is ignored; it exists only so the method fits map.
	 */
	private static Boolean clearAll(Boolean unused) {

		DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteAll();

		return Boolean.TRUE;
	}

	/**
	 * A repeat visit takes the stored row's count plus one, e.g. 4 becomes 5; a new hash instead
	 * calls trimHistory first. emitted is the same object Single.just carried and is returned so
	 * map has a value.
	 */
	private static HistoryAddress upsertHistory(HistoryAddress address, HistoryAddress emitted) {

		final HistoryAddress returnedAddress = emitted;
		final HistoryAddress hashAddress = findByHash(address);

		if (hashAddress != null) {
			address.setCount(hashAddress.getCount() + 1);
		} else {
			trimHistory();
		}

		DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAddress(address.getTitle(), address.getSubtitle(), address.getEntranceNumber(), address.getLat(),
				address.getLon(), address.getObtainedFrom(), address.getCount(), address.getLastTripDate(), address.getHash(), address.getName(),
				address.getIsPoi(), address.getId());

		return returnedAddress;

	}

	/**
	 * Deletes all rows, favorites included, then inserts the given list.
	 */
	private static List replaceAllAddresses(List history, List unused) {

		final List returnedHistory = history;

		DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteAll();
		DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertList(history);

		return returnedHistory;

	}

	/**
	 * Same count and trim logic as upsertHistory, but it saves with insertAll on the emitted
	 * object, which addAddress passes as the same instance as address.
	 */
	private static HistoryAddress insertAddress(HistoryAddress address, HistoryAddress emitted) {

		final HistoryAddress returnedAddress = emitted;
		final HistoryAddress hashAddress = findByHash(address);

		if (hashAddress != null) {
			address.setCount(hashAddress.getCount() + 1);
		} else {
			trimHistory();
		}

		DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAll(returnedAddress);

		return returnedAddress;

	}

	/**
	 * Method to save an address to the favorites
	 */
	private static HistoryAddress insertFavorite(HistoryAddress address, HistoryAddress unFavoriteAddressToBind) throws IOException {

		final HistoryAddress favoriteAddress = unFavoriteAddressToBind;
		final HistoryAddress hashAddress;
		final List favorites;

		favorites = getFavorites();

		// the limit of favorite addresses was reached
		if (favorites.size() >= 30) {
			throw new IOException("Favorites list limit reached");
		}

		// let's verify if there is an address with the same name exists
		for (final HistoryAddress fAddress : (List<HistoryAddress>) favorites) {

			// The comparison ignores case, so "Home" and "home" clash.
			if (fAddress != null &&
					fAddress.getName() != null &&
					fAddress.getName().equalsIgnoreCase(address.getName())) {
				throw new IOException("Item with the same name exists");
			}

		}

		// let's verify if there is an address with the same address
		for (final HistoryAddress fAddress : (List<HistoryAddress>) favorites) {

			if (fAddress != null && fAddress.isTheSameAddress(address)) {
				throw new IOException("Item with the same address exists");
			}

		}

		// After the list checks pass, a history row with the same hash becomes the favorite. It
		// gets the new name and is rewritten with its own id, count and trip date, so no second
		// row appears.
		hashAddress = findByHash(address);

		if (hashAddress != null) {

			// if item has a name, don't write another name to it
			if (!TextUtils.isEmpty(hashAddress.getName())) {
				throw new IOException("Item with the same name exists");
			}

			hashAddress.setName(favoriteAddress.getName());

			DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAddress(hashAddress.getTitle(), hashAddress.getSubtitle(), hashAddress.getEntranceNumber(), hashAddress.getLat(),
					hashAddress.getLon(), hashAddress.getObtainedFrom(), hashAddress.getCount(), hashAddress.getLastTripDate(), hashAddress.getHash(), hashAddress.getName(),
					hashAddress.getIsPoi(), hashAddress.getId());

			return hashAddress;

		}

		// A brand-new address is written with insertAbort; any IOException thrown above ends the
		// Completable with that error.
		DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAbort(favoriteAddress);

		return favoriteAddress;

	}

	/**
	 * Method to update an address in the favorites
	 */
	private static HistoryAddress updateAddress(HistoryAddress address, Integer sourceId, HistoryAddress tmpAddress) throws IOException {

		// There is no 30-item limit here, and a clash is ignored when the matching favorite has
		// the same id, so an edited favorite can keep its own name or address.
		final HistoryAddress result = tmpAddress;
		final List favorites;

		favorites = getFavorites();

		// let's verify if there is an address with the same name exists
		for (final HistoryAddress fAddress : (List<HistoryAddress>) favorites) {

			if (fAddress != null && fAddress.getName() != null && fAddress.getName().equalsIgnoreCase(address.getName())) {
				if (!fAddress.getId().equals(address.getId())) {
					throw new IOException("Item with the same name exists");
				}
			}

		}

		// let's verify if there is an address with the same address
		for (final HistoryAddress fAddress : (List<HistoryAddress>) favorites) {

			if (fAddress != null && fAddress.isTheSameAddress(address)) {
				if (!fAddress.getId().equals(address.getId())) {
					throw new IOException("Item with the same address exists");
				}
			}

		}

		// With a sourceId, that row is deleted first and then the edited address is written with
		// its own id; without one, only the write happens.
		if (sourceId != null) {
			DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteById(sourceId.intValue());
		}

		DatabaseHolder.getInstance().getDatabase().historyAddressDao().insertAddress(address.getTitle(), address.getSubtitle(), address.getEntranceNumber(), address.getLat(),
				address.getLon(), address.getObtainedFrom(), address.getCount(), address.getLastTripDate(), address.getHash(), address.getName(),
				address.getIsPoi(), address.getId());

		return result;

	}

	/**
	 * Method to save an address to store it in the db
	 */
	public static Completable addAddress(final HistoryAddress address) {

		if (address == null) {
			return Observable.error(new IOException("Address can't be null")).ignoreElements();
		}

		if (TextUtils.isEmpty(address.getTitle())) {
			return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
		}

		// Unlike addToHistory, the name is kept as given.
		return Single.just(address)
				.subscribeOn(IoScheduler.io())
				.observeOn(IoScheduler.io())
				.map(a -> insertAddress(address, a))
				.ignoreElement();

	}

	/**
	 * Method to save an address to the favorites
	 */
	public static Completable saveFavorite(final HistoryAddress address) {

		if (address == null) {
			return Observable.error(new IOException("Address can't be null")).ignoreElements();
		}

		if (TextUtils.isEmpty(address.getTitle())) {
			return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
		}

		// A name is required because favorites are the named rows; insertFavorite may still fail
		// later on limit or duplicates.
		if (TextUtils.isEmpty(address.getName())) {
			return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
		}

		return Single.just(address)
				.subscribeOn(IoScheduler.io())
				.observeOn(IoScheduler.io())
				.map(a -> insertFavorite(address, a))
				.ignoreElement();

	}

	public static List getAllAddresses() {
		return DatabaseHolder.getInstance().getDatabase().historyAddressDao().getAll();
	}

	/**
	 * The text goes unchanged to findBySubtitle on the caller's thread.
	 */
	public static List searchAddresses(String searchRequest) {
		return DatabaseHolder.getInstance().getDatabase().historyAddressDao().findBySubtitle(searchRequest);
	}

	/**
	 * Same checks as saveFavorite; sourceId may be null, and then no row is deleted before the
	 * write.
	 */
	public static Completable editFavorite(final HistoryAddress address, final Integer sourceId) {

		if (address == null) {
			return Observable.error(new IOException("Address can't be null")).ignoreElements();
		}

		if (TextUtils.isEmpty(address.getTitle())) {
			return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
		}

		if (TextUtils.isEmpty(address.getName())) {
			return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
		}

		return Single.just(address)
				.subscribeOn(IoScheduler.io())
				.observeOn(IoScheduler.io())
				.map(a -> updateAddress(address, sourceId, a))
				.ignoreElement();

	}
}
