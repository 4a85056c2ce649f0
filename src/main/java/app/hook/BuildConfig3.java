/*
 * Holds compile-time build constants for a release build of the library: debug is off, there is no
 * flavor, and version code 347 is named 1.6.347.
 */
package app.hook;

public final class BuildConfig3 {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.example.gamebox.nativelib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 347;
    public static final String VERSION_NAME = "1.6.347";
    public static final String LIBRARY_PACKAGE_NAME = "com.example.gamebox.nativelib";
}
