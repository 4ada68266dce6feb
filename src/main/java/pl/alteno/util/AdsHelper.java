package pl.alteno.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import pl.alteno.pl.R;

/**
 * Helper class for Ads
 *
 */
public class AdsHelper {

    /**
     * Prepares {@link AdRequest} including test devices
     *
     * @param context context
     * @return initialized request
     */
    public static AdRequest prepareAdRequest(final Context context) {
        final AdRequest.Builder request = new AdRequest.Builder();
        // Every id in the ad_test_devices array resource is registered as a test device; an empty
        // array gives a plain request.
        String testDevices[] = context.getResources().getStringArray(R.array.ad_test_devices);
        for (String testDevice : testDevices) {
            request.addTestDevice(testDevice);
        }
        return request.build();
    }
}
