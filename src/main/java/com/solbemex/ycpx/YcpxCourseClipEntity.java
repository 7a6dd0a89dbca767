/*
 * Models one courseware item of a course, built from a server JSON object, from a PlayerEntity, or
 * from an id, name and type given directly. The constructors and factories default the fields they
 * do not fill: strings to "" and ints to 0. The int type field holds an internal media code.
 * getMediaType turns the server's wjlx code into that internal code, and getTypeString and
 * getTypeNameString turn the internal code into a tag or a display label. Being Serializable, an
 * instance can be put into a Bundle or Intent.
 */
package com.solbemex.ycpx;

import com.alvilix.player.PlayerEntity;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseClipEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String couwareid;
	public String couwarename;
	public int type;
	public String picurl;
	public String zjjs;
	public int xxjd;
	public int kjsc;
	public int couwarelen;
	public int xxcs;
	public int xxsc;
	public int sfks;
	
	public String academyid;
	public String jobid;
	public String fromid;
	public String hgscore;
	public String proid;
	public String bk;
	public String rybs;
	public String params;
	
	public YcpxCourseClipEntity()
	{
		this.couwareid = "";
		this.couwarename = "";
		this.type = 0;
		this.picurl  = "";
		this.zjjs  = "";
		this.xxjd = 0;
		this.kjsc = 0;
		this.couwarelen = 0;
		this.xxcs = 0;
		this.xxsc = 0;
		this.sfks = 0;
		this.academyid = "";
		this.jobid = "";
		this.fromid = "";
		this.hgscore = "";
		this.proid = "";
		this.bk = "";
		this.rybs = "";
		this.params = "";
	}
	
	/**
	 * Translates the server's wjlx code into the internal code that getTypeString reads. The
	 * mapping is not the identity: 2 becomes 1 (VIDEO), 3 stays 3 (DOC), 4 becomes 5 (WEB), 5
	 * becomes 4 (IMAGE), and any other value, including 1, becomes 0 (UNKNOWN).
	 */
	public static int getMediaType(int wjlx)
	{
		int ret = 0;
		
		if(wjlx == 2)
			ret = 1;
		else if(wjlx == 3)
			ret = 3;
		else if(wjlx == 4)
			ret = 5;
		else if(wjlx == 5)
			ret = 4;
		else
			ret = 0;
		
		return ret;
	}
	
	/**
	 * Returns null rather than a partial entity when parsing fails. couwareid, couwarename, xxcs
	 * and xxsc are required, because getString and getInt throw JSONException when the key is
	 * absent; every other key falls back to "" or 0.
	 */
	public static YcpxCourseClipEntity CreateFromJson(JSONObject object)
	{
		YcpxCourseClipEntity entity = new YcpxCourseClipEntity();
		
		try
		{
			entity.couwareid = object.getString("couwareid");
			entity.couwarename = object.getString("couwarename");
			entity.picurl = object.optString("picurl", "");
			entity.zjjs = object.optString("zjjs", "");
			entity.kjsc = object.optInt("kjsc", 0);
			// xxjd is read as text and then parsed, so it may arrive as a JSON number or a numeric
			// string. Text such as "abc" throws NumberFormatException, which the general catch
			// below turns into a null result.
			entity.xxjd = Integer.parseInt(object.optString("xxjd", "0"));
			entity.xxcs = object.getInt("xxcs");
			entity.xxsc = object.getInt("xxsc");
			entity.sfks = object.optInt("sfks", 0);
			entity.couwarelen = object.optInt("couwarelen", 0);
			entity.type = getMediaType(object.optInt("wjlx", 0));
			
			entity.academyid = object.optString("academyid", "");
			entity.jobid = object.optString("jobid", "");
			entity.fromid = object.optString("fromid", "");
			entity.hgscore = object.optString("hgscore", "");
			entity.bk = object.optString("bk", "");
			entity.proid = object.optString("proid", ""); 
			entity.rybs = object.optString("rybs", ""); 
			// params is filled from the defparam key, not from a key named params.
			entity.params = object.optString("defparam", ""); 
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return entity;
	}
	
	/**
	 * Copies only the id and name from the player entity and zeroes the numeric fields. The string
	 * fields come from the player's external map under its own key names: fenyuanid feeds
	 * academyid and fromcenter feeds fromid. Absent or null values, and a missing map, all give
	 * "". Each value present in the map must be a String, since it is cast directly.
	 */
	public static YcpxCourseClipEntity CreateFromPlayerEntity(PlayerEntity playerEntity)
	{
		YcpxCourseClipEntity entity = new YcpxCourseClipEntity();
		
		entity.couwareid = playerEntity.courseid;
		entity.couwarename = playerEntity.name;

		entity.picurl  = "";
		entity.zjjs  = "";
		entity.type  = 0;
		entity.xxjd = 0;
		entity.kjsc = 0;
		entity.xxcs = 0;
		entity.xxsc = 0;
		entity.sfks = 0;
		entity.couwarelen = 0;
		
		HashMap<String, Object> external = playerEntity.external;
		if(external != null)
		{
			entity.academyid = (String) external.get("fenyuanid"); 
			entity.jobid = (String) playerEntity.external.get("jobid"); 
			entity.fromid = (String) playerEntity.external.get("fromcenter"); 
			entity.hgscore = (String) playerEntity.external.get("hgscore"); 
			entity.proid = (String) playerEntity.external.get("proid"); 
			entity.bk = (String) playerEntity.external.get("bk"); 
			entity.rybs = (String) playerEntity.external.get("rybs");
			entity.params = (String) playerEntity.external.get("params");
			
			if(entity.academyid == null)
				entity.academyid = "";
			if(entity.jobid == null)
				entity.jobid = "";
			if(entity.fromid == null)
				entity.fromid = "";
			if(entity.hgscore == null)
				entity.hgscore = "";
			if(entity.proid == null)
				entity.proid = "";
			if(entity.bk == null)
				entity.bk = "";
			if(entity.rybs == null)
				entity.rybs = "";
			if(entity.params == null)
				entity.params = "";
		}
		else
		{
			entity.academyid = ""; 
			entity.jobid = ""; 
			entity.fromid = ""; 
			entity.hgscore = ""; 
			entity.proid = ""; 
			entity.bk = ""; 
			entity.rybs = "";
			entity.params = "";
		}
		
		return entity;
	}
	
	/**
	 * type is taken as an internal code here, so a server wjlx value must first pass through
	 * getMediaType.
	 */
	public YcpxCourseClipEntity(String clipid, String clipname, int type)
	{
		this.couwareid = clipid;
		this.couwarename = clipname;
		this.type = type;

		this.picurl  = "";
		this.zjjs  = "";
		this.xxjd = 0;
		this.kjsc = 0;
		this.couwarelen = 0;
		this.xxcs = 0;
		this.xxsc = 0;
		this.sfks = 0;
		this.academyid = "";
		this.jobid = "";
		this.fromid = "";
		this.hgscore = "";
		this.proid = "";
		this.bk = "";
		this.rybs = "";
		this.params = "";
	}
	
	/**
	 * Tag for an internal type code; for example, wjlx 4 goes through getMediaType to 5 and comes
	 * out here as WEB.
	 */
	public static String getTypeString(int type)
	{
		String typeString = "UNKNOWN";
		if(type == 1)
			typeString = "VIDEO";
		else if(type == 2)
			typeString = "AUDIO";
		else if(type == 4)
			typeString = "IMAGE";
		else if(type == 3)
			typeString = "DOC";
		else if(type == 5)
			typeString = "WEB";

		return typeString;
	}
	
	/**
	 * Uses the same code set as getTypeString but yields a display label, with the generic
	 * other-courseware label for every unlisted code.
	 */
	public static String getTypeNameString(int type)
	{
		String typeString = "其他课件";
		if(type == 1)
			typeString = "视频课件";
		else if(type == 2)
			typeString = "音频课件";
		else if(type == 4)
			typeString = "图片课件";
		else if(type == 3)
			typeString = "文档课件";
		else if(type == 5)
			typeString = "WEB课件";

		return typeString;
	}
	
	/**
	 * Maps a separate numeric code set onto only VIDEO, IMAGE and DOC; every unlisted code yields
	 * UNKNOWN, and it never returns AUDIO or WEB.
	 */
	public static String getTypeStringOld(int type)
	{
		String typeString = "UNKNOWN";
		if(type == 32 || type == 325 || type == 327 || type == 337 || type == 332)
			typeString = "VIDEO";
		else if(type == 335)
			typeString = "IMAGE";
		else if(type == 329 || type == 330 || type == 339 || type == 340)
			typeString = "DOC";

		return typeString;
	}
}
