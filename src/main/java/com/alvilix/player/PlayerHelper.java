/*
 * Fetches playback details for a course file and opens the matching player screen. The instance
 * `Open` refuses to start while its shared `request` is busy. When class and lesson ids are given
 * it builds learning-log parameters, then sends a GET to the resource server with the course and
 * file ids. The response listener checks that the file is ready, builds a `PlayerEntity` and hands
 * it to the static `Open`. That method picks the activity from `entity.type` and starts it with
 * the entity in the extras.
 */
package com.alvilix.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginEntity;
import com.solbemex.ycpx.YcpxCourseDetailActivity;
import com.solbemex.ycpx.YcpxCourseEntity;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestResult;

import java.util.HashMap;

import org.json.JSONObject;

public class PlayerHelper {
	public boolean Open(final Context context, final String classid, final String lessonid, 
			final String courseid, String name, final String fileid, 
			String title, String summary, String optional, String external, String scene, String classtype) {
		// The single `request` field serves every call, so a second call while one is in flight
		// only shows a busy toast and returns false.
		if(request.isRequesting()) {
			Toast.makeText(context, "网络繁忙，请稍后再试！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		BaseApplication app = BaseApplication.getInstance();
		LoginEntity entity = app.getLoginEntity();

		HashMap params;
        if(classid != null && classid != "" && lessonid != null && lessonid != "") {
            if(title != null){
                // Strips runs of the listed ASCII and full-width punctuation, spaces and newlines
                // from the title before it goes into the learning-log parameters.
                String regEx="[\n`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]+";
                title = title.replaceAll(regEx, "");
            }
	        // The listener captures `params`; it stays null when the class or lesson id is
	        // missing, and the entity then carries no log parameters.
	        params = PlayerLearningLog.getExternalXml(entity.stuid, entity.uname, "", classid, lessonid, 
	        		courseid, fileid, title, summary, optional, external, 
	        		app.getDeviceId_2(), BaseConstant.APPID_YCYH, 
	        		BaseConstant.getAppNetwork());
        } else {
            params = null;
        }
		

		// Each call replaces the listener; a result code other than 0 is ignored with no toast.
		request.setRequestListener(context, new ServiceRequestAsync.OnServiceRequestListener() {
			public void onCompletion(int id, int requestStatus,ServiceRequestResult result, String response) {
				if(result.code  == 0) {
					try {
						JSONObject json = new JSONObject(response);
						JSONObject item = json.getJSONObject("item");
						if(item != null) {
							int status = item.getInt("status");
							// Only status 4 goes on to playback; any other status shows the
							// not-yet-transcoded toast and stops.
							if(status != 4) {
								Toast.makeText(context, "课件尚未转码完成，请稍后再点播！", Toast.LENGTH_SHORT).show();
								return;
							}
							String url = item.getString("url");
							int type = item.getInt("type");
							// When the response omits these fields, extension defaults to mp4,
							// profile to SD and formats to empty.
							String extname = item.optString("extname", "mp4");
							String profile = item.optString("profile", "SD");
							String formats = item.optString("formats", "");
							PlayerEntity entity = new PlayerEntity(
                                    BaseConstant.APPID_YCYH, courseid, type, name, 0, params, "", url,
                                    extname, profile, formats, classid, classtype);
							Open(context, classid, lessonid, entity);
						} else
							Toast.makeText(context, "解析课件点播信息失败！", Toast.LENGTH_SHORT).show();
					} catch(Exception ex) {
						Toast.makeText(context, "解析课件点播信息失败！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, true, true);
		// For courseid "12" and fileid "7" the query part is "resource/query?cid=12&fid=7&token=",
		// appended to the resource server base.
		String url = BaseConstant.URL_RESOURCE_SERVER + String.format("resource/query?cid=%s&fid=%s&token=%s", 
				courseid, fileid, "");
		request.openGet(url, 0);
		// True only means the request was sent; whether a player opens is decided later in the
		// listener.
		return true;
	}
	
	/**
	 * Starts the activity for `entity.type`: 1 and 2 go to the course detail screen, 3 to the PDF
	 * player, 4 and 5 to the web player; any other type returns false and starts nothing.
	 */
	public static boolean Open(Context context, String classid, String lessonid, PlayerEntity entity) {
		switch(entity.type) {
		case 1://外部点播
		case 2://直播
			YcpxCourseEntity courseEntity = new YcpxCourseEntity();
			courseEntity.classid = classid;
			courseEntity.lessonid = lessonid;
			courseEntity.lessonname = entity.name;
			if(courseEntity.lessonname == null)
				courseEntity.lessonname = "课程名称";
			
			// With a null class or lesson id this shows a toast and returns true without starting
			// an activity.
			if(classid == null || lessonid == null) {
				Toast.makeText(context, "显示课程详细信息参数错误！", Toast.LENGTH_SHORT).show();
			    return true;
			}
			Intent intent = new Intent(context, YcpxCourseDetailActivity.class);
			Bundle bundle = new Bundle();
			// The detail screen gets both the course entity and the play entity, under these two
			// keys.
			bundle.putSerializable("course_entity", courseEntity);
			bundle.putSerializable("play_entity", entity);
			intent.putExtras(bundle);
			context.startActivity(intent);
			break;
		case 5:
		case 4://互动
			Intent intentWeb = new Intent(context, PlayerWebActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("param", entity);
			// "local" false marks the entity for remote loading in the player.
			bundle.putBoolean("local", false);
			intentWeb.putExtras(bundle);
			context.startActivity(intentWeb);
			break;
		case 3://文档
			Intent intentPdf = new Intent(context, PlayerPDFActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("param", entity);
			bundle.putBoolean("local", false);
			intentPdf.putExtras(bundle);
			context.startActivity(intentPdf);
			break;
		default:
			return false;
		}
		return true;
	}
	
	/**
	 * Shared across calls; `isRequesting` on it is the busy guard at the top of the instance
	 * `Open`.
	 */
	public ServiceRequestAsync request = new ServiceRequestAsync(0);
}
