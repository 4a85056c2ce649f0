/*
 * Reflection wrapper around the platform's hidden activity-client class and its nested
 * controller-singleton class. Each class object is loaded by name in a static initializer. Each
 * accessor looks up its Field or Method on first use, makes it accessible, caches it in a public
 * static slot and reuses it after that. Wrapper instances only hold a raw wrappedObject, converted
 * with wrap and unwrap. Callers can read or replace the static interface singleton, wrap that
 * singleton with the nested wrapper, and then read or replace the known instance stored inside it.
 */
package app.hook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@ReflectTarget("android.app.ActivityClient")
public class ActivityClientWrapper {
    public Object wrappedObject;
    /**
     * Set once by the static initializer. If the class cannot be loaded, the RuntimeException
     * thrown there surfaces as a class-initialization error, so the first use of this wrapper
     * fails.
     */
    public static Class activityClientClass = null;

    public static Object activityClientInstance;

    /**
     * Shared by getInterfaceSingleton and setInterfaceSingleton; whichever runs first fills it.
     */
    public static Field interfaceSingletonField;

    public static Method getInstanceMethod;

    static {
        try {
            activityClientClass =  Class.forName("android.app.ActivityClient");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing a null wrapper returns null instead of throwing, so unwrap can be applied to
     * optional values.
     */
    public static Object unwrap(ActivityClientWrapper activityClient) {
        if (activityClient == null) {
            return null;
        }
        return activityClient.wrappedObject;
    }


    /**
     * No check is made on the argument, so null or an object of any type can be wrapped; errors
     * only show up when a reflective accessor uses it.
     */
    public static ActivityClientWrapper wrap(Object activityClient) {
        ActivityClientWrapper activityClientWrapper = new ActivityClientWrapper();
        activityClientWrapper.wrappedObject = activityClient;
        return activityClientWrapper;
    }


    /**
     * Any reflection failure, such as the field being absent on the running platform, is rethrown
     * unchecked rather than returned as null.
     */
    public static Object getInterfaceSingleton() {
        try {
            if (interfaceSingletonField == null) {
                interfaceSingletonField = activityClientClass.getDeclaredField("INTERFACE_SINGLETON");
                interfaceSingletonField.setAccessible(true);
            }
            // The target is null because the field is static.
            return interfaceSingletonField.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static Object getInstance() {
        try {
            if (getInstanceMethod == null) {
                getInstanceMethod = activityClientClass.getDeclaredMethod("getInstance");
                getInstanceMethod.setAccessible(true);
            }
            // The target is null because getInstance is a static method with no arguments.
            return getInstanceMethod.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the static field, so later calls to getInterfaceSingleton return the new value. The
     * argument first passes through TypeConverter.convert; if the result does not fit the field's
     * type, Field.set throws and the error is rethrown unchecked.
     */
    public static void setInterfaceSingleton(Object singleton) {
        try {
            if (interfaceSingletonField == null) {
                interfaceSingletonField = activityClientClass.getDeclaredField("INTERFACE_SINGLETON");
                interfaceSingletonField.setAccessible(true);
            }
            interfaceSingletonField.set(null, TypeConverter.convert(singleton));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Appends the wrapped object's string directly to the default Object string with no separator,
     * giving for example "Foo" followed by "app.hook.ActivityClientWrapper@" and a hash.
     */
    @Override
    public String toString(){
        if(wrappedObject != null){
            return new StringBuffer().append(wrappedObject.toString())
                    .append(super.toString()).toString();
        }
        return super.toString();
    }

    /**
     * Wraps one controller-singleton object. Its reads and writes act on wrappedObject, so
     * wrappedObject must be set, normally through wrap.
     */
    @ReflectTarget("android.app.ActivityClient$ActivityClientControllerSingleton")
    public static class ActivityClientControllerSingletonWrapper {
        private Object knownInstance;
        public Object wrappedObject;
        public static Class singletonClass = null;

        /**
         * Static, so a single lookup serves every instance of this nested wrapper.
         */
        public static Field mKnownInstanceField;

        static {
            try {
                singletonClass =  Class.forName("android.app.ActivityClient$ActivityClientControllerSingleton");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public static Object unwrap(ActivityClientControllerSingletonWrapper singleton) {
            if (singleton == null) {
                return null;
            }
            return singleton.wrappedObject;
        }


        public static ActivityClientControllerSingletonWrapper wrap(Object singleton) {
            ActivityClientControllerSingletonWrapper singletonWrapper = new ActivityClientControllerSingletonWrapper();
            singletonWrapper.wrappedObject = singleton;
            return singletonWrapper;
        }


        /**
         * Reads the instance field from wrappedObject. If wrappedObject is null, Field.get throws
         * NullPointerException, which is rethrown as RuntimeException.
         */
        public Object getKnownInstance() {
            try {
                if (mKnownInstanceField == null) {
                    mKnownInstanceField = singletonClass.getDeclaredField("mKnownInstance");
                    mKnownInstanceField.setAccessible(true);
                }
                return mKnownInstanceField.get(wrappedObject);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Stores the converted value into this wrapped singleton only; other singleton objects are
         * not affected.
         */
        public void setKnownInstance(Object mknownInstance) {
            try {
                if (mKnownInstanceField == null) {
                    mKnownInstanceField = singletonClass.getDeclaredField("mKnownInstance");
                    mKnownInstanceField.setAccessible(true);
                }
                // The new value passes through TypeConverter.convert before it is stored.
                mKnownInstanceField.set(wrappedObject, TypeConverter.convert(mknownInstance));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String toString() {
            if (wrappedObject != null) {
                return new StringBuffer().append(wrappedObject.toString())
                        .append(super.toString()).toString();
            }
            return super.toString();
        }
    }
}
