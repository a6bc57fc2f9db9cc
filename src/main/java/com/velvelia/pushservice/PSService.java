/*
 * Runs a background polling service that, in the evening hours, fetches a list of notification
 * records from a server and re-broadcasts each one as an intent whose action names a target
 * package. One worker thread, PSServiceTask, sleeps in ten-minute steps and on every fifth wake
 * builds a signed query and calls getPSData. getPSData parses the records, maps group records to
 * an installed package through a second request, fetches store-page details for each record and
 * sends the broadcasts. PSRunApp schedules a one-shot wake-up alarm and sets the shared static
 * PSError flag, which ends the loop. Query signatures come from MD5Sum over the query values plus
 * secretKey.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

public class PSService extends Service
{

	static final String LOG_TAG = "psvpush_UnityPlugin";
	/**
	 * Per service instance; onStartCommand sets it and onDestroy clears it, and the worker loop
	 * checks it before each poll.
	 */
	private boolean isRunning = false;
	/**
	 * Filled in onCreate and then sent both as the psaid query value and as input to the request
	 * hashes.
	 */
	private String android_id = "";
	/**
	 * Static, so it outlives a single service instance; once PSRunApp sets it, the worker loop
	 * exits and nothing in this class sets it back to false.
	 */
	private static boolean PSError = false;
	private static long updateTime = 600000; // 10 minutes
	/**
	 * Starts at 4 so the first wake raises it to 5 and polls at once; after that it resets to 0,
	 * so a poll needs five more ten-minute sleeps, about 50 minutes.
	 */
	private static int count = 4;					
	/**
	 * Minute of the hour at the last worker wake, or -1 before the first one; PSRunApp compares it
	 * with the current minute.
	 */
	private static int lastrun = -1;	
	private static String secretKey = "YOUR_SECRET_KEY";
	private static String PSGetData = "psgetdata.php?";
	private static String PSGetGroup = "psgetgroup.php?";
	private static String PSSendStat = "pssendstat.php?";
	private static String PSGetPMData = "psgetpmdata.php?q=https://play.google.com/store/apps/details?id=";
	/**
	 * Set by the worker thread before each poll and passed on to getPSData as its base URL.
	 */
	private String PSURL;
	/**
	 * Used both as the alarm intent's action and as the receiver class name target in PSRunApp.
	 */
	private static String ACTION_WATCHDOG_OF_SERVICE = "com.velvelia.pushservice.PSBootReceiver";
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate()
	{
		super.onCreate();
		android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d(LOG_TAG, "PSService.onStartCommand.Start ok");
		readFlags(flags);
		isRunning = true;
		// A Thread object can be started only once, so repeated start commands would throw without
		// the NEW check; the loop is driven by the alarm from PSRunApp, not by a sticky restart.
		if(PSServiceTask.getState() == Thread.State.NEW) PSServiceTask.start();
		return START_NOT_STICKY;
	}
	
	void readFlags(int flags)
	{
	    if((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) 
	    {
	    	Log.d(LOG_TAG, "START_FLAG_REDELIVERY");      
	    }
	    if((flags & START_FLAG_RETRY) == START_FLAG_RETRY) 
	    {
	    	Log.d(LOG_TAG, "START_FLAG_RETRY");         
	    }
	}
	
	@SuppressLint("InlinedApi")
	public static void PSRunApp(Context context, boolean set, int timeout)
	{
		Intent intent = new Intent();
	    intent.setAction(ACTION_WATCHDOG_OF_SERVICE);
	    intent.setClass(context, PSBootReceiver.class);       
	    // The same action, class and request code 0 give the same PendingIntent each time, so a
	    // new set replaces the pending alarm and cancel matches it.
	    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    if(set)
	    	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  timeout, alarmIntent);
	    else
	    	am.cancel(alarmIntent);
	    
	    // This broadcast goes out on every call, whether the alarm was set or cancelled, with
	    // pushid 0 and an empty muid.
	    final String ownaction = "PSService." + context.getPackageName();
		Intent ownintent = new Intent();
	    ownintent.setAction(ownaction);
	    ownintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	    ownintent.putExtra("pushid", 0);
	    ownintent.putExtra("muid", "");
	    Log.d(LOG_TAG, "PSService.PSServiceTask.rerun");
	    context.sendBroadcast(ownintent);
	    
	    // Detects a wake-up that did not come about ten minutes after the last one. Example:
	    // lastrun 30 and current minute 45 give 15 > 12, so PSError is set; current 40 gives 10,
	    // which passes. Across the hour, lastrun 57 and current 5 give 52, which passes, but
	    // lastrun 50 gives 45 < 50 and sets the flag.
	    if(lastrun >= 0)
	    {
	    	int currminute = Calendar.getInstance().get(Calendar.MINUTE);
	    	if((currminute < 10 && (lastrun-currminute) < 50) || (currminute >= 10 && (currminute - lastrun) > 12) || (currminute >= 10 && (currminute - lastrun) < 8))
	    	{
	    		PSError = true;
	    		Log.d(LOG_TAG, "PSService.PSServiceTask.longsleeprerun");
	    	}
	    }
	}
	
	@SuppressLint("InlinedApi")
	public static void PSSendStatistic(final Context context, final String psuid, final String psdata, final int id)
	{
		// Runs on its own thread so callers don't block on the network; failures are only logged
		// and the response code is read but not used.
		Thread PSSendStatisticTask = new Thread(new Runnable()
		{
			public void run()
			{
					try
					{
						String PSURL = PSInit.GetPSUrl(context);
						// The server can check the request with the same concatenation order: id,
						// then psuid, then package name, then secretKey.
						String sendhash = MD5Sum(Integer.toString(id) + psuid + context.getPackageName() + secretKey);
						final String sendurl = PSURL + PSSendStat + "id=" + id + "&psuid=" + psuid + "&pscontext=" + context.getPackageName() + "&psdata=" +  psdata + "&hash=" + sendhash;
						URL sendpsurl = new URL(sendurl);
						// Rebuilding through the multi-argument URI constructor percent-encodes
						// characters in psdata and psuid that are not legal in a URL, such as
						// spaces.
						URI sendpsuri = new URI(sendpsurl.getProtocol(), sendpsurl.getUserInfo(), sendpsurl.getHost(), sendpsurl.getPort(), sendpsurl.getPath(), sendpsurl.getQuery(), sendpsurl.getRef());
						HttpURLConnection sendconnect = (HttpURLConnection) sendpsuri.toURL().openConnection();
						sendconnect.setRequestMethod("GET");
						sendconnect.setConnectTimeout(20000);
						sendconnect.setReadTimeout(20000);
						sendconnect.connect();
						sendconnect.getResponseCode();
						sendconnect.disconnect();
					}
					catch (MalformedURLException e) 
					{
						Log.d(LOG_TAG, "PSSendStatistic.ERROR MalformedURLException: " + e);
					}
					catch (IOException e) 
					{
						Log.d(LOG_TAG, "PSSendStatistic.ERROR IOException: " + e);
					}
					catch (URISyntaxException e)
					{
						Log.d(LOG_TAG, "PSSendStatistic.ERROR URISyntaxException: " + e);
					}
				}
		});
		PSSendStatisticTask.start();
		
	}
	
	@Override
	public void onDestroy() 
	{
		isRunning = false;
		super.onDestroy();
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	public boolean getPSData(String _encoding, String _url, String PSURL, String pslocale)
	{
		try
		{
			URL url = new URL(_url);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("GET");
			connect.setConnectTimeout(20000);
			connect.setReadTimeout(30000);
			connect.connect();
			int status = connect.getResponseCode();
			// Only 200 and 201 are read; any other status falls through to the disconnect below.
			if( (status == HttpURLConnection.HTTP_OK) || (status == HttpURLConnection.HTTP_CREATED))
			{
				BufferedReader br = new BufferedReader( new InputStreamReader(connect.getInputStream(), _encoding ));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) 
				{
					sb.append(line + "\n");
				}
				br.close();
				String httpanswer = sb.toString();
				connect.disconnect();
				if(httpanswer.length() > 0)
				{
					// The first character of the body is skipped, then each line is one record
					// with semicolon-separated fields.
					String[] notifarrayall = httpanswer.substring(1).split("\n");
					
					if(notifarrayall == null)
						return false;
					
					final String ownaction = "PSService." + this.getPackageName();
					final String actionprefix = "PSService.";
					String pushaction[] = new String[notifarrayall.length];
					
		    		int pushidatr[] = new int[notifarrayall.length];
		    		String gamepackageatr[] = new String[notifarrayall.length];
		    		String muidatr[] = new String[notifarrayall.length];
		    		String titleatr[] = new String[notifarrayall.length];
		    		String textatr[] = new String[notifarrayall.length];
		    		String urlatr[] = new String[notifarrayall.length];
		    		String versionatr[] = new String[notifarrayall.length];
		    		int flagatr[] = new int[notifarrayall.length];
		    		String small_icon_atr[] = new String[notifarrayall.length];
		    		String groupatr[] = new String[notifarrayall.length];
		    		Intent PushIntent[] = new Intent[notifarrayall.length];
		    		
		    		String pm_title[] = new String[notifarrayall.length];
		    		String pm_url[] = new String[notifarrayall.length];
		    		String pm_text[] = new String[notifarrayall.length];
		    		boolean sendpsnotif[] = new boolean[notifarrayall.length];
		    		String pm_package[] = new String[notifarrayall.length];
		    		
					for(int s=0; s<notifarrayall.length; s++)
			    	{	
						sendpsnotif[s] = true;
			    		// A line with fewer than ten fields throws an index error, which is not
			    		// caught here; it leaves this method and is logged by the worker loop's
			    		// catch.
			    		String currentnotif[] = notifarrayall[s].split(";");
			    		try
			    		{
			    			pushidatr[s] = Integer.parseInt(currentnotif[0]);
			    		}
			    		catch(Exception e)
			    		{
			    			pushidatr[s] = 0;
			    		}
			    		// Fields 1–6, 8 and 9 each lose their last character, so "abc?" becomes
			    		// "abc"; fields 0 and 7 are parsed as integers, defaulting to 0 and 2 if
			    		// parsing fails.
			    		gamepackageatr[s] = currentnotif[1].substring(0, currentnotif[1].length()-1);
			    		muidatr[s] = currentnotif[2].substring(0, currentnotif[2].length()-1);
			    		titleatr[s] = currentnotif[3].substring(0, currentnotif[3].length()-1);
			    		textatr[s] = currentnotif[4].substring(0, currentnotif[4].length()-1);
			    		urlatr[s] = currentnotif[5].substring(0, currentnotif[5].length()-1);
			    		versionatr[s] = currentnotif[6].substring(0, currentnotif[6].length()-1);
			    		try
			    		{
			    			flagatr[s] = Integer.parseInt(currentnotif[7]);
			    		}
			    		catch(Exception e)
			    		{
			    			flagatr[s] = 2;
			    		}
			    		small_icon_atr[s] = currentnotif[8].substring(0, currentnotif[8].length()-1);
			    		groupatr[s] = currentnotif[9].substring(0, currentnotif[9].length()-1);
			    		
			    		pushaction[s] = "";
			    		pm_package[s] = "";
			    		
			    		// A record with flag 1 and a group is held back until a group request
			    		// finds an installed package. If the request fails or none of the listed
			    		// packages is installed, sendpsnotif stays false and no broadcast is sent.
			    		if(flagatr[s] == 1 && groupatr[s].length() > 0)
			    		{
			    			// Takes the characters of the url field after the first 20 as the
			    			// package whose store details are fetched.
			    			pm_package[s] = urlatr[s].substring(20);
			    			sendpsnotif[s] = false;
			    			// Signed over android_id, group and secretKey, in that order.
			    			String group_hash = MD5Sum(android_id + groupatr[s] + secretKey);
							final String group_query_url = PSURL + PSGetGroup + "psaid=" + android_id + "&psgroup=" + groupatr[s] + "&hash=" + group_hash;
							
							URL group_url = new URL(group_query_url);
							HttpURLConnection group_connect = (HttpURLConnection) group_url.openConnection();
							group_connect.setRequestMethod("GET");
							group_connect.setConnectTimeout(20000);
							group_connect.setReadTimeout(30000);
							group_connect.connect();
							int group_status = group_connect.getResponseCode();
							if( (group_status == HttpURLConnection.HTTP_OK) || (group_status == HttpURLConnection.HTTP_CREATED))
							{
								BufferedReader group_br = new BufferedReader( new InputStreamReader(group_connect.getInputStream(), _encoding ));
								StringBuilder group_sb = new StringBuilder();
								String group_line = null;
								while ((group_line = group_br.readLine()) != null) 
								{
									group_sb.append(group_line + "\n");
								}
								group_br.close();
								String group_httpanswer = group_sb.toString();
								group_connect.disconnect();
								if(group_httpanswer.length() > 0)
								{
									String[] group_notifarrayall = group_httpanswer.substring(1).split("\n");
									
									if(group_notifarrayall.length >= 1)
									{
										// Use the first installed package of the group
										for(int i = 0; sendpsnotif[s] == false && i < group_notifarrayall.length; i++)
										{
											// The first installed package listed in the group
											// response becomes both the broadcast target and the
											// gamepackage extra.
											if(PSReceiver.isPackageInstalled(this.getApplicationContext(), group_notifarrayall[i]))
											{
												pushaction[s] = actionprefix + group_notifarrayall[i];
												gamepackageatr[s] = group_notifarrayall[i];
												sendpsnotif[s] = true;
												break;
											}
										}
									}
									else
									{
											pushaction[s] = ownaction;
											small_icon_atr[s] = "small_icon_notify";
											if(groupatr[s].equals("0"))
												sendpsnotif[s] = true;
									}
								}
							}
							else group_connect.disconnect();
			    			
			    		}
			    		else
			    		{
			    			// Plain records are sent only if their own package is installed; the
			    			// action is "PSService." followed by that package name.
			    			if(PSReceiver.isPackageInstalled(this.getApplicationContext(), gamepackageatr[s]) == false)
			    			{
			    				sendpsnotif[s] = false;
			    			}
					    	pushaction[s] = actionprefix + gamepackageatr[s];
					    	pm_package[s] = gamepackageatr[s];
			    		}
		    		
			    		// Store page details for the notification's package
						String PSGetPM_query_url = PSURL + PSGetPMData + pm_package[s] + "&hl=" + pslocale;
						// These servers take the store page details from another host
						if(PSURL.equals("http://store.example/PushService/") || PSURL.equals("http://store.example/PushService/Test/"))
							PSGetPM_query_url = "http://www.scripts.example/Scripts/PushService/" + PSGetPMData + pm_package[s] + "&hl=" + pslocale;
						
						// This request runs for every record, even one that will not be broadcast;
						// an IOException here abandons the remaining records.
						URL psnews_url = new URL(PSGetPM_query_url);
						HttpURLConnection psnewsconnect = (HttpURLConnection) psnews_url.openConnection();
						psnewsconnect.setRequestMethod("GET");
						psnewsconnect.setConnectTimeout(20000);
						psnewsconnect.setReadTimeout(30000);
						psnewsconnect.connect();
						int statusnews = psnewsconnect.getResponseCode();
						if( (statusnews == HttpURLConnection.HTTP_OK) || (statusnews == HttpURLConnection.HTTP_CREATED))
						{
							BufferedReader brnews = new BufferedReader( new InputStreamReader(psnewsconnect.getInputStream(), "UTF-8"));
							StringBuilder sbnews = new StringBuilder();
							String linenews = null;
							while ((linenews = brnews.readLine()) != null) 
							{
								sbnews.append(linenews + "\n");
							}
							brnews.close();
							String httpanswer_news = sbnews.toString();
							psnewsconnect.disconnect();
							String[] notifarraynews = httpanswer_news.split("\n");
							if(notifarraynews.length > 2)
							{
								String newsdata[] = new String[notifarraynews.length];
								String new_str = "";
								for(int i=0; i < notifarraynews.length; i++)
								{
									// Each line loses its last character; then "<p>" and "<br>"
									// become newlines and "</p>" is removed.
									if(notifarraynews[i].length() > 1)
										new_str = notifarraynews[i].substring(0, notifarraynews[i].length()-1);
									else
										new_str = "";
									newsdata[i] = new_str.replace("<p>", "\n");
									new_str = newsdata[i].replace("</p>", "");
									newsdata[i] = new_str.replace("<br>", "\n");
								}
								pm_title[s] = newsdata[0].trim();
								// The first two characters are dropped when the line is longer
								// than two; a shorter line is used trimmed as is.
								if(newsdata[1].length() > 2)
									pm_url[s] = newsdata[1].substring(2).trim();
								else
									pm_url[s] = newsdata[1].trim();
								pm_text[s] = newsdata[2].trim();
							}
						}
						else psnewsconnect.disconnect();
						PushIntent[s] = new Intent();
			    		PushIntent[s].setAction(pushaction[s]);
			    		PushIntent[s].addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			    		PushIntent[s].putExtra("pushid", pushidatr[s]);
			        	PushIntent[s].putExtra("gamepackage", gamepackageatr[s]);
			        	PushIntent[s].putExtra("muid", muidatr[s]);
			        	PushIntent[s].putExtra("title", titleatr[s]);
			        	PushIntent[s].putExtra("text", textatr[s]);
			        	PushIntent[s].putExtra("url", urlatr[s]);
			        	PushIntent[s].putExtra("version", versionatr[s]);
			        	PushIntent[s].putExtra("flag", flagatr[s]);
			        	PushIntent[s].putExtra("s_icon", small_icon_atr[s]);
			        	PushIntent[s].putExtra("vibrate", true);
			        	PushIntent[s].putExtra("sound", false);
			        	PushIntent[s].putExtra("lights", false);
			        	PushIntent[s].putExtra("newstitle", pm_title[s]);
			        	PushIntent[s].putExtra("newsimg", pm_url[s]);
			        	PushIntent[s].putExtra("newsdescr", pm_text[s]);
			        	PushIntent[s].putExtra("group", groupatr[s]);
			        			
			    		if(sendpsnotif[s] == true)
			    			sendBroadcast(PushIntent[s]);
			    	}
					connect.disconnect();
					// The result is false on every path, and the worker thread ignores it.
					return false;
	    		}
			}
			connect.disconnect();
		}
		catch (MalformedURLException e) 
		{
			Log.d(LOG_TAG, "PSService.ERROR MalformedURLException: " + e);
			
		}
		catch (IOException e) 
		{
			Log.d(LOG_TAG, "PSService.ERROR IOException: " + e);
		}

		return false;
	}
	
	Thread PSServiceTask = new Thread
	(				
		new Runnable()
		{
			public void run()
			{
				// Schedules the alarm once, 2,700,000 ms (45 minutes) ahead, when the thread
				// starts.
				PSRunApp(getApplicationContext(), true, 2700000);
				while ( isRunning && (PSError == false) )
				{   
			        try 
			        {   
			        	Thread.sleep(updateTime);
			        	count++;
			        	// Recorded on every wake, so PSRunApp can measure the gap between wakes.
			        	lastrun = Calendar.getInstance().get(Calendar.MINUTE);
						Log.d(LOG_TAG, "PSService.run currcount=" + count);
			        	if(count >= 5)
			        	{	
				        	if(isRunning && (PSError == false) )
					        {
				        		int currhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								Log.d(LOG_TAG, "PSService.run currhour=" + currhour);
								count = 0;
								// Polls only when the hour of day is 17, 18 or 19.
								if(currhour < 20 & currhour >= 17)
								{	
					        		PSURL = PSInit.GetPSUrl(getApplicationContext());
									String pslocale = "en";
									try
									{
										// Falls back to "en" if reading the default locale throws.
										pslocale = Locale.getDefault().getLanguage();
									}
									catch(Exception e)
									{
									}
					        		String hash = MD5Sum(android_id + pslocale + secretKey);
									
									final String query_url = PSURL + PSGetData + "psaid=" + android_id + "&pslocale=" + pslocale + "&hash=" + hash;
				        			
									getPSData("UTF-8", query_url, PSURL, pslocale);
								}
					        }	
					        else
					        	break;
			        	}
			        } 
			        catch (Exception e) 
			        {   
			        	// Any exception, including an interrupted sleep, is printed and the loop
			        	// goes on to the next sleep.
			        	e.printStackTrace();
			        }   
			       
				}
				
				// Reached when isRunning is cleared or PSError is set; the service then stops
				// itself.
				stopSelf();
			}
		}
	);
	
	/**
	 * Returns the MD5 digest as lowercase hex of the string's default-charset bytes.
	 */
	private static String MD5Sum(String strforconvert) 
	{
		byte[] defaultBytes = new byte[0];
		MessageDigest algorithm;
		try 
		{
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(strforconvert.getBytes());
			defaultBytes = algorithm.digest();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		BigInteger bi = new BigInteger(1, defaultBytes);
		String hexString = bi.toString(16);
		// BigInteger drops leading zero digits, so a digest starting with byte 0x0a gives 31 hex
		// digits; the loop pads it back to 32.
		while(hexString.length() < 32)
		{
			hexString = "0" + hexString;
		}
		return hexString;
	}
		
}
