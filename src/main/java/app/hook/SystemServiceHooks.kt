package app.hook

import android.content.Context

// The service hooks of HookInstaller2's table that no other file describes beyond the service
// they hook: each binds its service's interface, and the group added to it hooks the methods.

class WindowServiceHook(hostContext: Context) :
    ServiceHook("android.view.IWindowManager", Context.WINDOW_SERVICE, hostContext)

class NotificationServiceProxy(hostContext: Context) :
    ServiceHook("android.app.INotificationManager", Context.NOTIFICATION_SERVICE, hostContext) {
    /** NotificationManager keeps the service it got first in sService. */
    override fun reset() {
        super.reset()
        if (proxy != null) ReflectUtils.setFieldValue(android.app.NotificationManager::class.java, "sService", proxyService)
    }
}

class ClipboardServiceHook(hostContext: Context) :
    ServiceHook("android.content.IClipboard", Context.CLIPBOARD_SERVICE, hostContext)

/** The clipboard as the host's ClipboardManager holds it, in its mService. */
class ClipboardHook2(hostContext: Context) :
    ServiceHook("android.content.IClipboard", Context.CLIPBOARD_SERVICE, hostContext) {
    override fun reset() {
        super.reset()
        val manager = hostContext.getSystemService(Context.CLIPBOARD_SERVICE)
        if (proxy != null && manager != null) ReflectUtils.setFieldValue(manager, "mService", proxyService)
    }
}

class AudioServiceHook(hostContext: Context) :
    ServiceHook("android.media.IAudioService", Context.AUDIO_SERVICE, hostContext)

class ContentServiceHook(hostContext: Context) :
    ServiceHook("android.content.IContentService", "content", hostContext)

class MediaSessionHook(hostContext: Context) :
    ServiceHook("android.media.session.ISessionManager", Context.MEDIA_SESSION_SERVICE, hostContext)

class ConnectivityServiceHook(hostContext: Context) :
    ServiceHook("android.net.IConnectivityManager", Context.CONNECTIVITY_SERVICE, hostContext)

class WifiServiceHook(hostContext: Context) :
    ServiceHook("android.net.wifi.IWifiManager", Context.WIFI_SERVICE, hostContext)

class NfcAdapterHook(hostContext: Context) :
    ServiceHook("android.nfc.INfcAdapter", "nfc", hostContext)

class TelephonyRegistryHook(hostContext: Context) :
    ServiceHook("com.android.internal.telephony.ITelephonyRegistry", "telephony.registry", hostContext)

/** The subscription service, which answers the SIM identifiers. */
class TelephonyServiceProxy(hostContext: Context) :
    ServiceHook("com.android.internal.telephony.ISub", "isub", hostContext)

/** MIUI's init service; on other systems the service is missing and nothing is hooked. */
class MiuiInitHook(hostContext: Context) :
    ServiceHook("miui.os.IMiuiInit", "MiuiInit", hostContext)

class MmsServiceHook(hostContext: Context) :
    ServiceHook("com.android.internal.telephony.IMms", "imms", hostContext)

class AlarmServiceHook(hostContext: Context) :
    ServiceHook("android.app.IAlarmManager", Context.ALARM_SERVICE, hostContext)

class UserServiceHook(hostContext: Context) :
    ServiceHook("android.os.IUserManager", Context.USER_SERVICE, hostContext)

class DropBoxServiceHook(hostContext: Context) :
    ServiceHook("com.android.internal.os.IDropBoxManagerService", Context.DROPBOX_SERVICE, hostContext)

class PermissionManagerHook(hostContext: Context) :
    ServiceHook("android.permission.IPermissionManager", "permissionmgr", hostContext)

class PowerManagerHook(hostContext: Context) :
    ServiceHook("android.os.IPowerManager", Context.POWER_SERVICE, hostContext)

class DevicePolicyHook(hostContext: Context) :
    ServiceHook("android.app.admin.IDevicePolicyManager", Context.DEVICE_POLICY_SERVICE, hostContext)

/** The package service, also where ActivityThread and the host's PackageManager keep it. */
class PackageManagerHook2(hostContext: Context) :
    ServiceHook("android.content.pm.IPackageManager", "package", hostContext) {
    override fun reset() {
        super.reset()
        if (proxy == null) return
        ReflectUtils.setFieldValue(Class.forName("android.app.ActivityThread"), "sPackageManager", proxyService)
        ReflectUtils.setFieldValue(hostContext.packageManager, "mPM", proxyService)
    }
}

/** The adapter's own bluetooth service, hooked on its own rather than through HookInstaller2's list. */
class BluetoothServiceHooker(hostContext: Context) :
    ServiceHook("android.bluetooth.IBluetooth", "bluetooth", hostContext) {
    fun hook() {
        reset()
        setEnabled(true)
    }
}

// The method groups of HookInstaller2's table whose service passes its calls through unchanged
// but for the package and permission fixes of HostContextHook, or with no hook of its own.
typealias HostContextProvider = HostContextHook
typealias HostContextProvider2 = HostContextHook
typealias HostContextProxy = HostContextHook
typealias ServiceHookRegistry = ActivityManagerHook2
typealias ShortcutManagerHook = MethodHookBase
typealias WindowManagerHook = HookRegistry
typealias VirtualDisplayHook = HookRegistry
typealias ClipboardHook = HookRegistry
typealias AudioHookModule = HookRegistry
typealias ContentProviderHook2 = HookRegistry
typealias VpnHookRegistry = HookRegistry
typealias NfcHook = HookRegistry
typealias BluetoothHookRegistry = HookRegistry
typealias AppWidgetHook = HookRegistry
typealias TelephonyProxyHook = HookRegistry
typealias TelephonyHookRegistry = HookRegistry
typealias SmsSubscriberHook = HookRegistry
typealias SmsServiceHook = HookRegistry
typealias UserServiceHook2 = HookRegistry
typealias GetNextEntryHookInstaller = HookRegistry
typealias JobSchedulerHookSet = HookRegistry
typealias RequestBufferHookInstaller = HookRegistry
typealias SessionHooks = HookRegistry
typealias DeviceOwnerHook = HookRegistry
typealias AccessibilityHook2 = HookRegistry
typealias ServiceManagerHooks = HookRegistry
typealias SerialHookProvider = HostContextHook
