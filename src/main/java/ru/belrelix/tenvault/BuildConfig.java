package ru.belrelix.tenvault;

/**
 * Automatic build config for AGP.
 */
@SuppressWarnings("nls")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.belrelix.tenvault";
    public static final String BUILD_TYPE = "release";
    public static final boolean FORCE_EN = false;
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "0.1.14";
}
