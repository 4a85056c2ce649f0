package app.hook;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.m4399.module_pierce";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.3";
    @Deprecated
    public static final String LIBRARY_PACKAGE_NAME = "com.m4399.module_pierce";
}
