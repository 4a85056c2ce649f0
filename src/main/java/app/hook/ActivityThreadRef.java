/*
 * Exposes private state and methods of android.app.ActivityThread and several of its nested
 * classes through reflection handles. Each handle keeps the framework object in target, built by
 * wrap and read back by unwrap. The Field, Method and Constructor objects a handle needs are
 * mostly looked up by name on first use and kept in static fields shared by every handle of that
 * type. Static framework members are reached with a null receiver and instance members through
 * target. Handles pass raw objects to one another through wrap and unwrap, as getBoundApplication,
 * setHandler and the provider-installing calls do, and reflective failures inside accessors come
 * back as an unchecked RuntimeException carrying the original cause.
 */
package app.hook;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.util.ArrayMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An instance is only a handle around target. The static reflection objects declared below start
 * as null and are filled lazily by whichever accessor runs first. Because they are static, a
 * lookup done through one handle is reused by every other handle. If getDeclaredField or
 * getDeclaredMethod throws, nothing is stored, so the next call tries the lookup again.
 */
@TargetClass("android.app.ActivityThread")
public class ActivityThreadRef {
  /**
   * Assigned once in the static block below and not reassigned anywhere in this class. Every
   * lookup in the outer class starts from this Class object.
   */
  public static Class activityThreadClass = null;
  /**
   * Receiver for every instance getter, setter and invoke in the outer class. A handle whose
   * target is null still exists, but those accessors then fail. Field.get, Field.set and
   * Method.invoke throw NullPointerException for an instance member with a null receiver, and that
   * exception reaches the caller wrapped in RuntimeException.
   */
  public Object target = null;
  public static Method currentActivityThreadMethod = null;
  public static Method getSystemContextMethod = null;
  /**
   * installProvider and installProviderLegacy each cache a Method object for the same framework
   * name, installProvider. They are kept apart because the two overloads differ in the holder
   * parameter type, and one shared field would hand one path the other path's overload.
   */
  public static Method installProviderMethod = null;
  public static Method installProviderLegacyMethod = null;
  public static Method getApplicationThreadMethod = null;
  public static Field instrumentationField = null;
  public static Field packageManagerField = null;
  public static Field permissionManagerField = null;
  public static Field providerMapField = null;
  public static Field boundApplicationField = null;
  public static Field initialApplicationField = null;
  public static Field allApplicationsField = null;
  public static Field servicesField = null;
  public static Field packagesField = null;
  public static Field activitiesField = null;
  public static Field handlerField = null;
  public static Field hiddenApiWarningShownField = null;
  /**
   * The instance fields from here down are plain Java fields that nothing reads or writes; every
   * getter and setter below goes straight to target. They are private, so that a Kotlin caller's
   * property (activityThread.instrumentation = x) reaches the getter or setter, not a field.
   */
  private Instrumentation instrumentation = null;
  private Map<IBinder, Object> providerTokens = null;
  private Map<IBinder, Service> services = null;
  private Application application = null;
  private Map activities = null;
  private ArrayList<Application> allApplications = null;
  private HandlerRef handler = null;
  private boolean hiddenApiWarningShown = false;
  private AppBindDataRef bindData = null;
  private ArrayMap<String, WeakReference<Object>> packageRefs = null;
  public static IInterface cachedActivityManager = null;
  public static IInterface cachedPermissionManagerService = null;

  static {
    // The class is resolved when this wrapper is first initialised, not when an accessor runs. If
    // it cannot be found, the RuntimeException thrown here surfaces as ExceptionInInitializerError
    // on that first use. Any later use of the wrapper class in the same process gets
    // NoClassDefFoundError, so a missing framework class fails loudly and early.
    try {
      activityThreadClass = Class.forName("android.app.ActivityThread");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * @param param is ContentProviderHolder type
   */
  @HookMarker
  public void installProvider(
      Context context,
      Object param,
      Object info,
      Boolean noisy,
      Boolean noReleaseNeeded,
      Boolean stable) {
    // The branch decides which holder wrapper param must be. When isSdkAtLeast26() returns false,
    // param is cast to IActivityManagerRef.ContentProviderHolderRef; otherwise it is cast to
    // ContentProviderHolderWrapper. A param of the other type throws ClassCastException here,
    // outside any try, so it is not wrapped. A null noisy, noReleaseNeeded or stable throws
    // NullPointerException when unboxed into the boolean parameters.
    if (!VersionCheck.Companion.isSdkAtLeast26()) {
      installProviderLegacy(
          context,
          (IActivityManagerRef.ContentProviderHolderRef) param,
          info,
          noisy,
          noReleaseNeeded,
          stable);
    } else {
      // Whatever the private helper returns, the invoked framework method's result or null for a
      // void method, is dropped here. installProvider itself returns nothing, so a caller needing
      // that result must go through the helpers.
      installProviderModern(
          context,
          (ContentProviderHolderWrapper) param,
          info,
          noisy,
          noReleaseNeeded,
          stable);
    }
  }

  /**
   * Writes the static sPackageManager field, so no ActivityThread instance is needed. The lookup
   * cache is shared with getPackageManager, and whichever of the two runs first pays for
   * getDeclaredField and setAccessible. The value passes through TypeConverter.convert before it
   * is stored.
   */
  public static void setPackageManager(IInterface packageManagerService) {
    try {
      if (packageManagerField == null) {
        packageManagerField = activityThreadClass.getDeclaredField("sPackageManager");
        packageManagerField.setAccessible(true);
      }
      // The null receiver is correct only because the field is static. Passing target here would
      // also work for a static field, since Field.set ignores the receiver in that case, but null
      // keeps the method usable without any handle.
      packageManagerField.set(
          null, TypeConverter.convert(packageManagerService));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Same pattern as setPackageManager, applied to the static sPermissionManager field. On a
   * framework class that declares no such field, getDeclaredField throws NoSuchFieldException and
   * the caller gets it inside a RuntimeException. The cache stays null in that case, so every
   * later call repeats the failed lookup.
   */
  public static void setPermissionManager(IInterface permissionManagerService) {
    try {
      if (permissionManagerField == null) {
        permissionManagerField = activityThreadClass.getDeclaredField("sPermissionManager");
        permissionManagerField.setAccessible(true);
      }
      permissionManagerField.set(
          null, TypeConverter.convert(permissionManagerService));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Null-safe, so setters such as setBoundApplication(null) store null in the framework field
   * instead of throwing. For a non-null handle it returns target as is, and that may itself be
   * null.
   */
  public static Object unwrap(ActivityThreadRef activityThreadRef) {
    if (activityThreadRef == null) return null;
    return activityThreadRef.target;
  }

  /**
   * Allocates a new handle on every call and does no caching. Two wraps of the same framework
   * object are different handles with the same target, so compare targets, not handles. Any state
   * kept only on a handle is not shared between them.
   */
  public static ActivityThreadRef wrap(Object activityThread) {
    ActivityThreadRef activityThreadRef = new ActivityThreadRef();
    activityThreadRef.target = activityThread;
    return activityThreadRef;
  }

  /**
   * Calls the static framework method with a null receiver and wraps its result. A fresh handle
   * comes back on every call. If the invoked method returns null, the handle is still returned,
   * with a null target, and its instance accessors then throw as described for target.
   */
  public static ActivityThreadRef currentActivityThread() {
    try {
      if (currentActivityThreadMethod == null) {
        currentActivityThreadMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
        currentActivityThreadMethod.setAccessible(true);
      }
      return wrap(currentActivityThreadMethod.invoke(null));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the static sPackageManager field with a null receiver. The value is cast to IInterface;
   * a value of another type throws ClassCastException, which is rethrown as RuntimeException. A
   * null field value comes back as null.
   */
  public static IInterface getPackageManager() {
    try {
      if (packageManagerField == null) {
        packageManagerField = activityThreadClass.getDeclaredField("sPackageManager");
        packageManagerField.setAccessible(true);
      }
      return (IInterface) packageManagerField.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the static sPermissionManager field with a null receiver, sharing its lookup cache with
   * setPermissionManager. The cast and failure behaviour match getPackageManager, so a class
   * without the field yields a RuntimeException, not null.
   */
  public static IInterface getPermissionManager() {
    try {
      if (permissionManagerField == null) {
        permissionManagerField = activityThreadClass.getDeclaredField("sPermissionManager");
        permissionManagerField.setAccessible(true);
      }
      return (IInterface) permissionManagerField.get(null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Resolves the installProvider overload whose second parameter is
   * android.app.ContentProviderHolder. The parameter list is built from Class.forName names and
   * three boolean.class entries. The primitive class matters: Boolean.class would not match a
   * boolean parameter, and getDeclaredMethod would throw NoSuchMethodException, surfacing as
   * RuntimeException.
   */
  @ParameterTypes({
    "android.content.Context",
    "android.app.ContentProviderHolder",
    "android.content.pm.ProviderInfo",
    "boolean",
    "boolean",
    "boolean"
  })
  private Object installProviderModern(
      Context context,
      ContentProviderHolderWrapper param,
      Object info,
      boolean noisy,
      boolean noReleaseNeeded,
      boolean stable) {
    try {
      if (installProviderMethod == null) {
        installProviderMethod =
            activityThreadClass.getDeclaredMethod(
                "installProvider",
                Class.forName("android.content.Context"),
                Class.forName("android.app.ContentProviderHolder"),
                Class.forName("android.content.pm.ProviderInfo"),
                boolean.class,
                boolean.class,
                boolean.class);
        installProviderMethod.setAccessible(true);
      }

      // Method.invoke autoboxes the three booleans and unboxes them again for the primitive
      // parameters. The holder is unwrapped to the raw framework object before the call. For a
      // void framework method, invoke returns null, so the returned Object tells nothing by
      // itself.
      return installProviderMethod.invoke(
          target,
          context,
          ContentProviderHolderWrapper.unwrap(param),
          info,
          noisy,
          noReleaseNeeded,
          stable);
    } catch (Exception e) {
      // An exception thrown inside the framework's installProvider arrives as
      // InvocationTargetException. The caller therefore sees RuntimeException whose cause is
      // InvocationTargetException, whose cause in turn is the framework exception. Unwrap twice to
      // reach it.
      throw new RuntimeException(e);
    }
  }

  /**
   * The holder type here is a nested class, so Class.forName needs its binary name with a dollar
   * sign, IActivityManager$ContentProviderHolder. A dotted name would not be found. On a framework
   * where that nested class does not exist, the lookup fails with ClassNotFoundException, and
   * installProvider routes around this method by its SDK check.
   */
  @ParameterTypes({
    "android.content.Context",
    "android.app.IActivityManager$ContentProviderHolder",
    "android.content.pm.ProviderInfo",
    "boolean",
    "boolean",
    "boolean"
  })
  private Object installProviderLegacy(
      Context context,
      IActivityManagerRef.ContentProviderHolderRef param,
      Object info,
      boolean noisy,
      boolean noReleaseNeeded,
      boolean stable) {
    try {
      if (installProviderLegacyMethod == null) {
        installProviderLegacyMethod =
            activityThreadClass.getDeclaredMethod(
                "installProvider",
                Class.forName("android.content.Context"),
                Class.forName("android.app.IActivityManager$ContentProviderHolder"),
                Class.forName("android.content.pm.ProviderInfo"),
                boolean.class,
                boolean.class,
                boolean.class);
        installProviderLegacyMethod.setAccessible(true);
      }

      // Mirrors installProviderModern but unwraps through
      // IActivityManagerRef.ContentProviderHolderRef. It uses the separate
      // installProviderLegacyMethod cache, so the two overloads never overwrite each other's
      // Method object.
      return installProviderLegacyMethod.invoke(
          target,
          context,
          IActivityManagerRef.ContentProviderHolderRef.unwrap(param),
          info,
          noisy,
          noReleaseNeeded,
          stable);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes mInstrumentation on target after passing the value through TypeConverter.convert. The
   * lookup cache is shared with getInstrumentation, so a value set here is what a later
   * getInstrumentation on any handle for the same ActivityThread reads back.
   */
  public void setInstrumentation(Instrumentation instrumentation) {
    try {
      if (instrumentationField == null) {
        instrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
        instrumentationField.setAccessible(true);
      }
      instrumentationField.set(target, TypeConverter.convert(instrumentation));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Replaces the mPackages map object itself, not its contents. A map obtained earlier from
   * getPackages still refers to the old object. Code that later reads mPackages through the
   * framework sees only what was set here.
   */
  public void setPackages(ArrayMap packages) {
    try {
      if (packagesField == null) {
        packagesField = activityThreadClass.getDeclaredField("mPackages");
        packagesField.setAccessible(true);
      }
      packagesField.set(target, TypeConverter.convert(packages));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Replaces mProviderMap on target. getProviderMap returns the stored object directly, so after
   * this call it returns the value stored here, or whatever TypeConverter.convert produced from
   * it.
   */
  public void setProviderMap(Map providerMap) {
    try {
      if (providerMapField == null) {
        providerMapField = activityThreadClass.getDeclaredField("mProviderMap");
        providerMapField.setAccessible(true);
      }
      providerMapField.set(target, TypeConverter.convert(providerMap));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Replaces mServices on target and shares its lookup with getServices. As with the other
   * setters, a handle with a null target makes Field.set throw NullPointerException, which arrives
   * wrapped in RuntimeException.
   */
  public void setServices(Map services) {
    try {
      if (servicesField == null) {
        servicesField = activityThreadClass.getDeclaredField("mServices");
        servicesField.setAccessible(true);
      }
      servicesField.set(target, TypeConverter.convert(services));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Invokes the framework's getApplicationThread on target and returns the raw result untyped. No
   * wrapper is applied, so callers cast it or pass it to another reflective call themselves.
   */
  public Object getApplicationThread() {
    try {
      if (getApplicationThreadMethod == null) {
        getApplicationThreadMethod = activityThreadClass.getDeclaredMethod("getApplicationThread");
        getApplicationThreadMethod.setAccessible(true);
      }
      return getApplicationThreadMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the map object held in mActivities, not a snapshot. Adding to or removing from it
   * changes ActivityThread's own map. A value that is not a Map throws ClassCastException, which
   * is rethrown as RuntimeException.
   */
  public Map getActivities() {
    try {
      if (activitiesField == null) {
        activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);
      }
      return (Map) activitiesField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public ArrayList getAllApplications() {
    try {
      if (allApplicationsField == null) {
        allApplicationsField = activityThreadClass.getDeclaredField("mAllApplications");
        allApplicationsField.setAccessible(true);
      }
      return (ArrayList) allApplicationsField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The field value is wrapped even when it is null. The result is therefore a non-null
   * AppBindDataRef whose target may be null, and its instance accessors then fail instead of this
   * method returning null.
   */
  public AppBindDataRef getBoundApplication() {
    try {
      if (boundApplicationField == null) {
        boundApplicationField = activityThreadClass.getDeclaredField("mBoundApplication");
        boundApplicationField.setAccessible(true);
      }
      return AppBindDataRef.wrap(boundApplicationField.get(target));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the handler field mH and wraps it with HandlerRef.wrap. The pairing with setHandler,
   * which stores HandlerRef.unwrap of its argument, lets callers read the handler, swap it, and
   * write it back through handles only.
   */
  public HandlerRef getHandler() {
    try {
      if (handlerField == null) {
        handlerField = activityThreadClass.getDeclaredField("mH");
        handlerField.setAccessible(true);
      }
      return HandlerRef.wrap(handlerField.get(target));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Field.get boxes the primitive boolean field, and the Boolean cast is then unboxed into the
   * boolean return. A non-boolean field type throws ClassCastException, which is rethrown as
   * RuntimeException.
   */
  public boolean isHiddenApiWarningShown() {
    try {
      if (hiddenApiWarningShownField == null) {
        hiddenApiWarningShownField = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
        hiddenApiWarningShownField.setAccessible(true);
      }
      return (Boolean) hiddenApiWarningShownField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads mInitialApplication from target and casts it to Application, returning null when the
   * field is null. Its lookup is shared with setInitialApplication.
   */
  public Application getInitialApplication() {
    try {
      if (initialApplicationField == null) {
        initialApplicationField = activityThreadClass.getDeclaredField("mInitialApplication");
        initialApplicationField.setAccessible(true);
      }
      return (Application) initialApplicationField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Instrumentation getInstrumentation() {
    try {
      if (instrumentationField == null) {
        instrumentationField = activityThreadClass.getDeclaredField("mInstrumentation");
        instrumentationField.setAccessible(true);
      }
      return (Instrumentation) instrumentationField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the ArrayMap stored in mPackages as a raw type. Changes to it affect ActivityThread
   * directly; setPackages instead swaps in a different map object.
   */
  public ArrayMap getPackages() {
    try {
      if (packagesField == null) {
        packagesField = activityThreadClass.getDeclaredField("mPackages");
        packagesField.setAccessible(true);
      }
      return (ArrayMap) packagesField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Map getProviderMap() {
    try {
      if (providerMapField == null) {
        providerMapField = activityThreadClass.getDeclaredField("mProviderMap");
        providerMapField.setAccessible(true);
      }
      return (Map) providerMapField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Map getServices() {
    try {
      if (servicesField == null) {
        servicesField = activityThreadClass.getDeclaredField("mServices");
        servicesField.setAccessible(true);
      }
      return (Map) servicesField.get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Invokes getSystemContext on target and wraps the result with ContextImplWrapper.wrap. Every
   * call invokes the framework method again and builds a new wrapper.
   */
  public ContextImplWrapper getSystemContext() {
    try {
      if (getSystemContextMethod == null) {
        getSystemContextMethod = activityThreadClass.getDeclaredMethod("getSystemContext");
        getSystemContextMethod.setAccessible(true);
      }
      return ContextImplWrapper.wrap(getSystemContextMethod.invoke(target));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    // The target's string and Object.toString of the handle are joined with no separator. A handle
    // around a null target prints only the handle's own class name and hash. The same format is
    // used by every nested handle below.
    return target != null ? target.toString() + super.toString() : super.toString();
  }

  public void setActivities(Map activities) {
    try {
      if (activitiesField == null) {
        activitiesField = activityThreadClass.getDeclaredField("mActivities");
        activitiesField.setAccessible(true);
      }
      activitiesField.set(target, TypeConverter.convert(activities));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setAllApplications(ArrayList allApplications) {
    try {
      if (allApplicationsField == null) {
        allApplicationsField = activityThreadClass.getDeclaredField("mAllApplications");
        allApplicationsField.setAccessible(true);
      }
      allApplicationsField.set(target, TypeConverter.convert(allApplications));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Stores the raw object unwrapped from the AppBindDataRef, so passing a handle from
   * getBoundApplication back here writes the same framework object. A null handle stores null,
   * because AppBindDataRef.unwrap(null) returns null.
   */
  public void setBoundApplication(AppBindDataRef boundApplication) {
    try {
      if (boundApplicationField == null) {
        boundApplicationField = activityThreadClass.getDeclaredField("mBoundApplication");
        boundApplicationField.setAccessible(true);
      }
      boundApplicationField.set(target, AppBindDataRef.unwrap(boundApplication));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Unwraps the HandlerRef and writes the raw handler into mH on target. The lookup cache is
   * shared with getHandler.
   */
  public void setHandler(HandlerRef handler) {
    try {
      if (handlerField == null) {
        handlerField = activityThreadClass.getDeclaredField("mH");
        handlerField.setAccessible(true);
      }
      handlerField.set(target, HandlerRef.unwrap(handler));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The boolean is autoboxed by Field.set's Object parameter and unboxed again for the primitive
   * field. No TypeConverter.convert step is used here, unlike most other setters.
   */
  public void setHiddenApiWarningShown(boolean hiddenApiWarningShown) {
    try {
      if (hiddenApiWarningShownField == null) {
        hiddenApiWarningShownField = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
        hiddenApiWarningShownField.setAccessible(true);
      }
      hiddenApiWarningShownField.set(target, hiddenApiWarningShown);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setInitialApplication(Application initialApplication) {
    try {
      if (initialApplicationField == null) {
        initialApplicationField = activityThreadClass.getDeclaredField("mInitialApplication");
        initialApplicationField.setAccessible(true);
      }
      initialApplicationField.set(target, TypeConverter.convert(initialApplication));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Handle for ActivityThread$NewIntentData with its own class reference and field caches. Failure
   * to load that nested class is reported the same way as in the outer static block, at first use
   * of this handle type.
   */
  @TargetClass("android.app.ActivityThread$NewIntentData")
  public static class NewIntentDataRef {
    public static Class newIntentDataClass = null;
    public static Field intentsField = null;
    public static Field tokenField = null;
    public static Field andPauseField = null;
    public Object target = null;
    private List<Object> intents = null;
    private IBinder token = null;
    private boolean andPause = false;

    static {
      try {
        newIntentDataClass = Class.forName("android.app.ActivityThread$NewIntentData");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(NewIntentDataRef newIntentDataRef) {
      if (newIntentDataRef == null) return null;
      return newIntentDataRef.target;
    }

    public static NewIntentDataRef wrap(Object newIntentData) {
      NewIntentDataRef newIntentDataRef = new NewIntentDataRef();
      newIntentDataRef.target = newIntentData;
      return newIntentDataRef;
    }

    /**
     * Reads the primitive andPause field; the boxed Boolean from Field.get is unboxed into the
     * return value.
     */
    public boolean isAndPause() {
      try {
        if (andPauseField == null) {
          andPauseField = newIntentDataClass.getDeclaredField("andPause");
          andPauseField.setAccessible(true);
        }
        return (Boolean) andPauseField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returns the List stored in intents as a raw type, not a copy. Its elements are whatever the
     * framework put there, and nothing is checked against the List<Object> field declared on this
     * handle.
     */
    public List getIntents() {
      try {
        if (intentsField == null) {
          intentsField = newIntentDataClass.getDeclaredField("intents");
          intentsField.setAccessible(true);
        }
        return (List) intentsField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public IBinder getToken() {
      try {
        if (tokenField == null) {
          tokenField = newIntentDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        return (IBinder) tokenField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Writes andPause directly with an autoboxed boolean. Note that isAndPause and this setter
     * share andPauseField, so either one performs the lookup.
     */
    public void setAndPause(boolean andPause) {
      try {
        if (andPauseField == null) {
          andPauseField = newIntentDataClass.getDeclaredField("andPause");
          andPauseField.setAccessible(true);
        }
        andPauseField.set(target, andPause);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setIntents(List intents) {
      try {
        if (intentsField == null) {
          intentsField = newIntentDataClass.getDeclaredField("intents");
          intentsField.setAccessible(true);
        }
        intentsField.set(target, TypeConverter.convert(intents));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setToken(IBinder token) {
      try {
        if (tokenField == null) {
          tokenField = newIntentDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        tokenField.set(target, TypeConverter.convert(token));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Handle for ActivityThread$ServiceArgsData. Its getters return boxed Integer and Boolean rather
   * than primitives, and its setters take boxed values. A caller can receive null if the framework
   * field's declared type is a reference type holding null.
   */
  @TargetClass("android.app.ActivityThread$ServiceArgsData")
  public static class ServiceArgsDataRef {
    public static Class serviceArgsDataClass = null;
    public static Field tokenField = null;
    public static Field taskRemovedField = null;
    public static Field startIdField = null;
    public static Field flagsField = null;
    public static Field argsField = null;
    public Object target = null;
    private IBinder token = null;
    private Boolean taskRemoved = null;
    private Integer startId = null;
    private Integer flags = null;
    private Intent args = null;

    static {
      try {
        serviceArgsDataClass = Class.forName("android.app.ActivityThread$ServiceArgsData");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(ServiceArgsDataRef serviceArgsDataRef) {
      if (serviceArgsDataRef == null) return null;
      return serviceArgsDataRef.target;
    }

    public static ServiceArgsDataRef wrap(Object serviceArgsData) {
      ServiceArgsDataRef serviceArgsDataRef = new ServiceArgsDataRef();
      serviceArgsDataRef.target = serviceArgsData;
      return serviceArgsDataRef;
    }

    public Intent getArgs() {
      try {
        if (argsField == null) {
          argsField = serviceArgsDataClass.getDeclaredField("args");
          argsField.setAccessible(true);
        }
        return (Intent) argsField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The Integer cast works for a primitive int field too, because Field.get boxes primitives. If
     * the framework stores flags as another numeric type, the cast throws ClassCastException,
     * which is rethrown as RuntimeException.
     */
    public Integer getFlags() {
      try {
        if (flagsField == null) {
          flagsField = serviceArgsDataClass.getDeclaredField("flags");
          flagsField.setAccessible(true);
        }
        return (Integer) flagsField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Integer getStartId() {
      try {
        if (startIdField == null) {
          startIdField = serviceArgsDataClass.getDeclaredField("startId");
          startIdField.setAccessible(true);
        }
        return (Integer) startIdField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getTaskRemoved() {
      try {
        if (taskRemovedField == null) {
          taskRemovedField = serviceArgsDataClass.getDeclaredField("taskRemoved");
          taskRemovedField.setAccessible(true);
        }
        return (Boolean) taskRemovedField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public IBinder getToken() {
      try {
        if (tokenField == null) {
          tokenField = serviceArgsDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        return (IBinder) tokenField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setArgs(Intent args) {
      try {
        if (argsField == null) {
          argsField = serviceArgsDataClass.getDeclaredField("args");
          argsField.setAccessible(true);
        }
        argsField.set(target, TypeConverter.convert(args));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The boxed value passes through TypeConverter.convert and then to Field.set. For a primitive
     * int field, Field.set unboxes it, so the converted value must be an Integer or a type that
     * widens to int.
     */
    public void setFlags(Integer flags) {
      try {
        if (flagsField == null) {
          flagsField = serviceArgsDataClass.getDeclaredField("flags");
          flagsField.setAccessible(true);
        }
        flagsField.set(target, TypeConverter.convert(flags));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setStartId(Integer startId) {
      try {
        if (startIdField == null) {
          startIdField = serviceArgsDataClass.getDeclaredField("startId");
          startIdField.setAccessible(true);
        }
        startIdField.set(target, TypeConverter.convert(startId));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setTaskRemoved(Boolean taskRemoved) {
      try {
        if (taskRemovedField == null) {
          taskRemovedField = serviceArgsDataClass.getDeclaredField("taskRemoved");
          taskRemovedField.setAccessible(true);
        }
        taskRemovedField.set(target, TypeConverter.convert(taskRemoved));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setToken(IBinder token) {
      try {
        if (tokenField == null) {
          tokenField = serviceArgsDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        tokenField.set(target, TypeConverter.convert(token));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Handle for ActivityThread$BindServiceData, following the same lazy, per-field caching as the
   * other nested handles. The rebind getter and setter use a boxed Boolean.
   */
  @TargetClass("android.app.ActivityThread$BindServiceData")
  public static class BindServiceDataRef {
    public static Class bindServiceDataClass = null;
    public static Field tokenField = null;
    public static Field intentField = null;
    public static Field rebindField = null;
    public Object target = null;
    private IBinder token = null;
    private Intent intent = null;
    private Boolean rebind = null;

    static {
      try {
        bindServiceDataClass = Class.forName("android.app.ActivityThread$BindServiceData");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(BindServiceDataRef bindServiceDataRef) {
      if (bindServiceDataRef == null) return null;
      return bindServiceDataRef.target;
    }

    public static BindServiceDataRef wrap(Object bindServiceData) {
      BindServiceDataRef bindServiceDataRef = new BindServiceDataRef();
      bindServiceDataRef.target = bindServiceData;
      return bindServiceDataRef;
    }

    public Intent getIntent() {
      try {
        if (intentField == null) {
          intentField = bindServiceDataClass.getDeclaredField("intent");
          intentField.setAccessible(true);
        }
        return (Intent) intentField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Boolean getRebind() {
      try {
        if (rebindField == null) {
          rebindField = bindServiceDataClass.getDeclaredField("rebind");
          rebindField.setAccessible(true);
        }
        return (Boolean) rebindField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public IBinder getToken() {
      try {
        if (tokenField == null) {
          tokenField = bindServiceDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        return (IBinder) tokenField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Replaces the intent reference on target. An Intent obtained earlier from getIntent is left
     * unchanged and no longer attached to the record.
     */
    public void setIntent(Intent intent) {
      try {
        if (intentField == null) {
          intentField = bindServiceDataClass.getDeclaredField("intent");
          intentField.setAccessible(true);
        }
        intentField.set(target, TypeConverter.convert(intent));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setRebind(Boolean rebind) {
      try {
        if (rebindField == null) {
          rebindField = bindServiceDataClass.getDeclaredField("rebind");
          rebindField.setAccessible(true);
        }
        rebindField.set(target, TypeConverter.convert(rebind));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setToken(IBinder token) {
      try {
        if (tokenField == null) {
          tokenField = bindServiceDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        tokenField.set(target, TypeConverter.convert(token));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Handle for ActivityThread$CreateServiceData. Unlike most handles here, it can also build a new
   * framework object through create.
   */
  @TargetClass("android.app.ActivityThread$CreateServiceData")
  public static class CreateServiceDataRef {
    public static Class createServiceDataClass = null;
    public static Field compatInfoField = null;
    public static Field infoField = null;
    public static Field intentField = null;
    public static Field tokenField = null;
    public static Constructor constructor = null;
    public Object target = null;
    private Object compatInfo = null;
    private ServiceInfo info = null;
    private Intent intent = null;
    private IBinder token = null;

    static {
      try {
        createServiceDataClass = Class.forName("android.app.ActivityThread$CreateServiceData");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(CreateServiceDataRef createServiceDataRef) {
      if (createServiceDataRef == null) return null;
      return createServiceDataRef.target;
    }

    public static CreateServiceDataRef wrap(Object createServiceData) {
      CreateServiceDataRef createServiceDataRef = new CreateServiceDataRef();
      createServiceDataRef.target = createServiceData;
      return createServiceDataRef;
    }

    /**
     * Resolves the no-argument constructor with getDeclaredConstructor, so a non-public one is
     * found, and makes it accessible once. Each call builds a new framework object and wraps it.
     * Its fields hold whatever that constructor leaves until setToken, setInfo, setIntent and
     * setCompatInfo change them.
     */
    public static CreateServiceDataRef create() {
      try {
        if (constructor == null) {
          constructor = createServiceDataClass.getDeclaredConstructor();
          constructor.setAccessible(true);
        }
        return wrap(constructor.newInstance());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * compatInfo is handled as a plain Object here, so the getter returns it uncast and
     * setCompatInfo accepts any value.
     */
    public Object getCompatInfo() {
      try {
        if (compatInfoField == null) {
          compatInfoField = createServiceDataClass.getDeclaredField("compatInfo");
          compatInfoField.setAccessible(true);
        }
        return compatInfoField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public ServiceInfo getInfo() {
      try {
        if (infoField == null) {
          infoField = createServiceDataClass.getDeclaredField("info");
          infoField.setAccessible(true);
        }
        return (ServiceInfo) infoField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Intent getIntent() {
      try {
        if (intentField == null) {
          intentField = createServiceDataClass.getDeclaredField("intent");
          intentField.setAccessible(true);
        }
        return (Intent) intentField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public IBinder getToken() {
      try {
        if (tokenField == null) {
          tokenField = createServiceDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        return (IBinder) tokenField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setCompatInfo(Object compatInfo) {
      try {
        if (compatInfoField == null) {
          compatInfoField = createServiceDataClass.getDeclaredField("compatInfo");
          compatInfoField.setAccessible(true);
        }
        compatInfoField.set(target, TypeConverter.convert(compatInfo));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setInfo(ServiceInfo info) {
      try {
        if (infoField == null) {
          infoField = createServiceDataClass.getDeclaredField("info");
          infoField.setAccessible(true);
        }
        infoField.set(target, TypeConverter.convert(info));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setIntent(Intent intent) {
      try {
        if (intentField == null) {
          intentField = createServiceDataClass.getDeclaredField("intent");
          intentField.setAccessible(true);
        }
        intentField.set(target, TypeConverter.convert(intent));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setToken(IBinder token) {
      try {
        if (tokenField == null) {
          tokenField = createServiceDataClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        tokenField.set(target, TypeConverter.convert(token));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Reads and writes message-code constants of ActivityThread$H. All accessors are static and use
   * a null receiver, so target plays no part in them. A constant that the loaded H class does not
   * declare makes its accessor throw NoSuchFieldException, wrapped in RuntimeException.
   */
  @TargetClass("android.app.ActivityThread$H")
  public static class ActivityThreadHandlerRef {
    public static Class activityThreadHClass = null;
    public static Field launchActivityField = null;
    public static Field executeTransactionField = null;
    public static Field createServiceField = null;
    public static Field serviceArgsField = null;
    public static Field bindServiceField = null;
    public static Field unbindServiceField = null;
    public static Field scheduleCrashField = null;
    public static Field newIntentField = null;
    public static Field configurationChangedField = null;
    public static int launchActivityCode;
    public static int executeTransactionCode;
    public static int scheduleCrashCode;
    public static int createServiceCode;
    public static int serviceArgsCode;
    public static int bindServiceCode;
    public static int unbindServiceCode;
    public static int newIntentCode;
    public static int configurationChangedCode;
    public Object target = null;

    static {
      try {
        activityThreadHClass = Class.forName("android.app.ActivityThread$H");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(ActivityThreadHandlerRef activityThreadHandlerRef) {
      if (activityThreadHandlerRef == null) return null;
      return activityThreadHandlerRef.target;
    }

    public static ActivityThreadHandlerRef wrap(Object activityThreadHandler) {
      ActivityThreadHandlerRef activityThreadHandlerRef = new ActivityThreadHandlerRef();
      activityThreadHandlerRef.target = activityThreadHandler;
      return activityThreadHandlerRef;
    }

    /**
     * The Integer returned by Field.get for the static int field is unboxed into the int return.
     * Repeated calls after the first reuse the cached bindServiceField.
     */
    public static int getBindService() {
      try {
        if (bindServiceField == null) {
          bindServiceField = activityThreadHClass.getDeclaredField("BIND_SERVICE");
          bindServiceField.setAccessible(true);
        }
        return (Integer) bindServiceField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static int getConfigurationChanged() {
      try {
        if (configurationChangedField == null) {
          configurationChangedField = activityThreadHClass.getDeclaredField("CONFIGURATION_CHANGED");
          configurationChangedField.setAccessible(true);
        }
        return (Integer) configurationChangedField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static int getCreateService() {
      try {
        if (createServiceField == null) {
          createServiceField = activityThreadHClass.getDeclaredField("CREATE_SERVICE");
          createServiceField.setAccessible(true);
        }
        return (Integer) createServiceField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static int getExecuteTransaction() {
      try {
        if (executeTransactionField == null) {
          executeTransactionField = activityThreadHClass.getDeclaredField("EXECUTE_TRANSACTION");
          executeTransactionField.setAccessible(true);
        }
        return (Integer) executeTransactionField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Reads LAUNCH_ACTIVITY from H. A caller that reads several codes in turn stops at the first
     * one the running framework lacks, since each getter throws instead of returning a default.
     */
    public static int getLaunchActivity() {
      try {
        if (launchActivityField == null) {
          launchActivityField = activityThreadHClass.getDeclaredField("LAUNCH_ACTIVITY");
          launchActivityField.setAccessible(true);
        }
        return (Integer) launchActivityField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static int getNewIntent() {
      try {
        if (newIntentField == null) {
          newIntentField = activityThreadHClass.getDeclaredField("NEW_INTENT");
          newIntentField.setAccessible(true);
        }
        return (Integer) newIntentField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static int getScheduleCrash() {
      try {
        if (scheduleCrashField == null) {
          scheduleCrashField = activityThreadHClass.getDeclaredField("SCHEDULE_CRASH");
          scheduleCrashField.setAccessible(true);
        }
        return (Integer) scheduleCrashField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static int getServiceArgs() {
      try {
        if (serviceArgsField == null) {
          serviceArgsField = activityThreadHClass.getDeclaredField("SERVICE_ARGS");
          serviceArgsField.setAccessible(true);
        }
        return (Integer) serviceArgsField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static int getUnbindService() {
      try {
        if (unbindServiceField == null) {
          unbindServiceField = activityThreadHClass.getDeclaredField("UNBIND_SERVICE");
          unbindServiceField.setAccessible(true);
        }
        return (Integer) unbindServiceField.get(null);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Writes the static BIND_SERVICE field with a null receiver. The int is autoboxed for
     * Field.set, which unboxes it for the primitive field. The same holds for the other code
     * setters below.
     */
    public static void setBindService(int bindService) {
      try {
        if (bindServiceField == null) {
          bindServiceField = activityThreadHClass.getDeclaredField("BIND_SERVICE");
          bindServiceField.setAccessible(true);
        }
        bindServiceField.set(null, bindService);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setConfigurationChanged(int configurationChanged) {
      try {
        if (configurationChangedField == null) {
          configurationChangedField = activityThreadHClass.getDeclaredField("CONFIGURATION_CHANGED");
          configurationChangedField.setAccessible(true);
        }
        configurationChangedField.set(null, configurationChanged);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setCreateService(int createService) {
      try {
        if (createServiceField == null) {
          createServiceField = activityThreadHClass.getDeclaredField("CREATE_SERVICE");
          createServiceField.setAccessible(true);
        }
        createServiceField.set(null, createService);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setExecuteTransaction(int executeTransaction) {
      try {
        if (executeTransactionField == null) {
          executeTransactionField = activityThreadHClass.getDeclaredField("EXECUTE_TRANSACTION");
          executeTransactionField.setAccessible(true);
        }
        executeTransactionField.set(null, executeTransaction);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setLaunchActivity(int launchActivity) {
      try {
        if (launchActivityField == null) {
          launchActivityField = activityThreadHClass.getDeclaredField("LAUNCH_ACTIVITY");
          launchActivityField.setAccessible(true);
        }
        launchActivityField.set(null, launchActivity);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setNewIntent(int newIntent) {
      try {
        if (newIntentField == null) {
          newIntentField = activityThreadHClass.getDeclaredField("NEW_INTENT");
          newIntentField.setAccessible(true);
        }
        newIntentField.set(null, newIntent);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setScheduleCrash(int scheduleCrash) {
      try {
        if (scheduleCrashField == null) {
          scheduleCrashField = activityThreadHClass.getDeclaredField("SCHEDULE_CRASH");
          scheduleCrashField.setAccessible(true);
        }
        scheduleCrashField.set(null, scheduleCrash);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setServiceArgs(int serviceArgs) {
      try {
        if (serviceArgsField == null) {
          serviceArgsField = activityThreadHClass.getDeclaredField("SERVICE_ARGS");
          serviceArgsField.setAccessible(true);
        }
        serviceArgsField.set(null, serviceArgs);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void setUnbindService(int unbindService) {
      try {
        if (unbindServiceField == null) {
          unbindServiceField = activityThreadHClass.getDeclaredField("UNBIND_SERVICE");
          unbindServiceField.setAccessible(true);
        }
        unbindServiceField.set(null, unbindService);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Handle for ActivityThread$AppBindData, the object returned wrapped by getBoundApplication and
   * accepted by setBoundApplication.
   */
  @TargetClass("android.app.ActivityThread$AppBindData")
  public static class AppBindDataRef {
    public static Class appBindDataClass = null;
    public static Field appInfoField = null;
    public static Field infoField = null;
    public static Field processNameField = null;
    public static Field instrumentationNameField = null;
    public static Field providersField = null;
    public static Field restrictedBackupModeField = null;
    public Object target = null;
    private ApplicationInfo appInfo = null;
    private Object info = null;
    private String processName = null;
    private ComponentName instrumentationName = null;
    private List<ProviderInfo> providers = null;
    private boolean restrictedBackupMode = false;

    static {
      try {
        appBindDataClass = Class.forName("android.app.ActivityThread$AppBindData");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(AppBindDataRef appBindDataRef) {
      if (appBindDataRef == null) return null;
      return appBindDataRef.target;
    }

    public static AppBindDataRef wrap(Object appBindData) {
      AppBindDataRef appBindDataRef = new AppBindDataRef();
      appBindDataRef.target = appBindData;
      return appBindDataRef;
    }

    public ApplicationInfo getAppInfo() {
      try {
        if (appInfoField == null) {
          appInfoField = appBindDataClass.getDeclaredField("appInfo");
          appInfoField.setAccessible(true);
        }
        return (ApplicationInfo) appInfoField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The info field is handled untyped, so getInfo returns the raw object and setInfo accepts any
     * value after TypeConverter.convert.
     */
    public Object getInfo() {
      try {
        if (infoField == null) {
          infoField = appBindDataClass.getDeclaredField("info");
          infoField.setAccessible(true);
        }
        return infoField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public ComponentName getInstrumentationName() {
      try {
        if (instrumentationNameField == null) {
          instrumentationNameField = appBindDataClass.getDeclaredField("instrumentationName");
          instrumentationNameField.setAccessible(true);
        }
        return (ComponentName) instrumentationNameField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getProcessName() {
      try {
        if (processNameField == null) {
          processNameField = appBindDataClass.getDeclaredField("processName");
          processNameField.setAccessible(true);
        }
        return (String) processNameField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returns the providers list stored on target as a raw List, not a copy. Editing it changes
     * the framework record directly.
     */
    public List getProviders() {
      try {
        if (providersField == null) {
          providersField = appBindDataClass.getDeclaredField("providers");
          providersField.setAccessible(true);
        }
        return (List) providersField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Unboxes the boxed primitive from Field.get. A null target makes Field.get throw
     * NullPointerException, which arrives wrapped in RuntimeException.
     */
    public boolean isRestrictedBackupMode() {
      try {
        if (restrictedBackupModeField == null) {
          restrictedBackupModeField = appBindDataClass.getDeclaredField("restrictedBackupMode");
          restrictedBackupModeField.setAccessible(true);
        }
        return (Boolean) restrictedBackupModeField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setAppInfo(ApplicationInfo appInfo) {
      try {
        if (appInfoField == null) {
          appInfoField = appBindDataClass.getDeclaredField("appInfo");
          appInfoField.setAccessible(true);
        }
        appInfoField.set(target, TypeConverter.convert(appInfo));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setInfo(Object info) {
      try {
        if (infoField == null) {
          infoField = appBindDataClass.getDeclaredField("info");
          infoField.setAccessible(true);
        }
        infoField.set(target, TypeConverter.convert(info));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setInstrumentationName(ComponentName instrumentationName) {
      try {
        if (instrumentationNameField == null) {
          instrumentationNameField = appBindDataClass.getDeclaredField("instrumentationName");
          instrumentationNameField.setAccessible(true);
        }
        instrumentationNameField.set(target, TypeConverter.convert(instrumentationName));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setProcessName(String processName) {
      try {
        if (processNameField == null) {
          processNameField = appBindDataClass.getDeclaredField("processName");
          processNameField.setAccessible(true);
        }
        processNameField.set(target, TypeConverter.convert(processName));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setProviders(List providers) {
      try {
        if (providersField == null) {
          providersField = appBindDataClass.getDeclaredField("providers");
          providersField.setAccessible(true);
        }
        providersField.set(target, TypeConverter.convert(providers));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setRestrictedBackupMode(boolean restrictedBackupMode) {
      try {
        if (restrictedBackupModeField == null) {
          restrictedBackupModeField = appBindDataClass.getDeclaredField("restrictedBackupMode");
          restrictedBackupModeField.setAccessible(true);
        }
        restrictedBackupModeField.set(target, restrictedBackupMode);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Handle for ActivityThread$ProviderKey, keeping its own constructor cache. AuthorityKeyRef
   * below targets the same framework class but caches separately, so a lookup done through one is
   * not reused by the other.
   */
  @TargetClass("android.app.ActivityThread$ProviderKey")
  public static class ProviderKeyRef {
    public static Class providerKeyClass = null;
    public static Constructor keyConstructor = null;
    public Object target = null;

    static {
      try {
        providerKeyClass = Class.forName("android.app.ActivityThread$ProviderKey");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(ProviderKeyRef providerKeyRef) {
      if (providerKeyRef == null) return null;
      return providerKeyRef.target;
    }

    public static ProviderKeyRef wrap(Object providerKey) {
      ProviderKeyRef providerKeyRef = new ProviderKeyRef();
      providerKeyRef.target = providerKey;
      return providerKeyRef;
    }

    @ParameterTypes({"java.lang.String", "int.class"})
    public Object newKey(String authority, int sdkVersion) {
      try {
        if (keyConstructor == null) {
          // Class.forName("java.lang.String") resolves the same Class as String.class. The int
          // parameter must be int.class, because Integer.class would not match the constructor and
          // the lookup would throw NoSuchMethodException.
          keyConstructor = providerKeyClass.getDeclaredConstructor(Class.forName("java.lang.String"), int.class);
          keyConstructor.setAccessible(true);
        }
        return keyConstructor.newInstance(authority, sdkVersion);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Looks the authority field up and calls setAccessible on every call, with nothing cached.
     * AuthorityKeyRef.getAuthority reads the same field but keeps it in authorityField.
     */
    public String getAuthority() {
      try {
        Field field = providerKeyClass.getDeclaredField("authority");
        field.setAccessible(true);
        return (String) field.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Handle for ActivityThread$ProviderClientRecord. It reads and writes mHolder, mProvider and
   * mLocalProvider, and can build a new record through create.
   */
  @TargetClass("android.app.ActivityThread$ProviderClientRecord")
  public static class ProviderClientRecordRef {
    public static Class providerClientRecordClass = null;
    public static Field holderField = null;
    public static Field providerField = null;
    public static Field localProviderField = null;
    public static Constructor constructor = null;
    public Object target = null;
    private Object holder = null;
    private IInterface provider = null;
    private ContentProvider localProvider = null;

    static {
      try {
        providerClientRecordClass = Class.forName("android.app.ActivityThread$ProviderClientRecord");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(ProviderClientRecordRef providerClientRecordRef) {
      if (providerClientRecordRef == null) return null;
      return providerClientRecordRef.target;
    }

    public static ProviderClientRecordRef wrap(Object providerClientRecord) {
      ProviderClientRecordRef providerClientRecordRef = new ProviderClientRecordRef();
      providerClientRecordRef.target = providerClientRecord;
      return providerClientRecordRef;
    }

    /**
     * Resolves the five-argument constructor, whose holder type is
     * android.app.ContentProviderHolder. names goes in as one argument: with other arguments
     * beside it, newInstance's varargs keeps the String[] as a single element, so it reaches the
     * array parameter intact. The holder is unwrapped first, and a null holder handle passes null.
     */
    @ParameterTypes({
      "android.app.ActivityThread",
      "[Ljava.lang.String;",
      "android.content.IContentProvider",
      "android.content.ContentProvider",
      "android.app.ContentProviderHolder"
    })
    public static ProviderClientRecordRef create(
        Object activityThread,
        String[] names,
        Object iContentProvider,
        ContentProvider localProvider,
        ContentProviderHolderWrapper holder) {
      try {
        if (constructor == null) {
          constructor =
              providerClientRecordClass.getDeclaredConstructor(
                  Class.forName("android.app.ActivityThread"),
                  Class.forName("[Ljava.lang.String;"),
                  Class.forName("android.content.IContentProvider"),
                  Class.forName("android.content.ContentProvider"),
                  Class.forName("android.app.ContentProviderHolder"));
          constructor.setAccessible(true);
        }
        return wrap(
            constructor.newInstance(
                activityThread,
                names,
                iContentProvider,
                localProvider,
                ContentProviderHolderWrapper.unwrap(holder)));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returns mHolder untyped; setHolder likewise takes any value, so this pair does not use
     * ContentProviderHolderWrapper the way create does.
     */
    public Object getHolder() {
      try {
        if (holderField == null) {
          holderField = providerClientRecordClass.getDeclaredField("mHolder");
          holderField.setAccessible(true);
        }
        return holderField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public ContentProvider getLocalProvider() {
      try {
        if (localProviderField == null) {
          localProviderField = providerClientRecordClass.getDeclaredField("mLocalProvider");
          localProviderField.setAccessible(true);
        }
        return (ContentProvider) localProviderField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public IInterface getProvider() {
      try {
        if (providerField == null) {
          providerField = providerClientRecordClass.getDeclaredField("mProvider");
          providerField.setAccessible(true);
        }
        return (IInterface) providerField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setHolder(Object holder) {
      try {
        if (holderField == null) {
          holderField = providerClientRecordClass.getDeclaredField("mHolder");
          holderField.setAccessible(true);
        }
        holderField.set(target, TypeConverter.convert(holder));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setLocalProvider(ContentProvider localProvider) {
      try {
        if (localProviderField == null) {
          localProviderField = providerClientRecordClass.getDeclaredField("mLocalProvider");
          localProviderField.setAccessible(true);
        }
        localProviderField.set(target, TypeConverter.convert(localProvider));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setProvider(IInterface provider) {
      try {
        if (providerField == null) {
          providerField = providerClientRecordClass.getDeclaredField("mProvider");
          providerField.setAccessible(true);
        }
        providerField.set(target, TypeConverter.convert(provider));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Second handle for ActivityThread$ProviderKey. Unlike ProviderKeyRef, it caches the authority
   * field and can write it, and its key factory is static. Its class reference and constructor
   * cache are independent of ProviderKeyRef's.
   */
  @TargetClass("android.app.ActivityThread$ProviderKey")
  public static class AuthorityKeyRef {
    public static Class providerKeyClass = null;
    public static Field authorityField = null;
    public static Constructor keyConstructor = null;
    public Object target = null;
    private String authority = null;

    static {
      try {
        providerKeyClass = Class.forName("android.app.ActivityThread$ProviderKey");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * The explicit Object[] states the two constructor arguments plainly, and the result is
     * returned raw, not wrapped. createKey needs no handle, so it can be called before any key
     * object exists.
     */
    public static Object createKey(String authority, int sdkVersion) {
      try {
        if (keyConstructor == null) {
          keyConstructor = providerKeyClass.getDeclaredConstructor(String.class, int.class);
          keyConstructor.setAccessible(true);
        }
        return keyConstructor.newInstance(new Object[] {authority, sdkVersion});
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(AuthorityKeyRef authorityKeyRef) {
      if (authorityKeyRef == null) return null;
      return authorityKeyRef.target;
    }

    public static AuthorityKeyRef wrap(Object authorityKey) {
      AuthorityKeyRef authorityKeyRef = new AuthorityKeyRef();
      authorityKeyRef.target = authorityKey;
      return authorityKeyRef;
    }

    public String getAuthority() {
      try {
        if (authorityField == null) {
          authorityField = providerKeyClass.getDeclaredField("authority");
          authorityField.setAccessible(true);
        }
        return (String) authorityField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Writes authority in place on the key object held in target. Every holder of that same
     * object, such as a map using it as a key, sees the new value.
     */
    public void setAuthority(String authority) {
      try {
        if (authorityField == null) {
          authorityField = providerKeyClass.getDeclaredField("authority");
          authorityField.setAccessible(true);
        }
        authorityField.set(target, TypeConverter.convert(authority));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }

  /**
   * Handle for ActivityThread$ActivityClientRecord. Besides accessors that go to target, it
   * carries three public fields that exist only on the handle.
   */
  @TargetClass("android.app.ActivityThread$ActivityClientRecord")
  public static class ActivityClientRecordRef {
    public static Class activityClientRecordClass = null;
    public static Field activityField = null;
    public static Field activityInfoField = null;
    public static Field intentField = null;
    public static Field tokenField = null;
    public static Field packageInfoField = null;
    public static Field pausedField = null;
    public static Field isTopResumedActivityField = null;
    public static Constructor constructor = null;
    public Object target = null;
    private Activity activity = null;
    private ActivityInfo activityInfo = null;
    private Intent intent = null;
    private IBinder token = null;
    /**
     * extraData, hidden and topResumedValue are plain Java fields of this handle. No method here
     * writes them to target or reads them from it. Because wrap builds a fresh handle with
     * defaults each time, they last only as long as the caller keeps this particular handle.
     */
    public Object extraData = null;
    public boolean hidden = false;
    public Boolean topResumedValue = null;

    static {
      try {
        activityClientRecordClass = Class.forName("android.app.ActivityThread$ActivityClientRecord");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Resolves the no-argument constructor once and wraps a new framework record on each call. The
     * fields of the record are whatever that constructor sets until the setters below change them.
     */
    public static ActivityClientRecordRef create() {
      try {
        if (constructor == null) {
          constructor = activityClientRecordClass.getDeclaredConstructor();
          constructor.setAccessible(true);
        }
        return wrap(constructor.newInstance());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static Object unwrap(ActivityClientRecordRef activityClientRecordRef) {
      if (activityClientRecordRef == null) return null;
      return activityClientRecordRef.target;
    }

    public static ActivityClientRecordRef wrap(Object activityClientRecord) {
      ActivityClientRecordRef activityClientRecordRef = new ActivityClientRecordRef();
      activityClientRecordRef.target = activityClientRecord;
      return activityClientRecordRef;
    }

    public Activity getActivity() {
      try {
        if (activityField == null) {
          activityField = activityClientRecordClass.getDeclaredField("activity");
          activityField.setAccessible(true);
        }
        return (Activity) activityField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public ActivityInfo getActivityInfo() {
      try {
        if (activityInfoField == null) {
          activityInfoField = activityClientRecordClass.getDeclaredField("activityInfo");
          activityInfoField.setAccessible(true);
        }
        return (ActivityInfo) activityInfoField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Intent getIntent() {
      try {
        if (intentField == null) {
          intentField = activityClientRecordClass.getDeclaredField("intent");
          intentField.setAccessible(true);
        }
        return (Intent) intentField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returns a boxed Boolean built by Field.get. A boolean field never yields null here, but a
     * field of another type throws ClassCastException, which is rethrown as RuntimeException.
     */
    public Boolean isTopResumedActivity() {
      try {
        if (isTopResumedActivityField == null) {
          isTopResumedActivityField = activityClientRecordClass.getDeclaredField("isTopResumedActivity");
          isTopResumedActivityField.setAccessible(true);
        }
        return (Boolean) isTopResumedActivityField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public Object getPackageInfo() {
      try {
        if (packageInfoField == null) {
          packageInfoField = activityClientRecordClass.getDeclaredField("packageInfo");
          packageInfoField.setAccessible(true);
        }
        return packageInfoField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Same field access as isTopResumedActivity, but the result is unboxed into a primitive
     * boolean.
     */
    public boolean isPaused() {
      try {
        if (pausedField == null) {
          pausedField = activityClientRecordClass.getDeclaredField("paused");
          pausedField.setAccessible(true);
        }
        return (Boolean) pausedField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public IBinder getToken() {
      try {
        if (tokenField == null) {
          tokenField = activityClientRecordClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        return (IBinder) tokenField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setActivity(Activity activity) {
      try {
        if (activityField == null) {
          activityField = activityClientRecordClass.getDeclaredField("activity");
          activityField.setAccessible(true);
        }
        activityField.set(target, TypeConverter.convert(activity));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setActivityInfo(ActivityInfo activityInfo) {
      try {
        if (activityInfoField == null) {
          activityInfoField = activityClientRecordClass.getDeclaredField("activityInfo");
          activityInfoField.setAccessible(true);
        }
        activityInfoField.set(target, TypeConverter.convert(activityInfo));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setIntent(Intent intent) {
      try {
        if (intentField == null) {
          intentField = activityClientRecordClass.getDeclaredField("intent");
          intentField.setAccessible(true);
        }
        intentField.set(target, TypeConverter.convert(intent));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Passes the Boolean through TypeConverter.convert before Field.set. For a primitive boolean
     * field, Field.set unboxes the converted value.
     */
    public void setTopResumedActivity(Boolean isTopResumedActivity) {
      try {
        if (isTopResumedActivityField == null) {
          isTopResumedActivityField = activityClientRecordClass.getDeclaredField("isTopResumedActivity");
          isTopResumedActivityField.setAccessible(true);
        }
        isTopResumedActivityField.set(target, TypeConverter.convert(isTopResumedActivity));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setPackageInfo(Object packageInfo) {
      try {
        if (packageInfoField == null) {
          packageInfoField = activityClientRecordClass.getDeclaredField("packageInfo");
          packageInfoField.setAccessible(true);
        }
        packageInfoField.set(target, TypeConverter.convert(packageInfo));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Writes paused with an autoboxed boolean and no TypeConverter.convert step, matching
     * setHiddenApiWarningShown in the outer class.
     */
    public void setPaused(boolean paused) {
      try {
        if (pausedField == null) {
          pausedField = activityClientRecordClass.getDeclaredField("paused");
          pausedField.setAccessible(true);
        }
        pausedField.set(target, paused);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setToken(IBinder token) {
      try {
        if (tokenField == null) {
          tokenField = activityClientRecordClass.getDeclaredField("token");
          tokenField.setAccessible(true);
        }
        tokenField.set(target, TypeConverter.convert(token));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public String toString() {
      return target != null ? target.toString() + super.toString() : super.toString();
    }
  }
}
