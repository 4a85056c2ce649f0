package app.hook;

import java.util.Map;

/**
 * Reflection wrapper around one ContentValues, held in target. Its storage is mValues (a HashMap)
 * on older platforms and mMap (an ArrayMap) on newer ones; the getter of the one that the platform
 * lacks answers null.
 */
@TargetClass("android.content.ContentValues")
public class ContentValuesProxy {
  public static Class targetClass = android.content.ContentValues.class;
  public Object target = null;

  public static Object unwrap(ContentValuesProxy x) {
    if (x == null) return null;
    return x.target;
  }

  public static ContentValuesProxy wrap(Object o) {
    ContentValuesProxy x = new ContentValuesProxy();
    x.target = o;
    return x;
  }

  public Map<String, Object> getValues() {
    return readMap("mValues");
  }

  public Map<String, Object> getMap() {
    return readMap("mMap");
  }

  private Map<String, Object> readMap(String name) {
    try {
      java.lang.reflect.Field field = targetClass.getDeclaredField(name);
      field.setAccessible(true);
      return (Map<String, Object>) field.get(target);
    } catch (NoSuchFieldException e) {
      return null;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
