package app.hook;

import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The static Field and Method handles are shared by every wrapper. Only target differs between
 * instances. Every instance accessor needs a non-null target, or the reflective call throws
 * NullPointerException, wrapped in RuntimeException.
 */
@ReflectTarget("android.app.LoadedApk")
public class LoadedApkRef {
    public Object target;

    public static Object unwrap(LoadedApkRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static LoadedApkRef wrap(Object target) {
        LoadedApkRef ref = new LoadedApkRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    private ApplicationInfo applicationInfo;
    public static Field mReceiversField;
    public static Field mServicesField;
    public static Field mAppComponentFactoryField;
    public Map<Context, Map<ServiceConnection, Object>> serviceMap;
    private ClassLoader classLoader;
    public Map<Context, Map<BroadcastReceiver, Object>> receiverMap;
    public static Method getClassLoaderMethod;
    public static Field mClassLoaderField;
    private AppComponentFactory appComponentFactory;
    private Resources resources;
    public File dataDirFile;
    public static Field mCredentialProtectedDataDirFileField;
    public static Field mSplitResDirsField;
    private String[] splitResDirs;
    public static Method makeApplicationMethod;
    public static Field mApplicationInfoField;
    public static Field mResourcesField;
    public static Method setApplicationInfoMethod;
    static {
        try {
            targetClass = Class.forName("android.app.LoadedApk");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Invokes LoadedApk's own getClassLoader logic. Contrast getCachedClassLoader, which reads
     * mClassLoader as it stands and may return null.
     */
    public ClassLoader getClassLoader() {
        try {
            if (getClassLoaderMethod == null) {
                getClassLoaderMethod = targetClass.getDeclaredMethod("getClassLoader");
                getClassLoaderMethod.setAccessible(true);
            }
            return (ClassLoader) getClassLoaderMethod.invoke(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * AppComponentFactory is a platform class that exists only from API 28.
     */
    public AppComponentFactory getAppComponentFactory() {
        try {
            if (mAppComponentFactoryField == null) {
                mAppComponentFactoryField = targetClass.getDeclaredField("mAppComponentFactory");
                mAppComponentFactoryField.setAccessible(true);
            }
            return (AppComponentFactory) mAppComponentFactoryField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public ApplicationInfo getApplicationInfo() {
        try {
            if (mApplicationInfoField == null) {
                mApplicationInfoField = targetClass.getDeclaredField("mApplicationInfo");
                mApplicationInfoField.setAccessible(true);
            }
            return (ApplicationInfo) mApplicationInfoField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A plain field read, so no code in LoadedApk runs. The result can differ from getClassLoader.
     */
    public ClassLoader getCachedClassLoader() {
        try {
            if (mClassLoaderField == null) {
                mClassLoaderField = targetClass.getDeclaredField("mClassLoader");
                mClassLoaderField.setAccessible(true);
            }
            return (ClassLoader) mClassLoaderField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public File getCredentialProtectedDataDirFile() {
        try {
            if (mCredentialProtectedDataDirFileField == null) {
                mCredentialProtectedDataDirFileField = targetClass.getDeclaredField("mCredentialProtectedDataDirFile");
                mCredentialProtectedDataDirFileField.setAccessible(true);
            }
            return (File) mCredentialProtectedDataDirFileField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the map held in the field, not a copy. Edits change the registered receivers of the
     * wrapped object.
     */
    public Map getReceivers() {
        try {
            if (mReceiversField == null) {
                mReceiversField = targetClass.getDeclaredField("mReceivers");
                mReceiversField.setAccessible(true);
            }
            return (Map) mReceiversField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Resources getResources() {
        try {
            if (mResourcesField == null) {
                mResourcesField = targetClass.getDeclaredField("mResources");
                mResourcesField.setAccessible(true);
            }
            return (Resources) mResourcesField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the live map, as getReceivers does. It is keyed by Context, and each value maps a
     * connection to an untyped entry.
     */
    public Map getServices() {
        try {
            if (mServicesField == null) {
                mServicesField = targetClass.getDeclaredField("mServices");
                mServicesField.setAccessible(true);
            }
            return (Map) mServicesField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the array stored in the field, not a copy. The result may be null.
     */
    public String[] getSplitResDirs() {
        try {
            if (mSplitResDirsField == null) {
                mSplitResDirsField = targetClass.getDeclaredField("mSplitResDirs");
                mSplitResDirsField.setAccessible(true);
            }
            return (String[]) mSplitResDirsField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Matches only the (boolean, Instrumentation) overload. The primitive is boxed for invoke. The
     * cast fails, wrapped, if the call does not return an Application.
     */
    public Application makeApplication(boolean forceDefaultAppClass, Instrumentation instrumentation) {
        try {
            if (makeApplicationMethod == null) {
                makeApplicationMethod = targetClass.getDeclaredMethod("makeApplication", boolean.class, Instrumentation.class);
                makeApplicationMethod.setAccessible(true);
            }
            return (Application) makeApplicationMethod.invoke(target, forceDefaultAppClass, instrumentation);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calls LoadedApk's setApplicationInfo method, so its side effects run. setApplicationInfo
     * below only overwrites the field and runs none of them.
     */
    public void invokeSetApplicationInfo(ApplicationInfo applicationInfo) {
        try {
            if (setApplicationInfoMethod == null) {
                setApplicationInfoMethod = targetClass.getDeclaredMethod("setApplicationInfo", ApplicationInfo.class);
                setApplicationInfoMethod.setAccessible(true);
            }
            setApplicationInfoMethod.invoke(target, applicationInfo);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the field directly and shares the cached Field with the getter.
     */
    public void setAppComponentFactory(AppComponentFactory val) {
        try {
            if (mAppComponentFactoryField == null) {
                mAppComponentFactoryField = targetClass.getDeclaredField("mAppComponentFactory");
                mAppComponentFactoryField.setAccessible(true);
            }
            mAppComponentFactoryField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A raw field write. Nothing derived from the old ApplicationInfo is updated; use
     * invokeSetApplicationInfo for that.
     */
    public void setApplicationInfo(ApplicationInfo val) {
        try {
            if (mApplicationInfoField == null) {
                mApplicationInfoField = targetClass.getDeclaredField("mApplicationInfo");
                mApplicationInfoField.setAccessible(true);
            }
            mApplicationInfoField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes mClassLoader only, which changes what getCachedClassLoader returns. What
     * getClassLoader returns afterwards depends on LoadedApk's own logic.
     */
    public void setClassLoader(ClassLoader val) {
        try {
            if (mClassLoaderField == null) {
                mClassLoaderField = targetClass.getDeclaredField("mClassLoader");
                mClassLoaderField.setAccessible(true);
            }
            mClassLoaderField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setCredentialProtectedDataDirFile(File val) {
        try {
            if (mCredentialProtectedDataDirFileField == null) {
                mCredentialProtectedDataDirFileField = targetClass.getDeclaredField("mCredentialProtectedDataDirFile");
                mCredentialProtectedDataDirFileField.setAccessible(true);
            }
            mCredentialProtectedDataDirFileField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Replaces the whole map. Receivers recorded only in the old map are dropped from this object.
     */
    public void setReceivers(Map val) {
        try {
            if (mReceiversField == null) {
                mReceiversField = targetClass.getDeclaredField("mReceivers");
                mReceiversField.setAccessible(true);
            }
            mReceiversField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setResources(Resources val) {
        try {
            if (mResourcesField == null) {
                mResourcesField = targetClass.getDeclaredField("mResources");
                mResourcesField.setAccessible(true);
            }
            mResourcesField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Replaces the whole services map, as setReceivers does for receivers.
     */
    public void setServices(Map val) {
        try {
            if (mServicesField == null) {
                mServicesField = targetClass.getDeclaredField("mServices");
                mServicesField.setAccessible(true);
            }
            mServicesField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The array is stored as passed, with no copy made.
     */
    public void setSplitResDirs(String[] val) {
        try {
            if (mSplitResDirsField == null) {
                mSplitResDirsField = targetClass.getDeclaredField("mSplitResDirs");
                mSplitResDirsField.setAccessible(true);
            }
            mSplitResDirsField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        if (target != null) {
            return new StringBuffer().append(target.toString()).append(super.toString()).toString();
        } else {
            return super.toString();
        }
    }

}
