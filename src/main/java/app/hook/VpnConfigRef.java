package app.hook;

import java.lang.reflect.Field;
import java.util.List;

@ReflectTarget("com.android.internal.net.VpnConfig")
public class VpnConfigRef {
    public Object target;

    public static Object unwrap(VpnConfigRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.target;
    }

    public static VpnConfigRef wrap(Object target) {
        VpnConfigRef ref = new VpnConfigRef();
        ref.target = target;
        return ref;
    }

    public static Class targetClass;
    public static Field allowedApplicationsField;
    public static Field userField;
    static {
        try {
            targetClass = Class.forName("com.android.internal.net.VpnConfig");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public List<String> allowedAppList;

    public String userName;

    /**
     * Returns the List object held in the field, not a copy. It is null if the field was never
     * set, and it uses a raw type so no element type is checked.
     */
    public List getAllowedApplications() {
        try {
            if (allowedApplicationsField == null) {
                allowedApplicationsField = targetClass.getDeclaredField("allowedApplications");
                allowedApplicationsField.setAccessible(true);
            }
            // Reading an instance field with a null target throws NullPointerException, which is
            // wrapped like every other failure.
            return (List) allowedApplicationsField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Shares the cached Field with setUser, so whichever method runs first performs the lookup.
     */
    public String getUser() {
        try {
            if (userField == null) {
                userField = targetClass.getDeclaredField("user");
                userField.setAccessible(true);
            }
            return (String) userField.get(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The value goes through ReflectUtils.unwrap before it is stored. A wrong type makes Field.set
     * throw IllegalArgumentException.
     */
    public void setAllowedApplications(List val) {
        try {
            if (allowedApplicationsField == null) {
                allowedApplicationsField = targetClass.getDeclaredField("allowedApplications");
                allowedApplicationsField.setAccessible(true);
            }
            allowedApplicationsField.set(target, ReflectUtils.unwrap(val));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setUser(String val) {
        try {
            if (userField == null) {
                userField = targetClass.getDeclaredField("user");
                userField.setAccessible(true);
            }
            userField.set(target, ReflectUtils.unwrap(val));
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
