/*
 * Tests of the billing controller through the script bridge, using a billing client whose
 * catalogue and purchase outcome each test controls. A product must be queried with
 * get_product_info before pay_for_product accepts it. A paid purchase stays owned and is returned
 * by get_unfinished_purchase until finish_pay consumes its token. Each failure answers on
 * native_pay_result with its own negative ret_id, and the last test calls the result handlers
 * directly to pin the mapping from purchase states and response codes to ret_id.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class BillingTest extends AppTestBase {
    /**
     * Both product_id and server_order_id must be present for a pay to be answered; an empty
     * old_product_id is accepted.
     */
    private static final String PAY = "{\"product_id\":\"chips_small\",\"server_order_id\":\"ord-1\",\"old_product_id\":\"\"}";

    @Before
    public void catalogue() {
        // Registered before each test, so chips_small is the only product. no_such in the query is
        // unknown and is left out of the answer.
        BillingClient.addProduct("chips_small", "Small chips", "500 chips", "$0.99", 990000);
    }

    private void startAndQuery() {
        start();
        send("get_product_info", "{\"product_ids\":[\"chips_small\",\"no_such\"]}");
    }

    private static BillingResult result(int code) {
        // The debug message shows up in failure text, as in failed dbg.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("dbg").build();
    }

    @Test
    public void productInfoAnswersTheKnownProducts() throws Exception {
        startAndQuery();
        JSONObject reply = lastReply("native_product_info_result");
        assertEquals(0, reply.getInt("ret_id"));
        JSONArray infos = reply.getJSONArray("product_infos");
        assertEquals(1, infos.length());
        JSONObject info = infos.getJSONObject(0);
        assertEquals("chips_small", info.getString("product_id"));
        assertEquals("Small chips", info.getString("title"));
        assertEquals("500 chips", info.getString("des"));
        assertEquals("$0.99", info.getString("price"));
        assertEquals(990000, info.getLong("price_micros"));
    }

    @Test
    public void productInfoRefusesAnEmptyListAndAnUnsetClient() throws Exception {
        // Called before start, so no billing client is set up and the answer is -1. An empty id
        // list after start answers -2.
        BillingCtrl.ins().getProductInfo(new String[]{"chips_small"});
        idle();
        assertEquals(-1, lastReply("native_product_info_result").getInt("ret_id"));

        start();
        send("get_product_info", "{\"product_ids\":[]}");
        assertEquals(-2, lastReply("native_product_info_result").getInt("ret_id"));
    }

    @Test
    public void unpaidFlowAnswersUserCanceled() throws Exception {
        startAndQuery();
        // Without payNextFlow the purchase flow ends cancelled, which answers -7 with user
        // canceled.
        send("pay_for_product", PAY);
        JSONObject reply = lastReply("native_pay_result");
        assertEquals(-7, reply.getInt("ret_id"));
        assertEquals("user canceled", reply.getString("ret_str"));
    }

    @Test
    public void paidFlowAnswersThePurchase() throws Exception {
        startAndQuery();
        // Makes only the next purchase flow succeed, so each paid purchase in these tests needs
        // its own call.
        BillingClient.payNextFlow();
        send("pay_for_product", PAY);
        JSONObject reply = lastReply("native_pay_result");
        assertEquals(0, reply.getInt("ret_id"));
        assertEquals("chips_small", reply.getString("product_id"));
        assertEquals("ord-1", reply.getString("server_order_id"));
        assertFalse(reply.getString("token").isEmpty());
    }

    @Test
    public void payNeedsAQueriedProductAndBothIds() throws Exception {
        start();
        // Paying for a product that was never queried answers -4. The two pays after the query
        // each lack one id and send no reply at all, so the count stays at one.
        send("pay_for_product", PAY);
        assertEquals(-4, lastReply("native_pay_result").getInt("ret_id"));

        send("get_product_info", "{\"product_ids\":[\"chips_small\"]}");
        send("pay_for_product", "{\"product_id\":\"chips_small\",\"old_product_id\":\"\"}");
        send("pay_for_product", "{\"product_id\":\"chips_small\",\"server_order_id\":\"ord-1\"}");
        assertEquals(1, replies("native_pay_result").size());
    }

    @Test
    public void unfinishedPurchasesComeBackUntilFinished() throws Exception {
        startAndQuery();
        send("get_unfinished_purchase", "{}");
        // Before anything is bought there is nothing unfinished, and nothing is sent, not even an
        // empty answer.
        assertEquals(0, replies("native_pay_result").size());

        BillingClient.payNextFlow();
        send("pay_for_product", PAY);
        String token = lastReply("native_pay_result").getString("token");
        send("get_unfinished_purchase", "{}");
        JSONObject owned = lastReply("native_pay_result");
        // The unfinished purchase is reported with the same token and order id as the paid reply.
        // After finish_pay the count stays at two, so the consumed purchase is no longer listed.
        assertEquals(2, replies("native_pay_result").size());
        assertEquals(0, owned.getInt("ret_id"));
        assertEquals("chips_small", owned.getString("product_id"));
        assertEquals("ord-1", owned.getString("server_order_id"));
        assertEquals(token, owned.getString("token"));

        send("finish_pay", "{\"token\":\"" + token + "\"}");
        send("get_unfinished_purchase", "{}");
        assertEquals(2, replies("native_pay_result").size());
    }

    @Test
    public void anOwnedProductCanBeBoughtAgainOnlyOnceFinished() throws Exception {
        startAndQuery();
        BillingClient.payNextFlow();
        send("pay_for_product", PAY);
        String token = lastReply("native_pay_result").getString("token");

        BillingClient.payNextFlow();
        send("pay_for_product", PAY);
        // Buying while the earlier purchase is still unconsumed answers -8. Once finish_pay
        // consumes it, the same product can be bought again.
        assertEquals(-8, lastReply("native_pay_result").getInt("ret_id"));

        send("finish_pay", "{\"token\":\"" + token + "\"}");
        BillingClient.payNextFlow();
        send("pay_for_product", PAY);
        assertEquals(0, lastReply("native_pay_result").getInt("ret_id"));
    }

    @Test
    public void payResultMapsStatesAndResponseCodes() throws Exception {
        BillingCtrl ctrl = BillingCtrl.ins();
        List<Purchase> states = Arrays.asList(
                new Purchase("chips_small", "ord-1", "t1", Purchase.PurchaseState.PENDING),
                new Purchase("chips_small", "ord-1", "t2", 5));
        // With OK, each purchase in the list gets one reply in list order: the pending one -1 and
        // the one with unrecognised state 5 -3. OK with a null list gives 11111, and
        // ITEM_NOT_OWNED gives -8 with text failed dbg.
        ctrl.handlePayResult(result(BillingClient.BillingResponseCode.OK), states);
        ctrl.handlePayResult(result(BillingClient.BillingResponseCode.OK), null);
        ctrl.handlePayResult(result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED), null);
        // The query handler maps the same two states to -1 and -3. Both failure codes give -1, and
        // the cancel one carries the getUnfinishedPurchase text checked at index 6.
        ctrl.handleQueryPurchaseResult(result(BillingClient.BillingResponseCode.OK), states);
        ctrl.handleQueryPurchaseResult(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        ctrl.handleQueryPurchaseResult(result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED), null);
        idle();

        List<JSONObject> sent = replies("native_pay_result");
        // Eight replies in total: two from the state list, one for each of the two pay failures,
        // two from the query list and one for each of the two query failures. None of them carries
        // a token.
        int[] expected = {-1, -3, 11111, -8, -1, -3, -1, -1};
        assertEquals(expected.length, sent.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sent.get(i).getInt("ret_id"));
            assertEquals("", sent.get(i).getString("token"));
        }
        assertEquals("failed dbg", sent.get(3).getString("ret_str"));
        assertEquals("getUnfinishedPurchase googlePlayPay canceled", sent.get(6).getString("ret_str"));
    }
}
