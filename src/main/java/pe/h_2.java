/*
 * Declares an interface whose implementers supply an integer mask and an integer value.
 */
package pe;

public interface h_2 {
    int getMask();

    int getValue();
}
