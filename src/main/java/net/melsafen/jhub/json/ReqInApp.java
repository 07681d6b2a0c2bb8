/*
 * Request body naming one sku, its type and package, and a purchase token; it has setters only, no
 * getters.
 */
package net.melsafen.jhub.json;

public class ReqInApp {

    private String sku;
    private String type;
    private String packageName;
    private String purchaseToken;

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

}
