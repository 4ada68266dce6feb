/*
 * Stand-in for Flurry's analytics agent, which is not served with init(Context, String). It sends
 * nothing: it keeps the key and the open sessions and records each session change and event in the
 * log under the tag "FlurryAgent", where a developer or a test can read them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled = true;
    private static boolean sCaptureInstalled;
    private static String sApiKey;
    private static int sOpenContexts;

    private FlurryAgent() {
    }

    /** Turns the agent's own warnings on or off; sessions and events are always recorded. */
    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /** Records an uncaught exception as an "uncaught" event before the previous handler runs. */
    public static void setCaptureUncaughtExceptions(boolean capture) {
        if (!capture || sCaptureInstalled) {
            return;
        }
        sCaptureInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.i(TAG, "event uncaught " + e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    /**
     * Only stores the key, whereas the real Flurry agent also starts its own machinery for sending
     * data to Flurry's servers here.
     */
    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    /** A session is open while at least one context has started it and not ended it. */
    public static void onStartSession(Context context) {
        if (sOpenContexts++ == 0) {
            Log.i(TAG, "session started " + sApiKey);
        }
    }

    public static void onEndSession(Context context) {
        if (sOpenContexts > 0 && --sOpenContexts == 0) {
            Log.i(TAG, "session ended " + sApiKey);
        }
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    /** Events before init are dropped, as no key says where they belong. */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (sApiKey == null) {
            if (sLogEnabled) {
                Log.w(TAG, "init not called, event dropped: " + eventId);
            }
            return;
        }
        // Writes the event to the log and nothing more, where the real agent would keep it for
        // sending to Flurry's servers.
        Log.i(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
    }
}
