package app.hook;

/**
 * Reflection wrapper around one ParseTypeImpl (API 30 to 32), held in target: both the input that
 * ParsingPackageUtils parses with and the result that it hands back.
 */
@TargetClass("android.content.pm.parsing.result.ParseTypeImpl")
public class ParseResultWrapper {
  public static Class targetClass = null;
  public Object target = null;

  static {
    try {
      targetClass = Class.forName("android.content.pm.parsing.result.ParseTypeImpl");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(ParseResultWrapper x) {
    if (x == null) return null;
    return x.target;
  }

  public static ParseResultWrapper wrap(Object o) {
    ParseResultWrapper x = new ParseResultWrapper();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Method resetMethod = null;

  public Object reset() {
    try {
      if (resetMethod == null) {
        resetMethod = targetClass.getDeclaredMethod("reset");
        resetMethod.setAccessible(true);
      }
      return resetMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method getResultMethod = null;

  public Object getResult() {
    try {
      if (getResultMethod == null) {
        getResultMethod = targetClass.getDeclaredMethod("getResult");
        getResultMethod.setAccessible(true);
      }
      return getResultMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method getErrorMessageMethod = null;

  public String getErrorMessage() {
    try {
      if (getErrorMessageMethod == null) {
        getErrorMessageMethod = targetClass.getDeclaredMethod("getErrorMessage");
        getErrorMessageMethod.setAccessible(true);
      }
      return (String) getErrorMessageMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method getExceptionMethod = null;

  public Exception getException() {
    try {
      if (getExceptionMethod == null) {
        getExceptionMethod = targetClass.getDeclaredMethod("getException");
        getExceptionMethod.setAccessible(true);
      }
      return (Exception) getExceptionMethod.invoke(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static ParseResultWrapper createForParsingWithoutCompat() {
    try {
      return wrap(targetClass.getDeclaredMethod("forParsingWithoutPlatformCompat").invoke(null));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
