/*
 * Describes a taxi company with its name, contacts, description, tariffs and icon path prefix, all
 * of which are fixed by the constructor and have no setters.
 */
package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TaxiCompany
{
	/**
	 * Appended to the stored icon prefix to build the full icon path.
	 */
	private static final String ICON_PATH_POSTFIX = "192x192.png";

	@SerializedName("name")
	private String name;

	@SerializedName("phone")
	private String phone;

	@SerializedName("url")
	private String url;

	@SerializedName("email")
	private String email;

	@SerializedName("descr")
	private String description;

	@SerializedName("icons_path")
	private String iconPath;

	@SerializedName("tariffs")
	private String tariffs;

	public TaxiCompany(String name, String phone, String url, String email, String description, String iconPath, String tariffs)
	{
		this.name = name;
		this.phone = phone;
		this.url = url;
		this.email = email;
		this.description = description;
		this.iconPath = iconPath;
		this.tariffs = tariffs;
	}

	public String getDescription()
	{
		return description;
	}

	public String getEmail()
	{
		return email;
	}

	public String getIconPath()
	{
		// For an icons_path of "icons/" this returns "icons/192x192.png". The prefix is joined
		// as-is, with no separator added, and a null prefix returns null.
		if (iconPath != null)
		{
			return iconPath + ICON_PATH_POSTFIX;
		}
		else
		{
			return null;
		}
	}

	public String getName()
	{
		return name;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getTariffs()
	{
		return tariffs;
	}

	public String getUrl()
	{
		return url;
	}
}
