/*
 * Checks a remote configuration service for a newer app version and offers the update to the user.
 * It can also download and install an APK. init must run first, because every other method reads
 * the activity, result handler and message code it stores. checkUpdate sends a GET through
 * ServiceRequestAsync, and a failed request is retried against a static JSON URL. Either response
 * is decrypted and parsed by process_configuration and process_update, which may persist shared
 * configuration and then show the notice dialog or report back. Downloads run on downloadApkThread
 * and report to progressHandler on the UI thread.
 */
package com.alvilix.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	/**
	 * Message codes passed only between downloadApkThread and progressHandler; they are separate
	 * from messageWhat, which is the code the caller chose for its own handler.
	 */
	public static final int WHAT_DOWNLOAD_PROGRESS = 1024;
	public static final int WHAT_DOWNLOAD_FINISH = 1025;
	public static final int WHAT_DOWNLOAD_ERROR = 1026;
	public static final int WHAT_DOWNLOAD_CANCEL = 1027;
	
	/**
	 * Subdirectory of the app's external files directory where the downloaded APK is written.
	 */
	public static final String PATH_UPDATE = "/update";
	
	/**
	 * Download address taken from the update section of the configuration; downloadApkThread reads
	 * it, so process_update must have run before a download starts.
	 */
	private String url;
	private String downloadDir;
	private String appName;
	/**
	 * Set by downloadApkThread once the target file is created, and read by installApk after the
	 * download finishes.
	 */
	private String apkPath;
	/**
	 * Every outcome of a check or download is reported by sending this code to resultHandler, both
	 * given to init.
	 */
	private int messageWhat;
	private Handler resultHandler;
	private Activity activity;
	
	private ProgressBar progressBar;
	private Dialog progressDialog;
	
    /**
     * Written by the cancel button on the UI thread and read by the download thread between
     * chunks, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * When true, process_update stores templates, parameters, configuration and functions in
     * BaseApplication and initializes BaseConstant from the configuration.
     */
    private boolean persistConfig = false;
    
    /**
     * One request object is reused for both lookups; each check calls free on it before installing
     * a new listener.
     */
    private ServiceRequestAsync serviceRequest = new ServiceRequestAsync(ServiceRequestHelper.SECURITY_KEY_CONFIG);
    
    @SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler(){
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case WHAT_DOWNLOAD_PROGRESS:
        		progressBar.setProgress(msg.arg1);
        		break;
        	case WHAT_DOWNLOAD_FINISH:
        		progressDialog.dismiss();
        		// The installer activity is started before System.exit ends this process, so the
        		// install screen is already open when the app closes.
        		installApk();
        		System.exit(0);
        		break;
        	// No break: after the toast, an error falls through to the cancel case, so the dialog
        	// is dismissed and the caller is notified the same way.
        	case WHAT_DOWNLOAD_ERROR:
        		Toast.makeText(activity, R.string.soft_update_error, Toast.LENGTH_SHORT).show();
        	case WHAT_DOWNLOAD_CANCEL:
        		progressDialog.dismiss();
        		resultHandler.sendEmptyMessage(messageWhat);
        		break;
        	}
        };
    };
    
	public void checkUpdate() {
		cheeckConfiguration(true);
	}

	/**
	 * With showResult false the request still runs but its completion is ignored entirely,
	 * including the fallback to the direct URL.
	 */
	public void cheeckConfiguration(boolean showResult){
		serviceRequest.free();
		
		serviceRequest.setTimeout(5, 5, 0);
		
		serviceRequest.setRequestListener(activity, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
            public void onCompletion(int id, int status, ServiceRequestResult result, String resp) {
				if(showResult == false){
					return;
				}
				
				// A successful response that cannot be decrypted or parsed is reported with
				// REQUEST_PARSE; a failed request is not reported here but retried through
				// cheeckConfigurationDirect.
				if(status == ServiceRequestAsync.REQUEST_SUCCEED){
					if(process_configuration(resp) == false){
						Toast.makeText(activity, "解析服务器配置信息失败！", Toast.LENGTH_SHORT).show();
						sendMessage(ServiceRequestAsync.REQUEST_PARSE);
					}
				}
				else{
					// 推送模式失败时改用直传模式
					cheeckConfigurationDirect();
				}
            }
        }, false, false);
		
		// The installed version code is sent with the query, so a lookup failure in getVersionCode
		// sends 0.
		String url = String.format("https://config.example/config/api/query?id=%s&ver=%d&profile=%s", "ycyh", getVersionCode(), "update");
		serviceRequest.openGet(url, 0, null);
	}
	
	/**
	 * Fallback that reads a static JSON file through the same process_configuration; a failure
	 * here is shown and reported with the request status, which ends the check.
	 */
	public void cheeckConfigurationDirect(){
		serviceRequest.free();
		
		serviceRequest.setRequestListener(activity, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
            public void onCompletion(int id, int status, ServiceRequestResult result, String resp) {
				if(status == ServiceRequestAsync.REQUEST_SUCCEED){
					if(process_configuration(resp) == false){
						Toast.makeText(activity, "解析服务器配置信息失败！", Toast.LENGTH_SHORT).show();
						sendMessage(ServiceRequestAsync.REQUEST_PARSE);
					}
				}
				else{
					Toast.makeText(activity, "获取服务器配置信息失败！", Toast.LENGTH_SHORT).show();
					sendMessage(status);
				}
            }
        }, false, false);
		
		String url = "https://config.example/download/ycyh/update_v2.json";
		serviceRequest.openGet(url, 0, null);
	}	
	
	/**
	 * Looks up the version code of the fixed package name below rather than of the running
	 * context; any lookup failure is logged and yields 0, which makes every published version look
	 * newer.
	 */
	public int getVersionCode(){
		int versionCode = 0;
		
        // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
        try {
        	PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.alvilix.mlearning.ycyh", 0);
            versionCode = packageInfo.versionCode;
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return versionCode;
	}
	
    /**
     * Must be called before checkUpdate or any dialog method, since all of them use these fields.
     */
    public void init(Activity activity, Handler resultHandler, int what, boolean persistConfig){
    	this.activity = activity;
    	this.resultHandler = resultHandler;
        this.messageWhat = what;
        this.persistConfig = persistConfig;
    }
    
    /**
     * 安装apk
     */
    public void installApk() {
        File apkfile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        // From Android 7.0 a file URI cannot be passed to another app, so the APK is shared
        // through a FileProvider content URI with read permission granted; the authority string
        // must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            Uri apkUri = FileProvider.getUriForFile(activity, "com.mydomain.fileprovider", apkfile);//在AndroidManifest中的android:authorities值
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile),"application/vnd.android.package-archive");
        }

        activity.startActivity(intent);
    }    
    
	/**
	 * Expects a JSON object whose data field holds an encrypted string, which is decrypted with
	 * the configuration key and vector and handed to process_update. An empty data field, an empty
	 * decryption result, a false from process_update or any exception yields false, and the caller
	 * then reports REQUEST_PARSE.
	 */
	public boolean process_configuration(String resp){
		try {
			JSONObject configJO = new JSONObject(resp);
			
			String content = configJO.optString("data", "");
			if(content.isEmpty()){
				return false;
			}
			
			content = ServiceRequestHelper.decryptParam(content, ServiceRequestHelper.keys[ServiceRequestHelper.SECURITY_KEY_CONFIG], ServiceRequestHelper.vectors[ServiceRequestHelper.SECURITY_KEY_CONFIG]);
			if((content != null) && (!content.isEmpty())) {
				if(process_update(content) == false){
					return false;
				}
			}
			else{
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
    
	public boolean process_update(String resp){
		try {
			JSONObject content = new JSONObject(resp);
			
			// getJSONObject throws when a section is missing, so all five sections are required
			// and a missing one returns false through the catch.
			JSONObject updateConfig = content.getJSONObject("update");
			JSONObject templateJO = content.getJSONObject("templates");
			JSONObject configJO = content.getJSONObject("config");
			JSONObject argumentsJO = content.getJSONObject("parameters");
			JSONObject funcJO = content.getJSONObject("functions");
			
			if((updateConfig == null) || (templateJO == null)){
				return false;
			}
			
			// Stored before the version comparison, so the configuration is persisted whether or
			// not an update is offered.
			if(persistConfig){
				BaseApplication.getInstance().setTemplates(templateJO);
				BaseApplication.getInstance().setParameters(argumentsJO);
				BaseApplication.getInstance().setConfiguration(configJO);
				BaseApplication.getInstance().setFunctions(funcJO);
				
				 // 初始化参数
				BaseConstant.Initialize(configJO);
			}
			
			appName = updateConfig.optString("name", "mlearning");
			url = updateConfig.optString("url", "");
			
			// page, force, minversion and version are required, while name and url fall back to
			// defaults.
			String pageUrl = updateConfig.getString("page");
			boolean isForce = updateConfig.getBoolean("force");
			int minVersion = updateConfig.getInt("minversion");
			// A minimum version above the installed code forces the update: with installed 10,
			// minversion 12 and version 15, the notice appears without a later button.
			if(minVersion > getVersionCode()){
				isForce = true;
			}
			
			if(updateConfig.getInt("version") > getVersionCode()){
				showNoticeDialog(pageUrl, isForce);
			}
			else{
				// No newer version, so the caller is told the check succeeded.
				sendMessage(ServiceRequestAsync.REQUEST_SUCCEED);
			}
		} catch (JSONException e) {
			e.printStackTrace();	
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
    /**
     * 发送消息
     */
    public void sendMessage(int status){
        //通知父窗口下一步操作
        Message msg = new Message();
        // arg1 carries the ServiceRequestAsync status, so the caller can tell success from parse
        // or network failure; paths using sendEmptyMessage leave it 0.
        msg.what = messageWhat;
        msg.arg1 = status;
        msg.arg2 = 0;
        resultHandler.sendMessage(msg);
    }    
    
    /**
     * 显示软件下载对话框
     */
    public void showDownloadDialog() {
    	// 构造软件下载对话框
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.soft_update_message);
    	// 给下载对话框增加进度条
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	// The layout must contain a ProgressBar with id update_progress, which progressHandler
    	// fills as chunks arrive.
    	View v = inflater.inflate(R.layout.update_manager_progress, null);
    	progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
    	builder.setView(v);
		// 取消更新
    	builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only raises the flag and lets the button close the dialog; the download thread
				// sees the flag after its current chunk and sends WHAT_DOWNLOAD_CANCEL.
				cancelled = true;
			}
    	});
    	progressDialog = builder.create();
    	// Back key and outside touches do nothing, so the cancel button is the only way to stop
    	// the download.
    	progressDialog.setCancelable(false);
    	progressDialog.show();
    	// 下载文件
    	cancelled = false;
    	new downloadApkThread(activity).start();
    }

    
	/**
     * 显示更新提示对话框
     */
	public void showNoticeDialog(final String pageUrl, boolean isForce) {
    	// 构造对话框
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.soft_update_title);
    	builder.setMessage(R.string.soft_update_info);
    	// 更新
    	builder.setPositiveButton(R.string.soft_update_downbtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The update button opens the configured page in another app rather than
				// downloading here; the dialog closes and the caller is not notified.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));

		        try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					new StringBuilder().append("Nothing available to handle ").append(intent);
				}
			}
		});
    	// 稍后更新
    	if(!isForce){
	    	builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					resultHandler.sendEmptyMessage(messageWhat);
				}
			});
    	}
    	Dialog noticeDialog = builder.create();
    	noticeDialog.setCancelable(false);
    	noticeDialog.show();
    }
    
    /**
     * 下载apk的线程
     */
    public class downloadApkThread extends Thread {
        public Context context;
        
        public downloadApkThread(Context context){
            this.context = context;
        }
        
		@Override
        public void run() {
            try {
                //获取存储卡目录
                File downloadDir;
                //判断文件夹是否存在
                downloadDir = new File(context.getExternalFilesDir(null), PATH_UPDATE);
                // If the directory cannot be created, opening the file below throws IOException
                // and the error path runs.
                if(!downloadDir.exists()){
                    downloadDir.mkdirs();
                }
                
                //下载文件
                //开始连接网络下载文件到sd卡
                URL apkUrl = new URL(url);
                HttpURLConnection httpConnection = (HttpURLConnection)apkUrl.openConnection();
                httpConnection.connect();
                
                //下载文件大小
                int fileSize = httpConnection.getContentLength();
                InputStream is = httpConnection.getInputStream();
                // Stored on the outer object, since the local variable of the same name shadows
                // the field here.
                UpdateManager.this.downloadDir = downloadDir.toString();
                // The file name comes from the configuration's name field, default mlearning, and
                // an earlier download with that name is overwritten.
                File file = new File(downloadDir, appName + ".apk");
                apkPath = file.toString();
                FileOutputStream fos = new FileOutputStream(file);
                
                byte[] buffer = new byte[1024];
                int len = 0;
                int curLen = 0;
                // Reads 1 KB at a time and posts a percentage after each read: 51200 of 102400
                // bytes gives 50. A read of zero or less ends the loop and posts
                // WHAT_DOWNLOAD_FINISH, while a set cancelled flag stops it after the current
                // chunk is written.
                do {
                    len = is.read(buffer);
                    curLen += len;
                    Message msg = new Message();
                    msg.what = WHAT_DOWNLOAD_PROGRESS;
                    msg.arg1 = (int)(((float)curLen/(float)fileSize) * 100);
                    msg.arg2 = 0;
                    progressHandler.sendMessage(msg);
                    
                    if(len <= 0){
                        //下载完成
                        progressHandler.sendEmptyMessage(WHAT_DOWNLOAD_FINISH);
                        break;
                    }
                    fos.write(buffer,0,len);
                } while(cancelled == false);
                
                fos.close();
                is.close();
                
                // Only the cancel path sends a message here, because the finish message was
                // already posted inside the loop.
                if(cancelled == true){
                    progressHandler.sendEmptyMessage(WHAT_DOWNLOAD_CANCEL);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                progressHandler.sendEmptyMessage(WHAT_DOWNLOAD_ERROR);
            } catch (IOException e) {
            	e.printStackTrace();
        		//输出报错日志
                progressHandler.sendEmptyMessage(WHAT_DOWNLOAD_ERROR);
            }
        }
    }    
}
