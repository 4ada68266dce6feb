/*
 * Tests ProgressAsyncTask under Robolectric with a Task whose background call blocks on a latch,
 * so each test can look at the progress dialog while the work is still running. The test thread
 * drives the main looper itself through await, because callbacks and dialog changes posted there
 * run only when the looper is idled. One test checks that the dialog shows the given title and
 * message and closes once onSuccess has the result. The other cancels the dialog, then checks that
 * the task is cancelled and that call ends through checkCancelled without a result.
 */
package pl.telvotec.commons.util;

import android.app.ProgressDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import pl.alteno.pl.R;
import roboguice.activity.RoboActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressAsyncTaskTest {

    static class Task extends ProgressAsyncTask<String> {
        /**
         * Holds call() inside the background thread until the test counts the latch down, which
         * keeps the dialog up for as long as the test needs it.
         */
        final CountDownLatch mProceed = new CountDownLatch(1);
        /**
         * These flags are volatile because call() and onSuccess set them off the test thread,
         * while await polls them from the test thread.
         */
        volatile boolean mRunning;
        volatile boolean mStopped;
        volatile String mResult;

        Task(Context context) {
            super(context, R.string.app_name, R.string.fetching_data_msg, true, true, false);
        }

        @Override
        public String call() throws Exception {
            mRunning = true;
            mProceed.await();
            try {
                // Reached only after the latch opens. If the task was cancelled in the meantime,
                // this test expects checkCancelled to throw IllegalStateException, which is
                // recorded in mStopped and then rethrown.
                checkCancelled();
            } catch (IllegalStateException e) {
                mStopped = true;
                throw e;
            }
            return "done";
        }

        @Override
        protected void onSuccess(String result) {
            mResult = result;
        }
    }

    private final RoboActivity mActivity = Robolectric.buildActivity(RoboActivity.class).setup().get();

    /**
     * Polls the condition about every 10 ms for up to ten seconds, failing the test on timeout.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what was posted to the main thread, such as result delivery and dialog
            // dismissal, which otherwise stays queued.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void showsTheDialogWhileRunningAndRemovesItAtTheEnd() throws Exception {
        Task task = new Task(mActivity);
        task.execute();
        await(() -> task.mRunning);

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(mActivity.getString(R.string.fetching_data_msg), shadowOf(dialog).getMessage());

        task.mProceed.countDown();
        await(() -> "done".equals(task.mResult));
        await(() -> !dialog.isShowing());
        // Cancelling the dialog after the task has finished must not mark the finished task as
        // cancelled.
        task.onCancel(dialog);
        assertFalse(task.isCancelled());
    }

    @Test
    public void cancellingTheDialogCancelsTheTask() throws Exception {
        Task task = new Task(mActivity);
        task.execute();
        await(() -> task.mRunning);

        ShadowDialog.getLatestDialog().cancel();
        // Lets the dialog's cancel callback run before isCancelled is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        task.mProceed.countDown();
        await(() -> task.mStopped);
        // onSuccess never ran, because call threw instead of returning.
        assertNull(task.mResult);
    }
}
