/*
 * Reflection wrapper for the platform StorageManager's static sStorageManager field. The static
 * getter returns the current value and the static setter replaces it process-wide for this class.
 * Both share a Field that is looked up on first use and cached. wrap and unwrap are the same thin
 * conversion used by the other wrappers, and failures are rethrown as RuntimeException.
 */
package app.hook;

import java.lang.reflect.Field;

@ReflectTarget("android.os.storage.StorageManager")
public class StorageManagerWrapper {
    public Object wrappedObject;
    public static Class storageManagerClass = null;

    /**
     * Shared by the getter and setter; filled on first use.
     */
    public static Field sStorageManagerField;

    public static Object storageManagerInstance;

    static {
        try {
            storageManagerClass =  Class.forName("android.os.storage.StorageManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object unwrap(StorageManagerWrapper storageManager) {
        if (storageManager == null) {
            return null;
        }
        return storageManager.wrappedObject;
    }


    public static StorageManagerWrapper wrap(Object storageManager) {
        StorageManagerWrapper storageManagerWrapper = new StorageManagerWrapper();
        storageManagerWrapper.wrappedObject = storageManager;
        return storageManagerWrapper;
    }


    /**
     * Reads the static field with a null target and returns it raw. The value may be null if the
     * platform has not set it yet.
     */
    public static Object getStorageManagerInstance() {
        try {
            if (sStorageManagerField == null) {
                sStorageManagerField = storageManagerClass.getDeclaredField("sStorageManager");
                sStorageManagerField.setAccessible(true);
            }
            return sStorageManagerField.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the static field, so later reads through getStorageManagerInstance see the new
     * object. The argument passes through TypeConverter.convert first, and a type mismatch in
     * Field.set is rethrown unchecked.
     */
    public static void setStorageManager(Object storageManager) {
        try {
            if (sStorageManagerField == null) {
                sStorageManagerField = storageManagerClass.getDeclaredField("sStorageManager");
                sStorageManagerField.setAccessible(true);
            }
            sStorageManagerField.set(null, TypeConverter.convert(storageManager));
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
