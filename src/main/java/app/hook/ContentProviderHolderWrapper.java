/*
 * Wraps a framework ContentProviderHolder object and reads or replaces its info and provider
 * fields through reflection. wrap stores the object in target. Each getter and setter resolves its
 * Field on first use, caches it in a static field shared by the pair, and then reads or writes
 * target. Lookup or access failures surface as RuntimeException.
 */
package app.hook;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

import java.lang.reflect.Field;

@TargetClass("android.app.ContentProviderHolder")
public class ContentProviderHolderWrapper {
    public static Class holderClass;

    static {
        try {
            holderClass = Class.forName("android.app.ContentProviderHolder");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object target;

    /**
     * The methods here touch neither provider nor providerInfo; the accessors go straight to
     * target's fields.
     */
    private IInterface provider;
    public ProviderInfo providerInfo;

    public static Object unwrap(ContentProviderHolderWrapper instance) {
        if (instance == null) {
            return null;
        }

        return instance.target;
    }

    public static ContentProviderHolderWrapper wrap(Object instance) {
        ContentProviderHolderWrapper instance0 = new ContentProviderHolderWrapper();
        instance0.target = instance;
        return instance0;
    }

    public static Field infoField;
    public ProviderInfo getInfo() {
        try {
            if (infoField == null) {
                // Whichever of getInfo or setInfo runs first resolves infoField, and the other
                // reuses it.
                infoField = holderClass.getDeclaredField("info");
                infoField.setAccessible(true);
            }
            // A null target makes this fail, since info is an instance field; the failure is
            // rethrown as a RuntimeException.
            return (ProviderInfo) infoField.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Field providerField;
    public IInterface getProvider() {
        try {
            if (providerField == null) {
                providerField = holderClass.getDeclaredField("provider");
                providerField.setAccessible(true);
            }
            return (IInterface) providerField.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public void setInfo(ProviderInfo value) {
        try {
            if (infoField == null) {
                infoField = holderClass.getDeclaredField("info");
                infoField.setAccessible(true);
            }
            // The value goes through TypeConverter before the write, and Field.set rejects a type
            // that does not match the field.
            infoField.set(target, TypeConverter.convert(value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setProvider(IInterface value) {
        try {
            if (providerField == null) {
                providerField = holderClass.getDeclaredField("provider");
                providerField.setAccessible(true);
            }
            // Applies the same conversion as setInfo, here to the provider interface.
            providerField.set(target, TypeConverter.convert(value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        if (target != null) {
            return target.toString() + super.toString();
        }

        return super.toString();
    }
}
