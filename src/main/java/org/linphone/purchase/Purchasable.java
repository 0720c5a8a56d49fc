package org.linphone.purchase;

/**
 * A purchase that the server confirmed: the product id, and the payload and signature it was
 * verified with.
 */
public class Purchasable {
    private String id;
    private String payload;
    private String signature;

    public Purchasable(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public String getPayload() {
        return this.payload;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setPayloadAndSignature(String payload, String signature) {
        this.payload = payload;
        this.signature = signature;
    }
}
