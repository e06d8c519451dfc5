/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no registry
 * here serves. It plays the push service on this device: register hands the app a new
 * registration id through its GCMIntentService, unregister takes the stored one back.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException where the device cannot take push messages. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8");
        }
    }

    /** Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_ERROR, "INVALID_SENDER"));
            return;
        }
        String registrationId = UUID.randomUUID().toString().replace("-", "");
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static void unregister(Context context) {
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Hands the push service's answer to the app's GCMIntentService, as the service's broadcast does. */
    private static void deliver(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
