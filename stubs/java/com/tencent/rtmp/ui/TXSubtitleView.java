// Stand-in for the player SDK's subtitle view (type only here).
package com.tencent.rtmp.ui;

import android.content.Context;
import android.view.View;

public class TXSubtitleView extends View {
    public TXSubtitleView(Context context) {
        super(context);
    }
}
