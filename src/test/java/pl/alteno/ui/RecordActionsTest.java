/*
 * Tests of the action buttons and the ads. They cover share, save, rate and like, the buttons when
 * there are no records, the banner's visibility and click pause, and the interstitial on the
 * fifteenth page. Each test writes best/1 with the SiteTest helpers, starts the app, and checks
 * started intents, toasts, dialogs, preferences and analytics log lines.
 */
package pl.alteno.ui;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import pl.alteno.pl.R;
import pl.alteno.util.AdsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActionsTest extends SiteTest {

    /**
     * This is the page address of the single record; share and the analytics events must carry it,
     * not the image address.
     */
    private static final String PAGE = "http://site.example/item/1.html";

    private void startWithOneRecord() throws Exception {
        page("best/1", item(PAGE, img("a.png")));
        start();
    }

    @Test
    public void shareSendsThePageUrlThroughAChooser() throws Exception {
        startWithOneRecord();
        click(R.id.share_btn);

        // Share starts a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(mActivity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(analytics().contains("event share {page-url=" + PAGE + "}"));
    }

    @Test
    public void saveWritesTheImageAsJpegOrToastsTheFailure() throws Exception {
        // Only a.png gets bytes on the server; missing.png is never written, so slide 1 fails to
        // load, which drives the failure half of this test.
        image("red.png", "img/a.png");
        page("best/1", item(PAGE, img("a.png")), item("http://site.example/item/2.html", img("missing.png")));
        start();
        // The test waits for the image to show, so save has a loaded image to write.
        awaitShown(slide(0).mImageView);
        click(R.id.save_btn);
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        String toast = ShadowToast.getTextOfLatestToast();
        // The saved file name is generated, so the test reads it back as the toast's last word
        // instead of predicting it.
        String name = toast.substring(toast.lastIndexOf(' ') + 1);
        assertEquals(mActivity.getString(R.string.save_succesfull, name), toast);
        // The file is expected under external storage, in the directory named by
        // external_storage_dir.
        File saved = new File(Environment.getExternalStorageDirectory(),
                mActivity.getString(R.string.external_storage_dir) + "/" + name);
        // The file is written as .jpg even though the source is a PNG, and it must not be empty.
        assertTrue(name, name.endsWith(".jpg") && saved.length() > 0);
        assertTrue(analytics().contains("event save {page-url=" + PAGE + "}"));

        click(R.id.next_btn);
        // The reload button shows only once slide 1's image has failed, so save has nothing to
        // write and must toast save_failed.
        awaitShown(slide(1).mReloadButton);
        click(R.id.save_btn);
        await(() -> ShadowToast.showedToast(mActivity.getString(R.string.save_failed)));
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        startWithOneRecord();
        click(R.id.rate_btn);

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(mActivity.getString(R.string.market_uri)), intent.getData());
        assertTrue(analytics().contains("event rate"));
    }

    @Test
    public void withoutRecordsTheButtonsDoNothing() throws Exception {
        // best/1 has no items, so the test uses launch rather than start, which would time out
        // waiting for records.
        page("best/1");
        launch();
        await(() -> !mFragment.getLoaderManager().hasRunningLoaders());

        click(R.id.share_btn);
        click(R.id.save_btn);
        click(R.id.like_btn);
        click(R.id.next_btn);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        // With zero records, next does not move the pager.
        assertEquals(0, mFragment.mPager.getCurrentItem());
    }

    @Test
    public void likeWithoutATokenLogsInAndACancelledLoginToasts() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // With no current token, like has to start a login first.
        AccessToken.setCurrentAccessToken(null);
        startWithOneRecord();
        click(R.id.like_btn);

        // Login is a FacebookActivity started for a result, and the like is logged to analytics
        // before any login result exists.
        Intent login = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(analytics().contains("event like {page-url=" + PAGE + "}"));
        // The cancelled result comes back through onActivityResult, which MainActivity forwards to
        // its CallbackManager.
        shadowOf(mActivity).receiveResult(login, Activity.RESULT_CANCELED, null);
        await(() -> mActivity.getString(R.string.fb_connect_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void likeWithAPublishTokenPostsUnderADialogAndReportsTheAnswer() throws Exception {
        // A token that holds publish_actions lets like post straight away, so no login activity is
        // started.
        AccessToken.setCurrentAccessToken(new AccessToken("token", appId(), "user",
                Collections.singletonList("publish_actions"), null, null, null, null));
        startWithOneRecord();
        click(R.id.like_btn);

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.fb_loading), shadowOf(dialog).getMessage());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // In this environment the post is expected to end in fb_like_error, and the progress
        // dialog must be closed by then.
        assertEquals(mActivity.getString(R.string.fb_like_error), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The current token is static, so it is cleared here to keep it from reaching later tests.
        AccessToken.setCurrentAccessToken(null);
    }

    private static String appId() {
        return RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id);
    }

    @Test
    public void theBannerShowsWhenLoadedAndAClickPausesItForTwoHours() throws Exception {
        startWithOneRecord();
        // The banner stays hidden until an ad has loaded, even though a request has already been
        // made.
        assertEquals(View.GONE, mFragment.mAdView.getVisibility());
        assertTrue(adRequests() > 0);
        // Requests built by AdsHelper mark this device as a test device.
        assertTrue(AdsHelper.prepareAdRequest(mActivity).isTestDevice(mActivity));

        mFragment.mAdView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, mFragment.mAdView.getVisibility());
        long before = System.currentTimeMillis();
        // Leaving the app through the ad counts as a click: the banner hides and the current time
        // is stored under AD_CLICKED_TS.
        mFragment.mAdView.getAdListener().onAdLeftApplication();
        assertEquals(View.GONE, mFragment.mAdView.getVisibility());
        long clicked = PreferenceManager.getDefaultSharedPreferences(mActivity).getLong(MainFragment.AD_CLICKED_TS, 0);
        assertTrue(clicked >= before && clicked <= System.currentTimeMillis());
        assertTrue(analytics().contains("event ad-clicked"));

        // A new MainFragment created right after the click must make no new ad request, because
        // the stored click time is too recent.
        int requests = adRequests();
        mActivity.reloadFragment();
        await(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.root_container) != mFragment);
        assertEquals(requests, adRequests());
    }

    @Test
    public void theFifteenthNewPageLoadsAnInterstitial() throws Exception {
        // Seventeen images give positions 0 to 16, which is enough to reach position 14.
        String[] names = new String[17];
        for (int i = 0; i < names.length; i++) {
            names[i] = i + ".png";
        }
        page("best/1", images(names));
        start();

        // Position 13 is the fourteenth page viewed, so no interstitial exists yet.
        mFragment.mPager.setCurrentItem(13);
        assertNull(mFragment.interstitial);
        // Position 14 is the fifteenth new page, and it creates the interstitial with the
        // interstitial ad unit.
        mFragment.mPager.setCurrentItem(14);
        assertNotNull(mFragment.interstitial);
        assertEquals(mActivity.getString(R.string.ad_unit_id_interstitial), mFragment.interstitial.getAdUnitId());
        Object first = mFragment.interstitial;
        // Returning to 14 is not a new page, so the same interstitial is kept rather than built
        // again.
        mFragment.mPager.setCurrentItem(13);
        mFragment.mPager.setCurrentItem(14);
        assertSame(first, mFragment.interstitial);
    }

    /**
     * Counts ad requests by the ads library's "Starting ad request" lines under the Ads log tag.
     */
    private static int adRequests() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            count += item.msg.startsWith("Starting ad request") ? 1 : 0;
        }
        return count;
    }
}
