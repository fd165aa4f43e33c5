/*
 * Exposes one shared Ktor ByteBuffer pool, created once at class load and returned by
 * getKtorDefaultPool.
 */
package app.buffer;

import io.ktor.utils.io.pool.ByteBufferPool;
import io.ktor.utils.io.pool.ObjectPool;
import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Global buffer pool object.
 */
public abstract class BufferPools {
    /**
     * Default global buffer pool object.
     */
    @NotNull
    public static final ObjectPool<ByteBuffer> getKtorDefaultPool() {
        return defaultPool;
    }

    /**
     * Holds up to 2048 buffers of 4098 bytes each.
     */
    public static final ObjectPool<ByteBuffer> defaultPool = new ByteBufferPool(2048, 4098);
}
