/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast comes
 * back to this same receiver. The scheduling methods pack the title, text, icons and sound,
 * vibrate and lights switches into intent extras. The pushid is the stored last id plus one, and
 * it doubles as the PendingIntent request code. onReceive shows a notification only when its
 * pushid is above the "lastnotifid" value in default SharedPreferences, then posts it according to
 * the flag extra, for some flags recording the id and storing news fields. That stored id is the
 * state linking scheduling, display and CancelNotification.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class PSReceiver extends BroadcastReceiver {
		
	static final String LOG_TAG = "psvpush_UnityPlugin";
	
	public static void SetNotification(Context context, long in, String title, String text, String ticker, int sound, int vibrate, int lights, String s_icon_name)
	{
		// Delegates with no large icon and a fixed color; the color only has an effect when lights
		// is 1.
		SetNotification(context, in, title, text, ticker, sound, vibrate, lights, s_icon_name, "", 0xaa66cc);
    }
	
	public static void SetNotification(Context context, long in, String title, String text, String ticker, int sound, int vibrate, int lights, String s_icon_name, String l_icon_name, int color)
	{
    	// The new id is not written back here, so two calls before any display get the same id,
    	// and with FLAG_UPDATE_CURRENT the second call's extras replace the first's on that alarm.
    	int id = PSReceiver.getlastnotif(context)+1;

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context,PSReceiver.class);

		intent.putExtra("pushid", id); 
		intent.putExtra("gamepackage", context.getPackageName());
		// An empty muid passes the user check in onReceive, which compares only muids longer than
		// two characters.
		intent.putExtra("muid", "");
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("url", "");
		intent.putExtra("version", "");
		// Flag 0 makes onReceive post under the fixed id 1 without updating the stored last id.
		intent.putExtra("flag", 0);
		intent.putExtra("s_icon", s_icon_name);
		intent.putExtra("l_icon", l_icon_name);
		// Only an argument of exactly 1 turns a switch on; any other int turns it off.
		intent.putExtra("vibrate", (vibrate==1));
		intent.putExtra("sound", (sound==1));
		intent.putExtra("lights", (lights==1));
		intent.putExtra("ticker", ticker);
		intent.putExtra("color", color);
		
		// The value in is a delay in milliseconds from now, and RTC_WAKEUP wakes the device when
		// it is due.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + in, PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
	
	public static void SetRepeatingNotification(Context context, long in, String title, String text, String ticker, long rep, int sound, int vibrate, int lights, String s_icon_name, String l_icon_name, int color)
	{
		int id = PSReceiver.getlastnotif(context)+1;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context,PSReceiver.class);

		intent.putExtra("pushid", id); 
		intent.putExtra("gamepackage", context.getPackageName());
		intent.putExtra("muid", "");
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("url", "");
		intent.putExtra("version", "");
		intent.putExtra("flag", 0);
		intent.putExtra("s_icon", s_icon_name);
		intent.putExtra("l_icon", l_icon_name);
		intent.putExtra("vibrate", (vibrate==1));
		intent.putExtra("sound", (sound==1));
		intent.putExtra("lights", (lights==1));
		intent.putExtra("ticker", ticker);
		intent.putExtra("color", color);	
			
		// Each repeat, every rep milliseconds, redelivers the same pushid with flag 0, so it keeps
		// passing the id check while the stored last id stays below it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + in, rep, PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));	
    }
	
	private static int getlastnotif(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	int lastnotif=1;
    	try
    	{
    		// The id is stored as a string; a missing or unparsable value gives 1, so the first
    		// scheduled id is 2.
    		lastnotif= Integer.parseInt( sp.getString("lastnotifid","1") );
    	}
    	catch(Exception e){}
		
		return lastnotif;
	}
	
	private void setlastnotif(Context context, int id)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor ed = sp.edit();
		ed.putString("lastnotifid", ""+id);
		// commit writes synchronously, so a later getlastnotif in the same process sees the new
		// id.
		ed.commit();
	}
	
	public void setlastnews(Context context, String pstitle, String psimgurl, String psdescr, int psflag, String pspackage)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor ed = sp.edit();
		ed.putString("psisnews", "1");
		ed.putString("pstitle", pstitle);
		ed.putString("psimgurl", psimgurl);
		ed.putString("psdescr", psdescr);
		// Flags 1 and 3 are stored as "1" and every other flag as "0"; psisnews marks that news is
		// waiting.
		if (psflag==1 || psflag==3) ed.putString("psflag", "1");
		else ed.putString("psflag", "0");
		ed.putString("pspackage", pspackage);
		ed.commit();
	}
	
	// function for check is app installed or not in device
	public static boolean isPackageInstalled(Context context, String packagename) {
	    PackageManager pm = context.getPackageManager();
	    try {
	    	// getPackageInfo throws when the package is unknown, and any exception here counts as
	    	// not installed.
	    	pm.getPackageInfo(packagename, 0);
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) 
	{	int lastnotif = PSReceiver.getlastnotif(context);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String psuid = sp.getString("UID", "");
		
		// With the default stored value of 1, a missing pushid gives 0 and is never shown.
		int id = intent.getIntExtra("pushid", 0);
		String muid = intent.getStringExtra("muid");
		boolean donotif=true;
		// A muid longer than two characters targets one user and must equal the stored UID.
		if((muid!=null) && (muid.length()>2))
		{
			if(!muid.equals(psuid)) donotif=false;
		}
		// For example, with a stored id of 5, pushid 6 is shown and pushid 5 is dropped.
		if ((id>lastnotif) & donotif)
		{		
			String gamepackage = intent.getStringExtra("gamepackage");
	    	String title= intent.getStringExtra("title");
	    	String text= intent.getStringExtra("text");
	    	String url= intent.getStringExtra("url");
	    	String version= intent.getStringExtra("version");
	    	int flag = intent.getIntExtra("flag", 0);
	    	String s_icon = intent.getStringExtra("s_icon");
	    	String l_icon = intent.getStringExtra("l_icon");
	    	String ticker = intent.getStringExtra("ticker");  	
	    	boolean sound = intent.getBooleanExtra("sound", false);
	    	boolean vibrate= intent.getBooleanExtra("vibrate", false);
	    	boolean lights = intent.getBooleanExtra("lights", false);
	    	int color = intent.getIntExtra("color", 0);
	    	String newstitle= intent.getStringExtra("newstitle");
	    	String newsimg= intent.getStringExtra("newsimg");
	    	String newsdescr= intent.getStringExtra("newsdescr");
	    	String group= intent.getStringExtra("group");
	    	// A missing or one-character small icon or title falls back to the app-wide values
	    	// kept in preferences.
	    	if((s_icon==null) || (s_icon.length()<2))
	    	{
	    		s_icon=sp.getString("s_app_icon", "");
	    	}
	    	if((title==null) || (title.length()<2))
	    	{
	    		title=sp.getString("blank_title", "");
	    	}
	    	if(l_icon==null) l_icon="";
	    	
	    	// News fields that were not sent default to the notification's own title and text.
	    	if(newstitle==null) newstitle=title;
	    	if(newsimg==null) newsimg="";
	    	if(newsdescr==null) newsdescr=text;
	    	
	        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	    	PendingIntent contentIntent;
	    	Uri address = Uri.parse("");
	    	Intent go_app;
	    	if (url.length()>0) 
	    	{
	    		if(url.length()>7)
	    		{
	    			if (url.substring(0, 7).equals("http://") | url.substring(0, 8).equals("https://") | url.substring(0, 8).equals("market:/"))
	    			{
	    				address = Uri.parse(url);
	    			}
	    			else
	    			{
	    				address = Uri.parse("http://"+url);
	    			}
	    		}
	    		else
	    		{
	    			address = Uri.parse("http://"+url);
	    		}
	    		
	    		// Only flag 1 with group "0" opens the address in a viewer; otherwise the intent
	    		// uses the gamepackage string as its action.
	    		if ((flag==1) && (group.equals("0"))) 
	    			{	    				
	    				go_app = new Intent(Intent.ACTION_VIEW, address);
	    			}
	    			else 
	    			{ 
	    				go_app = new Intent(gamepackage);
	    			}
	    	} else	go_app = new Intent(gamepackage);
			if(flag==1)
			{
				if(!group.equals("0"))
				{
					// The part of url after its first 20 characters is stored as the news package.
					setlastnews(context, newstitle, newsimg, newsdescr, flag, url.substring(20));
				}
			}
			else
			if (flag>1)
			{
				setlastnews(context, newstitle, newsimg, text, flag, gamepackage);
			}
			Resources res = context.getResources();
			// Request code 0 with no flags is used for every notification's tap action.
			contentIntent = PendingIntent.getActivity(context, 0, go_app, 0);
			
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(contentIntent)
			            .setWhen(System.currentTimeMillis())
			            .setAutoCancel(true)
			            .setContentTitle(title)
			            .setContentText(text)
			            .setTicker(ticker);
			if((s_icon!=null) && (s_icon.length()>0))
			{
				try
				{
					// If resolving the named icon throws, the catch retries with the app-wide
					// small icon.
					builder.setSmallIcon(res.getIdentifier(s_icon, "drawable", context.getPackageName() ));
				}
				catch(Exception e)
				{
					builder.setSmallIcon(res.getIdentifier(sp.getString("s_app_icon", ""), "drawable", context.getPackageName() ));
				}
			}
			
			if((l_icon!=null) && (l_icon.length()>0))
			{
				try
				{
					builder.setLargeIcon(BitmapFactory.decodeResource(res,res.getIdentifier(l_icon, "drawable", context.getPackageName() )));
				}
				catch(Exception e){}
			}
			
			if (sound)  builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
											else builder.setSound(null);
			// The pattern waits 1000 ms and then vibrates for 1000 ms.
			if (vibrate) builder.setVibrate(new long[] { 1000, 1000});
											else builder.setVibrate(null);
			// The LED blinks in the given color, 1000 ms on and 1000 ms off.
			if (lights) builder.setLights(color, 1000, 1000);
			Notification notification = builder.build();
			
			String current_version = "";
			
			Log.d(LOG_TAG, "PSReceiver.onReceive.Show");
			String datestr = PSInit.currentdatetime(context);
			// The statistic is sent before the flag switch, so it goes out even when the switch
			// posts nothing.
			PSService.PSSendStatistic(context, psuid, datestr, id);
			
			switch (flag)
			{
				// Each flag-0 notification reuses id 1, so it replaces the previous one and leaves
				// the stored last id unchanged.
				case 0: notificationManager.notify(1, notification);
						break;
				// Flag 1 is shown only when the package named by url from index 20 is not
				// installed; if the substring throws, the name stays empty.
				case 1: String newpackageName="";
						try
						{
							newpackageName=url.substring(20);
						}
						catch(Exception e)
						{
							Log.d(LOG_TAG, "PSReceiver.onReceive.Flag=1, Bad rk "+newpackageName);
						}
						if (!isPackageInstalled(context, newpackageName))
						{
							setlastnotif(context, id);
							notificationManager.notify(id, notification);
						}
						break;
				case 2: setlastnotif(context, id);
						notificationManager.notify(id, notification);
						break;
				case 3: 
						try 
						{
							// Flag 3 is shown only when the version extra differs from the
							// installed versionName; a failed lookup leaves the version empty.
							current_version = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
						} 
						catch (Exception e) {}
						if (!version.equals(current_version))
						{
							setlastnotif(context, id);
							notificationManager.notify(id, notification);
						}
						break;
				// Flags 2 and 4 always show and record their id; any flag value not listed shows
				// nothing.
				case 4:
						setlastnotif(context, id);
						notificationManager.notify(id, notification);
						break;
			}
		}
		Log.d(LOG_TAG, "PSReceiver.onReceive.ok");
	}

	public static void CancelNotification(Context context){
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context,PSReceiver.class);
        // PendingIntent matching ignores extras, so this bare intent with request code last id
        // plus one finds the newest alarm scheduled since the last recorded display.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PSReceiver.getlastnotif(context)+1, intent, 0);
        am.cancel(pendingIntent);
	}

}
