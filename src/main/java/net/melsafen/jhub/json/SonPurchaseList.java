package net.melsafen.jhub.json;

import java.util.List;

/**
 * The account's purchases: their skus, purchase data JSON strings and signatures, index by index.
 */
public class SonPurchaseList extends SonSuccess {

    private List<String> skus;
    private List<String> purchases;
    private List<String> signatures;

    public List<String> getSkus() {
        return skus;
    }

    public List<String> getPurchases() {
        return purchases;
    }

    public List<String> getSignatures() {
        return signatures;
    }

}
