// Stand-in for the Kotlin runtime's check that a non-null parameter is not null.
package K0;

public final class c_2 {
    public static void e(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
