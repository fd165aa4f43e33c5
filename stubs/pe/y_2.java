// Stand-in for the kotlin.text facade part that the copied pe.z_2 extends, under its obfuscated name.
package pe;

public class y_2 {}
