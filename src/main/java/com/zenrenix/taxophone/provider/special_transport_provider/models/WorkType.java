/*
 * Mutable holder of one work type: its id and name, the default and chosen durations, whether the
 * client may change the duration, and its requirements. The fields carry no serialized names and
 * are set through the setters. @Keep stops shrinking from removing or renaming them.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.List;

/**
 * A special transport work type as WorkTypeDeserializer reads it. duration is the client's chosen
 * number of hours; 0 means not chosen yet, and the default duration applies.
 */
@Keep
public class WorkType
{
	private int id;

	private String name;

	private int defaultDuration;

	/**
	 * Example: with defaultDuration 3 and duration 0, the default 3 hours apply; once the client
	 * picks 5, duration holds 5.
	 */
	private int duration;

	private boolean canChangeDuration;

	private List<Requirement> requirements;

	public int getId() { return id; }

	public void setId(int id) { this.id = id; }

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public int getDefaultDuration() { return defaultDuration; }

	public void setDefaultDuration(int defaultDuration) { this.defaultDuration = defaultDuration; }

	public int getDuration() { return duration; }

	public void setDuration(int duration) { this.duration = duration; }

	public boolean isCanChangeDuration() { return canChangeDuration; }

	public void setCanChangeDuration(boolean canChangeDuration) { this.canChangeDuration = canChangeDuration; }

	/**
	 * Returns the stored list itself, so a caller that changes it changes this work type.
	 */
	public List<Requirement> getRequirements() { return requirements; }

	public void setRequirements(List<Requirement> requirements) { this.requirements = requirements; }
}
