/*
 * Holds one entry of a bundle history: id, ISO 8601 start and finish strings, addresses,
 * requirements, duration, comment, bundle type and departure time zone. The fields have no
 * serialization names and are set one at a time through setters. The time getters parse the stored
 * strings with DateUtils2.parseIsoDateTime on each call, while the Str getters return the raw
 * text.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.Calendar;
import java.util.List;

import app.util3.DateUtils2;

@Keep
public class RenviLorItem
{
	private long id;

	/**
	 * Stored as text. getStartTime and getEndTime turn these into Calendar values.
	 */
	private String startTimeIso8601Str;

	private String finishTimeIso8601Str;

	private List<AddressAfterCreating> addresses;
	private List<Requirement> requirements;

	private int duration;

	private String comment;

	private WorkType orderBundleType;

	private TaxophoneTimeZone departureTimezone;

	/**
	 * Returns the first address, or null when the list is null or empty.
	 */
	public AddressAfterCreating getAddress()
	{
		return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
	}

	public List<AddressAfterCreating> getAddresses()
	{
		return addresses;
	}

	public String getComment()
	{
		return comment;
	}

	public TaxophoneTimeZone getDepartureTimezone()
	{
		return departureTimezone;
	}

	public int getDuration()
	{
		return duration;
	}

	/**
	 * Parses finishTimeIso8601Str again on every call rather than caching a result.
	 */
	public Calendar getEndTime()
	{
		return DateUtils2.parseIsoDateTime(finishTimeIso8601Str);
	}

	public String getFinishTimeIso8601Str()
	{
		return finishTimeIso8601Str;
	}

	public long getId()
	{
		return id;
	}

	public WorkType getOrderBundleType()
	{
		return orderBundleType;
	}

	public List<Requirement> getRequirements()
	{
		return requirements;
	}

	/**
	 * Parses startTimeIso8601Str again on every call, in the same way as getEndTime.
	 */
	public Calendar getStartTime()
	{
		return DateUtils2.parseIsoDateTime(startTimeIso8601Str);
	}

	public String getStartTimeIso8601Str()
	{
		return startTimeIso8601Str;
	}

	public void setAddresses(List<AddressAfterCreating> addresses)
	{
		this.addresses = addresses;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setDepartureTimezone(TaxophoneTimeZone departureTimezone)
	{
		this.departureTimezone = departureTimezone;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setFinishTimeIso8601Str(String finishTimeIso8601Str)
	{
		this.finishTimeIso8601Str = finishTimeIso8601Str;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setOrderBundleType(WorkType orderBundleType)
	{
		this.orderBundleType = orderBundleType;
	}

	public void setRequirements(List<Requirement> requirements)
	{
		this.requirements = requirements;
	}

	public void setStartTimeIso8601Str(String startTimeIso8601Str)
	{
		this.startTimeIso8601Str = startTimeIso8601Str;
	}
}
