package app.hook;

import java.util.List;
import java.util.Map;

/**
 * Reflection wrapper around the process's ResourcesManager, held in target. Its caches are cleared
 * when a game is bound, so no Resources of the host outlive the switch.
 */
@TargetClass("android.app.ResourcesManager")
public class ResourcesManagerWrapper {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.app.ResourcesManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ResourcesManagerWrapper x) {
    if (x == null) return null;
    return x.target;
  }

  public static ResourcesManagerWrapper wrap(Object o) {
    ResourcesManagerWrapper x = new ResourcesManagerWrapper();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field mResourceImplsField = null;

  private static java.lang.reflect.Field mResourceImplsLookup() throws Exception {
    if (mResourceImplsField == null) {
      mResourceImplsField = targetClass.getDeclaredField("mResourceImpls");
      mResourceImplsField.setAccessible(true);
    }
    return mResourceImplsField;
  }

  public Map getMResourceImpls() {
    try {
      return (Map) mResourceImplsLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field mResourceReferencesField = null;

  private static java.lang.reflect.Field mResourceReferencesLookup() throws Exception {
    if (mResourceReferencesField == null) {
      mResourceReferencesField = targetClass.getDeclaredField("mResourceReferences");
      mResourceReferencesField.setAccessible(true);
    }
    return mResourceReferencesField;
  }

  public List getMResourceReferences() {
    try {
      return (List) mResourceReferencesLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field mActivityResourceReferencesField = null;

  private static java.lang.reflect.Field mActivityResourceReferencesLookup() throws Exception {
    if (mActivityResourceReferencesField == null) {
      mActivityResourceReferencesField = targetClass.getDeclaredField("mActivityResourceReferences");
      mActivityResourceReferencesField.setAccessible(true);
    }
    return mActivityResourceReferencesField;
  }

  public Map getMActivityResourceReferences() {
    try {
      return (Map) mActivityResourceReferencesLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field mActiveResourcesField = null;

  private static java.lang.reflect.Field mActiveResourcesLookup() throws Exception {
    if (mActiveResourcesField == null) {
      mActiveResourcesField = targetClass.getDeclaredField("mActiveResources");
      mActiveResourcesField.setAccessible(true);
    }
    return mActiveResourcesField;
  }

  public Map getMActiveResources() {
    try {
      return (Map) mActiveResourcesLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static ResourcesManagerWrapper getResourcesManager() {
    try {
      return wrap(targetClass.getDeclaredMethod("getInstance").invoke(null));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
