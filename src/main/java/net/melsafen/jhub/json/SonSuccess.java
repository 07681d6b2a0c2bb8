package net.melsafen.jhub.json;

/**
 * The store's reply. errorCode null or 0 means success; errorDetail may explain a failure.
 */
public class SonSuccess {

    private Integer errorCode;
    private String errorDetail;

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

}
