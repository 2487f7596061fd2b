package com.examsnet.commonlibrary;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;

/**
 * What IAPHelper hands back from the billing service.
 */
public interface IAPHelperListener {

    void onSkuListResponse(HashMap<String, SkuDetails> mapSkuDetails);

    // The owned purchases, or null when the service gave no answer.
    void onPurchasehistoryResponse(List<Purchase> list);

    void onPurchaseCompleted(Purchase purchase);
}
