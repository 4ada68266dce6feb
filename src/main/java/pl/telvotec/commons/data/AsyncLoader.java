/*
 * deliverResult always stores the value but passes it on only while the loader is started.
 * onStartLoading first hands back what is stored and then loads in the background only when
 * nothing is stored or the content has changed.
 */
package pl.telvotec.commons.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that runs loadInBackground when started and keeps the delivered result, so a restarted
 * loader delivers it again instead of loading anew.
 */
public abstract class AsyncLoader<T> extends AsyncTaskLoader<T> {

    private T mData;

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // takeContentChanged also clears the flag, so one content change causes exactly one
        // reload.
        if (mData == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Once the cache is dropped, the next start has nothing to deliver and must load anew.
        mData = null;
    }
}
