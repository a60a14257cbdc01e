/*
 * Runs a scripted scenario from main by handing the nested Android class to JUnitCore, because
 * Robolectric needs its runner to build the Android environment. The hours-away argument travels
 * through a system property, since the runner creates the test class itself and passes it nothing.
 * The scenario boots, opens and leaves the game, moves the stored last-play time back, fires the
 * alarm and prints each result, including which activity the notification's tap opens.
 */
package com.welvavik.zd;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;
import java.util.Random;

/**
 * Starts the app with Robolectric as Android: the phone boots, the player opens the game and
 * leaves it, then stays away N hours (the first argument, default 0) until the daily alarm fires.
 */
public class StartApp {

	public static void main(String[] args) {
		// The default of 0 hours leaves the last play at just now, which is inside the 37-hour
		// limit, so no notification is posted.
		System.setProperty("zd.hours.away", args.length > 0 ? args[0] : "0");
		Result result = new JUnitCore().run(Android.class);
		// Only failure traces are printed here; the scenario's own lines come from the test.
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit code is 0 on success and 1 on any failure, so a calling script can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Android {
		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			// A device has an Android id; Robolectric's settings do not.
			Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, Long.toHexString(new Random().nextLong()));

			System.out.println("1. Android boots and sends BOOT_COMPLETED");
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			// Peeking leaves the alarm scheduled, so the same alarm can be fired in step 3.
			ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
			Intent operation = shadowOf(alarm.operation).getSavedIntent();
			// Dividing the interval by 3600000 gives whole hours, 24 for a daily alarm.
			System.out.println("   alarm: first " + new Date(alarm.getTriggerAtMs()) + ", every " + alarm.getIntervalMs() / 3600000
				+ " h, to " + operation.getComponent().getShortClassName() + " with " + operation.getAction());

			System.out.println("2. The player opens the game from the launcher, then leaves it");
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// setup runs onCreate, which fills DeviceInformation, and pause writes the last-play
			// values printed next.
			Robolectric.buildActivity(GameActivity.class, launch).setup().pause();
			System.out.println("   device: id " + DeviceInformation.getDeviceId() + ", android id " + DeviceInformation.getAndroidId()
				+ ", type " + DeviceInformation.getDeviceType() + ", OS " + DeviceInformation.getOsVersion() + " (SDK "
				+ DeviceInformation.getAndroidSdkInt() + "), " + DeviceInformation.getLanguage() + "_" + DeviceInformation.getCountry());
			long lastPlay = CCPrefs.getLong(app, "prefs_key_last_play_time", 0);
			System.out.println("   last play: " + lastPlay + " s, year " + CCPrefs.getInt(app, "prefs_key_last_year")
				+ ", day " + CCPrefs.getInt(app, "prefs_key_last_day"));

			// The property is parsed inside the test, so a non-numeric argument fails the run with
			// a NumberFormatException.
			long hours = Long.parseLong(System.getProperty("zd.hours.away"));
			System.out.println("3. The player stays away " + hours + " h, and the daily alarm fires");
			// For example, 40 hours moves the stored seconds back by 144000, past the 37-hour
			// limit.
			CCPrefs.saveLong(app, "prefs_key_last_play_time", lastPlay - hours * 3600);
			shadowOf(alarmManager).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Returning early still counts as success, so main exits with 0 when no reminder was
			// due.
			if (shadowOf(notifications).getAllNotifications().isEmpty()) {
				System.out.println("   no notification");
				return;
			}
			Notification notification = shadowOf(notifications).getAllNotifications().get(0);
			System.out.println("   notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			// Sending the content intent acts as the tap; the activity it starts is read only
			// after the looper is idled.
			notification.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("   its tap opens " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
		}
	}
}
