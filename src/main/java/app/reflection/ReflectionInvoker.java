package app.reflection;

/**
 * Calls framework members that are not part of the public API. Any failure, a missing member included, is thrown
 * to the caller, which treats it as the call having failed.
 */
public interface ReflectionInvoker {
    Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception;

    Object createInstance(Class<?>[] parameterTypes, Object... args) throws Exception;
}
