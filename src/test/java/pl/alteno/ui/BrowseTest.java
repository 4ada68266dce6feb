/*
 * Tests of browsing. Each test writes list pages for the local site and starts the app, then
 * checks the pager's records, position and dialogs. The tests cover the first category page,
 * fetching the next page near the end, a failed fetch, the prev/next limits, switching category
 * across a restart and a recreate, and the random category built from item pages.
 */
package pl.alteno.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.alteno.data.Record;
import pl.alteno.pl.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends SiteTest {

    /**
     * This embedded video frame is expected to become a YOUTUBE record whose resource is the
     * img.youtube.com thumbnail for vid1.
     */
    private static final String YOUTUBE = "<iframe src=\"http://www.youtube.com/embed/vid1\"></iframe>";

    @Test
    public void firstCategoryPageFillsThePagerUnderAProgressDialog() throws Exception {
        // Item 4's image is not on media-host.example and is expected to give no record, so only
        // three of the four items survive.
        page("best/1",
                item("http://site.example/item/1.html", img("a.png")),
                item("http://site.example/item/2.html", img("b.gif")),
                item("http://site.example/item/3.html", YOUTUBE),
                item("http://site.example/item/4.html", "<img src=\"http://elsewhere.example/c.png\">"));
        start();

        // Each entry is "TYPE resource page". b.gif becomes GIF, and the video's resource is its
        // thumbnail address, not the embed address.
        assertEquals(Arrays.asList(
                "IMG http://media-host.example/img/a.png http://site.example/item/1.html",
                "GIF http://media-host.example/img/b.gif http://site.example/item/2.html",
                "YOUTUBE http://img.youtube.com/vi/vid1/0.jpg http://site.example/item/3.html"), describe(mFragment.mData));
        assertEquals(3, mFragment.mPager.getAdapter().getCount());
        // Position 2, the video, is shown by the same slide fragment class as the images.
        assertEquals(ImageSlideFragment.class, ((GalleryPagerAdapter) mFragment.mPager.getAdapter())
                .instantiateItem(mFragment.mPager, 2).getClass());
        // The first dialog shown is the progress dialog for the first page, and it must be closed
        // once the records have arrived.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(mActivity.getString(R.string.fetching_data_msg), shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
    }

    @Test
    public void nearTheEndTheNextPageAppendsOnlyNewRecords() throws Exception {
        // b.png on page 2 repeats a record from page 1, so only e.png is appended, giving 3 + 1 =
        // 4 records.
        page("best/1", images("a.png", "b.png", "c.png"));
        page("best/2", images("b.png", "e.png"));
        start();

        // Index 1 out of three records counts as near the end and makes the fragment fetch best/2.
        mFragment.mPager.setCurrentItem(1);
        await(() -> mFragment.mData.length > 3);
        assertEquals(Arrays.asList("a.png", "b.png", "c.png", "e.png"), names(mFragment.mData));
        assertEquals(4, mFragment.mPager.getAdapter().getCount());
        // Appending keeps the current page where it was.
        assertEquals(1, mFragment.mPager.getCurrentItem());
    }

    @Test
    public void aFailedPageCancelsTheDialogToastsAndKeepsTheRecords() throws Exception {
        // No best/2 is written, so the fetch started by paging fails.
        page("best/1", images("a.png", "b.png"));
        start();

        mFragment.mPager.setCurrentItem(1);
        String error = mActivity.getString(R.string.fetching_error);
        await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The dialog opened for the failed fetch must not stay open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("a.png", "b.png"), names(mFragment.mData));
        assertEquals(2, mFragment.mPager.getAdapter().getCount());
    }

    @Test
    public void prevAndNextMoveOnePageAndStopAtTheEnds() throws Exception {
        page("best/1", images("a.png", "b.png", "c.png", "d.png"));
        start();

        // At index 0, prev stays put.
        click(R.id.prev_btn);
        assertEquals(0, mFragment.mPager.getCurrentItem());
        click(R.id.next_btn);
        assertEquals(1, mFragment.mPager.getCurrentItem());
        mFragment.mPager.setCurrentItem(3);
        // No best/2 exists, so the fetch started at the last index adds nothing; waiting for it
        // keeps its result from landing between the clicks.
        await(() -> !mFragment.getLoaderManager().hasRunningLoaders());
        // On the last record, next does nothing.
        click(R.id.next_btn);
        assertEquals(3, mFragment.mPager.getCurrentItem());
        click(R.id.prev_btn);
        assertEquals(2, mFragment.mPager.getCurrentItem());
    }

    @Test
    public void aChosenCategoryRestartsThePagerAtItsFirstPage() throws Exception {
        page("best/1", images("a.png", "b.png", "c.png"));
        page("newest/1", images("g.png", "h.png", "i.png", "j.png"));
        start();
        // The pager moves to index 1 first, so the later check for index 0 proves that the
        // category change reset it.
        click(R.id.next_btn);

        click(R.id.category_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the category names from resources; item 1 leads to the newest/ address,
        // as the analytics line below shows.
        assertArrayEquals(mActivity.getResources().getStringArray(R.array.pages_names), shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        await(() -> names(mFragment.mData).contains("g.png"));

        assertEquals(Arrays.asList("g.png", "h.png", "i.png", "j.png"), names(mFragment.mData));
        assertEquals(0, mFragment.mPager.getCurrentItem());
        // The analytics event carries the chosen category's base address.
        assertTrue(analytics().contains("event category {category-url=http://site.example/newest/}"));

        // Leaving and coming back, then rotating, keep the chosen category's records and the
        // current page.
        click(R.id.next_btn);
        // A full background and foreground cycle, followed by a configuration change that rebuilds
        // the activity.
        mController.pause().stop().restart().start().resume();
        mController.recreate();
        // After recreate the controller holds a new activity. mFragment is not looked up again,
        // because StartTest shows that the same fragment instance survives.
        mActivity = mController.get();
        await(() -> !mFragment.getLoaderManager().hasRunningLoaders());
        assertEquals(Arrays.asList("g.png", "h.png", "i.png", "j.png"), names(mFragment.mData));
        assertEquals(4, mFragment.mPager.getAdapter().getCount());
        assertEquals(1, mFragment.mPager.getCurrentItem());
    }

    @Test
    public void theRandomCategoryLoadsFiveRandomItemPagesEachRecordOnce() throws Exception {
        // a.png from best/1 shows first and must disappear once the random category's records
        // replace it.
        page("best/1", images("a.png"));
        // Item pages hold their image or video directly, without the list's link around it.
        page("item/7.html", "<p>" + img("g.png") + "</p>");
        page("item/8.html", "<p>" + YOUTUBE + "</p>");
        start();

        click(R.id.category_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await(() -> !names(mFragment.mData).contains("a.png"));

        List<String> records = describe(mFragment.mData);
        // Only item pages 7 and 8 exist and a repeated page yields its record once, so one or two
        // records come out, in either order.
        assertTrue(records.toString(), records.size() >= 1 && records.size() <= 2);
        assertTrue(records.toString(), Arrays.asList(
                "IMG http://media-host.example/img/g.png http://site.example/item/7.html",
                "YOUTUBE http://img.youtube.com/vi/vid1/0.jpg http://site.example/item/8.html").containsAll(records));
    }

    /**
     * Flattens records into "TYPE resource page" strings so the assertions can compare them as
     * lists.
     */
    static List<String> describe(Record[] records) {
        List<String> result = new ArrayList<>();
        for (Record record : records) {
            result.add(record.getType() + " " + record.getResourceUrl() + " " + record.getPageUrl());
        }
        return result;
    }

    static List<String> names(Record[] records) {
        List<String> result = new ArrayList<>();
        for (Record record : records) {
            result.add(record.getResourceUrl().substring(record.getResourceUrl().lastIndexOf('/') + 1));
        }
        return result;
    }
}
