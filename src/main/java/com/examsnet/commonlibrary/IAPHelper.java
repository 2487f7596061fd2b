/*
 * Wraps a billing BillingClient for one-time (INAPP) products. The constructor builds the client,
 * with this object as its purchases listener, and starts connecting at once. When setup succeeds
 * it queries details for productIds and hands them to the listener keyed by product id.
 * getPurchasedItems may be called before the client is ready: it then only sets purchasesWanted,
 * and the setup callback either repeats the query or reports null. Purchases from a launched flow
 * arrive in onPurchasesUpdated, which acknowledges each bought, unacknowledged one and passes
 * every one to the listener.
 */
package com.examsnet.commonlibrary;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;

/**
 * Connects to the store's billing service, asks for the product details of productIds and the
 * owned purchases, launches purchases, and hands each answer to the listener.
 */
public class IAPHelper implements PurchasesUpdatedListener, BillingClientStateListener {

    private final Activity activity;
    private final IAPHelperListener listener;
    private final List<String> productIds;
    private final BillingClient billingClient;
    // getPurchasedItems was called before the connection was set up.
    private boolean purchasesWanted;

    public IAPHelper(Activity activity, IAPHelperListener listener, List<String> productIds) {
        this.activity = activity;
        this.listener = listener;
        this.productIds = productIds;
        // The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // Connecting is asynchronous, so onBillingSetupFinished runs later. Until then, isReady is
        // false.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        boolean connected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (connected) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds)
                    .setType(BillingClient.SkuType.INAPP).build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                    // On an error response or a null list the listener hears nothing, rather than
                    // getting an empty map.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        HashMap<String, SkuDetails> map = new HashMap<>();
                        for (SkuDetails skuDetails : list) {
                            // Keyed by product id, so a duplicate id keeps only the last details
                            // put.
                            map.put(skuDetails.getSku(), skuDetails);
                        }
                        listener.onSkuListResponse(map);
                    }
                }
            });
        }
        // Runs whether or not setup succeeded, so a caller that asked early always gets an answer:
        // a real query when connected, or null when setup failed. The flag is cleared first, so a
        // later setup callback doesn't answer the same request twice.
        if (purchasesWanted) {
            purchasesWanted = false;
            if (connected) {
                getPurchasedItems();
            } else {
                listener.onPurchasehistoryResponse(null);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    public void getPurchasedItems() {
        if (!billingClient.isReady()) {
            // Only records the request; the answer comes from onBillingSetupFinished.
            purchasesWanted = true;
            return;
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                boolean ok = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // A failed query becomes null, which the listener reads as "no answer". This
                // differs from an empty list, which means nothing is owned.
                listener.onPurchasehistoryResponse(ok ? list : null);
            }
        });
    }

    public void launchBillingFLow(SkuDetails skuDetails) {
        // The purchase's outcome does not come back here; it arrives later through
        // onPurchasesUpdated. skuDetails is expected to be one of the values passed to
        // onSkuListResponse.
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow returns here with nothing reported to the listener.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // The store refunds a purchase that is not acknowledged within three days.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                    }
                });
            }
            // Pending purchases reach the listener too, unacknowledged, so the listener must check
            // the purchase state itself.
            listener.onPurchaseCompleted(purchase);
        }
    }

    public void endConnection() {
        // A BillingClient cannot be reconnected once its connection is ended, so this helper is
        // finished after the call.
        billingClient.endConnection();
    }
}
