package net.melsafen.jhub.jstore.service;

public class URLFactory {

    /**
     * The store's base URL, ending in "/"; every call appends its "ws/..." path. An app points it
     * at its store server before the first call.
     */
    public static String URL_BASE = "http://localhost/";

}
