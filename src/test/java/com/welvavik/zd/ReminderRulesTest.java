/*
 * Robolectric tests that call AlarmReceiver.onReceive directly and map the single notification it
 * posts back to one of six reminder kinds by its title and text. setUp puts the last play 38 hours
 * back so a reminder is due. Each case then changes stored preferences, such as the server-clock
 * offset, the last play day or the stamina restore time, and collects the set of kinds seen over
 * many alarms. Protection shows up in every allowed set, so it is the baseline the other kinds are
 * added to.
 */
package com.welvavik.zd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The rules behind the daily reminder. The receiver picks among the kinds that its flags allow by
 * Math.random, so each case collects the kinds over many alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {
	/**
	 * More alarms make it less likely that an allowed kind is never drawn; with two kinds equally
	 * likely, missing one in all 24 draws has a chance of 2^-24, about one in 16.8 million.
	 */
	private static final int ALARMS = 24;
	private Application app;
	private NotificationManager manager;

	/** The six reminders, "title / text" to a short name; a "GameName" title shows the app's name. */
	static Map<String, String> kindsOf(Context context) {
		// Each row holds a short name, a title string resource and a text string resource; the
		// rows titled app_name differ only in their text.
		String[][] kinds = {
			{ "reward", "app_name", "tap_to_get_reward" },
			{ "sale", "gold_is_on_sale_title", "gold_is_on_sale" },
			{ "doubled", "free_gold_is_doubled_title", "free_gold_is_doubled" },
			{ "protection", "app_name", "we_need_your_protection" },
			{ "challenged", "someone_challenging_you_title", "someone_challenging_you" },
			{ "energy", "app_name", "energy_refilled" } };
		// The map is keyed by the resolved title and text, so a posted notification can be looked
		// up by what it shows; JobsTest reuses it.
		Map<String, String> byText = new HashMap<>();
		for (String[] kind : kinds)
			byText.put(string(context, kind[1]) + " / " + string(context, kind[2]), kind[0]);
		return byText;
	}

	private static String string(Context context, String name) {
		// The resource is looked up by name at run time; an unknown name gives id 0, and getString
		// then throws.
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	@Before
	public void setUp() throws Exception {
		TestStatics.reset();
		app = RuntimeEnvironment.getApplication();
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 38 hours is past the 37-hour limit, so by default every alarm posts a reminder.
		awayForMinutes(38 * 60);
	}

	private void awayForMinutes(long minutes) {
		// Stored in seconds, the same unit GameActivity.onPause writes.
		CCPrefs.saveLong(app, "prefs_key_last_play_time", System.currentTimeMillis() / 1000 - minutes * 60);
	}

	/** Moves the server clock, through the stored offset, to 2026-12-day at hour:30. */
	private void serverTimeAt(int day, int hour) {
		Calendar server = Calendar.getInstance();
		server.set(2026, Calendar.DECEMBER, day, hour, 30, 0);
		// Saves the target time minus the current device time in milliseconds, as a decimal
		// string.
		CCPrefs.saveString(app, "prefs_key_time_diff_4_NOTI", Long.toString(server.getTimeInMillis() - System.currentTimeMillis()));
	}

	private Set<String> kindsSeen() {
		Map<String, String> kinds = kindsOf(app);
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < ALARMS; i++) {
			// A fresh receiver handles each alarm; exactly one notification must remain after
			// every call, so a repeated post replaces the earlier one instead of adding to it.
			new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.CHECK_AND_SHOW_NOTIFICATION_ACTION));
			assertEquals(1, shadowOf(manager).getAllNotifications().size());
			Notification notification = shadowOf(manager).getAllNotifications().get(0);
			// A title and text outside the six kinds map to null, which enters the set and fails
			// the comparison.
			seen.add(kinds.get(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return seen;
	}

	private void assertNoReminder() {
		new AlarmReceiver().onReceive(app, new Intent(AlarmReceiver.CHECK_AND_SHOW_NOTIFICATION_ACTION));
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}

	private static Set<String> setOf(String... kinds) {
		return new HashSet<>(Arrays.asList(kinds));
	}

	@Test
	public void noReminderWhenSwitchedOffNeverPlayedOrPlayedWithin37Hours() {
		// Turning notifications off must block the reminder even after 38 hours away; the flag is
		// then turned back on, so the later cases test only their own condition.
		CCPrefs.saveBoolean(app, AlarmReceiver.PREFS_KEY_NOTIFICATION_ON, false);
		assertNoReminder();
		CCPrefs.saveBoolean(app, AlarmReceiver.PREFS_KEY_NOTIFICATION_ON, true);
		// One minute short of 37 hours must give nothing, while setUp's 38 hours gives a reminder.
		awayForMinutes(37 * 60 - 1);
		assertNoReminder();
		// With no last-play time stored at all, the player counts as never having played, and no
		// reminder is posted.
		CCPrefs.remove(app, "prefs_key_last_play_time");
		assertNoReminder();
	}

	@Test
	public void saleAndDoubledGoldWindowsFollowTheServerClock() {
		// December 2026: Monday 14, Tuesday 15, Wednesday 16, Friday 18, Saturday 19, Sunday 20;
		// Wednesday 30 lies in the month's fifth week.
		Object[][] cases = {
			{ 19, 12, "sale" }, { 20, 12, "sale" }, { 18, 16, "sale" }, { 14, 7, "sale" },
			{ 15, 12, "doubled" }, { 30, 12, "doubled" }, { 14, 19, "doubled" }, { 18, 14, "doubled" },
			{ 16, 12, null }, { 14, 12, null }, { 18, 15, null } };
		// Each case sets the server clock, then expects protection alone or protection plus the
		// named kind. For example, Friday at 16:30 gives sale, 14:30 gives doubled and 15:30
		// neither, so the windows are bounded by hour.
		for (Object[] c : cases) {
			serverTimeAt((Integer) c[0], (Integer) c[1]);
			Set<String> expected = c[2] == null ? setOf("protection") : setOf("protection", (String) c[2]);
			assertEquals("December " + c[0] + " at " + c[1] + ":30", expected, kindsSeen());
		}
	}

	@Test
	public void aDayWithoutPlayingGivesTheLoginBonus() {
		// This day and hour allow neither sale nor doubled gold, so only the missed day can add a
		// kind.
		serverTimeAt(16, 12);
		Calendar yesterday = Calendar.getInstance();
		// Using add keeps yesterday's year and day of year right across a year boundary.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		CCPrefs.saveInt(app, "prefs_key_last_year", yesterday.get(Calendar.YEAR));
		CCPrefs.saveInt(app, "prefs_key_last_day", yesterday.get(Calendar.DAY_OF_YEAR));
		assertEquals(setOf("reward", "protection"), kindsSeen());
	}

	@Test
	public void energyRefilledOnlyOnceTheRestoreTimeHasPassed() {
		serverTimeAt(16, 12);
		// The restore time is in milliseconds, stored as a string; an hour ahead means the energy
		// is not yet full.
		CCPrefs.saveString(app, "prefs_key_stamina_full_restore_time", Long.toString(System.currentTimeMillis() + 3600000));
		assertFalse(kindsSeen().contains("energy"));
		// One second in the past already counts as restored.
		CCPrefs.saveString(app, "prefs_key_stamina_full_restore_time", Long.toString(System.currentTimeMillis() - 1000));
		assertTrue(kindsSeen().contains("energy"));
	}
}
