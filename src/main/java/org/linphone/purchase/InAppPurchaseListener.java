package org.linphone.purchase;

/**
 * Gets the outcome of HttpClientHelper.verifySignatureAsync on the main thread. The helper's caller
 * hands it in.
 */
public interface InAppPurchaseListener {
    void onPurchasedItemConfirmationQueryFinished(boolean isPurchased);

    void onError(String message);
}
