/*
 * Tests a reflection helper that finds classes, constructors, methods and fields by dotted name,
 * picks overloads for given argument types or values, converts arguments, reads generic type
 * arguments, and builds accessor-style names. The nested classes are fixtures whose overloads and
 * constructors force a choice between primitive and boxed types, widening, nulls and cloning
 * routes. Failures from invoked code come back as ReflectionException with the original exception
 * as cause.
 */
package de.obvetec.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReflectionHelperTest {

    /**
     * Sub binds T to List<String> and SubSub inherits that binding, so type-argument lookups have
     * to walk up to a generic superclass.
     */
    public static class Base<T> {}
    public static class Sub extends Base<List<String>> {}
    public static class SubSub extends Sub {}
    /**
     * Binds both of HashMap's type arguments, so an index can pick the second one.
     */
    public static class Two extends HashMap<String, Integer> {}

    /**
     * Overloads set int against long, boxed against primitive and Integer against Object; boom
     * throws so that wrapping of invocation failures can be checked.
     */
    public static class Calc {
        public String f(int x) { return "f(int)"; }
        public String f(long x) { return "f(long)"; }
        public String g(long x) { return "g(long " + x + ")"; }
        public String h(Integer x, String s) { return "h(Integer,String)"; }
        public String h(int x, Object s) { return "h(int,Object)"; }
        public String n(int x) { return "n(int)"; }
        public String n(Integer x) { return "n(Integer " + x + ")"; }
        public String p(int x) { return "p"; }
        public String lst(List<Object> a) { return "lst " + a; }
        public Object any() { return "any"; }
        public String str() { return "str"; }
        public void nothing() {}
        public static Integer twice(Integer i) { return i * 2; }
        public String boom() { throw new IllegalStateException("boom"); }
    }

    /**
     * Cloneable without a public clone but with a copy constructor that adds 100, so a cloned
     * value shows which route made it.
     */
    public static class Point implements Cloneable {
        public final int x;
        public Point(Integer x) { this.x = x; }
        public Point(Point p) { this.x = p.x + 100; }
    }

    /**
     * Its public clone marks the copy with "cloned", telling it apart from a copy-constructor
     * clone.
     */
    public static class PubClone implements Cloneable {
        public String v = "v";
        @Override public PubClone clone() { PubClone c = new PubClone(); c.v = "cloned"; return c; }
    }

    public static class Single {
        static final Single INSTANCE = new Single();
        public static Single getInstance() { return INSTANCE; }
    }

    /**
     * A public constructor exists, but getInstance throws; the test expects the failure rather
     * than a fallback to the constructor.
     */
    public static class Faulty {
        public Faulty() {}
        public static Faulty getInstance() { throw new IllegalStateException("no"); }
    }

    @Test
    void createAndCallByName() throws Exception {
        assertEquals("abc", ReflectionHelper.createInstance(StringBuilder.class, "abc").toString());
        // Of Integer's valueOf overloads, the String argument selects valueOf(String).
        assertEquals(Integer.class.getMethod("valueOf", String.class), ReflectionHelper.createMethod("java.lang.Integer.valueOf", "42"));
        // Given a Class instead of an object, executeMatchingMethod calls the static method.
        assertEquals(42, ReflectionHelper.executeMatchingMethod(Calc.class, "twice", 21));
        assertSame(Single.INSTANCE, ReflectionHelper.getInstance(Single.class));
    }

    @Test
    void typeArgumentsCamelHumpsAndFieldNames() throws Exception {
        // Index 0 of Sub gives the raw List; the extra index in the SubSub call goes into
        // List<String> and gives String. An index past the arguments, or a class with none, gives
        // null.
        assertEquals(List.class, ReflectionHelper.getTypeArgument(Sub.class, 0));
        assertEquals(String.class, ReflectionHelper.getTypeArgument(SubSub.class, 0, 0));
        assertNull(ReflectionHelper.getTypeArgument(Sub.class, 1));
        assertNull(ReflectionHelper.getTypeArgument(String.class, 0));
        assertArrayEquals(new Class[] {Integer.class}, ReflectionHelper.getTypeArguments(Two.class, 1));
        // Gives the class at each step of the index path, with null where the path goes past
        // String.
        assertArrayEquals(new Class[] {List.class, String.class, null}, ReflectionHelper.getTypeArguments(Sub.class, 0, 0, 0));
        // Splits at '-' and capitalises each piece after the prefix; with a null prefix the first
        // piece is capitalised too, giving "AB".
        assertEquals("getFirstName", ReflectionHelper.splitAndMakeCamelHumps("get", "first-name"));
        assertEquals("AB", ReflectionHelper.splitAndMakeCamelHumps(null, "a-b"));
        assertEquals("setUserId", ReflectionHelper.makeCamelHumps("set", "user", "id"));
        // getName loses "get" and starts lowercase; toString has no accessor prefix and comes back
        // unchanged.
        assertEquals("name", ReflectionHelper.buildFieldNameFromMethodName(Class.class.getMethod("getName")));
        assertEquals("toString", ReflectionHelper.buildFieldNameFromMethodName(Object.class.getMethod("toString")));
    }

    @Test
    void createMethodFieldAndInstanceOrClass() throws Exception {
        // A member name equal to the simple class name selects a constructor.
        assertEquals(StringBuilder.class.getConstructor(String.class),
                ReflectionHelper.createMethod("java.lang.StringBuilder.StringBuilder", String.class));
        // A bare class name gives the Class, Class.Class calls the no-argument constructor and
        // Class.method calls a static method; an unknown member or class, a name without a dot, or
        // the instance method hashCode all give null.
        assertEquals(ArrayList.class, ReflectionHelper.createInstanceOrClass("java.util.ArrayList"));
        assertEquals(new ArrayList<>(), ReflectionHelper.createInstanceOrClass("java.util.ArrayList.ArrayList"));
        assertEquals(System.lineSeparator(), ReflectionHelper.createInstanceOrClass("java.lang.System.lineSeparator"));
        assertNull(ReflectionHelper.createInstanceOrClass("java.lang.System.nope"));
        assertNull(ReflectionHelper.createInstanceOrClass("no.such.Type.m"));
        assertNull(ReflectionHelper.createInstanceOrClass("nodot"));
        assertNull(ReflectionHelper.createInstanceOrClass("java.lang.Object.hashCode"));
        assertEquals(Integer.MAX_VALUE, ReflectionHelper.createField("java.lang.Integer.MAX_VALUE").get(null));
        assertThrows(NoSuchFieldException.class, () -> ReflectionHelper.createField("java.lang.Integer.NOPE"));
        assertThrows(ClassNotFoundException.class, () -> ReflectionHelper.createMethod("nodot"));
        // hashCode is an instance method, and with no target object the call fails as
        // ReflectionException.
        assertThrows(ReflectionException.class, () -> ReflectionHelper.getValueFromAccessible(Object.class.getMethod("hashCode")));
    }

    @Test
    void relatedMethodLookupWithBoxingAndNulls() throws Exception {
        // getRelatedMethod lets boxed types match primitive parameters: Integer finds f(int), Long
        // finds f(long), and Integer also finds g(long) through widening. Double has no f it can
        // pass to.
        assertEquals("f(int)", ReflectionHelper.getRelatedMethod(Calc.class, "f", Integer.class).invoke(new Calc(), 1));
        assertEquals("f(long)", ReflectionHelper.getRelatedMethod(Calc.class, "f", Long.class).invoke(new Calc(), 1L));
        assertEquals("g", ReflectionHelper.getRelatedMethod(Calc.class, "g", Integer.class).getName());
        // An exact boxed match wins, giving h(Integer,String); int with String falls to
        // h(int,Object).
        assertEquals(String.class, ReflectionHelper.getRelatedMethod(Calc.class, "h", Integer.class, String.class).getParameterTypes()[1]);
        assertEquals(Object.class, ReflectionHelper.getRelatedMethod(Calc.class, "h", int.class, String.class).getParameterTypes()[1]);
        assertThrows(NoSuchMethodException.class, () -> ReflectionHelper.getRelatedMethod(Calc.class, "f", Double.class));
        Calc calc = new Calc();
        // The value 5 is widened to long; null can only go to n(Integer), and p, which takes only
        // int, fails with NoSuchMethodException as cause.
        assertEquals("g(long 5)", ReflectionHelper.executeRelatedMethod(calc, "g", 5));
        assertEquals("n(Integer null)", ReflectionHelper.executeRelatedMethod(calc, "n", (Object) null));
        ReflectionException noPrimitiveForNull = assertThrows(ReflectionException.class,
                () -> ReflectionHelper.executeRelatedMethod(calc, "p", (Object) null));
        assertInstanceOf(NoSuchMethodException.class, noPrimitiveForNull.getCause());
        assertThrows(ReflectionException.class, () -> ReflectionHelper.executeRelatedMethod(calc, "f", "x"));
        // twice(Integer) is found for the long/Long pair, while the pair containing Double finds
        // nothing.
        assertEquals(List.of(Calc.class.getMethod("twice", Integer.class)),
                ReflectionHelper.findRelatedReturningMethods(Calc.class, "twice", long.class, Long.class));
        assertEquals(List.of(), ReflectionHelper.findRelatedReturningMethods(Calc.class, "twice", Double.class, Integer.class));
    }

    @Test
    void executeRelatedMethodConvertsArguments() throws Exception {
        Calc calc = new Calc();
        // Given a Method, the arguments are converted: 5L to Integer and an int array to a List.
        // Five billion does not fit an int and throws NumberFormatException instead of being cut
        // down.
        assertEquals("n(Integer 5)", ReflectionHelper.executeRelatedMethod(Calc.class.getMethod("n", Integer.class), calc, 5L));
        assertEquals("lst [1, 2]", ReflectionHelper.executeRelatedMethod(Calc.class.getMethod("lst", List.class), calc, (Object) new int[] {1, 2}));
        assertThrows(NumberFormatException.class,
                () -> ReflectionHelper.executeRelatedMethod(Calc.class.getMethod("f", int.class), calc, 5_000_000_000L));
        ReflectionException e = assertThrows(ReflectionException.class,
                () -> ReflectionHelper.executeRelatedMethod(Calc.class.getMethod("boom"), calc));
        assertInstanceOf(InvocationTargetException.class, e.getCause());
    }

    @Test
    void matchingAndReturningLookups() throws Exception {
        Calc calc = new Calc();
        // With 1 and null, h(Integer,String) is chosen over h(int,Object).
        assertEquals("h(Integer,String)", ReflectionHelper.executeMatchingMethod(calc, "h", 1, null));
        // getMatchingMethod finds no f for an Integer, though getRelatedMethod did above, because
        // neither f takes Integer.
        assertThrows(NoSuchMethodException.class, () -> ReflectionHelper.getMatchingMethod(Calc.class, "f", 1));
        ReflectionException e = assertThrows(ReflectionException.class, () -> ReflectionHelper.executeMatchingMethod(calc, "boom"));
        assertInstanceOf(InvocationTargetException.class, e.getCause());
        assertTrue(e.getMessage().contains("boom"));
        // The return type must be assignable to the one asked for: Object for any, String for
        // CharSequence. A null type matches only a void method, and str fails for null or Integer.
        assertEquals("any", ReflectionHelper.getMatchingReturningMethod(Calc.class, "any", Object.class).getName());
        assertEquals("str", ReflectionHelper.executeMatchingReturningMethod(calc, "str", CharSequence.class));
        assertEquals("nothing", ReflectionHelper.getMatchingReturningMethod(Calc.class, "nothing", null).getName());
        assertThrows(NoSuchMethodException.class, () -> ReflectionHelper.getMatchingReturningMethod(Calc.class, "str", null));
        assertThrows(NoSuchMethodException.class, () -> ReflectionHelper.getMatchingReturningMethod(Calc.class, "str", Integer.class));
        assertEquals(Integer.MAX_VALUE, ReflectionHelper.getMatchingFieldValue(Integer.class, "MAX_VALUE", int.class));
        // The field's type must be int itself; Integer fails despite boxing.
        assertThrows(ReflectionException.class, () -> ReflectionHelper.getMatchingFieldValue(Integer.class, "MAX_VALUE", Integer.class));
    }

    @Test
    void constructorsCloneGetInstanceAndClassHash() throws Exception {
        // The Integer 3 selects Point(Integer); a String fits no constructor.
        assertEquals(3, ReflectionHelper.executeMatchingConstructor(Point.class, 3).x);
        assertThrows(ReflectionException.class, () -> ReflectionHelper.executeMatchingConstructor(Point.class, "x"));
        // cloneInstance uses a public clone when there is one; Point falls to its copy
        // constructor, 1 + 100 = 101. A plain Object has neither and throws, and null gives null.
        assertEquals("cloned", ReflectionHelper.cloneInstance(new PubClone()).v);
        assertEquals(101, ReflectionHelper.cloneInstance(new Point(1)).x);
        assertThrows(CloneNotSupportedException.class, () -> ReflectionHelper.cloneInstance(new Object()));
        assertNull(ReflectionHelper.cloneInstance(null));
        // StringBuilder has no getInstance, so the instance is built through the constructor with
        // "q".
        assertEquals("q", ReflectionHelper.getInstance("java.lang.StringBuilder", "q").toString());
        // Faulty's throwing getInstance surfaces wrapped, rather than its public constructor being
        // used.
        ReflectionException e = assertThrows(ReflectionException.class, () -> ReflectionHelper.getInstance(Faulty.class));
        assertInstanceOf(InvocationTargetException.class, e.getCause());
        assertThrows(ClassNotFoundException.class, () -> ReflectionHelper.getInstance("no.such.Type"));
        // The class hash is stable across calls and differs between Calc and Point.
        assertEquals(ReflectionHelper.hashCode(Calc.class), ReflectionHelper.hashCode(Calc.class));
        assertNotEquals(ReflectionHelper.hashCode(Calc.class), ReflectionHelper.hashCode(Point.class));
    }
}
