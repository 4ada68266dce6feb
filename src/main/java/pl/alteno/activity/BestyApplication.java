/*
 * Once per process, before any activity starts, initializes the Facebook SDK and then Flurry
 * analytics, which logs nothing but records uncaught exceptions using the key from string
 * resources.
 */
package pl.alteno.activity;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;

import pl.alteno.pl.R;

public class BestyApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        FacebookSdk.sdkInitialize(this);

        FlurryAgent.setLogEnabled( false );
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.init( this, getString(R.string.flurry_api_key) );
    }
}
