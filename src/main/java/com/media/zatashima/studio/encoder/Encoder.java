package com.media.zatashima.studio.encoder;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.media.zatashima.studio.utils.StudioUtils;

/**
 * Licence gate and ffmpeg key slot. checkLicense asks the Play licensing policy, built the same way
 * as StudioActivity's licence check, whether access is allowed. getAuthKey fills the first slot of
 * every ffmpeg command; no key is made, so the slot stays empty and the ffmpeg runner drops it.
 */
public final class Encoder {

    private Encoder() {
    }

    /**
     * Nothing to load: ffmpeg runs as a separate program and the policy is read on each check.
     */
    public static void init(Context context) {
    }

    /**
     * True only when the licence policy allows access, from the last licensing server response it
     * has stored for this device.
     */
    public static boolean checkLicense(Activity activity) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Policy policy = new ServerManagedPolicy(activity,
                new AESObfuscator(StudioUtils.hashSeed, activity.getPackageName(), deviceId));
        return policy.allowAccess();
    }

    /**
     * The first element of every ffmpeg command. Empty: this app holds no key.
     */
    public static String getAuthKey(Context context) {
        return "";
    }
}
