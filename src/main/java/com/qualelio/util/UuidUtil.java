package com.qualelio.util;

import java.util.UUID;

/**
 * Random ids: getRandomUuid for device and request ids, uuid for the state of a request.
 */
public class UuidUtil {

    public static String getRandomUuid() {
        return UUID.randomUUID().toString();
    }

    public static String uuid() {
        // The same random UUID with its four dashes removed: 32 hex characters instead of 36.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
