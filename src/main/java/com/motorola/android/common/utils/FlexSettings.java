package com.motorola.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.android.plugger.R;

/**
 * This Class stores all the MMS related flex variables that can be changed at run time
 *
 */

public class FlexSettings {
    public static final int DEFAULT_QUALITY = 90;
    public static final int DEFAULT_IMAGE_WIDTH = 640;
    public static final int DEFAULT_IMAGE_HEIGHT = 480;
    /**
     * 300 * 1024 = 307200 bytes. This is both the message size limit and the GIF size limit.
     */
    public static final long MESSAGE_SIZE_LIMIT = 300 * 1024;
    public static final String FLEX_KEY_IMAGE_QUALITY = "image-quality";
    public static final String FLEX_KEY_MMS_DEFAULT_DURATION = "default-duration";
    public static final long MMS_DEFAULT_DURATION = 5000; // In Millisecond
    public static final String FLEX_KEY_MY_ALBUM_SHORT_CODE = "mms_online_album";
    public static final String FLEX_KEY_MY_ALBUM_WEB_URL = "mms_online_album_web_address";

    private static long sMaxMessageSize = MESSAGE_SIZE_LIMIT;
    private static int sMaxImageWidth = DEFAULT_IMAGE_WIDTH;
    private static int sMaxImageHeight = DEFAULT_IMAGE_HEIGHT;
    /**
     * No recipient limit: nothing in this class ever changes it.
     */
    private static int sMaxRecipients = Integer.MAX_VALUE;
    private static String sMMSShortCode = null;
    private static String sMyAlbumUrl = null;

    private final static String TAG = FlexSettings.class.getSimpleName();
    private static SharedPreferences sSharedPrefs = null;

    /**
     * Only the first call with a non-null context takes effect. A null context leaves the class
     * uninitialized, so a later call can still succeed. If an album string cannot be read, this
     * logs a warning and the value stays null.
     */
    public static void init(Context context) {
        if (sSharedPrefs == null) {
            if (context != null) {
                sSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    sMMSShortCode = context.getString(R.string.online_album_mms_address);
                } catch (Throwable e) {
                    Log.w(TAG, "MMS short code error" + e);
                }
                try {
                    sMyAlbumUrl = context.getString(R.string.online_album_web_address);
                } catch (Throwable e) {
                    Log.w(TAG, "My album url error" + e);
                }

                // The limits are reset to the fixed defaults, not read from preferences.
                sMaxMessageSize = MESSAGE_SIZE_LIMIT;
                sMaxImageWidth = DEFAULT_IMAGE_WIDTH;
                sMaxImageHeight = DEFAULT_IMAGE_HEIGHT;
            }
        } else {
            Log.w(TAG, "Already initialized");
        }
    }

    /**
     * Get the flex key value
     * @param key
     */
    public static String getString(String key) {
        // Returns null before init, or when the key is absent.
        String val = null;
        if (sSharedPrefs != null) {
            val = sSharedPrefs.getString(key, null);
        }
        return val;
    }

    /**
     * @return the max Message Size
     */
    public static long getMaxMmsMessageSize() {
        return sMaxMessageSize;
    }

    /**
     * @return the Default Image Quality
     */
    public static int getDefaultImageQuality() {
        int imageQuality = DEFAULT_QUALITY;
        if (sSharedPrefs != null) {
            try {
                // A stored value that is not an int makes getInt throw, and the default of 90 is
                // kept.
                imageQuality = sSharedPrefs.getInt(FLEX_KEY_IMAGE_QUALITY, DEFAULT_QUALITY);
            } catch (Exception ex) {
            }

            // Clamped to 0..100; for example, a stored 120 gives 100. Before init the value is 90
            // and is not clamped.
            if (imageQuality < 0) {
                imageQuality = 0;
            } else if (imageQuality > 100) {
                imageQuality = 100;
            }
        }
        return imageQuality;
    }

    /**
     * @return the Max Width of the Image
     */
    public static int getImageWidthLimit() {
        return sMaxImageWidth;
    }

    /**
     * @return the Max Height of the Image
     */
    public static int getImageHeightLimit() {
        return sMaxImageHeight;
    }

    /**
     * @return the Default duration for MMS
     */
    public static long getDefaultDuration() {
        long defaultDuration = MMS_DEFAULT_DURATION;
        if (sSharedPrefs != null) {
            try {
                // A stored value of another type makes getLong throw, and the 5000 ms default is
                // kept.
                defaultDuration = sSharedPrefs.getLong(FLEX_KEY_MMS_DEFAULT_DURATION,
                        MMS_DEFAULT_DURATION);
            } catch (Exception ex) {
            }
        }
        return defaultDuration;
    }

    /**
     * @return the Max. Number of Recipient able to Send the MMS to.
     */
    public static int getMaxRecipients() {
        return sMaxRecipients;
    }

    /**
     * @return the Maximum Gif size limit
     */
    public static long getGifSizeLimit() {
        // Returns the message size limit, 307200 bytes by default.
        return sMaxMessageSize;
    }

    /**
     * @return the MMS Short Code for the current operator.
     */
    public static String getMMSShortCode() {
        return sMMSShortCode;
    }

    /**
     * @return the web address of the online album.
     */
    public static String getMyAlbumUrl() {
        return sMyAlbumUrl;
    }
}
