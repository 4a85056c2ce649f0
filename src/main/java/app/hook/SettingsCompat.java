package app.hook;

import java.lang.reflect.Field;

/**
 * Reflection wrappers around the name-value caches of Settings.Global, Secure and System, so the
 * game process can drop the settings provider that each cache holds.
 */
public class SettingsCompat {

  static Field field(String className, String name) {
    try {
      Field f = Class.forName(className).getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  static Object staticValue(String className, String name) {
    try {
      Field f = field(className, name);
      return f == null ? null : f.get(null);
    } catch (Exception e) {
      return null;
    }
  }

  public static class Global {
    public static Object cache = staticValue("android.provider.Settings$Global", "sNameValueCache");
  }

  public static class Secure {
    public static Object cache = staticValue("android.provider.Settings$Secure", "sNameValueCache");
  }

  public static class System {
    public static Object cache = staticValue("android.provider.Settings$System", "sNameValueCache");
  }

  /** Settings.NameValueCache from Android O on: its provider sits in a ContentProviderHolder. */
  @TargetClass("android.provider.Settings$NameValueCache")
  public static class NameValueCacheOreo {
    public static Field providerHolderField = field("android.provider.Settings$NameValueCache", "mProviderHolder");
    public Object target = null;

    public static Object unwrap(NameValueCacheOreo x) {
      return x == null ? null : x.target;
    }

    public static NameValueCacheOreo wrap(Object o) {
      NameValueCacheOreo x = new NameValueCacheOreo();
      x.target = o;
      return x;
    }

    public Object getCache() {
      try {
        return providerHolderField.get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** A wrapped framework object that holds its settings provider in one field. */
  abstract static class ProviderRef {
    public Object target = null;

    abstract Field providerField();

    public Object getProvider() {
      try {
        return providerField().get(target);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public void setProvider(Object value) {
      try {
        providerField().set(target, value);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  @TargetClass("android.provider.Settings$ContentProviderHolder")
  public static class ContentProviderHolder extends ProviderRef {
    public static Field contentProviderField = field("android.provider.Settings$ContentProviderHolder", "mContentProvider");

    Field providerField() {
      return contentProviderField;
    }

    public static Object unwrap(ContentProviderHolder x) {
      return x == null ? null : x.target;
    }

    public static ContentProviderHolder wrap(Object o) {
      ContentProviderHolder x = new ContentProviderHolder();
      x.target = o;
      return x;
    }
  }

  /** Settings.NameValueCache before Android O: it holds its provider itself. */
  @TargetClass("android.provider.Settings$NameValueCache")
  public static class NameValueCache extends ProviderRef {
    public static Field contentProviderField = field("android.provider.Settings$NameValueCache", "mContentProvider");

    Field providerField() {
      return contentProviderField;
    }

    public static Object unwrap(NameValueCache x) {
      return x == null ? null : x.target;
    }

    public static NameValueCache wrap(Object o) {
      NameValueCache x = new NameValueCache();
      x.target = o;
      return x;
    }
  }
}
