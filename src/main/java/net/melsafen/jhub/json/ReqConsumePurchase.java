/*
 * Request body naming a purchase token and its package, filled only through setters.
 */
package net.melsafen.jhub.json;

public class ReqConsumePurchase {

    private String purchaseToken;
    private String packageName;

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
