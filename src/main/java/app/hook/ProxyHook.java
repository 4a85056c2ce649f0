package app.hook;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands a java.lang.reflect.Proxy in front of an object, over all of its interfaces. While the
 * hook is enabled, a call whose method name has a hook in the map goes through that hook; every
 * other call, and every call while disabled, reaches the object unchanged.
 */
public abstract class ProxyHook implements HookController, InvocationHandler {
    /** Method names that never go through a hook. */
    public static final Set<String> ignoredMethods = Collections.synchronizedSet(new HashSet<>());

    protected final Context hostContext;
    protected boolean isEnabled;
    private Object target;
    private Object proxy;
    private final Map<String, BaseHook> hooks = new ConcurrentHashMap<>();
    private final List<MethodHookBase> groups = new ArrayList<>();

    public ProxyHook(Context hostContext) {
        this.hostContext = hostContext;
    }

    public Context getContext() {
        return hostContext;
    }

    public Context getHostContext() {
        return hostContext;
    }

    /** Puts the proxy in front of target; the hooks of the groups added so far are installed again. */
    public void attach(Object target) {
        this.target = target;
        if (target == null) {
            proxy = null;
            return;
        }
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Collections.addAll(interfaces, c.getInterfaces());
        }
        proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]), this);
        installHooks();
    }

    public void installHooks() {
        synchronized (groups) {
            for (MethodHookBase group : groups) {
                install(group);
            }
        }
    }

    /** A group's hooks join the map; of two hooks of one name, the later group's stays. */
    private void install(MethodHookBase group) {
        group.registerHooks(group.hooks);
        hooks.putAll(group.hooks);
    }

    public void addHook(MethodHookBase group) {
        synchronized (groups) {
            groups.add(group);
        }
        install(group);
    }

    /** Puts one hook in place of the one registered under its method name. */
    public void addHook(BaseHook hook) {
        hooks.put(hook.getHookName(), hook);
    }

    public BaseHook findHook(String methodName) {
        return hooks.get(methodName);
    }

    public void addHooks(MethodHookBase group) {
        addHook(group);
    }

    public void addInstaller(MethodHookBase group) {
        addHook(group);
    }

    public Object getTarget() {
        return target;
    }

    public Object getProxy() {
        return proxy;
    }

    public Object build() {
        return proxy;
    }

    public Map<String, BaseHook> getHooks() {
        return hooks;
    }

    @Override
    public void reset() {
    }

    @Override
    public void setEnabled(boolean enable) {
        isEnabled = enable;
    }

    @Override
    public void switchHook(boolean enable, boolean reinstallHook) {
        if (reinstallHook) {
            reset();
        }
        setEnabled(enable);
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        BaseHook hook = null;
        if (isEnabled && !ignoredMethods.contains(method.getName())) {
            hook = hooks.get(method.getName());
            if (hook == null) {
                hook = hooks.get(DefaultInnerHook.DEFAULT);
            }
        }
        try {
            if (hook == null || !hook.isEnabled()) {
                return method.invoke(target, args);
            }
            Object result = null;
            if (hook.beforeHook(target, method, args)) {
                result = hook.invokeHook(target, method, args);
            }
            return hook.afterHook(target, method, args, result);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
