/*
 * Progress dialog that shows its message in a custom layout. It keeps the text in defaultMessage,
 * so a message set before the dialog is created is applied in onCreate.
 */
package com.alvilix.common.rpc;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.alvilix.common.R;

public class ServiceRequestProgressDialog extends ProgressDialog {
  public String defaultMessage = "请求服务器数据...";

  public ServiceRequestProgressDialog(Context context)
  {
    super(context);
  }

  public ServiceRequestProgressDialog(Context context, int theme)
  {
    super(context, theme);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_progressdialog);
    TextView progressbar_title = (TextView) findViewById(R.id.progressbar_title);
    progressbar_title.setText(defaultMessage);
  }

  public void setMessage(String s) {
    defaultMessage = s;
    // peekDecorView avoids building the window's views early. This String overload, not
    // ProgressDialog's CharSequence setMessage, is chosen only for String arguments.
    TextView progressbar_title = getWindow().peekDecorView() == null ? null : (TextView) findViewById(R.id.progressbar_title);
    if (progressbar_title != null)
      progressbar_title.setText(s);
  }
}
