/*
 * Hands Dagger the TaxiCompanyRepository kept by a TaxiCompanyRepositoryHolder: the factory stores
 * the holder once, and get() passes it to the static provideTaxiCompanyRepository, which reads
 * getProvider() and throws NullPointerException rather than returning null.
 */
package app.injection;

import app.company.TaxiCompanyRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TaxiCompanyRepositoryFactory implements Factory {
    private final TaxiCompanyRepositoryHolder component;

    /**
     * The holder is stored as given; a null holder fails only later, when get() calls
     * getProvider() on it.
     */
    public TaxiCompanyRepositoryFactory(TaxiCompanyRepositoryHolder taxiCompanyRepositoryHolder) {
        this.component = taxiCompanyRepositoryHolder;
    }

    public static TaxiCompanyRepositoryFactory create(TaxiCompanyRepositoryHolder taxiCompanyRepositoryHolder) {
        return new TaxiCompanyRepositoryFactory(taxiCompanyRepositoryHolder);
    }

    public static TaxiCompanyRepository provideTaxiCompanyRepository(TaxiCompanyRepositoryHolder taxiCompanyRepositoryHolder) {
        return (TaxiCompanyRepository) Preconditions.checkNotNullFromProvides(taxiCompanyRepositoryHolder.getProvider());
    }

    /**
     * Repeated calls go back to the holder each time; nothing is cached here.
     */
    @Override
    public TaxiCompanyRepository get() {
        return provideTaxiCompanyRepository(this.component);
    }
}
