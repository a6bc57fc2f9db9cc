/*
 * Logs the action of each broadcast it receives, then calls PSInit.PSStartService with the
 * context, so boot and alarm broadcasts lead to a service start.
 */
package com.velvelia.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PSBootReceiver extends BroadcastReceiver {

	static final String LOG_TAG = "psvpush_UnityPlugin";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(LOG_TAG, "PSBootReceiver.onReceive " + intent.getAction());
		PSInit.PSStartService(context);
	}
}
