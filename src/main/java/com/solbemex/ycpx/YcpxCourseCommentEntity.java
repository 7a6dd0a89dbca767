/*
 * Holds one comment from a course discussion. CreateFromJson builds it from a server JSON item and
 * returns null when the required id key is missing; every other key defaults to "". The
 * no-argument constructor sets only id, leaving the other strings null until they are filled.
 */
package com.solbemex.ycpx;

import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseCommentEntity {
	public String id;
	public String lessonid;
	public String stuid;
	public String content;
	public String stuname;
	public String time;
	
	public YcpxCourseCommentEntity()
	{
		this.id = "";
	}
	
	public static YcpxCourseCommentEntity CreateFromJson(int type, JSONObject object)
	{
		YcpxCourseCommentEntity entity = new YcpxCourseCommentEntity();
		try
		{
			entity.id = object.getString("id");
			entity.lessonid = object.optString("couid", "");
			entity.stuid = object.optString("stuid", "");
			entity.content = object.optString("plnr", "");
			entity.stuname = object.optString("stuname", "");
			entity.time = object.optString("plsj", "");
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
}
