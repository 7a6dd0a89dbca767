/*
 * Lists the current student's training classes. onCreateView wires up the pull-to-refresh list and
 * starts the first fetch. Each fetch posts the encrypted student id to the wdbj_bjlb endpoint and,
 * when the result code is zero, replaces the adapter's list with the parsed classes. A pull starts
 * another fetch unless one is still running, and tapping a class opens YcpxClassDetailActivity
 * with the class serialized as the "class" extra.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class YcpxClassFregment extends Fragment {
	private PullToRefreshListView mPullRefreshListView;
	private YcpxClassAdapter mAdapter;
	private ServiceRequestAsync httpRequest = new ServiceRequestAsync(2);
	/**
	 * Sent to openPost as the request id. It comes back in onCompletion as reqid, and
	 * parse_result_data passes it to CreateFromJson as mode.
	 */
	public static final int REQUEST_TYPE_UPDATE = 0;

	/**
	 * Creates the fragment with an empty arguments bundle.
	 */
	public static YcpxClassFregment newInstance() {
		Bundle bundle = new Bundle();
		YcpxClassFregment fregment = new YcpxClassFregment();
		fregment.setArguments(bundle);
		return fregment;
	}

	/**
	 * Builds {"stuid":"..."} for the request body. Returns an empty string if building it throws.
	 */
	public String build_param_request_message(String stuid) {
		JSONObject json = new JSONObject();
		try {
			json.put("stuid", stuid);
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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ycpx_class_fregment, container, false);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		//监听刷新列表事件，用于刷新列表.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				//set & display LastUpdate timestamp
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				//call for refresh data
				if (httpRequest.isRequesting())
				{
					// The fetch already running ends the refresh in its own callback, so this pull
					// is simply closed to stop the spinner.
					mPullRefreshListView.onRefreshComplete();
					return;
				}

				//update new message
				request_server_data(REQUEST_TYPE_UPDATE);
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				YcpxClassEntity entity = (YcpxClassEntity) parent.getAdapter().getItem(position);
			    if (entity == null)
			    	return;
			    Intent intent = new Intent(
						YcpxClassFregment.this.getActivity(),
			    		YcpxClassDetailActivity.class);
			    Bundle bundle = new Bundle();
			    bundle.putString("title", "班级信息");
			    // The tapped class is passed whole, so the detail screen has a class and skips its
			    // own server request.
			    bundle.putSerializable("class", entity);
			    intent.putExtras(bundle);
			    startActivity(intent);
		    }
		});
		mAdapter = new YcpxClassAdapter(getActivity());
		// Starting with an empty list lets the list view count zero rows before the first reply
		// arrives.
		mAdapter.init(new ArrayList<YcpxClassEntity>());
		mPullRefreshListView.setAdapter(mAdapter);
		// The first load starts as soon as the view exists, using the same request type as a pull.
		request_server_data(REQUEST_TYPE_UPDATE);
		return view;
	}

	@Override
	public void onStop() {
		// Frees the shared request object each time the fragment stops.
		httpRequest.free();
		super.onStop();
	}
	// parse the result of server's request, and make new records.
	// return: success to be true, otherwise false
	public boolean parse_result_data(int mode, String json_txt){
		// The reply is parsed into a new list, so an empty "items" array clears the screen. A
		// parse failure returns false and keeps the old list. Entries the factory rejects come
		// back as null and are skipped.
		List<YcpxClassEntity> elist = new ArrayList<YcpxClassEntity>();
		try {
			JSONObject json = new JSONObject(json_txt);
			JSONArray items = json.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				YcpxClassEntity entity = YcpxClassEntity.CreateFromJson(
						mode, items.getJSONObject(n));
				if (entity == null)
					continue;
				elist.add(entity);
			}
			// init only stores the list; the notifyDataSetChanged call in the caller redraws it.
			mAdapter.init(elist);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	// send the request, and receive the response.
	public void request_server_data(int request_type) {
        //request function is running, stop
		if (httpRequest.isRequesting())
			return;

		// The token is read from the current login on every call.
		httpRequest.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);
		httpRequest.setRequestListener(
				getActivity(),
				new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int reqid, int status,
					ServiceRequestResult result, String data) {
				// Only result code 0 replaces the list and stamps the label. The spinner is
				// stopped in every case.
				if (result.code == 0) {
					parse_result_data(reqid, data);
					Date date = new Date();
					SimpleDateFormat formater = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
					String label = formater.format(date);
					mAdapter.notifyDataSetChanged();
					//set & display LastUpdate timestamp
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				//call to stop the handlers of refresh action.
				mPullRefreshListView.onRefreshComplete();
			}
		}, true);
		LoginEntity login_info = BaseApplication.getInstance().getLoginEntity();
		String param = build_param_request_message(login_info.stuid);
		String sparam = ServiceRequestHelper.encryptParam(param, 2, 2);
		FormBody rbody = new FormBody.Builder()
				.add("param", sparam)
				.build();

		String url = login_info.xtinterface + "wdbj_bjlb";
		// request_type comes back as reqid in onCompletion.
		httpRequest.openPost(url, rbody, request_type);
	}
}
