/*
 * Reflection wrapper for a plugin-launcher class loaded by name in the static initializer. Its
 * only operation, getPluginPackage, is static: it calls the target's static method of the same
 * name and does not use any wrapped instance. The Method is looked up on first use and cached, and
 * failures are rethrown unchecked.
 */
package app.hook;

import java.lang.reflect.Method;

@ReflectTarget("com.m4399.plugin.PluginLauncher")
public class PluginLauncherWrapper {
    public Object wrappedObject;
    public static Class pluginLauncherClass = null;

    public static Method getPluginPackageMethod;

    static {
        try {
            pluginLauncherClass =  Class.forName("com.m4399.plugin.PluginLauncher");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object unwrap(PluginLauncherWrapper pluginLauncher) {
        if (pluginLauncher == null) {
            return null;
        }
        return pluginLauncher.wrappedObject;
    }


    public static PluginLauncherWrapper wrap(Object pluginLauncher) {
        PluginLauncherWrapper pluginLauncherWrapper = new PluginLauncherWrapper();
        pluginLauncherWrapper.wrappedObject = pluginLauncher;
        return pluginLauncherWrapper;
    }


    /**
     * The target method is looked up with exactly one String parameter and invoked with a null
     * receiver, because it is static. The result is returned raw, without wrapping.
     */
    public static Object getPluginPackage(String packageName) {
        try {
            if (getPluginPackageMethod == null) {
                getPluginPackageMethod = pluginLauncherClass.getDeclaredMethod("getPluginPackage", String.class);
                getPluginPackageMethod.setAccessible(true);
            }

            return getPluginPackageMethod.invoke(null, packageName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends the wrapped object's string directly to the default Object string.
     */
    @Override
    public String toString(){
        if(wrappedObject != null){
            return new StringBuffer().append(wrappedObject.toString())
                    .append(super.toString()).toString();
        }
        return super.toString();
    }
}
