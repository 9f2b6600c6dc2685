/*
 * Holds a company's chat links for each messenger, parsed from JSON by Gson. Mail and phone have
 * no serialized names and are set through setters.
 */
package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Keep
public class ChatsLinks
{
	@Expose
	@SerializedName("facebook")
	private String facebookChat;

	@Expose
	@SerializedName("ok")
	private String okChat;

	@Expose
	@SerializedName("vk")
	private String vkChat;

	@Expose
	@SerializedName("viber")
	private String viberChat;

	@Expose
	@SerializedName("telegram")
	private String telegramChat;

	@Expose
	@SerializedName("whats_app")
	private String whatsAppChat;

	@Expose
	@SerializedName("instagram")
	private String instagramChat;

	/**
	 * Has no Gson annotations and is filled through setMail, as phone is through setPhone.
	 */
	private String mail;

	private String phone;

	public String getFacebookChat()
	{
		return facebookChat;
	}

	public String getInstagramChat()
	{
		return instagramChat;
	}

	public String getMail()
	{
		return mail;
	}

	public String getOkChat()
	{
		return okChat;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getTelegramChat()
	{
		return telegramChat;
	}

	public String getViberChat()
	{
		return viberChat;
	}

	public String getVkChat()
	{
		return vkChat;
	}

	public String getWhatsAppChat()
	{
		return whatsAppChat;
	}

	/**
	 * True when all seven chat links are null or empty. Mail and phone are not checked, so an
	 * object with only a phone still counts as empty.
	 */
	public boolean isEmpty()
	{
		return (viberChat == null || viberChat.isEmpty()) &&
				(whatsAppChat == null || whatsAppChat.isEmpty()) &&
				(telegramChat == null || telegramChat.isEmpty()) &&
				(vkChat == null || vkChat.isEmpty()) &&
				(instagramChat == null || instagramChat.isEmpty()) &&
				(facebookChat == null || facebookChat.isEmpty()) &&
				(okChat == null || okChat.isEmpty());
	}

	public void setMail(String mail)
	{
		this.mail = mail;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}
}
