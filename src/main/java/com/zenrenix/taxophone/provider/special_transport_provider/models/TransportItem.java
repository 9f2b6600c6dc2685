/*
 * Holds one transport slot: a crew type with an optional crew, start and finish times and a
 * boolean status, compared by value through equals.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.Date;

@Keep
public class TransportItem
{
	public static final boolean SUCCESS = true;
	public Date finishTime;
	public Date startTime;
	public CrewInfo crewInfo;
	public CrewType crewType;
	public boolean status;

	public TransportItem(CrewType crewType)
	{
		this.crewType = crewType;
	}

	TransportItem(CrewType crewType, CrewInfo crewInfo, Date startTime, Date finishTime, boolean status)
	{
		this.crewType = crewType;
		this.status = status;
		this.crewInfo = crewInfo;
		this.startTime = startTime;
		this.finishTime = finishTime;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		TransportItem that = (TransportItem) o;

		// A missing crew type on either side makes two distinct instances unequal, even when both
		// lack one.
		if (crewType == null || that.crewType == null)
		{
			return false;
		}

		boolean statusEqual = status == that.status;

		boolean startTimeEqual;

		// Times match when both are null or both are equal. One null and one set makes them
		// differ.
		if (startTime != null && that.startTime != null)
			startTimeEqual = startTime.equals(that.startTime);
		else
			startTimeEqual = (startTime == null) && (that.startTime == null);

		boolean finishTimeEqual;

		if (finishTime != null && that.finishTime != null)
			finishTimeEqual = finishTime.equals(that.finishTime);
		else
			finishTimeEqual = (finishTime == null) && (that.finishTime == null);

		// Crew types are compared by id only. For example, two items with the same crew type id,
		// status true and both times null are equal.
		return crewType.getCrewTypeId().equals(that.crewType.getCrewTypeId())
				&& statusEqual
				&& startTimeEqual
				&& finishTimeEqual;

	}

}
