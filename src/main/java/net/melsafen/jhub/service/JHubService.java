/*
 * Exposes each backend endpoint as one blocking method that fills a request object and passes it,
 * with a path under URLFactory.URL_BASE, to the inherited callJSonSyncService. Results come back
 * as typed response objects. On network failure, an empty body or a parse error, the parent
 * returns an instance carrying an error code instead of throwing, so callers must check that code
 * rather than catch exceptions. Methods that take a ticket forward it for the ticket header and
 * the signature; the others pass null. regsign submits a mobile number, and verifySignInOrSignup
 * later submits that number with a username and verification code.
 */
package net.melsafen.jhub.service;

import net.melsafen.jhub.DeviceInfo;
import net.melsafen.jhub.json.ReqConsumePurchase;
import net.melsafen.jhub.json.ReqFactor;
import net.melsafen.jhub.json.ReqGeneric;
import net.melsafen.jhub.json.ReqInApp;
import net.melsafen.jhub.json.ReqMtn;
import net.melsafen.jhub.json.ReqPurchases;
import net.melsafen.jhub.json.ReqSkuListDetail;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.json.SonSignIn;
import net.melsafen.jhub.json.SonSignUp;
import net.melsafen.jhub.json.SonSkuDetails;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.URLFactory;

public class JHubService extends JSonService {

    /**
     * Created lazily on the first getInstance call and reused after that; getInstance has no
     * synchronization.
     */
    private static JHubService instance;

    private JHubService() {
    }

    public static JHubService getInstance() {
        if (instance == null)
            instance = new JHubService();
        return instance;
    }

    /**
     * synchronous<br>
     * secured with ticket
     */
    public SonSignUp getAccount(String ticket) {
        ReqGeneric reqGeneric = new ReqGeneric();
        // An empty ReqGeneric is still serialized into the "param" body, so the signature covers
        // that JSON plus the ticket and stan.
        return (SonSignUp) callJSonSyncService(URLFactory.URL_BASE, "ws/account/query",
                reqGeneric, SonSignUp.class, ticket);
    }

    /**
     * synchronous<br>
     */
    public SonSuccess getMSISDN() {
        ReqGeneric reqGeneric = new ReqGeneric();
        // No ticket is sent, so the signature covers only the serialized empty request and the
        // per-call stan.
        return (SonSuccess) callJSonSyncService(URLFactory.URL_BASE, "ws/account/msisdn",
                reqGeneric, SonSuccess.class, null);
    }

    /**
     * synchronous<br>
     * secured with ticket
     */
    public SonFactor makeFactor(String ticket, Long articleId, String itemType, String paymentType,
                                String developerPayload) {
        ReqFactor reqFactor = new ReqFactor();
        reqFactor.setArticleId(articleId);
        reqFactor.setType(itemType);
        reqFactor.setPayment(paymentType);
        reqFactor.setDeveloperPayload(developerPayload);
        // Only the four values set above are sent; any other ReqFactor fields keep their defaults.
        return (SonFactor) callJSonSyncService(URLFactory.URL_BASE, "ws/factor/make", reqFactor,
                SonFactor.class, ticket);
    }

    /**
     * synchronous<br>
     * secured with ticket
     */
    public SonSuccess payByMtn(String ticket, Long factorId, String itemType) {
        ReqFactor reqFactor = new ReqFactor();
        reqFactor.setType(itemType);
        reqFactor.setFactorId(factorId);
        // Unlike makeFactor, this sets factorId and leaves articleId, payment and developerPayload
        // unset.
        return (SonSuccess) callJSonSyncService(URLFactory.URL_BASE, "ws/factor/payByMtn",
                reqFactor, SonSuccess.class, ticket);
    }

    /**
     * synchronous<br>
     */
    public SonContent getInAppContent(String ticket, String sku, String type, String packageName) {
        ReqInApp reqInApp = new ReqInApp();
        reqInApp.setSku(sku);
        reqInApp.setType(type);
        reqInApp.setPackageName(packageName);
        // The ticket is passed here even though the doc comment does not say so. When it is
        // non-blank it is sent as a header, and when it is non-null it is signed.
        return (SonContent) callJSonSyncService(URLFactory.URL_BASE, "ws/inApp2/query", reqInApp,
                SonContent.class, ticket);
    }

    /**
     * synchronous<br>
     */
    public SonSkuDetails getSkuListDetails(String skuList, String type, String packageName) {
        ReqSkuListDetail reqSkuListDetail = new ReqSkuListDetail();
        reqSkuListDetail.setSkuList(skuList);
        reqSkuListDetail.setType(type);
        reqSkuListDetail.setPackageName(packageName);
        // skuList travels as a single string rather than a collection, and the call carries no
        // ticket.
        return (SonSkuDetails) callJSonSyncService(URLFactory.URL_BASE, "ws/inApp2/skuDetails",
                reqSkuListDetail, SonSkuDetails.class, null);
    }

    /**
     * synchronous<br>
     */
    public SonPurchaseList getPurchases(String ticket, String type, String packageName, String continuationToken) {

        ReqPurchases reqPurchases = new ReqPurchases();
        reqPurchases.setType(type);
        reqPurchases.setPackageName(packageName);
        // The token is sent as given. Gson omits null fields by default and the shared builder
        // does not change that, so a null token is left out of the JSON.
        reqPurchases.setContinuationToken(continuationToken);
        return (SonPurchaseList) callJSonSyncService(URLFactory.URL_BASE,
                "ws/inApp2/purchases", reqPurchases, SonPurchaseList.class, ticket);
    }

    /**
     * synchronous<br>
     */
    public SonSuccess consumePurchase(String ticket, String purchaseToken, String packageName) {
        ReqConsumePurchase reqConsumePurchase = new ReqConsumePurchase();
        reqConsumePurchase.setPurchaseToken(purchaseToken);
        reqConsumePurchase.setPackageName(packageName);
        return (SonSuccess) callJSonSyncService(URLFactory.URL_BASE,
                "ws/inApp2/consumePurchase", reqConsumePurchase, SonSuccess.class, ticket);
    }

    /**
     * synchronous<br>
     */
    public SonItem cancelRenewSubscribe(String ticket, String purchaseToken, String packageName) {
        ReqInApp reqInApp = new ReqInApp();
        reqInApp.setPurchaseToken(purchaseToken);
        reqInApp.setPackageName(packageName);
        // Reuses ReqInApp with only purchaseToken and packageName set; its sku and type stay
        // unset.
        return (SonItem) callJSonSyncService(URLFactory.URL_BASE, "ws/inApp2/cancelRenewSubscribe",
                reqInApp, SonItem.class, ticket);
    }

    /**
     * synchronous<br>
     */
    public SonAccount regsign(String mobileNumber) {
        ReqMtn reqMtn = new ReqMtn();
        reqMtn.setMtnNum(mobileNumber);
        // setDeviceInfo runs before the call, so whatever it writes into reqMtn becomes part of
        // the serialized, signed body.
        DeviceInfo.setDeviceInfo(reqMtn);
        return (SonAccount) callJSonSyncService(URLFactory.URL_BASE, "ws/mtn/regsign", reqMtn,
                SonAccount.class, null);
    }

    /**
     * synchronous<br>
     */
    public SonSignIn verifySignInOrSignup(String mobileNumber, String userName, String verifyCode) {
        ReqMtn reqMtn = new ReqMtn();
        reqMtn.setMtnNum(mobileNumber);
        reqMtn.setUsername(userName);
        reqMtn.setMtnCode(verifyCode);
        // As in regsign, the device details are added to the request just before serialization, so
        // they are covered by the signature.
        DeviceInfo.setDeviceInfo(reqMtn);
        return (SonSignIn) callJSonSyncService(URLFactory.URL_BASE, "ws/mtn/verifysign", reqMtn,
                SonSignIn.class, null);
    }
}
