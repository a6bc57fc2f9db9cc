/*
 * Tests the plug-in's server calls under Robolectric against PushServerStub, reached by routing
 * plain HTTP through it as a proxy. Each test calls a PSInit or PSService entry point, waits in
 * request for the matching call in the stub's REQUESTS log, and checks its query parameters, the
 * MD5 hashes and the preferences written. The stub starts once per class on a free port; the
 * static log is cleared before each test.
 */
package com.velvelia.pushservice;

import static com.velvelia.pushservice.stub.PushServerStub.BASE_URL;
import static com.velvelia.pushservice.stub.PushServerStub.REQUESTS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import com.velvelia.pushservice.stub.PushServerStub;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PSServerJobsTest {

	static int port;
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

	@BeforeClass
	public static void startServer() throws Exception {
		port = PushServerStub.start(0, Paths.get("stubs/com/velvelia/pushservice/stub/pushserver.txt"));
	}

	@Before
	public void useServer() {
		// HttpURLConnection reads these system properties, so requests for BASE_URL reach the stub
		// instead of the network.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		REQUESTS.clear();
	}

	/** Waits for the request to the page whose query holds the text, and returns its parameters. */
	static Map<String, String> request(String page, String text) throws InterruptedException {
		// Requests are sent off the test thread, so this polls up to 200 times 50 ms, about ten
		// seconds, before failing.
		for (int i = 0; i < 200; i++) {
			// Iterating a synchronizedList needs its own lock, or a request added meanwhile can
			// throw ConcurrentModificationException.
			synchronized (REQUESTS) {
				for (String r : REQUESTS)
					if (r.contains("/" + page + "?") && r.contains(text)) {
						Map<String, String> params = new HashMap<>();
						// Each pair is split at its first '=' so values holding '=' stay whole; a
						// later duplicate name overwrites an earlier one.
						for (String p : r.substring(r.indexOf('?') + 1).split("&")) params.put(p.split("=", 2)[0], p.split("=", 2)[1]);
						return params;
					}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no request to " + page + " with " + text + " in " + REQUESTS);
	}

	static String md5(String s) throws Exception {
		// BigInteger with signum 1 reads the digest as positive, and %032x pads leading zeros to
		// the full 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	@Test
	public void startRegistersTheDeviceAndAsksForTheService() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		assertEquals("0123456789abcdef", PSInit.PSStart(app, "small_icon_notify", "My Game", ""));
		Map<String, String> q = request("psregistrar.php", "psuid=0123456789abcdef");
		assertEquals(app.getPackageName(), q.get("packagename"));
		// The expected hash is rebuilt from the package, the UID, the request's own date and
		// timeoffset, and the key string, in that order.
		assertEquals(md5(app.getPackageName() + "0123456789abcdef" + q.get("date") + q.get("timeoffset") + "YOUR_SECRET_KEY"), q.get("hash"));
		assertEquals("0123456789abcdef", sp.getString("UID", ""));
		assertEquals("My Game", sp.getString("blank_title", ""));
		assertEquals("small_icon_notify", sp.getString("s_app_icon", ""));
		assertEquals(BASE_URL, sp.getString("PSURL", ""));
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) Thread.sleep(50);
		assertEquals(PSService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
	}

	@Test
	public void uidIsTheStoredLongOneElseRandom() throws InterruptedException {
		String stored = "s".repeat(30);
		sp.edit().putString("UID", stored).commit();
		assertEquals(stored, PSInit.PSStart(app, "small_icon_notify", "My Game", ""));
		request("psregistrar.php", "psuid=" + stored);
		sp.edit().remove("UID").commit();
		// With no stored UID and no ANDROID_ID, the UID is expected to be 128 characters drawn
		// from the set in the regex.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		String random = PSInit.PSStart(app, "small_icon_notify", "My Game", "");
		assertTrue(random, random.matches("[()0-9_A-Za-z-]{128}"));
	}

	@Test
	public void urlIsTheServersElseStoredElseDefault() throws Exception {
		assertEquals(BASE_URL, PSInit.GetPSUrl(app));
		// Binding and closing a socket leaves a port nobody listens on; with the proxy there the
		// server is unreachable, so the default URL and then a stored PSURL are expected.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		assertEquals("http://notify.example/PushService/", PSInit.GetPSUrl(app));
		sp.edit().putString("PSURL", "http://stored.example/PushService/").commit();
		assertEquals("http://stored.example/PushService/", PSInit.GetPSUrl(app));
	}

	@Test
	public void clickIsSentWithItsHash() throws Exception {
		sp.edit().putString("UID", "device-uid").putString("PSURL", BASE_URL).commit();
		PSInit.PSSendClick(app, "market://details?id=com.velvelia.othergame");
		Map<String, String> q = request("pssendclick.php", "psaid=device-uid");
		assertEquals("market://details?id=com.velvelia.othergame", q.get("targeturl"));
		// The click hash order is UID, package, psdata, then the key string; psdata must read as
		// yyyy-MM-dd HH:mm:ss with a 20xx year.
		assertEquals(md5("device-uid" + app.getPackageName() + q.get("psdata") + "YOUR_SECRET_KEY"), q.get("hash"));
		assertTrue(q.get("psdata"), q.get("psdata").matches("20\\d\\d-[01]\\d-[0-3]\\d [0-2]\\d:[0-5]\\d:[0-5]\\d"));
	}

	@Test
	public void polledPushesAreShownKeptAndCounted() throws Exception {
		// getPSData is called directly on a created service, and the stub answers psgetdata.php
		// from the push rows of pushserver.txt.
		PSService service = Robolectric.buildService(PSService.class).create().get();
		service.getPSData("UTF-8", BASE_URL + "psgetdata.php?psaid=x&pslocale=en&hash=x", BASE_URL, "en");
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Evening news", shadowOf(shadowOf(notifications).getNotification(7)).getContentTitle());
		assertEquals(app.getResources().getIdentifier("small_icon_notify", "drawable", app.getPackageName()),
			shadowOf(notifications).getNotification(8).getSmallIcon().getResId());
		// Id 9 is expected to be filtered out, while 7, 8 and 10 are posted.
		assertNull(shadowOf(notifications).getNotification(9));
		assertNotNull(shadowOf(notifications).getNotification(10));
		assertArrayEquals(new String[] {"1", "Velvelia Other Game", "http://img.example/othergame.png", "A brand new game.\nFree to play.",
			"1", "com.velvelia.othergame"}, PSInit.GetPSNews(app));
		// Only posted pushes are expected to be reported to pssendstat.php; the trailing & stops
		// an id matching a longer one, such as id=1 inside id=10.
		for (String id : new String[] {"id=7&", "id=8&", "id=10&"}) request("pssendstat.php", id);
		assertFalse(REQUESTS.toString().contains("id=9&"));
	}
}
