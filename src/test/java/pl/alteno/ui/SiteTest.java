/*
 * Base for the UI tests. Before each test a server rooted at a fresh temporary folder is started;
 * tests then write HTML list pages and images into that folder, launch MainActivity, and poll the
 * main looper until their conditions hold. After each test, stopAll waits for image downloads to
 * drain, tears the activity down and stops the server.
 */
package pl.alteno.ui;

import android.view.View;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.alteno.activity.MainActivity;
import pl.alteno.pl.R;
import site.SiteServer;

import static org.junit.Assert.assertTrue;

/**
 * Runs MainActivity against the site stand-in serving the pages a test writes.
 */
public abstract class SiteTest {
    /**
     * This folder holds the shipped images that image() copies into a test's site.
     */
    static final File IMAGES = new File("stubs/pages/img");

    /**
     * A new empty folder is created for every test and removed afterwards, so pages never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder mSiteFolder = new TemporaryFolder();

    SiteServer mSite;
    /**
     * These are set by launch(). mController stays null in tests that never launch, or is nulled
     * by tests that destroy the activity themselves, and stopAll checks for that.
     */
    ActivityController<MainActivity> mController;
    MainActivity mActivity;
    MainFragment mFragment;

    @Before
    public void startSite() throws Exception {
        mSite = new SiteServer(mSiteFolder.getRoot());
        // This is done before any activity exists, so everything the app fetches in the test is
        // served from this folder.
        mSite.useAsProxy();
    }

    /** Image loads still running would stay pending in UrlImageViewHelper for the next test. */
    @After
    public void stopAll() throws Exception {
        // await fails the test after ten seconds if downloads are still pending.
        await(() -> UrlImageViewHelper.getPendingDownloads() == 0);
        if (mController != null) {
            // The activity is walked through pause, stop and destroy in the order the platform
            // uses.
            mController.pause().stop().destroy();
        }
        mSite.stop();
    }

    /** An item of a list page: its page address and what it shows. */
    static String item(String pageUrl, String inner) {
        // For example, item(PAGE, img("a.png")) gives a paragraph whose link to PAGE wraps the
        // a.png image tag.
        return "<p><a href=\"" + pageUrl + "\">" + inner + "</a></p>";
    }

    /** List items, each showing one image of media-host.example on the page name.html. */
    static String[] images(String... names) {
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = item("http://site.example/" + names[i] + ".html", img(names[i]));
        }
        return items;
    }

    static String img(String name) {
        return "<img src=\"http://media-host.example/img/" + name + "\">";
    }

    /** Writes a page under the site's path, with the given items in the form the app reads. */
    void page(String path, String... items) throws Exception {
        // A path such as "best/1" or "item/7.html" resolves under the folder root, and mkdirs
        // creates any missing parent directories.
        File file = new File(mSiteFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        // The items are joined inside div.content_content; with no items the div is empty and the
        // page gives no records.
        String html = "<html><body><div class=\"content_content\">" + String.join("\n", items) + "</div></body></html>";
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves one of the shipped images at http://media-host.example/img/name (or another path). */
    void image(String shipped, String path) throws Exception {
        File file = new File(mSiteFolder.getRoot(), path);
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a test serve an image that is already written; a path like
        // "vi/vid1/0.jpg" serves a video thumbnail instead of a file under img/.
        Files.copy(new File(IMAGES, shipped).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts the app as its host does and waits for the first category's records. */
    void start() throws Exception {
        launch();
        // This times out if the first page gives no records; tests with an empty page call
        // launch() instead.
        await(() -> mFragment.mData.length > 0);
    }

    void launch() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The pane lives in R.id.root_container.
        mFragment = (MainFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    ImageSlideFragment slide(int position) {
        // Returns the slide fragment that the pager's adapter gives for the position.
        return (ImageSlideFragment) mFragment.mPager.getAdapter().instantiateItem(mFragment.mPager, position);
    }

    static void awaitShown(View view) throws Exception {
        await(() -> view.getVisibility() == View.VISIBLE);
    }

    /** Lets the main looper run, with a time limit, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds is the deadline for every wait.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The condition is checked before each idle, so one that already holds returns at
            // once; past the deadline the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle runs the work posted while the condition became true, so the UI updates
        // that follow it land before the assertions.
        ShadowLooper.idleMainLooper();
    }

    /** What the analytics stand-in recorded. */
    static List<String> analytics() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
