package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import com.velvelia.pushservice.stub.PushServerStub;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the Unity game's part, and Android's where Robolectric does not, against the push-server stand-in.
 * mvn -q test -Dtest=UnityGameExample [-Dexample.minutes=11 -Duser.timezone=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() throws Exception {
		// Port 0 lets the system pick a free port.
		int port = PushServerStub.start(0, Paths.get("stubs/com/velvelia/pushservice/stub/pushserver.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		Application app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID makes the printed UID repeatable.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c2f1a9e7d3b4a60");

		// The game: register, and schedule a local notification five seconds ahead.
		System.out.println("UID: " + PSInit.PSStart(app, "small_icon_notify", "Velvelia Game", ""));
		PSReceiver.SetNotification(app, 5000, "Daily bonus", "Your daily bonus is waiting", "Daily bonus!", 1, 1, 1, "small_icon_notify");

		// Android: start the service asked for, run the main looper, fire the alarms that fall due.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = new ArrayList<>();
		// The default 0.5 minutes gives 30 one-second steps; 11 gives 660.
		long seconds = Math.round(Double.parseDouble(System.getProperty("example.minutes", "0.5")) * 60);
		for (long s = 0; s < seconds; s++) {
			// Robolectric only records service starts, so each asked-for start is built and run
			// here.
			Intent start = shadowOf(app).getNextStartedService();
			if (start != null) Robolectric.buildService(PSService.class, start).create().startCommand(0, 1);
			// Alarms are compared with wall-clock time, so real time must pass.
			Thread.sleep(1000);
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			// Due alarms are fired only here; nothing else fires them.
			for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
				if (alarm.triggerAtTime <= System.currentTimeMillis()) shadowOf(alarms).fireAlarm(alarm);
			ShadowLooper.idleMainLooper();
			for (Notification n : shadowOf(notifications).getAllNotifications())
				if (!shown.contains(n)) {
					shown.add(n);
					System.out.println("Notification: " + shadowOf(n).getContentTitle() + " - " + shadowOf(n).getContentText());
				}
		}

		// The game: show the news, and report the click on it.
		String[] news = PSInit.GetPSNews(app);
		System.out.println("News: " + String.join(" | ", news));
		// An empty news package falls back to the game's own.
		PSInit.PSSendClick(app, "market://details?id=" + (news[5].isEmpty() ? app.getPackageName() : news[5]));
		Thread.sleep(1000);
	}
}
