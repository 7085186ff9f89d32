package tech.ellavan.audiomaster

/**
 * The block queue between two threads: one producer pushes, one consumer pops. A push into a full
 * ring drops the oldest block and counts it in [dropped]; a [popWait] that times out counts in
 * [starved].
 */
class BlockRing(private val capacity: Int) {
    private val blocks = ArrayDeque<FloatArray>(capacity)
    private val lock = Object()

    @Volatile var dropped = 0L
        private set
    @Volatile var starved = 0L
        private set

    fun push(block: FloatArray) = synchronized(lock) {
        if (blocks.size >= capacity) { blocks.removeFirst(); dropped++ }
        blocks.addLast(block)
        lock.notifyAll()
    }

    /** The oldest block, or null when the ring is empty. */
    fun pop(): FloatArray? = synchronized(lock) { blocks.removeFirstOrNull() }

    /**
     * Waits up to [ms] for a block. An interrupt (a stopping thread) ends the wait with null and
     * keeps the thread's interrupt flag, so the caller's loop can see that it should stop.
     */
    fun popWait(ms: Long): FloatArray? = synchronized(lock) {
        val end = System.nanoTime() + ms * 1_000_000L
        while (blocks.isEmpty()) {
            val left = end - System.nanoTime()
            if (left <= 0) { starved++; return null }
            try {
                lock.wait(left / 1_000_000L, (left % 1_000_000L).toInt())
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return null
            }
        }
        blocks.removeFirst()
    }

    fun size(): Int = synchronized(lock) { blocks.size }

    fun clear() = synchronized(lock) { blocks.clear() }
}
