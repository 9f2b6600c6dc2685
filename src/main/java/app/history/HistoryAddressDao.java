/*
 * Declares the operations on stored past-trip addresses: several insert forms, deletes by entity,
 * by id or of all rows, lookups by hash, id or subtitle, and queries that split rows into named
 * and unnamed.
 */
package app.history;

import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;

import java.util.Date;
import java.util.List;

/**
 * The addresses of past trips kept in the local database (table HistoryAddresses).
 */
public interface HistoryAddressDao {

    void insertAll(HistoryAddress... addresses);

    void insertAbort(HistoryAddress address);

    void insertList(List<HistoryAddress> addresses);

    void deleteAddress(HistoryAddress address);

    /**
     * Takes every column as a separate argument instead of a HistoryAddress; isPoi is passed as an
     * int.
     */
    void insertAddress(String title, String subtitle, String entranceNumber, double lat, double lon,
                       String obtainedFrom, int count, Date lastTripDate, String hash, String name,
                       int isPoi, int id);

    void clearAllNames();

    void clearNameById(long id);

    List<HistoryAddress> getUnnamedAddresses();

    List<HistoryAddress> findBySubtitle(String subtitle);

    List<HistoryAddress> getNamedAddresses();

    /**
     * Returns a single address, unlike findBySubtitle, which returns a list.
     */
    HistoryAddress findByHash(String hash);

    List<HistoryAddress> getRecentAndUnnamedAddresses();

    HistoryAddress findById(long id);

    List<HistoryAddress> getAll();

    void deleteAll();

    void deleteById(long id);
}
