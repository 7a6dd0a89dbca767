/*
 * Shows the courses of one training class in a pull-to-refresh list, and opens a course's detail
 * page in a web view when its row is tapped. The class comes in through the fragment arguments set
 * by newInstance and is read in onCreate. onCreateView wires the list and starts the first load.
 * Each pull calls request_server_data, which posts the encrypted student and class ids. The
 * completion callback then hands the reply to parse_result_data, refreshes the adapter and stops
 * the refresh indicator. One ServiceRequestAsync is shared by every load, so a pull made while a
 * request is still running is ignored.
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
import com.solbemex.common.BaseWebViewActivity;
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

public class YcpxCourseFragment  extends Fragment {
    /**
     * Single request object reused for every load; its busy state is what keeps loads from
     * overlapping.
     */
    private ServiceRequestAsync httpRequest = new ServiceRequestAsync (2);
    /**
     * Request type that empties the adapter before the reply is parsed; REQUEST_TYPE_MORE skips
     * the clearing.
     */
    public static final int REQUEST_TYPE_UPDATE = 0;
    public static final int REQUEST_TYPE_MORE = 1;
    private PullToRefreshListView mPullRefreshListView;
    private YcpxClassEntity ycpx_class;
    private YcpxCourseAdapter mAdapter;

    /**
     * Puts the class entity under the "class" key, which is the key onCreate reads back.
     */
    public static YcpxCourseFragment newInstance(YcpxClassEntity entity) {
        Bundle bundle = new Bundle (  );
        bundle.putSerializable ( "class", entity );
        YcpxCourseFragment fregment = new YcpxCourseFragment ();
        fregment.setArguments ( bundle );
        return fregment;
    }

    /**
     * Builds the JSON body {"stuid":…,"classid":…} that request_server_data encrypts. Any
     * exception, JSONException included, ends in the trailing return of an empty string.
     */
    public String build_param_request_message (String stuid,String classid)
    {
        JSONObject data = new JSONObject();
        try {
            data.put ( "stuid",stuid );
            data.put ( "classid", classid);

            return data.toString ();
        } catch (JSONException e) {
            e.printStackTrace ();
        }catch (Exception e){
            e.printStackTrace ();
            return "";
        }

        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
        Bundle bundle = getArguments ();
        // Arguments are read with no null check, so the fragment must be created through
        // newInstance.
        ycpx_class = (YcpxClassEntity)bundle.getSerializable ( "class" );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate ( R.layout.ycpx_course_fragment,container,false );
        mPullRefreshListView = (PullToRefreshListView)view.findViewById ( R.id.pull_refresh_list);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView> () {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time before the reload; a
                // successful reply replaces it with its own timestamp.
                String label = DateUtils.formatDateTime(getActivity(),System.currentTimeMillis (),
                        DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                request_server_data(REQUEST_TYPE_UPDATE);
            }
        });

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible(){

            }
        });

        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the item from the view's own adapter rather than mAdapter, so the position
                // is looked up against the adapter the list actually holds.
                YcpxCourseEntity selected_item = (YcpxCourseEntity)parent.getAdapter().getItem(position);
                if(selected_item == null)return;

                // Navigation is driven by the app's "default" template: classcourse → detail. A
                // missing key throws JSONException, which is only printed, so the tap does
                // nothing.
                JSONObject template = BaseApplication.getInstance().getTemplate ( "default" );
                if(template == null)return;

                try {
                    JSONObject course_template = template.getJSONObject ( "classcourse" );
                    JSONObject detail_template = course_template.getJSONObject ( "detail" );

                    // Only a detail entry whose function is "html5" (any case) opens a page; any
                    // other function ignores the tap.
                    if(detail_template.optString ( "function" ,"").equalsIgnoreCase( "html5" ) ){
                        String title = detail_template.optString ( "title","" );
                        String url = detail_template.optString ( "url","" );
                        // An empty title is passed on as null rather than "".
                        if(title.isEmpty ())title = null;
                        // Fills the URL placeholders, e.g. "…/c?cls={classid}&cou={courseid}" with
                        // classid "8" and lessonid "31" becomes "…/c?cls=8&cou=31".
                        url = url.replace ( "{classid}",ycpx_class.classid );
                        url = url.replace ( "{courseid}",selected_item.lessonid );

                        //自定义webview
                        Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                        Bundle bundle = new Bundle ();
                        bundle.putString("title",title);
                        bundle.putString("url",url);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace ();
                }

            }
        });

        // The adapter starts with an empty list so the view can be shown before the first reply
        // arrives.
        List<YcpxCourseEntity> list = new ArrayList<>();
        mAdapter = new YcpxCourseAdapter ( getActivity() );
        mAdapter.init ( list );
        mPullRefreshListView.setAdapter ( mAdapter);
        request_server_data (  REQUEST_TYPE_UPDATE );

        return view;
    }

    @Override
    public void onStop() {
        // Releases the shared request when the fragment stops; the next onCreateView issues a
        // fresh load.
        httpRequest.free ();
        super.onStop ();
    }

    /**
     * Turns the reply's "items" array into course entities and hands them to the adapter. Entries
     * for which CreateFromJson returns null are skipped. For an update the adapter is cleared
     * before parsing, so a malformed reply leaves the list empty; the result is false then. The
     * caller ignores the boolean.
     */
    public boolean parse_result_data (int param_request_type, String recv_json )
    {
        boolean  result = false;
        JSONObject resultjson =null;

        if(param_request_type == REQUEST_TYPE_UPDATE){
            mAdapter.remove_all (  );
        }

        List<YcpxCourseEntity> list = new ArrayList<>();
        try{
            resultjson = new JSONObject(recv_json);

            JSONArray jsonarry = resultjson.getJSONArray ("items");

            for ( int i = 0; i < jsonarry.length (); i ++ ){
                JSONObject task = jsonarry.getJSONObject ( i );
                YcpxCourseEntity task_entity = YcpxCourseEntity.CreateFromJson ( task );
                if(task_entity != null)
                    list.add ( task_entity );
            }

            mAdapter.init ( list );

            result = true;
        }catch (Exception e){
            e.printStackTrace ();
        }

        return result;
    }

    public void request_server_data (int param_request_type )
    {
        // Returns at once while the previous request is still busy, so overlapping pulls send
        // nothing.
        if(httpRequest.isRequesting ())return;
        httpRequest.setToken ( BaseApplication.getInstance().getLoginEntity ().uaa_token);
        httpRequest.setRequestListener (  getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int param_request_type, int status, ServiceRequestResult param_result, String recv_json) {
                // The callback's own param_request_type, not the outer argument, decides whether
                // parse_result_data clears the list. Only code 0 updates the list and the label.
                if(param_result.code == 0){

                    parse_result_data (param_request_type,recv_json);
                    Date date =new Date();
                    SimpleDateFormat format =new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
                    String time =format.format(date);
                    mAdapter.notifyDataSetChanged ();

                    mPullRefreshListView.getLoadingLayoutProxy ().setLastUpdatedLabel(time);
                }

                // Runs whether or not the call succeeded, so the refresh indicator is always
                // dismissed.
                mPullRefreshListView.onRefreshComplete ();
            }
        }, true);
        LoginEntity entity = ((BaseApplication)getActivity ().getApplication ()).getLoginEntity ();
        // The JSON body is passed through encryptParam and sent as the single form field "param".
        String param = ServiceRequestHelper.encryptParam ( build_param_request_message ( entity.stuid,ycpx_class.classid ), 2,2 );
        FormBody.Builder formBuilder = new FormBody.Builder();
        FormBody body = formBuilder.add ( "param", param ).build ();
        // The endpoint is the login entity's interface base with the service name appended.
        String url = entity.xtinterface + "wdbj_bjkc";
        httpRequest.openPost ( url, body,param_request_type );
    }

}
