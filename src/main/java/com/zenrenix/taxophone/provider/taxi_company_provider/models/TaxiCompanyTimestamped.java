/*
 * Pairs a TaxiCompany with a timestamp as CacheableData. The company can be replaced later, but
 * the timestamp stays as the constructor set it.
 */
package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

@Keep
public class TaxiCompanyTimestamped extends CacheableData
{
	/**
	 * Final, so replacing the company keeps the original timestamp.
	 */
	private final long timestamp;

	private TaxiCompany taxiCompany;

	public TaxiCompanyTimestamped(long timestamp, TaxiCompany taxiCompany)
	{
		this.timestamp = timestamp;
		this.taxiCompany = taxiCompany;
	}

	public TaxiCompany getTaxiCompany()
	{
		return taxiCompany;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTaxiCompany(TaxiCompany taxiCompany)
	{
		this.taxiCompany = taxiCompany;
	}
}
