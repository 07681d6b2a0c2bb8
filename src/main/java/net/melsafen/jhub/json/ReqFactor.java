/*
 * Request body for a factor, filled only through setters and never read back in this class.
 */
package net.melsafen.jhub.json;

public class ReqFactor {

    /**
     * Both ids are boxed Longs, so an id left unset stays null instead of becoming 0.
     */
    private Long articleId;
    private String type;
    private String payment;
    private String developerPayload;
    private Long factorId;

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setFactorId(Long factorId) {
        this.factorId = factorId;
    }

}
