/*
 * Resolves classes, constructors, methods and fields through Java reflection, either from dotted
 * name strings or from the runtime types of argument values, and invokes what it finds. Three
 * finder families build on each other: "matching" finders accept a parameter only when the
 * argument object is an instance of it, "related" finders widen each argument class to its group
 * in RELATED_CLASSES, and "returning" finders also filter by return type. The execute* methods
 * pick the first suitable member from these finders, invoke it and wrap reflection failures in
 * ReflectionException. All state is static and final, so the methods can be called in any order.
 */
package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ReflectionHelper {
    private static final ErrorLogger logger = ErrorLogger.getLogger(ReflectionHelper.class);

    public static final Pattern SPLIT_PATTERN = Pattern.compile("-");
    /**
     * Groups of classes treated as interchangeable by the related finders; getReleatedClasses
     * returns the whole group containing a class. Order inside a group matters because
     * getCompatibleClass returns the first assignable entry, which decides the conversion target
     * in convertParameter.
     */
    private static final List<List<Class>> RELATED_CLASSES = Arrays.asList(
            Arrays.asList(Integer.class, int.class, Long.class, long.class),
            Arrays.asList(Float.class, float.class, Double.class, double.class),
            Arrays.asList(Boolean.class, boolean.class)
    );

    /**
     * Parameter types are the exact runtime classes of the arguments, and getConstructor needs an
     * exact declared match. A String argument therefore does not find a constructor declared with
     * Object, and an Integer does not find one declared with int. Every argument must be non-null
     * because getClass is called on it.
     */
    public static <T> T createInstance(Class<T> clazz, Object... parameter) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        final Class[] classes = new Class[parameter.length];
        for (int i = 0; i < parameter.length; i++) {
            Object obj = parameter[i];
            classes[i] = obj.getClass();
        }
        final Constructor<T> constructor = clazz.getConstructor(classes);
        return constructor.newInstance(parameter);
    }

    /**
     * tries to create a class object or call a static method or a constructor with no parameter<br>
     *
     * @param className
     * @return null if no class and no public static method or constructor with this name exists, or if the call fails.
     */
    public static Object createInstanceOrClass(final String className) {
        // The name is tried as a class first and only otherwise as a member. For example,
        // "java.util.ArrayList" returns the Class object, and "java.util.ArrayList.ArrayList"
        // resolves to and calls the no-argument constructor.
        Class clazz = getClassByName(className);
        if (clazz != null) return clazz;
        AccessibleObject method;
        try {
            // With no arguments the parameter-type list is empty, so only a no-argument public
            // method or constructor qualifies.
            method = createMethod(className);
            if (method == null) return null;
        } catch (ClassNotFoundException ignore) {
            return null;
        } catch (NoSuchMethodException ignore) {
            return null;
        }
        try {
            // Methods are invoked without a receiver, so only static methods produce a value here.
            return getValueFromAccessible(method);
        } catch (ReflectionException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * todo move to ClassDescription
     *
     * @param genericClass
     * @param positions
     * @return null if a position is out of range or no generic parameter is available
     */
    public static Class getTypeArgument(Class genericClass, int... positions) {
        // Each position descends one level. For class Foo extends Base<Map<String,Integer>>,
        // positions (0) give Map and (0,1) give Integer. With no positions the class itself is
        // returned.
        Type type = genericClass;
        for (int pos : positions) {
            type = getTypeArgumentType(type, pos);
            if (type == null) return null;
        }
        return getTypeClass(type);
    }

    /**
     * Unlike getTypeArgument, each step's class is recorded, so positions (0,1) on the Foo example
     * give [Map, Integer]. Once a step yields null, every later step also yields null, because
     * getTypeArgumentType returns null for a null type.
     */
    public static Class[] getTypeArguments(Class genericClass, int... positions) {
        Class[] classes = new Class[positions.length];
        Type type = genericClass;
        for (int i = 0; i < positions.length; i++) {
            type = getTypeArgumentType(type, positions[i]);
            classes[i] = getTypeClass(type);
        }
        return classes;
    }

    /**
     * Type variables, wildcards and generic arrays are neither Class nor ParameterizedType, so
     * they give null.
     */
    private static Class getTypeClass(Type type) {
        if (type instanceof Class) return (Class) type;
        if (type instanceof ParameterizedType) {
            return (Class) ((ParameterizedType) type).getRawType();
        }
        return null;
    }

    private static Type getTypeArgumentType(Type type, int position) {
        // Climbs through non-generic superclasses until a parameterized one appears. For Bar
        // extends Foo, this skips Foo and reaches Base<...>. Reaching past Object gives null.
        while (type instanceof Class) {
            type = ((Class) type).getGenericSuperclass();
        }
        if (type == null) return null;
        final ParameterizedType parameterizedType = (ParameterizedType) type;
        final Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
        // A position beyond the number of type arguments gives null instead of throwing.
        if (position >= actualTypeArguments.length) return null;
        return actualTypeArguments[position];
    }

    /**
     * Words separated by '-' are capitalized and appended to the prefix, so ("get", "first-name")
     * gives "getFirstName". A null prefix counts as empty.
     */
    public static String splitAndMakeCamelHumps(final String fixedPrefix, final String split) {
        final StringBuilder buffer = new StringBuilder(fixedPrefix == null ? "" : fixedPrefix);
        for (String word : Strings.split(split, '-')) {
            buffer.append(Character.toUpperCase(word.charAt(0)));
            buffer.append(word.substring(1));
        }
        return buffer.toString();
    }

    /**
     * Each part must be non-empty because its first character is read, so ("set", "user", "id")
     * gives "setUserId".
     */
    public static String makeCamelHumps(final String fixedPrefix, final String... part) {
        final StringBuilder buffer = new StringBuilder(fixedPrefix == null ? "" : fixedPrefix);
        for (String word : part) {
            buffer.append(Character.toUpperCase(word.charAt(0)));
            buffer.append(word.substring(1));
        }
        return buffer.toString();
    }

    public static String buildFieldNameFromMethodName(Method method) {
        String methodName = method.getName();
        // The prefix is stripped only when more characters follow and the fourth is not lowercase.
        // "getName" becomes "Name", while "settle" and a bare "get" stay unchanged.
        if ((methodName.startsWith("set") || methodName.startsWith("get")) && methodName.length() > 3 && !Character.isLowerCase(methodName.charAt(3))) {
            methodName = methodName.substring(3);
        }
        // The first character is lowered, so "Name" gives "name" and "getURL" gives "uRL".
        final char firstChar = methodName.charAt(0);
        if (Character.isLowerCase(firstChar)) return methodName;
        else return Character.toLowerCase(firstChar) + methodName.substring(1);
    }

    /**
     * for calls like Class.forName(...)
     * todo performance?
     */
    public static AccessibleObject createMethod(String fullMethodName, Object... args) throws ClassNotFoundException, NoSuchMethodException {
        // The arguments' exact runtime classes are used, so methods declared with primitive or
        // supertype parameters are not found, and null arguments cannot be typed.
        Class[] paramTypes = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            paramTypes[i] = args[i].getClass();
        }
        return createMethod(fullMethodName, paramTypes);
    }

    // todo cache
    public static AccessibleObject createMethod(String fullMethodName, Class... paramTypes) throws ClassNotFoundException, NoSuchMethodException {
        // A member name equal to the last segment of the class name selects the constructor. For
        // example, "java.lang.StringBuilder.StringBuilder" gives the constructor, and
        // "java.lang.Math.abs" gives the public method abs.
        final Pair<String, String> classAndMethodName = getClassAndFieldOrMethod(fullMethodName);
        final Class<?> aClass = Class.forName(classAndMethodName.first);
        if (classAndMethodName.first.endsWith("." + classAndMethodName.second)) {
            return aClass.getConstructor(paramTypes);
        } else {
            return aClass.getMethod(classAndMethodName.second, paramTypes);
        }
    }

    // todo cache
    public static Field createField(String fullFieldName) throws ClassNotFoundException, NoSuchFieldException {
        final Pair<String, String> classAndFieldName = getClassAndFieldOrMethod(fullFieldName);
        final Class<?> aClass = Class.forName(classAndFieldName.first);
        // Only public fields, including inherited ones, are found by getField.
        return aClass.getField(classAndFieldName.second);
    }

    // todo cache
    private static Pair<String, String> getClassAndFieldOrMethod(String fullName) {
        // A name without a dot gives the class name "", which no class has. Nested classes must use
        // the binary name with '$'.
        final int methodDot = fullName.lastIndexOf('.');
        // For "a.b.C.m" this gives the class "a.b.C" and the member "m".
        final String methodOrFieldName = fullName.substring(methodDot + 1);
        final String className = fullName.substring(0, Math.max(methodDot, 0));
        return new Pair<String, String>(className, methodOrFieldName);
    }

    public static Object getValueFromAccessible(AccessibleObject accessibleObject) throws ReflectionException {
        try {
            // Any other AccessibleObject, such as a Field, yields null. Every failure, including
            // an exception thrown by the invoked code, becomes a ReflectionException.
            if (accessibleObject instanceof Method) {
                Method method = (Method) accessibleObject;
                return method.invoke(null);
            } else if (accessibleObject instanceof Constructor) {
                Constructor constructor = (Constructor) accessibleObject;
                return constructor.newInstance();
            }
            return null;
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    public static Method getMatchingMethod(Class clazz, String methodName, Object... args) throws NoSuchMethodException {
        final List<Method> methods = findMatchingMethods(clazz, methodName, args);
        if (methods.size() == 0) throw new NoSuchMethodException("found no method " + clazz.getName() + "." + methodName + "(" + toClassesString(args) + ")");
        // Class.getMethods returns methods in no particular order, so with several matches the
        // choice among them is not defined by this code.
        return methods.get(0); // todo method with best parameter score
    }

    /**
     * When obj is a Class, its own static methods are searched and invoked. The arguments are
     * passed unconverted, leaving unboxing and primitive widening to Method.invoke.
     */
    public static Object executeRelatedMethod(Object obj, String methodName, Object... args) throws ReflectionException {
        final Class clazz = getClass(obj);
        final Method method;
        try {
            method = getRelatedMethod(clazz, methodName, args);
        } catch (NoSuchMethodException e) {
            throw new ReflectionException(e);
        }
        return invokeMethod(obj, method, args); // todo convert args
    }

    private static Method getRelatedMethod(Class clazz, String methodName, Object... args) throws NoSuchMethodException {
        final Class[] paramClasses = new Class[args.length];
        // Null arguments have no class. A null entry in paramClasses makes findRelatedMethods
        // accept any parameter type at that position, and the list of positions is kept to reject
        // primitive slots afterwards.
        final List<Integer> nullParameter = new ArrayList<Integer>(2);
        for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            if (arg == null) {
                nullParameter.add(i);
                paramClasses[i] = null;
            } else {
                paramClasses[i] = arg.getClass();
            }
        }
        final List<Method> methods = findRelatedMethods(clazz, methodName, paramClasses);
        if (methods.size() > 0) {
            // Without null arguments the first related candidate is taken, with none of the exact
            // or auto-boxing preference of the public overload.
            if (nullParameter.size() <= 0) {
                return methods.get(0); // todo method with best parameter score
            }
            for (Method method : methods) { // problem with wrapper and primitive types
                // A null cannot be passed to a primitive parameter, so the first candidate with no
                // primitive at any null position wins. If every candidate has one, the method
                // falls through to the exception.
                if (!hasPrimitiveAt(method, nullParameter)) return method;
            }
        }
        throw new NoSuchMethodException("found no method " + clazz.getName() + "." + methodName + "(" + toClassesString((Object[]) paramClasses) + ")");
    }

    private static boolean hasPrimitiveAt(Method method, List<Integer> nullParameter) {
        final Class<?>[] paramTypes = method.getParameterTypes();
        for (Integer index : nullParameter) {
            if (paramTypes[index].isPrimitive()) return true;
        }
        return false;
    }

    public static Method getRelatedMethod(Class clazz, String methodName, Class... paramClasses) throws NoSuchMethodException {
        final List<Method> methods = findRelatedMethods(clazz, methodName, paramClasses);
        if (methods.size() == 0) throw new NoSuchMethodException("found no method " + clazz.getName() + "." + methodName + "(" + toClassesString((Object[]) paramClasses) + ")");
        // Take methods f(int) and f(long) with the argument Integer.class. Neither matches
        // exactly, because int.class is not assignable from Integer, but f(int) is auto-boxing
        // compatible and is returned. f(long) is chosen only when no better match exists.
        if (methods.size() > 1) { // prefer exact match, then auto-boxing
            final List<Method> autoBoxingCompatibleMethods = new ArrayList<Method>(methods.size());
            for (Method method : methods) {
                final Class<?>[] paramTypes = method.getParameterTypes();
                if (areCompatibleClasses(paramClasses, paramTypes)) return method;
                if (areAutoBoxingCompatibleClasses(paramClasses, paramTypes)) {
                    autoBoxingCompatibleMethods.add(method);
                }
            }
            if (autoBoxingCompatibleMethods.size() > 0) {
                return autoBoxingCompatibleMethods.get(0);
            }
        }
        return methods.get(0); // todo method with best parameter score
    }

    public static Method getMatchingReturningMethod(Class clazz, String methodName, Class returnType, Object... args) throws NoSuchMethodException {
        final List<Method> methods = findMatchingReturningMethods(clazz, methodName, returnType, args);
        // Both here and in findMatchingReturningMethods, a null return type means void. The exact
        // return type is preferred over a merely assignable one.
        if (returnType == null) returnType = void.class;
        for (Method method : methods) {
            final Class methodType = method.getReturnType();
            if (methodType.equals(returnType)) {
                return method; // todo method with best parameter score
            }
        }
        if (methods.size() > 0) return methods.get(0); // todo method with best parameter score
        throw new NoSuchMethodException("found no method " + returnType.getName() + " " + clazz.getName() + "." + methodName + "(" + toClassesString(args) + ")");
    }

    private static String toClassesString(Object... args) {
        // A null array arises when a single null is passed as the varargs and is shown as one
        // "null". For example, ("a", null, Integer.class) gives
        // "java.lang.String,null,java.lang.Integer".
        if (args == null) args = new Object[] { null };
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(',');
            Object arg = args[i];
            if (arg == null) {
                sb.append("null");
            } else {
                if (!(arg instanceof Class)) arg = arg.getClass();
                sb.append(((Class) arg).getName());
            }
        }
        return sb.toString();
    }

    public static List<Method> findMatchingReturningMethods(Class clazz, String methodName, Class requiredReturnType, Object... args) {
        final List<Method> methods = findMatchingMethods(clazz, methodName, args);
        final List<Method> result = new ArrayList<Method>(methods.size());
        if (requiredReturnType == null) requiredReturnType = void.class;
        for (Method method : methods) {
            final Class methodType = method.getReturnType();
            if (methodType == requiredReturnType) result.add(method);
            else if (methodType != void.class && (requiredReturnType.equals(Object.class) || requiredReturnType.isAssignableFrom(methodType))) result.add(method);
        }
        return result;
    }

    public static List<Method> findMatchingMethods(Class clazz, String methodName, Object... args) {
        // A lone null passed as the varargs arrives as a null array and is treated as one null
        // argument.
        if (args == null) args = new Object[] { null };
        final List<Method> methods = getMethods(clazz, methodName);
        final List<Method> matchingMethods = new ArrayList<Method>(methods.size());
        for (Method method : methods) {
            final Class<?>[] parameterTypes = method.getParameterTypes();
            if (areMatchingObjects(args, parameterTypes)) matchingMethods.add(method);
        }
        return matchingMethods;
    }

    public static List<Method> findRelatedReturningMethods(Class clazz, String methodName, Class requiredReturnType, Class... paramClasses) {
        final List<Method> methods = findRelatedMethods(clazz, methodName, paramClasses);
        final List<Method> result = new ArrayList<Method>(methods.size());
        final List<Class> requiredReturnTypes;
        if (requiredReturnType == null) {
            requiredReturnType = void.class;
            requiredReturnTypes = Arrays.asList(void.class);
        } else {
            // A required long accepts methods returning int, Integer, Long or long.
            requiredReturnTypes = getReleatedClasses(requiredReturnType);
        }
        for (Method method : methods) {
            final Class methodType = method.getReturnType();
            if (requiredReturnTypes.contains(methodType)) result.add(method);
            else if (methodType != void.class && (requiredReturnType == Object.class || containsCompatibleClass(getReleatedClasses(methodType), requiredReturnType)))
                result.add(method);
        }
        return result;
    }

    public static List<Method> findRelatedMethods(Class clazz, String methodName, Class... paramClasses) {
        final List<Class>[] relatedClasses = new List[paramClasses.length];
        for (int i = 0; i < paramClasses.length; i++) {
            final Class paramClass = paramClasses[i];
            // A null entry stays null, which lets that position accept any parameter type.
            relatedClasses[i] = paramClass == null ? null : getReleatedClasses(paramClass);
        }
        return findRelatedMethods(clazz, methodName, relatedClasses);
    }

    static List<Method> findRelatedMethods(Class clazz, String methodName, List<Class>... relatedParamClasses) {
        final List<Method> methods = getMethods(clazz, methodName);
        final List<Method> matchingMethods = new ArrayList<Method>(methods.size());
        for (Method method : methods) {
            final Class<?>[] parameterTypes = method.getParameterTypes();
            if (areMatchingClasses(relatedParamClasses, parameterTypes)) matchingMethods.add(method);
        }
        return matchingMethods;
    }

    private static List<Class> getReleatedClasses(Class clazz) {
        for (List<Class> relatedClasses : RELATED_CLASSES) {
            // The shared group list itself is returned. A class in no group yields a list holding
            // only itself.
            if (relatedClasses.contains(clazz)) return relatedClasses;
        }
        return Arrays.asList(clazz);
    }

    /**
     * parameterTypes of special type as:<br>
     * - array as first parameter value<br>
     * - list as first parameter value<br>
     */
    private static boolean areMatchingClasses(List<Class>[] argsClasses, Class<?>[] parameterTypes) {
        if (argsClasses.length != parameterTypes.length) return false;
        for (int i = 0; i < argsClasses.length; i++) {
            final List<Class> argClasses = argsClasses[i];
            if (argClasses == null) continue;
            final Class<?> paramClass = parameterTypes[i];
            // Array and List parameters accept any array or List argument, judged by the first
            // class of its group, so an array can match a List parameter and the reverse.
            // executeRelatedMethod(Method, ...) converts between them before invoking.
            if (paramClass.isArray() || List.class.isAssignableFrom(paramClass)) {
                final Class argClass = argClasses.get(0);
                if (argClass.isArray() || List.class.isAssignableFrom(argClass)) { // todo converter (not possible: array <-> list)
                    continue;
                } else {
                    return false;
                }
            }
            // At least one class of the argument's group must be assignable to the parameter. This
            // is how an Integer argument matches a long parameter: long.class is in the group and
            // is assignable to itself.
            if (!containsCompatibleClass(argClasses, paramClass)) return false;
        }
        return true;
    }

    /**
     * argClasses.isCompatibleWith(parameterTypes)
     */
    private static boolean areCompatibleClasses(Class[] argClasses, Class<?>[] parameterTypes) {
        if (argClasses.length != parameterTypes.length) return false;
        for (int i = 0; i < argClasses.length; i++) {
            final Class argClass = argClasses[i];
            if (argClass == null) {
                // A null argument fits any reference parameter but no primitive one.
                if (parameterTypes[i].isPrimitive()) return false;
                else continue;
            }
            // A wrapper argument fails against a primitive parameter here, because int.class is
            // not assignable from Integer.class. That case is left to the auto-boxing check.
            if (!parameterTypes[i].isAssignableFrom(argClass)) return false;
        }
        return true;
    }

    /**
     * argClasses.isCompatibleWith(parameterTypes) with auto boxing<br>
     * int.class <-> Integer.class<br>
     * ...
     */
    private static boolean areAutoBoxingCompatibleClasses(Class[] argClasses, Class<?>[] parameterTypes) {
        if (argClasses.length != parameterTypes.length) return false;
        for (int i = 0; i < argClasses.length; i++) {
            final Class argClass = argClasses[i];
            if (argClass == null) {
                if (parameterTypes[i].isPrimitive()) return false;
                else continue;
            }
            // Both sides are mapped to wrappers, so int and Integer accept each other. There is no
            // widening: a long parameter with an Integer argument fails, because Long is not
            // assignable from Integer.
            if (!getAutoBoxingClass(parameterTypes[i]).isAssignableFrom(getAutoBoxingClass(argClass))) return false;
        }
        return true;
    }

    public static List<Method> getMethods(Class clazz, String methodName) {
        // Only public methods, inherited ones included, are considered. Half the array length is
        // only an initial capacity.
        final Method[] methods = clazz.getMethods();
        final List<Method> matchingMethods = new ArrayList<Method>(methods.length / 2);
        for (Method method : methods) {
            if (method.getName().equals(methodName)) matchingMethods.add(method);
        }
        return matchingMethods;
    }

    /**
     * checks if each args entry is null or instance of parameter types.
     */
    public static <T> List<Constructor<T>> findMatchingConstructors(Class<T> clazz, Object... args) {
        // Only public constructors are considered.
        final Constructor<T>[] constructors = (Constructor<T>[]) clazz.getConstructors();
        final List<Constructor<T>> matchingConstructors = new ArrayList<Constructor<T>>(constructors.length);
        for (Constructor<T> constructor : constructors) {
            final Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (areMatchingObjects(args, parameterTypes)) matchingConstructors.add(constructor);
        }
        return matchingConstructors;
    }

    private static boolean areMatchingObjects(Object[] args, Class<?>[] parameterTypes) {
        if (args.length != parameterTypes.length) return false;
        for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            final Class type = parameterTypes[i];
            // Class.isInstance is false for primitive classes, so a member with any primitive
            // parameter never matches here. The related finders handle those members.
            if (!(arg == null && !type.isPrimitive()) && !type.isInstance(arg)) return false;
        }
        return true;
    }

    public static <T> T getMatchingFieldValue(Object obj, String fieldName, Class<T> fieldType) throws ReflectionException {
        final Class clazz = getClass(obj);
        final Field field;
        try {
            // getField finds public fields only. When obj is a Class, a static field of that class
            // is read.
            field = clazz.getField(fieldName);
            if (fieldType != null) {
                // The declared type must equal fieldType exactly, so a subtype or supertype is
                // rejected. A null fieldType skips the check.
                if (!field.getType().equals(fieldType)) throw new NoSuchFieldException("Found no field " + fieldType.getName() + " " + clazz.getName() + "." + fieldName);
            }
        } catch (NoSuchFieldException e) {
            throw new ReflectionException(e);
        }
        return (T) getFieldValue(obj, field);
    }

    public static <T> T executeMatchingReturningMethod(Object obj, String methodName, Class<T> returnType, Object... args) throws ReflectionException {
        final Class clazz = getClass(obj);
        final Method method;
        try {
            method = getMatchingReturningMethod(clazz, methodName, returnType, args);
            // todo convert args
        } catch (NoSuchMethodException e) {
            throw new ReflectionException(e);
        }
        return (T) invokeMethod(obj, method, args);
    }

    public static Object executeMatchingMethod(Object obj, String methodName, Object... args) throws ReflectionException {
        final Class clazz = getClass(obj);
        final Method method;
        try {
            method = getMatchingMethod(clazz, methodName, args);
            // todo convert args (to primitive...)
        } catch (NoSuchMethodException e) {
            throw new ReflectionException(e);
        }
        return invokeMethod(obj, method, args);
    }

    private static Object invokeMethod(Object obj, Method method, Object... args) throws ReflectionException {
        try {
            // Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException
            // and are rewrapped together with the method.
            return method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e, method, obj);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e, method);
        }
    }

    private static Object getFieldValue(Object obj, Field field) throws ReflectionException {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            if (obj != null) throw new ReflectionException(e, field, obj);
            else throw new ReflectionException(e, field);
        }
    }

    public static <T> T executeMatchingConstructor(Class<T> clazz, Object... args) throws ReflectionException {
        final List<Constructor<T>> constructors = findMatchingConstructors(clazz, args);
        // With several matches the first one returned by getConstructors is used.
        if (constructors.size() == 0) throw new ReflectionException(new NoSuchMethodException("found no constructor " + clazz.getName() + ".<init>(" + toClassesString(args) + ")"));
        Constructor<T> constructor = constructors.get(0); // todo constructor with best parameter score
        try {
            return constructor.newInstance(args);
        } catch (InstantiationException e) {
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e, constructor, clazz);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e, constructor);
        }
    }

    private static Class getClass(Object obj) {
        // Passing a Class selects static members of that class instead of members of
        // java.lang.Class.
        if (obj instanceof Class) return (Class) obj;
        return obj.getClass();
    }

    public static Object executeRelatedMethod(Method method, Object obj, Object... args) throws ReflectionException {
        try {
            // convert parameter
            final Class<?>[] paramTypes = method.getParameterTypes();
            // args and the method's parameters are indexed together, so there must be no more
            // arguments than parameters.
            final Object[] convertedArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                Class<?> paramType = paramTypes[i];
                // An argument that is already an instance passes unchanged, such as a Long for a
                // Long parameter. An Integer for a long parameter is converted, because isInstance
                // is false for primitive classes, and becomes a long value.
                if (arg == null || paramType.isInstance(arg)) {
                    // no conversion needed
                } else {
                    arg = convertParameter(arg, paramType);
                }
                convertedArgs[i] = arg;
            }
            return method.invoke(obj, convertedArgs);
        } catch (IllegalAccessException e) {
            // Both failures are wrapped without the method or receiver, unlike invokeMethod.
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * todo test is performance needed?
     * todo list<->array, list<->map, array<->tree, array<->linked, typed array
     */
    private static Object convertParameter(Object arg, Class<?> paramType) {
        // Arrays and Lists are converted into each other, and other values pass through these
        // helpers unchanged.
        if (paramType.isArray()) return listToArray(arg);
        else if (List.class.isAssignableFrom(paramType)) return arrayToList(arg);
        final List<Class> relatedClasses = getReleatedClasses(arg.getClass());
        // For an Integer argument and a Long parameter, the scan of [Integer, int, Long, long]
        // first hits Long, so longValue is used. A class outside every group has only itself in
        // its list, which is not an instance of the parameter, so no class is found and the
        // argument is returned unchanged.
        Class relatedClass = getCompatibleClass(relatedClasses, paramType);
        if (relatedClass != null) {
            arg = convertToClass(arg, relatedClass);
        }
        return arg;
    }

    private static Object convertToClass(Object obj, Class clazz) {
        // Boolean targets return the object as it is, and a class outside the numeric and boolean
        // groups raises IllegalArgumentException.
        if (clazz == Integer.class || clazz == int.class) return Numbers.integerValue((Number) obj);
        else if (clazz == Long.class || clazz == long.class) return ((Number) obj).longValue();
        else if (clazz == Float.class || clazz == float.class) return ((Number) obj).floatValue();
        else if (clazz == Double.class || clazz == double.class) return ((Number) obj).doubleValue();
            // todo as compatible value...
        else if (clazz == Boolean.class || clazz == boolean.class) return obj;
            // todo convert to simple type
        else throw new IllegalArgumentException("argument type mismatch");
    }

    public static Object arrayToList(Object value) {
        if (value != null && value.getClass().isArray()) {
            // Array.get boxes primitive elements, so an int[] {1, 2} becomes a List of two
            // Integers.
            final int length = Array.getLength(value);
            final List listValue = new ArrayList(length);
            for (int i = 0; i < length; i++) {
                listValue.add(Array.get(value, i));
            }
            return listValue;
        }
        return value;
    }

    public static Object listToArray(Object value) {
        // The result is an Object[], not an array of the list's element type.
        if (value instanceof List) return ((List) value).toArray();
        return value;
    }

    /**
     * This method, extendsClass and isCompatibleWith perform the same test, whether clazz can be
     * assigned to the second class.
     */
    public static boolean implementsInterface(Class clazz, Class iface) {
        return iface.isAssignableFrom(clazz);
    }

    public static boolean extendsClass(Class clazz, Class extend) {
        return extend.isAssignableFrom(clazz);
    }

    public static boolean isCompatibleWith(Class clazz, Class superClass) {
        return superClass.isAssignableFrom(clazz);
    }

    private static Class getAutoBoxingClass(Class clazz) {
        // Only the five primitives found in RELATED_CLASSES are mapped. char, byte, short and all
        // reference classes are returned unchanged.
        if (int.class.equals(clazz)) return Integer.class;
        else if (long.class.equals(clazz)) return Long.class;
        else if (float.class.equals(clazz)) return Float.class;
        else if (double.class.equals(clazz)) return Double.class;
        else if (boolean.class.equals(clazz)) return Boolean.class;
        return clazz;
    }

    public static boolean containsCompatibleClass(List<Class> classes, Class superClass) {
        return getCompatibleClass(classes, superClass) != null;
    }

    public static Class getCompatibleClass(List<Class> classes, Class superClass) {
        for (Class clazz : classes) {
            // The first assignable class in list order wins, which fixes the conversion target in
            // convertParameter.
            if (superClass.isAssignableFrom(clazz)) return clazz;
        }
        return null;
    }

    public static boolean isCompatibleWithOne(Class clazz, List<Class> superClasses) {
        for (Class superClass : superClasses) {
            if (superClass.isAssignableFrom(clazz)) return true;
        }
        return false;
    }

    public static Class getClassByName(String className, final String defaultPackage, final String nameSuffix) throws ClassNotFoundException {
        // A defaultPackage is prepended only to names without a dot, and a missing trailing dot is
        // added.
        if (defaultPackage != null && !className.contains(".")) {
            className = (defaultPackage.endsWith(".") ? defaultPackage : (defaultPackage + ".")) + className;
        }
        Class renderClass;
        try {
            renderClass = Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            // The suffix is tried only once and not when the name already ends with it, in which
            // case the original exception is rethrown. With package "my.app" and suffix
            // "Renderer", "Html" tries "my.app.Html" and then "my.app.HtmlRenderer".
            if (nameSuffix == null || className.endsWith(nameSuffix)) throw cnfe;
            className += nameSuffix;
            renderClass = Class.forName(className);
        }
        return renderClass;
    }

    public static Class getClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static int hashCode(Class clazz) throws IOException {
        // For java.lang.String this builds "/java/lang/String.class". A nested class keeps its '$'
        // name because only dots are replaced.
        final String className = "/" + Strings.replace(clazz.getName(), ".", "/") + ".class";
        final InputStream inStream = clazz.getResourceAsStream(className);
        final byte[] byteArray = Streams.getAsByteArray(inStream);
        // The hash of the encoded bytes plus their count is the same for identical class files.
        return Base64.encodeBytes(byteArray).hashCode() + byteArray.length;
    }

    public static <T> T cloneInstance(T obj) throws CloneNotSupportedException {
        if (obj == null) return null;
        if (obj instanceof Cloneable) {
            try {
                // Object.clone is protected, so getMethods finds only public clone overrides. Any
                // failure is logged and falls through to the copy-constructor attempt.
                return (T) executeMatchingReturningMethod(obj, "clone", Object.class);
            } catch (Exception e) {
                logger.info(e.getMessage());
            }
        }
        // try to find a copy constructor
        try {
            // A public constructor whose single parameter accepts the object itself serves as a
            // copy constructor.
            return (T) executeMatchingConstructor(obj.getClass(), obj);
        } catch (ReflectionException e) {
            logger.info(e.getMessage());
            throw new CloneNotSupportedException("could not clone object " + obj);
        }
    }

    public static Object getInstance(String className, Object... args) throws ClassNotFoundException, ReflectionException {
        final Class<?> clazz = Class.forName(className);
        return getInstance(clazz, args);
    }

    public static <T> T getInstance(Class<T> clazz, Object... args ) throws ClassNotFoundException, ReflectionException {
        try {
            // Because the Class itself is the receiver, this looks for a static factory named
            // getInstance whose return type is clazz or a subtype.
            return executeMatchingReturningMethod(clazz, "getInstance", clazz, args);
        } catch (ReflectionException e) {
            Throwable cause = e.getCause();
            // An exception thrown by the factory itself is passed on. A missing or inaccessible
            // factory instead falls back to a public constructor taking the same arguments.
            if (cause instanceof InvocationTargetException) {
                logger.warn(e.getMessage(), e);
                throw e;
            }
            logger.debug(e.getMessage());
            return executeMatchingConstructor(clazz, args);
        }
    }
}
