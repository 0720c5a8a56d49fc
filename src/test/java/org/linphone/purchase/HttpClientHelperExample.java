package org.linphone.purchase;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.PurchaseServer;

/**
 * The example, started by the README's command: it loads the balance of -Dusername, -Dimei and
 * -Dmac from the stand-in in stubs/ and, given -Dpayload and -Dsignature, verifies that purchase.
 * It prints one line for each result and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperExample {
    @Test
    public void run() throws Exception {
        String imei = System.getProperty("imei");
        String mac = System.getProperty("mac");
        String payload = System.getProperty("payload");
        String signature = System.getProperty("signature");
        HttpClientHelper helper = new HttpClientHelper();
        HttpsServer server = PurchaseServer.start();
        try {
            System.out.println("balance: " + HttpClientHelperTest.balance(helper, System.getProperty("username"), imei, mac));
            if (payload != null) {
                System.out.println("confirmation: " + HttpClientHelperTest.verify(helper, payload, signature, imei, mac));
                Purchasable purchase = helper.getVerifiedPurchase(payload, signature, imei, mac);
                System.out.println("verified purchase: " + (purchase == null ? "none" : purchase.getId()));
            }
        } finally {
            server.stop(0);
        }
    }
}
