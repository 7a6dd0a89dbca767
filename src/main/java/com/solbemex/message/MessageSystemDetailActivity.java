/*
 * Shows one message's title and content from the intent extras under a fixed action-bar title. A
 * missing title falls back to that same fixed text and missing content shows as empty; the extras
 * themselves must be present.
 */
package com.solbemex.message;

import android.os.Bundle;
import android.widget.TextView;

import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.alvilix.mlearning.R;

public class MessageSystemDetailActivity extends  BaseActivity
{
	private String title;
	private String content;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_notity_detail_layout);
		
		Bundle intent_param = getIntent().getExtras();
		title = intent_param.getString("title", "消息内容");
		content = intent_param.getString("content", "");
		BaseApplication application = (BaseApplication)getApplication();
		application.initCommonActionBar(this,"消息内容");
		
		TextView view = (TextView)findViewById(R.id.message_title);
		view.setText(title);
		view = (TextView)findViewById(R.id.message_content);
		view.setText(content);
	}
}
