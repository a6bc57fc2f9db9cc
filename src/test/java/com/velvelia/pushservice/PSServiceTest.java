/*
 * Checks how PSService is kept running: a started service schedules an alarm aimed at
 * PSBootReceiver, and that receiver, on boot or when the alarm fires, starts PSService unless a
 * service of the com.velvelia.pushservice process already runs.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startedServiceArmsTheWatchdogThatRestartsIt() throws InterruptedException {
		Robolectric.buildService(PSService.class, new Intent(app, PSService.class)).create().startCommand(0, 1).startCommand(0, 2);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The alarm may appear after startCommand returns, so this polls up to about five seconds.
		for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(50);
		ShadowAlarmManager.ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
		// The alarm's PendingIntent must target PSBootReceiver, which is what turns a fired alarm
		// into a restart.
		assertEquals(PSBootReceiver.class.getName(), shadowOf(watchdog.operation).getSavedIntent().getComponent().getClassName());
		alarms.fireAlarm(watchdog);
		ShadowLooper.idleMainLooper();
		assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceUnlessItRuns() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// getNextStartedService removes what it returns, so the later null check sees only starts
		// made after this one.
		assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// A running service whose process is named com.velvelia.pushservice is expected to count
		// as the push service already running.
		running.process = "com.velvelia.pushservice";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
