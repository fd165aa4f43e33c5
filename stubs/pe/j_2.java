// Stand-in for kotlin.text's match group (one captured group of a regex match), under the obfuscated name the copied pe/ files use.
package pe;

public class j_2 {}
