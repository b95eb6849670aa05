package com.calroro.printservice;

/**
 * Passes Mobile Print Server related info
 */
public class MobilePrintServerInfo {
    /**
     * Plain holder; both fields are public and mutable.
     */
    public MobilePrintServerInfo(String baseUrl, String newApiUrl) {
        this.baseUrl = baseUrl;
        this.newApiUrl = newApiUrl;
    }
    public String baseUrl;
    public String newApiUrl;
}
