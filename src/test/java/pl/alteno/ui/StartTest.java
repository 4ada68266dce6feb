/*
 * Start-up tests. One MainFragment is created with its Facebook helper, ad view and pager, it is
 * kept across recreate, and the analytics session follows the activity's start and stop.
 * reloadFragment swaps in a new pane, and a SinglePaneActivity subclass that gives no pane on
 * reload shows what happens then.
 */
package pl.alteno.ui;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.alteno.activity.SinglePaneActivity;
import pl.alteno.pl.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends SiteTest {

    @Test
    public void showsOneMainFragmentWithItsViewsAndAFlurrySessionWhileStarted() throws Exception {
        page("best/1", images("red.png"));
        image("red.png", "img/red.png");
        start();

        assertEquals(1, mainFragments());
        assertNotNull(mFragment.mFacebookHelper);
        assertNotNull(mFragment.mAdView);
        assertSame(mFragment.mPager, mFragment.getView().findViewById(R.id.pager));
        // The last analytics line must be the session start under the configured key.
        assertEquals("session started FLURRY_API_KEY_PLACEHOLDER", last(analytics()));

        // The same fragment and pager are found in the new activity, so the fragment survives
        // recreate instead of being created again.
        mController.recreate();
        mActivity = mController.get();
        assertEquals(1, mainFragments());
        assertSame(mFragment, mActivity.getSupportFragmentManager().findFragmentById(R.id.root_container));
        assertSame(mFragment.mPager, mActivity.findViewById(R.id.pager));

        // Stopping the activity ends the analytics session.
        mController.pause().stop();
        assertEquals("session ended FLURRY_API_KEY_PLACEHOLDER", last(analytics()));
        mController.destroy();
        // The activity is already destroyed, so the field is nulled to keep SiteTest.stopAll from
        // destroying it again.
        mController = null;
    }

    @Test
    public void reloadFragmentReplacesThePaneAndSearchStaysOff() throws Exception {
        page("best/1", images("red.png"));
        start();

        mActivity.reloadFragment();
        await(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.root_container) != mFragment);
        Fragment pane = mActivity.getSupportFragmentManager().findFragmentById(R.id.root_container);
        assertNotSame(mFragment, pane);
        assertEquals(MainFragment.class, pane.getClass());
        assertEquals(1, mainFragments());
        // Search requests are refused.
        assertFalse(mActivity.onSearchRequested());

        // A subclass with no pane to give closes, as on creation, instead of crashing.
        SinglePaneActivity noPane = Robolectric.buildActivity(NoPaneOnReload.class).setup().get();
        assertFalse(noPane.isFinishing());
        noPane.reloadFragment();
        assertTrue(noPane.isFinishing());
    }

    /**
     * It returns a fragment only on the first call, so creation succeeds and reloadFragment then
     * receives null.
     */
    public static class NoPaneOnReload extends SinglePaneActivity {
        private boolean mGiven;

        @Override
        protected Fragment onCreatePane() {
            Fragment pane = mGiven ? null : new Fragment();
            mGiven = true;
            return pane;
        }
    }

    /**
     * Counts MainFragment instances among those the manager holds; an old pane left behind after a
     * reload would make this more than 1.
     */
    private int mainFragments() {
        int count = 0;
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            count += fragment instanceof MainFragment ? 1 : 0;
        }
        return count;
    }

    /**
     * Expects a non-empty list, because get(-1) throws.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
