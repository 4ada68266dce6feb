/*
 * Tests of single slides. They check how an image, a GIF and a video each show, which intent the
 * video's play button starts, the reload after a failed image, and the image view's zoom reset and
 * horizontal scroll limits.
 */
package pl.alteno.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import pl.alteno.pl.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideTest extends SiteTest {

    @Test
    public void eachTypeShowsInItsViewAndPlayStartsTheFirstResolvedIntent() throws Exception {
        // One bitmap serves both as image a.png and as the video's thumbnail; b.gif is never
        // written, since its slide loads through a WebView.
        image("red.png", "img/a.png");
        image("red.png", "vi/vid1/0.jpg");
        page("best/1",
                item("http://site.example/item/1.html", img("a.png")),
                item("http://site.example/item/2.html", "<iframe src=\"http://www.youtube.com/embed/vid1\"></iframe>"),
                item("http://site.example/item/3.html", img("b.gif")));
        start();
        // Moving to index 1 makes the neighbours on both sides, slides 0 and 2, get built.
        mFragment.mPager.setCurrentItem(1);

        ImageSlideFragment img = slide(0);
        awaitShown(img.mImageView);
        assertEquals(View.GONE, img.mSpinner.getVisibility());
        assertEquals(View.GONE, img.mActionButton.getVisibility());
        // A loaded image shows with the spinner and the action button hidden.
        assertTrue(img.mImageView.getDrawable() != null);

        ImageSlideFragment gif = slide(2);
        ShadowWebView web = shadowOf(gif.mWebView);
        // A GIF is loaded into the WebView as HTML data that holds the address in single quotes,
        // and the WebView stays hidden until the page finishes.
        assertTrue(web.getLastLoadData().data.contains("src='http://media-host.example/img/b.gif'"));
        assertEquals(View.GONE, gif.mWebView.getVisibility());
        // onPageFinished is called by hand because the test environment never finishes loading the
        // page itself.
        web.getWebViewClient().onPageFinished(gif.mWebView, null);
        assertEquals(View.VISIBLE, gif.mWebView.getVisibility());
        assertEquals(View.GONE, gif.mSpinner.getVisibility());

        ImageSlideFragment video = slide(1);
        awaitShown(video.mActionButton);
        // The video shows its thumbnail in the image view, with the play drawable on the action
        // button.
        assertEquals(View.VISIBLE, video.mImageView.getVisibility());
        assertEquals(R.drawable.play_button, shadowOf(video.mActionButton.getDrawable()).getCreatedFromResId());
        video.mActionButton.performClick();
        // With no handler resolving either intent, play starts nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        Intent webPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=vid1"));
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:vid1"));
        installHandler(webPage);
        video.mActionButton.performClick();
        // With only the watch page resolvable, play opens the web address.
        assertEquals(webPage.getData(), shadowOf(mActivity).getNextStartedActivity().getData());
        installHandler(app);
        video.mActionButton.performClick();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        // Once the vnd.youtube intent also resolves, it is chosen over the web page and carries
        // the id in VIDEO_ID.
        assertEquals(app.getData(), started.getData());
        assertEquals("vid1", started.getStringExtra("VIDEO_ID"));
    }

    /**
     * Registers a resolving activity with the package manager for exactly this intent.
     */
    private void installHandler(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "player";
        info.activityInfo.name = "player.Play";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void aFailedImageShowsReloadWhichTriesAgain() throws Exception {
        // late.png is not served yet, so the first load fails.
        page("best/1", images("late.png"));
        start();

        ImageSlideFragment slide = slide(0);
        awaitShown(slide.mReloadButton);
        assertEquals(View.GONE, slide.mSpinner.getVisibility());
        assertEquals(View.GONE, slide.mImageView.getVisibility());
        // The failure is reported with the record's page address, not the image address.
        assertTrue(analytics().contains("event load-failure {page-url=http://site.example/late.png.html}"));

        // Serving the image now lets the reload succeed.
        image("red.png", "img/late.png");
        slide.mReloadButton.performClick();
        awaitShown(slide.mImageView);
        assertEquals(View.GONE, slide.mReloadButton.getVisibility());
    }

    @Test
    public void movingOffAPageResetsItsZoomAndScrollFollowsTheImageEdges() throws Exception {
        image("red.png", "img/a.png");
        page("best/1", images("a.png", "b.png"));
        start();
        ScrollableGestureImageView view = slide(0).mImageView;
        awaitShown(view);
        // This is the scale at which the image first fits the view.
        float fit = view.getScale();
        // At the fit scale the image is no wider than the view, so it scrolls neither way.
        assertFalse(view.canScrollInHorizontalDirection(-1));
        assertFalse(view.canScrollInHorizontalDirection(1));

        int width = view.getMeasuredWidth();
        // This zoom draws the image at twice the view's width: with a view 480 wide and an image
        // 240 wide, zoom is 4 and the drawn width is 960.
        float zoom = 2f * width / view.getImageWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(zoom, zoom);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageMatrix(matrix);
        // With the left edge at 0, the image can scroll right (1) but not left (-1).
        assertFalse(view.canScrollInHorizontalDirection(-1));
        assertTrue(view.canScrollInHorizontalDirection(1));
        // Shifting by half the view's width puts the 960-wide image from -240 to 720 in a 480-wide
        // view, past both edges.
        matrix.postTranslate(-width / 2f, 0);
        view.setImageMatrix(matrix);
        assertTrue(view.canScrollInHorizontalDirection(-1));
        assertTrue(view.canScrollInHorizontalDirection(1));

        mFragment.mPager.setCurrentItem(1);
        // Leaving the page resets its image back to the fit scale.
        await(() -> view.getScale() == fit);
        assertNotEquals(zoom, view.getScale(), 0.01f);
        assertFalse(view.canScrollInHorizontalDirection(-1));
    }
}
