/*
 * Models one order parsed from JSON by Gson, identified by its numeric id, with a text state that
 * drives both the status label and the finished, completed and canceled checks. getStatusString
 * maps a state to a string resource through the application's Resources. Each of the three
 * is-checks tests the current state against a fixed list built by a private helper. The finished
 * states together with the canceled states make up exactly the completed list. Crew info, state
 * and track can be replaced after parsing through setters, while id, duration and source time keep
 * their parsed values.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
public class JaldaToOrder
{
	@SerializedName("order_id")
	@Expose
	private long id;

	@SerializedName("state")
	@Expose
	private String state;

	/**
	 * Holds -1 when the payload carries no duration_minutes, which stays distinct from an explicit
	 * 0.
	 */
	@SerializedName("duration_minutes")
	@Expose
	private int duration = -1;

	@SerializedName("source_time_iso8601")
	@Expose
	private String sourceTime;

	@SerializedName("crew_info")
	@Expose
	private CrewInfo crewInfo;

	/**
	 * Has no Gson annotations and is filled through setTrack.
	 */
	private List<MapGeoPosition> track;

	/**
	 * Maps a server state to a localized label. Unknown states fall to the default new-order
	 * label, as do in_queue, waiting_confirm and new. calc_completed, pay_type_defined and
	 * finished share one label, and aborted and driver_refused share another.
	 */
	public static String getStatusString(String status)
	{
		Resources resources = TaxophoneApplication.instance().getResources();

		int stringResId;

		if (status != null)
		{
			switch (status)
			{
				case "crew_assigned":
					stringResId = R.string.special_transport_work_status_assigned;
					break;
				case "crew_at_place":
					stringResId = R.string.special_transport_work_status_at_place;
					break;
				case "client_inside":
					stringResId = R.string.special_transport_work_status_client_inside;
					break;
				case "calc_completed":
				case "pay_type_defined":
				case "finished":
					stringResId = R.string.special_transport_work_status_client_finished;
					break;
				case "aborted":
				case "driver_refused":
					stringResId = R.string.special_transport_work_status_client_aborted;
					break;
				case "in_queue":
				case "waiting_confirm":
				case "new":
				default:
					stringResId = R.string.special_transport_work_status_new;
			}
		}
		else
		{
			// A null state gets its own message resource rather than the default label used for
			// unknown states.
			stringResId = R.string.sp_trans_new_order_status_msg;
		}

		return resources.getString(stringResId);
	}

	/**
	 * Each call builds a fresh read-only list, so every is-check allocates a new list.
	 */
	private static List<String> orderFinishedStatesList()
	{
		return Collections.unmodifiableList(new ArrayList<String>()
		{{
			add("calc_completed");
			add("pay_type_defined");
			add("finished");
		}});
	}

	private static List<String> orderCompletedStatesList()
	{
		return Collections.unmodifiableList(new ArrayList<String>()
		{{
			add("calc_completed");
			add("pay_type_defined");
			add("finished");
			add("aborted");
			add("driver_refused");
		}});
	}

	private static List<String> orderCanceledStatesList()
	{
		return Collections.unmodifiableList(new ArrayList<String>()
		{{
			add("aborted");
			add("driver_refused");
		}});
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		JaldaToOrder that = (JaldaToOrder) o;
		// Two orders are equal when their ids match, whatever their state, crew or track. hashCode
		// uses the same id, which keeps the two consistent for sets and maps.
		return id == that.id;
	}

	public CrewInfo getCrewInfo()
	{
		return crewInfo;
	}

	public int getDuration()
	{
		return duration;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(id);
	}

	public long getId()
	{
		return id;
	}

	public String getSourceTime()
	{
		return sourceTime;
	}

	public String getState()
	{
		return state;
	}

	public MapGeoPosition[] getTrack()
	{
		// Copies the list into a new array on each call. A null list stays null, and an empty list
		// gives a zero-length array.
		return track == null ? null : track.toArray(new MapGeoPosition[0]);
	}

	public boolean hasIndividualDuration()
	{
		// Any non-zero value counts, so the -1 default also reports true.
		return duration != 0;
	}

	public boolean isOrderCanceled()
	{
		// A null or empty state is rejected first, so an order with no state is neither canceled,
		// completed nor finished.
		return !TextUtils.isEmpty(state) && orderCanceledStatesList().contains(state);
	}

	public boolean isOrderCompleted()
	{
		return !TextUtils.isEmpty(state) && orderCompletedStatesList().contains(state);
	}

	public boolean isOrderFinished()
	{
		return !TextUtils.isEmpty(state) && orderFinishedStatesList().contains(state);
	}

	public void setCrewInfo(CrewInfo crewInfo)
	{
		this.crewInfo = crewInfo;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public void setTrack(List<MapGeoPosition> track)
	{
		this.track = track;
	}
}
