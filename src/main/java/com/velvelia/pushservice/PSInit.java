/*
 * Registers the app with a push server, keeps the device identifier and the server's base address
 * in the default shared preferences, and starts PSService. PSStart works out an identifier and
 * returns it at once, while a worker thread fetches the base address, saves the identifier, title,
 * icon and address, sends a signed registration request and starts the service if no matching
 * process is running. PSSendClick later reuses the saved identifier and address to report a click.
 * GetPSNews and PSSetIsNews read and reset news fields in the same preferences. Each request
 * carries an MD5 hex hash of its values followed by secretKey.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PSInit extends Application {
 
    /**
     * Appended last to the string hashed by PSSendClick and by PSSendGetRequest.
     */
    private static String secretKey = "YOUR_SECRET_KEY";
    /**
     * GetPSUrl asks this address for the current base address; the registrar and click paths are
     * appended to that base address, not to this one.
     */
    private static String CheckPSURL = "http://notify.example/PushService/psgeturl.php";
    private static String PSURL;
    /**
     * Both script paths end in '?', so the query parameters follow them directly once they are
     * appended to the base address.
     */
    private static String PSRegistrar = "psregistrar.php?";
    private static String PSSendClick = "pssendclick.php?";
    /**
     * These Start fields hold PSStart's arguments for its worker thread; a later call overwrites
     * them, even while an earlier worker is still reading them.
     */
    private static Context Startcontext;
    private static String Starts_app_icon, Startmyapp_blank_title, Startlastpsuid;
    final static String LOG_TAG = "psvpush_UnityPlugin";
   
    @SuppressLint({ "InlinedApi", "NewApi" })
	public static String PSStart(Context context, String s_app_icon, String myapp_blank_title, String lastpsuid) {
		
		Startcontext=context;
		Starts_app_icon=s_app_icon;
		Startmyapp_blank_title=myapp_blank_title;
		Startlastpsuid=lastpsuid;
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Startcontext);
    	
    	// Identifier order: a caller value of two or more characters is kept; otherwise the stored
    	// UID is used. Anything still shorter than 30 characters is replaced by ANDROID_ID, or by
    	// a 128-character random string if that is null or too short. The caller must pass a
    	// non-null value, because length() is called on it.
    	if(Startlastpsuid.length()<2)
    	{
    		Startlastpsuid = sp.getString("UID", "");
   		}
    	if(Startlastpsuid.length()<30) {
    		Startlastpsuid  = Settings.Secure.getString(Startcontext.getContentResolver(), Settings.Secure.ANDROID_ID);
    		if(Startlastpsuid==null || Startlastpsuid.length()<2) Startlastpsuid = GetPushUID();
    	}

		  Thread PSStartTask = new Thread(new Runnable() {
			  
              public void run() {
            	  
                    try {              
                             SharedPreferences.Editor ed = sp.edit();
                             ed.putString("UID", Startlastpsuid);
                             ed.putString("blank_title", Startmyapp_blank_title);
                             ed.putString("s_app_icon", ""+Starts_app_icon);
                             // GetPSUrl does blocking network I/O, so it runs here on the worker;
                             // Android rejects network calls on the main thread.
                             ed.putString("PSURL", GetPSUrl(Startcontext));
                             ed.commit(); 
                             // Preferences are committed first, so PSSendClick can find UID and
                             // PSURL once this point is reached.
                             PSSendGetRequest(Startcontext, Startcontext.getPackageName(), Startlastpsuid, currentdatetime(Startcontext), timezone(Startcontext));
                             PSStartService(Startcontext);
                             Log.d(LOG_TAG, "PSStartTask.ok");
                    } catch (Exception e) {  
                        Log.d(LOG_TAG, "PSStart.ERROR: " + e);
                    }
              }
		  });
      PSStartTask.start();
      Log.d(LOG_TAG, "PSStart.ok");
      // Returns before the worker finishes, so the stored preferences may still hold older values
      // when the caller gets this identifier.
      return Startlastpsuid;
      }
    
      public static String[] GetPSNews(Context context) {
    	  // Indexes 0 to 5 hold psisnews, pstitle, psimgurl, psdescr, psflag and pspackage; a key
    	  // not yet stored gives its default, for example "-1" for psisnews.
    	  String[] ret = new String[6];
    	  final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	  ret[0] = sp.getString("psisnews", "-1"); 
    	  ret[1] = sp.getString("pstitle","");
    	  ret[2] = sp.getString("psimgurl","");
    	  ret[3] = sp.getString("psdescr","");
    	  ret[4] = sp.getString("psflag","0");
    	  ret[5] = sp.getString("pspackage","");
    	  return ret; 
    	}
    
      public static void PSSendClick(Context context, final String targeturl) {
      
    	  	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
			// Both values are empty strings until PSStart's worker has committed them.
			final String psaid = sp.getString("UID", "");
			final String PSURL = sp.getString("PSURL", "");
			final String datestr = currentdatetime(context);
    	  
	        String sendhash = MD5Sum(psaid + context.getPackageName() + datestr + secretKey);
	        final String sendclickurl = PSURL+PSSendClick+"psaid="+psaid+"&pscontext="+context.getPackageName()+"&psdata="+datestr+"&targeturl="+targeturl+"&hash="+sendhash;
	        
	        Thread PSSendClickTask = new Thread(new Runnable() {
	            
	            public void run() {

	                  try {
		                    URL sendpsurl = new URL(sendclickurl);
		                    // The multi-argument URI constructor quotes characters that are
		                    // illegal in a URI, such as spaces in targeturl, before the connection
		                    // is opened.
		                    URI sendpsuri = new URI(sendpsurl.getProtocol(), sendpsurl.getUserInfo(), sendpsurl.getHost(), sendpsurl.getPort(), sendpsurl.getPath(), sendpsurl.getQuery(), sendpsurl.getRef());
		        			
		        			HttpURLConnection sendconnect = (HttpURLConnection)  sendpsuri.toURL().openConnection();
		        			sendconnect.setRequestMethod("GET");
		        			sendconnect.setConnectTimeout(20000);
		        			sendconnect.setReadTimeout(20000);
		        			sendconnect.connect();
		        			// Reading the response code makes the request complete; the body is
		        			// ignored.
		        			sendconnect.getResponseCode();
		        			sendconnect.disconnect();
	                  	} catch (MalformedURLException e) {   
	                  		Log.d(LOG_TAG, "PSSendStatistic.ERROR MalformedURLException: " + e);
	                  	} catch (IOException e) {   
	                  		Log.d(LOG_TAG, "PSSendStatistic.ERROR IOException: " + e);
	                  	} catch (URISyntaxException e) {
	                    	Log.d(LOG_TAG, "PSSendStatistic.ERROR URISyntaxException: " + e);
	                    }
	    		  }
	          });
	         PSSendClickTask.start();
   }
    
    /**
     * Returns the server's one-line answer when the request succeeds with a non-empty body.
     * Otherwise it returns the saved PSURL, or the built-in default when nothing is saved. It
     * blocks for up to the timeouts and does not store its result; callers save it.
     */
    public static String GetPSUrl(Context context) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
    	String lastPSurl = sp.getString("PSURL", "");
    	try {
			StringBuilder geturl_sb = new StringBuilder();
			URL geturl_url = new URL(CheckPSURL);
			HttpURLConnection geturl_connect = (HttpURLConnection) geturl_url.openConnection();
			geturl_connect.setRequestMethod("GET");
			geturl_connect.setConnectTimeout(15000);
			geturl_connect.setReadTimeout(20000);
			geturl_connect.connect();
			int status = geturl_connect.getResponseCode();
			if(status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) { 
				BufferedReader geturl_br = new BufferedReader(new InputStreamReader(geturl_connect.getInputStream(),"UTF-8"));
				String geturl_line = null;
				// Every line read gets a "\n", so a one-line body X becomes X plus "\n", and the
				// next step removes only that last "\n".
				while ((geturl_line = geturl_br.readLine()) !=   null) {
					geturl_sb.append(geturl_line + "\n");
					}
				geturl_br.close();
				String httpanswer = geturl_sb.toString();
				geturl_connect.disconnect();
				// An empty body has length 0 and falls back; a body of a single character becomes
				// two characters with its "\n" and is accepted.
				if(httpanswer.length()>1) {
					// drop the trailing line break
					String currPSurl = httpanswer.substring(0, httpanswer.length()-1);
					if (!currPSurl.equals(lastPSurl)) { 
						lastPSurl=currPSurl;
					} 
				} else {
					if(lastPSurl.length()<1) lastPSurl = "http://notify.example/PushService/";
				}
			} else {
				if(lastPSurl.length()<1) lastPSurl = "http://notify.example/PushService/";
			}
   	} catch (Exception e) {
		if(lastPSurl.length()<1) lastPSurl = "http://notify.example/PushService/";
    }
    return lastPSurl;
    }
    
  private static String MD5Sum(String strforconvert) {
        String resmd5 = null;
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];
        
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(strforconvert.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }
        // BigInteger drops leading zero bytes, so the hex string can be shorter than 32
        // characters; a digest whose first byte is 0x0a gives 31 characters, and one '0' is put
        // back.
        BigInteger bigInt = new BigInteger(1,digest);
        resmd5 = bigInt.toString(16);
        while( resmd5.length() < 32 ){
            resmd5 = "0"+resmd5;
        }

        return resmd5;
    }
    
 /**
  * The hash input is package, identifier, date, hour offset and secretKey, concatenated in that
  * order with no separators. The request itself runs on its own thread, so this method returns
  * without waiting for it.
  */
 private static void PSSendGetRequest(Context context, String currentpackagename, String psuid, String currentdate, int currenttimezone) {
        String hash = MD5Sum(currentpackagename + psuid + currentdate + currenttimezone + secretKey);
        // This fetches the base address again and keeps it in the static PSURL, separate from the
        // value PSStart saved.
        PSURL = GetPSUrl(context);
        final String query_url = PSURL + PSRegistrar + "packagename="+currentpackagename+"&psuid="+psuid+"&date="+currentdate+"&timeoffset="+currenttimezone+"&hash="+hash;
        Thread PSSendTask = new Thread(new Runnable() {
 		  
            public void run() {

        		try {
        			URL psurl = new URL(query_url);
        			URI psuri = new URI(psurl.getProtocol(), psurl.getUserInfo(), psurl.getHost(), psurl.getPort(), psurl.getPath(), psurl.getQuery(), psurl.getRef());
        			
        			HttpURLConnection connect = (HttpURLConnection)  psuri.toURL().openConnection();
        			connect.setRequestMethod("GET");
        			connect.setConnectTimeout(15000);
        			connect.setReadTimeout(20000);
        			connect.connect();
        			connect.getResponseCode();
        			connect.disconnect();
        		
                } catch (MalformedURLException e) {   
                	Log.d(LOG_TAG, "PSSendGetRequest.ERROR MalformedURLException: " + e);
                } catch (IOException e) {   
                	Log.d(LOG_TAG, "PSSendGetRequest.ERROR IOException: " + e);
                } catch (URISyntaxException e) {
                	Log.d(LOG_TAG, "PSSendGetRequest.ERROR URISyntaxException: " + e);
                }
  		  }
        });
        PSSendTask.start();
        Log.d(LOG_TAG, "PSSendGetRequest.ok");
  }
 
public static void PSStartService(Context context) {
	
	 ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	 // Only up to 200 running services are checked, so a match beyond that count is not seen.
	 List<ActivityManager.RunningServiceInfo> runservices = mActivityManager.getRunningServices(200);
	 Iterator<ActivityManager.RunningServiceInfo> psi = runservices.iterator();
	 boolean running = false;
	 
	 while(psi.hasNext()){
	        ActivityManager.RunningServiceInfo processinform;
	        processinform = psi.next();
	        // This is a substring match on the process name, so any process whose name contains
	        // this text counts as running.
	        if( processinform.process.contains("velvelia.pushservice") ) {
	        	running = true; 
	        	Log.d(LOG_TAG, "PSStartService.Сервис \u0443\u0436е запущен");
	        }
	}
	
	if(!running)  {
		Log.d(LOG_TAG, "PSStartService.Запускаю новый сервис");
		Intent myIntent = new Intent(context, PSService.class);
		context.startService(myIntent);
	}
	Log.d(LOG_TAG, "PSStartService.ok");
}
	
 	private static String GetPushUID() {
 		return RandomString(128, true, true);
	}

 	/**
 	 * Each character is drawn with a uniform index into the combined pool. A disabled list is
 	 * replaced by a single space, which then becomes a possible character. A length of 0 returns
 	 * an empty string.
 	 */
 	public static String RandomString(int UIDlength, boolean useSpecial, boolean useUpper) {
	 	
	 	String SpecialSymbolsList = "()0123456789_-"; //1] 14
	 	String UpperCaseList = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //2] 26
	 	String LowerCaseList = "abcdefghijklmnopqrstuvwxyz"; //3] 26
	 	if(!useSpecial) SpecialSymbolsList = " ";
	 	if(!useUpper)  UpperCaseList = " ";
	 	String AllSymbols = "";
	 	int randres = (int) Math.random() * 5;
	 	switch (randres) {
	 	
	 		case 0:
	 			AllSymbols = SpecialSymbolsList+UpperCaseList+LowerCaseList;
	 			break;
	 		case 1:
	 			AllSymbols = SpecialSymbolsList+LowerCaseList+UpperCaseList ;
	 			break;
	 		case 2:
	 			AllSymbols = UpperCaseList+SpecialSymbolsList+LowerCaseList;
	 			break;
	 		case 3:
	 			AllSymbols = UpperCaseList+LowerCaseList+SpecialSymbolsList ;
	 			break;
	 		case 4:
	 			AllSymbols = LowerCaseList+SpecialSymbolsList+UpperCaseList ;
	 			break;
	 		case 5:
	 			AllSymbols = LowerCaseList+UpperCaseList+SpecialSymbolsList ;
	 			break;	 			
	 	}
	 	
	    String randString = "";
	    for(int i = 0; i < UIDlength; i++)
	    randString += AllSymbols.charAt((int) (Math.random() * AllSymbols.length()));
	    return randString;
 	}
 	
 	public static int timezone(Context context) {
    
    		// The offset in milliseconds includes daylight saving time for the current moment, and
    		// integer division truncates toward zero: +5:30 (19,800,000 ms) gives 5, and -3:30
    		// gives -3.
    		int timeoffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60*60*1000);
    		Log.d(LOG_TAG, "gcmtimezone.ok");
    		return timeoffset;
    }

 	public static String currentdatetime(Context context) {
    	DateFormat mydate = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US);
    	String datestr = mydate.format(new Date());
    	// Rearranges "dd.MM.yy HH:mm:ss" into "20yy-MM-dd HH:mm:ss", 19 characters long;
    	// substring(9) is the time part after the space.
    	datestr = "20"+datestr.substring(6, 8)+"-"+datestr.substring(3, 5)+"-"+datestr.substring(0, 2)+" "+datestr.substring(9);
    	if(datestr.length()>19) datestr = datestr.substring(0, datestr.length()-3);
    	Log.d(LOG_TAG, "currentdatetime.ok");
    	return datestr;
    }
    
    /**
     * Stores "0" for psisnews, so GetPSNews then returns "0" at index 0 instead of the default
     * "-1".
     */
    public static void PSSetIsNews(Context context) {
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
    	SharedPreferences.Editor ed = sp.edit();
        ed.putString("psisnews", "0");
        ed.commit(); 
    }
}
