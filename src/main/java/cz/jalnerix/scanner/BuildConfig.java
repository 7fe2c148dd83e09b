package cz.jalnerix.scanner;

/** Build-time constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cz.jalnerix.scanner";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2.0";
    public static final String ALLOWED_HOSTS = "app.loyalty.example";
}
