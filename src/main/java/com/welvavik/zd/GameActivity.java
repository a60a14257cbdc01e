/*
 * On creation, gathers device facts and schedules the daily reminder alarm. On every pause, stores
 * the last-play time in seconds plus the calendar year and day of year, so the reminder check can
 * tell how long the player has been away.
 */
package com.welvavik.zd;

import android.app.Activity;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Launcher activity and the target of the reminder's tap. The game engine's view is a host and is
 * not part of this project; this activity does the Java side's work around it.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceInformation.getDeviceInformation(this);
		BootReceiver.scheduleAlarm(this);
	}

	/**
	 * Records when the player last played, in the values that AlarmReceiver reads.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Calendar calendar = Calendar.getInstance();
		// The time is stored in seconds, not milliseconds; the tests move it back by hours times
		// 3600.
		CCPrefs.saveLong(this, "prefs_key_last_play_time", System.currentTimeMillis() / 1000);
		CCPrefs.saveInt(this, "prefs_key_last_year", calendar.get(Calendar.YEAR));
		CCPrefs.saveInt(this, "prefs_key_last_day", calendar.get(Calendar.DAY_OF_YEAR));
	}
}
