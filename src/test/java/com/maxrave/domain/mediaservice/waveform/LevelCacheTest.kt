/*
 * Tests LevelCache with two coroutines on runBlocking's single thread, while a CompletableDeferred
 * holds both loads open as a partial array is stored.
 */
package com.maxrave.domain.mediaservice.waveform

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

class LevelCacheTest {
    private val partial = floatArrayOf(0.5f)
    private val final = floatArrayOf(0.5f, 1f)

    @Test
    fun `bars stored while loading reach every waiting caller, and a loaded key does not load again`() = runBlocking {
        val cache = LevelCache()
        val seen = mutableListOf<FloatArray>()
        val joinerSeen = mutableListOf<FloatArray>()
        val release = CompletableDeferred<Unit>()
        val first = async { cache.getOrLoad("k", { seen += it }) { release.await(); final } }
        val joiner = async { cache.getOrLoad("k", { joinerSeen += it }) { release.await(); final } }
        // yield lets both async bodies run until release.await suspends them, and by then each has
        // registered its listener.
        yield() // both callers now wait in load
        cache.store("k", partial)
        release.complete(Unit)
        assertSame(final, first.await())
        joiner.await()
        // Each listener gets the partial array from store, then its own final result, in that
        // order.
        assertEquals(listOf(partial, final), seen)
        assertEquals(listOf(partial, final), joinerSeen)

        val again = mutableListOf<FloatArray>()
        // A held key answers at once: the failing load lambda never runs, and the listener gets
        // only the final array.
        assertSame(final, cache.getOrLoad("k", { again += it }) { fail("loaded a key that is held") })
        assertEquals(listOf(final), again)
    }

    @Test
    fun `a failed load is not kept and evict drops partial bars`() = runBlocking {
        val cache = LevelCache()
        cache.store("k", partial)
        cache.evict("k")
        // After evict no partial array is left for the caller, and a null load reaches no
        // listener, so onBars is never called.
        assertNull(cache.getOrLoad("k", { fail("no bars were known") }) { null })
        var loads = 0
        cache.getOrLoad("k", {}) { loads++; final }
        assertEquals(1, loads)
    }
}
