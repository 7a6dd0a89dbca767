package com.alvilix.service;

import org.json.JSONObject;

/**
 * One row of notify_list (an announcement). The JSON form uses the column names as keys.
 */
public class NotifyEntity
{
	public int		nid;
	public String	title;
	public String	pubdate;
	public String	type;
	public String	pubcorpname;
	public int		isread;

	public NotifyEntity(int nid, String title, String pubdate, String type, String pubcorpname, int isread)
	{
		this.nid = nid;
		this.title = title;
		this.pubdate = pubdate;
		this.type = type;
		this.pubcorpname = pubcorpname;
		this.isread = isread;
	}

	public NotifyEntity(JSONObject json, int isread)
	{
		this(json.optInt("nid", 0),
			json.optString("title", ""),
			json.optString("pubdate", ""),
			json.optString("type", ""),
			json.optString("pubcorpname", ""),
			isread);
	}
}
