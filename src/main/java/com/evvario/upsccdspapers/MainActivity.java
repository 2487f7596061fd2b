/*
 * Shows a two-level list of past exam papers and links, opens a chosen paper in a WebView, and
 * decides whether ads appear from an in-app purchase record kept in the "IAP_SAVED_SETTING"
 * preferences. onCreate fills the shared KConstants.GROUP_ITEMS once per process, then either
 * turns ads off from the stored record or enables ads and, when online, starts an IAPHelper. The
 * helper's callbacks (onSkuListResponse, onPurchaseCompleted, onPurchasehistoryResponse) verify
 * purchases and write or clear the stored keys. Every paper click goes through
 * validateBeforeProceed, which may lock the record, refresh purchases or refuse offline use. Three
 * native methods from "native-lib" supply a string, a verification key and a boolean check result.
 */
package com.evvario.upsccdspapers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.examsnet.commonlibrary.CustomAdapter;
import com.examsnet.commonlibrary.IAPHelper;
import com.examsnet.commonlibrary.IAPHelperListener;
import com.examsnet.commonlibrary.KConstants;
import com.examsnet.commonlibrary.MHelper;
import com.examsnet.commonlibrary.Security;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IAPHelperListener {

    /**
     * Stays null until onCreate, the no-ads menu item or validateBeforeProceed creates it;
     * onDestroy ends its connection only when it exists.
     */
    public IAPHelper billingHelper;
    /**
     * Replaced as a whole by onSkuListResponse. While it is empty, the no-ads menu item cannot
     * start a purchase flow.
     */
    public HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Passed to every IAPHelper created here, but the purchase handlers only treat "nc_noads" as
     * the ad-removal product.
     */
    public List<String> productIds = Arrays.asList("nc_ring", "nc_noads");
    /**
     * Set in onCreate and again in onCreateOptionsMenu. validateBeforeProceed, saveIapPurchaseTime
     * and clearIapPrefs read it without a null check, so they need onCreate to have run first.
     */
    public SharedPreferences prefs;
    /**
     * Guards every Log.e call in this class; with false nothing is logged.
     */
    public boolean debugLogging = false;
    public String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, and reassigned on every setupGroupList call, so it holds the list of the most
     * recently set up activity.
     */
    public static ExpandableListView groupListView;


    @Override
    public void onBackPressed() {
        // frameLayout is GONE only after a paper click has swapped the list for the WebView, so
        // this branch means a test is on screen.
        if (findViewById(R.id.frameLayout).getVisibility() == View.GONE) {
            WebView myWebView = findViewById(R.id.webview);
            // evaluateJavascript exists from API 19; older devices run the same function through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                myWebView.evaluateJavascript("saveTestData();", null);
            } else {
                myWebView.loadUrl("javascript:saveTestData();");
            }
            // Reverses the view swap done in the click handler of setupGroupList and puts back the
            // app name the handler replaced with the topic title.
            findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.webview).setVisibility(View.GONE);
            findViewById(R.id.progressbar).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.appTitle)).setText(R.string.app_name);

        } else {
            // With the list already showing, back leaves the activity.
            finish();
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // These KConstants fields are global, so they are set before the list and the ad logic
        // read them.
        KConstants.showads = true;
        KConstants.showInAds = true;
        KConstants.packer = getPacker().toCharArray();

        // Hand the signing certificate hash to the native check
        Context applicationContext = getApplicationContext();
        try {
            Signature[] signatures;
            // From API 28 the signing data comes from SigningInfo. With several signers the APK
            // contents signers are used; with one signer it is the certificate history, whose
            // first entry is taken below. Older releases use the GET_SIGNATURES array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = applicationContext.getPackageManager()
                        .getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                signatures = applicationContext.getPackageManager()
                        .getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // Only the first signature is used. If the package lookup fails, the catch sets myapp
            // to false instead of calling the native method.
            int originalSignature = signatures[0].hashCode();
            KConstants.myapp = boolmethod(originalSignature * 1);
        } catch (PackageManager.NameNotFoundException e) {
            KConstants.myapp = false;
        }


        // GROUP_ITEMS is static and outlives the activity, so it is filled only while empty. A
        // re-created activity in the same process would otherwise append every group a second
        // time. The three scoring fields below are also set only on this first fill.
        if (KConstants.GROUP_ITEMS.size() < 1) {
            KConstants.realscore = true;
            KConstants.positive = 1.0;
            KConstants.negative = 0.0;

            // Each Topic gets a title shown in the list and an fname used as the data key or link,
            // followed by two empty strings. The order of the add calls fixes the group and child
            // positions that onChildClick uses to find a topic.
            List<KConstants.Topic> cds2013 = new ArrayList<>();
            cds2013.add(new KConstants.Topic("CDS-II 2013 English", "upsc_2013_cds_2_eng", "", ""));
            cds2013.add(new KConstants.Topic("CDS-II 2013 GK Paper", "upsc_2013_cds_2_gk", "", ""));
            cds2013.add(new KConstants.Topic("CDS-II 2013 Math Paper", "upsc_2013_cds_2_maths", "", ""));
            KConstants.Group cds2013Group = new KConstants.Group("UPSC CDS 2013 Papers", cds2013);
            KConstants.GROUP_ITEMS.add(cds2013Group);

            List<KConstants.Topic> cds2014 = new ArrayList<>();
            cds2014.add(new KConstants.Topic("CDS-I 2014 English", "upsc_2014_cds_1_eng", "", ""));
            cds2014.add(new KConstants.Topic("CDS-I 2014 GK Paper", "upsc_2014_cds_1_gk", "", ""));
            cds2014.add(new KConstants.Topic("CDS-I 2014 Math Paper", "upsc_2014_cds_1_mat", "", ""));
            cds2014.add(new KConstants.Topic("CDS-II 2014 English", "upsc_2014_cds_2_eng", "", ""));
            cds2014.add(new KConstants.Topic("CDS-II 2014 GK Paper", "upsc_2014_cds_2_gk", "", ""));
            cds2014.add(new KConstants.Topic("CDS-II 2014 Math Paper", "upsc_2014_cds_2_mat", "", ""));
            KConstants.Group cds2014Group = new KConstants.Group("UPSC CDS 2014 Papers", cds2014);
            KConstants.GROUP_ITEMS.add(cds2014Group);


            List<KConstants.Topic> cds2015 = new ArrayList<>();
            // From 2015 the fnames use the hyphenated form. Each fname is both the key of
            // KConstants.JSON_DATA_MAP and the name passed to MHelper.loadJSONDataFromFile, so it
            // has to match the stored paper data exactly.
            cds2015.add(new KConstants.Topic("CDS-I 2015 English", "2015-cds-i-eng", "", ""));
            cds2015.add(new KConstants.Topic("CDS-I 2015 GK Paper", "2015-cds-i-gk", "", ""));
            cds2015.add(new KConstants.Topic("CDS-I 2015 Math Paper", "2015-cds-i-mat", "", ""));
            cds2015.add(new KConstants.Topic("CDS-II 2015 English", "2015-cds-ii-eng", "", ""));
            cds2015.add(new KConstants.Topic("CDS-II 2015 GK Paper", "2015-cds-ii-gk", "", ""));
            cds2015.add(new KConstants.Topic("CDS-II 2015 Math Paper", "2015-cds-ii-mat", "", ""));
            KConstants.Group cds2015Group = new KConstants.Group("UPSC CDS 2015 Papers", cds2015);
            KConstants.GROUP_ITEMS.add(cds2015Group);


            List<KConstants.Topic> cds2016 = new ArrayList<>();
            cds2016.add(new KConstants.Topic("CDS-I 2016 English", "2016-cds-i-eng", "", ""));
            cds2016.add(new KConstants.Topic("CDS-I 2016 GK Paper", "2016-cds-i-gk", "", ""));
            cds2016.add(new KConstants.Topic("CDS-I 2016 Math Paper", "2016-cds-i-mat", "", ""));
            cds2016.add(new KConstants.Topic("CDS-II 2016 English", "2016-cds-ii-eng", "", ""));
            cds2016.add(new KConstants.Topic("CDS-II 2016 GK Paper", "2016-cds-ii-gk", "", ""));
            cds2016.add(new KConstants.Topic("CDS-II 2016 Math Paper", "2016-cds-ii-mat", "", ""));
            KConstants.Group cds2016Group = new KConstants.Group("UPSC CDS 2016 Papers", cds2016);
            KConstants.GROUP_ITEMS.add(cds2016Group);


            List<KConstants.Topic> cds2017 = new ArrayList<>();
            cds2017.add(new KConstants.Topic("CDS-I 2017 English", "2017-cds-i-eng", "", ""));
            cds2017.add(new KConstants.Topic("CDS-I 2017 GK Paper", "2017-cds-i-gk", "", ""));
            cds2017.add(new KConstants.Topic("CDS-I 2017 Math Paper", "2017-cds-i-mat", "", ""));
            cds2017.add(new KConstants.Topic("CDS-II 2017 English", "2017-cds-ii-eng", "", ""));
            cds2017.add(new KConstants.Topic("CDS-II 2017 GK Paper", "2017-cds-ii-gk", "", ""));
            cds2017.add(new KConstants.Topic("CDS-II 2017 Math Paper", "2017-cds-ii-mat", "", ""));
            KConstants.Group cds2017Group = new KConstants.Group("UPSC CDS 2017 Papers", cds2017);
            KConstants.GROUP_ITEMS.add(cds2017Group);


            List<KConstants.Topic> cds2018 = new ArrayList<>();
            cds2018.add(new KConstants.Topic("CDS-I 2018 English", "2018-cds-i-eng", "", ""));
            cds2018.add(new KConstants.Topic("CDS-I 2018 GK Paper", "2018-cds-i-gk", "", ""));
            cds2018.add(new KConstants.Topic("CDS-I 2018 Math Paper", "2018-cds-i-mat", "", ""));
            cds2018.add(new KConstants.Topic("CDS-II 2018 English", "2018-cds-ii-eng", "", ""));
            cds2018.add(new KConstants.Topic("CDS-II 2018 GK Paper", "2018-cds-ii-gk", "", ""));
            cds2018.add(new KConstants.Topic("CDS-II 2018 Math Paper", "2018-cds-ii-mat", "", ""));
            KConstants.Group cds2018Group = new KConstants.Group("UPSC CDS 2018 Papers", cds2018);
            KConstants.GROUP_ITEMS.add(cds2018Group);

            List<KConstants.Topic> cds2019 = new ArrayList<>();
            cds2019.add(new KConstants.Topic("CDS-I 2019 English", "2019-cds-i-eng", "", ""));
            cds2019.add(new KConstants.Topic("CDS-I 2019 GK Paper", "2019-cds-i-gk", "", ""));
            cds2019.add(new KConstants.Topic("CDS-I 2019 Math Paper", "2019-cds-i-mat", "", ""));
            cds2019.add(new KConstants.Topic("CDS-II 2019 English", "2019-cds-ii-eng", "", ""));
            cds2019.add(new KConstants.Topic("CDS-II 2019 GK Paper", "2019-cds-ii-gk", "", ""));
            cds2019.add(new KConstants.Topic("CDS-II 2019 Math Paper", "2019-cds-ii-mat", "", ""));
            KConstants.Group cds2019Group = new KConstants.Group("UPSC CDS 2019 Papers", cds2019);
            KConstants.GROUP_ITEMS.add(cds2019Group);


            List<KConstants.Topic> cds2020 = new ArrayList<>();
            cds2020.add(new KConstants.Topic("CDS-I 2020 English", "2020-cds-i-eng", "", ""));
            cds2020.add(new KConstants.Topic("CDS-I 2020 GK Paper", "2020-cds-i-gk", "", ""));
            cds2020.add(new KConstants.Topic("CDS-I 2020 Math Paper", "2020-cds-i-mat", "", ""));
            cds2020.add(new KConstants.Topic("CDS-II 2020 Englishs", "2020-cds-ii-eng", "", ""));
            cds2020.add(new KConstants.Topic("CDS-II 2020 GK Papers", "2020-cds-ii-gk", "", ""));
            cds2020.add(new KConstants.Topic("CDS-II 2020 Maths Papers", "2020-cds-ii-mat", "", ""));
            KConstants.Group cds2020Group = new KConstants.Group("UPSC CDS 2020 Papers", cds2020);
            KConstants.GROUP_ITEMS.add(cds2020Group);

            List<KConstants.Topic> cds2021 = new ArrayList<>();
            cds2021.add(new KConstants.Topic("UPSC CDS-1 2021 English", "2021-cds-i-eng", "", ""));
            cds2021.add(new KConstants.Topic("UPSC CDS-1 2021 GK Paper", "2021-cds-i-gk", "", ""));
            cds2021.add(new KConstants.Topic("UPSC CDS-1 2021 Math Paper", "2021-cds-i-mat", "", ""));
            KConstants.Group cds2021Group = new KConstants.Group("UPSC CDS 2021 Papers", cds2021);
            KConstants.GROUP_ITEMS.add(cds2021Group);


            // These fnames are store and web addresses. The click handler opens a topic externally
            // only when MHelper.checkFileNameIsURL accepts its fname; any other topic is handled
            // as a paper.
            List<KConstants.Topic> freeApps = new ArrayList<>();
            freeApps.add(new KConstants.Topic("Aptitude Practice Tests", "market://details?id=com.example.aptitudetests", "", ""));
            freeApps.add(new KConstants.Topic("English Practice Tests", "market://details?id=com.example.englishtests", "", ""));
            freeApps.add(new KConstants.Topic("UPSC NDA Previous Papers", "market://details?id=com.example.ndapapers", "", ""));
            freeApps.add(new KConstants.Topic("UPSC Civils Previous Papers", "market://details?id=com.example.civilspapers", "", ""));
            freeApps.add(new KConstants.Topic("AFCAT Previous Papers", "market://details?id=com.example.afcatpapers", "", ""));
            freeApps.add(new KConstants.Topic("Other free apps", "http://www.examsite.example/apps", "", ""));
            KConstants.Group freeAppsGroup = new KConstants.Group("Free apps", freeApps);
            KConstants.GROUP_ITEMS.add(freeAppsGroup);


            List<KConstants.Topic> others = new ArrayList<>();
            others.add(new KConstants.Topic("examsite.example", "http://www.examsite.example", "", ""));
            KConstants.Group othersGroup = new KConstants.Group("Our website", others);

            // Added last, so this group is always the final position in the list.
            KConstants.GROUP_ITEMS.add(othersGroup);
        }


        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The Toolbar becomes the action bar, which makes onCreateOptionsMenu place its items
        // there.
        setSupportActionBar(myToolbar);
        // appTitle shows the title, so the action bar shows none of its own.
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // Read from resources on every create, so the key stays the same across runs.
        KConstants.PREV_RESULT_KEY = getResources().getString(R.string.previous_result_key);

        // The record uses three keys. "KIAP_KYE" marks a verified purchase, "KIAP_DATE" holds its
        // time as text, and "IAP_LOCK_PURCHASE" is set by validateBeforeProceed once that date is
        // old enough.
        prefs = getSharedPreferences("IAP_SAVED_SETTING", Context.MODE_PRIVATE);
        if (debugLogging) {
            Log.e(TAG, "#### checkIAPValidityDuringLoad");
        }
        boolean lockIap = prefs.getBoolean("IAP_LOCK_PURCHASE", false);
        // A locked record turns ads off without network or billing.
        if (lockIap) {
            if (debugLogging) {
                Log.e(TAG, "#### checkIAPValidityDuringLoad Item Already Locked.");
            }
            setListBottomMargin(0);
            disableAds();

        } else {
            boolean savedIAPKey = prefs.getBoolean("KIAP_KYE", false);
            // With no purchase key, ads are enabled at once. When online, the helper queries
            // purchases and its history callback may later turn ads off and save the key.
            if (!savedIAPKey) {
                if (debugLogging) {
                    Log.e(TAG, "#### checkIAPValidityDuringLoad KIAP KEY NOT Found In Shared Pref.");
                }

                if (isNetworkAvailable(this)) {
                    if (debugLogging) {
                        Log.e(TAG, "#### checkIAPValidityDuringLoad KIAP KEY NOT Found In Shared Pref. and NETWOKR Available");
                    }
                    // The query is asynchronous, so enableAds below always runs first and the
                    // callback's result replaces it.
                    billingHelper = new IAPHelper(this, this, productIds);
                    billingHelper.getPurchasedItems();
                }
                enableAds();

            } else {
                if (debugLogging) {
                    Log.e(TAG, "#### checkIAPValidityDuringLoad KIAP KEY Found In Shared Pref.");
                }
                // A key without a lock turns ads off here without checking again;
                // validateBeforeProceed repeats the check on each paper click.
                disableAds();
            }

        }
        // The animations run only on a fresh start. The list is set up on every create, since a
        // restored activity has new views; the list restores its expanded groups itself.
        if (savedInstanceState == null) {
            MHelper.startAnimations(this);
        }
        // An empty array means no group starts expanded.
        setupGroupList(this, new int[0]);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_item_rate) {
            MHelper.rateActionCalled(this);
        } else if (id == R.id.menu_item_share) {
            MHelper.shareActionCalled(this);
        } else if (id == R.id.no_ads) {

            // The first tap with no helper only creates one and queries purchases. The purchase
            // flow can start only on a later tap, once onSkuListResponse has filled skuDetailsMap.
            if (isNetworkAvailable(this)) {
                if (billingHelper == null) {
                    billingHelper = new IAPHelper(this, this, productIds);
                    billingHelper.getPurchasedItems();
                } else if (!skuDetailsMap.isEmpty()) {
                    billingHelper.launchBillingFLow(skuDetailsMap.get("nc_noads"));
                }
            } else {
                Toast.makeText(getApplicationContext(), "Network Not Available", Toast.LENGTH_SHORT).show();
            }
        }

        // Rate and share are handled here too, but the superclass result is what gets returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        // The native key checks the signed purchase JSON. When verification fails, only a toast
        // appears and the stored record and ad state stay as they were.
        boolean verified = Security.verifyPurchase(getPBkey(), purchase.getOriginalJson(), purchase.getSignature());
        if (verified) {
            Toast.makeText(getApplicationContext(), "Purchase Successful", Toast.LENGTH_SHORT).show();
            if (debugLogging) {
                Log.e(TAG, "#### updatePurchase " + purchase);
            }
            // Only the first SKU of the purchase is examined.
            String sku = purchase.getSkus().get(0);
            // Only a purchased "nc_noads" turns ads off. A pending state or any other SKU enables
            // ads and erases the stored record.
            if (sku.equalsIgnoreCase("nc_noads") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                long now = purchase.getPurchaseTime();
                // No effect if a key is already stored, so the first recorded purchase time is
                // kept.
                saveIapPurchaseTime(now);
                disableAds();
            } else {
                enableAds();
                clearIapPrefs();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Purchase verification failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> list) {
        if (debugLogging) {
            Log.e(TAG, "#### OnPurchaseHistoryResponse=" + list);
        }
        // A null list changes nothing. An empty list means no purchases and resets to ads on with
        // the record cleared.
        if (list != null) {
            if (list.size() > 0) {
                if (debugLogging) {
                    Log.e(TAG, "#### OnPurchaseHistoryResponse=" + list);
                }
                // Every purchase writes the ad state in turn, so the last one in the list decides
                // the result. For example, [verified nc_noads PURCHASED, nc_ring] first saves the
                // key and disables ads, then enables ads and clears the key.
                for (Purchase purchase : list) {
                    String sku = purchase.getSkus().get(0);
                    if (debugLogging) {
                        Log.e(TAG, "#### OnPurchaseHistoryResponse purchase Status = " + purchase);
                    }
                    boolean verified = Security.verifyPurchase(getPBkey(), purchase.getOriginalJson(), purchase.getSignature());
                    if (verified && sku.equalsIgnoreCase("nc_noads") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (debugLogging) {
                            Log.e(TAG, "#### OnPurchaseHistoryResponse purchase Status = PURCHASED");
                        }
                        long now = purchase.getPurchaseTime();
                        saveIapPurchaseTime(now);
                        disableAds();
                    } else {
                        if (debugLogging) {
                            Log.e(TAG, "#### OnPurchaseHistoryResponse purchase Status = NOT PURCHASED");
                        }
                        enableAds();
                        clearIapPrefs();
                    }

                }
            } else {
                enableAds();
                clearIapPrefs();
            }

        }
    }

    /**
     * Returns true when a paper may open and false only when no purchase key exists and the device
     * is offline. It also refreshes or locks the stored record on the way, and requires prefs to
     * be set.
     */
    public boolean validateBeforeProceed() {

        if (debugLogging) {
            Log.e(TAG, "#### validateBeforeProceed .");
        }
        boolean lockIap = prefs.getBoolean("IAP_LOCK_PURCHASE", false);
        // A locked record passes at once, with ads forced off.
        if (lockIap) {
            if (debugLogging) {
                Log.e(TAG, "#### validateBeforeProceed LOCKED Purchase.");
            }
            setListBottomMargin(0);
            disableAds();
            return true;
        }

        boolean savedIAPKey = prefs.getBoolean("KIAP_KYE", false);
        if (savedIAPKey) {
            if (debugLogging) {
                Log.e(TAG, "#### validateBeforeProceed KIAP KEY found in Shared Pref");
            }
            // "" is the default when no date was stored; the value is passed to
            // MHelper.dateDifference as it is.
            String date = prefs.getString("KIAP_DATE", "");
            long diff = MHelper.dateDifference(date);

            // Below 10 the purchase is checked again when online, on a new or existing helper, and
            // the paper opens whether or not the device is online.
            if (diff < 10) {
                if (debugLogging) {
                    Log.e(TAG, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days");
                }
                if (isNetworkAvailable(this)) {
                    if (debugLogging) {
                        Log.e(TAG, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days && NETWORK Available");
                    }
                    if (billingHelper == null) {
                        billingHelper = new IAPHelper(this, this, productIds);
                    }
                    billingHelper.getPurchasedItems();
                    return true;
                } else {
                    if (debugLogging) {
                        Log.e(TAG, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days && NETWORK NOT available");
                    }
                    return true;
                }
            } else {
                if (debugLogging) {
                    Log.e(TAG, "#### validateBeforeProceed KIAP KEY Found && purchase date >10 days");
                }
                // At 10 or more the record is locked and the paper opens. The lock itself changes
                // no ads here; onCreate and the next call act on it. commit writes synchronously,
                // so the next read sees it.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("IAP_LOCK_PURCHASE", true);
                editor.commit();
                return true;
            }

        }
        if (isNetworkAvailable(this)) {
            if (debugLogging) {
                Log.e(TAG, "#### validateBeforeProceed KIAP KEY NOT Found and Newtwork Available");
            }

            // With no key but a network, the paper opens with ads on.
            enableAds();
            return true;

        }

        if (debugLogging) {
            Log.e(TAG, "#### validateBeforeProceed KIAP KEY NOT Found and Newtwork NOT Available");
        }
        return false;
    }

    /**
     * Static entry point that lets the dialog's click listener in setupGroupList switch ads on for
     * a given activity.
     */
    public static void enableAdsFor(MainActivity mainActivity) {
        mainActivity.enableAds();
    }

    /**
     * Writes only when no key is stored yet, so later calls neither move the date forward nor
     * restart the count in validateBeforeProceed.
     */
    public final void saveIapPurchaseTime(long timeInMilies) {
        boolean savedIAPKey = prefs.getBoolean("KIAP_KYE", false);
        if (!savedIAPKey) {
            if (debugLogging) {
                Log.e(TAG, "#### updateIAPKeyInPrefs purchase time = " + timeInMilies);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("KIAP_KYE", true);

            // The time is formatted in the device's default zone and locale. validateBeforeProceed
            // hands this exact string to MHelper.dateDifference, so changing the pattern changes
            // what that method receives.
            SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date currentDate = new Date(timeInMilies);
            String currentDateandTime = dateformat.format(currentDate);
            editor.putString("KIAP_DATE", currentDateandTime);
            editor.commit();
        }

    }

    /**
     * Binds the adapter to the shared GROUP_ITEMS and expands the given group positions, which
     * must be valid indices; null or empty expands none.
     */
    public void setupGroupList(final AppCompatActivity context, int[] expandedGroups) {
        groupListView = context.findViewById(R.id.group_item_list);
        CustomAdapter listAdapter = new CustomAdapter(context, KConstants.GROUP_ITEMS);
        groupListView.setAdapter(listAdapter);
        groupListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, final View view, int groupPosition,
                                        final int childPosition, long id) {

                // The positions index GROUP_ITEMS directly, so the adapter and this list must keep
                // the same order.
                KConstants.Topic topic = KConstants.GROUP_ITEMS.get(groupPosition).topics.get(childPosition);
                // The clicked view and test name go into KConstants globals before branching, so
                // they are set even for links.
                KConstants.currentSelectedView = view;
                KConstants.CURRENT_TEST_NAME = topic.fname;
                boolean fileNameIsURL = MHelper.checkFileNameIsURL(KConstants.CURRENT_TEST_NAME);
                if (fileNameIsURL) {
                    MHelper.openUrlInChrome(context, topic.fname);
                } else {
                    // Validation runs only for papers; links open without any purchase or network
                    // check.
                    if (validateBeforeProceed()) {
                        if (debugLogging) {
                            Log.e(TAG, "#### Validation Before Proceed on CLick is success");
                        }
                        // Hiding frameLayout is the signal onBackPressed checks to return to the
                        // list.
                        context.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                        context.findViewById(R.id.frameLayout).setVisibility(View.GONE);
                        ((TextView) context.findViewById(R.id.appTitle)).setText(topic.title);
                        // Paper data is loaded once per fname and then reused from JSON_DATA_MAP
                        // on later clicks.
                        if (KConstants.JSON_DATA_MAP.get(topic.fname) == null) {
                            MHelper.loadJSONDataFromFile(topic.fname, context);
                        }
                        MHelper.loadNewWebViewHere(context);
                    } else {
                        if (debugLogging) {
                            Log.e(TAG, "#### Validation Before Proceed on CLick is Failed.showing Alert.");
                        }
                        // Reached only offline with no purchase key. The paper does not open, and
                        // OK switches ads on.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        builder.setTitle(R.string.alert_offline_support);
                        builder.setMessage(R.string.alert_offline_support_msg);
                        builder.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                enableAdsFor(MainActivity.this);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();

                    }
                }

                // Returning true tells the list that this handler consumed the click.
                return true;
            }
        });
        if ((expandedGroups != null) && (expandedGroups.length > 0)) {
            for (int group : expandedGroups) {
                groupListView.expandGroup(group);
            }
        }

    }

    public final boolean isNetworkAvailable(AppCompatActivity mainActivity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false; otherwise the result is whether that network reports
        // itself connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void setListBottomMargin(int marginInDps) {
        View listLayout = findViewById(R.id.listlayout);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) listLayout.getLayoutParams();
        Resources r = this.getResources();
        // Converts dp to pixels with the display density and truncates. For example, 50 dp at
        // density 1.5 gives 75 px and at 2.0 gives 100 px.
        int px = (int) (marginInDps * r.getDisplayMetrics().density);
        // Changes the existing layout params object in place.
        marginLayoutParams.bottomMargin = px;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Reloaded here so the check does not rely on onCreate's assignment. The no-ads item is
        // hidden only if a purchase key exists when the menu is built.
        prefs = getSharedPreferences("IAP_SAVED_SETTING", Context.MODE_PRIVATE);
        if (debugLogging) {
            Log.e(TAG, "Shared KIAP KEY status " + prefs.getBoolean("KIAP_KYE", false));
        }
        if (prefs.getBoolean("KIAP_KYE", false)) {
            MenuItem noAdsItem = menu.findItem(R.id.no_ads);
            noAdsItem.setVisible(false);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the billing connection only if one was created during this activity's life.
        if (billingHelper != null) {
            billingHelper.endConnection();
        }
    }

    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> mapSkuDetails) {
        // The whole map is replaced, so the purchase flow in onOptionsItemSelected reads whatever
        // the latest response held.
        this.skuDetailsMap = mapSkuDetails;
    }


    public final void enableAds() {
        if (debugLogging) {
            Log.e(TAG, "#### enableAds Called. ");
        }
        // Sets the global flag before asking MHelper to show ads, and leaves 50 dp below the list.
        KConstants.enableAllAds = true;
        setListBottomMargin(50);
        MHelper.triggerEnableAds(this);
    }

    public final void disableAds() {
        if (debugLogging) {
            Log.e(TAG, "#### disableAds Called. ");
        }
        // Clears the flag before MHelper hides ads and removes the bottom margin.
        KConstants.enableAllAds = false;
        MHelper.triggerDisableAds(this);
        setListBottomMargin(0);
    }


    public final void clearIapPrefs() {
        // Removes the purchase key, date and lock together, and only when a key exists.
        boolean savedIAPKey = prefs.getBoolean("KIAP_KYE", false);

        if (savedIAPKey) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("KIAP_KYE");
            editor.remove("KIAP_DATE");
            editor.remove("IAP_LOCK_PURCHASE");
            editor.commit();
        }
    }


    /**
     * Returns the string onCreate stores as KConstants.packer.
     */
    public native String getPacker();

    /**
     * Returns the key used by Security.verifyPurchase in both purchase callbacks.
     */
    public native String getPBkey();


    /**
     * Called once in onCreate with the first signing certificate's hash; the result goes to
     * KConstants.myapp.
     */
    public native boolean boolmethod(int orsignature);

    static {
        // Runs when the class loads, before any of the native methods above can be called.
        System.loadLibrary("native-lib");
    }


}
