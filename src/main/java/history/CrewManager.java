/*
 * Static helpers over the saved-address history. Deletion by id goes straight to the database DAO,
 * and clearing subscribes to the SavedAddresses stream. getSavedTimestamp reads the first history
 * entry, and isSameAddressList compares two lists by address hash.
 */
package history;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.database.DatabaseHolder;
import savedaddresses.SavedAddresses;

/**
 * The saved-address history's housekeeping: removing, clearing, its latest trip time, and the
 * comparison of the saved favourites with the client's favourites from the server.
 */
public abstract class CrewManager {

    public static void removeAddressById(long addressId) {
        DatabaseHolder.getInstance().getDatabase().historyAddressDao().deleteById(addressId);
    }

    /**
     * Runs the history clearing on the io scheduler without waiting for it.
     */
    public static void clearHistory() {
        SavedAddresses.clearHistory().subscribe();
    }

    /**
     * Time of the latest trip in the history (newest first), or 0 when the history is empty.
     */
    public static long getSavedTimestamp() {
        List history = SavedAddresses.getHistory();
        // An entry without a trip date also gives 0, so callers cannot tell it from an empty
        // history.
        if (history.isEmpty() || ((HistoryAddress) history.get(0)).getLastTripDate() == null) {
            return 0L;
        }
        return ((HistoryAddress) history.get(0)).getLastTripDate().getTime();
    }

    /**
     * True when the saved addresses and the client's favourites name the same places: as many of
     * each, and every favourite's hash (of its title and subtitle) among the saved ones.
     */
    public static boolean isSameAddressList(List savedAddresses, List favourites) {
        if (savedAddresses == null || favourites == null || savedAddresses.size() != favourites.size()) {
            // Reached on null or unequal sizes: true only when both are null. Null with [], or [a]
            // with [a, b], gives false.
            return savedAddresses == favourites;
        }
        Set<String> savedHashes = new HashSet<>();
        for (Object address : savedAddresses) {
            savedHashes.add(((HistoryAddress) address).getHash());
        }
        // This checks membership only. Saved [A, B] against favourites [A, A] passes, since both
        // sizes are 2 and A is in the saved set.
        for (Object favourite : favourites) {
            // Wrapping the favourite in a HistoryAddress computes its hash the same way as for the
            // saved entries.
            if (!savedHashes.contains(new HistoryAddress((ClientInfo.Favourite) favourite).getHash())) {
                return false;
            }
        }
        return true;
    }
}
