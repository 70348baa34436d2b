/*
 * Keeps finished bar arrays per key and relays partial ones to the listeners of that key.
 * getOrLoad answers from loaded; otherwise it registers its listener, runs its own load and keeps
 * a non-null result. store records and broadcasts a partial array, and evict clears it. Two
 * callers that miss at the same time each run their own load.
 */
package com.maxrave.domain.mediaservice.waveform

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of bar profiles by key. While a profile is being loaded, the partial bars
 * passed to [store] reach every caller waiting on that key, so a seekbar can fill in as the track
 * is measured. Safe to call from several coroutines at once.
 */
class LevelCache {
    private val loaded = ConcurrentHashMap<String, FloatArray>()
    private val partial = ConcurrentHashMap<String, FloatArray>()
    /**
     * A plain HashMap, so it and its lists are only touched inside synchronized(waiting).
     */
    private val waiting = HashMap<String, MutableList<(FloatArray) -> Unit>>()

    /**
     * Returns the bars held for [key] without calling [load]; on a miss returns what [load] gives,
     * keeping it when it is not null. Each bars array for [key] that becomes known meanwhile,
     * from [store] and the one returned, goes to [onBars].
     */
    suspend fun getOrLoad(key: String, onBars: (FloatArray) -> Unit, load: suspend () -> FloatArray?): FloatArray? {
        loaded[key]?.let { bars ->
            onBars(bars)
            return bars
        }
        // Registering before load runs lets a store made during the load reach this caller.
        synchronized(waiting) { waiting.getOrPut(key) { mutableListOf() }.add(onBars) }
        try {
            // A caller that joins a running load starts from its latest partial bars.
            partial[key]?.let(onBars)
            val bars = load() ?: return null
            loaded[key] = bars
            onBars(bars)
            return bars
        } finally {
            // Runs on success, on a null result and on an exception alike; the key's entry is
            // removed along with its last listener.
            synchronized(waiting) {
                waiting[key]?.let { listeners ->
                    listeners.remove(onBars)
                    if (listeners.isEmpty()) waiting.remove(key)
                }
            }
        }
    }

    /** Hands [bars] to the callers waiting on [key] and keeps them until [evict]. */
    fun store(key: String, bars: FloatArray) {
        partial[key] = bars
        synchronized(waiting) { waiting[key]?.toList() }?.forEach { it(bars) }
    }

    /** Drops the partial bars that [store] left for [key]. */
    fun evict(key: String) {
        partial.remove(key)
    }
}
