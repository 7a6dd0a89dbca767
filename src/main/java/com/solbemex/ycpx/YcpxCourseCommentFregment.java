/*
 * Shows a course's discussion as a pull-to-refresh list of comments loaded ten per page, with an
 * input box for posting a new comment. A pull, or the first onCreateView, reloads page 0, and
 * reaching the last visible item asks for the next page. Both paths go through
 * request_server_data, which encrypts a JSON parameter, posts it on httpRequest1, and lets
 * parse_result_data fill the adapter from the response. A new comment is posted on the separate
 * httpRequest2 and, once the server accepts it, triggers a full reload. The fragment must be built
 * with newInstance, because the requests read classid and lessonid from the course entity it
 * supplies.
 */
package com.solbemex.ycpx;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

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
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseCommentFregment extends Fragment implements View.OnClickListener  {

    /**
     * UPDATE replaces the whole list and MORE appends one page to it (see parse_result_data).
     */
    public static final int REQUEST_TYPE_UPDATE = 0;
    public static final int REQUEST_TYPE_MORE = 1;
	
	private PullToRefreshListView mPullRefreshListView;
    private YcpxCourseCommentAdapter mAdapter;
    
    private EditText mReplyView;
    
    private YcpxCourseEntity course_entity;
    
    private ServiceRequestAsync httpRequest1 = new ServiceRequestAsync(2); // 获取讨论区的http请求
    private ServiceRequestAsync httpRequest2 = new ServiceRequestAsync(2); // 提交评论的http请求
    
    public static YcpxCourseCommentFregment newInstance(YcpxCourseEntity entity)
    {
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("course_entity", entity);
    	
    	YcpxCourseCommentFregment f = new YcpxCourseCommentFregment();
        f.setArguments(bundle);
        return f;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		Bundle bundle = getArguments(); 							// 获取newInstance传入的参数
		if (bundle != null) {
			this.course_entity = (YcpxCourseEntity) bundle.getSerializable("course_entity");
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.learning_course_comment_fregment, container, false);
        
		mPullRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
		mReplyView = (EditText) v.findViewById(R.id.discuess_input_content);
		
		View submit_view = v.findViewById(R.id.discuess_input_submit);  
		submit_view.setOnClickListener(this);			// 注册点击监听处理对象，当被点击时，回调onClick()方法
        
		// The refresh listener first stamps the pulled header with the current time and then
		// reloads page 0. On success the completion handler overwrites that label with its own
		// formatted time.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				request_server_data(REQUEST_TYPE_UPDATE);	// 获取资源列表数据
			}
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {

				request_server_data(REQUEST_TYPE_MORE);	// 获取更多资源列表数据
			}
		});
		
		// The adapter must exist before the first request, because request_server_data reads its
		// count and the completion handler notifies it.
		mAdapter = new YcpxCourseCommentAdapter(getActivity());
		mPullRefreshListView.setAdapter(mAdapter);
		
		request_server_data(REQUEST_TYPE_UPDATE);
		
        return v;
    }
    
    @Override
    public void onStop()
    {
    	httpRequest1.free();
    	httpRequest2.free();
    	
    	super.onStop();
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discuess_input_submit:
			String reply_string = mReplyView.getText().toString();
			// The character class removes ASCII punctuation such as !, ?, @, commas and brackets,
			// plus the em dash; letters, digits, spaces and other characters pass through. For
			// example, "Good!!" becomes "Good", while "???" becomes "" and is rejected below.
			String filter = "[`~!@#$%^&*()+\\-=|{}':;',\\[\\].<>/?&*—+|{}]";
			Pattern p = Pattern.compile(filter);
			Matcher m = p.matcher(reply_string);

			reply_string = m.replaceAll("").trim();									//过滤掉所有特殊字符
			
			// The check runs after filtering and trimming, so input made only of whitespace or
			// punctuation also counts as empty.
			if (reply_string.isEmpty())	{
				Toast.makeText(getActivity(), "回复内容不可为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			submit_reply(reply_string);
			break;
		default:
			break;
		}
	}
	
	//发送http请求，获取服务器资源信息
	public void request_server_data(int type)
	{
		if (httpRequest1.isRequesting()) 													//如果上一次的请求没有完成，则直接取消本次请求
			return;

		// Pages hold 10 items, so a count that is not a multiple of 10 means the last page came
		// back short and there is nothing more to load. For example, 23 items stops here, while 20
		// items asks for page 20 / 10 = 2.
		if (type == REQUEST_TYPE_MORE) {
			if (((mAdapter.getCount() % 10) != 0))							//不足整页说明已无更多数据，不进行更多的请求
				return;
		}
		
		httpRequest1.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);	
		httpRequest1.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener()								
		{																				
			// type here is the listener's own argument, not the outer parameter, and
			// parse_result_data uses it to decide whether to clear the list first.
			// onRefreshComplete runs whether or not result.code is 0, so the pull indicator also
			// stops after a failed call.
			@Override
			public void onCompletion(int type, int status, ServiceRequestResult result, String responseData)
			{		
				if (result.code == 0) {
					parse_result_data(type, responseData);
						
					//获取当前系统时间  
					Date date = new Date();    
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");  
					String time = sdf.format(date); 
					
					mAdapter.notifyDataSetChanged();
					

					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(time);  
				}
				mPullRefreshListView.onRefreshComplete();
			}
		}, true);	
		
		String requestJsonString = "";
		LoginEntity loginentity = ((BaseApplication)getActivity().getApplication()).getLoginEntity();
		if(type == REQUEST_TYPE_UPDATE)
		{
			// UPDATE asks for page 0 and MORE asks for count / 10, so pages are counted from 0 and
			// page n starts at item n * 10.
			requestJsonString = build_param_request_message(loginentity.stuid, this.course_entity.classid, this.course_entity.lessonid,  0, 10);
		}
		else
		{
			requestJsonString = build_param_request_message(loginentity.stuid, this.course_entity.classid, this.course_entity.lessonid, mAdapter.getCount() / 10, 10);
		}
		
		// The JSON is encrypted with ServiceRequestHelper and sent as the single form field param,
		// posted to the interface base URL plus cou_pl.
		requestJsonString = ServiceRequestHelper.encryptParam(requestJsonString, 2, 2);	
		
		FormBody requestBody = new FormBody.Builder().add("param", requestJsonString).build();
		
		String interfaceUrl = loginentity.xtinterface + "cou_pl";		
		httpRequest1.openPost(interfaceUrl, requestBody, type);

	}
	
	/**
	 * Returns the JSON text, or "" if building it throws.
	 */
	public String build_param_request_message(String stuid, String classid, String couid, int currPage, int pageNum)
	{
		String ret = "";
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("stuid", stuid);
			json.put("classid", classid);
			json.put("couid", couid);
			json.put("currpage", currPage);
			json.put("pagenum", pageNum);
			
			ret = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;		
	}
	
	public boolean parse_result_data(int type, String responseJsonString)
	{
		// An UPDATE empties the adapter before parsing, so a response that fails to parse still
		// leaves the list empty. A MORE keeps the existing items and appends to them.
		if (type == REQUEST_TYPE_UPDATE)														//对于全部更新，先将原来的数据去掉 		
			mAdapter.remove_all();

		try
		{
			JSONArray jsonItemArray;
			JSONObject jsonObj = new JSONObject(responseJsonString);
			
			jsonItemArray = jsonObj.getJSONArray("items");
			// Items are appended in response order. A failure partway through leaves the items
			// already appended in place and returns false.
			for(int i = 0; i < jsonItemArray.length(); i++)									//取出所有item数据
			{
				JSONObject jsonItem = jsonItemArray.getJSONObject(i);
				
				YcpxCourseCommentEntity entity = YcpxCourseCommentEntity.CreateFromJson(0, jsonItem);
				
				mAdapter.append(entity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void submit_reply(String value)
	{
		if (httpRequest2.isRequesting()) 													//如果上一次的请求没有完成，则直接取消本次请求
			return;
		
		httpRequest2.setToken(BaseApplication.getInstance().getLoginEntity().uaa_token);	
		httpRequest2.setRequestListener(getActivity(), new ServiceRequestAsync.OnServiceRequestListener()								
		{																				
			@Override
			public void onCompletion(int type, int status, ServiceRequestResult result, String responseData)
			{		
				// On success the list is reloaded from page 0 so the new comment appears. The
				// input box is cleared only here, so a failed post keeps the typed text.
				if (result.code == 0) {
					request_server_data(REQUEST_TYPE_UPDATE);				
					mReplyView.setText("");
					Toast.makeText(getActivity(), "评论发送成功！", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			}
		}, true);	
		
		LoginEntity loginentity = ((BaseApplication)getActivity().getApplication()).getLoginEntity();
		String requestJsonString = build_param_submit_message(loginentity.stuid, this.course_entity.lessonid, value);
		
		requestJsonString = ServiceRequestHelper.encryptParam(requestJsonString, 2, 2);	
		
		FormBody requestBody = new FormBody.Builder().add("param", requestJsonString).build();
		
		String interfaceUrl = loginentity.xtinterface + "cou_addpl";		
		// The type passed is 0, the same value as REQUEST_TYPE_UPDATE, though this listener does
		// not read it.
		httpRequest2.openPost(interfaceUrl, requestBody, 0);
	}
	
	public String build_param_submit_message(String stuid, String couid, String content)
	{
		String ret = "";
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("stuid", stuid);
			json.put("couid", couid);
			json.put("content", content);
			json.put("plfz", "0");
			
			ret = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;		
	}
}
