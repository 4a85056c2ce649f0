/*
 * Reflection wrapper for the platform's permission-manager class. It exposes only
 * getSplitPermissions, which is invoked on the wrapped instance through a Method that is looked up
 * once and cached statically. wrap and unwrap convert between raw objects and wrappers, and lookup
 * or call failures are rethrown as RuntimeException.
 */
package app.hook;

import java.lang.reflect.Method;
import java.util.List;

@ReflectTarget("android.permission.PermissionManager")
public class PermissionManagerWrapper {
    public Object wrappedObject;
    public static Class permissionManagerClass = null;

    public static Method getSplitPermissionsMethod;

    static {
        try {
            permissionManagerClass =  Class.forName("android.permission.PermissionManager");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object unwrap(PermissionManagerWrapper permissionManager) {
        if (permissionManager == null) {
            return null;
        }
        return permissionManager.wrappedObject;
    }


    public static PermissionManagerWrapper wrap(Object permissionManager) {
        PermissionManagerWrapper permissionManagerWrapper = new PermissionManagerWrapper();
        permissionManagerWrapper.wrappedObject = permissionManager;
        return permissionManagerWrapper;
    }


    /**
     * wrappedObject must hold a permission-manager instance, because the method is invoked on it;
     * a null target makes invoke throw, and that error is rethrown. The elements come back as raw
     * platform objects under an unchecked cast.
     */
    public List<Object> getSplitPermissions() {
        try {
            if (getSplitPermissionsMethod == null) {
                getSplitPermissionsMethod = permissionManagerClass.getDeclaredMethod("getSplitPermissions");
                getSplitPermissionsMethod.setAccessible(true);
            }

            return (List<Object>) getSplitPermissionsMethod.invoke(wrappedObject);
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
