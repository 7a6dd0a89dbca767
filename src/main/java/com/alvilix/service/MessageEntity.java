/*
 * Holds the thirteen columns of a message row as public fields, filled either directly or from a
 * JSON object; in both constructors isread is passed in separately.
 */
package com.alvilix.service;

import org.json.JSONObject;

/**
 * One row of message_list. The JSON form uses the column names as keys.
 */
public class MessageEntity
{
	public int		mid;
	public String	sstuid;
	public String	sname;
	public String	tstuid;
	public String	tname;
	public int		apptype;
	public int		fid;
	public String	title;
	public String	content;
	public int		paramtype;
	public String	param;
	public long		ctime;
	public int		isread;

	public MessageEntity(int mid, String sstuid, String sname, String tstuid, String tname, int apptype, int fid,
			String title, String content, int paramtype, String param, long ctime, int isread)
	{
		this.mid = mid;
		this.sstuid = sstuid;
		this.sname = sname;
		this.tstuid = tstuid;
		this.tname = tname;
		this.apptype = apptype;
		this.fid = fid;
		this.title = title;
		this.content = content;
		this.paramtype = paramtype;
		this.param = param;
		this.ctime = ctime;
		this.isread = isread;
	}

	/**
	 * Missing keys fall back to 0 for numbers and an empty string for text, so a partial object
	 * still yields an entity; isread is never taken from the JSON.
	 */
	public MessageEntity(JSONObject json, int isread)
	{
		this(json.optInt("mid", 0),
			json.optString("sstuid", ""),
			json.optString("sname", ""),
			json.optString("tstuid", ""),
			json.optString("tname", ""),
			json.optInt("apptype", 0),
			json.optInt("fid", 0),
			json.optString("title", ""),
			json.optString("content", ""),
			json.optInt("paramtype", 0),
			json.optString("param", ""),
			json.optLong("ctime", 0),
			isread);
	}
}
