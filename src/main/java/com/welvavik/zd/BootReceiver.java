/*
 * Sets up a daily wake-up alarm that broadcasts CHECK_AND_SHOW_NOTIFICATION_ACTION to
 * AlarmReceiver. onReceive calls scheduleAlarm for any broadcast, and other code can call it
 * directly because it is public static.
 */
package com.welvavik.zd;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		scheduleAlarm(context);
	}

	private static AlarmManager	s_alarmManager	= null;

	@SuppressLint("SimpleDateFormat")
	public static void scheduleAlarm(Context context) {
		// The static field makes this block run once per process.
		if (s_alarmManager == null) {
			s_alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(AlarmReceiver.CHECK_AND_SHOW_NOTIFICATION_ACTION);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

			Calendar calendar = Calendar.getInstance();
			// Only the hour is set, so minutes and seconds stay as now. Called at 09:30:15, it
			// gives 12:30:15 today. Called at 14:10, that time has passed, so the alarm fires
			// right away and then every INTERVAL_DAY.
			calendar.set(Calendar.HOUR_OF_DAY, 12);
			Date firstAlarmDate = calendar.getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.format(firstAlarmDate);

			s_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarmDate.getTime(), AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}
}
