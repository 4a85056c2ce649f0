/*
 * Converts between raw framework objects and this package's reflection wrapper types, in both
 * directions, keyed by a Class token. decode takes a target wrapper class and a raw object and
 * passes the object to that wrapper's wrap factory. encode takes a wrapper class and a wrapper
 * instance and passes it to that wrapper's unwrap, returning what that yields. convert needs no
 * class argument: it passes the object's own runtime class to encode, so wrappers are unwrapped
 * and other objects come back unchanged. Both chains list the same 61 types, and the class keeps
 * no state, so calls can come in any order from any caller.
 */
package app.hook;

/**
 * Has only static methods and no fields, so callers use it through the class name and never need
 * an instance.
 */
public class TypeConverter {

    // Wraps a raw object into the reflection type given by resultClass; unknown types pass through.
    static public <T> T decode(Class<?> resultClass, Object result) {
        // Each test compares Class objects by identity, so only the exact wrapper class matches. A
        // subclass of a listed wrapper, or an interface it implements, skips every branch, and the
        // raw object is returned unwrapped. No two branches share a key, so their order sets no
        // priority; it only changes how many comparisons run before the match.
        if (resultClass == ActivityWrapper.class) {
            // The (T) cast is unchecked and erased at compile time. If T does not match the
            // wrapper that wrap returns, the ClassCastException shows up where the caller assigns
            // the result, not here.
            return (T) ActivityWrapper.wrap(result);
        } else if (resultClass == ActivityClientWrapper.ActivityClientControllerSingletonWrapper.class) {
            return (T) ((ActivityClientWrapper.ActivityClientControllerSingletonWrapper) null).wrap(result);
        } else if (resultClass == ActivityClientWrapper.class) {
            return (T) ActivityClientWrapper.wrap(result);
        } else if (resultClass == ActivityManagerReflector.AppTaskReflector.class) {
            return (T) ((ActivityManagerReflector.AppTaskReflector) null).wrap(result);
        } else if (resultClass == ActivityManagerReflector.class) {
            return (T) ActivityManagerReflector.wrap(result);
        } else if (resultClass == ActivityManagerNativeReflector.class) {
            return (T) ActivityManagerNativeReflector.wrap(result);
        } else if (resultClass == ActivityTaskManagerRef.class) {
            return (T) ActivityTaskManagerRef.wrap(result);
        } else if (resultClass == ActivityThreadRef.ActivityClientRecordRef.class) {
            return (T) ActivityThreadRef.ActivityClientRecordRef.wrap(result);
        } else if (resultClass == ActivityThreadRef.AppBindDataRef.class) {
            return (T) ActivityThreadRef.AppBindDataRef.wrap(result);
        } else if (resultClass == ActivityThreadRef.BindServiceDataRef.class) {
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
        } else if (resultClass == ClientTransactionHandlerWrapper.class) {
            return (T) ClientTransactionHandlerWrapper.wrap(result);
        } else if (resultClass == ContentProviderHolderWrapper.class) {
            return (T) ContentProviderHolderWrapper.wrap(result);
        } else if (resultClass == ContextImplWrapper.class) {
            return (T) ContextImplWrapper.wrap(result);
        } else if (resultClass == DownloadManagerRef.class) {
            return (T) DownloadManagerRef.wrap(result);
        } else if (resultClass == IActivityManagerRef.ContentProviderHolderRef.class) {
            return (T) ((IActivityManagerRef.ContentProviderHolderRef) null).wrap(result);
        } else if (resultClass == SingletonRef.class) {
            return (T) SingletonRef.wrap(result);
        } else if (resultClass == InstrumentationRef.class) {
            return (T) InstrumentationRef.wrap(result);
        } else if (resultClass == ServiceConnectionWrapper.class) {
            return (T) ServiceConnectionWrapper.wrap(result);
        } else if (resultClass == ServiceConnectionRef.class) {
            return (T) ServiceConnectionRef.wrap(result);
        } else if (resultClass == LoadedApkRef.class) {
            return (T) LoadedApkRef.wrap(result);
        } else if (resultClass == ResourcesManagerWrapper.class) {
            return (T) ResourcesManagerWrapper.wrap(result);
        } else if (resultClass == ConfigurationChangeItemWrapper.class) {
            return (T) ConfigurationChangeItemWrapper.wrap(result);
        } else if (resultClass == StorageManagerWrapper.class) {
            return (T) StorageManagerWrapper.wrap(result);
        } else if (resultClass == LocationManagerProxy.class) {
            return (T) LocationManagerProxy.wrap(result);
        } else if (resultClass == SystemServiceRegistryReflector.class) {
            return (T) SystemServiceRegistryReflector.wrap(result);
        } else if (resultClass == ContentValuesProxy.class) {
            return (T) ContentValuesProxy.wrap(result);
        } else if (resultClass == IntentRef.class) {
            return (T) IntentRef.wrap(result);
        } else if (resultClass == PackageParserRef.class) {
            return (T) PackageParserRef.wrap(result);
        } else if (resultClass == PackageParserCertRef.class) {
            return (T) PackageParserCertRef.wrap(result);
        } else if (resultClass == PackageParserInfoRef.class) {
            return (T) PackageParserInfoRef.wrap(result);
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
        } else if (resultClass == NetworkDomainRef.class) {
            return (T) NetworkDomainRef.wrap(result);
        } else if (resultClass == VMRuntimeRef.class) {
            return (T) VMRuntimeRef.wrap(result);
        } else if (resultClass == ResourceAccess.StyleableRefs.class) {
            return (T) ResourceAccess.StyleableRefs.wrap(result);
        } else if (resultClass == HandlerRef.class) {
            return (T) HandlerRef.wrap(result);
        } else if (resultClass == ProcessRef.class) {
            return (T) ProcessRef.wrap(result);
        } else if (resultClass == ServiceManagerRef.class) {
            return (T) ServiceManagerRef.wrap(result);
        } else if (resultClass == InputMethodManagerRef.class) {
            return (T) InputMethodManagerRef.wrap(result);
        } else if (resultClass == IActivityManagerRef.class) {
            return (T) IActivityManagerRef.wrap(result);
        } else if (resultClass == ProxyWrapper.class) {
            return (T) ProxyWrapper.wrap(result);
        } else if (resultClass == RApplicationRef.class) {
            return (T) RApplicationRef.wrap(result);
        } else if (resultClass == ThreadGroupAccessor.class) {
            return (T) ThreadGroupAccessor.wrap(result);
        } else if (resultClass == SettingsCompat.NameValueCacheOreo.class) {
            return (T) SettingsCompat.NameValueCacheOreo.wrap(result);
        } else if (resultClass == SettingsCompat.ContentProviderHolder.class) {
            return (T) SettingsCompat.ContentProviderHolder.wrap(result);
        } else if (resultClass == SettingsCompat.NameValueCache.class) {
            return (T) SettingsCompat.NameValueCache.wrap(result);
        }
        // Reached after all 61 identity tests fail, for example when resultClass is String.class.
        // The result comes back as is, so decode acts as an identity function for types without a
        // wrapper. A null result for an unlisted class comes back as null without any factory
        // running.
        return (T) result;
    }

    // Returns the underlying object held by a reflection wrapper of type resultClass; unknown types pass through.
    static public <T> T encode(Class<?> resultClass, Object result) {
        // A type listed in decode but missing here is returned still wrapped, because it falls
        // through to the final pass-through return. The two chains therefore have to be edited
        // together.
        if (resultClass == ActivityWrapper.class) {
            // The explicit cast to the wrapper type is checked at run time. If result is not an
            // instance of the class named by resultClass, it throws ClassCastException here. A
            // null result passes the cast and reaches unwrap.
            return (T) ActivityWrapper.unwrap((ActivityWrapper) result);
        } else if (resultClass == ActivityClientWrapper.ActivityClientControllerSingletonWrapper.class) {
            return (T) ((ActivityClientWrapper.ActivityClientControllerSingletonWrapper) null).unwrap((ActivityClientWrapper.ActivityClientControllerSingletonWrapper) result);
        } else if (resultClass == ActivityClientWrapper.class) {
            return (T) ActivityClientWrapper.unwrap((ActivityClientWrapper) result);
        } else if (resultClass == ActivityManagerReflector.AppTaskReflector.class) {
            return (T) ((ActivityManagerReflector.AppTaskReflector) null).unwrap((ActivityManagerReflector.AppTaskReflector) result);
        } else if (resultClass == ActivityManagerReflector.class) {
            return (T) ActivityManagerReflector.unwrap((ActivityManagerReflector) result);
        } else if (resultClass == ActivityManagerNativeReflector.class) {
            return (T) ActivityManagerNativeReflector.unwrap((ActivityManagerNativeReflector) result);
        } else if (resultClass == ActivityTaskManagerRef.class) {
            return (T) ActivityTaskManagerRef.unwrap((ActivityTaskManagerRef) result);
        } else if (resultClass == ActivityThreadRef.ActivityClientRecordRef.class) {
            return (T) ActivityThreadRef.ActivityClientRecordRef.unwrap((ActivityThreadRef.ActivityClientRecordRef) result);
        } else if (resultClass == ActivityThreadRef.AppBindDataRef.class) {
            return (T) ActivityThreadRef.AppBindDataRef.unwrap((ActivityThreadRef.AppBindDataRef) result);
        } else if (resultClass == ActivityThreadRef.BindServiceDataRef.class) {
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
        } else if (resultClass == ClientTransactionHandlerWrapper.class) {
            return (T) ClientTransactionHandlerWrapper.unwrap((ClientTransactionHandlerWrapper) result);
        } else if (resultClass == ContentProviderHolderWrapper.class) {
            return (T) ContentProviderHolderWrapper.unwrap((ContentProviderHolderWrapper) result);
        } else if (resultClass == ContextImplWrapper.class) {
            return (T) ContextImplWrapper.unwrap((ContextImplWrapper) result);
        } else if (resultClass == DownloadManagerRef.class) {
            return (T) DownloadManagerRef.unwrap((DownloadManagerRef) result);
        } else if (resultClass == IActivityManagerRef.ContentProviderHolderRef.class) {
            // The nested ContentProviderHolderRef is unwrapped through its own branch. Passing
            // IActivityManagerRef.class with one of these holders fails the cast in the
            // IActivityManagerRef branch rather than unwrapping the holder.
            return (T) ((IActivityManagerRef.ContentProviderHolderRef) null).unwrap((IActivityManagerRef.ContentProviderHolderRef) result);
        } else if (resultClass == SingletonRef.class) {
            return (T) SingletonRef.unwrap((SingletonRef) result);
        } else if (resultClass == InstrumentationRef.class) {
            return (T) InstrumentationRef.unwrap((InstrumentationRef) result);
        } else if (resultClass == ServiceConnectionWrapper.class) {
            return (T) ServiceConnectionWrapper.unwrap((ServiceConnectionWrapper) result);
        } else if (resultClass == ServiceConnectionRef.class) {
            return (T) ServiceConnectionRef.unwrap((ServiceConnectionRef) result);
        } else if (resultClass == LoadedApkRef.class) {
            return (T) LoadedApkRef.unwrap((LoadedApkRef) result);
        } else if (resultClass == ResourcesManagerWrapper.class) {
            return (T) ResourcesManagerWrapper.unwrap((ResourcesManagerWrapper) result);
        } else if (resultClass == ConfigurationChangeItemWrapper.class) {
            return (T) ConfigurationChangeItemWrapper.unwrap((ConfigurationChangeItemWrapper) result);
        } else if (resultClass == StorageManagerWrapper.class) {
            return (T) StorageManagerWrapper.unwrap((StorageManagerWrapper) result);
        } else if (resultClass == LocationManagerProxy.class) {
            return (T) LocationManagerProxy.unwrap((LocationManagerProxy) result);
        } else if (resultClass == SystemServiceRegistryReflector.class) {
            return (T) SystemServiceRegistryReflector.unwrap((SystemServiceRegistryReflector) result);
        } else if (resultClass == ContentValuesProxy.class) {
            return (T) ContentValuesProxy.unwrap((ContentValuesProxy) result);
        } else if (resultClass == IntentRef.class) {
            return (T) IntentRef.unwrap((IntentRef) result);
        } else if (resultClass == PackageParserRef.class) {
            return (T) PackageParserRef.unwrap((PackageParserRef) result);
        } else if (resultClass == PackageParserCertRef.class) {
            return (T) PackageParserCertRef.unwrap((PackageParserCertRef) result);
        } else if (resultClass == PackageParserInfoRef.class) {
            return (T) PackageParserInfoRef.unwrap((PackageParserInfoRef) result);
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
        } else if (resultClass == NetworkDomainRef.class) {
            return (T) NetworkDomainRef.unwrap((NetworkDomainRef) result);
        } else if (resultClass == VMRuntimeRef.class) {
            return (T) VMRuntimeRef.unwrap((VMRuntimeRef) result);
        } else if (resultClass == ResourceAccess.StyleableRefs.class) {
            return (T) ResourceAccess.StyleableRefs.unwrap((ResourceAccess.StyleableRefs) result);
        } else if (resultClass == HandlerRef.class) {
            return (T) HandlerRef.unwrap((HandlerRef) result);
        } else if (resultClass == ProcessRef.class) {
            return (T) ProcessRef.unwrap((ProcessRef) result);
        } else if (resultClass == ServiceManagerRef.class) {
            return (T) ServiceManagerRef.unwrap((ServiceManagerRef) result);
        } else if (resultClass == InputMethodManagerRef.class) {
            return (T) InputMethodManagerRef.unwrap((InputMethodManagerRef) result);
        } else if (resultClass == IActivityManagerRef.class) {
            return (T) IActivityManagerRef.unwrap((IActivityManagerRef) result);
        } else if (resultClass == ProxyWrapper.class) {
            return (T) ProxyWrapper.unwrap((ProxyWrapper) result);
        } else if (resultClass == RApplicationRef.class) {
            return (T) RApplicationRef.unwrap((RApplicationRef) result);
        } else if (resultClass == ThreadGroupAccessor.class) {
            return (T) ThreadGroupAccessor.unwrap((ThreadGroupAccessor) result);
        } else if (resultClass == SettingsCompat.NameValueCacheOreo.class) {
            // All three SettingsCompat keys cast result to their own nested type. A holder passed
            // under a cache key fails that cast instead of reaching a different unwrap.
            return (T) SettingsCompat.NameValueCacheOreo.unwrap((SettingsCompat.NameValueCacheOreo) result);
        } else if (resultClass == SettingsCompat.ContentProviderHolder.class) {
            return (T) SettingsCompat.ContentProviderHolder.unwrap((SettingsCompat.ContentProviderHolder) result);
        } else if (resultClass == SettingsCompat.NameValueCache.class) {
            return (T) SettingsCompat.NameValueCache.unwrap((SettingsCompat.NameValueCache) result);
        }
        // Unlisted classes fall through to here, so encode returns result itself. convert relies
        // on this to hand plain objects back untouched.
        return (T) result;
    }

    /**
     * Unwraps a wrapper without the caller naming its type, by keying encode on the object's
     * runtime class. For an IntentRef instance, getClass() is IntentRef.class, so encode calls
     * IntentRef.unwrap and convert returns what that yields. For an object whose class is not
     * listed, such as a String, no branch matches and the same String returns. There is no reverse
     * counterpart: wrapping always needs decode with an explicit target class, since a raw
     * object's class says nothing about which wrapper to build.
     */
    static public <T> T convert(Object result) {
        // Checked first because getClass() on null would throw NullPointerException. A null input
        // therefore gives a null output without touching encode.
        if (result == null) {
            return null;
        }

        // getClass() yields the exact runtime class. That matches encode's identity tests only for
        // an instance of a listed wrapper itself, not of a subclass, so a subclass instance passes
        // through still wrapped. Since the key is taken from the object, the cast inside the
        // matching branch cannot fail here.
        Object encoded = encode(result.getClass(), result);
        // result is known to be non-null, and the pass-through path returns it unchanged. So
        // encode returns null only when the matched unwrap returned null, and in that case the
        // wrapper itself is returned instead.
        if (encoded != null) {
            return (T) encoded;
        }
        // Because of this fallback, a caller may receive a wrapper back even after a match.
        // convert never yields null for a non-null input, so callers cannot use null to detect an
        // empty wrapper.
        return (T) result;
    }
}
