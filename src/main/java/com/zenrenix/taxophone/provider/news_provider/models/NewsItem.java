/*
 * Holds one news entry: header, body, picture link, action flag, read flag, creation and validity
 * dates, version and two identifiers, each with plain getters and setters. getCreateTimeString
 * turns the creation date into a day label. equals compares content fields rather than identifiers
 * alone.
 */
package com.zenrenix.taxophone.provider.news_provider.models;

import android.content.Context;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Keep
public class NewsItem
{
	private Integer id;

	private Long itemId;

	private String header;

	private String body;

	private boolean isAction;

	private String pictureUrl;

	private boolean wasRead;

	private String vtmKey;


	public Integer getId()
	{
		return id;
	}
	public void setId(Integer id)
	{
		this.id = id;
	}

	/**
	 * Header, body and vtmKey start as empty, non-null strings, but itemId stays null, so by the
	 * equals rules a default item equals only itself.
	 */
	public NewsItem()
	{
		header = "";
		body = "";
		wasRead = false;
		vtmKey = "";
	}

	/**
	 * Takes the read flag from the caller and leaves isAction false and pictureUrl, validDate and
	 * version null.
	 */
	public NewsItem(Long itemId, String header, String body, Date createTime, boolean wasRead, String vtmKey)
	{
		this.itemId = itemId;
		this.header = header;
		this.body = body;
		this.createTime = createTime;
		this.wasRead = wasRead;
		this.vtmKey = vtmKey;
	}

	/**
	 * Items built here always start unread. An empty pictureUrl becomes null, so this item and one
	 * with a null link compare equal instead of failing on "" versus null.
	 */
	public NewsItem(Long itemId, String header, String body, Date createTime, String vtmKey, boolean isAction, String pictureUrl, Date validDate, Integer version)
	{
		this.itemId = itemId;
		this.header = header;
		this.body = body;
		this.createTime = createTime;
		this.wasRead = false;
		this.vtmKey = vtmKey;
		this.isAction = isAction;
		if (pictureUrl != null && pictureUrl.equals("")) {
			pictureUrl = null;
		}
		this.pictureUrl = pictureUrl;
		this.validDate = validDate;
		this.version = version;
	}

	public String getVtmKey()
	{
		return vtmKey;
	}
	public void setVtmKey(String vtmKey)
	{
		this.vtmKey = vtmKey;
	}


	public Date createTime;

	public Date validDate;

	/**
	 * Formats createTime and the current time as dd.MM.yy in the default locale and compares the
	 * two strings, so "today" means the same calendar day on the device. An item created earlier
	 * that day gets the news_provider_date_today string, and an older one gets its own dd.MM.yy
	 * text. createTime must be non-null.
	 */
	public String getCreateTimeString(Context c) {
		DateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
		String dateStr = sdf.format(getCreateTime());
		String currentDateStr = sdf.format(new Date());

		if (dateStr.equals(currentDateStr)) {
			return c.getString(R.string.news_provider_date_today);
		}

		return dateStr;
	}

	private Integer version;

	public Long getItemId()
	{
		return itemId;
	}

	public void setItemId(Long itemId)
	{
		this.itemId = itemId;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public Date getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(Date createTime)
	{
		this.createTime = createTime;
	}

	/**
	 * Reads and writes the same wasRead field as isWasRead and setWasRead.
	 */
	public boolean wasItemRead() { return this.wasRead; }

	public void setItemWasRead(boolean wasRead) { this.wasRead = wasRead; }

	public boolean isWasRead() {
		return wasRead;
	}
	public void setWasRead(boolean wasRead) {
		this.wasRead = wasRead;
	}


	@Override
	public String toString() {
		DateFormat sdf = new SimpleDateFormat("dd.MM.yy");
		return "NewsItem{" +
				"itemId=" + itemId +
				", header='" + header + '\'' +
				", wasRead=" + wasRead +
				", createTime=" + (createTime != null ? sdf.format(createTime) : null) +
				'}';
	}

	/**
	 * Ignores id, createTime, validDate and version, so items that differ only in those fields are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		// Fields other than pictureUrl that are null on this item make the whole comparison false;
		// two items without a picture (null pictureUrl) are equal when the rest matches.
		if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
				NewsItem newsItem = (NewsItem) o;
		// a null field other than pictureUrl never counts as equal
		return (itemId != null && itemId.equals(newsItem.getItemId())
				&& header != null && header.equals(newsItem.getHeader())
				&& body != null && body.equals(newsItem.getBody())
				&& wasRead == newsItem.isWasRead()
				&& vtmKey != null && vtmKey.equals(newsItem.getVtmKey())
				&& isAction == newsItem.isAction()
				&& (pictureUrl == null ? newsItem.getPictureUrl() == null : pictureUrl.equals(newsItem.getPictureUrl()))
		);
	}

	public void setAction(boolean action) {
		isAction = action;
	}

	public boolean isAction() {
		return isAction;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String name) {
		this.pictureUrl = name;
	}

	public Date getValidDate() {
		return validDate;
	}

	public Integer getVersion() {
		return version;
	}

	public void setValidDate(Date validDate) {
		this.validDate = validDate;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}
}
