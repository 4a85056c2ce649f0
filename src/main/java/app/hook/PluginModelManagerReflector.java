package app.hook;

import java.lang.reflect.Method;

@ReflectedClass("com.m4399.plugin.PluginModelManager")
public class PluginModelManagerReflector {
  public static Class pluginModelManagerClass;
  public static Method initPluginMethod;

  public Object target;

  static {
    try {
      pluginModelManagerClass = Class.forName("com.m4399.plugin.PluginModelManager");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(PluginModelManagerReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static PluginModelManagerReflector wrap(Object o) {
    PluginModelManagerReflector reflector = new PluginModelManagerReflector();
    reflector.target = o;
    return reflector;
  }

  public static void initPlugin() {
    try {
      if (initPluginMethod == null) {
        initPluginMethod = pluginModelManagerClass.getDeclaredMethod("initPlugin");
        initPluginMethod.setAccessible(true);
      }
      initPluginMethod.invoke(null);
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
