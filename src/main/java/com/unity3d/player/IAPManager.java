/*
 * Wraps the LINE billing client for Google Play purchases and reports each outcome to the Unity
 * object named in mObj through UnitySendMessage. initShop must run before the other methods,
 * because each of them uses lineBillingClient without a null check. setupBilling registers the
 * device and installs the callback that reports purchase results. The purchase methods then launch
 * flows, and queryPurchases fetches product prices. The billing id of the latest purchase request
 * is kept in mBillingId and sent back in the purchase success or failure message.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.linecorp.billing.google.api.LineBillingClient;
import com.linecorp.billing.google.api.LineBillingPurchaseResult;
import com.linecorp.billing.google.api.LineBillingResponseStatus;
import com.linecorp.billing.google.api.LineBillingServerType;
import com.linecorp.billing.google.api.LineBillingSetupResult;
import com.linecorp.billing.google.data.PurchaseInfo;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class IAPManager {

    private static IAPManager mInstance = null;
    /**
     * Receives every message this class sends to Unity.
     */
    private String mObj = "NVBillingSystem";
    /**
     * Overwritten by each purchase call. If a second purchase starts before the first result
     * arrives, that first result reports the newer id.
     */
    private String mBillingId = "";

    private LineBillingClient lineBillingClient = null;

    public static IAPManager getInstance() {
        if (mInstance == null) {
            mInstance = new IAPManager();
        }
        return mInstance;
    }

    /**
     * Maps the server code: 0 and 1 select BETA, 2 selects REAL with debug logs, and 3 selects
     * REAL without them. Any other value keeps the defaults, BETA with debug logs. The builder
     * needs the Application, which it gets by casting the application context. Unity is told init
     * finished as soon as the client is built, before any setup has been done.
     */
    public void initShop(Activity activity, int server) {
        boolean enableDebug = true;
        LineBillingServerType serverType = LineBillingServerType.BETA;
        switch (server) {
            case 0:
            case 1:
                serverType = LineBillingServerType.BETA;
                break;
            case 2:
                serverType = LineBillingServerType.REAL;
                break;
            case 3:
                serverType = LineBillingServerType.REAL;
                enableDebug = false;
                break;
        }

        lineBillingClient = LineBillingClient.Companion.newBuilder((Application) activity.getApplicationContext())
                .setShowDebugLog(enableDebug)
                .setBillingServerType(serverType)
                .build();

        UnityPlayer.UnitySendMessage(mObj, "OnInitBillingFinish", "init Finish");
    }

    public void setupBilling(String deviceId) {
        // The first callback reports whether setup succeeded. The second receives purchase results
        // and sends the current mBillingId with either success or failure. Both return
        // Unit.INSTANCE because they implement Kotlin function types.
        lineBillingClient.setup(deviceId, new Function1<LineBillingSetupResult, Unit>() {
            @Override
            public Unit invoke(LineBillingSetupResult lineBillingSetupResult) {
                if (lineBillingSetupResult.getLineBillingResponseStatus() == LineBillingResponseStatus.SUCCESS) {
                    UnityPlayer.UnitySendMessage(mObj, "OnSetupSuccess", "Setup Success");
                } else {
                    UnityPlayer.UnitySendMessage(mObj, "OnSetupFail", "Setup Fail");
                }
                return Unit.INSTANCE;
            }
        }, new Function1<LineBillingPurchaseResult, Unit>() {
            @Override
            public Unit invoke(LineBillingPurchaseResult lineBillingPurchaseResult) {
                if (lineBillingPurchaseResult.getLineBillingResponseStatus() == LineBillingResponseStatus.SUCCESS) {
                    UnityPlayer.UnitySendMessage(mObj, "OnPurchaseSuccess", mBillingId + "");
                } else {
                    UnityPlayer.UnitySendMessage(mObj, "OnPurchaseFail", mBillingId + "");
                }
                return Unit.INSTANCE;
            }
        });
    }

    public void purchaseItem(Activity activity, String productId, String productType, String purchaseToken, String billingId) {
        mBillingId = billingId;
        PurchaseInfo.InAppPurchaseInfo purchaseInfo = new PurchaseInfo.InAppPurchaseInfo(
                productId, purchaseToken, productType, null, false, true
        );
        lineBillingClient.launchPurchase(activity, purchaseInfo);
    }

    /**
     * Unlike purchaseItem, this signature takes the billing id before the purchase token.
     * billingId is also passed as the second PurchaseInfo argument, where purchaseItem passes the
     * token.
     */
    public void purchaseSubscriptionItem(Activity activity, String productId, String productType,  String billingId, String purchaseToken) {
        mBillingId = billingId;
        PurchaseInfo.SubscriptionPurchaseInfo purchaseInfo = new PurchaseInfo.SubscriptionPurchaseInfo(
                productId, billingId, productType, null, false, "", "", purchaseToken
        );
        lineBillingClient.launchPurchase(activity, purchaseInfo);
    }

    /**
     * Asks Google Play, through the client's underlying BillingClient, for the details of one
     * in-app product. The answer arrives later in the listener.
     */
    public void queryPurchases(String productId) {
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                try {
                    // Each returned product becomes one OnRequestDetailSuccess message carrying
                    // JSON with productId, currencyCode and price. The price is micros divided by
                    // one million, so 1990000 gives "1.99". An empty list, a non-OK code or any
                    // exception sends OnRequestDetailFail with its own text. One such exception is
                    // a product with no one-time offer, whose offer details are null.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (list.size() > 0) {
                            for (int i = 0; i < list.size(); i++) {
                                JSONObject productDetailInfo = new JSONObject();
                                productDetailInfo.put("productId", list.get(i).getProductId());
                                productDetailInfo.put("currencyCode", list.get(i).getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                                double price = list.get(i).getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0;
                                productDetailInfo.put("price", price + "");

                                UnityPlayer.UnitySendMessage(mObj, "OnRequestDetailSuccess", productDetailInfo.toString());
                            }
                        }
                        else {
                            UnityPlayer.UnitySendMessage(mObj, "OnRequestDetailFail", "Fail Size 0");
                        }
                    }
                    else {
                        UnityPlayer.UnitySendMessage(mObj, "OnRequestDetailFail", "Fail");
                    }
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage(mObj, "OnRequestDetailFail", "Fail Exception");
                }
            }
        };

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        lineBillingClient.getGoogleBillingClient().queryProductDetailsAsync(params, listener);
    }
}
