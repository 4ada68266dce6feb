/*
 * Toast helpers that can be called from background threads: each message is logged first, then its
 * toast is posted to the activity's UI thread.
 */
package pl.telvotec.commons;

import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import roboguice.util.Ln;

/**
 * Common helpers.
 */
public class Utils {

    /**
     * Shows a short toast on the UI thread, so it may be called from any thread.
     *
     * @param activity activity calling the toast
     * @param message  string resource of the message
     */
    public static void toastOnUiThread(final Activity activity, final int message) {
        // The resource is resolved on the calling thread, and the text is then handed to the
        // String overload.
        toastOnUiThread(activity, activity.getString(message));
    }

    /**
     * Shows a short toast on the UI thread, so it may be called from any thread.
     *
     * @param activity activity calling the toast
     * @param message  message to be shown
     */
    public static void toastOnUiThread(final Activity activity, final String message) {
        Ln.d("Toast: " + message);
        // The toast is built on the application context rather than the activity, so the posted
        // toast does not depend on the activity.
        final Application application = activity.getApplication();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
