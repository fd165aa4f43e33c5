// Stand-in for kotlin.text's match result over a java.util.regex.Matcher, under the obfuscated name the copied pe/ files use.
package pe;

import java.util.regex.Matcher;

public class n_2 implements m_2 {
    public n_2(Matcher matcher, CharSequence input) {}
}
