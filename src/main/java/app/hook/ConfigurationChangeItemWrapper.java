/*
 * Wraps a framework ConfigurationChangeItem object so it can be carried as a typed handle; wrap
 * stores it in target, and unwrap returns it, or null for a null wrapper. No members of the item
 * are reached here.
 */
package app.hook;

@TargetClass("android.app.servertransaction.ConfigurationChangeItem")
public class ConfigurationChangeItemWrapper {
    public static Class itemClass;

    static {
        try {
            itemClass = Class.forName("android.app.servertransaction.ConfigurationChangeItem");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolved a second time through ClassLoaderUtil, separately from itemClass, during static
     * initialization.
     */
    @CompatCheck
    public static Class<?> loadedItemClass = ClassLoaderUtil.loadClass("android.app.servertransaction.ConfigurationChangeItem");

    public Object target;

    public static Object unwrap(ConfigurationChangeItemWrapper instance) {
        if (instance == null) {
            return null;
        }

        return instance.target;
    }

    public static ConfigurationChangeItemWrapper wrap(Object instance) {
        ConfigurationChangeItemWrapper instance0 = new ConfigurationChangeItemWrapper();
        instance0.target = instance;
        return instance0;
    }

    @Override
    public String toString() {
        if (target != null) {
            return target.toString() + super.toString();
        }

        return super.toString();
    }
}
