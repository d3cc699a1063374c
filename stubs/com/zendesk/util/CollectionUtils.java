/*
 * Stand-in for the Zendesk SDK's collection helper (the Zendesk SDK is not served).
 */
package com.zendesk.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {}

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
