/*
 * Static helpers over java.util.regex. a wraps a find from a given index in n_2, and b wraps a
 * whole-input match; both return null on failure. c and d turn match bounds into Kotlin ranges,
 * and e combines flag values.
 */
package pe;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

public abstract class r_2 {
    public static final m_2 a(Matcher matcher, int i, CharSequence sequence) {
        return !matcher.find(i) ? null : new n_2(matcher, sequence);
    }

    public static final m_2 b(Matcher matcher, CharSequence sequence) {
        return !matcher.matches() ? null : new n_2(matcher, sequence);
    }

    public static final kotlin.ranges.IntRange c(MatchResult result) {
        // until excludes the end, so a match spanning indices 2 to 5 gives the range 2..4.
        return kotlin.ranges.RangesKt.until(result.start(), result.end());
    }

    public static final kotlin.ranges.IntRange d(MatchResult result, int i) {
        return kotlin.ranges.RangesKt.until(result.start(i), result.end(i));
    }

    // ORs together the values of all given flags
    public static final int e(Iterable iterable) {
        // An empty iterable yields 0. Values 1 and 4 give 5.
        int i = 0;
        for (h_2 h_ : (Iterable<h_2>) iterable) {
            i |= h_.getValue();
        }
        return i;
    }
}
