/*
 * Gathers device facts once into static fields and exposes them through getters.
 * getDeviceInformation must run first; until then the getters return null, or 0 for androidSdkInt,
 * except sdkVersion, which is fixed at "1.0.0".
 */
package com.welvavik.zd;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceInformation {
	private static String			deviceId;
	private static String			androidId;
	private static String			deviceType;
	private static String			osVersion;
	private static String			country;
	private static String			language;
	private static String			sdkVersion	= "1.0.0";
	private static int				androidSdkInt;

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getAndroidId() {
		return androidId;
	}

	public static String getDeviceType() {
		return deviceType;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getCountry() {
		return country;
	}

	public static String getLanguage() {
		return language;
	}

	public static String getSdkVersion() {
		return sdkVersion;
	}
	
	public static int getAndroidSdkInt(){
		return androidSdkInt;
	}

	public static void getDeviceInformation(Context context) {
		// A null deviceId marks the fields as not yet filled, so if both ids come back null, the
		// whole block runs again on the next call.
		if (deviceId == null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			Locale locale = Locale.getDefault();
			country = locale.getCountry();
			language = locale.getLanguage();

			androidId = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
			// Android 10 and later, and an app without READ_PHONE_STATE, refuse the hardware id.
			if (tm != null)
				try {
					deviceId = tm.getDeviceId();
				} catch (SecurityException e) {
				}
			// Falls back to the ANDROID_ID value when the telephony id is missing or refused.
			if (deviceId == null)
				deviceId = androidId;

			if (android.os.Build.BRAND != null) {
				deviceType = android.os.Build.BRAND;
				deviceType += " ";
			}
			if (android.os.Build.MANUFACTURER != null) {
				deviceType += android.os.Build.MANUFACTURER;
				deviceType += " ";
			}
			// Example: brand B, manufacturer M and model X give "B M X".
			deviceType += android.os.Build.MODEL;

			osVersion = android.os.Build.VERSION.RELEASE;
			androidSdkInt = android.os.Build.VERSION.SDK_INT;
		}
	}
}
