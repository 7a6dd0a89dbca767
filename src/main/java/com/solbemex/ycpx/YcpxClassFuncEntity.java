/*
 * Describes one function-menu entry from a template, with a name, a function kind, an image, a url
 * and a title, and can launch that entry. CreateFromJson returns null if any of the five keys is
 * missing. startFunction handles only the "html5" kind: it fills the class id and name into the
 * url and opens BaseWebViewActivity with the result.
 */
package com.solbemex.ycpx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solbemex.common.BaseWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class YcpxClassFuncEntity {
	public String name;
	public String function;
	public String image;
	public String url;
	public String title;

	public YcpxClassFuncEntity()
	{
	}

	/**
	 * getString throws on a missing key, so a partial object gives null rather than a half-filled
	 * entry.
	 */
	public static YcpxClassFuncEntity CreateFromJson(
			JSONObject json)
	{
		YcpxClassFuncEntity entity = new YcpxClassFuncEntity();
		try {
			entity.name = json.getString("name");
			entity.function = json.getString("function");
			entity.image = json.getString("image");
			entity.url = json.getString("url");
			entity.title = json.getString("title");
			return entity;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false and does nothing for any kind other than "html5", compared ignoring case. For
	 * example, page?id={classid}&n={classname} with class id 7 and name A becomes page?id=7&n=A,
	 * and every occurrence of each placeholder is replaced.
	 */
	public boolean startFunction(Context context, YcpxClassEntity entity) {
		if (this.function.equalsIgnoreCase("html5")) {
			String strurl = this.url;
			strurl = strurl.replace("{classid}", entity.classid);
			strurl = strurl.replace("{classname}", entity.classname);

			Intent intent = new Intent();
			intent.setClass(context, BaseWebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", this.title);
			bundle.putString("url", strurl);
			intent.putExtras(bundle);
			context.startActivity(intent);
			return true;
		}
		return false;
	}

	public YcpxClassFuncEntity(YcpxClassFuncEntity entity) {
		this.name = entity.name;
		this.function = entity.function;
		this.image = entity.image;
		this.url = entity.url;
		this.title = entity.title;
	}

	/**
	 * The parameter order differs from the field order: title comes before image and url.
	 */
	public YcpxClassFuncEntity(String name, String function, String title, String image, String url) {
		this.name = name;
		this.function = function;
		this.image = image;
		this.title = title;
		this.url = url;
	}
}
