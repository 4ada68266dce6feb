/*
 * Drives paged loading through the support LoaderManager and gathers results for one listener.
 * loadFirstPage and loadNextPage restart loader id 0 with the page and base in a Bundle, and
 * onCreateLoader builds a RecordsLoader from them. onLoadFinished merges each batch into a running
 * list, dropping records whose resource URL was already seen, then passes the whole list and the
 * page to the listener. loadNextPage depends on the page and base saved by an earlier finished
 * load.
 */
package pl.alteno.data;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.HashSet;

public class RecordsLoaderManager  implements
        LoaderManager.LoaderCallbacks<Record[]>  {

    Context mContext;
    RecordLoaderListener mListener;

    /**
     * The list and the set hold the same records: the set tests for duplicates, and the list keeps
     * arrival order for the listener.
     */
    ArrayList<Record> mCurrentData = new ArrayList<Record>();
    HashSet<Record> mCurrentDataSet = new HashSet<Record>();
    int                  mCurrentPage;
    String               mCurrentBase;
    /**
     * The last array delivered, kept to recognize a repeated delivery of the same batch.
     */
    Record[]             mLastResult;

    public static final String PAGE = "page";
    public static final String BASE = "base";


    public RecordsLoaderManager(Context context) {
        mContext = context;
    }

    public RecordsLoaderManager(Context context, RecordLoaderListener listener)
    {
            this(context);

            setRecordLoaderListener(listener);
    }

    public void setRecordLoaderListener(RecordLoaderListener l) {
        mListener = l;
    }

    @Override
    public Loader<Record[]> onCreateLoader(int id, Bundle bundle)
    {
        // Both load methods below pass a Bundle holding both keys.
        int page = bundle.getInt(PAGE);
        String base = bundle.getString(BASE);
        fireOnLoadStarted();
        return new RecordsLoader(mContext, base, page);
    }

    public int getCurrentPage() {
        return  mCurrentPage;
    }

    private void fireOnLoadError() {
        if( mListener != null ) {
            mListener.onLoadError();
        }
    }

    private void fireOnLoadStarted() {
        if( mListener != null ) {
            mListener.onLoadStarted();
        }
    }

    private void fireOnLoadData(Record[] data, int page) {
        if( mListener != null ) {
            mListener.onLoadData(data, page);
        }
    }

    public void loadFirstPage(
            LoaderManager lm,
            String base) {
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE, 0);
        bundle.putString(BASE, base);
        // restartLoader with the fixed id 0 replaces any load already running, so only the newest
        // request reports back.
        lm.restartLoader(0, bundle, this);
    }

    public void loadNextPage(LoaderManager lm) {
        Bundle bundle = new Bundle();
        // Before any load finishes, mCurrentBase is null and this asks for page 1.
        bundle.putInt( PAGE, mCurrentPage + 1 );
        bundle.putString(BASE, mCurrentBase);
        lm.restartLoader(0, bundle, this);
    }


    @Override
    public void onLoadFinished(Loader<Record[]> loader, Record[] data)
    {
        // The LoaderManager delivers the last result again when the fragment's view is recreated
        // or restarted; the listener already has it.
        if( data != null && data == mLastResult ) {
            return;
        }
        mLastResult = data;
        // A null batch means RecordsLoader caught an exception. The gathered list is kept and only
        // the error is reported.
        if( data == null ) {
            fireOnLoadError();
        } else {
            RecordsLoader l = (RecordsLoader) loader;
            // Page 0 starts a fresh list, so loadFirstPage with a new base drops records from the
            // previous base.
            if( l.getPage() == 0 ) {
                mCurrentData = new ArrayList<Record>();
                mCurrentDataSet = new HashSet<Record>();
            }

            for (Record record : data) {
                if (!mCurrentDataSet.contains(record)) {
                    mCurrentDataSet.add(record);
                    mCurrentData.add(record);
                }
            }
            mCurrentPage = l.getPage();
            mCurrentBase = l.getBaseUrl();

            // The listener gets the whole gathered list as a new array, not just this batch.
            // Example: pages 0 and 1 with five new records each deliver ten records with page 1.
            fireOnLoadData(mCurrentData.toArray(new Record[0]), mCurrentPage);
        }
    }

    /**
     * @see {@link android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)}
     */
    @Override
    public void onLoaderReset(Loader<Record[]> loader)
    {

    }

    public interface RecordLoaderListener {
        void onLoadStarted();
        void onLoadError();
        void onLoadData(Record[] data, int page);
    }
}
