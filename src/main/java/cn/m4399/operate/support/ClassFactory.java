package cn.m4399.operate.support;

/**
 * Makes objects of classes named at run time, through their no-argument constructor.
 */
public class ClassFactory {

    /** A new instance of the class, or null when there is none or it can't be made. */
    public static <T> T newInstance(Class<? extends T> type) {
        if (type == null) {
            return null;
        }
        try {
            java.lang.reflect.Constructor<? extends T> constructor = type.getDeclaredConstructor();
            // This also allows private constructors.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.warn("Can't make %s: %s", type, e);
            return null;
        }
    }
}
