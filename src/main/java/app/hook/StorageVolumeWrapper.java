/*
 * Builds platform StorageVolume objects through four hidden constructors, each with a different
 * parameter list. Each factory looks up its own constructor by exact parameter types on first
 * call, makes it accessible, caches it in a static slot and then invokes it. A factory works only
 * if the running platform declares a constructor with that exact signature. Otherwise
 * getDeclaredConstructor throws NoSuchMethodException, which is rethrown as RuntimeException, and
 * the cache stays null so the lookup is retried next time. wrap and unwrap are the usual thin
 * conversions between raw objects and wrappers.
 */
package app.hook;

import android.os.UserHandle;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.UUID;

@ReflectTarget("android.os.storage.StorageVolume")
public class StorageVolumeWrapper {
    public Object wrappedObject;
    public static Class storageVolumeClass = null;

    /**
     * One cache per factory method; a cache is never shared between signatures.
     */
    public static Constructor newVolumeWithIdConstructor = null;
    public static Constructor newVolumeWithPathsConstructor = null;
    public static Constructor newVolumeWithUuidConstructor = null;
    public static Constructor newVolumeWithFlagsConstructor = null;

    static {
        try {
            storageVolumeClass =  Class.forName("android.os.storage.StorageVolume");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Thirteen parameters, starting with an id and an int part number, plus a File path and a long
     * reserve size. The primitive arguments are autoboxed here and unboxed by
     * Constructor.newInstance.
     */
    public static StorageVolume createVolumeWithId(String id, int partNumber,  File physPath, String description,
                                                          boolean primary, boolean removable, boolean emulated,
                                                          long mtpReserveSize, boolean allowMassStorage,
                                                          long maxFileSize, UserHandle owner, String fsnUuid,
                                                          String state) {
        try {
            if (newVolumeWithIdConstructor == null) {
                // This type list must match the argument order passed to newInstance below.
                // Several booleans sit next to each other, so swapping two of them would build a
                // volume with the wrong flags instead of raising an error.
                newVolumeWithIdConstructor = storageVolumeClass.getDeclaredConstructor(
                        String.class, int.class, File.class, String.class,
                        boolean.class, boolean.class,
                        boolean.class, long.class,
                        boolean.class, long.class, UserHandle.class, String.class, String.class
                );
                newVolumeWithIdConstructor.setAccessible(true);
            }
            // Any exception thrown by the constructor itself arrives wrapped in
            // InvocationTargetException and is then rethrown as RuntimeException.
            return (StorageVolume) newVolumeWithIdConstructor.newInstance(id, partNumber, physPath, description,
                    primary, removable,
                    emulated, mtpReserveSize,
                    allowMassStorage, maxFileSize, owner, fsnUuid, state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Twelve parameters: two File paths, path and internalPath, and fsnUuid passed as a String.
     */
    public static StorageVolume createVolume(String id, File path, File internalPath, String description,
                                             boolean primary, boolean removable, boolean emulated,
                                             boolean allowMassStorage, long maxFileSize, UserHandle owner,
                                             String fsnUuid, String state) {
        try {
            if (newVolumeWithPathsConstructor == null) {
                // Four consecutive booleans (primary, removable, emulated, allowMassStorage)
                // followed by a long; the order here must match the newInstance call.
                newVolumeWithPathsConstructor = storageVolumeClass.getDeclaredConstructor(
                        String.class, File.class, File.class, String.class, boolean.class, boolean.class,
                        boolean.class, boolean.class, long.class, UserHandle.class, String.class, String.class
                );
                newVolumeWithPathsConstructor.setAccessible(true);
            }
            return (StorageVolume) newVolumeWithPathsConstructor.newInstance(id, path, internalPath, description,
                    primary, removable, emulated, allowMassStorage, maxFileSize, owner, fsnUuid, state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as createVolume except that it takes the UUID both as a UUID and as a separate string
     * before state, for thirteen parameters in total.
     */
    public static StorageVolume createVolumeWithUuid(String id, File path, File internalPath, String description,
                                                     boolean primary, boolean removable, boolean emulated,
                                                     boolean allowMassStorage, long maxFileSize, UserHandle owner,
                                                     UUID fsnUuid, String fsnUuidString, String state) {
        try {
            if (newVolumeWithUuidConstructor == null) {
                newVolumeWithUuidConstructor = storageVolumeClass.getDeclaredConstructor(
                        String.class, File.class, File.class, String.class, boolean.class, boolean.class,
                        boolean.class, boolean.class, long.class, UserHandle.class, UUID.class, String.class, String.class
                );
                newVolumeWithUuidConstructor.setAccessible(true);
            }
            // The UUID object and its string form are passed separately; this code does not check
            // that they agree.
            return (StorageVolume) newVolumeWithUuidConstructor.newInstance(id, path, internalPath, description,
                    primary, removable, emulated, allowMassStorage, maxFileSize, owner, fsnUuid, fsnUuidString, state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a fifth boolean, requireTalkback, between allowMassStorage and maxFileSize, for
     * fourteen parameters in total.
     */
    public static StorageVolume createVolumeWithFlags(String id, File path, File internalPath, String description,
                                                      boolean primary, boolean removable, boolean emulated,
                                                      boolean allowMassStorage, boolean requireTalkback, long maxFileSize,
                                                      UserHandle owner, UUID fsnUuid, String fsnUuidString,
                                                      String state) {
        try {
            if (newVolumeWithFlagsConstructor == null) {
                // Five booleans in a row precede the long maxFileSize. A call such as
                // createVolumeWithFlags(id, p, ip, d, true, false, true, false, false, 0L, owner,
                // u, us, s) maps them in exactly this order.
                newVolumeWithFlagsConstructor = storageVolumeClass.getDeclaredConstructor(
                        String.class, File.class, File.class, String.class, boolean.class, boolean.class,
                        boolean.class, boolean.class, boolean.class, long.class, UserHandle.class, UUID.class,
                        String.class, String.class
                );
                newVolumeWithFlagsConstructor.setAccessible(true);
            }
            return (StorageVolume) newVolumeWithFlagsConstructor.newInstance(id, path, internalPath, description,
                    primary, removable, emulated, allowMassStorage, requireTalkback, maxFileSize, owner,
                    fsnUuid, fsnUuidString, state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing a null wrapper returns null.
     */
    public static Object unwrap(StorageVolumeWrapper storageVolume) {
        if (storageVolume == null) {
            return null;
        }
        return storageVolume.wrappedObject;
    }


    /**
     * No check is made on the argument; any object, including null, can be wrapped.
     */
    public static StorageVolumeWrapper wrap(Object storageVolume) {
        StorageVolumeWrapper storageVolumeWrapper = new StorageVolumeWrapper();
        storageVolumeWrapper.wrappedObject = storageVolume;
        return storageVolumeWrapper;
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
