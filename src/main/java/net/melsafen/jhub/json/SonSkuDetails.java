package net.melsafen.jhub.json;

import java.util.List;

/**
 * One details JSON string for each sku found.
 */
public class SonSkuDetails extends SonSuccess {

    private List<String> skus;

    public List<String> getSkus() {
        return skus;
    }

}
