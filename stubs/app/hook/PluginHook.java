package app.hook;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SDK's native hook engine, a JNI library that the JVM can't load and that no
 * package serves. It does no native hooking: it keeps what the Java side hands it (the binder
 * listener, the path redirects, the process checked) so that the runtime's calls run through.
 */
public final class PluginHook {
    public static final PluginHook instance = new PluginHook();

    private static BinderCallback listener;

    private final Map<String, String> redirects = new LinkedHashMap<>();

    private PluginHook() {
    }

    public static PluginHook getInstance() {
        return instance;
    }

    /** The listener that the native getContextObject hook would ask for the service manager. */
    public static void setListener(BinderCallback callback) {
        listener = callback;
    }

    public static void clearResolver() {
        listener = null;
    }

    /** Loading the engine, hooking getContextObject, checking the process: native work only. */
    public void initialize(Context context) {
    }

    public void installBinderHook() {
    }

    public void checkProcess(String packageName) {
    }

    /** The native workaround for a reinforced APK; nothing to do without the engine. */
    public void callNativeHook(String reinforceType, String apkDir, String dataDir) {
    }

    /** Where an access to path goes: under the longest redirected prefix, to that prefix's target. */
    public String redirectedPath(String path) {
        String from = null;
        for (String prefix : redirects.keySet()) {
            if ((path.equals(prefix) || path.startsWith(prefix + "/")) && (from == null || prefix.length() > from.length())) {
                from = prefix;
            }
        }
        return from == null ? path : redirects.get(from) + path.substring(from.length());
    }

    /** Records that file accesses under from go to to. */
    public void test(String from, String to, boolean enable) {
        if (enable) {
            redirects.put(from, to);
        } else {
            redirects.remove(from);
        }
    }
}
