/*
 * Contract for saving a location string and reading back a cached or injected location, each
 * possibly null.
 */
package app.location;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LocationStore {
    void storeLocation(@NotNull String location);

    @Nullable
    String getCachedLocation();

    @Nullable
    String getInjectedLocation();
}
