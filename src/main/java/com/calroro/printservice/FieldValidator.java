package com.calroro.printservice;

import java.util.regex.Pattern;

/**
 * Checks the text typed into the settings and sign-in screens.
 */
public class FieldValidator {

    /**
     * http or https, a host name or IPv4 address, and an optional port.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "^https?://[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*(:[0-9]{1,5})?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * name@domain, with no spaces and a single @.
     */
    private static final Pattern UPN_PATTERN = Pattern.compile("^[^@\\s]+@[a-z0-9-]+(\\.[a-z0-9-]+)*$",
            Pattern.CASE_INSENSITIVE);

    public static boolean isUrl(String text) {
        return URL_PATTERN.matcher(text).matches();
    }

    public static boolean isUpn(String text) {
        return UPN_PATTERN.matcher(text).matches();
    }

    public static boolean isPassword(String text) {
        return !text.isEmpty();
    }
}
