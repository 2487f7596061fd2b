/*
 * Robolectric tests drive MainActivity as a user would, through StartApp.start and tapTopic. They
 * then check its views, the intents it starts, its toasts and dialogs, and the IAP_SAVED_SETTING
 * preferences. Purchase state is prepared by writing those preferences with keepKey before start,
 * and lost network by goOffline, so each test fixes the state before the activity first reads it.
 * The helpers at the end read row text and preferences, and check the ad banner together with the
 * list's bottom margin.
 */
package com.evvario.upsccdspapers;

import static com.evvario.upsccdspapers.StartApp.start;
import static com.evvario.upsccdspapers.StartApp.tapTopic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.examsnet.commonlibrary.KConstants;
import com.examsnet.commonlibrary.MHelper;
import com.examsnet.commonlibrary.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One day in milliseconds, 86,400,000. The L suffix makes the product and later
     * multiplications long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    // Browse the papers.
    @Test
    public void listsTheGroupsCollapsedAndAGroupOpensToItsTopics() {
        // start() gives the package a signing certificate before building MainActivity.
        MainActivity activity = start();
        assertEquals("UPSC CDS Papers", text(activity, R.id.appTitle));
        ExpandableListAdapter adapter = MainActivity.groupListView.getExpandableListAdapter();
        // Eleven groups: the nine paper years 2013 to 2021, then Free apps and Our website.
        assertEquals(11, adapter.getGroupCount());
        String[] expected = {"UPSC CDS 2013 Papers", "UPSC CDS 2014 Papers", "UPSC CDS 2015 Papers",
                "UPSC CDS 2016 Papers", "UPSC CDS 2017 Papers", "UPSC CDS 2018 Papers", "UPSC CDS 2019 Papers",
                "UPSC CDS 2020 Papers", "UPSC CDS 2021 Papers", "Free apps", "Our website"};
        for (int group = 0; group < expected.length; group++) {
            // A null convertView makes the adapter inflate a fresh row, so the check reads the
            // adapter's own text.
            assertEquals(expected[group], rowText(adapter.getGroupView(group, false, null, MainActivity.groupListView)));
            assertFalse(MainActivity.groupListView.isGroupExpanded(group));
        }
        MainActivity.groupListView.expandGroup(1);
        assertEquals(6, adapter.getChildrenCount(1));
        // Child 1 of group 1 is the second 2014 topic; child 0 is the English paper opened in the
        // next test.
        assertEquals("CDS-I 2014 GK Paper", rowText(adapter.getChildView(1, 1, false, null, MainActivity.groupListView)));

        // Recreated, as on rotation, the activity's new list has the groups and keeps the open one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The static groupListView now belongs to the activity just built. That group is the one
        // recreate must keep open.
        MainActivity.groupListView.expandGroup(1);
        // recreate() destroys and rebuilds the activity through its saved state. The new list,
        // found by id, must come back with all groups and group 1 still open.
        ExpandableListView list = controller.recreate().get().findViewById(R.id.group_item_list);
        assertEquals(11, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(1));
    }

    // Take a paper, then leave it.
    @Test
    public void aPaperOpensInTheWebViewAndBackSavesItAndReturnsToTheList() {
        MainActivity activity = start();
        // Opens the first topic of the 2014 group, whose title then replaces the app title.
        tapTopic(1, 0);
        assertEquals("CDS-I 2014 English", text(activity, R.id.appTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        // The paper's data file text is in JSON_DATA_MAP under its fname before the page asks for
        // it.
        assertTrue(KConstants.JSON_DATA_MAP.get("upsc_2014_cds_1_eng").contains("CDS-I 2014 English, question 1"));
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/test.html", shadowOf(webView).getLastLoadedUrl());
        // Robolectric doesn't run the page, so onPageFinished is called by hand. That swaps the
        // progress bar for the WebView.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/test.html");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());

        activity.onBackPressed();
        // The first back asks the page to save through the saveTestData() script and returns to
        // the list. Only a second back finishes the activity.
        assertEquals("saveTestData();", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals("UPSC CDS Papers", text(activity, R.id.appTitle));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBridgeGivesThePageItsPaperAndWhatWasSavedForThatPaperOnly() {
        MainActivity activity = start();
        tapTopic(2, 0);
        WebView webView = activity.findViewById(R.id.webview);
        // The object registered as "Android" is the TestBridge the page would call, so its methods
        // can be called directly.
        MHelper.TestBridge bridge = (MHelper.TestBridge) shadowOf(webView).getJavascriptInterface("Android");
        assertEquals(KConstants.JSON_DATA_MAP.get("2015-cds-i-eng"), bridge.getTestData());
        // This app's scoring settings as the page reads them: realscore on and positive 1.0.
        assertTrue(bridge.isRealScore());
        assertEquals(1.0, bridge.getPositive(), 0);
        bridge.saveTestData("{\"answers\":[1,null]}");
        assertEquals("{\"answers\":[1,null]}", bridge.getSavedData());
        activity.onBackPressed();
        tapTopic(2, 1);
        // Saved data is keyed by PREV_RESULT_KEY plus the open paper's fname. Another paper of the
        // same group gets the empty default, while returning to the first paper gives back its
        // saved text.
        assertEquals("", bridge.getSavedData());
        activity.onBackPressed();
        tapTopic(2, 0);
        assertEquals("{\"answers\":[1,null]}", bridge.getSavedData());
    }

    // A Free apps topic opens its address, with no purchase or network check, even offline.
    @Test
    public void aFreeAppsTopicOpensItsStorePageWithoutChecks() {
        // Goes offline before start, so the activity never sees a network.
        goOffline();
        MainActivity activity = start();
        tapTopic(9, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A link topic's fname is the address itself, opened with ACTION_VIEW.
        assertEquals("market://details?id=com.example.aptitudetests", intent.getDataString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Rate and share from the menu.
    @Test
    public void rateOpensTheStorePageAndShareOffersTheApp() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_item_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.evvario.upsccdspapers", rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // createChooser wraps the share intent under EXTRA_INTENT, so it is unwrapped before its
        // action, type and text are checked.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("UPSC CDS Papers") && text.contains("details?id=com.evvario.upsccdspapers"));
    }

    // A purchase that fails verification changes nothing; offline, no ads can't be bought.
    @Test
    public void anUnverifiedPurchaseKeepsTheAdsAndOfflineNoAdsSaysSo() throws Exception {
        MainActivity activity = start();
        // The signature does not verify against the app's key, so the activity shows the failure
        // toast, writes no KIAP_KYE and keeps the ads.
        activity.onPurchaseCompleted(new Purchase("{\"productId\":\"nc_noads\",\"purchaseState\":0}", "c2ln"));
        assertEquals("Purchase verification failed", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("KIAP_KYE"));
        assertAds(activity, true);

        goOffline();
        // Tapping no_ads with no network gives the Network Not Available toast.
        shadowOf(activity).clickMenuItem(R.id.no_ads);
        assertEquals("Network Not Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyDataSignedByTheKey() throws Exception {
        // A fresh key pair each run, signed with SHA1withRSA and Base64-encoded with DEFAULT,
        // matching how verifyPurchase decodes and checks.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"nc_noads\"}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        assertTrue(Security.verifyPurchase(key, "{\"productId\":\"nc_noads\"}", signature));
        // Changing only the product id in the signed data makes the same signature fail.
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"nc_ring\"}", signature));
        // An empty key is rejected before any parsing.
        assertFalse(Security.verifyPurchase("", "{\"productId\":\"nc_noads\"}", signature));
    }

    // Ads follow the purchase state.
    @Test
    public void withNoKeptKeyTheBannerShowsAndTheListMakesRoomForIt() {
        // With no kept key the banner shows and the list keeps a 50dp bottom margin for it.
        assertAds(start(), true);
    }

    @Test
    public void aKeptKeyHidesTheBannerAndTheNoAdsItem() {
        // keepKey(0) dates the key now.
        keepKey(0);
        MainActivity activity = start();
        assertAds(activity, false);
        // A kept key also hides the no_ads menu item.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.no_ads).isVisible());
    }

    @Test
    public void anEmptyPurchaseListClearsTheKeyAndNullChangesNothing() {
        keepKey(0);
        MainActivity activity = start();
        // Null means the billing service gave no answer, so the kept key and hidden ads stay. An
        // empty list means nothing is owned, so the key is removed and the ads return.
        activity.onPurchasehistoryResponse(null);
        assertTrue(prefs().getBoolean("KIAP_KYE", false));
        assertAds(activity, false);
        activity.onPurchasehistoryResponse(new ArrayList<Purchase>());
        assertFalse(prefs().contains("KIAP_KYE"));
        assertAds(activity, true);
    }

    // Offline use.
    @Test
    public void offlineAKeyUnderTenDaysOldOpensThePaper() {
        // Three days old, under the ten-day limit the test names: the paper opens and no lock is
        // written.
        keepKey(3);
        goOffline();
        MainActivity activity = start();
        tapTopic(0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertFalse(prefs().contains("IAP_LOCK_PURCHASE"));
    }

    @Test
    public void offlineAnOlderKeyLocksThePurchaseAndOpensThePaper() {
        // Twenty days old: the paper still opens, but IAP_LOCK_PURCHASE is set true.
        keepKey(20);
        goOffline();
        MainActivity activity = start();
        tapTopic(0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertTrue(prefs().getBoolean("IAP_LOCK_PURCHASE", false));
    }

    @Test
    public void offlineWithNoKeyAPaperShowsTheOfflineAlertWhoseOkShowsTheAds() {
        goOffline();
        MainActivity activity = start();
        // Hides the ads first, so the final check shows it was the alert's OK that brought them
        // back.
        activity.disableAds();
        tapTopic(0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the banner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertAds(activity, true);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(View row) {
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // The preferences file whose KIAP_KYE, KIAP_DATE and IAP_LOCK_PURCHASE entries these tests
        // set and check.
        return RuntimeEnvironment.getApplication().getSharedPreferences("IAP_SAVED_SETTING", Context.MODE_PRIVATE);
    }

    // Keeps a purchase key dated daysAgo, as saveIapPurchaseTime does.
    private static void keepKey(int daysAgo) {
        // daysAgo times DAY is computed as a long, for example 20 × 86,400,000 = 1,728,000,000 ms.
        // The date uses the format dateDifference parses, which then gives back daysAgo whole
        // days.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * DAY));
        // commit writes synchronously, so the key is stored before start reads it.
        prefs().edit().putBoolean("KIAP_KYE", true).putString("KIAP_DATE", date).commit();
    }

    private static void goOffline() {
        // With no active network info, the activity sees no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void assertAds(MainActivity activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.ad_banner).getVisibility());
        int margin = ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.listlayout).getLayoutParams()).bottomMargin;
        // The margin is 50dp in pixels, truncated to int: 50 at density 1.0, 100 at 2.0. With the
        // banner hidden it must be 0.
        assertEquals(shown ? (int) (50 * activity.getResources().getDisplayMetrics().density) : 0, margin);
    }
}
