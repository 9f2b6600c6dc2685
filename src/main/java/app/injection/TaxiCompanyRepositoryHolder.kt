/*
 * Wraps one TaxiCompanyRepository so it can be passed around and shared as a single object.
 */
package app.injection

import app.company.TaxiCompanyRepository

class TaxiCompanyRepositoryHolder(val provider: TaxiCompanyRepository)
