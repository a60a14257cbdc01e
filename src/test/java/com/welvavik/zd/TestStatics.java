/*
 * Sets named private static fields to null by reflection, once per test through setUp, so each
 * test starts with no cached alarm manager, preferences or device id.
 */
package com.welvavik.zd;

import java.lang.reflect.Field;

/** Clears the project's static caches, which outlive each test's application within one run. */
final class TestStatics {
	private TestStatics() {
	}

	static void reset() throws Exception {
		clear(BootReceiver.class, "s_alarmManager");
		clear(CCPrefs.class, "_preferences");
		clear(DeviceInformation.class, "deviceId");
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		// A renamed field makes getDeclaredField throw, which fails every test's setUp.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
