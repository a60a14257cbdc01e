/*
 * Robolectric tests that reach each entry point the way the system would: the launcher intent for
 * GameActivity, a BOOT_COMPLETED broadcast, firing the scheduled alarm, and sending the posted
 * notification's tap intent, plus direct checks of CCPrefs and DeviceInformation. Each test first
 * clears the project's static caches through TestStatics, so nothing one test's application cached
 * carries into the next. onlyAlarm asserts that exactly one alarm is pending, which also catches
 * an alarm scheduled twice instead of replaced.
 */
package com.welvavik.zd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Locale;

/** One test a job of ../shared/JOBS.md, each started the way Android or the game starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Must run before the application is fetched, or the cached alarm manager, preferences and
		// device id from an earlier test would still be in use.
		TestStatics.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private ScheduledAlarm onlyAlarm() {
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
		return shadowOf(alarmManager).getScheduledAlarms().get(0);
	}

	@Test
	public void launchingTheGameSchedulesTheAlarmAndLeavingItRecordsTheLastPlay() {
		// Resolving the launch intent from the manifest also checks that GameActivity is the
		// declared launcher entry.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, launch).setup();
		// onCreate has already filled DeviceInformation and scheduled the alarm, so one alarm
		// carrying the check action must be pending.
		assertEquals(35, DeviceInformation.getAndroidSdkInt());
		assertEquals(AlarmReceiver.CHECK_AND_SHOW_NOTIFICATION_ACTION, shadowOf(onlyAlarm().operation).getSavedIntent().getAction());

		// Seconds are read before and after the pause, so the stored time is checked within a
		// window rather than for an exact value.
		long before = System.currentTimeMillis() / 1000;
		game.pause();
		Calendar now = Calendar.getInstance();
		// CCPrefs writes to the private preferences file named default, so reading that file
		// directly shows what onPause saved.
		SharedPreferences prefs = app.getSharedPreferences("default", Context.MODE_PRIVATE);
		long lastPlay = prefs.getLong("prefs_key_last_play_time", 0);
		assertTrue(lastPlay >= before && lastPlay <= System.currentTimeMillis() / 1000);
		assertEquals(now.get(Calendar.YEAR), prefs.getInt("prefs_key_last_year", 0));
		assertEquals(now.get(Calendar.DAY_OF_YEAR), prefs.getInt("prefs_key_last_day", 0));
	}

	@Test
	public void bootCompletedSchedulesADailyWakeUpAlarmToAlarmReceiver() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// receiver has run and the alarm exists.
		shadowOf(Looper.getMainLooper()).idle();

		ScheduledAlarm alarm = onlyAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Intent sent = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
		assertEquals(AlarmReceiver.class.getName(), sent.getComponent().getClassName());
		assertEquals(AlarmReceiver.CHECK_AND_SHOW_NOTIFICATION_ACTION, sent.getAction());
		// The first trigger, read in the local time zone, is expected at hour 12.
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(12, first.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void theAlarmAfterALongAbsencePostsAReminderWhoseTapOpensTheGame() throws Exception {
		// setup runs onCreate, which schedules the alarm, and pause stores the current time;
		// moving that time back 38 hours puts the player past the 37-hour absence that
		// ReminderRulesTest shows is needed.
		Robolectric.buildActivity(GameActivity.class).setup().pause();
		long lastPlay = CCPrefs.getLong(app, "prefs_key_last_play_time", 0);
		CCPrefs.saveLong(app, "prefs_key_last_play_time", lastPlay - 38 * 3600);

		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarmManager).fireAlarm(onlyAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(R.drawable.ic_launcher, notification.icon);
		String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
		String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The kind is picked at random, so matching any of the six is enough; the message shows
		// the unexpected title and text on failure.
		assertTrue(title + " / " + text, ReminderRulesTest.kindsOf(app).containsKey(title + " / " + text));

		// Sending the content intent acts as the user's tap; after idling, the next started
		// activity must be GameActivity.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void prefsSaveReadRemoveAndDefaultInThePrivateFileDefault() {
		CCPrefs.saveInt(app, "i", 7);
		// 1L << 40 lies beyond int range, so reading it back shows the whole long is kept.
		CCPrefs.saveLong(app, "l", 1L << 40);
		CCPrefs.saveBoolean(app, "b", true);
		CCPrefs.saveString(app, "s", "text");
		assertEquals(7, CCPrefs.getInt(app, "i"));
		assertEquals(7, CCPrefs.getInt(app, "i", 3));
		assertEquals(1L << 40, CCPrefs.getLong(app, "l", 0));
		assertTrue(CCPrefs.getBoolean(app, "b", false));
		assertEquals("text", CCPrefs.getString(app, "s"));
		assertEquals("text", app.getSharedPreferences("default", Context.MODE_PRIVATE).getString("s", null));

		CCPrefs.remove(app, "i");
		// After removal, the one-argument getInt returns CCPrefs.NONE, while the two-argument form
		// returns the given default of 3.
		assertEquals(CCPrefs.NONE, CCPrefs.getInt(app, "i"));
		assertEquals(3, CCPrefs.getInt(app, "i", 3));
		assertEquals(5L, CCPrefs.getLong(app, "absent", 5L));
		assertFalse(CCPrefs.getBoolean(app, "absent", false));
		// Without a default, getString yields null for an absent key.
		assertEquals(null, CCPrefs.getString(app, "absent"));
		assertEquals("d", CCPrefs.getString(app, "absent", "d"));
	}

	@Test
	public void md5GivesLowercaseHexOfTheUtf8Bytes() {
		// The expected digests cover the empty string, plain ASCII and one two-byte UTF-8
		// character; the last shows the string is encoded as UTF-8 before hashing.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", CCPrefs.md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CCPrefs.md5("abc"));
		assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", CCPrefs.md5("\u00e9"));
	}

	@Test
	public void deviceInformationCollectsTheDeviceFactsFallingBackToTheAndroidId() {
		// Android answers System's ANDROID_ID from Secure; Robolectric keeps the two apart.
		Settings.System.putString(app.getContentResolver(), Settings.System.ANDROID_ID, "a1b2c3");
		// Android 10 and later, and an app without READ_PHONE_STATE, refuse the hardware id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		DeviceInformation.getDeviceInformation(app);

		assertEquals("a1b2c3", DeviceInformation.getAndroidId());
		// Because the hardware id is refused, the device id must fall back to the Android id set
		// above.
		assertEquals("a1b2c3", DeviceInformation.getDeviceId());
		// The device type joins brand, manufacturer and model with single spaces.
		assertEquals(Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL, DeviceInformation.getDeviceType());
		assertEquals(Build.VERSION.RELEASE, DeviceInformation.getOsVersion());
		assertEquals(Locale.getDefault().getCountry(), DeviceInformation.getCountry());
		assertEquals(Locale.getDefault().getLanguage(), DeviceInformation.getLanguage());
		assertEquals(35, DeviceInformation.getAndroidSdkInt());
	}
}
