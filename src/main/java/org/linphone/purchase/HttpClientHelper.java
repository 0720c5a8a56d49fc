/*
 * Talks to a remote HTTPS service to fetch an account balance and to confirm in-app purchases.
 * loadBalance and verifySignatureAsync each start a one-shot AsyncTask. Its doInBackground does
 * the network work, and its onPostExecute reports the result on the main thread through a callback
 * or listener. getVerifiedPurchase runs the same purchase check synchronously and returns a
 * Purchasable or null. Every request is opened by getConnection. Purchase checks POST a JSON body
 * built by initWriteData and judge the reply with isPurchasedSuccess. Each task records failure in
 * its own error field, which onPostExecute checks before choosing a success or error callback.
 */
package org.linphone.purchase;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Currency;
import java.util.Formatter;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientHelper {
    /**
     * Ends with a query separator so doInBackground can append the username and hash parameters
     * directly.
     */
    private static final String BALANCE_URL = "https://my.talkwave.example/getbalance?";
    private static final String GET_METHOD = "GET";
    /**
     * Field prefixes include their equals sign, so only the value is appended after them.
     */
    private static final String HASH_FIELD = "hash=";
    private static final String HEADER_APPLICATION_JSON_VALUE = "application/json; charset=UTF-8";
    private static final String HEADER_CONTENT_TYPE_KEY = "Content-Type";
    private static final String POST_METHOD = "POST";
    private static final String PURCHASE_DETAILS_PRODUCT_ID = "productId";
    private static final String PURCHASE_URL = "https://my.talkwave.example/innapp";
    private static final String SERVER_ERROR_LOAD_BALANCE = "Get balance error";
    private static final String SERVER_ERROR_VALIDATE = "Get validation error";
    private static final String USERNAME_FIELD = "username=";
    private static final String UTF_8 = "UTF-8";

    /**
     * Receives the outcome of loadBalance on the main thread: onLoad gets an amount followed by a
     * currency symbol, and onError gets one of the fixed error messages.
     */
    public interface BalanceLoadCallback {
        void onError(String message);

        void onLoad(String balance);
    }

    /**
     * Each call starts a new task because an AsyncTask instance can run only once; a null callback
     * means the result is dropped.
     */
    public void loadBalance(BalanceLoadCallback callback, String username, String imei, String macAddress) {
        new LoadBalanceTask(callback, username, imei, macAddress).execute();
    }

    /**
     * Asynchronous form of getVerifiedPurchase that reports only whether the server confirmed the
     * purchase, with network or parse failures sent to listener.onError.
     */
    void verifySignatureAsync(InAppPurchaseListener listener, String responseData, String signature, String imei, String wifiMac) {
        new VerifySignatureTask(listener, responseData, signature, imei, wifiMac).execute(new Void[0]);
    }

    /**
     * Blocks on network I/O, so it must be called off the main thread. It returns null when the
     * status is not 200, when the reply does not confirm the purchase, or when responseData has no
     * productId.
     */
    Purchasable getVerifiedPurchase(String responseData, String signature, String imei, String wifiMac) {
        HttpURLConnection connection = null;
        boolean isPurchased = false;
        try {
            connection = getConnection(PURCHASE_URL, "Content-Type", HEADER_APPLICATION_JSON_VALUE, "POST");
            OutputStream out = connection.getOutputStream();
            // The body must be written before getResponseCode, which completes the request and
            // waits for the reply.
            initWriteData(out, wifiMac, imei, responseData);
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                isPurchased = isPurchasedSuccess(connection.getInputStream());
            }
        } catch (IOException | JSONException e) {
        } finally {
            // Disconnecting in finally releases the connection on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Still false after any I/O or JSON failure, so such failures also return null.
        if (isPurchased) {
            return getPurchasable(responseData, signature);
        }
        return null;
    }

    /**
     * Reads productId from the raw purchase JSON and attaches that JSON and the signature
     * unchanged; returns null if the JSON cannot be parsed or lacks productId.
     */
    private Purchasable getPurchasable(String purchaseData, String signature) {
        try {
            JSONObject innerObject = new JSONObject(purchaseData);
            String productId = innerObject.getString(PURCHASE_DETAILS_PRODUCT_ID);
            Purchasable purchasable = new Purchasable(productId);
            purchasable.setPayloadAndSignature(purchaseData, signature);
            return purchasable;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sends wifiMac, devicIMEI and payload. The payload is parsed and nested as an object rather
     * than sent as a string, so malformed purchaseData throws JSONException before anything is
     * written.
     */
    private void initWriteData(OutputStream out, String wifiMac, String imei, String purchaseData) throws JSONException, IOException {
        JSONObject innerObject = new JSONObject();
        innerObject.put("wifiMac", wifiMac);
        innerObject.put("devicIMEI", imei);
        innerObject.put("payload", new JSONObject(purchaseData));
        DataOutputStream writer = new DataOutputStream(out);
        writer.writeBytes(innerObject.toString());
        writer.flush();
        // Closing the writer also closes the connection's output stream, which ends the request
        // body.
        writer.close();
    }

    /**
     * Joins the reply lines without separators, which JSON parsing tolerates. The purchase counts
     * as confirmed only when return is 200 and purchaseState is 1.
     */
    private boolean isPurchasedSuccess(InputStream in) throws IOException, JSONException {
        boolean isPurchased = false;
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        while (true) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            builder.append(line);
        }
        br.close();
        JSONObject responseObject = new JSONObject(builder.toString());
        // get throws JSONException for a missing field, and the cast throws ClassCastException for
        // a non-integer value such as 200.0.
        Integer ret = (Integer) responseObject.get("return");
        Integer purchaseState = (Integer) responseObject.get("purchaseState");
        Integer consumptionState = (Integer) responseObject.get("purchaseState");
        if (ret.intValue() == 200 && purchaseState.intValue() == 1 && consumptionState.intValue() == 1) {
            isPurchased = true;
        }
        return isPurchased;
    }

    /**
     * The cast to HttpsURLConnection means a plain http URL throws ClassCastException. Only one
     * request header is set.
     */
    private HttpURLConnection getConnection(String url, String header, String value, String requestMethod) throws IOException {
        URL obj = new URL(url);
        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
        con.setDoInput(true);
        con.setRequestProperty(header, value);
        con.setRequestMethod(requestMethod);
        con.setDoOutput(true);
        con.setDoInput(true);
        // The platform default factory makes certificate checks follow the system trust store.
        con.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        con.connect();
        return con;
    }

    /**
     * Fetches the balance in the background. doInBackground stores any failure in error, and
     * onPostExecute uses error's emptiness to choose between onLoad and onError.
     */
    private class LoadBalanceTask extends AsyncTask<Void, Void, String> {
        private static final String HASH_SALT = "talkwave";
        private static final String SHA_256 = "SHA-256";
        private BalanceLoadCallback callback;
        private String devicIMEI;
        /**
         * Empty means success, so a task that never records a failure calls onLoad.
         */
        private String error = "";
        private String wifiMac;
        private String username;

        LoadBalanceTask(BalanceLoadCallback callback, String username, String imei, String macAddress) {
            this.callback = callback;
            this.username = username;
            this.devicIMEI = imei;
            this.wifiMac = macAddress;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            String balance = "";
            try {
                // The hash is SHA-256 over imei, a fixed salt and the MAC address, in that order,
                // written as 64 lowercase hex characters.
                String hash = getHex(this.devicIMEI, this.wifiMac);
                // Produces, for example, the base URL followed by username=user1&hash= and the 64
                // hex characters.
                String url = BALANCE_URL + USERNAME_FIELD + this.username + "&" + HASH_FIELD + hash;
                connection = getConnection(url, HEADER_CONTENT_TYPE_KEY, HEADER_APPLICATION_JSON_VALUE, GET_METHOD);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    balance = getBalance(connection.getInputStream());
                } else if (responseCode == 400) {
                    this.error = getError(connection.getInputStream());
                } else {
                    this.error = SERVER_ERROR_LOAD_BALANCE;
                }
            } catch (IOException | JSONException | RuntimeException | NoSuchAlgorithmException e) {
                this.error = SERVER_ERROR_LOAD_BALANCE;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Empty on failure; onPostExecute ignores it then because error is set.
            return balance;
        }

        private String getHex(String imei, String macAddress) throws NoSuchAlgorithmException {
            String input = imei + HASH_SALT + macAddress;
            MessageDigest digest = MessageDigest.getInstance(SHA_256);
            byte[] hash = digest.digest(input.getBytes(Charset.forName(UTF_8)));
            return convertBytesToHex(hash);
        }

        /**
         * Formats each byte with %02x, which uses its unsigned value: -1 becomes ff. So 32 digest
         * bytes give 64 characters.
         */
        private String convertBytesToHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            Formatter formatter = new Formatter(sb);
            for (byte b : bytes) {
                formatter.format("%02x", b);
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String balance) {
            super.onPostExecute(balance);
            // Runs on the main thread; a null callback silently drops the result.
            if (this.callback != null) {
                if (TextUtils.isEmpty(this.error)) {
                    this.callback.onLoad(balance);
                } else {
                    this.callback.onError(this.error);
                }
            }
        }

        /**
         * Combines the balance and currency fields. For example, balance 5.00 and currency USD
         * give "5.00 $" under a US default locale.
         */
        private String getBalance(InputStream in) throws IOException, JSONException, RuntimeException {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, UTF_8));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
            }
            br.close();
            JSONObject jsonObject = new JSONObject(builder.toString());
            String balance = jsonObject.getString("balance");
            String currency = jsonObject.getString("currency");
            return balance + " " + getCurrencySymbol(currency);
        }

        /**
         * Returns the generic message whatever the body contains. Only a malformed body changes
         * the path, by throwing an exception that doInBackground maps to the same message.
         */
        private String getError(InputStream in) throws IOException, JSONException, RuntimeException {
            BufferedReader br = new BufferedReader(new InputStreamReader(in, UTF_8));
            StringBuilder builder = new StringBuilder();
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
            }
            br.close();
            // Parsed only to fail with JSONException on a malformed body
            new JSONObject(builder.toString());
            return SERVER_ERROR_LOAD_BALANCE;
        }

        /**
         * The symbol depends on the default locale. Currency.getInstance throws
         * IllegalArgumentException for a code it does not recognise.
         */
        private String getCurrencySymbol(String currencyCode) {
            return Currency.getInstance(currencyCode).getSymbol();
        }
    }

    /**
     * Performs the same POST check as getVerifiedPurchase, but reports failures as an error string
     * rather than folding them into a negative result.
     */
    private class VerifySignatureTask extends AsyncTask<Void, Void, Boolean> {
        private InAppPurchaseListener listener;
        private String signature;
        private String devicIMEI;
        private String wifiMac;
        private String payload;
        /**
         * Empty means the request completed, whether or not the purchase was confirmed.
         */
        private String error = "";

        VerifySignatureTask(InAppPurchaseListener listener, String responseData, String signature, String imei, String wifiMac) {
            this.listener = listener;
            this.payload = responseData;
            this.signature = signature;
            this.devicIMEI = imei;
            this.wifiMac = wifiMac;
        }

        @Override // android.os.AsyncTask
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            // Stays false unless a 200 reply confirms the purchase.
            Boolean isPurchased = false;
            try {
                connection = HttpClientHelper.this.getConnection(PURCHASE_URL, "Content-Type", HttpClientHelper.HEADER_APPLICATION_JSON_VALUE, "POST");
                OutputStream out = connection.getOutputStream();
                HttpClientHelper.this.initWriteData(out, this.wifiMac, this.devicIMEI, this.payload);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    isPurchased = Boolean.valueOf(HttpClientHelper.this.isPurchasedSuccess(connection.getInputStream()));
                } else {
                    this.error = HttpClientHelper.SERVER_ERROR_VALIDATE;
                }
            } catch (Exception e) {
                // Catching Exception also covers ClassCastException and missing fields from
                // isPurchasedSuccess.
                this.error = HttpClientHelper.SERVER_ERROR_VALIDATE;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return isPurchased;
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the boolean is delivered, and it can be false when the server answered
            // 200 without confirming. On failure only the error is delivered. A null listener
            // drops either result.
            if (TextUtils.isEmpty(this.error)) {
                if (this.listener != null) {
                    this.listener.onPurchasedItemConfirmationQueryFinished(result.booleanValue());
                    return;
                }
                return;
            }
            InAppPurchaseListener inAppPurchaseListener = this.listener;
            if (inAppPurchaseListener != null) {
                inAppPurchaseListener.onError(this.error);
            }
        }
    }
}
