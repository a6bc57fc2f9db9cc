/*
 * Drives the receiving side under Robolectric: push sends a broadcast with the extras
 * PSService.getPSData uses, idles the main looper and reads the posted notification back by push
 * id. Tests cover the filters that hide a push (an older id, another device's muid, an installed
 * advert package, an unchanged version), the blank-title fallback, the kept news read through
 * PSInit.GetPSNews, and PSReceiver's local alarms, which are inspected and fired on the shadow
 * AlarmManager.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PSReceiverTest {

	/**
	 * Robolectric builds a fresh application for each test, so preferences, notifications and
	 * alarms start empty in each.
	 */
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/** Broadcasts a push as PSService.getPSData does and returns the notification shown under its id. */
	Notification push(int id, String muid, String title, int flag, String url, String version, String group) {
		Intent push = new Intent("PSService." + app.getPackageName());
		push.putExtra("pushid", id);
		push.putExtra("gamepackage", app.getPackageName());
		push.putExtra("muid", muid);
		push.putExtra("title", title);
		push.putExtra("text", "Text " + id);
		push.putExtra("url", url);
		push.putExtra("version", version);
		push.putExtra("flag", flag);
		push.putExtra("s_icon", "small_icon_notify");
		push.putExtra("group", group);
		app.sendBroadcast(push);
		// Broadcast delivery is queued on the main looper; without idling it the receiver has not
		// run yet and getNotification would find nothing.
		ShadowLooper.idleMainLooper();
		return shadowOf(notifications).getNotification(id);
	}

	@Test
	public void pushedBroadcastShowsNotification() {
		assertTrue(app instanceof PSInit);
		Notification n = push(5, "", "Hello", 2, "", "", "");
		assertEquals("Hello", shadowOf(n).getContentTitle());
		assertEquals("Text 5", shadowOf(n).getContentText());
		assertEquals(0, n.defaults);
		assertEquals(app.getResources().getIdentifier("small_icon_notify", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
	}

	@Test
	public void oldPushOrAnotherDevicesPushShowsNothing() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UID", "this-device").commit();
		assertNotNull(push(5, "this-device", "First", 2, "", "", ""));
		// A blank muid does not hide a push by itself, as the first test shows, so this null comes
		// from id 4 being below the 5 already shown.
		assertNull(push(4, "", "Older", 2, "", "", ""));
		// Id 6 is newer, so only its muid differing from the stored UID can hide it.
		assertNull(push(6, "other-device", "Other", 2, "", "", ""));
	}

	@Test
	public void keptNewsIsReadAndMarkedRead() {
		// With nothing kept the first element is -1; a kept push reads 1 until PSSetIsNews turns
		// it to 0.
		assertEquals("-1", PSInit.GetPSNews(app)[0]);
		push(5, "", "News title", 2, "", "", "");
		assertArrayEquals(new String[] {"1", "News title", "", "Text 5", "0", app.getPackageName()}, PSInit.GetPSNews(app));
		PSInit.PSSetIsNews(app);
		assertEquals("0", PSInit.GetPSNews(app)[0]);
	}

	@Test
	public void advertShowsOnlyWhileItsPackageIsNotInstalled() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.installed";
		shadowOf(app.getPackageManager()).installPackage(other);
		// Flag 1 with its market package installed is expected to post nothing, while the same
		// push for a missing package shows.
		assertNull(push(5, "", "Installed", 1, "market://details?id=com.example.installed", "", "0"));
		assertNotNull(push(6, "", "Missing", 1, "market://details?id=com.example.missing", "", "0"));
	}

	@Test
	public void updateShowsOnlyWhenTheVersionDiffers() {
		// Flag 3 pushes show only when their version differs; here 1.0 is expected to count as
		// unchanged and 2.0 as different.
		assertNull(push(5, "", "Same", 3, "", "1.0", ""));
		assertNotNull(push(6, "", "Newer", 3, "", "2.0", ""));
	}

	@Test
	public void blankTitleFallsBackToStoredTitle() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("blank_title", "My Game").commit();
		assertEquals("My Game", shadowOf(push(5, "", "", 2, "", "", "")).getContentTitle());
	}

	@Test
	public void localNotificationFiresAtItsTimeWithItsTexts() {
		long before = System.currentTimeMillis();
		PSReceiver.SetNotification(app, 60000, "Title one", "Text one", "Ticker one", 0, 0, 0, "small_icon_notify");
		// The second call adds a trailing string and an LED color, and 0xff0000 is expected back
		// as ledARGB.
		PSReceiver.SetNotification(app, 90000, "Title two", "Text two", "Ticker two", 1, 1, 1, "small_icon_notify", "", 0xff0000);
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The peeked alarm must be the 90-second one: with before at 1000000 and the calls taking
		// 5 ms, triggerAtTime lies in 1090000 to 1090005.
		assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
		// Firing only queues the alarm's broadcast; idling the looper lets the receiver post the
		// notification, looked up under id 1.
		shadowOf(alarms).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("Title two", shadowOf(n).getContentTitle());
		assertEquals("Text two", shadowOf(n).getContentText());
		assertEquals("Ticker two", n.tickerText);
		assertEquals(0xff0000, n.ledARGB);
		assertEquals(app.getResources().getIdentifier("small_icon_notify", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
	}

	@Test
	public void repeatingNotificationKeepsItsIntervalAndCancelRemovesIt() {
		PSReceiver.SetRepeatingNotification(app, 1000, "Daily", "Come back", "Daily", AlarmManager.INTERVAL_DAY, 0, 0, 0, "small_icon_notify", "", 0);
		// The repeating alarm keeps the interval passed in, here one day, and cancelling must
		// leave no alarm scheduled.
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().interval);
		PSReceiver.CancelNotification(app);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
