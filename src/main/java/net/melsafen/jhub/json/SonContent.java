/*
 * A store reply describing one in-app item; every field is boxed, so a value the reply lacks reads
 * as null.
 */
package net.melsafen.jhub.json;

/**
 * An in-app item; price is in rial.
 */
public class SonContent extends SonSuccess {

    private Long articleId;
    private String title;
    private Long price;

    public Long getArticleId() {
        return articleId;
    }

    public String getTitle() {
        return title;
    }

    public Long getPrice() {
        return price;
    }

}
