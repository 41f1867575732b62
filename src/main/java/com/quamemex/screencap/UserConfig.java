/*
 * Stores user settings in the "config" SharedPreferences file. Resolution and frame rate are also
 * cached in static fields, where 1 doubles as the "not loaded" marker: a getter given a context
 * reads the file only while the cache is 1, and a getter given a null context returns the cache as
 * it is. Generic helpers store booleans or integers under any key.
 */
package com.quamemex.screencap;

import android.content.Context;
import android.content.SharedPreferences;

public class UserConfig {
    /**
     * If the stored value is also 1, or nothing is stored, every getResolution call with a context
     * reads the file again.
     */
    private static int iResolution = 1;
    private static final String KEY_RESOLUTION = "Resolution";
    private static int iFrameRate = 1;
    private static final String KEY_FRAME_RATE = "FrameRate";
    private static final String SHARED_PREFERENCES_NAME = "config";

    public static void setResolution(Context context, int resolution) {
        if (context != null) {
            // getResolution runs first and loads any stored value, so setting the value already on
            // disk skips the write. The cache changes at once, while apply() writes in the
            // background.
            if (getResolution(context) != resolution) {
                iResolution = resolution;
                SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(KEY_RESOLUTION, resolution);
                editor.apply();
            }
        }
    }

    public static int getResolution(Context context) {
        if (context == null) {
            return iResolution;
        } else {
            if (iResolution == 1) {
                SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                iResolution = sp.getInt(KEY_RESOLUTION, 1);
            }
            return iResolution;
        }
    }

    public static void setFrameRate(Context context, int frameRate) {
        if (context != null) {
            // Same load-then-compare step as setResolution, under KEY_FRAME_RATE.
            if (getFrameRate(context) != frameRate) {
                iFrameRate = frameRate;
                SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(KEY_FRAME_RATE, frameRate);
                editor.apply();
            }
        }
    }

    public static int getFrameRate(Context context) {
        if (context == null) {
            return iFrameRate;
        } else {
            if (iFrameRate == 1) {
                SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                iFrameRate = sp.getInt(KEY_FRAME_RATE, 1);
            }
            return iFrameRate;
        }
    }

    /**
     * Only Boolean and Integer values are stored; any other value, null included, leaves the
     * editor empty, so apply() changes nothing. Writing "Resolution" or "FrameRate" through this
     * helper does not update the static caches.
     */
    public static void setUserConfig(Context context, String key, Object value) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (int) value);
            }
            editor.apply();
        }
    }

    /**
     * If the key holds a value of another type, getBoolean throws ClassCastException.
     */
    public static boolean getUserConfig(Context context, String key, boolean defValue) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return sp.getBoolean(key, defValue);
        }
        return defValue;
    }

    /**
     * If the key holds a value of another type, getInt throws ClassCastException; a null context
     * returns defValue.
     */
    public static int getUserConfig(Context context, String key, int defValue) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return sp.getInt(key, defValue);
        }
        return defValue;
    }
}
