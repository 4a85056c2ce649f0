package app.hook;

/**
 * Reflection wrapper around one ThreadGroup, held in target; reaches its parent and child groups.
 */
@TargetClass("java.lang.ThreadGroup")
public class ThreadGroupAccessor {
  public static Class targetClass = ThreadGroup.class;
  public Object target = null;

  public static Object unwrap(ThreadGroupAccessor x) {
    if (x == null) return null;
    return x.target;
  }

  public static ThreadGroupAccessor wrap(Object o) {
    ThreadGroupAccessor x = new ThreadGroupAccessor();
    x.target = o;
    return x;
  }

  public static java.lang.reflect.Field parentField = null;

  private static java.lang.reflect.Field parentLookup() throws Exception {
    if (parentField == null) {
      parentField = targetClass.getDeclaredField("parent");
      parentField.setAccessible(true);
    }
    return parentField;
  }

  public ThreadGroup getParent() {
    try {
      return (ThreadGroup) parentLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setParent(ThreadGroup value) {
    try {
      parentLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field groupsField = null;

  private static java.lang.reflect.Field groupsLookup() throws Exception {
    if (groupsField == null) {
      groupsField = targetClass.getDeclaredField("groups");
      groupsField.setAccessible(true);
    }
    return groupsField;
  }

  public Object getGroups() {
    try {
      return groupsLookup().get(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setGroups(Object value) {
    try {
      groupsLookup().set(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Field ngroupsField = null;

  private static java.lang.reflect.Field ngroupsLookup() throws Exception {
    if (ngroupsField == null) {
      ngroupsField = targetClass.getDeclaredField("ngroups");
      ngroupsField.setAccessible(true);
    }
    return ngroupsField;
  }

  /** The count of child groups that go with the groups array, from API 24. */
  public int getNgroups() {
    try {
      return ngroupsLookup().getInt(target);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setNgroups(int value) {
    try {
      ngroupsLookup().setInt(target, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static java.lang.reflect.Method removeGroupMethod = null;

  public void removeGroup(ThreadGroup arg0) {
    try {
      if (removeGroupMethod == null) {
        removeGroupMethod = targetClass.getDeclaredMethod("remove", ThreadGroup.class);
        removeGroupMethod.setAccessible(true);
      }
      removeGroupMethod.invoke(target, arg0);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
