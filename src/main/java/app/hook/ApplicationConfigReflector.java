package app.hook;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

@ReflectedClass("android.security.net.config.ApplicationConfig")
public class ApplicationConfigReflector {
  public static Field configsField;
  public static Field sInstanceField;
  public static Field defaultConfigField;
  public static Method ensureInitializedMethod;
  public static Class applicationConfigClass;
  public static ApplicationConfigReflector cachedInstance;

  public Object target;

  static {
    try {
      applicationConfigClass = Class.forName("android.security.net.config.ApplicationConfig");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ApplicationConfigReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static ApplicationConfigReflector wrap(Object o) {
    ApplicationConfigReflector reflector = new ApplicationConfigReflector();
    reflector.target = o;
    return reflector;
  }

  public static ApplicationConfigReflector getInstance() {
    try {
      if (sInstanceField == null) {
        sInstanceField = applicationConfigClass.getDeclaredField("sInstance");
        sInstanceField.setAccessible(true);
      }
      Object result = sInstanceField.get(null);
      return wrap(result);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void setInstance(ApplicationConfigReflector x) {

    try {
      if (sInstanceField == null) {
        sInstanceField = applicationConfigClass.getDeclaredField("sInstance");
        sInstanceField.setAccessible(true);
      }
      sInstanceField.set(null, unwrap(x));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void ensureInitialized() {
    try {
      if (ensureInitializedMethod == null) {
        ensureInitializedMethod = applicationConfigClass.getDeclaredMethod("ensureInitialized");
        ensureInitializedMethod.setAccessible(true);
      }
      ensureInitializedMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private Set<Pair<Object, Object>> configs;

  public Set getConfigs() {
    try {
			if (configsField == null) {
				configsField = applicationConfigClass.getDeclaredField("mConfigs");
				configsField.setAccessible(true);
			}
			Object result = configsField.get(target);
			return (Set) result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
  }

  private NetworkSecurityConfigRef defaultConfig;

  public NetworkSecurityConfigRef getDefaultConfig() {
    try {
			if (defaultConfigField == null) {
				defaultConfigField = applicationConfigClass.getDeclaredField("mDefaultConfig");
				defaultConfigField.setAccessible(true);
			}
			Object result = defaultConfigField.get(target);
			return NetworkSecurityConfigRef.wrap(result);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
  }

  public void setConfigs(Set x) {
    try {
      if (configsField == null) {
        configsField = applicationConfigClass.getDeclaredField("mConfigs");
        configsField.setAccessible(true);
      }
      configsField.set(target, ReflectUtils.unwrap(x));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setDefaultConfig(NetworkSecurityConfigRef x) {
    try {
      if (defaultConfigField == null) {
        defaultConfigField = applicationConfigClass.getDeclaredField("mDefaultConfig");
        defaultConfigField.setAccessible(true);
      }
      defaultConfigField.set(target, NetworkSecurityConfigRef.unwrap(x));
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
