package pl.alteno.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for Analytics
 *
 */
public class Analytics {

    /**
     * Page url argument
     */
    private static final String ARG_PAGE = "page-url";
    /**
     * Category url argument
     */
    private static final String ARG_CATEGORY = "category-url";
    /**
     * Ad clicked
     */
    private static final String EVT_AD = "ad-clicked";
    /**
     * Loading error
     */
    private static final String EVT_LOAD_FAILURE = "load-failure";
    /**
     * Category clicked
     */
    private static final String EVT_CATEGORY = "category";
    /**
     * Rate app
     */
    private static final String EVT_RATE = "rate";
    /**
     * Page liked
     */
    private static final String EVT_LIKE = "like";
    /**
     * Page shared
     */
    private static final String EVT_SHARE = "share";
    /**
     * Page saved
     */
    private static final String EVT_SAVE = "save";

    /**
     * Page has been shared
     *
     * @param pageUrl url of the page shared
     */
    public static void eventShareClicked(final String pageUrl) {
        // Page events each get a fresh map holding only the page-url argument.
        Map<String, String> args = new HashMap<String, String>();
        args.put(ARG_PAGE, pageUrl);
        FlurryAgent.logEvent(EVT_SHARE, args);
    }

    /**
     * Page has been saved
     *
     * @param pageUrl url of the page saved
     */
    public static void eventSaveClicked(final String pageUrl) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(ARG_PAGE, pageUrl);
        FlurryAgent.logEvent(EVT_SAVE, args);
    }

    /**
     * App has been rated
     */
    public static void eventRateClicked() {
        // Rate and ad-click events send only the event name, with no arguments.
        FlurryAgent.logEvent(EVT_RATE);
    }

    /**
     * Category has been selected
     *
     * @param categoryUrl url of the category
     */
    public static void eventCategorySelected(final String categoryUrl) {
        // Category events use the category-url key rather than page-url.
        Map<String, String> args = new HashMap<String, String>();
        args.put(ARG_CATEGORY, categoryUrl);
        FlurryAgent.logEvent(EVT_CATEGORY, args);
    }

    /**
     * Ad has been clicked
     */
    public static void eventAdClicked() {
        FlurryAgent.logEvent(EVT_AD);
    }

    /**
     * There was an error of loading a page
     *
     * @param pageUrl url of the page failed
     */
    public static void eventLoadingFailed(String pageUrl) {
        // Load failures use the same page-url key as share, save and like, so all page events name
        // the page the same way.
        Map<String, String> args = new HashMap<String, String>();
        args.put(ARG_PAGE, pageUrl);
        FlurryAgent.logEvent(EVT_LOAD_FAILURE, args);
    }

    /**
     * Page has been liked
     *
     * @param pageUrl url of the page liked
     */
    public static void eventLikeClicked(String pageUrl) {
        Map<String, String> args = new HashMap<String, String>();
        args.put(ARG_PAGE, pageUrl);
        FlurryAgent.logEvent(EVT_LIKE, args);
    }
}
