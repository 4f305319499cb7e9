// Stand-in for the Kotlin runtime's function of no arguments.
package functions;

public interface NoArgFunction {
    Object invoke();
}
