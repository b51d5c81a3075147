/*
 * Checks payment from SYVERIO.pay through the gf channel. OrderService creates a signed order on
 * the stub server, the channel starts the purchase bridge screen, and the test answers as its Dart
 * side. Each result reaches the game's PayCallBack and is kept in results as "kind code
 * gameTradeNo xgTradeNo msg". OrderService refuses a second order within a 10 s window kept in a
 * static, so openOrderWindow resets that static by reflection before each order that must go
 * through. XGInfo's static Properties are also edited by reflection (mycard mode, channel id,
 * recharge URL), and tearDown puts them back because they outlive the test.
 */
package com.syverio.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syverio.client.core.GameRun.dart;
import static com.syverio.client.core.GameRun.received;
import static com.syverio.client.core.GameRun.screen;
import static com.syverio.client.core.GameRun.startGame;
import static com.syverio.client.core.GameRun.waitFor;
import static org.robolectric.Shadows.shadowOf;

import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.core.entity.CreateOrderResponse;
import com.syverio.client.core.service.OrderService;
import com.tencent.tmgp.jx3m.MGameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Pay through SYVERIO and the gf channel: the signed server order, the purchase screen (the test
 * plays its Dart side), the results the game gets, and the order rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest {

    private StubServer server;
    private MGameActivity activity;
    /**
     * Synchronized because pay results may be added from threads other than the test thread.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    private final PayCallBack game = new PayCallBack() {
        public void onPaySuccess(PayInfo info, PayResult r) { add("success", r); }
        public void onPayFail(PayInfo info, PayResult r) { add("fail", r); }
        public void onPayCancel(PayInfo info, PayResult r) { add("cancel", r); }
        public void onPayProgress(PayInfo info, PayResult r) { add("progress", r); }
        public void onPayOthers(PayInfo info, PayResult r) { add("others", r); }

        private void add(String kind, PayResult r) {
            // A missing trade number prints as "null" (an order that was never created), while an
            // empty one gives two spaces, as in the refused "G5  Pay failed" result.
            results.add(kind + " " + r.getCode() + " " + r.getGameTradeNo() + " " + r.getXgTradeNo() + " " + r.getMsg());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = GameRun.cleanServer();
        server.prepayIds.clear();
        server.offSaleProducts.clear();
        // Null leaves the server signing orders the way the client verifies them;
        // orderErrorsGiveFail2010 sets another key to make verification fail.
        server.orderSignKey = null;
        // Without this, the first order of a test could be refused because of an order made in an
        // earlier test within 10 s.
        openOrderWindow();
        activity = startGame();
    }

    @After
    public void tearDown() throws Exception {
        server.failPaths.clear();
        server.orderSignKey = null;
        // Restores the three settings the tests change, since XGInfo's Properties are static.
        settings().setProperty("xgRechargeUrl", "http://127.0.0.1:18765/recharge");
        settings().setProperty("isMycard", "false");
        settings().setProperty("channelId", "gf");
    }

    /** OrderService keeps its 10 s window in a static; each order of these tests starts a new one. */
    private static void openOrderWindow() throws Exception {
        // Setting lastTime to 0 puts the last order far in the past, so the next create is outside
        // the 10 s window and is accepted.
        Field last = OrderService.class.getDeclaredField("lastTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    private static Properties settings() throws Exception {
        // config is a static Properties the SDK reads at pay time, so edits take effect without
        // restarting the game.
        Field config = XGInfo.class.getDeclaredField("config");
        config.setAccessible(true);
        return (Properties) config.get(null);
    }

    private static PayInfo item(String gameTradeNo, String productId) {
        PayInfo info = new PayInfo();
        info.setUid("u1");
        info.setServerId("s1");
        info.setRoleId("r1");
        info.setProductId(productId);
        // The amount is sent as the order's "totalAmount", checked as "600" below.
        info.setTotalAmount(600);
        info.setPayAmount(600);
        info.setGameTradeNo(gameTradeNo);
        return info;
    }

    /** Pays through SYVERIO and opens the purchase screen the channel starts; returns Dart's purchase call's answer. */
    private JSONObject payAndOpenPurchase(String gameTradeNo, String productId, boolean mycard) throws Exception {
        // The mycard flag picks the route /mycardPurchase and Dart method onMycardPurchase instead
        // of /purchase and onPurchase.
        settings().setProperty("isMycard", String.valueOf(mycard));
        SYVERIO.getInstance().pay(activity, item(gameTradeNo, productId), game);
        // Order creation is asynchronous; peek leaves the intent in place so screen can take it
        // with getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        screen(activity, mycard ? "/mycardPurchase" : "/purchase");
        // The Dart call's result is a JSON string carrying the product id, server and facextra.
        return new JSONObject((String) dart(mycard ? "onMycardPurchase" : "onPurchase").result);
    }

    @Test
    public void payForOneItemGivesGameSuccessWithBothTradeNumbers() throws Exception {
        // With a prepay id mapped for the product, the purchase screen gets it as productid;
        // without one, the raw product id is passed, as with 1002 below.
        server.prepayIds.put("1001", "prepay-1001");
        JSONObject purchase = payAndOpenPurchase("G1", "1001", false);

        Map<String, String> order = server.received("/recharge/pay/create-order/gf/10001").get(0).params();
        assertEquals("G1", order.get("gameTradeNo"));
        assertEquals("600", order.get("totalAmount"));
        assertEquals("prepay-1001", purchase.getString("productid"));
        assertEquals("s1", purchase.getString("serv"));
        // facextra is itself a JSON string; its tradeNo is the server's order number, which the
        // server holds as "created" while the game has no result yet.
        String xgTradeNo = new JSONObject(purchase.getString("facextra")).getString("tradeNo");
        assertEquals("created", server.orderStatus.get(xgTradeNo));
        assertTrue(results.isEmpty());

        dart("onPurchaseSuccess");
        // The success result is checked with no wait, but the report and Whale events are posted
        // later, hence the waitFor.
        assertEquals(List.of("success 0 G1 " + xgTradeNo + " Succes."), results);
        waitFor(() -> received(server, "/report", "paySuccess", xgTradeNo)
                && received(server, "/whale/data", "pay_success", "\"gameTradeNo\":\"G1\"", xgTradeNo));
    }

    @Test
    public void purchaseFailureAndMycardCancelGiveFailAndCancel() throws Exception {
        JSONObject purchase = payAndOpenPurchase("G2", "1002", false);
        assertEquals("1002", purchase.getString("productid"));
        dart("onPurchaseFailure", "error", "declined");
        String xgTradeNo = new JSONObject(purchase.getString("facextra")).getString("tradeNo");
        // A purchase failure gives code 2000 with the created order's number; the Dart error text
        // is not in the message.
        assertEquals(List.of("fail 2000 G2 " + xgTradeNo + " Pay failed"), results);

        // The second order falls within 10 s of the first, so the window is reset first.
        openOrderWindow();
        assertEquals("1003", payAndOpenPurchase("G3", "1003", true).getString("productid"));
        dart("onPurchaseCancel");
        // In mycard mode, the cancel result carries no xgTradeNo, printed as null.
        assertEquals("cancel 2100 G3 null Pay canceled", results.get(1));
        waitFor(() -> received(server, "/report", "payFailed", "G2") && received(server, "/report", "payCancelled", "G3")
                && received(server, "/whale/data", "pay_fail", "G2") && received(server, "/whale/data", "pay_cancel", "G3"));
    }

    @Test
    public void secondOrderWhileCreatingOrWithin10sIsRefused() throws Exception {
        SYVERIO.getInstance().pay(activity, item("G4", "1001"), game);
        SYVERIO.getInstance().pay(activity, item("G5", "1001"), game);
        // G4 is still being created, so G5 is refused at once with code 2070 and an empty
        // xgTradeNo.
        assertEquals("fail 2070 G5  Pay failed : order create too frequently", results.get(0));
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);

        SYVERIO.getInstance().pay(activity, item("G6", "1001"), game);
        // After G4's screen started, G6 is still within 10 s and is refused, and only one
        // create-order request ever reached the server.
        assertEquals("fail 2070 G6  Pay failed : order create too frequently", results.get(1));
        assertEquals(1, server.received("/recharge/pay/create-order").size());
    }

    @Test
    public void orderErrorsGiveFail2010() throws Exception {
        // A package without a channel id fails to build the order; the next order is still sent.
        settings().remove("channelId");
        // Only the prefix is asserted because the rest is the text of the failure raised while
        // building the order.
        assertTrue(orderFails("E0", "1001").startsWith("fail 2010 E0 null [XG]order created failed, "));
        settings().setProperty("channelId", "gf");
        server.failPaths.put("/recharge/pay/create-order", 500);
        assertEquals("fail 2010 E1 null [XG]order created failed, http code is 500", orderFails("E1", "1001"));
        server.failPaths.clear();
        server.offSaleProducts.add("1009");
        // A business error from the server passes the raw JSON body, with its code and msg,
        // through as the result message.
        assertEquals("fail 2010 E2 null {\"code\":\"2001\",\"msg\":\"product 1009 is not on sale\"}", orderFails("E2", "1009"));
        server.orderSignKey = "notTheAppKey";
        assertEquals("fail 2010 E3 null [XG]order created failed, sign verify failed", orderFails("E3", "1001"));
        server.orderSignKey = null;
        // Pointing the recharge URL at another stub path gives a response that fails to parse as
        // an order, so the message begins with the JSONException.
        settings().setProperty("xgRechargeUrl", "http://127.0.0.1:18765/privacy");
        assertTrue(orderFails("E4", "1001").startsWith("fail 2010 E4 null [XG]order created failed, org.json.JSONException"));
        // None of these failed orders started a purchase screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String orderFails(String gameTradeNo, String productId) throws Exception {
        // Resets the window, then waits for a result beyond the count taken before paying and
        // returns exactly that one.
        openOrderWindow();
        int before = results.size();
        SYVERIO.getInstance().pay(activity, item(gameTradeNo, productId), game);
        waitFor(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void cancelOrderAndTestNotifyReachServer() throws Exception {
        CreateOrderResponse first = createOrder("C1");
        // Each call sends one request, and the server moves the first order to "cancelled" and the
        // second to "paid".
        OrderService.cancelOrder(first);
        openOrderWindow();
        CreateOrderResponse second = createOrder("C2");
        OrderService.testChannelNotify(second);
        waitFor(() -> "cancelled".equals(server.orderStatus.get(first.getTradeNo()))
                && "paid".equals(server.orderStatus.get(second.getTradeNo())));
        assertEquals(1, server.received("/recharge/pay/cancel-order/gf/10001").size());
        assertEquals(1, server.received("/recharge/pay/testchannel-notify/10001").size());
    }

    private CreateOrderResponse createOrder(String gameTradeNo) throws Exception {
        final CreateOrderResponse[] created = new CreateOrderResponse[1];
        // The one-element array lets the lambda hand the response out; the wait below polls until
        // the create callback has filled it.
        OrderService.createOrder(activity, "", item(gameTradeNo, "1001"), (info, response) -> created[0] = response, game);
        waitFor(() -> created[0] != null);
        return created[0];
    }
}
