/*
 * Shows one course in a web fragment whose web view the inflater builds as a ScormWebView, and
 * records study time through an optional PlayerLearningLog. onCreate picks the content by course
 * type: an image page built from the HTML templates (type 4), the entry page named in the course's
 * index.xml, fetched and read by parseIndexXml (type 5), or an error page for any other type. Only
 * once content is shown does course_opened turn true, a NEW report go out and the two-minute
 * runnable start. The runnable sends LEARNING reports and asks after about an hour of study
 * whether to go on; onDestroy stops it and sends the closing report.
 */
package com.alvilix.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseWebViewFragment;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.R;
import com.alvilix.common.player.PlayerLearningLog;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestAsyncStream;
import com.alvilix.scorm.ScormWebView;
import com.alvilix.scorm.ScormWebViewClient;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import java.io.ByteArrayInputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlayerWebActivity extends BaseActivity  {
	public static final String IMAGE_VIEW_HTML_HEADER = "<!DOCTYPE HTML><html><head><title></title><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,target-densitydpi=medium-dpi,mininum-scale=0.5,maximum-scale=2.0,user-scalable=yes\"><style>img{width:100\u0025;}</style></head>";
	public static final String IMAGE_VIEW_HTML_BODY = "<body style=\"margin:0pt;\"><img src=\"%s\" /></body></html>";
	public static final String IMAGE_VIEW_HTML_ERROR= "<!DOCTYPE HTML><html><head><title></title></head><body>加载网页课件失败，请重试</body></html>";
	
	private BaseWebViewFragment fragment = null;
	private PlayerEntity player_entity;
	private ServiceRequestAsyncStream httpXmlRequest = new ServiceRequestAsyncStream();
	private ServiceRequestAsync httpLogRequest = new ServiceRequestAsync(0);
	private PlayerLearningLog learning_log;
	private long lastTipsTime = Calendar.getInstance().getTimeInMillis();
	private boolean course_opened = false;  

	/**
	 * Returns false, and changes nothing, when the activity has no support action bar. Back and
	 * close both finish the activity; onCreate passes false, so the close button stays hidden.
	 */
	public boolean initCommonActionBar(final BaseActivity activity, String txt_title, boolean show_close) {
		ActionBar bar = activity.getSupportActionBar(); 
        if (bar == null)
        	return false;
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setDisplayShowCustomEnabled(true); 
        bar.setCustomView(R.layout.common_actionbar); 
        bar.getCustomView().findViewById(R.id.common_button_back).setOnClickListener(
        		new View.OnClickListener() {
		            @Override public void onClick(View v) { activity.finish(); }
		        });
        bar.getCustomView().findViewById(R.id.common_title_close).setOnClickListener(
        		new View.OnClickListener() {
		            @Override public void onClick(View v) { activity.finish(); }
		        });
        bar.getCustomView().findViewById(R.id.common_title_close).setVisibility(show_close ? View.VISIBLE : View.GONE);
        
        ((TextView)bar.getCustomView().findViewById(R.id.common_title_name)).setText(txt_title);
        return true;
	}
	 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);  
    	// Each case clears the flag the other case sets, so after a rotation only the flag for the
    	// new orientation is on.
    	switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:  
                //横屏
        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
                break;
            case Configuration.ORIENTATION_PORTRAIT:  
                //竖屏
        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); 
        		break; 
    		}
    }	

	/**
	 * The courseware page runs in a ScormWebView: the web fragment's BridgeWebView is inflated as
	 * one, with the SCORM API for the page and a ScormWebViewClient.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if (BridgeWebView.class.getName().equals(name)) {
			ScormWebView view = new ScormWebView(context, attrs);
			view.setWebViewClient(new ScormWebViewClient(this));
			return view;
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_activity_single_fragment);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("title", null);
        // The title bar shows player_entity.name; the "title" extra read above is not used.
        player_entity = (PlayerEntity) bundle.getSerializable("param");
		initCommonActionBar(this, player_entity.name, false);
		
		LoginEntity le = ((BaseApplication)getApplication()).getLoginEntity();
		// A learning log exists only when external is non-null; every later use checks
		// learning_log for null first.
		if (player_entity.external != null) {
			learning_log = new PlayerLearningLog();
			learning_log.init(le.stuid, le.fenyuan, player_entity.classid, player_entity.courseid, 
				player_entity.name, 0, 0, 100, "", 0, 0, player_entity.external, this);
			learning_log.start();
		}
		else 
			learning_log = null;
		
		// Restarts the clock for the one-hour prompt in the runnable from the moment the activity
		// is created.
		lastTipsTime = Calendar.getInstance().getTimeInMillis();
		FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment into the
        // container, so a new one is added only when none is found there.
        fragment = (BaseWebViewFragment) fm.findFragmentById(R.id.id_fragment_container);
        if (fragment == null) {
        	fragment = BaseWebViewFragment.newInstance(null, null, null, false, false);
            fm.beginTransaction().add(R.id.id_fragment_container,fragment).commit(); 
        }
        
		if (player_entity.type == 4) { // 图片课件
			try {
				// The image URL is path + "RA/RAWFILE." + extname; with path "P/" and extname
				// "jpg" the page shows "P/RA/RAWFILE.jpg" scaled to the full width.
				String data = IMAGE_VIEW_HTML_HEADER + String.format(IMAGE_VIEW_HTML_BODY, 
						player_entity.path + "RA/RAWFILE." + player_entity.extname);
				fragment.loadData("", data);
				course_opened = true;
				if (learning_log != null) learning_log.report(PlayerLearningLog.LEARNING_STATUS_NEW, 0, 0);
				// The first LEARNING report and the hour check run two minutes after the course
				// opens.
				handler.postDelayed(runnable, 120000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (player_entity.type == 5) { // 由 index.xml 指定入口的网页课件
			// If the download or the parse fails, only an alert is shown: course_opened stays
			// false, so no reports are sent, the runnable never starts and onResume does not
			// restart the log.
			httpXmlRequest.setRequestListener(this, new ServiceRequestAsyncStream.OnServiceRequestListener()  {
				@Override
				public void onCompletion(int id, int code, byte[] binary) {
					if (code == ServiceRequestAsyncStream.REQUEST_SUCCEED) {
						String path = parseIndexXml(binary);
						if (path == null) { showAlert("", "解析网页课件失败！"); return ; }
						// Backslashes in the entry path become slashes, so "res\index.htm" loads
						// as path + "RA/res/index.htm".
						path = path.replace('\\', '/');
						fragment.loadUrl(player_entity.path + "RA/" + path);
						course_opened = true;
						if (learning_log != null) learning_log.report(PlayerLearningLog.LEARNING_STATUS_NEW, 0, 0);
						handler.postDelayed(runnable, 120000);
					} 
					else 
						showAlert("", "访问网页课件失败！");
				}
				
		    }, false, false);
			httpXmlRequest.openGet(player_entity.path + "RA/index.xml", 0);
		}
		else {
			// Unsupported types get the error page and leave course_opened false.
			fragment.loadData(null, IMAGE_VIEW_HTML_ERROR);
		}
		
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * A dialog with one button that only dismisses it.
	 */
	public void showAlert (String title, String message)  {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton("确定", null);
		builder.show(); 
	}
	
	/**
	 * Returns the entry path from the first ENTRY element in the document, or null when parsing
	 * fails, there is no ENTRY, or its type attribute is not "link".
	 */
	public String parseIndexXml(byte[] binary) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止加载外部实体；解析器不支持时保持默认
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(binary));
			if (doc == null)
				return null;
			Element root = doc.getDocumentElement();
			// getElementsByTagName searches every depth in document order, so item(0) is the first
			// ENTRY anywhere under the root.
			NodeList entries = root.getElementsByTagName("ENTRY");
			if (entries.getLength() < 1)
				return null;
			
			Element elem = (Element)entries.item(0);
			String type = elem.getAttribute("type");
			String base = elem.getAttribute("base");
			String href = elem.getAttribute("href");
			if (!type.equals("link"))
				return null;
			
			// A base of "." or "" means the href is already relative to the course's RA folder;
			// otherwise they are joined, so base "html" and href "a.htm" give "html/a.htm".
			if (base == null || base.equals(".") || base.isEmpty())
				return href;
			
			return base + "/" + href; 
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override public void onDestroy() { 
		// The runnable is posted and the opening report is sent only once the course has opened.
		// The COMPLETED report is the closing one, sent before the log is freed.
		if (course_opened) {
			handler.removeCallbacks(runnable);
			if (learning_log != null) {
				learning_log.report(PlayerLearningLog.LEARNING_STATUS_COMPLETED, 0, 0);
				learning_log.free();
			}
		}
		super.onDestroy(); 
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment handles the key first; the activity's default handling runs only when the
		// fragment does not consume it.
		if (fragment != null && fragment.onKeyDown(keyCode, event))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The log stops on every pause, but onResume restarts it only when the course opened.
		if (learning_log != null)
			learning_log.stop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (course_opened && learning_log != null)
			learning_log.start();
	}
	
	/**
	 * Created with the activity, so it posts to that thread's looper; runnable reposts itself
	 * through it.
	 */
	public Handler handler =new Handler();
	public Runnable runnable=new Runnable(){
	    @Override
	    public void run() {
	    	if (learning_log != null)
				learning_log.report(PlayerLearningLog.LEARNING_STATUS_LEARNING, 0, 0);
			
			// With ticks every two minutes, the check first passes at the first tick more than
			// 3,600,000 ms (one hour) after lastTipsTime, about 60 to 62 minutes in.
			if (Calendar.getInstance().getTimeInMillis() - lastTipsTime > 3600000) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PlayerWebActivity.this);
				builder.setMessage("本课件您已经学习超过1小时，是否继续学习！");
				builder.setPositiveButton("继续", new DialogInterface.OnClickListener() { 
					@Override public void onClick(DialogInterface dialog,int which) {  
						if (learning_log != null) learning_log.start();
						lastTipsTime = Calendar.getInstance().getTimeInMillis();
						dialog.dismiss(); }
				});
				builder.setNegativeButton("退出", new DialogInterface.OnClickListener() { 
					@Override public void onClick(DialogInterface dialog, int which) { 
						dialog.dismiss();
						PlayerWebActivity.this.finish(); }  });
				
				if (learning_log != null) learning_log.stop();
				lastTipsTime = Long.MAX_VALUE; // no further prompt until this one is answered
				AlertDialog dialog = builder.create();
				// The dialog cannot be dismissed by back or an outside touch, so the user must
				// choose to continue, which restarts the log and the clock, or to quit.
				dialog.setCancelable(false);
				dialog.show();
			}
			// The runnable reposts itself even while the prompt is showing; only removeCallbacks
			// in onDestroy ends the loop.
			handler.postDelayed(this, 120000);//每两分钟执行一次runnable. 
	    }
	};	
}
