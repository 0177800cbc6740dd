/*
 * Returns a new random UUID string on each call.
 */
package com.cm.base.infoc.util;

import java.util.UUID;

public final class SessionIdUtil {
    public static String newSessionId() {
        return UUID.randomUUID().toString();
    }
}
