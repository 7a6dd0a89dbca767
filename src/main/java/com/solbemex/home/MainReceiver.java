/*
 * Relays each alarm broadcast armed by MainService back into MainService as a sync command, so the
 * service runs the sync and arms the next alarm.
 */
package com.solbemex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MainReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        // The command is always MainService.COMMAND_SYNC_SERVER. "execute" and
        // "period" are copied from the alarm's extras.
        Bundle bundle = intent.getExtras();
        Intent i = new Intent(context, MainService.class);
        Bundle bundlec = new Bundle();
        bundlec.putInt("command", MainService.COMMAND_SYNC_SERVER);
        bundlec.putBoolean("execute", bundle.getBoolean("execute", false));
        bundlec.putInt("period", bundle.getInt("period", 0));
        i.putExtras(bundlec);
	    
        // Starting the service again re-arms the alarm whenever the copied period is nonzero.
        context.startService(i);
	}
}
