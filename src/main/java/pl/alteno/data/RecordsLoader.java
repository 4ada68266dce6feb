/*
 * Loads one batch of Records in the background by scraping HTML with Jsoup. A base URL containing
 * "rand" is fetched RAND_PAGE_SIZE times, and each fetch reads items from whatever page comes
 * back. Any other base gets a page number appended, and every linked item on that listing is read.
 * Any exception yields null instead of an array, which RecordsLoaderManager reports as an error.
 */
package pl.alteno.data;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import pl.telvotec.commons.data.AsyncLoader;

import roboguice.util.Ln;

public class RecordsLoader extends AsyncLoader<Record[]> {
    /**
     * Number of repeated fetches of the random page per load.
     */
    private static final int RAND_PAGE_SIZE = 5;

    /**
     * Zero-based page number; the listing URL uses page + 1.
     */
    int mPage;
    String mBaseUrl;

    public RecordsLoader(Context context,  String baseUrl, int page) {
        super(context);
        mPage = page;
        mBaseUrl = baseUrl;
    }

    public int getPage() {
        return mPage;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    @Override
    public Record[] loadInBackground() {
        Record[] records = null;
        try {
            records = loadUnsafeInBackground();
        } catch(Exception e) {
            Ln.e(e, "Failure");
        }
        return records;
    }

    private Record[] loadUnsafeInBackground() throws Exception {
        ArrayList<Record> results = new ArrayList<>();
        if (mBaseUrl.contains("rand")) {
            for (int i = 0; i < RAND_PAGE_SIZE; ++i) {
                loadSinglePage(results);
            }
        } else {
            loadMultiPage(results);
        }

        // An empty array, unlike null, means the fetch succeeded but found nothing.
        return results.toArray(new Record[0]);
    }

    private void loadMultiPage(ArrayList<Record> results) throws Exception{
        // Example: base "…/page/" with mPage 0 requests "…/page/1".
        String urlString = mBaseUrl + Integer.toString(mPage + 1);
        Elements elements = Jsoup.connect(urlString).get().select(".content_content p a");
        for (int i = 0; i < elements.size(); ++i) {
            String basePageUrl = elements.get(i).attr("href");
            // Jsoup's attr returns an empty string for a missing attribute, so anchors without
            // href still reach loadItem.
            if (basePageUrl != null) {
                Elements imgs = elements.get(i).select("img");
                Elements iframes =  elements.get(i).select("iframe");

                loadItem(basePageUrl, imgs, iframes, results);
            }
        }
    }

    private void loadItem(String basePageUrl, Elements imgs, Elements iframes, ArrayList<Record> results) throws Exception{
        // Only the first img and the first iframe in each group are used, so one call adds at most
        // one image Record and one video Record.
        if (imgs.size() > 0) {
            String imageUrl = imgs.first().attr("src");

            if (imageUrl != null && imageUrl.contains("media-host.example")) {
                results.add(new Record(imageUrl, basePageUrl));
            }
        }

        if (iframes.size() > 0) {
            String iframeUrl = iframes.first().attr("src");
            if (iframeUrl != null && iframeUrl.contains("youtube.com")) {
                Uri uri = Uri.parse(iframeUrl);
                String videoId = uri.getLastPathSegment();
                String youtubeLink = String.format("http://img.youtube.com/vi/%s/0.jpg",  videoId);
                results.add(new Record(youtubeLink, basePageUrl, videoId, Record.Type.YOUTUBE));
            }
        }
    }

    private void loadSinglePage(ArrayList<Record> results) throws Exception {
        Connection.Response response = Jsoup.connect(mBaseUrl).execute();
        Document doc = response.parse();
        Elements imgs = doc.select(".content_content p img");
        Elements iframes = doc.select(".content_content p iframe");
        // The response URL after redirects is stored as the page URL, since the random base URL
        // does not identify the item.
        String basePageUrl = response.url().toString();
        loadItem(basePageUrl, imgs, iframes, results);
    }
}
