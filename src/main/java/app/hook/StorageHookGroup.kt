/*
 * Hooks storage manager calls so OBB files and volumes resolve against plugin storage for the
 * game. OBB path queries are rewritten to PluginStorage's OBB directory. Mount requests are
 * answered locally after an optional unpack of the OBB file, and mount checks always succeed.
 * Directory creation runs directly on the file system, and an empty volume list is replaced by one
 * emulated volume built for the running SDK level. The group takes the host context from
 * AppRuntime.RUNTIME rather than from a constructor argument.
 */
package app.hook

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Parcel
import android.os.UserHandle
import android.os.storage.StorageVolume

import com.ziputil.obb.NativeZipManager

import java.io.File
import java.lang.reflect.Method
import java.util.UUID

class StorageHookGroup : MethodHookBase(AppRuntime.RUNTIME.getHostContext()) {
    override fun registerHooks(map: MutableMap<String, BaseHook>) {
        addHook(map, GetVolumeListHook(hostContext))
        addHook(map, MkdirsHook(hostContext))
        addHook(map, IsObbMountedHook(hostContext))
        addHook(map, MountObbHook(hostContext))
        addHook(map, GetMountedObbPathHook(hostContext))
    }

    class GetMountedObbPathHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        @Throws(Throwable::class)
        override fun invokeHook(thisObject: Any?, method: Method, args: Array<Any?>?): Any? {
            // Calls whose first argument is not a String go through the base handling unchanged.
            if (args == null || args.size == 0 || args[0] !is String) {
                return super.invokeHook(thisObject, method, args)
            }
            val absOldPath = args[0] as String

            // Splits off the last two path segments: for "/a/obb/com.game/main.1.obb", fileName is
            // "main.1.obb" and packageName is "com.game". The hook returns
            // PluginStorage.getObbDir("com.game") + "/main.1.obb" without calling the real method.
            val last = absOldPath.lastIndexOf('/')
            val fileName = absOldPath.substring(last + 1)
            val packageName =
                absOldPath.substring(absOldPath.lastIndexOf('/', last - 1) + 1, last)

            val newPath = PluginStorage.getObbDir(packageName).path + "/" + fileName

            return newPath
        }

        override val hookName: String
            get() = "getMountedObbPath"
    }

    class MountObbHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        @Throws(Throwable::class)
        override fun invokeHook(thisObject: Any?, method: Method, args: Array<Any?>?): Any? {
            // The real method is never invoked; every path through this hook returns true.
            if (args != null && args[0] is String) {
                val fileAbsPath = args[0] as String

                val originFile = File(fileAbsPath)
                // The redirected candidate keeps the original file name but sits in the OBB
                // directory of GameRuntime's package, not the package named in the path.
                val redirectFile = File(
                    PluginStorage.getObbDir(GameRuntime.getPackageName()),
                    originFile.name
                )
                if (redirectFile.exists()) {
                    val newObbPath = redirectFile.absolutePath
                    if (newObbPath.endsWith(".obb") && !ZipChecker.isValidZip(redirectFile)) {
                        //重定向目录中的obb不是有效zip时,重定向到去掉.obb后缀的同名目录
                        PluginLogger.log(
                            "lsh_obb",
                            "obb为fat32文件需重定向" + redirectFile.absolutePath
                        )
                        // replace removes every ".obb" occurrence, so ".../main.1.obb" maps to
                        // ".../main.1"; this runs only for a redirected file that is not a valid
                        // zip.
                        PluginHook.getInstance().test(
                            redirectFile.absolutePath,
                            redirectFile.absolutePath.replace(".obb", ""), true
                        )
                    }
                }

                if (originFile.exists()) {
                    // The unpacked directory is the original path minus ".obb"; if it already
                    // exists with at least one entry, the mount is reported without unpacking
                    // again.
                    val decompressedObbDir = File(fileAbsPath.replace(".obb", ""))
                    if (decompressedObbDir.exists()) {
                        val files = decompressedObbDir.listFiles()
                        if (files.size != 0) {
                            PluginLogger.log("lsh_obb", "obb mount 重定向运行")
                            return true
                        }
                    }
                    // Otherwise the OBB is converted through NativeZipManager and the result is
                    // only logged, so it does not change the returned value.
                    val result = NativeZipManager.convertFile(originFile)
                    PluginLogger.log("lsh_obb", "obb文件解压结果:" + result)
                }
            }
            return true
        }

        override val hookName: String
            get() = "mountObb"
    }

    class IsObbMountedHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "isObbMounted"

        @Throws(Throwable::class)
        override fun invokeHook(thisObject: Any?, method: Method, args: Array<Any?>?): Any? {
            // Every OBB is reported as mounted without consulting the real service.
            return java.lang.Boolean.TRUE
        }
    }

    class MkdirsHook(hostContext: Context) : PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "mkdirs"

        @Throws(Throwable::class)
        override fun invokeHook(thisObject: Any?, method: Method, args: Array<Any?>?): Any? {
            if (args != null) {
                // With one argument the path is args[0]; with more arguments it is args[1].
                val path = if (args.size == 1) args[0] as String else args[1] as String
                val file = File(path)
                // Returns 0 when the directory already exists or mkdirs creates it, and -1 only
                // when it is missing and creation fails.
                if (!file.exists() && !file.mkdirs()) {
                    return -1
                }
                return 0
            }
            // Null args fall through to the base handling.
            return super.invokeHook(thisObject, method, args)
        }
    }

    class GetVolumeListHook(hostContext: Context) :
        PackageSpoofHook(hostContext) {
        override val hookName: String
            get() = "getVolumeList"

        @Throws(Throwable::class)
        override fun invokeHook(thisObject: Any?, method: Method, args: Array<Any?>?): Any? {
            val version = VersionCheck
            val sdkInt = Build.VERSION.SDK_INT
            // From SDK 23, or 22 with a preview SDK, an Int first argument is replaced with the
            // runtime's user id before the real call.
            if (sdkInt > 22 || sdkInt == 22 && version.previewSdk > 0) {
                if (args != null && args.size != 0 && args[0] != null && args[0] is Int) {
                    args[0] = AppRuntime.RUNTIME.getUserId()
                }
            }
            // A non-empty result is returned as it is; only a null or empty list leads to a
            // made-up volume.
            val volumes = super.invokeHook(thisObject, method, args) as Array<StorageVolume>?
            if (volumes == null || volumes.isEmpty()) {
                //针对sdk33及以上
                if (sdkInt > 32 || sdkInt == 32 && version.previewSdk > 0) {
                    // Checks run from newest to oldest and the first match wins. SDK 33 uses the
                    // flags variant, 31 and 32 the UUID variant, 28 to 30 the plain one and 23 to
                    // 27 the id one. For SDK 31, 31 > 32 fails and 31 > 30 selects
                    // createVolumeWithUuid.
                    val vp = Parcel.obtain()
                    vp.writeInt(AppRuntime.RUNTIME.getUserId())
                    vp.setDataPosition(0)
                    // The UserHandle reads the user id back from the Parcel, rewound to position
                    // 0, and the Parcel is recycled only after the volume exists.
                    val storageVolume = StorageVolumeWrapper.createVolumeWithFlags(
                        "emulated;" + AppRuntime.RUNTIME.getUserId(),
                        GameRuntime.externalStorageDir,
                        GameRuntime.externalStorageDir,
                        "内部共享存储空间",
                        true,
                        false,
                        true,
                        false,
                        false,
                        0,
                        UserHandle(vp), UUID.randomUUID(), null, Environment.MEDIA_MOUNTED
                    )
                    vp.recycle()
                    // Each of these branches returns a one-element array whose id joins
                    // "emulated;" with the user id and whose path is
                    // GameRuntime.externalStorageDir.
                    return arrayOf<StorageVolume>(storageVolume)
                }
                //针对sdk31&32特征调整
                if (sdkInt > 30 || sdkInt == 30 && version.previewSdk > 0) {
                    val vp = Parcel.obtain()
                    vp.writeInt(AppRuntime.RUNTIME.getUserId())
                    vp.setDataPosition(0)
                    val storageVolume = StorageVolumeWrapper.createVolumeWithUuid(
                        "emulated;" + AppRuntime.RUNTIME.getUserId(),
                        GameRuntime.externalStorageDir,
                        GameRuntime.externalStorageDir,
                        "内部共享存储空间",
                        true,
                        false,
                        true,
                        false,
                        0.toLong(),
                        UserHandle(vp),
                        UUID.randomUUID(),
                        null,
                        Environment.MEDIA_MOUNTED
                    )
                    vp.recycle()
                    return arrayOf<StorageVolume>(storageVolume)
                }
                if (sdkInt > 27 || sdkInt == 27 && version.previewSdk > 0) {
                    val vp = Parcel.obtain()
                    vp.writeInt(AppRuntime.RUNTIME.getUserId())
                    vp.setDataPosition(0)
                    val storageVolume = StorageVolumeWrapper.createVolume(
                        "emulated;" + AppRuntime.RUNTIME.getUserId(),
                        GameRuntime.externalStorageDir,
                        GameRuntime.externalStorageDir,
                        "内部共享存储空间",
                        true,
                        false,
                        true,
                        false,
                        0.toLong(),
                        UserHandle(vp), null, Environment.MEDIA_MOUNTED
                    )

                    vp.recycle()
                    return arrayOf<StorageVolume>(storageVolume)
                }
                if (sdkInt > 22 || sdkInt == 22 && version.previewSdk > 0) {
                    val userId = AppRuntime.RUNTIME.getUserId()
                    val vp = Parcel.obtain()
                    vp.writeInt(userId)
                    vp.setDataPosition(0)
                    // The oldest variant uses the plain id "emulated" and a description string
                    // different from the newer branches.
                    val storageVolume = StorageVolumeWrapper.createVolumeWithId(
                        "emulated", 0, GameRuntime.externalStorageDir,
                        "内部存储设备", true, false, true, 0.toLong(), false, 0.toLong(),
                        UserHandle(vp),
                        null, Environment.MEDIA_MOUNTED
                    )
                    val storageVolumeArr = arrayOf<StorageVolume>(storageVolume)
                    vp.recycle()
                    return storageVolumeArr
                } else {
                    // Below SDK 23 the null or empty result of the real call is returned
                    // unchanged.
                    return volumes
                }
            }
            return volumes
        }
    }
}
