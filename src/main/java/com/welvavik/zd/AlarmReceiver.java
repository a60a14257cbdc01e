/*
 * Decides, each time a broadcast arrives, whether to post one re-engagement notification and which
 * message it carries. onReceive checks a stored on/off flag and the time since the last play.
 * determineNotiType then mixes random draws with game state read through CCPrefs (stamina restore
 * time, last play day, a stored server clock offset) to pick one of six message types.
 * showNotification has prepareTitleAndContent fill m_title and m_content before it builds the
 * notification, so those two fields carry state between the calls.
 */
package com.welvavik.zd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String	CHECK_AND_SHOW_NOTIFICATION_ACTION	= "com.welvavik.zombies2.shownoti";
	public static final String	PREFS_KEY_NOTIFICATION_ON			= "prefs_key_notification_on";
	private static final String	PREFS_KEY_LAST_PLAY_DAY				= "prefs_key_last_day";
	private static final String	PREFS_KEY_LAST_PLAY_YEAR			= "prefs_key_last_year";
	private static final int	NOTIFICATION_ID						= 1;
	private static final int	HOURS_START_TO_SHOW_NOTI			= 37;

	private static final int	NOTI_BIG_REWARD		= 1;
	private static final int	NOTI_GOLD_ON_SALE	= 2;
	private static final int	NOTI_DOUBLED_FREE_GOLD	= 3;
	private static final int	NOTI_NEED_PROTECTION	= 4;
	private static final int	NOTI_CHALLENGED		= 5;
	private static final int	NOTI_ENERGY_REFILLED	= 6;

	private String				m_title				= "";
	private String				m_content			= "";
	private Context				m_context;

	@Override
	public void onReceive(Context context, Intent intent) {
		m_context = context;
		// A missing key defaults to true, so notifications stay on until something saves false
		// under this key.
		boolean isNotificationOn = CCPrefs.getBoolean(context, PREFS_KEY_NOTIFICATION_ON, true);

		if (isNotificationOn && isMoreThan37HoursSinceLastPlay()) {
			int notiType = determineNotiType();
			showNotification(notiType);
		}
	}

	/**
	 * Returns true only when a last play time was saved and more than 133200 seconds have passed;
	 * the stored value is compared against seconds, so it must be saved as epoch seconds. With
	 * nothing saved (0) it returns false and no notification is shown.
	 */
	private boolean isMoreThan37HoursSinceLastPlay() {
		boolean ret = false;
		long lastPlayTime = CCPrefs.getLong(m_context, "prefs_key_last_play_time", 0L);
		if (lastPlayTime != 0) {
			long curTime = System.currentTimeMillis() / 1000;
			// 133200s = 37h
			if ((curTime - lastPlayTime) > 133200)
				ret = true;
		}
		return ret;
	}

	private int determineNotiType() {
		int ret = NOTI_NEED_PROTECTION;
		boolean isGoldOnSale = isGoldOnSale();
		boolean isFreeGoldDoubled = isFreeGoldDoubled();
		boolean hasLoginBonus = hasLoginBonus();
		boolean isEnergyRefilled = isEnergyRefilled();

		// Each Math.random call is a separate draw. Example: with gold on sale, the first half
		// chance gives NOTI_GOLD_ON_SALE; with energy refilled, 0.5 * 0.5 = 25% overall gives
		// NOTI_ENERGY_REFILLED. Any path that sets nothing keeps NOTI_NEED_PROTECTION.
		if (Math.random() < 0.5) {
			if (isGoldOnSale)
				ret = NOTI_GOLD_ON_SALE;
			else if (isFreeGoldDoubled)
				ret = NOTI_DOUBLED_FREE_GOLD;
		} else {
			if (isEnergyRefilled && Math.random() < 0.5)
				ret = NOTI_ENERGY_REFILLED;
			else if (hasLoginBonus && Math.random() < 0.5)
				ret = NOTI_BIG_REWARD;
			else if (Math.random() < 0.5)
				ret = NOTI_NEED_PROTECTION;
			else if (hasPlayedVsMode())
				ret = NOTI_CHALLENGED;
		}

		return ret;
	}

	private boolean isEnergyRefilled() {
		// The value is a decimal string of epoch milliseconds; text that isn't a decimal long
		// makes Long.parseLong throw NumberFormatException, and a missing key ("0") gives false.
		long energyRefilledMillis = Long.parseLong(CCPrefs.getString(m_context, "prefs_key_stamina_full_restore_time", "0"));

		if (energyRefilledMillis != 0) {
			long curTimeMillis = System.currentTimeMillis();
			if (curTimeMillis > energyRefilledMillis)
				return true;
		}

		return false;
	}

	private boolean hasPlayedVsMode() {
		// Returns true whenever the stored string parses to a non-zero value.
		long totalMinutes = Long.parseLong(CCPrefs.getString(m_context, "prefs_key_stamina_full_restore_time", "0"));

		if (totalMinutes != 0)
			return true;
		else
			return false;
	}

	private boolean hasLoginBonus() {
		Calendar calendar = Calendar.getInstance();

		// The defaults are today's year and day, so with no saved day this returns false; any
		// other saved day, including the same day in another year, returns true.
		int lastPlayYear = CCPrefs.getInt(m_context, PREFS_KEY_LAST_PLAY_YEAR, calendar.get(Calendar.YEAR));
		int lastPlayDay = CCPrefs.getInt(m_context, PREFS_KEY_LAST_PLAY_DAY, calendar.get(Calendar.DAY_OF_YEAR));

		if (calendar.get(Calendar.YEAR) == lastPlayYear && calendar.get(Calendar.DAY_OF_YEAR) == lastPlayDay)
			return false;
		else
			return true;
	}

	private boolean isFreeGoldDoubled() {
		Calendar serverDateCal = getServerDateTime();

		// These checks run on the offset clock: all of Tuesday, any day in week 5 of the month,
		// Monday 19:00-23:59 and Friday 00:00-14:59 count.
		if (serverDateCal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
			return true;
		if (serverDateCal.get(Calendar.WEEK_OF_MONTH) == 5)
			return true;
		if (serverDateCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
			&& serverDateCal.get(Calendar.HOUR_OF_DAY) > 18)
			return true;
		if (serverDateCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
			&& serverDateCal.get(Calendar.HOUR_OF_DAY) < 15)
			return true;
		return false;
	}

	private boolean isGoldOnSale() {
		Calendar serverDateCal = getServerDateTime();

		// All of Saturday and Sunday, Friday 16:00-23:59 and Monday 00:00-07:59 count as a sale.
		if (serverDateCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
			return true;
		if (serverDateCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			return true;
		if (serverDateCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
			&& serverDateCal.get(Calendar.HOUR_OF_DAY) > 15)
			return true;
		if (serverDateCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
			&& serverDateCal.get(Calendar.HOUR_OF_DAY) < 8)
			return true;

		return false;
	}

	private Calendar getServerDateTime() {
		Calendar calendar = Calendar.getInstance();
		long curPhoneMillis = System.currentTimeMillis();
		// The offset is stored as a string of milliseconds, and the default "0" keeps the device
		// clock. For example, -3600000 moves the result back one hour. The Calendar keeps the
		// device's default time zone.
		long timeDiff = Long.parseLong(CCPrefs.getString(m_context, "prefs_key_time_diff_4_NOTI", "0"));
		long serverMillis = curPhoneMillis + timeDiff;
		calendar.setTimeInMillis(serverMillis);

		return calendar;
	}

	@SuppressWarnings("deprecation")
	private void showNotification(int notiType) {
		NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears everything this app has posted, so the new message replaces any earlier one.
		notificationManager.cancelAll();
		prepareTitleAndContent(m_context, notiType);

		// Create a status notification and set all its attributes
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = m_content;
		notification.when = System.currentTimeMillis();
		notification.defaults = Notification.DEFAULT_SOUND;
		// FLAG_AUTO_CANCEL dismisses the notification when it is tapped, and FLAG_ONE_SHOT lets
		// the pending intent open GameActivity only once.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(m_context, GameActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		// This deprecated call is the one the @SuppressWarnings covers. It reads m_title and
		// m_content, which is why prepareTitleAndContent runs first.
		notification.setLatestEventInfo(m_context, m_title, m_content, pendingIntent);

		// Notify the notification to the notification manager.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * An unmatched type leaves both fields at their earlier values, which start as empty strings.
	 */
	private void prepareTitleAndContent(Context context, int notiType) {
		if (notiType == NOTI_BIG_REWARD) {
			m_title = context.getString(R.string.tap_to_get_reward_title);
			m_content = context.getString(R.string.tap_to_get_reward);
		} else if (notiType == NOTI_GOLD_ON_SALE) {
			m_title = context.getString(R.string.gold_is_on_sale_title);
			m_content = context.getString(R.string.gold_is_on_sale);
		} else if (notiType == NOTI_DOUBLED_FREE_GOLD) {
			m_title = context.getString(R.string.free_gold_is_doubled_title);
			m_content = context.getString(R.string.free_gold_is_doubled);
		} else if (notiType == NOTI_NEED_PROTECTION) {
			m_title = context.getString(R.string.we_need_your_protection_title);
			m_content = context.getString(R.string.we_need_your_protection);
		} else if (notiType == NOTI_CHALLENGED) {
			m_title = context.getString(R.string.someone_challenging_you_title);
			m_content = context.getString(R.string.someone_challenging_you);
		} else if (notiType == NOTI_ENERGY_REFILLED) {
			m_title = context.getString(R.string.energy_refilled_title);
			m_content = context.getString(R.string.energy_refilled);
		}
		
		// A title resource whose text is "GameName", in any letter case, is replaced by the app
		// name string.
		if (m_title.equalsIgnoreCase("GameName"))
			m_title = context.getString(R.string.app_name);
	}
}
