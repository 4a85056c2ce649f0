package app.hook;

/**
 * Central switchboard between raw platform objects and their reflection wrappers. decode and
 * encode list the same types, so a type added to one needs a matching branch in the other. Without
 * it, convert and encode hand such a wrapper back unchanged instead of the object it holds.
 */
public class TypeConverter {

    // Wraps a raw object into the reflection type given by resultClass; unknown types pass through.
    static public <T> T decode(Class<?> resultClass, Object result) {
        // Matching is by exact Class identity, not instanceof. A subclass of a listed wrapper, or
        // an interface it implements, matches no branch and falls through to the pass-through at
        // the end. No two branches test the same class, so their order never changes the result;
        // it only sets how many comparisons a lookup costs.
        if (resultClass == UserCenterManagerRef.class) {
            // The (T) cast is unchecked and erased. If the caller's target type differs from what
            // wrap returns, the ClassCastException appears at the caller's assignment, not here.
            return (T) UserCenterManagerRef.wrap(result);
        } else if (resultClass == ActivityWrapper.class) {
            return (T) ActivityWrapper.wrap(result);
        } else if (resultClass == ActivityClientWrapper.ActivityClientControllerSingletonWrapper.class) {
            // The null cast only names the type whose wrap is called. Java binds a static method
            // from the declared type and never dereferences the receiver, so this call works only
            // while wrap stays static. If it became an instance method, this branch would throw
            // NullPointerException every time.
            return (T) ((ActivityClientWrapper.ActivityClientControllerSingletonWrapper) null).wrap(result);
        } else if (resultClass == ActivityClientWrapper.class) {
            return (T) ActivityClientWrapper.wrap(result);
        } else if (resultClass == ActivityManagerReflector.AppTaskReflector.class) {
            // Same null-receiver form as above; it depends on AppTaskReflector.wrap being static.
            return (T) ((ActivityManagerReflector.AppTaskReflector) null).wrap(result);
        } else if (resultClass == ActivityManagerReflector.class) {
            return (T) ActivityManagerReflector.wrap(result);
        } else if (resultClass == ActivityManagerNativeReflector.class) {
            return (T) ActivityManagerNativeReflector.wrap(result);
        } else if (resultClass == ActivityManagerRef.class) {
            return (T) ActivityManagerRef.wrap(result);
        } else if (resultClass == ActivityTaskManagerRef.class) {
            return (T) ActivityTaskManagerRef.wrap(result);
        } else if (resultClass == ActivityThreadRef.ActivityClientRecordRef.class) {
            return (T) ActivityThreadRef.ActivityClientRecordRef.wrap(result);
        } else if (resultClass == ActivityThreadRef.AppBindDataRef.class) {
            return (T) ActivityThreadRef.AppBindDataRef.wrap(result);
        } else if (resultClass == ActivityThreadRef.BindServiceDataRef.class) {
            // This and the following ActivityThreadRef nested types use the null-receiver form.
            // Each depends on its wrap staying static.
            return (T) ((ActivityThreadRef.BindServiceDataRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.CreateServiceDataRef.class) {
            return (T) ((ActivityThreadRef.CreateServiceDataRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.ActivityThreadHandlerRef.class) {
            return (T) ((ActivityThreadRef.ActivityThreadHandlerRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.NewIntentDataRef.class) {
            return (T) ((ActivityThreadRef.NewIntentDataRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.ProviderClientRecordRef.class) {
            return (T) ((ActivityThreadRef.ProviderClientRecordRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.AuthorityKeyRef.class) {
            return (T) ((ActivityThreadRef.AuthorityKeyRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.ProviderKeyRef.class) {
            return (T) ((ActivityThreadRef.ProviderKeyRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.ServiceArgsDataRef.class) {
            return (T) ((ActivityThreadRef.ServiceArgsDataRef) null).wrap(result);
        } else if (resultClass == ActivityThreadRef.class) {
            return (T) ActivityThreadRef.wrap(result);
        } else if (resultClass == DevicePolicyManagerReflector.class) {
            return (T) DevicePolicyManagerReflector.wrap(result);
        } else if (resultClass == ApplicationThreadNativeProxy.class) {
            return (T) ApplicationThreadNativeProxy.wrap(result);
        } else if (resultClass == ClientTransactionHandlerWrapper.class) {
            return (T) ClientTransactionHandlerWrapper.wrap(result);
        } else if (resultClass == ContentProviderHolderWrapper.class) {
            return (T) ContentProviderHolderWrapper.wrap(result);
        } else if (resultClass == ContextImplWrapper.class) {
            return (T) ContextImplWrapper.wrap(result);
        } else if (resultClass == DownloadManagerRef.class) {
            return (T) DownloadManagerRef.wrap(result);
        } else if (resultClass == FragmentManagerRef.class) {
            return (T) FragmentManagerRef.wrap(result);
        } else if (resultClass == IActivityClientControllerRef.class) {
            return (T) IActivityClientControllerRef.wrap(result);
        } else if (resultClass == ActivityManagerProxy.LegacyContentProviderHolderRef.class) {
            // Null-receiver form again. It depends on LegacyContentProviderHolderRef.wrap being
            // static.
            return (T) ((ActivityManagerProxy.LegacyContentProviderHolderRef) null).wrap(result);
        } else if (resultClass == ActivityManagerProxy.class) {
            return (T) ActivityManagerProxy.wrap(result);
        } else if (resultClass == ActivityManagerSingletonRef.class) {
            return (T) ActivityManagerSingletonRef.wrap(result);
        } else if (resultClass == ActivityTaskManagerProxy.ActivityTaskManagerStub.class) {
            return (T) ((ActivityTaskManagerProxy.ActivityTaskManagerStub) null).wrap(result);
        } else if (resultClass == ActivityTaskManagerProxy.class) {
            return (T) ActivityTaskManagerProxy.wrap(result);
        } else if (resultClass == AlarmManagerAidl.Stub.class) {
            // The Stub branches are tested ahead of their outer types. Identity matching makes the
            // order irrelevant; the null-receiver form still needs a static wrap.
            return (T) ((AlarmManagerAidl.Stub) null).wrap(result);
        } else if (resultClass == AlarmManagerAidl.class) {
            return (T) AlarmManagerAidl.wrap(result);
        } else if (resultClass == AppTaskAidl.Stub.class) {
            return (T) ((AppTaskAidl.Stub) null).wrap(result);
        } else if (resultClass == AppTaskAidl.class) {
            return (T) AppTaskAidl.wrap(result);
        } else if (resultClass == InstrumentationRef.class) {
            return (T) InstrumentationRef.wrap(result);
        } else if (resultClass == ServiceConnectionWrapper.class) {
            return (T) ServiceConnectionWrapper.wrap(result);
        } else if (resultClass == ServiceConnectionRef.class) {
            return (T) ServiceConnectionRef.wrap(result);
        } else if (resultClass == JobInfoRef.class) {
            return (T) JobInfoRef.wrap(result);
        } else if (resultClass == LoadedApkRef.class) {
            return (T) LoadedApkRef.wrap(result);
        } else if (resultClass == ReceiverDispatcherRef.class) {
            return (T) ReceiverDispatcherRef.wrap(result);
        } else if (resultClass == ResourcesManagerWrapper.class) {
            return (T) ResourcesManagerWrapper.wrap(result);
        } else if (resultClass == ResultInfoWrapper.class) {
            return (T) ResultInfoWrapper.wrap(result);
        } else if (resultClass == ConfigChangeItemRef.class) {
            return (T) ConfigChangeItemRef.wrap(result);
        } else if (resultClass == ActivityResultItemProxy.class) {
            return (T) ActivityResultItemProxy.wrap(result);
        } else if (resultClass == ClientTransactionProxy.class) {
            return (T) ClientTransactionProxy.wrap(result);
        } else if (resultClass == ConfigurationChangeItemWrapper.class) {
            return (T) ConfigurationChangeItemWrapper.wrap(result);
        } else if (resultClass == LaunchActivityItemWrapper.class) {
            return (T) LaunchActivityItemWrapper.wrap(result);
        } else if (resultClass == NewIntentItemWrapper.class) {
            return (T) NewIntentItemWrapper.wrap(result);
        } else if (resultClass == TopResumedChangeItemProxy.class) {
            return (T) TopResumedChangeItemProxy.wrap(result);
        } else if (resultClass == StorageManagerWrapper.class) {
            return (T) StorageManagerWrapper.wrap(result);
        } else if (resultClass == SystemServiceRegistryReflector.class) {
            return (T) SystemServiceRegistryReflector.wrap(result);
        } else if (resultClass == BluetoothAdapterRef.class) {
            return (T) BluetoothAdapterRef.wrap(result);
        } else if (resultClass == AttributionSourceRef.class) {
            return (T) AttributionSourceRef.wrap(result);
        } else if (resultClass == ContentProviderClientRef.class) {
            return (T) ContentProviderClientRef.wrap(result);
        } else if (resultClass == ContentProviderNativeRef.class) {
            return (T) ContentProviderNativeRef.wrap(result);
        } else if (resultClass == ContentResolverRef.class) {
            return (T) ContentResolverRef.wrap(result);
        } else if (resultClass == ContentValuesProxy.class) {
            return (T) ContentValuesProxy.wrap(result);
        } else if (resultClass == IntentRef.class) {
            return (T) IntentRef.wrap(result);
        } else if (resultClass == PackageParserRef.ActivityRef.class) {
            // Most PackageParserRef nested types use the null-receiver form, while
            // ParsedPackageRef below calls wrap directly. Both forms reach the same static method,
            // so the choice does not change behaviour.
            return (T) ((PackageParserRef.ActivityRef) null).wrap(result);
        } else if (resultClass == PackageParserRef.ActivityIntentInfoRef.class) {
            return (T) ((PackageParserRef.ActivityIntentInfoRef) null).wrap(result);
        } else if (resultClass == PackageParserRef.ParsedPackageRef.class) {
            return (T) PackageParserRef.ParsedPackageRef.wrap(result);
        } else if (resultClass == PackageParserRef.PermissionRef.class) {
            return (T) ((PackageParserRef.PermissionRef) null).wrap(result);
        } else if (resultClass == PackageParserRef.PermissionGroupRef.class) {
            return (T) ((PackageParserRef.PermissionGroupRef) null).wrap(result);
        } else if (resultClass == PackageParserRef.ProviderRef.class) {
            return (T) ((PackageParserRef.ProviderRef) null).wrap(result);
        } else if (resultClass == PackageParserRef.ServiceRef.class) {
            return (T) ((PackageParserRef.ServiceRef) null).wrap(result);
        } else if (resultClass == PackageParserRef.SigningDetailsRef.class) {
            return (T) ((PackageParserRef.SigningDetailsRef) null).wrap(result);
        } else if (resultClass == PackageParserRef.class) {
            return (T) PackageParserRef.wrap(result);
        } else if (resultClass == PackageParserCertRef.class) {
            return (T) PackageParserCertRef.wrap(result);
        } else if (resultClass == PackageParserInfoRef.class) {
            return (T) PackageParserInfoRef.wrap(result);
        } else if (resultClass == PackageParserCompatRef.class) {
            return (T) PackageParserCompatRef.wrap(result);
        } else if (resultClass == ParceledListSliceWrapper.class) {
            return (T) ParceledListSliceWrapper.wrap(result);
        } else if (resultClass == ParsingPackageUtilsProxy.class) {
            return (T) ParsingPackageUtilsProxy.wrap(result);
        } else if (resultClass == ParsingPackageUtilsWrapper.class) {
            return (T) ParsingPackageUtilsWrapper.wrap(result);
        } else if (resultClass == ParseResultWrapper.class) {
            return (T) ParseResultWrapper.wrap(result);
        } else if (resultClass == PackageUserStateWrapper.class) {
            return (T) PackageUserStateWrapper.wrap(result);
        } else if (resultClass == ApplicationInfoWrapper.class) {
            return (T) ApplicationInfoWrapper.wrap(result);
        } else if (resultClass == SharedLibraryInfoWrapper.class) {
            return (T) SharedLibraryInfoWrapper.wrap(result);
        } else if (resultClass == ShortcutManagerReflector.class) {
            return (T) ShortcutManagerReflector.wrap(result);
        } else if (resultClass == SigningDetailsReflector.class) {
            return (T) SigningDetailsReflector.wrap(result);
        } else if (resultClass == ApplicationConfigReflector.class) {
            return (T) ApplicationConfigReflector.wrap(result);
        } else if (resultClass == BaseDexClassLoaderRef.class) {
            return (T) BaseDexClassLoaderRef.wrap(result);
        } else if (resultClass == SigningInfoRef.class) {
            return (T) SigningInfoRef.wrap(result);
        } else if (resultClass == NetworkDomainRef.class) {
            return (T) NetworkDomainRef.wrap(result);
        } else if (resultClass == DexElementRef.class) {
            return (T) DexElementRef.wrap(result);
        } else if (resultClass == DexPathListRef.class) {
            return (T) DexPathListRef.wrap(result);
        } else if (resultClass == VMRuntimeRef.class) {
            return (T) VMRuntimeRef.wrap(result);
        } else if (resultClass == VMDebugRef.class) {
            return (T) VMDebugRef.wrap(result);
        } else if (resultClass == StyleableRefs.class) {
            return (T) StyleableRefs.wrap(result);
        } else if (resultClass == InternalResourcesRef.IdRef.class) {
            return (T) InternalResourcesRef.IdRef.wrap(result);
        } else if (resultClass == InternalResourcesRef.LayoutRef.class) {
            return (T) InternalResourcesRef.LayoutRef.wrap(result);
        } else if (resultClass == InternalResourcesRef.AttrRef.class) {
            return (T) InternalResourcesRef.AttrRef.wrap(result);
        } else if (resultClass == BinderRef.class) {
            return (T) BinderRef.wrap(result);
        } else if (resultClass == BuildRef.class) {
            return (T) BuildRef.wrap(result);
        } else if (resultClass == BundleRef.class) {
            return (T) BundleRef.wrap(result);
        } else if (resultClass == EnvironmentRef.class) {
            return (T) EnvironmentRef.wrap(result);
        } else if (resultClass == HandlerRef.class) {
            return (T) HandlerRef.wrap(result);
        } else if (resultClass == LooperRef.class) {
            return (T) LooperRef.wrap(result);
        } else if (resultClass == ProcessRef.class) {
            return (T) ProcessRef.wrap(result);
        } else if (resultClass == MessageRef.class) {
            return (T) MessageRef.wrap(result);
        } else if (resultClass == ParcelRef.class) {
            return (T) ParcelRef.wrap(result);
        } else if (resultClass == ServiceManagerRef.class) {
            return (T) ServiceManagerRef.wrap(result);
        } else if (resultClass == SettingsRef.ConfigRef.class) {
            return (T) SettingsRef.ConfigRef.wrap(result);
        } else if (resultClass == SettingsRef.ContentProviderHolderRef.class) {
            return (T) SettingsRef.ContentProviderHolderRef.wrap(result);
        } else if (resultClass == SettingsRef.GlobalRef.class) {
            return (T) SettingsRef.GlobalRef.wrap(result);
        } else if (resultClass == SettingsRef.NameValueCacheRef.class) {
            return (T) SettingsRef.NameValueCacheRef.wrap(result);
        } else if (resultClass == SettingsRef.SecureRef.class) {
            return (T) SettingsRef.SecureRef.wrap(result);
        } else if (resultClass == SettingsRef.SystemRef.class) {
            return (T) SettingsRef.SystemRef.wrap(result);
        } else if (resultClass == StrictModeRef.class) {
            return (T) StrictModeRef.wrap(result);
        } else if (resultClass == SystemPropertiesRef.class) {
            return (T) SystemPropertiesRef.wrap(result);
        } else if (resultClass == UserHandleRef.class) {
            return (T) UserHandleRef.wrap(result);
        } else if (resultClass == UserManagerRef.class) {
            return (T) UserManagerRef.wrap(result);
        } else if (resultClass == StorageVolumeRef.class) {
            return (T) StorageVolumeRef.wrap(result);
        } else if (resultClass == TelephonyManagerRef.class) {
            return (T) TelephonyManagerRef.wrap(result);
        } else if (resultClass == WebViewFactoryRef.class) {
            return (T) WebViewFactoryRef.wrap(result);
        } else if (resultClass == WindowManagerGlobalRef.class) {
            return (T) WindowManagerGlobalRef.wrap(result);
        } else if (resultClass == ViewRootImplRef.class) {
            return (T) ViewRootImplRef.wrap(result);
        } else if (resultClass == ToastRef.class) {
            return (T) ToastRef.wrap(result);
        } else if (resultClass == TypefaceRef.class) {
            return (T) TypefaceRef.wrap(result);
        } else if (resultClass == LocationManagerRef.class) {
            return (T) LocationManagerRef.wrap(result);
        } else if (resultClass == LocationListenerRef.TransportRef.class) {
            return (T) LocationListenerRef.TransportRef.wrap(result);
        } else if (resultClass == WifiManagerRef.WifiLockRef.class) {
            return (T) WifiManagerRef.WifiLockRef.wrap(result);
        } else if (resultClass == WifiManagerRef.class) {
            return (T) WifiManagerRef.wrap(result);
        } else if (resultClass == PowerManagerRef.class) {
            return (T) PowerManagerRef.wrap(result);
        } else if (resultClass == NotificationManagerRef.class) {
            return (T) NotificationManagerRef.wrap(result);
        } else if (resultClass == AccountManagerRef.class) {
            return (T) AccountManagerRef.wrap(result);
        } else if (resultClass == ClipboardManagerRef.class) {
            return (T) ClipboardManagerRef.wrap(result);
        } else if (resultClass == AudioManagerRef.class) {
            return (T) AudioManagerRef.wrap(result);
        } else if (resultClass == DisplayManagerGlobalRef.class) {
            return (T) DisplayManagerGlobalRef.wrap(result);
        } else if (resultClass == InputMethodManagerRef.class) {
            return (T) InputMethodManagerRef.wrap(result);
        } else if (resultClass == CameraRef.class) {
            return (T) CameraRef.wrap(result);
        } else if (resultClass == MediaRecorderRef.class) {
            return (T) MediaRecorderRef.wrap(result);
        } else if (resultClass == ConnectivityManagerRef.class) {
            return (T) ConnectivityManagerRef.wrap(result);
        } else if (resultClass == LibcoreRef.OsRef.class) {
            // Null-receiver form; it depends on LibcoreRef.OsRef.wrap being static.
            return (T) ((LibcoreRef.OsRef) null).wrap(result);
        } else if (resultClass == LibcoreRef.class) {
            return (T) LibcoreRef.wrap(result);
        } else if (resultClass == RuntimeInitRef.class) {
            return (T) RuntimeInitRef.wrap(result);
        } else if (resultClass == ZygoteInitRef.class) {
            return (T) ZygoteInitRef.wrap(result);
        } else if (resultClass == DdmHandleAppNameRef.class) {
            return (T) DdmHandleAppNameRef.wrap(result);
        } else if (resultClass == CompatibilityInfoRef.class) {
            return (T) CompatibilityInfoRef.wrap(result);
        } else if (resultClass == ConfigurationRef.class) {
            return (T) ConfigurationRef.wrap(result);
        } else if (resultClass == WebViewRef.class) {
            return (T) WebViewRef.wrap(result);
        }
        // Reached when resultClass is not listed or is a subclass of a listed type. The raw object
        // is returned as given, unwrapped, and a null result stays null. Callers cannot tell from
        // the return value whether a conversion happened.
        return (T) result;
    }

    // Returns the underlying object held by a reflection wrapper of type resultClass; unknown types pass through.
    static public <T> T encode(Class<?> resultClass, Object result) {
        // Dispatch is again by exact Class identity. Each branch first casts result to the wrapper
        // type, which throws ClassCastException when result is a different type. For example,
        // encode(BundleRef.class, anIntentRef) fails at the BundleRef cast. A null result passes
        // the cast and reaches unwrap as null.
        if (resultClass == UserCenterManagerRef.class) {
            // The outer (T) cast is unchecked. A mismatch with the caller's expected type surfaces
            // at the caller.
            return (T) UserCenterManagerRef.unwrap((UserCenterManagerRef) result);
        } else if (resultClass == ActivityWrapper.class) {
            return (T) ActivityWrapper.unwrap((ActivityWrapper) result);
        } else if (resultClass == ActivityClientWrapper.ActivityClientControllerSingletonWrapper.class) {
            // The null receiver only selects the type. This works because Java resolves a static
            // unwrap from the declared type without dereferencing the null, so it holds only while
            // unwrap stays static.
            return (T) ((ActivityClientWrapper.ActivityClientControllerSingletonWrapper) null).unwrap((ActivityClientWrapper.ActivityClientControllerSingletonWrapper) result);
        } else if (resultClass == ActivityClientWrapper.class) {
            return (T) ActivityClientWrapper.unwrap((ActivityClientWrapper) result);
        } else if (resultClass == ActivityManagerReflector.AppTaskReflector.class) {
            // Same null-receiver form; it depends on AppTaskReflector.unwrap being static.
            return (T) ((ActivityManagerReflector.AppTaskReflector) null).unwrap((ActivityManagerReflector.AppTaskReflector) result);
        } else if (resultClass == ActivityManagerReflector.class) {
            return (T) ActivityManagerReflector.unwrap((ActivityManagerReflector) result);
        } else if (resultClass == ActivityManagerNativeReflector.class) {
            return (T) ActivityManagerNativeReflector.unwrap((ActivityManagerNativeReflector) result);
        } else if (resultClass == ActivityManagerRef.class) {
            return (T) ActivityManagerRef.unwrap((ActivityManagerRef) result);
        } else if (resultClass == ActivityTaskManagerRef.class) {
            return (T) ActivityTaskManagerRef.unwrap((ActivityTaskManagerRef) result);
        } else if (resultClass == ActivityThreadRef.ActivityClientRecordRef.class) {
            return (T) ActivityThreadRef.ActivityClientRecordRef.unwrap((ActivityThreadRef.ActivityClientRecordRef) result);
        } else if (resultClass == ActivityThreadRef.AppBindDataRef.class) {
            return (T) ActivityThreadRef.AppBindDataRef.unwrap((ActivityThreadRef.AppBindDataRef) result);
        } else if (resultClass == ActivityThreadRef.BindServiceDataRef.class) {
            // The ActivityThreadRef nested types from here on use the null-receiver form, and each
            // depends on a static unwrap.
            return (T) ((ActivityThreadRef.BindServiceDataRef) null).unwrap((ActivityThreadRef.BindServiceDataRef) result);
        } else if (resultClass == ActivityThreadRef.CreateServiceDataRef.class) {
            return (T) ((ActivityThreadRef.CreateServiceDataRef) null).unwrap((ActivityThreadRef.CreateServiceDataRef) result);
        } else if (resultClass == ActivityThreadRef.ActivityThreadHandlerRef.class) {
            return (T) ((ActivityThreadRef.ActivityThreadHandlerRef) null).unwrap((ActivityThreadRef.ActivityThreadHandlerRef) result);
        } else if (resultClass == ActivityThreadRef.NewIntentDataRef.class) {
            return (T) ((ActivityThreadRef.NewIntentDataRef) null).unwrap((ActivityThreadRef.NewIntentDataRef) result);
        } else if (resultClass == ActivityThreadRef.ProviderClientRecordRef.class) {
            return (T) ((ActivityThreadRef.ProviderClientRecordRef) null).unwrap((ActivityThreadRef.ProviderClientRecordRef) result);
        } else if (resultClass == ActivityThreadRef.AuthorityKeyRef.class) {
            return (T) ((ActivityThreadRef.AuthorityKeyRef) null).unwrap((ActivityThreadRef.AuthorityKeyRef) result);
        } else if (resultClass == ActivityThreadRef.ProviderKeyRef.class) {
            return (T) ((ActivityThreadRef.ProviderKeyRef) null).unwrap((ActivityThreadRef.ProviderKeyRef) result);
        } else if (resultClass == ActivityThreadRef.ServiceArgsDataRef.class) {
            return (T) ((ActivityThreadRef.ServiceArgsDataRef) null).unwrap((ActivityThreadRef.ServiceArgsDataRef) result);
        } else if (resultClass == ActivityThreadRef.class) {
            return (T) ActivityThreadRef.unwrap((ActivityThreadRef) result);
        } else if (resultClass == DevicePolicyManagerReflector.class) {
            return (T) DevicePolicyManagerReflector.unwrap((DevicePolicyManagerReflector) result);
        } else if (resultClass == ApplicationThreadNativeProxy.class) {
            return (T) ApplicationThreadNativeProxy.unwrap((ApplicationThreadNativeProxy) result);
        } else if (resultClass == ClientTransactionHandlerWrapper.class) {
            return (T) ClientTransactionHandlerWrapper.unwrap((ClientTransactionHandlerWrapper) result);
        } else if (resultClass == ContentProviderHolderWrapper.class) {
            return (T) ContentProviderHolderWrapper.unwrap((ContentProviderHolderWrapper) result);
        } else if (resultClass == ContextImplWrapper.class) {
            return (T) ContextImplWrapper.unwrap((ContextImplWrapper) result);
        } else if (resultClass == DownloadManagerRef.class) {
            return (T) DownloadManagerRef.unwrap((DownloadManagerRef) result);
        } else if (resultClass == FragmentManagerRef.class) {
            return (T) FragmentManagerRef.unwrap((FragmentManagerRef) result);
        } else if (resultClass == IActivityClientControllerRef.class) {
            return (T) IActivityClientControllerRef.unwrap((IActivityClientControllerRef) result);
        } else if (resultClass == ActivityManagerProxy.LegacyContentProviderHolderRef.class) {
            // Null-receiver form; it depends on LegacyContentProviderHolderRef.unwrap being
            // static.
            return (T) ((ActivityManagerProxy.LegacyContentProviderHolderRef) null).unwrap((ActivityManagerProxy.LegacyContentProviderHolderRef) result);
        } else if (resultClass == ActivityManagerProxy.class) {
            return (T) ActivityManagerProxy.unwrap((ActivityManagerProxy) result);
        } else if (resultClass == ActivityManagerSingletonRef.class) {
            return (T) ActivityManagerSingletonRef.unwrap((ActivityManagerSingletonRef) result);
        } else if (resultClass == ActivityTaskManagerProxy.ActivityTaskManagerStub.class) {
            return (T) ((ActivityTaskManagerProxy.ActivityTaskManagerStub) null).unwrap((ActivityTaskManagerProxy.ActivityTaskManagerStub) result);
        } else if (resultClass == ActivityTaskManagerProxy.class) {
            return (T) ActivityTaskManagerProxy.unwrap((ActivityTaskManagerProxy) result);
        } else if (resultClass == AlarmManagerAidl.Stub.class) {
            // Stub types are listed before their outer types. With identity matching either order
            // works; the null receiver still needs a static unwrap.
            return (T) ((AlarmManagerAidl.Stub) null).unwrap((AlarmManagerAidl.Stub) result);
        } else if (resultClass == AlarmManagerAidl.class) {
            return (T) AlarmManagerAidl.unwrap((AlarmManagerAidl) result);
        } else if (resultClass == AppTaskAidl.Stub.class) {
            return (T) ((AppTaskAidl.Stub) null).unwrap((AppTaskAidl.Stub) result);
        } else if (resultClass == AppTaskAidl.class) {
            return (T) AppTaskAidl.unwrap((AppTaskAidl) result);
        } else if (resultClass == InstrumentationRef.class) {
            return (T) InstrumentationRef.unwrap((InstrumentationRef) result);
        } else if (resultClass == ServiceConnectionWrapper.class) {
            return (T) ServiceConnectionWrapper.unwrap((ServiceConnectionWrapper) result);
        } else if (resultClass == ServiceConnectionRef.class) {
            return (T) ServiceConnectionRef.unwrap((ServiceConnectionRef) result);
        } else if (resultClass == JobInfoRef.class) {
            return (T) JobInfoRef.unwrap((JobInfoRef) result);
        } else if (resultClass == LoadedApkRef.class) {
            return (T) LoadedApkRef.unwrap((LoadedApkRef) result);
        } else if (resultClass == ReceiverDispatcherRef.class) {
            return (T) ReceiverDispatcherRef.unwrap((ReceiverDispatcherRef) result);
        } else if (resultClass == ResourcesManagerWrapper.class) {
            return (T) ResourcesManagerWrapper.unwrap((ResourcesManagerWrapper) result);
        } else if (resultClass == ResultInfoWrapper.class) {
            return (T) ResultInfoWrapper.unwrap((ResultInfoWrapper) result);
        } else if (resultClass == ConfigChangeItemRef.class) {
            return (T) ConfigChangeItemRef.unwrap((ConfigChangeItemRef) result);
        } else if (resultClass == ActivityResultItemProxy.class) {
            return (T) ActivityResultItemProxy.unwrap((ActivityResultItemProxy) result);
        } else if (resultClass == ClientTransactionProxy.class) {
            return (T) ClientTransactionProxy.unwrap((ClientTransactionProxy) result);
        } else if (resultClass == ConfigurationChangeItemWrapper.class) {
            return (T) ConfigurationChangeItemWrapper.unwrap((ConfigurationChangeItemWrapper) result);
        } else if (resultClass == LaunchActivityItemWrapper.class) {
            return (T) LaunchActivityItemWrapper.unwrap((LaunchActivityItemWrapper) result);
        } else if (resultClass == NewIntentItemWrapper.class) {
            return (T) NewIntentItemWrapper.unwrap((NewIntentItemWrapper) result);
        } else if (resultClass == TopResumedChangeItemProxy.class) {
            return (T) TopResumedChangeItemProxy.unwrap((TopResumedChangeItemProxy) result);
        } else if (resultClass == StorageManagerWrapper.class) {
            return (T) StorageManagerWrapper.unwrap((StorageManagerWrapper) result);
        } else if (resultClass == SystemServiceRegistryReflector.class) {
            return (T) SystemServiceRegistryReflector.unwrap((SystemServiceRegistryReflector) result);
        } else if (resultClass == BluetoothAdapterRef.class) {
            return (T) BluetoothAdapterRef.unwrap((BluetoothAdapterRef) result);
        } else if (resultClass == AttributionSourceRef.class) {
            return (T) AttributionSourceRef.unwrap((AttributionSourceRef) result);
        } else if (resultClass == ContentProviderClientRef.class) {
            return (T) ContentProviderClientRef.unwrap((ContentProviderClientRef) result);
        } else if (resultClass == ContentProviderNativeRef.class) {
            return (T) ContentProviderNativeRef.unwrap((ContentProviderNativeRef) result);
        } else if (resultClass == ContentResolverRef.class) {
            return (T) ContentResolverRef.unwrap((ContentResolverRef) result);
        } else if (resultClass == ContentValuesProxy.class) {
            return (T) ContentValuesProxy.unwrap((ContentValuesProxy) result);
        } else if (resultClass == IntentRef.class) {
            return (T) IntentRef.unwrap((IntentRef) result);
        } else if (resultClass == PackageParserRef.ActivityRef.class) {
            // The PackageParserRef nested types mix the null-receiver form with a direct static
            // call for ParsedPackageRef. Both resolve to the same static method.
            return (T) ((PackageParserRef.ActivityRef) null).unwrap((PackageParserRef.ActivityRef) result);
        } else if (resultClass == PackageParserRef.ActivityIntentInfoRef.class) {
            return (T) ((PackageParserRef.ActivityIntentInfoRef) null).unwrap((PackageParserRef.ActivityIntentInfoRef) result);
        } else if (resultClass == PackageParserRef.ParsedPackageRef.class) {
            return (T) PackageParserRef.ParsedPackageRef.unwrap((PackageParserRef.ParsedPackageRef) result);
        } else if (resultClass == PackageParserRef.PermissionRef.class) {
            return (T) ((PackageParserRef.PermissionRef) null).unwrap((PackageParserRef.PermissionRef) result);
        } else if (resultClass == PackageParserRef.PermissionGroupRef.class) {
            return (T) ((PackageParserRef.PermissionGroupRef) null).unwrap((PackageParserRef.PermissionGroupRef) result);
        } else if (resultClass == PackageParserRef.ProviderRef.class) {
            return (T) ((PackageParserRef.ProviderRef) null).unwrap((PackageParserRef.ProviderRef) result);
        } else if (resultClass == PackageParserRef.ServiceRef.class) {
            return (T) ((PackageParserRef.ServiceRef) null).unwrap((PackageParserRef.ServiceRef) result);
        } else if (resultClass == PackageParserRef.SigningDetailsRef.class) {
            return (T) ((PackageParserRef.SigningDetailsRef) null).unwrap((PackageParserRef.SigningDetailsRef) result);
        } else if (resultClass == PackageParserRef.class) {
            return (T) PackageParserRef.unwrap((PackageParserRef) result);
        } else if (resultClass == PackageParserCertRef.class) {
            return (T) PackageParserCertRef.unwrap((PackageParserCertRef) result);
        } else if (resultClass == PackageParserInfoRef.class) {
            return (T) PackageParserInfoRef.unwrap((PackageParserInfoRef) result);
        } else if (resultClass == PackageParserCompatRef.class) {
            return (T) PackageParserCompatRef.unwrap((PackageParserCompatRef) result);
        } else if (resultClass == ParceledListSliceWrapper.class) {
            return (T) ParceledListSliceWrapper.unwrap((ParceledListSliceWrapper) result);
        } else if (resultClass == ParsingPackageUtilsProxy.class) {
            return (T) ParsingPackageUtilsProxy.unwrap((ParsingPackageUtilsProxy) result);
        } else if (resultClass == ParsingPackageUtilsWrapper.class) {
            return (T) ParsingPackageUtilsWrapper.unwrap((ParsingPackageUtilsWrapper) result);
        } else if (resultClass == ParseResultWrapper.class) {
            return (T) ParseResultWrapper.unwrap((ParseResultWrapper) result);
        } else if (resultClass == PackageUserStateWrapper.class) {
            return (T) PackageUserStateWrapper.unwrap((PackageUserStateWrapper) result);
        } else if (resultClass == ApplicationInfoWrapper.class) {
            return (T) ApplicationInfoWrapper.unwrap((ApplicationInfoWrapper) result);
        } else if (resultClass == SharedLibraryInfoWrapper.class) {
            return (T) SharedLibraryInfoWrapper.unwrap((SharedLibraryInfoWrapper) result);
        } else if (resultClass == ShortcutManagerReflector.class) {
            return (T) ShortcutManagerReflector.unwrap((ShortcutManagerReflector) result);
        } else if (resultClass == SigningDetailsReflector.class) {
            return (T) SigningDetailsReflector.unwrap((SigningDetailsReflector) result);
        } else if (resultClass == ApplicationConfigReflector.class) {
            return (T) ApplicationConfigReflector.unwrap((ApplicationConfigReflector) result);
        } else if (resultClass == BaseDexClassLoaderRef.class) {
            return (T) BaseDexClassLoaderRef.unwrap((BaseDexClassLoaderRef) result);
        } else if (resultClass == SigningInfoRef.class) {
            return (T) SigningInfoRef.unwrap((SigningInfoRef) result);
        } else if (resultClass == NetworkDomainRef.class) {
            return (T) NetworkDomainRef.unwrap((NetworkDomainRef) result);
        } else if (resultClass == DexElementRef.class) {
            return (T) DexElementRef.unwrap((DexElementRef) result);
        } else if (resultClass == DexPathListRef.class) {
            return (T) DexPathListRef.unwrap((DexPathListRef) result);
        } else if (resultClass == VMRuntimeRef.class) {
            return (T) VMRuntimeRef.unwrap((VMRuntimeRef) result);
        } else if (resultClass == VMDebugRef.class) {
            return (T) VMDebugRef.unwrap((VMDebugRef) result);
        } else if (resultClass == StyleableRefs.class) {
            return (T) StyleableRefs.unwrap((StyleableRefs) result);
        } else if (resultClass == InternalResourcesRef.IdRef.class) {
            return (T) InternalResourcesRef.IdRef.unwrap((InternalResourcesRef.IdRef) result);
        } else if (resultClass == InternalResourcesRef.LayoutRef.class) {
            return (T) InternalResourcesRef.LayoutRef.unwrap((InternalResourcesRef.LayoutRef) result);
        } else if (resultClass == InternalResourcesRef.AttrRef.class) {
            return (T) InternalResourcesRef.AttrRef.unwrap((InternalResourcesRef.AttrRef) result);
        } else if (resultClass == BinderRef.class) {
            return (T) BinderRef.unwrap((BinderRef) result);
        } else if (resultClass == BuildRef.class) {
            return (T) BuildRef.unwrap((BuildRef) result);
        } else if (resultClass == BundleRef.class) {
            return (T) BundleRef.unwrap((BundleRef) result);
        } else if (resultClass == EnvironmentRef.class) {
            return (T) EnvironmentRef.unwrap((EnvironmentRef) result);
        } else if (resultClass == HandlerRef.class) {
            return (T) HandlerRef.unwrap((HandlerRef) result);
        } else if (resultClass == LooperRef.class) {
            return (T) LooperRef.unwrap((LooperRef) result);
        } else if (resultClass == ProcessRef.class) {
            return (T) ProcessRef.unwrap((ProcessRef) result);
        } else if (resultClass == MessageRef.class) {
            return (T) MessageRef.unwrap((MessageRef) result);
        } else if (resultClass == ParcelRef.class) {
            return (T) ParcelRef.unwrap((ParcelRef) result);
        } else if (resultClass == ServiceManagerRef.class) {
            return (T) ServiceManagerRef.unwrap((ServiceManagerRef) result);
        } else if (resultClass == SettingsRef.ConfigRef.class) {
            return (T) SettingsRef.ConfigRef.unwrap((SettingsRef.ConfigRef) result);
        } else if (resultClass == SettingsRef.ContentProviderHolderRef.class) {
            return (T) SettingsRef.ContentProviderHolderRef.unwrap((SettingsRef.ContentProviderHolderRef) result);
        } else if (resultClass == SettingsRef.GlobalRef.class) {
            return (T) SettingsRef.GlobalRef.unwrap((SettingsRef.GlobalRef) result);
        } else if (resultClass == SettingsRef.NameValueCacheRef.class) {
            return (T) SettingsRef.NameValueCacheRef.unwrap((SettingsRef.NameValueCacheRef) result);
        } else if (resultClass == SettingsRef.SecureRef.class) {
            return (T) SettingsRef.SecureRef.unwrap((SettingsRef.SecureRef) result);
        } else if (resultClass == SettingsRef.SystemRef.class) {
            return (T) SettingsRef.SystemRef.unwrap((SettingsRef.SystemRef) result);
        } else if (resultClass == StrictModeRef.class) {
            return (T) StrictModeRef.unwrap((StrictModeRef) result);
        } else if (resultClass == SystemPropertiesRef.class) {
            return (T) SystemPropertiesRef.unwrap((SystemPropertiesRef) result);
        } else if (resultClass == UserHandleRef.class) {
            return (T) UserHandleRef.unwrap((UserHandleRef) result);
        } else if (resultClass == UserManagerRef.class) {
            return (T) UserManagerRef.unwrap((UserManagerRef) result);
        } else if (resultClass == StorageVolumeRef.class) {
            return (T) StorageVolumeRef.unwrap((StorageVolumeRef) result);
        } else if (resultClass == TelephonyManagerRef.class) {
            return (T) TelephonyManagerRef.unwrap((TelephonyManagerRef) result);
        } else if (resultClass == WebViewFactoryRef.class) {
            return (T) WebViewFactoryRef.unwrap((WebViewFactoryRef) result);
        } else if (resultClass == WindowManagerGlobalRef.class) {
            return (T) WindowManagerGlobalRef.unwrap((WindowManagerGlobalRef) result);
        } else if (resultClass == ViewRootImplRef.class) {
            return (T) ViewRootImplRef.unwrap((ViewRootImplRef) result);
        } else if (resultClass == ToastRef.class) {
            return (T) ToastRef.unwrap((ToastRef) result);
        } else if (resultClass == TypefaceRef.class) {
            return (T) TypefaceRef.unwrap((TypefaceRef) result);
        } else if (resultClass == LocationManagerRef.class) {
            return (T) LocationManagerRef.unwrap((LocationManagerRef) result);
        } else if (resultClass == LocationListenerRef.TransportRef.class) {
            return (T) LocationListenerRef.TransportRef.unwrap((LocationListenerRef.TransportRef) result);
        } else if (resultClass == WifiManagerRef.WifiLockRef.class) {
            return (T) WifiManagerRef.WifiLockRef.unwrap((WifiManagerRef.WifiLockRef) result);
        } else if (resultClass == WifiManagerRef.class) {
            return (T) WifiManagerRef.unwrap((WifiManagerRef) result);
        } else if (resultClass == PowerManagerRef.class) {
            return (T) PowerManagerRef.unwrap((PowerManagerRef) result);
        } else if (resultClass == NotificationManagerRef.class) {
            return (T) NotificationManagerRef.unwrap((NotificationManagerRef) result);
        } else if (resultClass == AccountManagerRef.class) {
            return (T) AccountManagerRef.unwrap((AccountManagerRef) result);
        } else if (resultClass == ClipboardManagerRef.class) {
            return (T) ClipboardManagerRef.unwrap((ClipboardManagerRef) result);
        } else if (resultClass == AudioManagerRef.class) {
            return (T) AudioManagerRef.unwrap((AudioManagerRef) result);
        } else if (resultClass == DisplayManagerGlobalRef.class) {
            return (T) DisplayManagerGlobalRef.unwrap((DisplayManagerGlobalRef) result);
        } else if (resultClass == InputMethodManagerRef.class) {
            return (T) InputMethodManagerRef.unwrap((InputMethodManagerRef) result);
        } else if (resultClass == CameraRef.class) {
            return (T) CameraRef.unwrap((CameraRef) result);
        } else if (resultClass == MediaRecorderRef.class) {
            return (T) MediaRecorderRef.unwrap((MediaRecorderRef) result);
        } else if (resultClass == ConnectivityManagerRef.class) {
            return (T) ConnectivityManagerRef.unwrap((ConnectivityManagerRef) result);
        } else if (resultClass == LibcoreRef.OsRef.class) {
            // Null-receiver form; it depends on LibcoreRef.OsRef.unwrap being static.
            return (T) ((LibcoreRef.OsRef) null).unwrap((LibcoreRef.OsRef) result);
        } else if (resultClass == LibcoreRef.class) {
            return (T) LibcoreRef.unwrap((LibcoreRef) result);
        } else if (resultClass == RuntimeInitRef.class) {
            return (T) RuntimeInitRef.unwrap((RuntimeInitRef) result);
        } else if (resultClass == ZygoteInitRef.class) {
            return (T) ZygoteInitRef.unwrap((ZygoteInitRef) result);
        } else if (resultClass == DdmHandleAppNameRef.class) {
            return (T) DdmHandleAppNameRef.unwrap((DdmHandleAppNameRef) result);
        } else if (resultClass == CompatibilityInfoRef.class) {
            return (T) CompatibilityInfoRef.unwrap((CompatibilityInfoRef) result);
        } else if (resultClass == ConfigurationRef.class) {
            return (T) ConfigurationRef.unwrap((ConfigurationRef) result);
        } else if (resultClass == WebViewRef.class) {
            return (T) WebViewRef.unwrap((WebViewRef) result);
        }
        // Reached for unlisted types and for subclasses of listed wrappers. The object is returned
        // unchanged, so a value that is not a wrapper passes through untouched.
        return (T) result;
    }

    /**
     * Unwraps a value using its own runtime class, so no target type is needed. A listed wrapper
     * yields the object it holds; anything else, including subclasses of wrappers, comes back
     * unchanged.
     */
    static public <T> T convert(Object result) {
        // The null check must come before getClass, which would throw NullPointerException on a
        // null receiver. A null input therefore yields null.
        if (result == null) {
            return null;
        }

        // getClass returns the exact runtime class, so any branch that matches has a cast that
        // cannot fail. The ClassCastException possible in encode never arises through this path.
        // For example, an IntentRef instance goes to IntentRef.unwrap, while an instance of a
        // subclass of IntentRef matches nothing and returns as is.
        Object encoded = encode(result.getClass(), result);
        // A null from encode means the matching unwrap produced null. In that case the caller gets
        // the original wrapper object back instead of null, so a null return from convert only
        // ever means a null input.
        if (encoded != null) {
            return (T) encoded;
        }
        // Reached only when encode returned null. It returns the input itself, so a wrapper whose
        // unwrap yields null is handed back as the wrapper.
        return (T) result;
    }
}
