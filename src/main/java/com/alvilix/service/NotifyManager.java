/*
 * Polls an HTTP service for notifications on a Handler, saves each returned item through a
 * NotifyDao and announces changes with a local broadcast. init() must run first to set the
 * context, store and org keys, and start() then sends the first message. Each handler run calls
 * notify/init until a reply is parsed, which sets the poll interval, page size and threshold and
 * turns on notify/query. Later runs query for records after maxNid. While running is true, each
 * run reposts pollTask, and a full page of results starts one more request at once.
 */
package com.alvilix.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyManager {
	
	/**
	 * Values for the "type" extra of NOTIFY_BROADCAST: new data was stored, or a read status
	 * changed.
	 */
	static final public int NOTIFY_BROADCAST_TYPE_DATA = 0;
	static final public int NOTIFY_BROADCAST_TYPE_STATUS = 1;	
	static final public String NOTIFY_BROADCAST = "com.alvilix.service.notify";
	
	public Timer timer = null;	
	public TimerTask timerTask = null;
	
	/**
	 * -1 means no known last id; in that case -1 itself is sent as lastxxid.
	 */
	public int maxNid = -1;
	/**
	 * Milliseconds; parse_result_init replaces it with the server's pd seconds times 1000, so pd
	 * 10 gives 10000.
	 */
	public int pollInterval = 5000;
	/**
	 * Compared against the server's total zs to decide whether the local store is cleared.
	 */
	public int threshold = 100;
	public int pageSize = 20;
	
	public boolean running = false;
	/**
	 * Stays false until a notify/init reply parses, and picks which endpoint each poll calls.
	 */
	public boolean notifyEnabled = false;	
	
	public Context context = null;
	public NotifyDao dao = null;
	public ServiceRequestAsync httpRequest = new ServiceRequestAsync(1);
	
	public String pkCorp;
	public String pkDeptdoc;
	public String pkPsncl;	
		
	static final public int MESSAGE_REQUEST_DATA = 1; 	
	
	public Runnable pollTask = new Runnable() {	
		public void run() {
			request( MESSAGE_REQUEST_DATA );
		}
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this manager, so every
	 * poll step runs on that thread.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message message) {

			if( message.what == MESSAGE_REQUEST_DATA ) {
				
				if( ! notifyEnabled )
					request_param();
				else
					request_notify();				
								
				if( running ) {
					// stop() does not remove a pollTask that is already posted, so one more poll
					// can still run after stopping. A pending pollTask is replaced, so one chain polls.
					handler.removeCallbacks(pollTask);
					handler.postDelayed(pollTask, pollInterval);					
				}	
				
			}
			super.handleMessage(message);
		}		
	};
	
	/**
	 * Needs the context set by init(); after free() it is null.
	 */
	public final void sendNotifyBroadcast( int type ) {
		Intent intent = new Intent();
        intent.setAction(NOTIFY_BROADCAST);
        intent.putExtra("type", type);
        context.sendBroadcast(intent);
	}	
	
	public void free() {
		dao = null;
		context = null;
		running = false;
		notifyEnabled = false;		
	}

	
	/**
	 * -1 counts every stored record; any other status counts with 0, so status 1 gives the same
	 * result as 0.
	 */
	public int getNotifyCount( int status ) {
		
		if( dao == null )
			return 0;
		
		if( status == -1 )
			return dao.query_count();
		else
			return dao.query_count(0);
	}
	
	public void init( Context context,
			          String pkCorp,
			          String pkDeptdoc,
			          String pkPsncl ) {
		
		this.context = context;
		this.dao = new NotifyDao( context );
		
		this.pkCorp = pkCorp;
		this.pkDeptdoc = pkDeptdoc;
		this.pkPsncl = pkPsncl;
		
		// Seeds the last id from the store, so the first query resumes after the records already
		// saved.
		maxNid = dao.query_max_nid();
	}
	
	
	// Asks the auth server for the polling settings; once they are read, polls ask for announcements.
	public void request_param() {
		if( context == null )
			return;
		BaseApplication application = BaseApplication.getInstance();
		post( "notify/init", build_param_init( application.getDeviceId_2(), application.getLoginEntity().token, maxNid ), true );
	}

	/**
	 * A call made while a request is still in flight is dropped, not queued. A reply is parsed
	 * only when result code is 0, and init picks which parser handles it.
	 */
	public void post( String path, String param, final boolean init ) {
		if( httpRequest.isRequesting() )
			return;
		FormBody body = new FormBody.Builder().add( "param", ServiceRequestHelper.encryptParam( param, 1, 1 ) ).build();
		httpRequest.setRequestListener( context, new ServiceRequestAsync.OnServiceRequestListener() {
			public void onCompletion( int id, int status, ServiceRequestResult result, String response ) {
				if( result.code != 0 )
					return;
				if( ! init )
					parse_result_notify( response );
				else if( parse_result_init( response ) )
					notifyEnabled = true;
			}
		}, false );
		httpRequest.openPost( BaseConstant.URL_LOGIN + path, body, 0, null );
	}
	
	public String build_param_init( String imie, String token, int lastId ) {
		
		JSONObject param = new JSONObject();		
		try {
			param.put(  "imie", 		imie );
			param.put(  "token",		token );
			param.put(	"pk_corp",		pkCorp );
			param.put(	"pk_deptdoc",	pkDeptdoc );
			param.put(	"pk_psncl",		pkPsncl );

			param.put(	"lastxxid", 	String.valueOf(lastId) );
												
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return param.toString();
	}
	
	public boolean parse_result_init( String result ) {
		
		try {		
			JSONObject json = new JSONObject( result );
			
			// Only the first item is read; a missing or empty array throws, returns false and
			// leaves notifyEnabled false, so the next poll retries init.
			JSONArray items = json.getJSONArray("items");
			JSONObject item = items.getJSONObject(0);
			
			//获取消息总量
			int zs = item.optInt("zs", 0);
			
			//轮询间隔（秒）
			pollInterval = item.optInt("pd", 0) * 1000;		

			//最大下拉数量
			threshold = item.optInt("lxzd", 0);
			
			//单页数量
			pageSize = item.optInt("pagesize", 0);
			
			//消息堆积过多后删除所有记录
			if( zs > threshold ) {				
		    	// With zs 150 and threshold 100, the store is emptied and maxNid drops to -1, so
		    	// the next query starts with no last id.
		    	dao.clear();
				maxNid = -1;
			}						
			
		} catch (JSONException e) {
			e.printStackTrace();
			
			return false;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}			
		
		return true;
	}	
	
	public void request() {
		request( MESSAGE_REQUEST_DATA );
	}
	
	public void request_notify() {
		
		if( context == null )
			return;
		
		if( ! notifyEnabled )
			return;
		
		// The id is refreshed from the store only while it is non-negative, so after a clear it
		// stays -1.
		if( maxNid >= 0 )
			maxNid = dao.query_max_nid();
		
		BaseApplication application = BaseApplication.getInstance();
		post( "notify/query", build_param_notify( application.getDeviceId_2(), application.getLoginEntity().token, maxNid, 0 ), false );
	}	
	
	public String build_param_notify( String imie, String token, int lastId, int path ) {
		
		JSONObject param = new JSONObject();		
		try {
			param.put(  "imie", 		imie );
			param.put(  "token",		token );
			param.put(	"pk_corp",		pkCorp );
			param.put(	"pk_deptdoc",	pkDeptdoc );
			param.put(	"pk_psncl",		pkPsncl );			
			
			param.put(	"type", 		"01" );
			param.put(	"lastxxid", 	String.valueOf(lastId) );
			param.put(	"pagesize",		String.valueOf(pageSize) );
			// request_notify always passes 0 here.
			param.put(	"path",   		String.valueOf(path) );	
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}			
		return param.toString();
	}
	
    
	public boolean parse_result_notify( String result ) {
		
		try {			
			JSONObject json = new JSONObject( result );
			int count = 0;
			
			JSONArray items = json.getJSONArray("items");
			
			for( int i = 0; i < items.length(); i++ ) {				
				JSONObject item = items.getJSONObject(i);
				// Count grows for each item even when no store is set, so paging and the broadcast
				// still follow the reply size.
				NotifyEntity entity = new NotifyEntity( item, 0 );	
				if( dao != null )
					dao.insert( entity );
				
				count++;
			}		
			
			//返回记录数达到页大小，表明当前页还未取完，继续请求
			if( count >= pageSize ) {
				request();
			}			
			
			if( count > 0 ) {
				sendNotifyBroadcast( NOTIFY_BROADCAST_TYPE_DATA );
			}			
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}			
		
		return true;
	}	
	
	
	public List<NotifyEntity> query( int nid, int count, int direction ) {
		
		if( dao == null )
			return null;
		else
			return dao.query( nid, count, direction );
		
	}
	
	/**
	 * Sends a new Message each time; the handler processes it later on its own Looper, not inside
	 * this call.
	 */
	public void request( int what ) {
		Message message = new Message();
		message.what = what;
		handler.sendMessage(message);			
	}	
	
    /**
     * Marks the record read with 1, then broadcasts a status change so listeners can refresh their
     * counts.
     */
    public void set_isread( int nid ) {
    	
    	if( dao == null )
    		return;
    	
    	dao.set_isread( nid, 1 );
    	sendNotifyBroadcast( NOTIFY_BROADCAST_TYPE_STATUS );
      
    }
	
	/**
	 * A null context means init() was not called or free() has run, and in that case polling never
	 * starts.
	 */
	public synchronized void start() {
		
		if( context == null )
			return;
		
		running = true;	
		request( MESSAGE_REQUEST_DATA );	
			
	}
	
	public synchronized void stop() {
		// Only clears the flag; no request already in progress is cancelled.
		running = false;		
	}    
	

}
