/*
 * Stand-in for Google's push service client (com.google.android.gms.gcm), which no registry here
 * serves. The app only names this type for a field; registration goes through GCMRegistrar.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
