/*
 * Lists the courses related to one course and opens the detail screen of a tapped course in place
 * of the host screen. The source course arrives through the arguments written by newInstance.
 * onCreateView attaches an empty adapter and calls request_server_data once. That call posts the
 * encrypted student id and course lessonid for the first page of ten. The completion callback
 * sends the reply through parse_result_data into the adapter. A busy check on the shared request
 * object drops calls made while one is still in flight.
 */
package com.solbemex.ycpx;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.solbemex.common.BaseApplication;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YcpxCourseRelationFregment extends Fragment {
    private ServiceRequestAsync httpRequest = new ServiceRequestAsync (2);
    private boolean isinitialized = false;
    private ListView mListView;
    private YcpxCourseEntity course_entity;
    private YcpxCourseAdapter mAdapter;

    /**
     * Stores the entity under "course_entity", the key onCreate reads back.
     */
    public static YcpxCourseRelationFregment newInstance(YcpxCourseEntity entity) {
        Bundle bundle = new Bundle (  );
        bundle.putSerializable ( "course_entity", entity );
        YcpxCourseRelationFregment fregment = new YcpxCourseRelationFregment ();
        fregment.setArguments ( bundle );
        return fregment;
    }

    /**
     * Builds the body {"stuid","couid","currpage","pagenum"}, with the page values sent as
     * strings. For example, page 1 of size 10 gives "currpage":"1","pagenum":"10". Any exception
     * yields an empty string.
     */
    public String build_param_request_message (String stuid,String courseid,int currpage,int pagesize)
    {
        JSONObject data = new JSONObject();
        try {
            data.put ( "stuid",stuid );
            data.put ( "couid", courseid);

            data.put("currpage",String.valueOf(currpage));
            data.put("pagenum",String.valueOf(pagesize));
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
        Bundle arguments = getArguments ();
        // Without arguments course_entity stays null, and request_server_data then fails reading
        // its lessonid, so creation has to go through newInstance.
        if(arguments != null){
            course_entity = (YcpxCourseEntity)arguments.getSerializable ( "course_entity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate ( R.layout.learning_course_ration_fregment,container,false );

        mListView = (ListView)view.findViewById ( R.id.learning_course_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row straight from mAdapter, since a plain ListView has no header
                // shifting positions.
                YcpxCourseEntity entity = (YcpxCourseEntity) mAdapter.getItem ( position );
                // Rows lacking a classid or lessonid are not opened.
                if(entity.classid != null && entity.lessonid != null){
                    // Gives the detail screen a fallback name when the server sent none; this
                    // modifies the entity held by the adapter.
                    if(entity.lessonname == null) entity.lessonname ="课程名称";
                    //启动详情页
                    Intent detailIntent = new Intent(getActivity(), YcpxCourseDetailActivity.class);
                    Bundle data = new Bundle ();
                    data.putSerializable ( "course_entity", entity );
                    detailIntent.putExtras (data);
                    getActivity().startActivity ( detailIntent);

                    //把容器页面也关掉
                    getActivity().finish();
                }

            }
        });
        // No init call here; the adapter is filled only by parse_result_data once the reply
        // arrives.
        mAdapter = new YcpxCourseAdapter ( getActivity() );
        mListView.setAdapter ( mAdapter);
        request_server_data ( 0 );

        return view;
    }

    @Override
    public void onStop() {
        httpRequest.free ();
        super.onStop ();
    }

    /**
     * Converts "items" into course entities, skipping nulls from CreateFromJson, and gives them to
     * the adapter. Nothing is cleared first, and the request type is not used. It returns false
     * when parsing throws.
     */
    public boolean parse_result_data (int param_request_type, String recv_json )
    {
        boolean  result = false;
        JSONObject resultjson =null;



        List<YcpxCourseEntity> list = new ArrayList<> ();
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

    public void request_server_data (int param_request_type)
    {
        if(httpRequest.isRequesting ())return;
        httpRequest.setToken ( BaseApplication.getInstance().getLoginEntity ().uaa_token);
        httpRequest.setRequestListener (  getActivity(), new ServiceRequestAsync.OnServiceRequestListener() {
            @Override
            public void onCompletion(int param_request_type, int status, ServiceRequestResult param_result, String recv_json) {
                // Only a zero result code touches the list; other codes leave it as it was.
                if(param_result.code == 0){

                    parse_result_data (param_request_type,recv_json);
                    mAdapter.notifyDataSetChanged ();
                }
            }
        }, true);
        LoginEntity entity = BaseApplication.getInstance().getLoginEntity ();
        // Always asks for page 1 with 10 entries, keyed by the source course's lessonid.
        String param = ServiceRequestHelper.encryptParam ( build_param_request_message ( entity.stuid,course_entity.lessonid,1,10 ), 2,2 );
        FormBody.Builder formBuilder = new FormBody.Builder();
        FormBody body = formBuilder.add ( "param", param ).build ();
        String url = entity.xtinterface + "relatedCourses";
        httpRequest.openPost ( url, body,param_request_type );
    }
}
