/*
 * Narrows k_2's get(int) to a nullable j_2 and adds a nullable lookup by non-null String.
 */
package pe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface l_2 extends k_2 {
    @Override
    @Nullable
    j_2 get(int p0);

    @Nullable
    j_2 get(@NotNull String p0);
}
