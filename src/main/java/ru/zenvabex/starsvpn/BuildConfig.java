package ru.zenvabex.starsvpn;

/**
 * Build-time app metadata.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "ru.zenvabex.starsvpn";

    public static final String BUILD_TYPE = "debug";

    public static final String VERSION_NAME = "0.1.13";

    public static final int VERSION_CODE = 14;

    public static final String API_BASE_URL = "https://vpn-api.example";
}
