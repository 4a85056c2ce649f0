/*
 * Reflection bridge to a router-manager class of the host application, loaded by name when this
 * wrapper is initialized. getRouterInstance calls that class's static getInstance and wraps the
 * result. The two instance methods then call getPublicPluginRouter and openActivityByJson on the
 * wrapped object. Each Method is cached statically after its first lookup, and every reflection
 * failure is rethrown as RuntimeException.
 */
package app.hook;

import android.content.Context;

import java.lang.reflect.Method;

import org.json.JSONObject;

@ReflectTarget("com.m4399.gamecenter.plugin.main.manager.router.GameCenterRouterManager")
public class GameCenterRouterManagerWrapper {
    public Object wrappedObject;
    public static Class routerManagerClass = null;

    /**
     * Cached Method handles are shared by all wrappers and filled on first use.
     */
    public static Method getInstanceMethod = null;
    public static Method getPublicPluginRouterMethod;
    public static Method openActivityByJsonMethod;

    static {
        try {
            routerManagerClass =  Class.forName("com.m4399.gamecenter.plugin.main.manager.router.GameCenterRouterManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object unwrap(GameCenterRouterManagerWrapper routerManager) {
        if (routerManager == null) {
            return null;
        }
        return routerManager.wrappedObject;
    }


    public static GameCenterRouterManagerWrapper wrap(Object routerManager) {
        GameCenterRouterManagerWrapper routerManagerWrapper = new GameCenterRouterManagerWrapper();
        routerManagerWrapper.wrappedObject = routerManager;
        return routerManagerWrapper;
    }


    /**
     * Every call creates a new wrapper around whatever getInstance returns; wrappers themselves
     * are not cached.
     */
    public static GameCenterRouterManagerWrapper getRouterInstance() {
        try {
            if (getInstanceMethod == null) {
                getInstanceMethod = routerManagerClass.getDeclaredMethod("getInstance");
                getInstanceMethod.setAccessible(true);
            }
            return GameCenterRouterManagerWrapper.wrap(getInstanceMethod.invoke(null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires wrappedObject to be a router-manager instance, normally obtained through
     * getRouterInstance. The returned router is passed back raw, not wrapped.
     */
    public Object getPublicPluginRouter() {
        try {
            if (getPublicPluginRouterMethod == null) {
                getPublicPluginRouterMethod = routerManagerClass.getDeclaredMethod("getPublicPluginRouter");
                getPublicPluginRouterMethod.setAccessible(true);
            }
            return getPublicPluginRouterMethod.invoke(wrappedObject);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The target method is looked up by its exact parameter types, Context and JSONObject. If it
     * returns null, unboxing the Boolean throws NullPointerException inside the try, and that is
     * rethrown as RuntimeException.
     */
    public boolean openActivityByJson(Context context, JSONObject jsonObj) {
        try {
            if (openActivityByJsonMethod == null) {
                openActivityByJsonMethod = routerManagerClass.getDeclaredMethod("openActivityByJson", Context.class, JSONObject.class);
                openActivityByJsonMethod.setAccessible(true);
            }
            return (Boolean) openActivityByJsonMethod.invoke(wrappedObject, context, jsonObj);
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
