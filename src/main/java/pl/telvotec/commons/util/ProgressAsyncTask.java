package pl.telvotec.commons.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import roboguice.util.RoboAsyncTask;

/**
 * Asynchronous task with progress bar.
 * <p/>
 * This AsyncTask subclass shows a progress dialog before the task runs. Progress dialog is removed when
 * the task finishes. Task can be canceled by tapping back button when progress dialog
 * is visible and cancelable.
 *
 */
public abstract class ProgressAsyncTask<T> extends RoboAsyncTask<T> implements DialogInterface.OnCancelListener {

    private ProgressDialog mProgressDialog;

    private volatile boolean mCancelled;

    private boolean mDidStop;

    private String mDialogTitle;

    private String mDialogMessage;

    private boolean mCancelable;

    private boolean mDisplayProgress;

    private boolean mMayInterruptIfRunning;

    /**
     * Initializes AsyncTask with Activity's context to show dialog
     *
     * @param context                 context used to show the dialog
     * @param dialog_title            Title of Dialog
     * @param dialog_message          Message of Dialog
     * @param cancelable              Dialog cancelable
     * @param display_progress        Display progress
     * @param may_interrupt_if_running Should cancel interrupt task run.
     */
    public ProgressAsyncTask(Context context, int dialog_title, int dialog_message, boolean cancelable, boolean display_progress, boolean may_interrupt_if_running) {
        super(context);

        mCancelable = cancelable;
        mDisplayProgress = display_progress;
        mMayInterruptIfRunning = may_interrupt_if_running;

        // A negative resource id means no title or message; zero or more is looked up as a string
        // resource.
        mDialogTitle = dialog_title >= 0 ? context.getString(dialog_title) : null;
        mDialogMessage = dialog_message >= 0 ? context.getString(dialog_message) : null;
    }

    /**
     * Called when the dialog is cancelled; cancels the task unless it has already stopped.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel arriving after onFinally has set mDidStop is ignored, so a finished task is
        // never flagged cancelled.
        if (!mDidStop) {
            mCancelled = true;
            cancel(mMayInterruptIfRunning);
        }
    }

    @Override
    protected final void onPreExecute() throws Exception {
        // Subclass hook that runs before the dialog is shown, since this method is final.
        beforeExecute();
        if (mDisplayProgress) {
            // The task is the dialog's cancel listener, so back on a cancelable dialog reaches
            // onCancel.
            mProgressDialog = ProgressDialog.show(getContext(), mDialogTitle, mDialogMessage, true, mCancelable, this);
        }
    }

    protected void beforeExecute() throws Exception {
    }

    /**
     * For subclasses to call during work: it throws IllegalStateException once the dialog has been
     * cancelled.
     */
    protected final void checkCancelled() {
        if (mCancelled) {
            throw new IllegalStateException();
        }
    }

    private void stopProgress() {
        // Set before cancelling the dialog: dialog.cancel() fires onCancel, which must see the
        // task as already stopped.
        mDidStop = true;
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Override
    protected final void onFinally() throws RuntimeException {
        stopProgress();
    }
}
