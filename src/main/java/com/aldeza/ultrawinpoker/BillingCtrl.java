/*
 * Connects the Cocos script layer to Google Play in-app billing through one lazily created
 * instance. Init builds the billing client with a purchase listener and starts connecting, and
 * ConnectionStateListener keeps mIsInitialized in step with the connection, so each request method
 * first checks the client and that flag. Payment depends on an earlier product query:
 * ProductDetailsHandler caches the returned details in mProductDetailsList, and payForProduct can
 * only launch a purchase for a product found there. Results go back to script as JSON strings
 * through JsbBridge on the game thread, under "native_pay_result" and
 * "native_product_info_result", while consumption results are only logged.
 */
package com.aldeza.ultrawinpoker;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingCtrl 
{   
    /**
     * This caps the total number of connectToGooglePlay attempts for the object's life,
     * reconnections after a disconnect included, because mConnectCount is only ever incremented.
     */
    public static final int MAX_CONNECT_COUNT = 10;
    /**
     * Created on the first ins call and then reused, so every caller shares the same client, cache
     * and flags.
     */
    private static BillingCtrl instance;
    AppActivity mActivity = null;

    BillingClient mBillingClient = null;
    /**
     * Holds the details from the last successful product query and is replaced whole by
     * ProductDetailsHandler, so a product left out of a later query can no longer be paid for.
     */
    List<ProductDetails> mProductDetailsList = null;

    int mConnectCount = 0;
    /**
     * Set to true only by a successful setup and back to false on disconnect; every request method
     * refuses to work while it is false.
     */
    boolean mIsInitialized = false;
    /**
     * The method is synchronized, so two threads making the first call at the same moment still
     * get a single instance.
     */
    public static synchronized BillingCtrl ins() {
        try {
            if (instance == null) {
                instance = new BillingCtrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Init must run before any other call; until it does, mBillingClient is null and requests are
     * refused with a log entry or a -1 result.
     */
    public void Init(AppActivity act)
    {
        mActivity = act;
        // Every purchase update from a flow launched by payForProduct arrives through this handler
        // and is passed on to handlePayResult.
        var msgHandler = new PurchaseUpdateHandler();

        mBillingClient = BillingClient.newBuilder(mActivity).setListener(msgHandler).enablePendingPurchases().build();
        connectToGooglePlay();
    }

    // Connection attempts are capped; retries happen on setup failure or disconnect.
    public void connectToGooglePlay()
    {
        // Example: after ten attempts the count is 10, so the eleventh call does nothing and
        // mIsInitialized stays false until the app restarts.
        if (mConnectCount < MAX_CONNECT_COUNT)
        {
            mConnectCount++;
            var connectListener = new ConnectionStateListener();
            mBillingClient.startConnection(connectListener);
        }
    }

    /**
     * Consumes the purchase behind token. A consumed one-time product can be bought again and
     * stops appearing in getUnfinishedPurchase queries. The outcome is only logged by
     * ConsumeHandler, and the script gets no reply.
     */
    public void finishPay(String token)
    {
        Log.i("mio_uwpoker", "finishPay " + token);

        if (mBillingClient == null)
        {
            Log.i("mio_uwpoker", "queryPurchase billing clinet is null");
            return;
        }

        // Unlike getProductInfo, this early return sends nothing to script.
        if (!mIsInitialized)
        {
            Log.i("mio_uwpoker", "queryPurchase billing clinet not initialized");
            return;
        }

        var consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        var consumeListener = new ConsumeHandler();
        mBillingClient.consumeAsync(consumeParams, consumeListener);
    }

    /**
     * Every path sends exactly one native_product_info_result: -1 if there is no client or no
     * connection, -2 for an empty id array, otherwise 0 or -100 from ProductDetailsHandler once
     * the asynchronous query ends.
     */
    public void getProductInfo(String[] productIds)
    {
        Log.i("mio_uwpoker", "getProductInfo " + productIds.length);
        if (mBillingClient == null)
        {
            Log.i("mio_uwpoker", "getProductInfo billing clinet is null");
            jsbToScriptProductInfoResult(-1, "billing clinet not initialized", new ArrayList<ProductDetails>());
            return;
        }

        if (!mIsInitialized)
        {
            Log.i("mio_uwpoker", "getProductInfo billing clinet not initialized");
            jsbToScriptProductInfoResult(-1, "google service not initialized", new ArrayList<ProductDetails>());
            return;
        }

        // Answers an empty array here with -2 instead of sending Play a query that has no
        // products.
        if (productIds.length == 0)
        {
            Log.i("mio_uwpoker", "getProductInfo productIds is null or \"\"");
            jsbToScriptProductInfoResult(-2, "product ids is null or \"\"", new ArrayList<ProductDetails>());
            return;
        }

        var prodList = new ArrayList<QueryProductDetailsParams.Product>();
        for (int i = 0; i < productIds.length; i++)
        {
            // Each id is queried as a one-time in-app product, so subscription ids find no details
            // and are left out of the reply.
            prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productIds[i]).setProductType(BillingClient.ProductType.INAPP).build());
        }
        var builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(prodList);

        var productDetailListener = new ProductDetailsHandler();
        mBillingClient.queryProductDetailsAsync(builder.build(), productDetailListener);
    }

    /**
     * Asks Play for the in-app purchases the user still owns, which covers purchases made but
     * never consumed. Each one is reported through handleQueryPurchaseResult as a
     * native_pay_result, just like a new payment, so the script can deliver it and then call
     * finishPay.
     */
    public void getUnfinishedPurchase()
    {
        Log.i("mio_uwpoker", "getUnfinishedPurchase ");

        if (mBillingClient == null)
        {
            Log.i("mio_uwpoker", "queryPurchase billing clinet is null");
            return;
        }

        if (!mIsInitialized)
        {
            Log.i("mio_uwpoker", "queryPurchase billing clinet not initialized");
            return;
        }

        var params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        var queryListener = new QueryPurchasesHandler();
        mBillingClient.queryPurchasesAsync(params, queryListener);
    }

    /**
     * Reports the outcome of a purchase flow. An OK result sends one native_pay_result for each
     * purchase in the list. A null list, a cancel or any other error sends a single message.
     * respCode and debugMsg only hold the values last sent and are not returned. Codes: 0
     * purchased, -1 pending or unspecified, -3 other state, 11111 OK with no list, -7 cancelled,
     * -8 other failure.
     */
    public void handlePayResult(BillingResult billingResult, List<Purchase> purchases)
    {
        Log.i("mio_uwpoker", "handlePayResult");

        int respCode = 1;
        String debugMsg = "";

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) 
        {
            Log.i("mio_uwpoker", "handlePayResult OK");

            if (purchases != null)
            {
                Log.i("mio_uwpoker", "handlePayResult purchase size " + purchases.size());
                for (Purchase purchase : purchases) 
                {
                    switch(purchase.getPurchaseState())
                    {
                        // State 1 is PURCHASED in Play Billing. This is the only case that passes
                        // the Purchase on, so it is the only message that carries a product id,
                        // token and server order id.
                        case 1 :

                            respCode = 0;
                            debugMsg = "googlePlayPay succ";
                            jsbToScriptPayResult(0, "googlePlayPay succ",  purchase);
                        break;

                        case 0://UNSPECIFIED
                        case 2 ://PENDING
                            Log.i("mio_uwpoker", "onActivityResult googlePlayPay pending or unspecified state " + purchase.getPurchaseState());
                            respCode = -1;
                            debugMsg = "getUnfinishedPurchase googlePlayPay state " + purchase.getPurchaseState();

                            // No purchase is attached, so the script receives an empty token and
                            // cannot finish a pending purchase from this message.
                            jsbToScriptPayResult(respCode, debugMsg,  null);
                        break;
                        default :
                        Log.i("mio_uwpoker", "onActivityResult googlePlayPay unknown state " + purchase.getPurchaseState());
                            respCode = -3;
                            debugMsg = "getUnfinishedPurchase unknown googlePlayPay state " + purchase.getPurchaseState();

                            jsbToScriptPayResult(respCode, debugMsg,  null);
                    }       
                }
            }
            else 
            {
                Log.i("mio_uwpoker", "handlePayResult OK but purchases is null");
                respCode = 11111;
                debugMsg = "";
                jsbToScriptPayResult(respCode, debugMsg,  null);
            }
        } 
        else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) 
        {
        // Handle an error caused by a user cancelling the purchase flow.
            Log.i("mio_uwpoker", "handlePayResult canceled");
            respCode = -7;
            debugMsg = "user canceled";
            jsbToScriptPayResult(respCode, debugMsg, null);
        } 
        else 
        {
        // Handle any other error codes.
            Log.i("mio_uwpoker", "handlePayResult failed, " + billingResult.getDebugMessage());
            respCode = -8;
            debugMsg = "failed " + billingResult.getDebugMessage();
            jsbToScriptPayResult(respCode, debugMsg, null);
        }
    }

    /**
     * Uses the same state-to-code mapping as handlePayResult, but every non-OK response maps to
     * -1. An OK response with an empty list sends nothing at all, so the script gets no message
     * when there are no unfinished purchases.
     */
    public void handleQueryPurchaseResult(BillingResult billingResult, List<Purchase> purchases)
    {
        Log.i("mio_uwpoker", "handleQueryPurchaseResult");
        int reqCode = -1;
        String debugMsg = "";
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) 
        {
            Log.i("mio_uwpoker", "handleQueryPurchaseResult OK");
            for (Purchase purchase : purchases) 
            {
                switch(purchase.getPurchaseState())
                {
                    case 1 :
                        reqCode = 0;

                        debugMsg = "getUnfinishedPurchase googlePlayPay succ";                  
                        jsbToScriptPayResult(reqCode, debugMsg,  purchase);
                    break;

                    case 0://UNSPECIFIED
                    case 2 ://PENDING
                        Log.i("mio_uwpoker", "onActivityResult googlePlayPay pending or unspecified state " + purchase.getPurchaseState());
                        reqCode = -1;
                        debugMsg = "getUnfinishedPurchase googlePlayPay state " + purchase.getPurchaseState();

                        jsbToScriptPayResult(reqCode, debugMsg,  null);
                    break;
                    default :
                    Log.i("mio_uwpoker", "onActivityResult googlePlayPay unknown state " + purchase.getPurchaseState());
                        reqCode = -3;
                        debugMsg = "getUnfinishedPurchase unknown googlePlayPay state " + purchase.getPurchaseState();

                        jsbToScriptPayResult(reqCode, debugMsg,  null);
                }       
            }
        } 
        else 
        {
            // Both branches send -1, and only the text differs: a cancel message or the numeric
            // response code.
            int failCode = -1;
            String failDebugMsg = "";
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) 
            {
                failCode = -1;
                failDebugMsg = "getUnfinishedPurchase googlePlayPay canceled";
            }
            else 
            {
                failCode = -1;
                failDebugMsg = "getUnfinishedPurchase googlePlayPay err, resp code " + billingResult.getResponseCode();
            }
            jsbToScriptPayResult(failCode, failDebugMsg,  null);
        }
    }
    
    /**
     * Runs on the Cocos game thread instead of the billing callback thread. It builds ret_id,
     * ret_str, product_id, server_order_id and token. When purchaseInfo is null the last three are
     * empty strings.
     */
    public void jsbToScriptPayResult(int retId, String retStr, Purchase purchaseInfo)
    {
        CocosHelper.runOnGameThreadAtForeground(new Runnable() 
        {
                @Override
                public void run() 
                {
                    try 
                    {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("ret_id", retId);
                        jsonObj.put("ret_str", retStr);

                        String tokenStr = "";
                        if (purchaseInfo == null)
                        {
                            jsonObj.put("product_id", "");
                            jsonObj.put("server_order_id", "");
                        }
                        else 
                        {
                            // Only the first product id of the purchase is reported.
                            // server_order_id returns the profile identifier that payForProduct
                            // set from its oderId argument, which ties the purchase back to the
                            // caller's order.
                            jsonObj.put("product_id", purchaseInfo.getProducts().get(0));
                            jsonObj.put("server_order_id", purchaseInfo.getAccountIdentifiers().getObfuscatedProfileId());
                            tokenStr = purchaseInfo.getPurchaseToken();
                        }

                        jsonObj.put("token",  tokenStr);

                        String jsonStr = jsonObj.toString();

                        Log.i("mio_uwpoker", "jsbToScriptPayResult jsonStr: " + jsonStr);
                        JsbBridge.sendToScript("native_pay_result", jsonStr);
                    } 
                    catch (JSONException e) 
                    {
                        Log.e("mio_uwpoker", "jsbToScriptPayResult Json Exception: " + e.getLocalizedMessage());
                    }
                }
        });
    }

    /**
     * Sends "native_product_info_result" with a product_infos array. Each entry holds product_id,
     * title, des, price (the formatted string) and price_micros, where micros are the price times
     * 1,000,000. Example: a price of 0.99 is sent as 990000.
     */
    public void jsbToScriptProductInfoResult(int retId, String retStr, List<ProductDetails> productDetails)
    {
        Log.i("mio_uwpoker", "Java jsbToScriptProductInfoResult");

        CocosHelper.runOnGameThreadAtForeground(new Runnable() 
        {
                @Override
                public void run() 
                {
                    try 
                    {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("ret_id", retId);
                        jsonObj.put("ret_str", retStr);
                        JSONArray productsArray = new JSONArray();
                        for (int i = 0; i < productDetails.size(); i++)
                        {
                            JSONObject pdInfo = new JSONObject();
                            pdInfo.put("product_id", productDetails.get(i).getProductId());
                            pdInfo.put("title", productDetails.get(i).getTitle());
                            pdInfo.put("des", productDetails.get(i).getDescription());
                            
                            String pTag = "";
                            Long priceMicros = 0l;
                            // When a product has no one-time offer details, it is sent with an
                            // empty price and 0 micros instead of being dropped.
                            if (productDetails.get(i).getOneTimePurchaseOfferDetails() != null)
                            {
                                pTag = productDetails.get(i).getOneTimePurchaseOfferDetails().getFormattedPrice();
                                priceMicros = productDetails.get(i).getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                            }
                            pdInfo.put("price", pTag);
                            pdInfo.put("price_micros", priceMicros);
                            productsArray.put(pdInfo);
                        }

                        jsonObj.put("product_infos", productsArray);

                        String jsonStr = jsonObj.toString();

                        Log.i("mio_uwpoker", "jsbToScriptProductInfoResult jsonStr: " + jsonStr);
                        JsbBridge.sendToScript("native_product_info_result", jsonStr);
                    } 
                    catch (JSONException e)
                    {
                        Log.e("mio_uwpoker", "jsbToScriptProductInfoResult Json Exception: " + e.getLocalizedMessage());
                    }
                }
        });
    }

    /**
     * Needs an earlier successful getProductInfo that included productId, or it answers -4. It
     * answers -1 with no client, -2 with no connection and -5 if the launch fails. On a successful
     * launch nothing is sent here; the result arrives later through handlePayResult.
     */
    public void payForProduct(String productId, String oderId)
    {
        Log.i("mio_uwpoker", "payForProduct " + productId);
        if (mBillingClient == null)
        {
            Log.i("mio_uwpoker", "payForProduct billing clinet is null");
            jsbToScriptPayResult(-1,"billing client is null", null);
            return;
        }

        if (!mIsInitialized)
        {
            Log.i("mio_uwpoker", "payForProduct billing clinet not initialized");
            jsbToScriptPayResult(-2,"billing client not initialized", null);
            return;
        }

        ProductDetails detail = null;
        // The loop keeps going after a match, so if the cache held the same id twice, the later
        // entry would be used.
        for (int i = 0; mProductDetailsList != null && i < mProductDetailsList.size(); i++)
        {
            if (mProductDetailsList.get(i).getProductId().equals(productId))
            {
               detail = mProductDetailsList.get(i);
            }
        }

        if (detail == null)
        {
            Log.i("mio_uwpoker", "payForProduct can't find product id " + productId);
            jsbToScriptPayResult(-4,"not productdetails info", null);
            return;
        }

        Log.i("mio_uwpoker", "payForProduct new product " + detail.getProductId());

        BillingFlowParams.ProductDetailsParams productDetailsParams =  BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail).build();
        var builderlist = new ArrayList<BillingFlowParams.ProductDetailsParams>();

        builderlist.add(productDetailsParams);

        // oderId fills both the account and the profile identifier fields, and the profile value
        // returns with the purchase as server_order_id.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(builderlist).setObfuscatedAccountId(oderId)
                .setObfuscatedProfileId(oderId)
                .build();

        // Opens the Play purchase screen over mActivity. The OK code only means the screen was
        // launched, not that the user paid.
        BillingResult launchBillingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        if (launchBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            return;
        }
        else 
        {
            Log.i("mio_uwpoker", "payForProduct launch billing failed");
            jsbToScriptPayResult(-5,"launch billing failed", null);
            return;
        }
    }
    
    private class ConnectionStateListener implements BillingClientStateListener
    {
        @Override
        public void onBillingServiceDisconnected()
        {
            Log.i("mio_uwpoker", "billing clinet disconnnected");
            
            // The flag is cleared before the retry, so requests made while reconnecting are
            // refused rather than sent to a dropped connection.
            mIsInitialized = false;
            connectToGooglePlay();
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) 
        {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
            {
                Log.i("mio_uwpoker", "billing clinet setup finish");
                mIsInitialized = true;
            }
            else 
            {
                Log.i("mio_uwpoker", "billing clinet setup failed, " + billingResult.getDebugMessage());
                // Each failed setup retries at once and uses up one of the MAX_CONNECT_COUNT
                // attempts.
                connectToGooglePlay();
            }
        }
    }

    private class PurchaseUpdateHandler implements PurchasesUpdatedListener
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List purchases) 
        {
            handlePayResult(billingResult, purchases);
            
        }   
    }

    private class ProductDetailsHandler implements ProductDetailsResponseListener 
    {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) 
        {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                Log.i("mio_uwpoker", "productDetailsResponse OK " + productDetails.size());

                // The cache gets its own copy of the list and replaces the whole previous cache,
                // not just part of it.
                mProductDetailsList = new ArrayList<>(productDetails);
                jsbToScriptProductInfoResult(0,"requestProduct succ", productDetails);  
            }
            else 
            {
                Log.i("mio_uwpoker", "productDetailsResponse failed, " + billingResult.getDebugMessage());
                // -100 marks a failure reported by Play, separate from the local precondition
                // codes -1 and -2.
                jsbToScriptProductInfoResult(-100,"requestProduct failed " + billingResult.getDebugMessage(), new ArrayList<ProductDetails>());
            }
        }
    }

    /**
     * Only logs the result. A failed consume leaves the purchase owned, so it shows up again in
     * the next getUnfinishedPurchase.
     */
    private class ConsumeHandler implements ConsumeResponseListener
    {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken)
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) 
            {
                Log.i("mio_uwpoker", "Comsume Response succ");
            }
            else 
            {
                Log.i("mio_uwpoker","Comsume Response failed, " + billingResult.getDebugMessage());
            }
        }
    }

    private class QueryPurchasesHandler implements PurchasesResponseListener
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) 
        {
            handleQueryPurchaseResult(result, purchases);      
        }       
    }
}
