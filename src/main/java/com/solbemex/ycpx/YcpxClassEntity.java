package com.solbemex.ycpx;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One training class of the student (xt wdbj_bjlb), passed between screens under "class".
 */
public class YcpxClassEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String classid;
	public String classname;
	public String zymc;
	public String startdate;
	public String enddate;
	public String picurl;

	/**
	 * A placeholder for a class known only by id and name; the other fields are empty so that the
	 * header shows no "null".
	 */
	public YcpxClassEntity(String classid, String classname)
	{
		this.classid = classid;
		this.classname = classname;
		this.zymc = "";
		this.startdate = "";
		this.enddate = "";
		this.picurl = "";
	}

	/**
	 * classid is required; null is returned when it is missing. The other keys default to "".
	 */
	public static YcpxClassEntity CreateFromJson(int mode, JSONObject object)
	{
		try
		{
			YcpxClassEntity entity = new YcpxClassEntity(object.getString("classid"),
					object.optString("classname", ""));
			entity.zymc = object.optString("zymc", "");
			entity.startdate = object.optString("startdate", "");
			entity.enddate = object.optString("enddate", "");
			entity.picurl = object.optString("picurl", "");
			return entity;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
