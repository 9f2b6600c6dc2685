/*
 * Holds the current taxi company and publishes it through an RxJava BehaviorSubject, which replays
 * the latest value to each new subscriber. The constructor seeds both from CacheProvider's current
 * company, and setTaxiCompany updates both. The cache lookup and save methods leave the held value
 * alone.
 */
package company;

import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.storage.CacheProvider;

import io.reactivex.subjects.BehaviorSubject;

public class TaxiCompanyHolder {
    private TaxiCompanyTimestamped taxiCompany;
    /**
     * Null is never pushed, so setting null clears only the field and subscribers keep seeing the
     * previous company.
     */
    private final BehaviorSubject store = BehaviorSubject.create();

    public TaxiCompanyHolder() {
        TaxiCompanyTimestamped temporaryCompany = CacheProvider.getInstance().currentTaxiCompany();
        taxiCompany = temporaryCompany;
        if (temporaryCompany != null) {
            store.onNext(temporaryCompany);
        }

    }

    public static void saveTaxiCompany(TaxiCompanyTimestamped taxiCompany, String folder) {
        CacheProvider.getInstance().saveTaxiCompany(taxiCompany, folder);
    }

    public BehaviorSubject getStore() {
        return store;
    }

    public TaxiCompanyTimestamped getTaxiCompany() {
        return taxiCompany;
    }

    /**
     * Находит Taxi company
     */
    public TaxiCompanyTimestamped findTaxiCompany(VtmInfo vtmInfo) {
        if (vtmInfo != null) {
            return CacheProvider.getInstance().loadTaxiCompany(vtmInfo.getKey());
        } else return null;
    }

    public void setTaxiCompany(TaxiCompanyTimestamped taxiCompany) {
        this.taxiCompany = taxiCompany;

        if (taxiCompany != null) {
            store.onNext(taxiCompany);
        }
    }

}
