/*
 * Reflection wrapper for the platform SharedLibraryInfo. It reads and writes the hidden path field
 * of a wrapped instance through a Field that is looked up by name on first use and cached
 * statically. wrap and unwrap convert between raw objects and wrappers, and reflection failures
 * are rethrown as RuntimeException.
 */
package app.hook;

import java.lang.reflect.Field;

@ReflectTarget("android.content.pm.SharedLibraryInfo")
public class SharedLibraryInfoWrapper {
    public Object wrappedObject;
    public static Class sharedLibraryInfoClass = null;

    /**
     * Shared by getPath and setPath; whichever runs first fills it.
     */
    public static Field mPathField;

    private String path;

    static {
        try {
            sharedLibraryInfoClass =  Class.forName("android.content.pm.SharedLibraryInfo");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing a null wrapper returns null.
     */
    public static Object unwrap(SharedLibraryInfoWrapper sharedLibraryInfo) {
        if (sharedLibraryInfo == null) {
            return null;
        }
        return sharedLibraryInfo.wrappedObject;
    }


    public static SharedLibraryInfoWrapper wrap(Object sharedLibraryInfo) {
        SharedLibraryInfoWrapper  sharedLibraryInfoWrapper = new SharedLibraryInfoWrapper();
        sharedLibraryInfoWrapper.wrappedObject = sharedLibraryInfo;
        return sharedLibraryInfoWrapper;
    }


    /**
     * Reads from wrappedObject, so a wrapper around null fails with a rethrown
     * NullPointerException. The cast expects a String.
     */
    public String getPath() {
        try {
            if (mPathField == null) {
                mPathField = sharedLibraryInfoClass.getDeclaredField("mPath");
                mPathField.setAccessible(true);
            }
            return (String) mPathField.get(wrappedObject);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes only to this wrapped instance; the value passes through TypeConverter.convert first.
     */
    public void setPath(String path) {
        try {
            if (mPathField == null) {
                mPathField = sharedLibraryInfoClass.getDeclaredField("mPath");
                mPathField.setAccessible(true);
            }
            mPathField.set(wrappedObject, TypeConverter.convert(path));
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
