/*
 * Shows a course's clips in a list, with favorite and love icons and their counts, inside a host
 * that must be a YcpxCourseDetailActivity, since row taps, the resume dialog and the favorite and
 * love results are all cast to it. onCreate reads the course and optional player entity from the
 * arguments, and onCreateView builds the views. Without a player entity it then requests the clip
 * list and the counts. A successful list load calls query_lesson_last_course, which may offer to
 * resume a clip. The host later pushes changes through setCourseEntity, updateCurrentItem and
 * updateItemPercent.
 */
package com.solbemex.ycpx;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;
import com.alvilix.player.PlayerEntity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class YcpxCourseChapterFregment extends Fragment {

    /**
     * Keys written by newInstance and setCourseEntity and read back in onCreate.
     */
    private static final String ARG_PLAYER_Entity = "player_entity";
    private static final String ARG_COURSE_Entity = "course_entity";

	private ListView mListView;
	private YcpxCourseClipAdapter mAdapter;
	
	/**
	 * httpRequest1 serves only the clip list. httpRequest2 is shared by favorite and love, so one
	 * blocks the other while busy. httpLessonRequest serves the last-played lookup.
	 */
	private ServiceRequestAsync httpRequest1 = new ServiceRequestAsync(2);
	private ServiceRequestAsync httpRequest2 = new ServiceRequestAsync(2);
	private ServiceRequestAsync httpLessonRequest = new ServiceRequestAsync(0);
    private ImageView ivFavorite;

    private ImageView ivLove;
    private TextView tvTotaltime,tvLove,tvFavorite;
	
	private YcpxCourseEntity course_entity;
	private PlayerEntity player_entity;
    /**
     * Set from the query_lesson response, then moved by one locally after each successful favorite
     * or love request instead of being queried again.
     */
    public int count_love = 0;
	public int count_favorite = 0;
	
	/**
	 * No player entity is stored, so onCreate leaves player_entity null and onCreateView loads the
	 * clip list from the server.
	 */
	public static YcpxCourseChapterFregment newInstance(YcpxCourseEntity entity) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_COURSE_Entity, entity);
		
		YcpxCourseChapterFregment fragment = new YcpxCourseChapterFregment();
        fragment.setArguments(args);
        return fragment;
	}

    /**
     * With a player entity the list holds only the one clip built from it, and no list or count
     * request is sent.
     */
    public static YcpxCourseChapterFregment newInstance(YcpxCourseEntity entity, PlayerEntity player_enttiy) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_COURSE_Entity, entity);
        args.putSerializable(ARG_PLAYER_Entity, player_enttiy);

        YcpxCourseChapterFregment fragment = new YcpxCourseChapterFregment();
        fragment.setArguments(args);
        return fragment;
    }

	
	/**
	 * Builds the JSON body for the list, favorite and love posts; on any exception it returns an
	 * empty string instead of throwing.
	 */
	public String build_param_request_message(String stuid, String classid,
			String course_ware_id) {
		JSONObject object = new JSONObject();
		String json_result = "";
		try {
			object.put("stuid", stuid);
			object.put("classid", classid);
			object.put("couid", course_ware_id);

			json_result = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json_result;
	}
	
	/**
	 * Returns 0 until onCreateView has created the adapter.
	 */
	public int getItemCount() {		
		if ( null == mAdapter ) {
			return 0;
		}
		
		return mAdapter.getCount();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing ARG_PLAYER_Entity leaves player_entity null, which selects the server path in
        // onCreateView.
        Bundle args = getArguments();
        if (args != null) {
        	course_entity = (YcpxCourseEntity)args.getSerializable(ARG_COURSE_Entity);
        	player_entity = (PlayerEntity)args.getSerializable(ARG_PLAYER_Entity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.learning_course_clips_fregment, container, false);
        
        mListView = (ListView)view.findViewById(R.id.learning_clip_list);
        // A row tap hands the clip and its list position to the host's PlayClip.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				YcpxCourseClipEntity entity = (YcpxCourseClipEntity)mAdapter.getItem(position);
				((YcpxCourseDetailActivity)getActivity()).PlayClip(entity, position);
			}
        	
        });
        
        // Created before any request is sent, because the request callbacks write into mAdapter.
        mAdapter = new YcpxCourseClipAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        
        ivFavorite = (ImageView) view.findViewById(R.id.course_favorite);
        ivFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// sfsc 0 sends type 1, which posts to cou_addsc; any other value sends type 0,
				// posted to cou_qxsc. The icon changes only once the server reports success.
				if ( course_entity.sfsc == 0 ) {
					request_server_favorite(1);
				} else {
					request_server_favorite(0);										
				}
            }
		});        
        
        tvTotaltime = (TextView)view.findViewById(R.id.course_totaltime);
        tvLove = (TextView)view.findViewById(R.id.course_love_count);
        tvFavorite = (TextView)view.findViewById(R.id.course_favorite_count);
        tvTotaltime.setText(course_entity.coulength + "分钟");
        
        ivLove = (ImageView) view.findViewById(R.id.course_love);
        ivLove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A request is sent only while sfdz is 0; there is no request that undoes it, so
				// later taps just show a toast.
				if (course_entity.sfdz == 0) {
					request_server_love(0);
				} else {
					Toast.makeText(getActivity(), "您已经点赞这个课程！", Toast.LENGTH_SHORT).show();
				}
			}
		});

        // Initial icons follow the entity flags; the callbacks and setCourseEntity keep them in
        // step later.
        if ( course_entity.sfsc == 0) {
        	ivFavorite.setImageResource(R.drawable.player_like_none_icon);
        } else {
        	ivFavorite.setImageResource(R.drawable.player_like_ok_icon);
        }

		if ( course_entity.sfdz == 0) {
			ivLove.setImageResource(R.drawable.player_like_not);
		} else {
			ivLove.setImageResource(R.drawable.player_like_ok);
		}
        
        // Only the server path fetches the love and favorite counts, so with a player entity both
        // count views keep their layout text.
        if ( null == player_entity ) {
        	request_server_data(0);
			query_lesson(); // 查询点赞数和收藏数
        } else {
            List<YcpxCourseClipEntity> items = new ArrayList<YcpxCourseClipEntity>();
            items.add(YcpxCourseClipEntity.CreateFromPlayerEntity(player_entity));
            mAdapter.init(items);
        }
        
        // Set after every view exists, so that setCourseEntity only touches views once they are
        // ready.
        isinitialized = true;
        
        return view;
    }
    
	@Override
	public void onStop() {
		// The list and favorite/love requests are released when the fragment stops; the
		// last-played request lives until onDestroy.
		httpRequest1.free();
		httpRequest2.free();		
		
		super.onStop();
	}	

	@Override
	public void onDestroy() {
		httpLessonRequest.free();
		super.onDestroy();
	}

	/**
	 * Replaces the adapter rows only after the whole "items" array has parsed. Entries for which
	 * CreateFromJson returns null are skipped: 3 entries with one null give 2 rows. On any
	 * exception the old rows stay and false is returned. It does not redraw the list, so callers
	 * call notifyDataSetChanged.
	 */
	public boolean parse_result_data(int type, String result) {
		List<YcpxCourseClipEntity> items = new ArrayList<YcpxCourseClipEntity>();
		
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject jsonobj = (JSONObject) jsonParser.nextValue();
			
			JSONArray array = jsonobj.getJSONArray("items");
			for ( int i=0;i<array.length();i++) {
				JSONObject o = array.getJSONObject(i);
				YcpxCourseClipEntity c = YcpxCourseClipEntity.CreateFromJson(o);
				if ( null != c ) {
					items.add(c);
				}
			}
			
			mAdapter.init(items);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * A position past the end makes getItem return null, so nothing plays.
	 */
	public void playItem(int position) {
		if ( null == mAdapter ) {
			return;
		}
		
		YcpxCourseClipEntity entity = (YcpxCourseClipEntity)mAdapter.getItem(position);
		if ( null == entity ) {
			return;
		}
		
		((YcpxCourseDetailActivity)getActivity()).PlayClip(entity, position);
	}
	
	/**
	 * 查询点赞数收藏数
	 */
	public void query_lesson() {
	  	// A new local request on each call, not one of the fields, so repeated calls are not
	  	// dropped the way the isRequesting checks drop them.
	  	ServiceRequestAsync httpRequest = new ServiceRequestAsync(0);
		httpRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
	    httpRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int sessionid, int netcode,ServiceRequestResult result, String response) {
				// Expects {"code":0,"data":{"dzs":n,"scs":m}}; a missing "data" throws inside the
				// try and leaves the counts unchanged.
				if (netcode == 0) {
					try {
						JSONObject object = new JSONObject(response);
						JSONObject jsonObject = object.getJSONObject("data");
						int code = object.getInt("code");
						if (code == 0 && jsonObject != null) {
							count_love = jsonObject.getInt("dzs");
							count_favorite = jsonObject.getInt("scs");
							tvLove.setText(String.valueOf(count_love));
							tvFavorite.setText(String.valueOf(count_favorite));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	    }, false, false);

	    LoginEntity entity = BaseApplication.getInstance().getLoginEntity();
		// The course's lessonid is sent as couid.
		String url = String.format("%scourate/hqDzScCount?couid=%s", "https://appgw.elearning.example/app/yh/", course_entity.lessonid);
	    httpRequest.openGet(url, 0);
	}

	/**
	 * 查询上次播放的课件，并提示是否继续播放
	 */
	public void query_lesson_last_course() {
		// The listener is set again on the shared field before every call.
		httpLessonRequest.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int sessionid, int netcode,ServiceRequestResult result, String response) {
				if (netcode == 0) {
					// Needs both netcode 0 and result.code 0. The returned "courseid" is matched
					// against the clips' couwareid, so the dialog appears only when that clip is
					// in the loaded list.
					if ( result.code == 0 ) {
						try {
							JSONObject object = new JSONObject(response);
							JSONObject dataObject = object.getJSONObject("item");
							
							if ( null != dataObject ) {
								String courseid = dataObject.getString("courseid");
								
								final int index = mAdapter.findCourse(courseid);
								if ( index >= 0 ) {
									final YcpxCourseClipEntity clip = (YcpxCourseClipEntity)mAdapter.getItem(index);
									
									AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
									dialog.setTitle("");
									// index and clip are final so that the positive button can
									// play the same row that was looked up.
									dialog.setMessage("您上次正播放课件\"" + clip.couwarename + "\"，是否继续播放？");
									dialog.setNegativeButton("取消", null);
									dialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											((YcpxCourseDetailActivity)getActivity()).PlayClip(clip, index);
										}
										
									});
									dialog.show();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}
			}
	    }, false);

		String url = String.format("https://i.elearning.example/lesson/getlesson?stuid=%s&lessonid=%s", 
				BaseApplication.getInstance().getLoginEntity().stuid, course_entity.lessonid);
		httpLessonRequest.openGet(url, 0);		
	}

	  /**
		 * 请求后台数据。
		 */
		public void request_server_data(int type) {
			
			// A call made while the previous list request is still running is dropped.
			if (httpRequest1.isRequesting()) {
				return;
			}
			LoginEntity loginitem = BaseApplication.getInstance().getLoginEntity();
			httpRequest1.setToken(loginitem.uaa_token);
			httpRequest1.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
				@Override
				public void onCompletion(int sessionid, int netcode,ServiceRequestResult result, String response) {
					// Order matters: rows are parsed and redrawn before query_lesson_last_course,
					// so its findCourse search sees the new rows.
					if ( result.code == 0 ) {
						parse_result_data(sessionid, response);
						mAdapter.notifyDataSetChanged();
						query_lesson_last_course();
					}
				}
		    }, true);
			
			String param = build_param_request_message(loginitem.stuid, course_entity.classid, course_entity.lessonid);
			String strparam = ServiceRequestHelper.encryptParam(param, 2, 2);
			
			okhttp3.FormBody.Builder formBody = new FormBody.Builder()
			.add("param", strparam);
			
			String url = loginitem.xtinterface + "cou_kjlb";
			// type travels as the session id and comes back as the sessionid given to
			// parse_result_data.
			httpRequest1.openPost(url, formBody.build(), type);
		}

		/**
		 * 请求后台数据。
		 */
		public void request_server_favorite(int type) {
			
			if (httpRequest2.isRequesting()) {
				return;
			}
			LoginEntity loginitem = BaseApplication.getInstance().getLoginEntity();
			httpRequest2.setToken(loginitem.uaa_token);
			// Captured for the callback, and also used to choose the endpoint and as the session
			// id.
			final int favorite = type;
			httpRequest2.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
				@Override
				public void onCompletion(int sessionid, int netcode,ServiceRequestResult result, String response) {
					if ( result.code == 0 ) {
			            
			            // Example: count_favorite 5 and sfsc 0; a tap sends type 1, and on success
			            // sfsc becomes 1, the count shows 6 and the host gets setFavorite(true).
			            if ( favorite == 0 ) {
							course_entity.sfsc = 0;
							count_favorite--;
			            	ivFavorite.setImageResource(R.drawable.player_like_none_icon);
			            } else {
							course_entity.sfsc = 1;
							ivFavorite.setImageResource(R.drawable.player_like_ok_icon);
							count_favorite++;
			            }
						tvFavorite.setText(String.valueOf(count_favorite));
						((YcpxCourseDetailActivity) getActivity()).setFavorite(favorite == 1);
					}
				}
		    }, true);
			
			String param = build_param_request_message(loginitem.stuid, course_entity.classid, course_entity.lessonid);
			String strparam = ServiceRequestHelper.encryptParam(param, 2, 2);
	
			okhttp3.FormBody.Builder formBody = new FormBody.Builder()
			.add("param", strparam);
			
			String url = loginitem.xtinterface + ((favorite == 0)? "cou_qxsc" : "cou_addsc");
			httpRequest2.openPost(url, formBody.build(), favorite);
		}

	/**
	 * 点赞操作
	 */
	public void request_server_love(int type) {
		// Uses the same request object as favorite, so a love tap during a favorite request is
		// ignored.
		if ( httpRequest2.isRequesting() ) {
			return;
		}
		LoginEntity loginitem = BaseApplication.getInstance().getLoginEntity();
		httpRequest2.setToken(loginitem.uaa_token);
		httpRequest2.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int sessionid, int netcode, ServiceRequestResult result, String response) {
				if (result.code == 0) {
					// Example: with count_love at 12, a successful request shows 13 and sets sfdz
					// so that the next tap only shows the toast.
					course_entity.sfdz = 1;
					ivLove.setImageResource(R.drawable.player_like_ok);
					count_love++;
					tvLove.setText(String.valueOf(count_love));
					((YcpxCourseDetailActivity)getActivity()).setLove(true);
				}
			}
		}, true);

		LoginEntity entity = BaseApplication.getInstance().getLoginEntity();
		String param = build_param_request_message(entity.stuid, course_entity.classid, course_entity.lessonid);
		String strparam = ServiceRequestHelper.encryptParam(param, 2, 2);

		okhttp3.FormBody.Builder formBody = new FormBody.Builder()
				.add("param", strparam);

		String url = entity.xtinterface + "cou_adddz";
		httpRequest2.openPost(url, formBody.build(), type);
	}

    private boolean isinitialized = false;
    
    /**
     * The entity is always stored. The views are refreshed only after onCreateView has run, which
     * shows what arrived before it.
     */
    public void setCourseEntity(YcpxCourseEntity entity) {
    	// also in the arguments that onCreate reads, so that a tab built later shows it
    	getArguments().putSerializable(ARG_COURSE_Entity, entity);
    	course_entity = entity;
    	
    	if ( isinitialized ) {
    		// Only the duration and icons are refreshed here; the counts keep their current
    		// values.
    		if ( null != tvTotaltime ) {
	    		tvTotaltime.setText(course_entity.coulength + "分钟");
				if (course_entity.sfsc == 0) {
					ivFavorite.setImageResource(R.drawable.player_like_none_icon);
				} else {
					ivFavorite.setImageResource(R.drawable.player_like_ok_icon);
				}

				if (course_entity.sfdz == 0) {
					ivLove.setImageResource(R.drawable.player_like_not);
				} else {
					ivLove.setImageResource(R.drawable.player_like_ok);
				}
    		}
    	}
    }
    
    public void updateCurrentItem(int position) {
    	// An out-of-range position makes the adapter clear the highlight instead of keeping the
    	// old one.
    	mAdapter.setCurrentItem(position);
    	mAdapter.notifyDataSetChanged();
    }
    
    public void updateItemPercent(int pos, int type, int value) {
    	// Out-of-range positions are ignored.
    	if ( pos < 0 || pos >= mAdapter.getCount() ) {
    		return;
    	}
    	
    	int oldType = mAdapter.getItemType(pos);
    	int oldValue = mAdapter.getItemPercent(pos);
    	
    	// Unchanged values skip the redraw: if row 2 already has type 1 and 40, a call (2, 1, 40)
    	// returns here.
    	if ( oldType == type && oldValue == value ) {
    		return;
    	}

    	mAdapter.setItemPercent(pos, type, value);
    	
    	mAdapter.notifyDataSetChanged();
    }
}
