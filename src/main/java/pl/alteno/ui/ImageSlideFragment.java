/*
 * Shows one gallery record, read from the fragment arguments: IMG and YOUTUBE records load an
 * image through UrlImageViewHelper into a zoomable view, and GIF records load as HTML in a
 * WebView. loadRecord sets the loading state and picks the path. onLoaded or the WebView's
 * onPageFinished then calls onLoadingFinished, while a failed image load calls onLoadingFailed and
 * offers a reload. The action button starts the first of the record's action intents that some
 * installed activity can handle.
 */
package pl.alteno.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;

import pl.alteno.data.Record;
import pl.alteno.pl.R;
import pl.alteno.util.Analytics;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class ImageSlideFragment extends RoboFragment implements UrlImageViewCallback {
    public static final String RECORD = "record";
    @InjectView(R.id.spinner)
    ProgressBar mSpinner;
    @InjectView(R.id.reload_button)
    Button mReloadButton;
    @InjectView(R.id.action_button)
    ImageButton mActionButton;
    @InjectView(R.id.image)
    ScrollableGestureImageView mImageView;
    @InjectView(R.id.webview)
    WebView mWebView;

    private String mLoadedUrl;
    private Bitmap mLoadedBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_slide, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadRecord();
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRecord();
            }
        });
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Record record = getRecord();
                if (record != null) {
                    // Tries intents 0, 1, 2 and so on until getActionIntent returns null or one
                    // starts; if intent 0 has no handler and intent 1 has one, intent 1 is started
                    // and the loop stops.
                    for (int intentNumber = 0; record.getActionIntent(intentNumber) != null; intentNumber++) {
                        if (startActivityIfCapable(record.getActionIntent(intentNumber)))
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only before Honeycomb. The view is cleared and the URL is dropped from the helper's
        // cache before recycling, so neither the view nor a later cache hit uses the recycled
        // bitmap; both fields are set only by a successful onLoaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mLoadedBitmap != null && mLoadedUrl != null) {
            mImageView.setImageResource(android.R.color.transparent);
            UrlImageViewHelper.remove(mLoadedUrl);
            mLoadedBitmap.recycle();
        }
    }

    public void resetZoom() {
        mImageView.reset();
    }


    public void loadRecord() {
        onLoadingStarted();
        Record record = getRecord();
        // Without a record, or for a type with no case below, the slide stays in its loading state
        // with the spinner showing.
        if (record != null) {
            switch (record.getType()) {
                case IMG:
                    loadImage(record);
                    break;
                case GIF:
                    loadWebViewWithGif(record);
                    break;
                // YOUTUBE records are shown as an image too; onLoadingFinished adds the play
                // button for them.
                case YOUTUBE:
                    loadImage(record);
                    break;
            }
        }
    }

    Record getRecord() {
        return (Record) getArguments().getSerializable(RECORD);
    }

    protected void loadImage(Record record) {
        // This setting is made on the helper class, so it applies to every later load through it,
        // not only this view; the fragment itself receives the result as the callback.
        UrlImageViewHelper.setUseBitmapScaling(false);
        UrlImageViewHelper.setUrlDrawable(mImageView, record.getResourceUrl(), this);
    }

    /**
     * Shows the record's GIF centered in the WebView.
     */
    protected void loadWebViewWithGif(Record record) {
        // Absolute positioning with zero offsets and auto margins centers the image. '%25' is the
        // percent-escaped '%', because loadData decodes URL escapes when no base64 encoding is
        // given, so the limits become 100% of the page.
        loadWebViewElement(
                "<img " +
                        "src='" + record.getResourceUrl() + "' " +
                        "style='" +
                        "position:absolute;" +
                        "top:0;" +
                        "left:0;" +
                        "right:0;" +
                        "bottom:0;" +
                        "margin:auto;" +
                        "max-width:100%25;" +
                        "max-height:100%25;" +
                        "'/>"
        );
    }

    public void loadWebViewElement(String element) {
        String data = "<html>" +
                "<body style='background-color:transparent;margin:0'>" +
                element +
                "</body>" +
                "</html>";
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Only onPageFinished ends loading for WebView content; nothing here calls
        // onLoadingFailed.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onLoadingFinished(mWebView);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
        });
        mSpinner.setVisibility(View.VISIBLE);
        mReloadButton.setVisibility(View.GONE);
        // The background is made transparent before loading, so the page's transparent body shows
        // the layout behind it.
        fixWebViewBackground();
        mWebView.loadData(data, "text/html", null);
    }

    /**
     * Makes the WebView background transparent, using software rendering where available.
     */
    @SuppressLint("NewApi")
    protected void fixWebViewBackground() {
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from Honeycomb on, hence the version check and the lint
        // suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    protected void onLoadingStarted() {
        mSpinner.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
        mImageView.setVisibility(View.GONE);
        mReloadButton.setVisibility(View.GONE);
        mActionButton.setVisibility(View.GONE);
    }

    /**
     * Only the view that finished is made visible; the action button stays hidden from
     * onLoadingStarted unless the record is YOUTUBE.
     */
    protected void onLoadingFinished(View displayView) {
        displayView.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
        Record record = getRecord();
        if (record != null && record.getType() == Record.Type.YOUTUBE) {
            mActionButton.setImageResource(R.drawable.play_button);
            mActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The display views stay hidden and the reload button reruns loadRecord; the failure is
     * reported with the record's page URL.
     */
    protected void onLoadingFailed() {
        mSpinner.setVisibility(View.GONE);
        mReloadButton.setVisibility(View.VISIBLE);
        Record record = getRecord();
        if (record != null) {
            Analytics.eventLoadingFailed(record.getPageUrl());
        }
    }

    @Override
    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
        mSpinner.setVisibility(View.GONE);
        // A null bitmap is how the helper reports a failed load; only a real bitmap is kept for
        // recycling in onDestroy.
        if (loadedBitmap == null) {
            onLoadingFailed();
        } else {
            mLoadedUrl = url;
            mLoadedBitmap = loadedBitmap;
            onLoadingFinished(mImageView);
        }
    }


    private boolean startActivityIfCapable(Intent intent) {
        final PackageManager packageManager = getActivity().getPackageManager();
        // An empty list returns false without calling startActivity, which throws when no activity
        // can handle the intent, so the caller moves on to its next intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            startActivity(intent);
            return true;
        } else {
            return false;
        }
    }
}
