/*
 * Runs the main gallery screen: records loaded page by page through RecordsLoaderManager are shown
 * in a ViewPager via GalleryPagerAdapter, and the buttons act on the current record, step between
 * records, open the store link or change the category. mData is the shared record array; the
 * loader listener replaces it and hands the same array to the adapter, while the button handlers
 * index it with the pager's current item. Selecting pages near the end requests the next page, and
 * each fifteenth new page shows an interstitial. A banner is requested unless an ad was clicked
 * within the last two hours.
 */
package pl.alteno.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.inject.Inject;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import pl.alteno.activity.MainActivity;
import pl.alteno.data.Record;
import pl.alteno.data.RecordsLoaderManager;
import pl.alteno.pl.R;
import pl.alteno.util.AdsHelper;
import pl.alteno.util.Analytics;
import pl.alteno.util.FacebookHelper;
import pl.telvotec.commons.Utils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class MainFragment extends RoboFragment {
    /**
     * Number of records before the end of mData at which onPageSelected requests the next page.
     */
    public static final int LOAD_MORE_MARGIN = 2;

    Record[] mData = {};
    GalleryPagerAdapter mAdapter;
    @InjectView(R.id.ad_view)
    AdView mAdView;
    ProgressDialog mProgressDialog;

    @InjectView(R.id.pager)
    ViewPager mPager;

    @InjectView(R.id.share_btn)
    View mShareBtn;

    @InjectView(R.id.save_btn)
    View mSaveBtn;

    @InjectView(R.id.rate_btn)
    View mRateBtn;

    @InjectView(R.id.like_btn)
    View mLikeBtn;

    @InjectView(R.id.category_btn)
    View mCategoryBtn;

    @InjectView(R.id.prev_btn)
    View mPrevBtn;

    @InjectView(R.id.next_btn)
    View mNextBtn;

    InterstitialAd interstitial;

    @Inject
    FacebookHelper mFacebookHelper;

    RecordsLoaderManager mRecordsLoader;

    /**
     * The progress dialog shown when a load starts is cancelled both on error and when data
     * arrives.
     */
    RecordsLoaderManager.RecordLoaderListener mRecordLoaderListener
            = new RecordsLoaderManager.RecordLoaderListener() {
        @Override
        public void onLoadStarted() {
            mProgressDialog = ProgressDialog.show(
                    MainFragment.this.getActivity(),
                    null,
                    getString(R.string.fetching_data_msg)
            );
        }

        @Override
        public void onLoadError() {
            mProgressDialog.cancel();
            Utils.toastOnUiThread(getActivity(), R.string.fetching_error);
        }

        @Override
        public void onLoadData(Record[] data, int page) {
            // mData and the adapter get the same array, so pager positions and the button handlers
            // index the same records.
            mData = data;
            mAdapter.setImages(data);

            // Page 0 is a fresh list, so the adapter is set on the pager again and the pager
            // rebuilds its pages from the start; a later page only notifies the adapter, which
            // keeps the current position.
            if (page == 0) {
                mPager.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
            mProgressDialog.cancel();
        }
    };

    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        // Highest position selected so far; it starts below every valid index, so the ad count
        // advances only on pages not yet seen.
        private int maxPage = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position > maxPage) {
                maxPage = position;
                // The first time position 14 is reached, maxPage becomes 14 and 15 % 15 is 0, so
                // an interstitial shows; paging back and forward again doesn't repeat it, and the
                // next one comes at 29.
                if ((maxPage + 1) % 15 == 0) {
                    showInterstitialAd();
                }
            }
            // With 20 records and a margin of 2, selecting position 18 or later requests the next
            // page unless a loader is still running, which keeps a single request in flight.
            if (position >= mData.length - LOAD_MORE_MARGIN && !getLoaderManager().hasRunningLoaders()) {
                mRecordsLoader.loadNextPage(getLoaderManager());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public static final String AD_CLICKED_TS = "ads-clicked-ts";
    /**
     * 7,200,000 ms, compared in onActivityCreated with the time stored under AD_CLICKED_TS.
     */
    public static final long AD_DISPLAY_INTERVAL = 2 * 60 * 60 * 1000l; // 2 hours

    View.OnClickListener mOnShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reading mData once makes the bounds check and the indexing use the same array even
            // if a load replaces the field meanwhile.
            Record[] data = mData;
            int current = mPager.getCurrentItem();
            if (current >= 0 && current < data.length) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                // The shared text is the record's page URL, not the image itself.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, data[current].getPageUrl());
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_image)));
                Analytics.eventShareClicked(data[current].getPageUrl());
            }
        }
    };

    View.OnClickListener mOnSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Record[] data = mData;
            int current = mPager.getCurrentItem();
            if (current >= 0 && current < data.length) {
                final Record record = data[current];
                // The helper delivers the bitmap for the resource URL to this callback, with null
                // if it could not be loaded.
                UrlImageViewHelper.loadUrlDrawable(getActivity(), record.getResourceUrl(), new UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                        // success stays false on a null bitmap and on either exception, so a
                        // single failure toast covers all three cases.
                        boolean success = false;
                        if (loadedBitmap != null) {
                            Calendar c = Calendar.getInstance();
                            // The current time's text, with spaces turned into '-' and ':' and '/'
                            // into '_', becomes the name, so two saves within the same second use
                            // the same file name.
                            String filename = c.getTime().toString().replaceAll(" ", "-").replaceAll(":", "_").replaceAll("/", "_") + ".jpg";
                            String path = Environment.getExternalStorageDirectory().toString() + "/" +
                                    getString(R.string.external_storage_dir) + "/";
                            File dir = new File(path);
                            // mkdirs creates the folder under external storage if it is missing;
                            // its result is not checked because opening the file raises
                            // FileNotFoundException on failure.
                            dir.mkdirs();
                            File file = new File(path, filename);
                            FileOutputStream fOut = null;
                            try {
                                fOut = new FileOutputStream(file);
                                // Always written as JPEG at quality 85, whatever the source format
                                // was, matching the '.jpg' name.
                                loadedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                                fOut.flush();
                                fOut.close();
                                success = true;
                                Utils.toastOnUiThread(getActivity(), getString(R.string.save_succesfull, filename));
                                Analytics.eventSaveClicked(record.getPageUrl());
                            } catch (FileNotFoundException e) {
                                Ln.e(e, "Writable file not found");
                            } catch (IOException e) {
                                Ln.e(e, "IO Exception wile saving image");
                                try {
                                    fOut.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }

                        if (!success) {
                            Utils.toastOnUiThread(getActivity(), R.string.save_failed);
                        }
                    }
                });

            }
        }
    };
    View.OnClickListener mOnRateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The catch covers a device with no activity for the store URI; startActivity then
                // throws and nothing is sent to analytics.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        getString(R.string.market_uri)
                )));
                Analytics.eventRateClicked();
            } catch (Exception e) {
                Ln.e(e);
            }
        }
    };

    View.OnClickListener mOnLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Record[] data = mData;
            int current = mPager.getCurrentItem();
            if (current >= 0 && current < data.length) {
                // The cast requires this fragment to be hosted by MainActivity, which supplies the
                // callback manager.
                mFacebookHelper.likeRecord(getActivity(),
                        ((MainActivity) getActivity()).getCallbackManager(),
                        data[current]
                );
                Analytics.eventLikeClicked(data[current].getPageUrl());
            }
        }
    };

    View.OnClickListener mOnPrevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int current = mPager.getCurrentItem();
            // Does nothing on the first page.
            if (current > 0) {
                mPager.setCurrentItem(current - 1);
            }
        }
    };

    View.OnClickListener mOnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int current = mPager.getCurrentItem();
            // Does nothing on the last page; the bound comes from the adapter's count, which
            // follows mData.
            if (current < mPager.getAdapter().getCount() - 1) {
                mPager.setCurrentItem(current + 1);
            }
        }
    };

    View.OnClickListener mOnCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String[] items = getResources().getStringArray(R.array.pages_names);
            final String[] values = getResources().getStringArray(R.array.pages_urls);


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.choose_category);
            // The tapped index picks the URL from pages_urls, so both arrays must have the same
            // length; loading then starts over from the first page of that URL.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mRecordsLoader.loadFirstPage(getLoaderManager(), values[item]);
                    Analytics.eventCategorySelected(values[item]);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, including mData and mRecordsLoader, across configuration changes;
        // onCreate therefore runs once and the loader is created only once.
        setRetainInstance(true);

        mRecordsLoader = new RecordsLoaderManager(getActivity(), mRecordLoaderListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // RoboFragment injects the @InjectView fields in super.onViewCreated, so it must run
        // before any of them is used.
        super.onViewCreated(view, savedInstanceState);

        mShareBtn.setOnClickListener(mOnShareClickListener);
        mSaveBtn.setOnClickListener(mOnSaveClickListener);
        mRateBtn.setOnClickListener(mOnRateClickListener);
        mLikeBtn.setOnClickListener(mOnLikeClickListener);
        mPrevBtn.setOnClickListener(mOnPrevClickListener);
        mNextBtn.setOnClickListener(mOnNextClickListener);
        mCategoryBtn.setOnClickListener(mOnCategoryClickListener);

        // The banner stays hidden until mAdListener.onAdLoaded shows it.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(mAdListener);
        // This runs on every view creation, including when a retained instance gets a new view, so
        // the adapter is rebuilt over the retained mData with the current activity's fragment
        // manager.
        mAdapter = new GalleryPagerAdapter(getFragmentManager(), mData);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first entry of pages_urls is the default category. Its order matches pages_names in
        // the category dialog. A retained instance that already holds records keeps them.
        if (mData.length == 0) {
            String mainUrl = getResources().getStringArray(R.array.pages_urls)[0];
            mRecordsLoader.loadFirstPage(getLoaderManager(), mainUrl);
        }

        // check if ads shall be loaded
        long adsClickedTimestamp =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(AD_CLICKED_TS, 0l);
        // With no stored click the default 0 always passes; a click 30 minutes ago gives 1,800,000
        // ms, below the 7,200,000 ms interval, so no banner is requested.
        long now = new Date().getTime();
        if (now - adsClickedTimestamp > AD_DISPLAY_INTERVAL) {
            mAdView.loadAd(AdsHelper.prepareAdRequest(getActivity()));
        }
    }

    /**
     * Each call builds a new interstitial that replaces the field, and the ad shows only once its
     * load completes.
     */
    private void showInterstitialAd() {
        // Create the interstitial.
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getResources().getString(R.string.ad_unit_id_interstitial));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Show the interstitial as soon as it is loaded.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }
        });

        interstitial.loadAd(adRequest);
    }

    AdListener mAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            mAdView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            mAdView.setVisibility(View.GONE);
            mAdView.pause();
            SharedPreferences.Editor editor
                    = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putLong(AD_CLICKED_TS, new Date().getTime()).commit();
            Analytics.eventAdClicked();
        }
    };
}
