package com.calroro.printservice;

public class BaseUrl {

    protected static final String HTTP_PROTOCOL = "http://";
    protected static final String HTTPS_PROTOCOL = "https://";
    protected static final String DEFAULT_PROTOCOL = HTTPS_PROTOCOL;

    public static String verify(String baseUrl) {
        String verified = baseUrl.trim();
        String lowerCase = verified.toLowerCase();
        if (!verified.isEmpty() && !lowerCase.startsWith(HTTP_PROTOCOL) && !lowerCase.startsWith(HTTPS_PROTOCOL)) {
            verified = DEFAULT_PROTOCOL + verified;
        }
        return verified;
    }
}
