/*
 * Declares A_2 as a subclass of z_2 that adds no members.
 */
package pe;

public class A_2 extends z_2 {}
