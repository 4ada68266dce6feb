/*
 * Sends an Open Graph like for a record's page URL to Facebook, logging in with publish permission
 * first when the current access token is missing, expired or lacks that permission. Each
 * likeRecord call registers a login callback on the LoginManager for the given CallbackManager,
 * then either posts right away or starts a login whose success posts. performLikeRecord posts to
 * /me/og.likes and reports start, success or error through LikeRecordCallback. The three-argument
 * overload supplies a callback that shows a progress dialog and toasts the outcome.
 */
package pl.alteno.util;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import pl.alteno.data.Record;
import pl.alteno.pl.R;
import pl.telvotec.commons.Utils;

import roboguice.util.Ln;

/**
 * Helper for Facebook Api
 *
 */
@Singleton
public class FacebookHelper {


    /**
     * Required permissions
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Callback for actions with {@link Record}
     */
    public interface LikeRecordCallback {

        /**
         * Record has been liked
         */
        public void onSuccess();

        /**
         * There was an error in the request
         */
        public void onRequestError(String msg);

        /**
         * There was an error in facebook session
         */
        public void onSessionError(String msg);

        /**
         * Request has been started
         */
        public void onRequestStarted();
    }

    /**
     * Sends 'like' request to Facebook.
     *
     * @param activity       calling activity
     * @param callbackManager CallbackManager
     * @param record    {@link Record} to be liked
     */
    public void likeRecord(final Activity activity, final CallbackManager callbackManager, final Record record) {
        // The default callback keeps a progress dialog open from onRequestStarted until onSuccess
        // or onRequestError. onSessionError leaves it alone because login cancel or failure
        // happens before performLikeRecord ever starts a request.
        likeRecord(activity, callbackManager, record, new LikeRecordCallback() {

            // Assigned only in onRequestStarted, which performLikeRecord calls before
            // executeAsync, so it is set by the time the Graph response arrives.
            ProgressDialog mProgressDialog;

            @Override
            public void onSuccess() {
                mProgressDialog.cancel();
                Utils.toastOnUiThread(activity, R.string.fb_liked);
            }

            @Override
            public void onRequestError(String msg) {
                mProgressDialog.cancel();
                Utils.toastOnUiThread(activity, R.string.fb_like_error);
            }

            @Override
            public void onSessionError(String msg) {
                Utils.toastOnUiThread(activity, R.string.fb_connect_error);
            }

            @Override
            public void onRequestStarted() {
                mProgressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.fb_loading));
            }
        });
    }

    private void performLikeRecord(final Activity activity, final AccessToken accessToken, final Record record, final LikeRecordCallback callback) {
        Bundle params = new Bundle();
        params.putString("object", record.getPageUrl());
        params.putBoolean("fb:explicitly_shared", true);

        GraphRequest.Callback clb = new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse graphResponse) {
                Ln.v("Fb Request completed: " + graphResponse);
                // A response with no error and one carrying code 3501 both reach onSuccess, so
                // liking twice still reports success. Any other code goes to onRequestError with
                // the Graph error message.
                if (callback != null) {
                    FacebookRequestError error = graphResponse.getError();
                    // error 3501 means the page has already been liked
                    if (error != null && error.getErrorCode() != 3501) {
                        Ln.e("Unable to like page: " + error.getErrorMessage());
                        callback.onRequestError(error.getErrorMessage());
                    } else {
                        Ln.v("Page liked");
                        callback.onSuccess();
                    }
                }
            }
        };

        GraphRequest req = new GraphRequest(accessToken, "/me/og.likes", params, HttpMethod.POST, clb);
        // Called before the request is sent, so the default callback's dialog exists before any
        // completion tries to cancel it.
        callback.onRequestStarted();
        req.executeAsync();

    }

    /**
     * Sends 'like' request to Facebook.
     *
     * @param activity       calling activity
     * @param callbackManager CallbackManager
     * @param record    {@link Record} to be liked
     * @param callback       callback returning status
     */
    public void likeRecord(final Activity activity, final CallbackManager callbackManager, final Record record, final LikeRecordCallback callback) {

        // The login result only reaches this callback once the activity passes its activity
        // results on to callbackManager. Without that, the login path never posts the like.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                performLikeRecord(activity, loginResult.getAccessToken(), record, callback);
            }

            @Override
            public void onCancel() {
                // A cancelled login reports an empty message.
                callback.onSessionError("");
            }

            @Override
            public void onError(FacebookException e) {
                callback.onSessionError(e.getLocalizedMessage());
            }
        });

        // Example: a valid, unexpired token granted only public_profile fails isSubsetOf because
        // publish_actions is missing. A login with publish permissions then starts, and the like
        // is posted from the login callback instead.
        if ((AccessToken.getCurrentAccessToken() != null) && !AccessToken.getCurrentAccessToken().isExpired() && isSubsetOf(PERMISSIONS, AccessToken.getCurrentAccessToken().getPermissions())) {
            performLikeRecord(activity, AccessToken.getCurrentAccessToken(), record, callback);
        } else {
            LoginManager.getInstance().logInWithPublishPermissions(activity, PERMISSIONS);
        }
    }

    /**
     * Returns false at the first element of subset that superset lacks. An empty subset returns
     * true.
     */
    private boolean isSubsetOf(final Collection<String> subset, final Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs toast on a UI thread
     *
     * @param activity activity calling the toast
     * @param message  message to be shown
     */
    public static void toastOnUiThread(final Activity activity, final int message) {
        // Only the resource id is logged. The toast is built with the application context and
        // posted to the UI thread, so callers on any thread can use this.
        Ln.d("Toast: " + message);
        final Application application = activity.getApplication();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(application, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
