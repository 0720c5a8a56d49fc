/*
 * Tests HttpClientHelper's calls against a PurchaseServer that is started fresh before each test
 * and stopped after it, so a handler swapped in by answerPaid never carries over to the next test.
 * The asynchronous calls go through balance and verify, which turn whichever callback fires into
 * one string in an AtomicReference and then wait in await while Robolectric's main looper is
 * idled. HttpClientHelperExample reuses those two helpers. getVerifiedPurchase returns its result
 * directly, so it is asserted without waiting.
 */
package org.linphone.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stub.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {
    private static final String PAYLOAD = "{\"productId\":\"credit_5\",\"purchaseToken\":\"t\"}";

    /**
     * The first test expects this IMEI and MAC to be alice's device, giving her balance; another
     * IMEI with the same MAC gives an error.
     */
    private static final String IMEI = "356938035643809";
    private static final String MAC = "00:11:22:33:44:55";

    private final HttpClientHelper helper = new HttpClientHelper();
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        server = PurchaseServer.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The billing service answers paid here, by this test's own handler. */
    private void answerPaid() {
        // The old handler must be removed first, because HttpServer.createContext throws
        // IllegalArgumentException when a context for that path already exists.
        server.removeContext("/innapp");
        // The server then reports purchaseState 1 instead of the 0 that PurchaseServer gives by
        // default.
        server.createContext("/innapp", exchange -> {
            exchange.getRequestBody().readAllBytes();
            PurchaseServer.reply(exchange, 200, "{\"return\":200,\"purchaseState\":1}");
        });
    }

    /** Runs the main looper until the callback has set the result. */
    private static String await(AtomicReference<String> result) throws InterruptedException {
        // This allows up to 1000 rounds of idling plus a 10 ms sleep, so at least about 10 s. idle
        // only runs tasks already posted to the main looper, and the callbacks arrive there, so
        // the loop repeats until one has run. If no callback ever fires, the result is null and
        // the caller's assertion fails on it.
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /**
     * This is package-private and static so that HttpClientHelperExample can call it. An error
     * comes back prefixed with "error: ", so one string comparison covers both callbacks.
     */
    static String balance(HttpClientHelper helper, String username, String imei, String mac) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        helper.loadBalance(new HttpClientHelper.BalanceLoadCallback() {
            @Override
            public void onError(String message) {
                result.set("error: " + message);
            }

            @Override
            public void onLoad(String balance) {
                result.set(balance);
            }
        }, username, imei, mac);
        return await(result);
    }

    static String verify(HttpClientHelper helper, String purchaseData, String signature, String imei, String mac)
            throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        helper.verifySignatureAsync(new InAppPurchaseListener() {
            @Override
            public void onPurchasedItemConfirmationQueryFinished(boolean isPurchased) {
                result.set(String.valueOf(isPurchased));
            }

            @Override
            public void onError(String message) {
                result.set("error: " + message);
            }
        }, purchaseData, signature, imei, mac);
        return await(result);
    }

    @Test
    public void loadBalanceGivesTheAccountsBalanceOnlyForItsDevice() throws Exception {
        // Sets a fixed default locale so that the formatted balance string matches "5.00 $" on any
        // machine.
        Locale.setDefault(Locale.US);
        assertEquals("5.00 $", balance(helper, "alice", IMEI, MAC));
        assertEquals("error: Get balance error", balance(helper, "alice", "490154203237518", MAC));
    }

    @Test
    public void verifySignatureAsyncReportsTheServersAnswer() throws Exception {
        // With the default server the payload is unpaid, so the answer is false. A payload that is
        // not JSON goes to onError instead, and only after answerPaid does the same call give
        // true.
        assertEquals("false", verify(helper, PAYLOAD, "sig", IMEI, MAC));
        assertEquals("error: Get validation error", verify(helper, "not json", "sig", IMEI, MAC));
        answerPaid();
        assertEquals("true", verify(helper, PAYLOAD, "sig", IMEI, MAC));
    }

    @Test
    public void getVerifiedPurchaseReturnsThePurchaseOnlyWhenPaid() {
        // Before answerPaid the server reports the purchase unpaid, so no Purchasable is returned.
        assertNull(helper.getVerifiedPurchase(PAYLOAD, "sig", IMEI, MAC));
        answerPaid();
        Purchasable purchase = helper.getVerifiedPurchase(PAYLOAD, "sig", IMEI, MAC);
        assertEquals("credit_5", purchase.getId());
        assertEquals(PAYLOAD, purchase.getPayload());
        assertEquals("sig", purchase.getSignature());
        // This payload has no productId, so even a paid answer gives null.
        assertNull(helper.getVerifiedPurchase("{\"orderId\":\"1\"}", "sig", IMEI, MAC));
    }
}
