// Stand-in for kotlin.text's match group collection (a match's groups by index), under the obfuscated name the copied pe/ files use.
package pe;

import org.jetbrains.annotations.Nullable;

public interface k_2 {
    @Nullable
    j_2 get(int p0);
}
