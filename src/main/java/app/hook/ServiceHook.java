package app.hook;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Hooks one system service: reset takes the service's binder from ServiceManager, puts the proxy
 * in front of its interface, and puts a binder that answers that proxy into ServiceManager's
 * cache, so that the framework's managers created after it call through the hooks.
 */
public class ServiceHook extends ProxyHook {
    protected final String interfaceName;
    protected final String name;
    /** The service's real interface. */
    protected Object service;
    /** The binder that stands in the cache for the real one. */
    protected ProxyServiceHook proxy;

    public ServiceHook(String interfaceName, String name, Context hostContext) {
        super(hostContext);
        this.interfaceName = interfaceName;
        this.name = name;
    }

    @Override
    public void reset() {
        proxy = install(this, interfaceName, name);
        if (proxy != null) {
            service = getTarget();
            isEnabled = true;
        }
    }

    /** The hooked interface, which the framework's managers are given in place of the service. */
    public Object getProxyService() {
        return getProxy();
    }

    public ProxyServiceHook getStub() {
        return proxy;
    }

    protected Object asInterface(String serviceClassName, IBinder binder) throws Exception {
        return stubAsInterface(serviceClassName, binder);
    }

    static Object stubAsInterface(String serviceClassName, IBinder binder) throws Exception {
        Class<?> stub = Class.forName(serviceClassName + "$Stub");
        return stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    /**
     * Binds hook to the service registered under name; null when the device has no such service
     * or its interface can't be had.
     */
    static ProxyServiceHook install(ProxyHook hook, String interfaceName, String name) {
        IBinder binder = ServiceManagerRef.getService(name);
        if (binder == null) {
            PluginLogger.INSTANCE.print("service " + name + " not found");
            return null;
        }
        try {
            Object service = hook instanceof ServiceHook
                    ? ((ServiceHook) hook).asInterface(interfaceName, binder)
                    : stubAsInterface(interfaceName, binder);
            hook.attach(service);
        } catch (Exception e) {
            PluginLogger.INSTANCE.warnPlain("hook " + name + " failed: " + e);
            return null;
        }
        ProxyServiceHook stub = new ProxyServiceHook(hook.getProxy(), binder, name);
        stub.reset();
        return stub;
    }

    /**
     * A binder that passes every call on to the real one, except queryLocalInterface, which
     * answers the hooked interface.
     */
    public static class ProxyServiceHook {
        private final Object service;
        private final IBinder binder;
        private final String name;
        private final IBinder proxy;

        public ProxyServiceHook(Object service, IBinder binder, String name) {
            this.service = service;
            this.binder = binder;
            this.name = name;
            this.proxy = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                    (p, method, args) -> {
                        if ("queryLocalInterface".equals(method.getName())) {
                            return this.service;
                        }
                        try {
                            return method.invoke(this.binder, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    });
        }

        public IBinder getProxy() {
            return proxy;
        }

        /** Puts the binder into ServiceManager's cache under the service's name. */
        @SuppressWarnings("unchecked")
        public void reset() {
            Map<String, IBinder> cache = ServiceManagerRef.getCache();
            if (cache != null) {
                cache.put(name, proxy);
            }
        }
    }
}
