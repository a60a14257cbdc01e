/*
 * Wraps one SharedPreferences file named "default", opened lazily from the first Context passed
 * in, behind static get and save methods with defaults; the game and AlarmReceiver share its keys.
 * Every accessor is static synchronized on the class, so ensureInit and the edit-commit sequences
 * never overlap, and each save commits before returning. md5 is a separate helper that needs no
 * preferences.
 */
package com.welvavik.zd;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class CCPrefs {
	private static SharedPreferences	_preferences;
	public final static int				NONE	= 0;

	/**
	 * Not synchronized itself, so it relies on being called only from the synchronized methods
	 * here. The Context of later calls is ignored once the file is open.
	 */
	private static void ensureInit(Context context) {
		if (null == _preferences) {
			_preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		}
	}

	public static synchronized int getInt(Context context, String key) {
		ensureInit(context);
		// A missing key gives NONE, which is 0.
		return _preferences.getInt(key, NONE);
	}
	
	public static synchronized int getInt(Context context, String key, int defalt) {
		ensureInit(context);
		return _preferences.getInt(key, defalt);
	}
	
	public static synchronized void saveBoolean(Context context, String key, boolean value) {
		ensureInit(context);
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static synchronized boolean getBoolean(Context context, String key, boolean defValue) {
		ensureInit(context);
		return _preferences.getBoolean(key, defValue);
	}

	public static synchronized void saveInt(Context context, String key, int value) {
		ensureInit(context);
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static synchronized long getLong(Context context, String key, long defalt) {
		ensureInit(context);
		return _preferences.getLong(key, defalt);
	}
	
	public static synchronized void saveLong(Context context, String key, long value) {
		ensureInit(context);
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}


	public static synchronized String getString(Context context, String key) {
		ensureInit(context);
		// A missing key gives null.
		return _preferences.getString(key, null);
	}
	
	public static synchronized String getString(Context context, String key, String defValue) {
		ensureInit(context);
		return _preferences.getString(key, defValue);
	}

	public static synchronized void saveString(Context context, String key, String record) {
		ensureInit(context);
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(key, record);
		editor.commit();
	}
	
	public static synchronized void remove(Context context, String key) {
		ensureInit(context);
		SharedPreferences.Editor editor = _preferences.edit();
		editor.remove(key);
		editor.commit();
	}
	
    /**
     * Returns 32 lowercase hex characters for the MD5 of the UTF-8 bytes, or null if the digest
     * can't be created. If UTF-8 encoding fails, it hashes an empty array.
     */
    public final static String md5(String s) {
		byte[] source;
		try {
			source = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			source = new byte[]{};
		}
    	String result = null;
        char hexDigits[] =
        {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f'
            };
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                
                md.update(source);
                byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，
                // 用字节表示就是 16 个字节
                char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
                // 所以表示成 16 进制需要 32 个字符
                int k = 0; // 表示转换结果中对应的字符位置
                for (int i = 0; i < 16; i++)
                { // 从第一个字节开始，对 MD5 的每一个字节
                    // 转换成 16 进制字符的转换
                    byte byte0 = tmp[i]; // 取第 i 个字节
                    // byte0 is sign-extended to int before the shift, so & 0xf keeps only the high
                    // nibble. Byte 0xA3 (-93) becomes 0xFFFFFFA3, which shifts to 0x0FFFFFFA and
                    // masks to 0xA, giving 'a'; the low nibble then gives '3'.
                    str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
                    // >>>
                    // 为逻辑右移，将符号位一起右移
                    str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
                }
                result = new String(str); // 换后的结果转换为字符串
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;    
    } 

}
