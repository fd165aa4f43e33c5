// Stand-in for kotlin.text's match result (one regex match), under the obfuscated name the copied pe/ files use.
package pe;

public interface m_2 {}
