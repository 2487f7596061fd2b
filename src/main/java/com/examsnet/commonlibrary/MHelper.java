package com.examsnet.commonlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * The app's actions: the list's animation, opening a paper in the WebView, links, rate, share, the
 * ad banner and the purchase date.
 */
public class MHelper {

    public static void startAnimations(Activity activity) {
        activity.findViewById(R.id.group_item_list)
                .startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left));
    }

    /**
     * Puts the text of the paper's data file, assets/fname.json, in JSON_DATA_MAP under fname.
     */
    public static void loadJSONDataFromFile(String fname, Context context) {
        try (InputStream in = context.getAssets().open(fname + ".json")) {
            KConstants.JSON_DATA_MAP.put(fname, new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            Log.e("MHelper", "No data file for " + fname, e);
        }
    }

    /**
     * Loads the test page into the activity's webview, with a TestBridge named "Android" for the
     * page, and shows it once the page has loaded.
     */
    public static void loadNewWebViewHere(final Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new TestBridge(activity), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                activity.findViewById(R.id.progressbar).setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
        webView.loadUrl("file:///android_asset/test.html");
    }

    /**
     * What the test page asks of the app: the open paper, the scoring settings, and the data it
     * saves for that paper, kept under KConstants.PREV_RESULT_KEY + the paper's fname.
     */
    public static class TestBridge {
        private final SharedPreferences prefs;

        public TestBridge(Context context) {
            prefs = context.getSharedPreferences("TEST_SAVED_DATA", Context.MODE_PRIVATE);
        }

        @JavascriptInterface
        public String getTestData() {
            return KConstants.JSON_DATA_MAP.get(KConstants.CURRENT_TEST_NAME);
        }

        @JavascriptInterface
        public double getPositive() {
            return KConstants.positive;
        }

        @JavascriptInterface
        public double getNegative() {
            return KConstants.negative;
        }

        @JavascriptInterface
        public boolean isRealScore() {
            return KConstants.realscore;
        }

        @JavascriptInterface
        public String getSavedData() {
            return prefs.getString(KConstants.PREV_RESULT_KEY + KConstants.CURRENT_TEST_NAME, "");
        }

        @JavascriptInterface
        public void saveTestData(String data) {
            prefs.edit().putString(KConstants.PREV_RESULT_KEY + KConstants.CURRENT_TEST_NAME, data).apply();
        }
    }

    public static boolean checkFileNameIsURL(String name) {
        return name.startsWith("market://") || name.startsWith("http://") || name.startsWith("https://");
    }

    public static void openUrlInChrome(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void rateActionCalled(Activity activity) {
        openUrlInChrome(activity, "market://details?id=" + activity.getPackageName());
    }

    public static void shareActionCalled(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.menu_share)));
    }

    /**
     * The whole days from date, as saveIapPurchaseTime keeps it ("dd/MM/yyyy HH:mm:ss"), to now;
     * 0 for a date that doesn't parse.
     */
    public static long dateDifference(String date) {
        try {
            long then = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date).getTime();
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - then);
        } catch (ParseException e) {
            return 0;
        }
    }

    public static void triggerEnableAds(Activity activity) {
        activity.findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
    }

    public static void triggerDisableAds(Activity activity) {
        activity.findViewById(R.id.ad_banner).setVisibility(View.GONE);
    }
}
