/*
 * Gives reflective read and write access to static fields of three Android internal resource
 * classes, `R$layout`, `R$id` and `R$styleable`, through one nested class per target. Each nested
 * class loads its target with `Class.forName` in a static initializer. It then offers static
 * get/set pairs that resolve a named declared field on first use, make it accessible, cache the
 * `Field` in a public static slot, and read or write it with a null receiver. A getter and its
 * setter share that cache, so whichever runs first does the lookup. Each reflective failure comes
 * back as an unchecked `RuntimeException`. Each nested class also holds a `target` object with
 * `wrap`/`unwrap` helpers that the static accessors never consult.
 */
package app.hook;

import java.lang.reflect.Field;

/**
 * Has no fields or methods of its own; it only groups the static nested classes, so callers reach
 * them as `ResourceAccess.LayoutRefs` and so on without an outer instance.
 */
public class ResourceAccess {
    
    
    
    /* com.android.internal.R$layout */
    @TargetClass("com.android.internal.R$layout")
    public static class LayoutRefs {
        /**
         * Set only through `wrap` or by direct assignment; no static accessor in this class reads
         * it, so the class-level lookups behave the same whatever object a wrapper holds.
         */
        public Object target;// Target instance
        
        // the class of the target
        public static Class layoutClass = null;
        static{
            // Runs once, when `LayoutRefs` is first initialized, so `layoutClass` is filled before
            // any other code in the class can use it.
            try{
                // The one-argument `Class.forName` uses the caller's class loader and also
                // initializes the loaded class, so the target's own static initializer runs at
                // this point.
                layoutClass = Class.forName("com.android.internal.R$layout");
            }catch(Exception e){
                // A `RuntimeException` escaping a static initializer is wrapped by the JVM in
                // `ExceptionInInitializerError`; after that, every later use of `LayoutRefs` in
                // the same loader fails with `NoClassDefFoundError` instead of retrying the load.
                throw new RuntimeException(e);
            }
        }
        
        /**
         * This is resolved through ClassLoaderUtil.findClass, separately from layoutClass above, though both
         * name the same class.
         */
        @HookMarker
        public static Class<?> layoutClassLookup =  ClassLoaderUtil.findClass("com.android.internal.R$layout");
        
        // Retrieve the target instance from a wrapper class.
        public static Object unwrap(LayoutRefs instance) {
            // A null wrapper gives null instead of throwing, so `unwrap(null)` and
            // `unwrap(wrap(null))` both return null and callers cannot tell the two apart.
            if(instance==null) return null;
            // Returns the stored reference itself, not a copy, so the caller gets the same object
            // that was handed to `wrap`.
            return instance.target;
        }

        // Create a new wrapper class around an existing instance.
        public static LayoutRefs wrap(Object instance) {
            // Builds a fresh wrapper on every call; wrapping the same object twice gives two
            // distinct wrappers, and since `equals` is not overridden they compare unequal.
            LayoutRefs wrapper = new LayoutRefs();
            // A null argument is accepted and stored as is; `toString` and `unwrap` both handle a
            // null `target`.
            wrapper.target = instance;
            return wrapper;
        }
        
        /**
         * Prepends the target's own text to the default `Object.toString` of the wrapper, so the
         * output shows both the wrapped value and which wrapper instance holds it.
         */
        public String toString() {
            // With a target whose `toString` is `"x"`, the result is `"x"` followed directly by
            // the wrapper's class name, an `@`, and its hex hash code, with no separator. With a
            // null target it is only the default wrapper text.
            return target!=null?new StringBuffer().append(target.toString()).append(super.toString()).toString():super.toString();
        }
    }
    
    
    /* com.android.internal.R$id */
    @TargetClass("com.android.internal.R$id")
    public static class IdRefs {
        /**
         * Plays the same role as `LayoutRefs.target`: per-wrapper data, ignored by all the static
         * `R$id` field accessors below.
         */
        public Object target;// Target instance
        
        // the class of the target
        public static Class idClass = null;
        static{
            // Initializes `idClass` before any accessor can run; each getter and setter below
            // dereferences it without a null check.
            try{
                // Loads and initializes `R$id` with the caller's class loader. This is separate
                // from the `R$layout` load, so either nested class can fail on its own.
                idClass = Class.forName("com.android.internal.R$id");
            }catch(Exception e){
                // Failure here makes `IdRefs` unusable for the life of its class loader, because
                // the JVM turns it into `ExceptionInInitializerError` and then
                // `NoClassDefFoundError` on later use.
                throw new RuntimeException(e);
            }
        }
        
        //Field alertTitle =
        public static Field alertTitleField;
        /**
         * Returns the current value of the static int `R$id.alertTitle`. On the first call of this
         * getter or of `setAlertTitle` it looks the field up and caches it in `alertTitleField`;
         * later calls go straight to the read.
         */
        public static int getAlertTitle(){
            try{
                // The cache check is a plain null test with no locking. The slot is also public,
                // so a `Field` assigned from outside is used without checking which field it
                // names.
                if(alertTitleField==null){
                   // `getDeclaredField` searches only fields declared directly on `R$id`, not
                   // inherited ones. A missing name throws `NoSuchFieldException`, which the catch
                   // below wraps.
                   alertTitleField = idClass.getDeclaredField("alertTitle");
                   // Turns off Java language access checks for this `Field` object, so a
                   // non-public field can still be read and written through it.
                   alertTitleField.setAccessible(true);
                }
                // The receiver is null because the field is static. `Field.get` returns an int
                // field boxed as `Integer`, `Integer.class.cast` checks that type
                // (`ClassCastException` otherwise), and the return statement unboxes it.
                return Integer.class.cast(alertTitleField.get(null));
            }catch(Exception e){
                // Catches any `Exception`, including `NoSuchFieldException`,
                // `IllegalAccessException`, `SecurityException` and `ClassCastException`, and
                // rethrows it unchecked with the original as the cause, so callers never see a
                // checked exception.
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes a new int into the static field `R$id.alertTitle`, sharing the lazily resolved
         * `alertTitleField` with `getAlertTitle`. Once it returns, `getAlertTitle` reads back the
         * value just set.
         */
        public static void setAlertTitle(int val){
            try{
                // Repeats the getter's lookup, so a setter called before any getter still resolves
                // and caches the field itself.
                if(alertTitleField==null){
                   alertTitleField = idClass.getDeclaredField("alertTitle");
                   alertTitleField.setAccessible(true);
                }
                 // `val` is autoboxed to `Integer` for `Field.set`, which unboxes it for the int
                 // field. A field that is not assignable this way makes `set` throw, and the catch
                 // below wraps that.
                 alertTitleField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field button1 =
        public static Field button1Field;
        /**
         * Same lookup-cache-read sequence as `getAlertTitle`, for the declared field `button1`.
         * The result is the field's current value, including any value set earlier through
         * `setButton1`.
         */
        public static int getButton1(){
            try{
                if(button1Field==null){
                   // The looked-up name `"button1"` matches the Java field name of `R$id`. A
                   // missing or renamed field surfaces as a `RuntimeException` on the first call.
                   button1Field = idClass.getDeclaredField("button1");
                   button1Field.setAccessible(true);
                }
                return Integer.class.cast(button1Field.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Stores `val` into `R$id.button1`, resolving and caching `button1Field` first if neither
         * this method nor `getButton1` has done so yet.
         */
        public static void setButton1(int val){
            try{
                if(button1Field==null){
                   button1Field = idClass.getDeclaredField("button1");
                   button1Field.setAccessible(true);
                }
                 button1Field.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field button2 =
        public static Field button2Field;
        /**
         * Reads `R$id.button2` through the cached `button2Field`. Like every getter here, the
         * first call pays for the lookup and `setAccessible`, and later calls only read.
         */
        public static int getButton2(){
            try{
                if(button2Field==null){
                   button2Field = idClass.getDeclaredField("button2");
                   button2Field.setAccessible(true);
                }
                return Integer.class.cast(button2Field.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.button2`. It shares `button2Field` with the getter, so the two always
         * address the same declared field.
         */
        public static void setButton2(int val){
            try{
                if(button2Field==null){
                   button2Field = idClass.getDeclaredField("button2");
                   button2Field.setAccessible(true);
                }
                 button2Field.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field button3 =
        public static Field button3Field;
        /**
         * Reads `R$id.button3`. The result is unboxed from the `Integer` that `Field.get` returns,
         * after a cast that fails if the field is not an int.
         */
        public static int getButton3(){
            try{
                if(button3Field==null){
                   button3Field = idClass.getDeclaredField("button3");
                   button3Field.setAccessible(true);
                }
                return Integer.class.cast(button3Field.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.button3`; the int argument is boxed on the way into `Field.set`.
         */
        public static void setButton3(int val){
            try{
                if(button3Field==null){
                   button3Field = idClass.getDeclaredField("button3");
                   button3Field.setAccessible(true);
                }
                 button3Field.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field buttonPanel =
        public static Field buttonPanelField;
        /**
         * Reads `R$id.buttonPanel` through `buttonPanelField`, which this getter and
         * `setButtonPanel` both fill on first use.
         */
        public static int getButtonPanel(){
            try{
                if(buttonPanelField==null){
                   buttonPanelField = idClass.getDeclaredField("buttonPanel");
                   buttonPanelField.setAccessible(true);
                }
                return Integer.class.cast(buttonPanelField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.buttonPanel`. Any reflective failure, including a missing field, is
         * rethrown unchecked, so callers need no try block.
         */
        public static void setButtonPanel(int val){
            try{
                if(buttonPanelField==null){
                   buttonPanelField = idClass.getDeclaredField("buttonPanel");
                   buttonPanelField.setAccessible(true);
                }
                 buttonPanelField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field contentPanel =
        public static Field contentPanelField;
        /**
         * Reads `R$id.contentPanel` with the same lazy lookup, so the first call from any thread
         * may trigger the `getDeclaredField` search.
         */
        public static int getContentPanel(){
            try{
                if(contentPanelField==null){
                   contentPanelField = idClass.getDeclaredField("contentPanel");
                   contentPanelField.setAccessible(true);
                }
                return Integer.class.cast(contentPanelField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.contentPanel` through the shared `contentPanelField` cache.
         */
        public static void setContentPanel(int val){
            try{
                if(contentPanelField==null){
                   contentPanelField = idClass.getDeclaredField("contentPanel");
                   contentPanelField.setAccessible(true);
                }
                 contentPanelField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field custom =
        public static Field customField;
        /**
         * Reads `R$id.custom`. The Java-side cache name `customField` adds only the `Field` suffix
         * to the declared name.
         */
        public static int getCustom(){
            try{
                if(customField==null){
                   customField = idClass.getDeclaredField("custom");
                   customField.setAccessible(true);
                }
                return Integer.class.cast(customField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.custom`. Note that `customPanel` below is a different declared field with
         * its own cache slot.
         */
        public static void setCustom(int val){
            try{
                if(customField==null){
                   customField = idClass.getDeclaredField("custom");
                   customField.setAccessible(true);
                }
                 customField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field customPanel =
        public static Field customPanelField;
        /**
         * Reads `R$id.customPanel` through `customPanelField`. This is separate from
         * `customField`, so resolving one does not resolve the other.
         */
        public static int getCustomPanel(){
            try{
                if(customPanelField==null){
                   customPanelField = idClass.getDeclaredField("customPanel");
                   customPanelField.setAccessible(true);
                }
                return Integer.class.cast(customPanelField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.customPanel`, looking the field up first if the cache slot is still null.
         */
        public static void setCustomPanel(int val){
            try{
                if(customPanelField==null){
                   customPanelField = idClass.getDeclaredField("customPanel");
                   customPanelField.setAccessible(true);
                }
                 customPanelField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field icon =
        public static Field iconField;
        /**
         * Reads `R$id.icon`. The cache `iconField` belongs to `IdRefs` only and is unrelated to
         * `StyleableRefs.accountIconField`.
         */
        public static int getIcon(){
            try{
                if(iconField==null){
                   iconField = idClass.getDeclaredField("icon");
                   iconField.setAccessible(true);
                }
                return Integer.class.cast(iconField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.icon` via the cached `iconField`.
         */
        public static void setIcon(int val){
            try{
                if(iconField==null){
                   iconField = idClass.getDeclaredField("icon");
                   iconField.setAccessible(true);
                }
                 iconField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field leftSpacer =
        public static Field leftSpacerField;
        /**
         * Reads `R$id.leftSpacer`. As with the others, a null `idClass` cannot occur here, because
         * a failed static initializer prevents the method from running at all.
         */
        public static int getLeftSpacer(){
            try{
                if(leftSpacerField==null){
                   leftSpacerField = idClass.getDeclaredField("leftSpacer");
                   leftSpacerField.setAccessible(true);
                }
                return Integer.class.cast(leftSpacerField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.leftSpacer` using the shared `leftSpacerField` cache.
         */
        public static void setLeftSpacer(int val){
            try{
                if(leftSpacerField==null){
                   leftSpacerField = idClass.getDeclaredField("leftSpacer");
                   leftSpacerField.setAccessible(true);
                }
                 leftSpacerField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field message =
        public static Field messageField;
        /**
         * Reads `R$id.message`, resolving `messageField` on first use.
         */
        public static int getMessage(){
            try{
                if(messageField==null){
                   messageField = idClass.getDeclaredField("message");
                   messageField.setAccessible(true);
                }
                return Integer.class.cast(messageField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.message`; a failing `Field.set` is wrapped in `RuntimeException`.
         */
        public static void setMessage(int val){
            try{
                if(messageField==null){
                   messageField = idClass.getDeclaredField("message");
                   messageField.setAccessible(true);
                }
                 messageField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field resolver_list =
        public static Field resolverListField;
        /**
         * Reads `R$id.resolver_list`. The Java method and cache names use camel case, but the
         * looked-up string keeps the underscore, and it is the string that must match the target
         * class.
         */
        public static int getResolverList(){
            try{
                if(resolverListField==null){
                   // The name passed here is `"resolver_list"`, not `"resolverList"`. Renaming
                   // this literal to match the method name would make the lookup throw
                   // `NoSuchFieldException`.
                   resolverListField = idClass.getDeclaredField("resolver_list");
                   resolverListField.setAccessible(true);
                }
                return Integer.class.cast(resolverListField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.resolver_list`; it looks up the same underscored name as the getter so both
         * fill one cache slot consistently.
         */
        public static void setResolverList(int val){
            try{
                if(resolverListField==null){
                   resolverListField = idClass.getDeclaredField("resolver_list");
                   resolverListField.setAccessible(true);
                }
                 resolverListField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field rightSpacer =
        public static Field rightSpacerField;
        /**
         * Reads `R$id.rightSpacer` through `rightSpacerField`.
         */
        public static int getRightSpacer(){
            try{
                if(rightSpacerField==null){
                   rightSpacerField = idClass.getDeclaredField("rightSpacer");
                   rightSpacerField.setAccessible(true);
                }
                return Integer.class.cast(rightSpacerField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.rightSpacer`, sharing the cache with `getRightSpacer`.
         */
        public static void setRightSpacer(int val){
            try{
                if(rightSpacerField==null){
                   rightSpacerField = idClass.getDeclaredField("rightSpacer");
                   rightSpacerField.setAccessible(true);
                }
                 rightSpacerField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field scrollView =
        public static Field scrollViewField;
        /**
         * Reads `R$id.scrollView` through the lazily filled `scrollViewField`.
         */
        public static int getScrollView(){
            try{
                if(scrollViewField==null){
                   scrollViewField = idClass.getDeclaredField("scrollView");
                   scrollViewField.setAccessible(true);
                }
                return Integer.class.cast(scrollViewField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.scrollView`.
         */
        public static void setScrollView(int val){
            try{
                if(scrollViewField==null){
                   scrollViewField = idClass.getDeclaredField("scrollView");
                   scrollViewField.setAccessible(true);
                }
                 scrollViewField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        public static int spareIdB = 0;
        public static int spareIdC = 0;
        public static int spareIdD = 0;
        public static int spareIdE = 0;
        public static int spareIdF = 0;
        public static int spareIdG = 0;
        public static int spareIdH = 0;
        public static int spareIdI = 0;
        public static int spareIdJ = 0;
        public static int spareIdK = 0;
        public static int spareIdL = 0;
        public static int spareIdM = 0;
        public static int spareIdN = 0;
        public static int spareIdO = 0;
        public static int spareIdP = 0;
        public static int spareIdQ = 0;
        public static int spareIdR = 0;
        public static int spareIdS = 0;
        public static int spareIdT = 0;
        public static int spareIdU = 0;
        //Field text1 =
        public static Field text1Field;
        /**
         * Reads `R$id.text1`. The `text1` and `text2` accessors use separate cache slots, so each
         * resolves its own field.
         */
        public static int getText1(){
            try{
                if(text1Field==null){
                   text1Field = idClass.getDeclaredField("text1");
                   text1Field.setAccessible(true);
                }
                return Integer.class.cast(text1Field.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.text1` through `text1Field`.
         */
        public static void setText1(int val){
            try{
                if(text1Field==null){
                   text1Field = idClass.getDeclaredField("text1");
                   text1Field.setAccessible(true);
                }
                 text1Field.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field text2 =
        public static Field text2Field;
        /**
         * Reads `R$id.text2`, resolving `text2Field` on first use.
         */
        public static int getText2(){
            try{
                if(text2Field==null){
                   text2Field = idClass.getDeclaredField("text2");
                   text2Field.setAccessible(true);
                }
                return Integer.class.cast(text2Field.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.text2`.
         */
        public static void setText2(int val){
            try{
                if(text2Field==null){
                   text2Field = idClass.getDeclaredField("text2");
                   text2Field.setAccessible(true);
                }
                 text2Field.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field titleDivider =
        public static Field titleDividerField;
        /**
         * Reads `R$id.titleDivider`. It has a separate cache from `titleDividerTop`, whose name
         * merely starts the same way.
         */
        public static int getTitleDivider(){
            try{
                if(titleDividerField==null){
                   titleDividerField = idClass.getDeclaredField("titleDivider");
                   titleDividerField.setAccessible(true);
                }
                return Integer.class.cast(titleDividerField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.titleDivider`.
         */
        public static void setTitleDivider(int val){
            try{
                if(titleDividerField==null){
                   titleDividerField = idClass.getDeclaredField("titleDivider");
                   titleDividerField.setAccessible(true);
                }
                 titleDividerField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field titleDividerTop =
        public static Field titleDividerTopField;
        /**
         * Reads `R$id.titleDividerTop` through `titleDividerTopField`.
         */
        public static int getTitleDividerTop(){
            try{
                if(titleDividerTopField==null){
                   titleDividerTopField = idClass.getDeclaredField("titleDividerTop");
                   titleDividerTopField.setAccessible(true);
                }
                return Integer.class.cast(titleDividerTopField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.titleDividerTop`.
         */
        public static void setTitleDividerTop(int val){
            try{
                if(titleDividerTopField==null){
                   titleDividerTopField = idClass.getDeclaredField("titleDividerTop");
                   titleDividerTopField.setAccessible(true);
                }
                 titleDividerTopField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field title_template =
        public static Field titleTemplateField;
        /**
         * Reads `R$id.title_template`. As with `resolver_list`, the lookup string keeps the
         * underscore while the Java names are camel case.
         */
        public static int getTitleTemplate(){
            try{
                if(titleTemplateField==null){
                   // The string `"title_template"` must match the declared name exactly;
                   // `getDeclaredField` does no case or underscore folding.
                   titleTemplateField = idClass.getDeclaredField("title_template");
                   titleTemplateField.setAccessible(true);
                }
                return Integer.class.cast(titleTemplateField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.title_template` through the same cache slot the getter fills.
         */
        public static void setTitleTemplate(int val){
            try{
                if(titleTemplateField==null){
                   titleTemplateField = idClass.getDeclaredField("title_template");
                   titleTemplateField.setAccessible(true);
                }
                 titleTemplateField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field topPanel =
        public static Field topPanelField;
        /**
         * Reads `R$id.topPanel` through `topPanelField`.
         */
        public static int getTopPanel(){
            try{
                if(topPanelField==null){
                   topPanelField = idClass.getDeclaredField("topPanel");
                   topPanelField.setAccessible(true);
                }
                return Integer.class.cast(topPanelField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `R$id.topPanel`.
         */
        public static void setTopPanel(int val){
            try{
                if(topPanelField==null){
                   topPanelField = idClass.getDeclaredField("topPanel");
                   topPanelField.setAccessible(true);
                }
                 topPanelField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        
        // Retrieve the target instance from a wrapper class.
        public static Object unwrap(IdRefs instance) {
            // Null in, null out, as in `LayoutRefs.unwrap`. Otherwise it returns whatever object
            // `wrap` or a direct assignment stored.
            if(instance==null) return null;
            return instance.target;
        }

        // Create a new wrapper class around an existing instance.
        public static IdRefs wrap(Object instance) {
            // Each call allocates a new `IdRefs`, and each one runs no per-instance setup beyond
            // storing `target`.
            IdRefs wrapper = new IdRefs();
            wrapper.target = instance;
            return wrapper;
        }
        
        /**
         * Same concatenation as `LayoutRefs.toString`, but the default part names `IdRefs`.
         */
        public String toString() {
            return target!=null?new StringBuffer().append(target.toString()).append(super.toString()).toString():super.toString();
        }
    }
    
    
    /* com.android.internal.R$styleable */
    @TargetClass("com.android.internal.R$styleable")
    public static class StyleableRefs {
        /**
         * Per-wrapper object, untouched by the static `R$styleable` accessors.
         */
        public Object target;// Target instance
        
        // the class of the target
        public static Class styleableClass = null;
        static{
            // Loads `R$styleable` once, at `StyleableRefs` initialization; the getters and setters
            // below rely on `styleableClass` being set.
            try{
                styleableClass = Class.forName("com.android.internal.R$styleable");
            }catch(Exception e){
                // A load failure here is permanent for the class loader: the JVM reports
                // `ExceptionInInitializerError` now and `NoClassDefFoundError` afterwards.
                throw new RuntimeException(e);
            }
        }
        
        //Field AccountAuthenticator =
        public static Field accountAuthenticatorField;
        /**
         * Returns the int array held by the static field `R$styleable.AccountAuthenticator`.
         * `Field.get` hands back the array reference itself, so writing into the returned array
         * changes the contents the field refers to.
         */
        public static int[] getAccountAuthenticator(){
            try{
                if(accountAuthenticatorField==null){
                   accountAuthenticatorField = styleableClass.getDeclaredField("AccountAuthenticator");
                   accountAuthenticatorField.setAccessible(true);
                }
                // `int[].class.cast` checks that the field really holds an `int[]` and throws
                // `ClassCastException` otherwise. A null field value passes the cast and is
                // returned as null.
                return int[].class.cast(accountAuthenticatorField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Replaces the array in `R$styleable.AccountAuthenticator`. It shares
         * `accountAuthenticatorField` with the getter.
         */
        public static void setAccountAuthenticator(int[] val){
            try{
                if(accountAuthenticatorField==null){
                   accountAuthenticatorField = styleableClass.getDeclaredField("AccountAuthenticator");
                   accountAuthenticatorField.setAccessible(true);
                }
                 // What gets stored is the result of `ArrayUtil.convertIntArray(val)`, not `val`
                 // itself.
                 accountAuthenticatorField.set(null, ArrayUtil.convertIntArray(val));
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field AccountAuthenticator_accountPreferences =
        public static Field accountPreferencesField;
        /**
         * Reads `R$styleable.AccountAuthenticator_accountPreferences`. The cache name
         * `accountPreferencesField` drops the `AccountAuthenticator_` prefix, but the lookup
         * string keeps it.
         */
        public static int getAccountAuthenticatorAccountPreferences(){
            try{
                if(accountPreferencesField==null){
                   accountPreferencesField = styleableClass.getDeclaredField("AccountAuthenticator_accountPreferences");
                   accountPreferencesField.setAccessible(true);
                }
                return Integer.class.cast(accountPreferencesField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes that same int field; its lookup string is identical to the getter's, so both fill
         * one cache slot.
         */
        public static void setAccountAuthenticatorAccountPreferences(int val){
            try{
                if(accountPreferencesField==null){
                   accountPreferencesField = styleableClass.getDeclaredField("AccountAuthenticator_accountPreferences");
                   accountPreferencesField.setAccessible(true);
                }
                 accountPreferencesField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field AccountAuthenticator_accountType =
        public static Field accountTypeField;
        /**
         * Reads `R$styleable.AccountAuthenticator_accountType`. It is cached as
         * `accountTypeField`, distinct from `syncAdapterAccountTypeField`, which names the
         * `SyncAdapter_` field of the same suffix.
         */
        public static int getAccountAuthenticatorAccountType(){
            try{
                if(accountTypeField==null){
                   accountTypeField = styleableClass.getDeclaredField("AccountAuthenticator_accountType");
                   accountTypeField.setAccessible(true);
                }
                return Integer.class.cast(accountTypeField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `AccountAuthenticator_accountType`.
         */
        public static void setAccountAuthenticatorAccountType(int val){
            try{
                if(accountTypeField==null){
                   accountTypeField = styleableClass.getDeclaredField("AccountAuthenticator_accountType");
                   accountTypeField.setAccessible(true);
                }
                 accountTypeField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field AccountAuthenticator_customTokens =
        public static Field customTokensField;
        /**
         * Reads `AccountAuthenticator_customTokens` through `customTokensField`.
         */
        public static int getAccountAuthenticatorCustomTokens(){
            try{
                if(customTokensField==null){
                   customTokensField = styleableClass.getDeclaredField("AccountAuthenticator_customTokens");
                   customTokensField.setAccessible(true);
                }
                return Integer.class.cast(customTokensField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `AccountAuthenticator_customTokens`.
         */
        public static void setAccountAuthenticatorCustomTokens(int val){
            try{
                if(customTokensField==null){
                   customTokensField = styleableClass.getDeclaredField("AccountAuthenticator_customTokens");
                   customTokensField.setAccessible(true);
                }
                 customTokensField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field AccountAuthenticator_icon =
        public static Field accountIconField;
        /**
         * Reads `AccountAuthenticator_icon`. The cache here is `accountIconField`, while
         * `IdRefs.iconField` refers to a field of another class.
         */
        public static int getAccountAuthenticatorIcon(){
            try{
                if(accountIconField==null){
                   accountIconField = styleableClass.getDeclaredField("AccountAuthenticator_icon");
                   accountIconField.setAccessible(true);
                }
                return Integer.class.cast(accountIconField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `AccountAuthenticator_icon`.
         */
        public static void setAccountAuthenticatorIcon(int val){
            try{
                if(accountIconField==null){
                   accountIconField = styleableClass.getDeclaredField("AccountAuthenticator_icon");
                   accountIconField.setAccessible(true);
                }
                 accountIconField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field AccountAuthenticator_label =
        public static Field accountLabelField;
        /**
         * Reads `AccountAuthenticator_label` through `accountLabelField`.
         */
        public static int getAccountAuthenticatorLabel(){
            try{
                if(accountLabelField==null){
                   accountLabelField = styleableClass.getDeclaredField("AccountAuthenticator_label");
                   accountLabelField.setAccessible(true);
                }
                return Integer.class.cast(accountLabelField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `AccountAuthenticator_label`.
         */
        public static void setAccountAuthenticatorLabel(int val){
            try{
                if(accountLabelField==null){
                   accountLabelField = styleableClass.getDeclaredField("AccountAuthenticator_label");
                   accountLabelField.setAccessible(true);
                }
                 accountLabelField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field AccountAuthenticator_smallIcon =
        public static Field accountSmallIconField;
        /**
         * Reads `AccountAuthenticator_smallIcon`, which has a separate slot from the plain icon
         * accessor above.
         */
        public static int getAccountAuthenticatorSmallIcon(){
            try{
                if(accountSmallIconField==null){
                   accountSmallIconField = styleableClass.getDeclaredField("AccountAuthenticator_smallIcon");
                   accountSmallIconField.setAccessible(true);
                }
                return Integer.class.cast(accountSmallIconField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `AccountAuthenticator_smallIcon`.
         */
        public static void setAccountAuthenticatorSmallIcon(int val){
            try{
                if(accountSmallIconField==null){
                   accountSmallIconField = styleableClass.getDeclaredField("AccountAuthenticator_smallIcon");
                   accountSmallIconField.setAccessible(true);
                }
                 accountSmallIconField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter =
        public static Field syncAdapterField;
        /**
         * Returns the array in `R$styleable.SyncAdapter`. This is an `int[]` getter like
         * `getAccountAuthenticator`, so the array reference comes back uncopied.
         */
        public static int[] getSyncAdapter(){
            try{
                if(syncAdapterField==null){
                   syncAdapterField = styleableClass.getDeclaredField("SyncAdapter");
                   syncAdapterField.setAccessible(true);
                }
                return int[].class.cast(syncAdapterField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Stores the `ArrayUtil.convertIntArray` result for `val` into `R$styleable.SyncAdapter`.
         */
        public static void setSyncAdapter(int[] val){
            try{
                if(syncAdapterField==null){
                   syncAdapterField = styleableClass.getDeclaredField("SyncAdapter");
                   syncAdapterField.setAccessible(true);
                }
                 syncAdapterField.set(null, ArrayUtil.convertIntArray(val));
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter_accountType =
        public static Field syncAdapterAccountTypeField;
        /**
         * Reads `SyncAdapter_accountType`. Its name differs from the
         * `AccountAuthenticator_accountType` accessor only by prefix, so check which pair you
         * call.
         */
        public static int getSyncAdapterAccountType(){
            try{
                if(syncAdapterAccountTypeField==null){
                   syncAdapterAccountTypeField = styleableClass.getDeclaredField("SyncAdapter_accountType");
                   syncAdapterAccountTypeField.setAccessible(true);
                }
                return Integer.class.cast(syncAdapterAccountTypeField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `SyncAdapter_accountType`.
         */
        public static void setSyncAdapterAccountType(int val){
            try{
                if(syncAdapterAccountTypeField==null){
                   syncAdapterAccountTypeField = styleableClass.getDeclaredField("SyncAdapter_accountType");
                   syncAdapterAccountTypeField.setAccessible(true);
                }
                 syncAdapterAccountTypeField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter_allowParallelSyncs =
        public static Field allowParallelSyncsField;
        /**
         * Reads `SyncAdapter_allowParallelSyncs` through `allowParallelSyncsField`.
         */
        public static int getSyncAdapterAllowParallelSyncs(){
            try{
                if(allowParallelSyncsField==null){
                   allowParallelSyncsField = styleableClass.getDeclaredField("SyncAdapter_allowParallelSyncs");
                   allowParallelSyncsField.setAccessible(true);
                }
                return Integer.class.cast(allowParallelSyncsField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `SyncAdapter_allowParallelSyncs`.
         */
        public static void setSyncAdapterAllowParallelSyncs(int val){
            try{
                if(allowParallelSyncsField==null){
                   allowParallelSyncsField = styleableClass.getDeclaredField("SyncAdapter_allowParallelSyncs");
                   allowParallelSyncsField.setAccessible(true);
                }
                 allowParallelSyncsField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter_contentAuthority =
        public static Field contentAuthorityField;
        /**
         * Reads `SyncAdapter_contentAuthority`, whose cache name drops the `SyncAdapter` prefix.
         */
        public static int getSyncAdapterContentAuthority(){
            try{
                if(contentAuthorityField==null){
                   contentAuthorityField = styleableClass.getDeclaredField("SyncAdapter_contentAuthority");
                   contentAuthorityField.setAccessible(true);
                }
                return Integer.class.cast(contentAuthorityField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `SyncAdapter_contentAuthority`.
         */
        public static void setSyncAdapterContentAuthority(int val){
            try{
                if(contentAuthorityField==null){
                   contentAuthorityField = styleableClass.getDeclaredField("SyncAdapter_contentAuthority");
                   contentAuthorityField.setAccessible(true);
                }
                 contentAuthorityField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter_isAlwaysSyncable =
        public static Field isAlwaysSyncableField;
        /**
         * Reads `SyncAdapter_isAlwaysSyncable`.
         */
        public static int getSyncAdapterIsAlwaysSyncable(){
            try{
                if(isAlwaysSyncableField==null){
                   isAlwaysSyncableField = styleableClass.getDeclaredField("SyncAdapter_isAlwaysSyncable");
                   isAlwaysSyncableField.setAccessible(true);
                }
                return Integer.class.cast(isAlwaysSyncableField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `SyncAdapter_isAlwaysSyncable`.
         */
        public static void setSyncAdapterIsAlwaysSyncable(int val){
            try{
                if(isAlwaysSyncableField==null){
                   isAlwaysSyncableField = styleableClass.getDeclaredField("SyncAdapter_isAlwaysSyncable");
                   isAlwaysSyncableField.setAccessible(true);
                }
                 isAlwaysSyncableField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter_settingsActivity =
        public static Field settingsActivityField;
        /**
         * Reads `SyncAdapter_settingsActivity` through `settingsActivityField`.
         */
        public static int getSyncAdapterSettingsActivity(){
            try{
                if(settingsActivityField==null){
                   settingsActivityField = styleableClass.getDeclaredField("SyncAdapter_settingsActivity");
                   settingsActivityField.setAccessible(true);
                }
                return Integer.class.cast(settingsActivityField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `SyncAdapter_settingsActivity`.
         */
        public static void setSyncAdapterSettingsActivity(int val){
            try{
                if(settingsActivityField==null){
                   settingsActivityField = styleableClass.getDeclaredField("SyncAdapter_settingsActivity");
                   settingsActivityField.setAccessible(true);
                }
                 settingsActivityField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter_supportsUploading =
        public static Field supportsUploadingField;
        /**
         * Reads `SyncAdapter_supportsUploading`.
         */
        public static int getSyncAdapterSupportsUploading(){
            try{
                if(supportsUploadingField==null){
                   supportsUploadingField = styleableClass.getDeclaredField("SyncAdapter_supportsUploading");
                   supportsUploadingField.setAccessible(true);
                }
                return Integer.class.cast(supportsUploadingField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `SyncAdapter_supportsUploading`.
         */
        public static void setSyncAdapterSupportsUploading(int val){
            try{
                if(supportsUploadingField==null){
                   supportsUploadingField = styleableClass.getDeclaredField("SyncAdapter_supportsUploading");
                   supportsUploadingField.setAccessible(true);
                }
                 supportsUploadingField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field SyncAdapter_userVisible =
        public static Field userVisibleField;
        /**
         * Reads `SyncAdapter_userVisible` through `userVisibleField`.
         */
        public static int getSyncAdapterUserVisible(){
            try{
                if(userVisibleField==null){
                   userVisibleField = styleableClass.getDeclaredField("SyncAdapter_userVisible");
                   userVisibleField.setAccessible(true);
                }
                return Integer.class.cast(userVisibleField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `SyncAdapter_userVisible`.
         */
        public static void setSyncAdapterUserVisible(int val){
            try{
                if(userVisibleField==null){
                   userVisibleField = styleableClass.getDeclaredField("SyncAdapter_userVisible");
                   userVisibleField.setAccessible(true);
                }
                 userVisibleField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field View =
        public static Field viewField;
        /**
         * Returns the `int[]` stored in `R$styleable.View`. A `ClassCastException` from a
         * non-array field is wrapped like every other failure.
         */
        public static int[] getView(){
            try{
                if(viewField==null){
                   viewField = styleableClass.getDeclaredField("View");
                   viewField.setAccessible(true);
                }
                return int[].class.cast(viewField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Replaces `R$styleable.View` with the converted copy of `val`.
         */
        public static void setView(int[] val){
            try{
                if(viewField==null){
                   viewField = styleableClass.getDeclaredField("View");
                   viewField.setAccessible(true);
                }
                 viewField.set(null, ArrayUtil.convertIntArray(val));
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field View_background =
        public static Field viewBackgroundField;
        /**
         * Reads the int `View_background`. It is separate from both `Window_background` and
         * `Window_windowBackground`.
         */
        public static int getViewBackground(){
            try{
                if(viewBackgroundField==null){
                   viewBackgroundField = styleableClass.getDeclaredField("View_background");
                   viewBackgroundField.setAccessible(true);
                }
                return Integer.class.cast(viewBackgroundField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `View_background`.
         */
        public static void setViewBackground(int val){
            try{
                if(viewBackgroundField==null){
                   viewBackgroundField = styleableClass.getDeclaredField("View_background");
                   viewBackgroundField.setAccessible(true);
                }
                 viewBackgroundField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window =
        public static Field windowField;
        /**
         * Returns the `int[]` stored in `R$styleable.Window`, uncopied.
         */
        public static int[] getWindow(){
            try{
                if(windowField==null){
                   windowField = styleableClass.getDeclaredField("Window");
                   windowField.setAccessible(true);
                }
                return int[].class.cast(windowField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Replaces `R$styleable.Window` with `ArrayUtil.convertIntArray(val)`.
         */
        public static void setWindow(int[] val){
            try{
                if(windowField==null){
                   windowField = styleableClass.getDeclaredField("Window");
                   windowField.setAccessible(true);
                }
                 windowField.set(null, ArrayUtil.convertIntArray(val));
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window_background =
        public static Field windowBackgroundField;
        /**
         * Reads `Window_background` via `windowBackgroundField`. Do not confuse it with the
         * accessor below.
         */
        public static int getWindowBackground(){
            try{
                if(windowBackgroundField==null){
                   windowBackgroundField = styleableClass.getDeclaredField("Window_background");
                   windowBackgroundField.setAccessible(true);
                }
                return Integer.class.cast(windowBackgroundField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `Window_background`.
         */
        public static void setWindowBackground(int val){
            try{
                if(windowBackgroundField==null){
                   windowBackgroundField = styleableClass.getDeclaredField("Window_background");
                   windowBackgroundField.setAccessible(true);
                }
                 windowBackgroundField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window_windowBackground =
        public static Field windowBackgroundAttrField;
        /**
         * Reads `Window_windowBackground`, cached as `windowBackgroundAttrField`. Only the string
         * literal tells this apart from `Window_background` above, so swapping the two literals
         * silently redirects both accessors.
         */
        public static int getWindowBackgroundAttr(){
            try{
                if(windowBackgroundAttrField==null){
                   windowBackgroundAttrField = styleableClass.getDeclaredField("Window_windowBackground");
                   windowBackgroundAttrField.setAccessible(true);
                }
                return Integer.class.cast(windowBackgroundAttrField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `Window_windowBackground`.
         */
        public static void setWindowBackgroundAttr(int val){
            try{
                if(windowBackgroundAttrField==null){
                   windowBackgroundAttrField = styleableClass.getDeclaredField("Window_windowBackground");
                   windowBackgroundAttrField.setAccessible(true);
                }
                 windowBackgroundAttrField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window_windowDisablePreview =
        public static Field windowDisablePreviewField;
        /**
         * Reads `Window_windowDisablePreview`.
         */
        public static int getWindowDisablePreview(){
            try{
                if(windowDisablePreviewField==null){
                   windowDisablePreviewField = styleableClass.getDeclaredField("Window_windowDisablePreview");
                   windowDisablePreviewField.setAccessible(true);
                }
                return Integer.class.cast(windowDisablePreviewField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `Window_windowDisablePreview`.
         */
        public static void setWindowDisablePreview(int val){
            try{
                if(windowDisablePreviewField==null){
                   windowDisablePreviewField = styleableClass.getDeclaredField("Window_windowDisablePreview");
                   windowDisablePreviewField.setAccessible(true);
                }
                 windowDisablePreviewField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window_windowFullscreen =
        public static Field windowFullscreenField;
        /**
         * Reads `Window_windowFullscreen` through `windowFullscreenField`.
         */
        public static int getWindowFullscreen(){
            try{
                if(windowFullscreenField==null){
                   windowFullscreenField = styleableClass.getDeclaredField("Window_windowFullscreen");
                   windowFullscreenField.setAccessible(true);
                }
                return Integer.class.cast(windowFullscreenField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `Window_windowFullscreen`.
         */
        public static void setWindowFullscreen(int val){
            try{
                if(windowFullscreenField==null){
                   windowFullscreenField = styleableClass.getDeclaredField("Window_windowFullscreen");
                   windowFullscreenField.setAccessible(true);
                }
                 windowFullscreenField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window_windowIsFloating =
        public static Field windowIsFloatingField;
        /**
         * Reads `Window_windowIsFloating`.
         */
        public static int getWindowIsFloating(){
            try{
                if(windowIsFloatingField==null){
                   windowIsFloatingField = styleableClass.getDeclaredField("Window_windowIsFloating");
                   windowIsFloatingField.setAccessible(true);
                }
                return Integer.class.cast(windowIsFloatingField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `Window_windowIsFloating`.
         */
        public static void setWindowIsFloating(int val){
            try{
                if(windowIsFloatingField==null){
                   windowIsFloatingField = styleableClass.getDeclaredField("Window_windowIsFloating");
                   windowIsFloatingField.setAccessible(true);
                }
                 windowIsFloatingField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window_windowIsTranslucent =
        public static Field windowIsTranslucentField;
        /**
         * Reads `Window_windowIsTranslucent`.
         */
        public static int getWindowIsTranslucent(){
            try{
                if(windowIsTranslucentField==null){
                   windowIsTranslucentField = styleableClass.getDeclaredField("Window_windowIsTranslucent");
                   windowIsTranslucentField.setAccessible(true);
                }
                return Integer.class.cast(windowIsTranslucentField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `Window_windowIsTranslucent`.
         */
        public static void setWindowIsTranslucent(int val){
            try{
                if(windowIsTranslucentField==null){
                   windowIsTranslucentField = styleableClass.getDeclaredField("Window_windowIsTranslucent");
                   windowIsTranslucentField.setAccessible(true);
                }
                 windowIsTranslucentField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        //Field Window_windowShowWallpaper =
        public static Field windowShowWallpaperField;
        /**
         * Reads `Window_windowShowWallpaper` through `windowShowWallpaperField`.
         */
        public static int getWindowShowWallpaper(){
            try{
                if(windowShowWallpaperField==null){
                   windowShowWallpaperField = styleableClass.getDeclaredField("Window_windowShowWallpaper");
                   windowShowWallpaperField.setAccessible(true);
                }
                return Integer.class.cast(windowShowWallpaperField.get(null));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        }
        /**
         * Writes `Window_windowShowWallpaper`.
         */
        public static void setWindowShowWallpaper(int val){
            try{
                if(windowShowWallpaperField==null){
                   windowShowWallpaperField = styleableClass.getDeclaredField("Window_windowShowWallpaper");
                   windowShowWallpaperField.setAccessible(true);
                }
                 windowShowWallpaperField.set(null, val);
            }catch(Exception e){
                 throw new RuntimeException(e);
            }
        }
        public static int[] spareStyleableB = null;
        public static int spareStyleableC = 0;
        public static int spareStyleableD = 0;
        public static int spareStyleableE = 0;
        public static int spareStyleableF = 0;
        public static int spareStyleableG = 0;
        public static int spareStyleableH = 0;
        public static int[] spareStyleableI = null;
        public static int spareStyleableJ = 0;
        public static int spareStyleableK = 0;
        public static int spareStyleableL = 0;
        public static int spareStyleableM = 0;
        public static int spareStyleableN = 0;
        public static int spareStyleableO = 0;
        public static int spareStyleableP = 0;
        public static int[] spareStyleableQ = null;
        public static int[] spareStyleableR = null;
        public static int spareStyleableS = 0;
        public static int spareStyleableT = 0;
        public static int spareStyleableU = 0;
        public static int spareStyleableV = 0;
        public static int spareStyleableW = 0;
        public static int spareStyleableX = 0;
        public static int spareStyleableY = 0;
        public static int spareStyleableZ = 0;
        
        // Retrieve the target instance from a wrapper class.
        public static Object unwrap(StyleableRefs instance) {
            // Returns null for a null wrapper, matching the other two `unwrap` helpers.
            if(instance==null) return null;
            return instance.target;
        }

        // Create a new wrapper class around an existing instance.
        public static StyleableRefs wrap(Object instance) {
            // Allocates a new `StyleableRefs` around `instance`. Wrappers are never cached or
            // reused.
            StyleableRefs wrapper = new StyleableRefs();
            wrapper.target = instance;
            return wrapper;
        }
        
        /**
         * Same output shape as the other wrappers: the target's text directly followed by the
         * default `StyleableRefs` identity text, or only the latter when `target` is null.
         */
        public String toString() {
            return target!=null?new StringBuffer().append(target.toString()).append(super.toString()).toString():super.toString();
        }
    }
}
