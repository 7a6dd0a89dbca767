/*
 * Holds one course as sent by the server, built by CreateFromJson or by the three-argument
 * constructor. It is Serializable so the comment fragment can receive it in its arguments Bundle.
 * Its classid and lessonid are what the comment requests send as classid and couid.
 */
package com.solbemex.ycpx;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseEntity implements Serializable   {

	private static final long serialVersionUID = 1L;
	
	public String coucateid;
	public String classid;
	public String lessonid;
	public String lessonname;
	public String coucatename;
	public String couprofile;
	public String coupicurl;		
	public String uplinetime;	 
	
	public int couwarenum;	 
	public int coulength;
	public int kcdzcs;
	public int kcsccs;	 
	public int ispublish;	 
	public int kcdbcs;
	public int kcxh;	 
	public int sfsc;	 
	public int sfdz;	 
	public int pjtype;
	
	public String vodserver;
	
	/**
	 * Sets only coucateid, classid, lessonid, lessonname and vodserver to ""; the other strings
	 * stay null and the ints stay 0 until a caller fills them.
	 */
	public YcpxCourseEntity()
	{
		this.coucateid = "";
		this.classid = "";
		this.lessonid = "";
		this.lessonname = "";
		this.vodserver = "";
	}
	
	/**
	 * Returns null when couid is missing or when any numeric field is not a whole number, either
	 * as text or as a JSON value. For example, "12" gives 12, but "1.5" fails parseInt and yields
	 * null. ispublish is never read here, so it stays 0, and pjtype is fixed at 2.
	 */
	public static YcpxCourseEntity CreateFromJson(JSONObject object)
	{
		YcpxCourseEntity course = new YcpxCourseEntity();
		try
		{
			course.classid = object.optString("classid", "");
			course.coucateid = object.optString("coucateid", "");
			course.lessonid = object.getString("couid");
			course.lessonname = object.optString("couname", "");
			course.coucatename =  object.optString("coucatename", "");
			course.couprofile =  object.optString("couprofile", "");
			course.coupicurl =  object.optString("coupicurl", "");
			course.uplinetime =  object.optString("uplinetime", "");
			
			course.couwarenum = Integer.parseInt(object.optString("couwarenum", "0"));
			course.coulength = Integer.parseInt(object.optString("coulength", "0"));
			course.kcdzcs = Integer.parseInt(object.optString("kcdzcs", "0"));
			course.kcsccs = Integer.parseInt(object.optString("kcsccs", "0"));
			course.kcdbcs = Integer.parseInt(object.optString("kcdbcs", "0"));
			course.kcxh = Integer.parseInt(object.optString("kcxh", "0"));
			course.sfsc = Integer.parseInt(object.optString("sfsc", "0"));
			course.sfdz = Integer.parseInt(object.optString("sfdz", "0"));
			course.pjtype = 2;
			
			// vodserver is filled from the dburl key.
			course.vodserver =  object.optString("dburl", "");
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
		
		return course;
	}
	
	/**
	 * Leaves classid null, unlike the no-argument constructor, while every other field is set from
	 * the arguments or to a default.
	 */
	public YcpxCourseEntity(String coucateid, String lessonid ,String lessonname)
	{
		this.coucateid = coucateid;
		this.lessonid = lessonid;
		this.lessonname = lessonname;
		
		this.coucatename = "";
		this.couprofile = "";
		this.coupicurl = "";
		this.uplinetime = "";
		
		this.couwarenum = 0;
		this.coulength = 0;
		this.kcdzcs = 0;
		this.kcsccs = 0;
		this.ispublish = 0;
		this.kcdbcs = 0;
		this.kcxh = 0;
		this.sfsc = 0;
		this.sfdz = 0;
		this.pjtype = 2;
		
		this.vodserver = "";
	}
}
