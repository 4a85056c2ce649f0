/*
 * Reflection accessors for hidden fields of the platform ApplicationInfo. All getters and setters
 * act on wrappedObject and use the same lazy scheme: the Field is looked up by name on first use,
 * made accessible and cached statically. The code uses two error policies. The data-directory
 * fields, sharedLibraryInfos and networkSecurityConfigRes print the stack trace and fall back:
 * getters return null or 0, and setters leave the field unchanged. primaryCpuAbi and the two scan
 * directories rethrow failures as RuntimeException. The annotated public fields are ordinary
 * wrapper fields; none of the shown methods read or write them.
 */
package app.hook;

import android.content.pm.SharedLibraryInfo;

import java.lang.reflect.Field;
import java.util.List;

@ReflectTarget("android.content.pm.ApplicationInfo")
public class ApplicationInfoWrapper {

    public String packageName;
    public String processName;
    public String dataDir;

    @ReflectField
    public String sourceDir;
    @ReflectField
    public String publicSourceDir;
    @ReflectField
    public String nativeLibraryDir;
    @ReflectField
    public String className;
    @ReflectField
    private List<SharedLibraryInfo> sharedLibraryInfos;
    @ReflectField
    private int networkSecurityConfigRes;

    /**
     * Loaded in the static initializer; if loading fails, class initialization fails and the
     * wrapper cannot be used.
     */
    public static Class applicationInfoClass = null;

    public Object wrappedObject;

    /**
     * Each cached Field from here down is shared by one getter and its setter, filled by whichever
     * runs first, and reused for every wrapped object.
     */
    public static Field scanPublicSourceDirField;

    public static Field scanSourceDirField;

    public static Field primaryCpuAbiField;

    public static Field deviceProtectedDataDirField;

    public static Field deviceEncryptedDataDirField;

    public static Field credentialProtectedDataDirField;

    public static Field credentialEncryptedDataDirField;

    public static Field sharedLibraryInfosField;

    public static Field networkSecurityConfigResField;

    static {
        try {
            applicationInfoClass =  Class.forName("android.content.pm.ApplicationInfo");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing a null wrapper returns null.
     */
    public static Object unwrap(ApplicationInfoWrapper applicationInfo) {
        if (applicationInfo ==  null) {
            return null;
        }
        return applicationInfo.wrappedObject;
    }


    /**
     * No type check: any object can be wrapped, and a wrong type only fails later in Field.get or
     * Field.set.
     */
    public static ApplicationInfoWrapper wrap(Object applicationInfo) {
        ApplicationInfoWrapper applicationInfoWrapper = new ApplicationInfoWrapper();
        applicationInfoWrapper.wrappedObject = applicationInfo;
        return applicationInfoWrapper;
    }


    /**
     * Returns null both when the field holds null and when the lookup or read fails, for example
     * when the field does not exist on the running platform. Callers cannot tell these two cases
     * apart.
     */
    public String getCredentialEncryptedDataDir() {
        try {
            if (credentialEncryptedDataDirField == null) {
                credentialEncryptedDataDirField = applicationInfoClass.getDeclaredField("credentialEncryptedDataDir");
                credentialEncryptedDataDirField.setAccessible(true);
            }
            // Because of the cast, a non-String value would throw ClassCastException, which the
            // catch below also turns into a null result.
            return (String) credentialEncryptedDataDirField.get(wrappedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same fallback as the getter above: a failure prints the stack trace and returns null.
     */
    public String getCredentialProtectedDataDir() {
        try {
            if (credentialProtectedDataDirField == null) {
                credentialProtectedDataDirField = applicationInfoClass.getDeclaredField("credentialProtectedDataDir");
                credentialProtectedDataDirField.setAccessible(true);
            }
            return (String) credentialProtectedDataDirField.get(wrappedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the field is absent or the read fails, as well as when the field is null.
     */
    public String getDeviceEncryptedDataDir() {
        try {
            if (deviceEncryptedDataDirField == null) {
                deviceEncryptedDataDirField = applicationInfoClass.getDeclaredField("deviceEncryptedDataDir");
                deviceEncryptedDataDirField.setAccessible(true);
            }
            return (String) deviceEncryptedDataDirField.get(wrappedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same null-on-failure behaviour as the other data-directory getters.
     */
    public String getDeviceProtectedDataDir() {
        try {
            if (deviceProtectedDataDirField == null) {
                deviceProtectedDataDirField = applicationInfoClass.getDeclaredField("deviceProtectedDataDir");
                deviceProtectedDataDirField.setAccessible(true);
            }
            return (String) deviceProtectedDataDirField.get(wrappedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Field.get boxes the int field into an Integer, and the cast unboxes it. On failure this
     * returns 0, which cannot be told apart from a stored value of 0.
     */
    public int getNetworkSecurityConfigRes() {
        try {
            if (networkSecurityConfigResField == null) {
                networkSecurityConfigResField = applicationInfoClass.getDeclaredField("networkSecurityConfigRes");
                networkSecurityConfigResField.setAccessible(true);
            }
            return (Integer) networkSecurityConfigResField.get(wrappedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unlike the data-directory getters, failures here are rethrown as RuntimeException, so a
     * missing field stops the caller.
     */
    public String getPrimaryCpuAbi() {
        try {
            if (primaryCpuAbiField == null) {
                primaryCpuAbiField = applicationInfoClass.getDeclaredField("primaryCpuAbi");
                primaryCpuAbiField.setAccessible(true);
            }
            return  (String) primaryCpuAbiField.get(wrappedObject);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures are rethrown unchecked, the same as getPrimaryCpuAbi.
     */
    public String getScanPublicSourceDir() {
        try {
            if (scanPublicSourceDirField == null) {
                scanPublicSourceDirField = applicationInfoClass.getDeclaredField("scanPublicSourceDir");
                scanPublicSourceDirField.setAccessible(true);
            }
            return  (String) scanPublicSourceDirField.get(wrappedObject);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures are rethrown unchecked, the same as getPrimaryCpuAbi.
     */
    public String getScanSourceDir() {
        try {
            if (scanSourceDirField == null) {
                scanSourceDirField = applicationInfoClass.getDeclaredField("scanSourceDir");
                scanSourceDirField.setAccessible(true);
            }
            return  (String) scanSourceDirField.get(wrappedObject);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the list object stored in the field as a raw List, without wrapping its elements.
     * Returns null on failure.
     */
    public List getSharedLibraryInfos() {
        try {
            if (sharedLibraryInfosField == null) {
                sharedLibraryInfosField = applicationInfoClass.getDeclaredField("sharedLibraryInfos");
                sharedLibraryInfosField.setAccessible(true);
            }
            return (List) sharedLibraryInfosField.get(wrappedObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * On failure the stack trace is printed and the field keeps its previous value; the caller is
     * not told that the write did not happen.
     */
    public void setCredentialEncryptedDataDir(String credentialEncryptedDataDir) {
        try {
            if (credentialEncryptedDataDirField == null) {
                credentialEncryptedDataDirField = applicationInfoClass.getDeclaredField("credentialEncryptedDataDir");
                credentialEncryptedDataDirField.setAccessible(true);
            }
            // The value passes through TypeConverter.convert before Field.set, which must then
            // accept it for a String field.
            credentialEncryptedDataDirField.set(wrappedObject, TypeConverter.convert(credentialEncryptedDataDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Silent-failure setter, like setCredentialEncryptedDataDir.
     */
    public void setCredentialProtectedDataDir(String credentialProtectedDataDir) {
        try {
            if (credentialProtectedDataDirField == null) {
                credentialProtectedDataDirField = applicationInfoClass.getDeclaredField("credentialProtectedDataDir");
                credentialProtectedDataDirField.setAccessible(true);
            }
            credentialProtectedDataDirField.set(wrappedObject, TypeConverter.convert(credentialProtectedDataDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent-failure setter, like setCredentialEncryptedDataDir.
     */
    public void setDeviceEncryptedDataDir(String deviceEncryptedDataDir) {
        try {
            if (deviceEncryptedDataDirField == null) {
                deviceEncryptedDataDirField = applicationInfoClass.getDeclaredField("deviceEncryptedDataDir");
                deviceEncryptedDataDirField.setAccessible(true);
            }
            deviceEncryptedDataDirField.set(wrappedObject, TypeConverter.convert(deviceEncryptedDataDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Silent-failure setter, like setCredentialEncryptedDataDir.
     */
    public void setDeviceProtectedDataDir(String deviceProtectedDataDir) {
        try {
            if (deviceProtectedDataDirField == null) {
                deviceProtectedDataDirField = applicationInfoClass.getDeclaredField("deviceProtectedDataDir");
                deviceProtectedDataDirField.setAccessible(true);
            }
            deviceProtectedDataDirField.set(wrappedObject, TypeConverter.convert(deviceProtectedDataDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other setters, the int is passed straight to Field.set without TypeConverter; it
     * is autoboxed and unboxed again into the int field.
     */
    public void setNetworkSecurityConfigRes(int networkSecurityConfigRes) {
        try {
            if (networkSecurityConfigResField == null) {
                networkSecurityConfigResField = applicationInfoClass.getDeclaredField("networkSecurityConfigRes");
                networkSecurityConfigResField.setAccessible(true);
            }
            networkSecurityConfigResField.set(wrappedObject, networkSecurityConfigRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures are rethrown as RuntimeException, matching getPrimaryCpuAbi.
     */
    public void setPrimaryCpuAbi(String primaryCpuAbi) {
        try {
            if (primaryCpuAbiField == null) {
                primaryCpuAbiField = applicationInfoClass.getDeclaredField("primaryCpuAbi");
                primaryCpuAbiField.setAccessible(true);
            }
            primaryCpuAbiField.set(wrappedObject, TypeConverter.convert(primaryCpuAbi));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures are rethrown as RuntimeException.
     */
    public void setScanPublicSourceDir(String scanPublicSourceDir) {
        try {
            if (scanPublicSourceDirField == null) {
                scanPublicSourceDirField = applicationInfoClass.getDeclaredField("scanPublicSourceDir");
                scanPublicSourceDirField.setAccessible(true);
            }
            scanPublicSourceDirField.set(wrappedObject, TypeConverter.convert(scanPublicSourceDir));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures are rethrown as RuntimeException.
     */
    public void setScanSourceDir(String scanSourceDir) {
        try {
            if (scanSourceDirField == null) {
                scanSourceDirField = applicationInfoClass.getDeclaredField("scanSourceDir");
                scanSourceDirField.setAccessible(true);
            }
            scanSourceDirField.set(wrappedObject, TypeConverter.convert(scanSourceDir));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The whole list passes through TypeConverter.convert before it is stored. On failure the old
     * list stays in place and only a stack trace is printed.
     */
    public void setSharedLibraryInfos(List sharedLibraryInfos) {
        try {
            if (sharedLibraryInfosField == null) {
                sharedLibraryInfosField = applicationInfoClass.getDeclaredField("sharedLibraryInfos");
                sharedLibraryInfosField.setAccessible(true);
            }
            sharedLibraryInfosField.set(wrappedObject, TypeConverter.convert(sharedLibraryInfos));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends the wrapped object's string directly to the default Object string, with no
     * separator.
     */
    @Override
    public String toString() {
        if (wrappedObject != null) {
            return new StringBuffer().append(wrappedObject.toString())
                    .append(super.toString()).toString();
        }
        return super.toString();
    }
}
