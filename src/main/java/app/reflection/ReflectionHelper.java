package app.reflection;

/**
 * Invokes public methods by name, and builds the framework's lock-settings helper, whose class is not visible to
 * the app at compile time.
 */
public class ReflectionHelper implements ReflectionInvoker {
    private static final String LOCK_SETTINGS_CLASS = "com.android.internal.widget.LockPatternUtils";

    @Override
    public Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
    }

    @Override
    public Object createInstance(Class<?>[] parameterTypes, Object... args) throws Exception {
        return Class.forName(LOCK_SETTINGS_CLASS).getConstructor(parameterTypes).newInstance(args);
    }
}
