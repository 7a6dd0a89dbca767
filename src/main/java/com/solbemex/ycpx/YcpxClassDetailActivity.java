/*
 * Shows one training class: a header with the class's name, zymc, dates and picture, and below it
 * a pull-to-refresh list of function entries read from the application's "default" template. The
 * class comes either as a serialized "class" extra or, when that extra is absent, is rebuilt from
 * the "classid" and "name" extras and then fetched from the server; parse_result_data rewrites the
 * header from the server's reply. Tapping an entry opens YcpxCourseActivity for "classcourse" and
 * passes any other entry to startFunction. Pulling the list only updates its last-updated label
 * and does not fetch data.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxClassDetailActivity extends BaseActivity {
	private PullToRefreshListView mPullRefreshListView;
	private YcpxClassFuncAdapter mAdapter;
	private YcpxClassEntity class_entity;
    /**
     * initFunctions fills this once during onCreate and then hands it to the adapter, which copies
     * it.
     */
    private List<YcpxClassFuncEntity> funcList = new ArrayList<YcpxClassFuncEntity>();
	private DisplayImageOptions image_option;
	/**
	 * The only request object for this screen. Its isRequesting check stops a second fetch from
	 * starting while one is still running.
	 */
	private ServiceRequestAsync httpRequest = new ServiceRequestAsync(2);

	public YcpxClassDetailActivity()
	{
	}

	/**
	 * Reads the "functions" array inside the template's "classdetail" object and appends one entry
	 * per element. A missing template leaves the list empty. A JSON error ends the loop but keeps
	 * the entries added so far.
	 */
	private void initFunctions() {
		JSONObject json = BaseApplication.getInstance().getTemplate("default");
		if (json == null)
			return;
		try {
			JSONObject func_json = json.getJSONObject("classdetail");
			JSONArray items = func_json.getJSONArray("functions");
			for (int n = 0; n < items.length(); n++) {
				YcpxClassFuncEntity func = YcpxClassFuncEntity.CreateFromJson(
						items.getJSONObject(n));
				funcList.add(func);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a body such as {"stuid":"s1","classid":"c9"}. Returns an empty string if building it
	 * throws.
	 */
	public String build_param_request_message(String stuid, String classid) {
		JSONObject json = new JSONObject();
		try {
			json.put("stuid", stuid);
			json.put("classid", classid);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ycpx_class_detail_layout);
		
		//---- get pass param of login --------------------
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// When the list screen passes a full class object, the header can be filled without a
		// server round trip.
		class_entity = (YcpxClassEntity)bundle.getSerializable("class");

		BaseApplication.getInstance().initCommonActionBar(this,
				bundle.getString("title", "培训班"));

		// With no serialized class, a placeholder built from the "classid" and "name" extras fills
		// the header until the reply arrives. An empty classid skips the request, and the header
		// keeps the placeholder.
		if (class_entity == null) {
			String classid = bundle.getString("classid", "");
			String classname = bundle.getString("name", "培训班");
			class_entity = new YcpxClassEntity(classid, classname);
			if (!classid.isEmpty()) {
				request_server_data(classid);
			}
		}
		((TextView) findViewById(R.id.training_item_name)).setText(class_entity.classname);
		((TextView) findViewById(R.id.training_item_type)).setText(class_entity.zymc);
		((TextView) findViewById(R.id.training_item_date)).setText(
				class_entity.startdate + " - " + class_entity.enddate);

		// parse_result_data also uses this field when the server reply redraws the header picture.
		image_option = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.image_loader_stub)
                .showImageForEmptyUri(R.drawable.info_default_photo)
                .showImageOnFail(R.drawable.image_loader_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
		ImageView imageView = (ImageView) findViewById(R.id.training_item_image);
        ImageLoader.getInstance().displayImage(class_entity.picurl, imageView, image_option);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		//监听刷新列表事件，用于刷新列表.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			// Only refreshes the timestamp label and ends the pull; nothing is fetched here.
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(YcpxClassDetailActivity.this,
						System.currentTimeMillis(), 
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				//set & display LastUpdate timestamp
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				mPullRefreshListView.onRefreshComplete();
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				YcpxClassFuncEntity entity = (YcpxClassFuncEntity) parent.getAdapter().getItem(position);
				if (entity == null)
					return;
				// Matching ignores case. Any other function goes to startFunction, which acts only
				// on "html5" entries and does nothing for the rest.
				if (entity.function.equalsIgnoreCase("classcourse")) {
					Intent intent = new Intent(
							YcpxClassDetailActivity.this, YcpxCourseActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", entity.title);
					// The course screen receives the same class object that this screen currently
					// shows, including one replaced by a server reply.
					bundle.putSerializable("class", class_entity);
					intent.putExtras(bundle);
					YcpxClassDetailActivity.this.startActivity(intent);
				} else
					entity.startFunction(
							YcpxClassDetailActivity.this,
							class_entity);
		    }
		});

		// The list must be filled before the adapter is created, because init copies it at that
		// moment. Entries added to funcList afterwards would not appear.
		initFunctions();
		mAdapter = new YcpxClassFuncAdapter(this);
		mAdapter.init(funcList);
		mPullRefreshListView.setAdapter(mAdapter);
	}
	// parse the result of server's request, and show the class info.
	// return: success to be true, otherwise false
	public boolean parse_result_data(int mode, String json_txt){
		try {
			// The header is rewritten for every item, so after the loop it shows the last entry in
			// "items" that the factory accepts. An empty array leaves the header unchanged and still
			// returns true.
			JSONObject json = new JSONObject(json_txt);
			// A missing "items" key or malformed text throws. The method then returns false and
			// leaves the header as it was.
			JSONArray items = json.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				YcpxClassEntity entity = YcpxClassEntity.CreateFromJson(
						mode, items.getJSONObject(n));
				if (entity == null)
					continue;
				// Each accepted entity replaces class_entity, so later function taps also work on
				// the class from the reply.
				class_entity = entity;
				((TextView) findViewById(R.id.training_item_name)).setText(class_entity.classname);
				((TextView) findViewById(R.id.training_item_type)).setText(class_entity.zymc);
				((TextView) findViewById(R.id.training_item_date)).setText(
						class_entity.startdate + " - " + class_entity.enddate);
				ImageLoader.getInstance().displayImage(class_entity.picurl,
						(ImageView) findViewById(R.id.training_item_image), image_option);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	// send the request, and receive the response.
	public void request_server_data(String classid) {
        //request function is running, stop
		if (httpRequest.isRequesting())
			return;
		// The token is read from the current login on every call, so a renewed login is used by
		// the next request.
		httpRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
		httpRequest.setRequestListener(
				this,
				new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int reqid, int status,
					ServiceRequestResult result, String data) {
				// Only result code 0 parses the reply and stamps the label. The refresh indicator
				// is stopped whatever the code is.
				if (result.code == 0) {
					parse_result_data(reqid, data);
					Date date = new Date();
					SimpleDateFormat formater = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
					String label = formater.format(date);
					// The function list itself is not changed by the reply; this call only redraws
					// it.
					mAdapter.notifyDataSetChanged();
					//set & display LastUpdate timestamp
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				//call to stop the handlers of refresh action.
				mPullRefreshListView.onRefreshComplete();
			}
		}, true);
		LoginEntity login_info = ((BaseApplication) getApplication()).getLoginEntity();
		String param = build_param_request_message(login_info.stuid, classid);
		// The JSON parameter travels encrypted as the single "param" form field.
		String sparam = ServiceRequestHelper.encryptParam(param, 2, 2);
		FormBody rbody = new FormBody.Builder()
				.add("param", sparam)
				.build();

		// This is the same wdbj_bjlb endpoint the class list uses. Request id 0 comes back as
		// reqid, and parse_result_data passes it to CreateFromJson as mode.
		String url = login_info.xtinterface + "wdbj_bjlb";
		httpRequest.openPost(url, rbody, 0);
	}
}
