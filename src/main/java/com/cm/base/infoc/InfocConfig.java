package com.cm.base.infoc;

/** The report server's URL, set by the app; reporting is on once it is set. */
public final class InfocConfig {
    private static volatile String serverUrl;

    public static void setServerUrl(final String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static boolean isEnabled() {
        return serverUrl != null;
    }
}
