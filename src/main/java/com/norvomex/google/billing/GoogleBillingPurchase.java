/*
 * Connects the bill ids of a payment config to Google Play Billing products and carries a purchase
 * from launch to shipping. setup parses the config into bills, opens the billing connection and,
 * once it is ready, fills products with store details fetched per product type; pay needs those
 * details, so it fails until the store has answered. Results come back through onPurchasesUpdated
 * or queryPurchase, which keep purchased items in purchases by token and report them to the
 * callback. shippingGoods then takes that token, consumes or acknowledges the purchase, and drops
 * it from purchases only when the store confirms.
 */
package com.norvomex.google.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.billing.GoodsType;
import com.norvomex.base.billing.IIPurchase;
import com.norvomex.base.billing.IIPurchaseResult;
import com.norvomex.base.billing.IPurchaseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Google Play Billing behind IvyPay. The payment config maps each bill id to its product:
 * {"<billId>":{"product_id":"..","type":"inapp"|"subs"}} (type defaults to inapp). A bill is paid
 * only when the store reports its purchase as purchased; shippingGoods then consumes an inapp
 * purchase or acknowledges a subscription.
 */
public class GoogleBillingPurchase implements IIPurchase, PurchasesUpdatedListener {
    private static final String TAG = "google_billing";

    /**
     * Parsed config entries keyed by integer bill id; filled only by setup, so lookups before it
     * find nothing.
     */
    private final Map<Integer, JSONObject> bills = new ConcurrentHashMap<>();
    /**
     * Store details keyed by product id, filled asynchronously after the connection is ready; pay
     * and getGoodsInfo see nothing for a product until its query has returned.
     */
    private final Map<String, ProductDetails> products = new ConcurrentHashMap<>();
    /**
     * Purchases reported as paid and not yet shipped, by purchase token.
     */
    private final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    /**
     * Null until setup runs; isPaymentInitialized and queryPurchase check it.
     */
    private BillingClient client;
    private IIPurchaseResult callback;
    /**
     * Bill and payload of the latest launched flow. A cancel or error in onPurchasesUpdated has no
     * purchase to name its bill, so it is reported against this one; a second pay before the first
     * answers overwrites both.
     */
    private int payingBillId;
    private String payload;

    /**
     * IvyPay hands the payment config over in the second place.
     */
    @Override
    public void setup(String appId, String paymentConfig, String channel, boolean testMode, IIPurchaseResult result) {
        // Stored first because the connection listener below reports through it.
        callback = result;
        // Each top-level key must parse as an int and map to an object; the first bad entry throws
        // and ends the loop, so entries not yet read are skipped while those already read stay in
        // bills.
        try {
            JSONObject config = new JSONObject(paymentConfig);
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String billId = keys.next();
                bills.put(Integer.parseInt(billId), config.getJSONObject(billId));
            }
        } catch (Exception e) {
            ILog.e(TAG, "invalid payment config:" + e.getMessage());
        }
        // Built even when the config failed to parse, so readiness is still reported. Pending
        // purchases are enabled for one-time products, which is why report checks the purchase
        // state.
        client = BillingClient.newBuilder(App.getInstance())
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // startConnection is asynchronous: setup returns before the listener runs.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                ILog.i(TAG, "billing setup:" + billingResult.getResponseCode(), billingResult.getDebugMessage());
                boolean ready = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // Products are queried only on a successful connection, once per type because each
                // query list is built from bills of a single type.
                if (ready) {
                    queryProducts(GoodsType.INAPP);
                    queryProducts(GoodsType.SUBS);
                }
                // Reported on failure too, with false. The product queries are still in flight
                // here, so an initialized store does not mean its products are loaded.
                callback.onStoreInitialized(ready);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; no reconnect is attempted here.
                ILog.w(TAG, "billing service disconnected");
            }
        });
    }

    /**
     * Requests details for every bill of the given type; e.g. bills {1: inapp "a", 2: subs "b"}
     * make the INAPP call ask for "a" only.
     */
    private void queryProducts(String type) {
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        for (JSONObject bill : bills.values()) {
            if (type.equals(typeOf(bill))) {
                list.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(bill.optString("product_id")).setProductType(type).build());
            }
        }
        // No query is sent when no bill has this type.
        if (list.isEmpty()) {
            return;
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(),
                (billingResult, details) -> {
                    // Each returned detail is stored by its product id, replacing any earlier one.
                    for (ProductDetails product : details) {
                        products.put(product.getProductId(), product);
                    }
                });
    }

    /**
     * Bills without a type count as inapp, so queries, shipping and goods info all treat them as
     * one-time products.
     */
    private static String typeOf(JSONObject bill) {
        return bill.optString("type", GoodsType.INAPP);
    }

    /**
     * Reverse lookup from a product id to a bill naming it, or -1 when none does; if two bills
     * share a product id, the map's iteration order decides which is returned.
     */
    private int billIdOf(String productId) {
        for (Map.Entry<Integer, JSONObject> bill : bills.entrySet()) {
            if (bill.getValue().optString("product_id").equals(productId)) {
                return bill.getKey();
            }
        }
        return -1;
    }

    @Override
    public void pay(int billId, String productId, String payload) {
        // Every precondition failure is reported through the callback as PAY_FAILED rather than
        // thrown: unknown bill, details not yet loaded, no current activity or a client that is
        // not ready.
        JSONObject bill = bills.get(billId);
        ProductDetails product = bill != null ? products.get(bill.optString("product_id")) : null;
        Activity activity = ActivityUtil.getInstance().getActivity();
        // An unknown bill is only logged here; its product is already null, so the check below
        // reports the failure.
        if (bill == null) {
            ILog.w(TAG, "unknown bill id:" + billId);
        }
        if (product == null || activity == null || !isPaymentInitialized()) {
            callback.payResult(IPurchaseResult.PAY_FAILED, billId, payload, null, null);
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product);
        // Subscription products need an offer token, and the first offer is used, matching the
        // price getGoodsInfo shows. Inapp products have no subscription offers and skip this.
        if (product.getSubscriptionOfferDetails() != null && !product.getSubscriptionOfferDetails().isEmpty()) {
            params.setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        // Saved before launching so onPurchasesUpdated can attribute a cancel or error to this
        // bill.
        payingBillId = billId;
        this.payload = payload;
        BillingResult result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build())).build());
        // Only a failed launch is reported here; a launched flow reports later through
        // onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            callback.payResult(IPurchaseResult.PAY_FAILED, billId, payload, null, null);
        }
    }

    /**
     * The store's answer to launchBillingFlow: each purchase is reported for its bill. A cancel or
     * an error carries no purchase, so it is reported for the bill of the running payment.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        ILog.i(TAG, "purchases updated:" + billingResult.getResponseCode(), billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                // Every purchase in the list is reported with the payload of the latest pay call.
                report(purchase, payload);
            }
        } else {
            // An OK code with a null list also lands here as a failure.
            callback.payResult(IPurchaseResult.PAY_FAILED, payingBillId, payload, null, null);
        }
    }

    private void report(Purchase purchase, String payload) {
        // The bill is found from the purchase's first product. A pending purchase is reported as
        // failed and not kept, so it cannot be shipped.
        int billId = billIdOf(purchase.getProducts().get(0));
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Kept before reporting so shippingGoods can find it by the token handed to payResult.
            purchases.put(purchase.getPurchaseToken(), purchase);
            callback.payResult(IPurchaseResult.PAY_SUCCEED, billId, payload, purchase.getOriginalJson(), purchase.getPurchaseToken());
        } else {
            callback.payResult(IPurchaseResult.PAY_FAILED, billId, payload, null, null);
        }
    }

    @Override
    public boolean isPaymentInitialized() {
        // True only after setup and while the client reports itself ready; pay checks this before
        // launching.
        return client != null && client.isReady();
    }

    /**
     * Reports the bill's purchase that the store still holds as paid (one not yet shipped, e.g.
     * after a restart), else reports the bill as unpaid.
     */
    @Override
    public void queryPurchase(int billId) {
        JSONObject bill = bills.get(billId);
        if (bill == null || client == null) {
            ILog.w(TAG, "can't query bill id:" + billId);
            callback.payResult(IPurchaseResult.PAY_FAILED, billId, null, null, null);
            return;
        }
        // Asks the store for purchases it still holds of the bill's type and takes the first one
        // that includes the bill's product and is purchased.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(typeOf(bill)).build(),
                (billingResult, list) -> {
                    for (Purchase purchase : list) {
                        if (purchase.getProducts().contains(bill.optString("product_id"))
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // report keeps it for shipping like a fresh purchase, with a null
                            // payload since none is known here.
                            report(purchase, null);
                            return;
                        }
                    }
                    // No match, including when the store holds no purchase of this type, is
                    // reported as PAY_FAILED.
                    callback.payResult(IPurchaseResult.PAY_FAILED, billId, null, null, null);
                });
    }

    /**
     * Takes the purchase token that payResult reported.
     */
    @Override
    public void shippingGoods(String token) {
        // Only tokens recorded by report are accepted; a token already shipped has been removed,
        // so a second call reports failure instead of consuming again.
        Purchase purchase = purchases.get(token);
        if (purchase == null) {
            ILog.w(TAG, "no paid purchase for token:" + token);
            callback.onShippingResult(token, false);
            return;
        }
        // The bill's type decides: subscriptions are acknowledged and stay owned, inapp purchases
        // are consumed so the product can be bought again.
        if (GoodsType.SUBS.equals(typeOf(bills.get(billIdOf(purchase.getProducts().get(0)))))) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                    billingResult -> shipped(token, billingResult));
        } else {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                    (billingResult, purchaseToken) -> shipped(token, billingResult));
        }
    }

    /**
     * Removes the token only on OK, so a failed consume or acknowledge leaves the purchase in
     * place and shippingGoods can be retried with the same token.
     */
    private void shipped(String token, BillingResult billingResult) {
        boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (ok) {
            purchases.remove(token);
        }
        callback.onShippingResult(token, ok);
    }

    /**
     * The bill's product as JSON: its bill id, product id and type, and once the store has
     * answered, its title, description and price.
     */
    @Override
    public String getGoodsInfo(int billId) {
        JSONObject bill = bills.get(billId);
        JSONObject info = new JSONObject();
        // An unknown bill yields an empty JSON object.
        if (bill == null) {
            ILog.w(TAG, "unknown bill id:" + billId);
            return info.toString();
        }
        try {
            info.put("bill_id", billId);
            info.put("product_id", bill.optString("product_id"));
            info.put("type", typeOf(bill));
            ProductDetails product = products.get(bill.optString("product_id"));
            if (product != null) {
                info.put("title", product.getTitle());
                info.put("description", product.getDescription());
                // One-time products carry their price in the one-time offer. Subscriptions have
                // none, so the price comes from the first pricing phase of the first offer, the
                // offer pay launches.
                ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
                if (offer != null) {
                    info.put("price", offer.getFormattedPrice());
                    info.put("currency", offer.getPriceCurrencyCode());
                    // Micros are millionths of the currency unit, e.g. 990000 for a price of 0.99.
                    info.put("price_amount_micros", offer.getPriceAmountMicros());
                } else if (product.getSubscriptionOfferDetails() != null && !product.getSubscriptionOfferDetails().isEmpty()) {
                    ProductDetails.PricingPhase phase = product.getSubscriptionOfferDetails().get(0)
                            .getPricingPhases().getPricingPhaseList().get(0);
                    info.put("price", phase.getFormattedPrice());
                    info.put("currency", phase.getPriceCurrencyCode());
                    info.put("price_amount_micros", phase.getPriceAmountMicros());
                }
            }
        } catch (Exception e) {
            // A failure partway still returns the fields put so far.
            ILog.e(TAG, "goods info failed:" + e.getMessage());
        }
        return info.toString();
    }

    /**
     * One of the configured bill ids, or -1 when none is configured.
     */
    @Override
    public int randomBillId() {
        // The keys are copied first, so the index drawn stays in range even if bills changes
        // meanwhile; -1 is returned for an empty config.
        List<Integer> ids = new ArrayList<>(bills.keySet());
        return ids.isEmpty() ? -1 : ids.get(new Random().nextInt(ids.size()));
    }
}
