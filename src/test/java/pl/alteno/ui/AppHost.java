/*
 * Builds MainActivity once against a local server rooted at stubs/pages. It lets the main looper
 * run until records arrive and no loader is running, then prints a report: the visible view tree,
 * the pager's records, whether a dialog shows, the toasts, the started intents and the analytics
 * log lines.
 */
package pl.alteno.ui;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pl.alteno.activity.MainActivity;
import pl.alteno.data.Record;
import pl.alteno.pl.R;
import site.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see README): runs MainActivity in its host, Robolectric, against the
 * site stand-in serving stubs/pages, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        SiteServer site = new SiteServer(new File("stubs/pages"));
        // The server is set up before the activity is built, so the fetching that setup starts
        // already reaches it.
        site.useAsProxy();
        try {
            // setup() drives the activity through create, start and resume, which lays out the
            // pane.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            MainFragment fragment = (MainFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.root_container);
            // Unlike SiteTest.await, this loop never fails on timeout: after ten seconds it simply
            // prints whatever state it reached.
            long end = System.currentTimeMillis() + 10000;
            // The loop ends only when records exist and no loader is still running, so a second
            // page fetch in flight is not cut off.
            while ((fragment.mData.length == 0 || fragment.getLoaderManager().hasRunningLoaders())
                    && System.currentTimeMillis() < end) {
                // The main looper runs posted work only when it is idled here, and the sleep gives
                // the loader's background thread time to finish.
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            System.out.println("== " + activity.getTitle() + ": " + fragment.getClass().getSimpleName());
            printShown(activity.findViewById(R.id.root_container), "");
            System.out.println("pager: " + fragment.mData.length + " records, page "
                    + fragment.mPager.getCurrentItem());
            for (Record record : fragment.mData) {
                System.out.println("  " + record.getType() + " " + record.getResourceUrl() + " <- " + record.getPageUrl());
            }
            // The latest dialog may already be closed, so isShowing decides whether its name or
            // "none" is printed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? dialog.getClass().getSimpleName() : "none"));
            System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
            // Each call removes one intent from the queue of started activities, so this loop
            // drains them all.
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + intent);
            }
            // Analytics calls appear as log lines under this tag.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
                System.out.println("analytics: " + item.msg);
            }
        } finally {
            site.stop();
        }
    }

    /**
     * Prints each shown view with its resource entry name, if it has an id, and its text, if it is
     * a TextView, indenting two spaces per level. A hidden view is skipped together with its whole
     * subtree.
     */
    private static void printShown(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShown(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
