/*
 * Checks for a newer app version by fetching an XML file from a URL given to init, and if one
 * exists offers to download and install the APK. init must run first to store the context, result
 * handler, message code and XML address. checkUpdate starts downloadXmlThread, which parses the
 * file into updateInfo and signals progressHandler. The handler compares versions on the UI thread
 * and shows the notice dialog, which leads to the download dialog and downloadApkThread. Most
 * endings report messageWhat to resultHandler, while a finished download launches the installer
 * and exits the process.
 */
package com.alvilix.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.alvilix.mlearning.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateManager_Direct {
	public static final int RETURN_CODE_SUCCEEDED = 0;
	public static final int RETURN_CODE_ERROR     = 1;
	public static final int RETURN_CODE_CANCEL    = 2;
	
	public static final int WHAT_DOWNLOAD_PROGRESS = 1024;
	public static final int WHAT_DOWNLOAD_FINISH = 1025;
	public static final int WHAT_DOWNLOAD_ERROR = 1026;
	public static final int WHAT_DOWNLOAD_CANCEL = 1027;
	/**
	 * Codes posted by downloadXmlThread to progressHandler with the result of fetching and parsing
	 * the update XML.
	 */
	public static final int WHAT_XML_SUCCEEDED = 1028;
	public static final int WHAT_XML_ERROR = 1029;
	
	public static final String PATH_UPDATE = "/update";
	
	private String updateXmlUrl;
	private String downloadDir;
	private String apkPath;
	private int messageWhat;
	private Handler resultHandler;
	private Context context;
	
	/**
	 * Filled by downloadXmlThread with the version, name and url entries; the handler and
	 * downloadApkThread read it afterward.
	 */
	private HashMap<String,String> updateInfo;
	
	private ProgressBar progressBar;
	private Dialog progressDialog;
	
    /**
     * Set by either the cancel button or the back key on the UI thread and read by the download
     * thread between chunks, hence volatile.
     */
    private volatile boolean cancelled = false;
	
    @SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler(){
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	case WHAT_XML_SUCCEEDED:
        		// The version is stored as text and compared with the installed code: version 15
        		// against installed 12 shows the notice, while 12 or less just reports to the
        		// caller.
        		int version = Integer.parseInt(updateInfo.get("version"));
        		if (version > getVersionCode())
        			showNoticeDialog();
        		else
        			resultHandler.sendEmptyMessage(messageWhat);
        		break;
        	case WHAT_XML_ERROR:
        		// A fetch or parse failure shows a toast and then reports, so the caller carries
        		// on without updating.
        		Toast.makeText(context, R.string.soft_update_error, Toast.LENGTH_SHORT).show();
        		resultHandler.sendEmptyMessage(messageWhat);
        		break;
        	case WHAT_DOWNLOAD_PROGRESS:	
        		progressBar.setProgress(msg.arg1);
        		break;
        	case WHAT_DOWNLOAD_FINISH:
        		progressDialog.dismiss();
        		installApk();
        		System.exit(0);
        		break;
        	// No break: the error toast falls through to the cancel case, which dismisses the
        	// dialog and notifies the caller.
        	case WHAT_DOWNLOAD_ERROR:
        		Toast.makeText(context, R.string.soft_update_error, Toast.LENGTH_SHORT).show();
        	case WHAT_DOWNLOAD_CANCEL:
        		progressDialog.dismiss();
        		resultHandler.sendEmptyMessage(messageWhat);
        		break;
        	}
        };
    };
    
	/**
	 * Returns at once; the result arrives later through progressHandler.
	 */
	public void checkUpdate() {
		//获得版本版本信息
		new downloadXmlThread().start();
	}

	public int getVersionCode(){
		int versionCode = 0;
		
        // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
        try {
        	// Reads the fixed package name below; any lookup failure is logged and yields 0,
        	// making every published version look newer.
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.alvilix.mlearning.ycyh", 0);
            versionCode = packageInfo.versionCode;
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return versionCode;
	}
	
    /**
     * xmlUrl is the address of the update XML fetched by downloadXmlThread.
     */
    public void init(Context context, Handler resultHandler, int what, String xmlUrl){
    	this.context = context;
    	this.resultHandler = resultHandler;
        this.messageWhat = what;
        this.updateXmlUrl = xmlUrl;
    }
    
    /**
     * 安装apk
     */
    public void installApk() {
        File apkfile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        // From Android 7.0 the APK must be shared through a FileProvider content URI with read
        // permission granted; the authority must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            Uri apkUri = FileProvider.getUriForFile(context, "com.mydomain.fileprovider", apkfile);//在AndroidManifest中的android:authorities值
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile),"application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }    

    /**
     * 解析XML文件
     */
	public HashMap<String,String> parseXml(InputStream inStream) throws Exception{
        // Keeps the text of version, name and url elements that are direct children of the root;
        // other and deeper elements are ignored, and a repeated element overwrites the earlier
        // value. A root holding version 15, name app and a url element gives three entries.
        HashMap<String, String> xmlMap = new HashMap<String, String>();
        
        //创建一个解析xml的工厂对象
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        //禁止DOCTYPE及外部实体
        try {
            // DOCTYPE declarations are rejected, so no DTD or external entity is read; a parser
            // lacking this feature throws ParserConfigurationException, which is ignored and
            // parsing goes on without it.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            //解析器不支持此特性时忽略
        }
        // Entity references stay as nodes instead of being replaced by their text.
        dbFactory.setExpandEntityReferences(false);
        //解析xml
        DocumentBuilder builder = dbFactory.newDocumentBuilder();
        
        //获得一个xml文件
        Document document = builder.parse(inStream);
        //获得根元素结点
        Element root = document.getDocumentElement();
        //获得根元素下的子元素结点
        NodeList childNodes = root.getChildNodes();
        //遍历这些子元素
        for (int j = 0; j < childNodes.getLength(); j++) {
            Node childNode = childNodes.item(j);
            //判断是否是元素结点
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                //转换成元素结点
                Element childElement = (Element) childNode;
                //判断是否存在版本信息结点
                if ("version".equals(childElement.getNodeName())) {
                    // The first child is the element's text node; an empty element has none, and
                    // the resulting exception reaches the catch in downloadXmlThread as
                    // WHAT_XML_ERROR.
                    xmlMap.put("version", childElement.getFirstChild().getNodeValue());
                }
                else if ("name".equals(childElement.getNodeName())) {
                    xmlMap.put("name", childElement.getFirstChild().getNodeValue());
                }
                else if ("url".equals(childElement.getNodeName())) {
                    xmlMap.put("url", childElement.getFirstChild().getNodeValue());
                }
            }
        }
        return xmlMap;
    }
	
    /**
     * 显示软件下载对话框
     */
    public void showDownloadDialog() {
    	// 构造软件下载对话框
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.soft_update_message);
    	// 给下载对话框增加进度条
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View v = inflater.inflate(R.layout.update_manager_progress, null);
    	// The layout must hold a ProgressBar with id update_progress, which progressHandler
    	// updates.
    	progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
    	builder.setView(v);
		// 取消更新
    	builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelled = true;
			}
    	});
    	progressDialog = builder.create();
    	// Back key cancels too, through the listener below that sets the same flag as the cancel
    	// button, while outside touches are ignored so a stray tap does not stop the download.
    	progressDialog.setCancelable(true);
    	// 返回键关闭对话框时同样取消下载
    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
    	});
    	progressDialog.setCanceledOnTouchOutside(false);
    	progressDialog.show();
    	// 下载文件
    	cancelled = false;
    	new downloadApkThread(context).start();
    }

    /**
     * 下载存在新版本 通知是否下载
     */
    public void showNoticeDialog() {
    	// 构造对话框
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle(R.string.soft_update_title);
    	builder.setMessage(R.string.soft_update_info);
    	// 更新
    	builder.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The notice is dismissed before the download dialog opens, so only one dialog is
				// shown.
				dialog.dismiss();
                                
				// 显示下载对话框
				showDownloadDialog();
			}
		});
    	// 稍后更新
    	builder.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Postponing reports messageWhat so the caller proceeds without updating.
				resultHandler.sendEmptyMessage(messageWhat);
			}
		});
    	
    	Dialog noticeDialog = builder.create();
    	// Left cancelable by default; closing it with the back key sends nothing to resultHandler.
    	noticeDialog.show();
    }
    
	/**
	 * 从服务器获取xml解析
	 */
	public class downloadXmlThread extends Thread{
		@Override
		public void run() {
			try {
				// 5000 ms connect and read timeouts; any exception, including a timeout or XML
				// parse failure, becomes WHAT_XML_ERROR in the catch below.
				HttpClient client = new DefaultHttpClient();
				//连接超时
				client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				//读取超时
				client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);   
				HttpGet get = new HttpGet(updateXmlUrl);
				HttpResponse response = client.execute(get);
				// Success needs HTTP 200, a response body and a version entry in the parsed XML;
				// each missing piece ends with WHAT_XML_ERROR.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
					HttpEntity entity = response.getEntity();
					if(entity == null){
						progressHandler.sendEmptyMessage(WHAT_XML_ERROR);
						return;
					}
					// Assigned on this background thread and read later on the UI thread once the
					// success message is handled.
					updateInfo = parseXml(entity.getContent());
					if(updateInfo == null || updateInfo.get("version") == null){
						progressHandler.sendEmptyMessage(WHAT_XML_ERROR);
						return;
					}
					
					progressHandler.sendEmptyMessage(WHAT_XML_SUCCEEDED);
				}
				else{
					progressHandler.sendEmptyMessage(WHAT_XML_ERROR);
				}
			}
			catch (Exception e) {
				progressHandler.sendEmptyMessage(WHAT_XML_ERROR);
			}
		}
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
                if(!downloadDir.exists()){
                    downloadDir.mkdirs();
                }
                
                //下载文件
                //开始连接网络下载文件到sd卡
                URL apkUrl = new URL(updateInfo.get("url"));
                HttpURLConnection httpConnection = (HttpURLConnection)apkUrl.openConnection();
                httpConnection.connect();
                
                //下载文件大小
                int fileSize = httpConnection.getContentLength();
                InputStream is = httpConnection.getInputStream();
                UpdateManager_Direct.this.downloadDir = downloadDir.toString();
                File file = new File(downloadDir, updateInfo.get("name") + ".apk");
                apkPath = file.toString();
                FileOutputStream fos = new FileOutputStream(file);
                
                byte[] buffer = new byte[1024];
                int len = 0;
                int curLen = 0;
                // Reads 1 KB at a time and posts a percentage after each read: 51200 of 102400
                // bytes gives 50. A read of zero or less posts WHAT_DOWNLOAD_FINISH and breaks,
                // while a set cancelled flag stops the loop after the current chunk is written.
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
