/*
 * Describes one vehicle parsed from JSON by Gson: availability, crew group, crew, car and driver
 * ids, car details, driver name and a time window. All fields are read through getters, and there
 * are no setters.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class VehicleItem
{
	@SerializedName("available")
	private boolean available;

	@SerializedName("crew_group_id")
	private int crewGroupId;

	@SerializedName("crew_id")
	private long crewId;

	@SerializedName("car_id")
	private long carId;

	@SerializedName("driver_id")
	private long driverId;

	@SerializedName("car_mark")
	private String carMark;

	@SerializedName("car_model")
	private String carModel;

	@SerializedName("car_color")
	private String carColor;

	@SerializedName("car_number")
	private String carNumber;

	/**
	 * The start and finish times are kept as raw ISO 8601 text, and no parsing happens in this
	 * class.
	 */
	@SerializedName("start_time_iso8601")
	private String startTime;

	@SerializedName("finish_time_iso8601")
	private String finishTime;

	/**
	 * Bound to driver_name. The getter keeps the field's spelling, getDriveName.
	 */
	@SerializedName("driver_name")
	private String driveName;

	public String getCarColor()
	{
		return carColor;
	}

	public long getCarId()
	{
		return carId;
	}

	public String getCarMark()
	{
		return carMark;
	}

	public String getCarModel()
	{
		return carModel;
	}

	public String getCarNumber()
	{
		return carNumber;
	}

	public int getCrewGroupId()
	{
		return crewGroupId;
	}

	public long getCrewId()
	{
		return crewId;
	}

	public String getDriveName()
	{
		return driveName;
	}

	public long getDriverId()
	{
		return driverId;
	}

	public String getFinishTime()
	{
		return finishTime;
	}

	public String getStartTime()
	{
		return startTime;
	}

	/**
	 * Package-private, so availability can only be read from within this models package.
	 */
	boolean isAvailable()
	{
		return available;
	}
}
