package app.buffer;

import kd.g_2;

import org.jetbrains.annotations.NotNull;

/**
 * Global buffer pool object.
 */
public abstract class BufferPools {
    /**
     * Default global buffer pool object.
     */
    @NotNull
    public static final g_2 getKtorDefaultPool() {
        return defaultPool;
    }

    /**
     * Created once at class load and shared by every getKtorDefaultPool caller.
     */
    public static final g_2 defaultPool = new kd.b_2(2048, 4098);
}
