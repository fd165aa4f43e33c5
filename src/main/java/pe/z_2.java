/*
 * Declares z_2 as a subclass of y_2 that adds no members.
 */
package pe;

public class z_2 extends y_2 {}
