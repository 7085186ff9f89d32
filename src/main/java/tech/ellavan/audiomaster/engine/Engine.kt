/*
 * Keeps one process-wide audio routing graph of sources, sinks and per-pair patches, and runs a
 * mixer thread over it. init must come first: it keeps the context and restores the saved graph
 * from shared preferences. Every add, remove or routing change then calls save and the change
 * listener. start launches each node and a high-priority thread. Each round, that thread takes one
 * block from every source, sums the enabled patches into a fresh buffer per sink, applies master
 * gain and a soft limiter, and pushes the result to that sink's ring.
 */
package tech.ellavan.audiomaster.engine

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import tech.ellavan.audiomaster.Elog
import tech.ellavan.audiomaster.dbToLin
import tech.ellavan.audiomaster.net.WavHttpServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The process-wide state of the patch bay: sources, sinks and the patches between them.
 * [CopyOnWriteArrayList]-backed lists keep the mix loop iteration lock-free. The setup is
 * persisted to shared preferences.
 */
object Engine {
    /**
     * Written from the caller's thread and iterated by the mixer thread. Copy-on-write iteration
     * works on a snapshot, so an add or remove during a mix round cannot throw inside the loop.
     */
    val sources = CopyOnWriteArrayList<Source>()
    val sinks = CopyOnWriteArrayList<Sink>()

    /** Patches keyed "sourceId>sinkId". */
    private val patches = ConcurrentHashMap<String, Patch>()

    /**
     * The mixer loop's exit condition. start and stop are its only writers, and each returns early
     * on the matching state, so repeated calls do nothing.
     */
    @Volatile var running = false
        private set
    /**
     * While null, addCaptureSource returns null and saved capture sources stay in pendingCapture.
     */
    @Volatile var projection: MediaProjection? = null

    /**
     * save checks isInitialized, so a save before init does nothing instead of throwing.
     */
    lateinit var ctx: Context
        private set
    lateinit var am: AudioManager
        private set

    /** Shared HTTP server used by the stream sink. */
    var httpServer = WavHttpServer(8099)
        /**
         * Reassigned only by load, from the saved httpPort, before any restored stream sink is
         * built; restored and newly added stream sinks therefore share the reloaded server.
         */
        private set

    val analyser = Spectrum()
    @Volatile var analyseTarget: String? = null

    // Latency estimates in milliseconds, keyed by id. Persisted with the setup.
    val latencyMs = ConcurrentHashMap<Int, Float>()

    /**
     * Converted to linear once per mix round, so a change takes effect on the next block.
     */
    @Volatile var masterGainDb: Float = 0f
    /**
     * Counts sink buffers, not rounds: one round in which three sinks each cross the knee adds
     * three.
     */
    @Volatile var clipBlocks = 0L
    /**
     * Incremented once per mixer round whatever the sink count; also keeps the clock warning quiet
     * for the first 200 rounds.
     */
    @Volatile var blocksMixed = 0L

    /** Called after any change of the setup so the UI can repaint. */
    private var listener: (() -> Unit)? = null

    /**
     * Only the first call has any effect. load runs here, so restored nodes exist before any
     * caller adds new ones.
     */
    fun init(context: Context) {
        if (::ctx.isInitialized) return
        ctx = context.applicationContext
        am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        load()
    }

    /**
     * A single slot, so a second call replaces the first listener. changed runs it on whichever
     * thread made the change.
     */
    fun onChange(l: () -> Unit) { listener = l }
    fun changed() = listener?.invoke()

    /**
     * Sources and sinks draw from one counter, so ids run s1, k2, s3. The counter is restored from
     * the setup so new ids follow restored ones.
     */
    private var seq = 0
    private fun nextId(prefix: String) = prefix + (++seq)

    // --- nodes

    // Saved capture sources waiting for a screen-capture grant before they can be rebuilt.
    val pendingCapture = mutableListOf<org.json.JSONObject>()

    /**
     * A source added while running starts at once so the mixer can drain it; otherwise it waits
     * for start.
     */
    fun <T : Source> addSource(s: T): T {
        sources.add(s); if (running) s.start(); save(); changed(); return s
    }

    /**
     * Stops the source, then drops every patch whose key begins with its id plus the separator;
     * the separator keeps removing s1 from also dropping patches of s12.
     */
    fun removeSource(s: Source) {
        s.stop(); sources.remove(s)
        patches.keys.filter { it.startsWith("${s.id}>") }.forEach { patches.remove(it) }
        save(); changed()
    }

    fun <T : Sink> addSink(k: T): T {
        sinks.add(k); if (running) k.start(); save(); changed(); return k
    }

    /**
     * Same as removeSource but matching the key's end, so removing k1 leaves patches into k11
     * alone.
     */
    fun removeSink(k: Sink) {
        k.stop(); sinks.remove(k)
        patches.keys.filter { it.endsWith(">${k.id}") }.forEach { patches.remove(it) }
        save(); changed()
    }

    /**
     * An existing sink for the same device id is returned instead of a duplicate. The device label
     * serves as both display label and matchName.
     */
    fun addDeviceSink(dev: AudioDeviceInfo): DeviceSink {
        sinks.filterIsInstance<DeviceSink>().firstOrNull { it.deviceId == dev.id }?.let { return it }
        return addSink(DeviceSink(nextId("k"), deviceLabel(dev), dev.id, dev.type,
            deviceLabel(dev), am))
    }

    fun addToneSource(): ToneSource =
        addSource(ToneSource(nextId("s"), "Test tone 1 kHz"))

    fun addMicSource(androidSource: Int, name: String, preferred: AudioDeviceInfo?): MicSource =
        addSource(MicSource(nextId("s"), name, androidSource, preferred))

    fun addFileSource(uri: android.net.Uri, name: String): FileSource =
        addSource(FileSource(nextId("s"), name, ctx, uri))

    fun addNetSource(port: Int): NetSource =
        addSource(NetSource(nextId("s"), "Network in :$port", port))

    /**
     * Without a granted projection this logs and returns null. The uid and usage lists are copied
     * into new mutable lists given to the source.
     */
    fun addCaptureSource(label: String, uids: List<Int>, usages: List<Int>): PlaybackCaptureSource? {
        val p = projection ?: run {
            Elog.w("engine", "capture asked for with no screen-capture permission granted yet")
            return null
        }
        return addSource(PlaybackCaptureSource(nextId("s"), label, p, uids.toMutableList(), usages.toMutableList()))
    }

    /** At most one stream sink; an existing one is returned. */
    fun addStreamSink(): StreamSink {
        sinks.filterIsInstance<StreamSink>().firstOrNull()?.let { return it }
        return addSink(StreamSink(nextId("k"), "Virtual mic (HTTP stream)", httpServer))
    }

    fun addUdpSink(host: String, port: Int): UdpSink =
        addSink(UdpSink(nextId("k"), "UDP → $host:$port", host, port))

    /**
     * The file name comes from the local date and time to the second, in US-locale digits, under a
     * recordings folder in the app's external files directory.
     */
    fun addFileSink(): FileSink {
        val dir = File(ctx.getExternalFilesDir(null), "recordings")
        val name = "mix-" + java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
            .format(java.util.Date()) + ".wav"
        return addSink(FileSink(nextId("k"), "Recording $name", File(dir, name)))
    }

    // --- patches

    private fun key(srcId: String, sinkId: String) = "$srcId>$sinkId"
    /**
     * Creates a disabled patch on first access, so fetching a pair's patch never turns routing on.
     * isRouted reads without creating.
     */
    fun patch(srcId: String, sinkId: String): Patch =
        patches.getOrPut(key(srcId, sinkId)) { Patch(enabled = false) }
    fun isRouted(srcId: String, sinkId: String) = patches[key(srcId, sinkId)]?.enabled == true
    fun setRouted(srcId: String, sinkId: String, on: Boolean) {
        patch(srcId, sinkId).enabled = on
        save(); changed()
    }
    fun activeRouteCount() = patches.values.count { it.enabled }

    // --- lifecycle

    fun start() {
        // Counters and the warning flag reset before anything starts, so the clock warning can
        // fire once per run.
        if (running) return
        running = true
        clipBlocks = 0; blocksMixed = 0
        xrunWarned = false
        // Nodes start before the mixer thread, so their rings can already be filling when the
        // first round runs.
        sources.forEach { it.start() }
        sinks.forEach { it.start() }
        mixThread = Thread(::mixLoop, "mixer").apply {
            priority = Thread.MAX_PRIORITY; start()
        }
        Elog.i("engine", "started: ${sources.size} source(s), ${sinks.size} sink(s), ${activeRouteCount()} route(s)")
        changed()
    }

    fun stop() {
        if (!running) return
        running = false
        // Interrupting wakes the mixer from its timer sleep, where it returns; otherwise it exits
        // at its next running check. Nodes are stopped right away, without waiting for the thread
        // to end.
        mixThread?.interrupt(); mixThread = null
        sources.forEach { it.stop() }
        sinks.forEach { it.stop() }
        Elog.i("engine", "stopped")
        changed()
    }

    private var mixThread: Thread? = null
    @Volatile var xrunWarned = false

    private fun mixLoop() {
        val silence = FloatArray(FRAMES * 2) // read-only source for unpulled inputs
        // Maps each source id to the block taken from it this round; cleared each round so a
        // source block is used in one round only.
        val drained = HashMap<String, FloatArray>()
        var nextDeadline = System.nanoTime()

        while (running) {
            drained.clear()

            // The clock: a running clock source, waited on with a blocking pop on its own ring.
            // With no clock source running, tick on a 10 ms deadline instead.
            val clock = sources.firstOrNull { it.isClock && it.running }
            // The blocking pop paces the loop at the clock source's delivery rate. Resetting the
            // deadline means a later switch to timer mode counts from now rather than from a stale
            // time.
            if (clock != null) {
                val b = clock.ring.popWait(50)
                // A null pop, meaning nothing arrived in the wait, mixes silence for the clock
                // source this round.
                drained[clock.id] = b ?: silence
                if (b == null && !xrunWarned && blocksMixed > 200) {
                    // Warn once when the clock source delivers nothing after the mixer has run a while.
                    xrunWarned = true
                    Elog.w("engine", "source '${clock.label}' is not delivering — is it muted, or has the app opted out of capture?")
                }
                nextDeadline = System.nanoTime()
            } else {
                // The deadline is absolute, so time overslept in one round shortens the next. When
                // already late, it resets to now rather than running catch-up rounds back to back.
                nextDeadline += 10_000_000L
                val sleep = nextDeadline - System.nanoTime()
                if (sleep > 0) try {
                    // Splits the nanosecond wait into milliseconds and remainder, e.g. 6_500_000
                    // ns sleeps 6 ms plus 500_000 ns.
                    Thread.sleep(sleep / 1_000_000, (sleep % 1_000_000).toInt())
                } catch (_: InterruptedException) { return }
                else nextDeadline = System.nanoTime()
            }

            // Opportunistically drain everything else; mixing works on whatever is available.
            sources.forEach { if (it.id !in drained) drained[it.id] = it.ring.pop() ?: silence }

            // Computed once per round, since masterGainDb may change between rounds.
            val master = dbToLin(masterGainDb)

            for (sink in sinks) {
                // Each sink gets a fresh array because the array itself is pushed to its ring.
                val out = FloatArray(FRAMES * 2)
                var any = false
                for (src in sources) {
                    // Pairs with no patch or a disabled one add nothing. An enabled one is given
                    // the source's block, or silence if the source has no entry in drained.
                    val p = patches[key(src.id, sink.id)] ?: continue
                    if (!p.enabled) continue
                    p.process(drained[src.id] ?: silence, out)
                    any = true
                }
                if (!any) { sink.ring.push(out); continue } // silence already, push straight through

                // Master gain, then a soft limiter instead of a hard lopped-off waveform.
                var clipped = false
                for (i in out.indices) {
                    var v = out[i] * master
                    // Samples within ±0.7 pass unchanged. Above the knee, tanh bends the excess
                    // toward ±1, for example 1.0 → 0.7 + 0.3·tanh(1) ≈ 0.928. The curve meets the
                    // straight line at 0.7, so there is no jump there.
                    if (v > 0.7f || v < -0.7f) {
                        clipped = true
                        val sign = if (v < 0f) -1f else 1f
                        val a = kotlin.math.abs(v)
                        val knee = 0.7f
                        v = sign * (knee + (1f - knee) * kotlin.math.tanh(((a - knee) / (1f - knee)).toDouble()).toFloat())
                    }
                    out[i] = v
                }
                if (clipped) clipBlocks++
                sink.ring.push(out)
            }
            blocksMixed++
        }
    }

    // --- persistence ---

    private fun prefs() = ctx.getSharedPreferences("audiomaster", Context.MODE_PRIVATE)

    /**
     * Writes the whole graph as one JSON string under the key "graph". Every node gets id, kind,
     * label and gain, plus fields chosen by its runtime type.
     */
    fun save() {
        if (!::ctx.isInitialized) return
        try {
            val root = org.json.JSONObject()
            val ss = org.json.JSONArray()
            for (s in sources) {
                val o = org.json.JSONObject()
                    .put("id", s.id).put("kind", s.kind).put("label", s.label)
                    .put("gainDb", s.gainDb.toDouble())
                // A null preferred device makes put remove "deviceId", so load falls back to -1
                // and finds no device.
                when (s) {
                    is PlaybackCaptureSource -> o.put("uids", org.json.JSONArray().also { a ->
                        s.uids.forEach { a.put(it) } })
                    is MicSource -> o.put("source", s.androidSource).put("deviceId", s.preferred?.id)
                    is ToneSource -> o.put("freq", s.freq).put("mode", s.mode)
                    is NetSource -> o.put("port", s.port)
                    is FileSource -> o.put("uri", s.uri.toString())
                    else -> Unit
                }
                ss.put(o)
            }
            // Capture sources that never got their projection this run stay in the saved setup.
            pendingCapture.forEach { ss.put(it) }
            root.put("sources", ss)

            val ks = org.json.JSONArray()
            for (k in sinks) {
                val o = org.json.JSONObject()
                    .put("id", k.id).put("kind", k.kind).put("label", k.label)
                    .put("gainDb", k.gainDb.toDouble()).put("muted", k.muted)
                when (k) {
                    is DeviceSink -> {
                        o.put("deviceId", k.deviceId)
                            .put("matchType", k.matchType).put("matchName", k.matchName)
                            .put("viaComm", k.viaCommunication)
                    }
                    is UdpSink -> o.put("host", k.host).put("port", k.port)
                    else -> Unit
                }
                // Load copies back at most as many bands as both the saved array and the sink's
                // equaliser have.
                val eq = org.json.JSONArray()
                for (g in k.eq.gains) eq.put(g.toDouble())
                o.put("eq", eq).put("eqOn", k.eq.enabled)
                ks.put(o)
            }
            root.put("sinks", ks)

            val ps = org.json.JSONArray()
            // Each patch's own JSON gets its map key added; load uses that key to put the patch
            // back.
            for ((key, p) in patches) ps.put(p.toJson().put("key", key))
            root.put("patches", ps)

            // seq is saved so ids stay unique across restarts.
            root.put("seq", seq).put("masterGainDb", masterGainDb.toDouble())
                .put("httpPort", httpServer.port)
            val lat = org.json.JSONObject()
            // JSON object keys are strings, so the int ids go out as text; load parses them back
            // and skips any that are not numbers.
            for ((k, v) in latencyMs) lat.put(k.toString(), v.toDouble())
            root.put("latency", lat)

            // apply writes asynchronously, so save returns before the data reaches storage.
            prefs().edit().putString("graph", root.toString()).apply()
        } catch (t: Throwable) {
            // Saving errors are only logged.
            Elog.e("engine", "could not save the setup: $t")
        }
    }

    private fun load() {
        // With nothing saved, the defaults stay: empty graph, port 8099, 0 dB master.
        val raw = prefs().getString("graph", null) ?: return
        try {
            val root = org.json.JSONObject(raw)
            seq = root.optInt("seq", 0)
            masterGainDb = root.optDouble("masterGainDb", 0.0).toFloat()
            // Replaces the default server built at field initialisation, before any stream sink
            // below is built with it.
            httpServer = WavHttpServer(root.optInt("httpPort", 8099))
            root.optJSONObject("latency")?.let { lat ->
                for (key in lat.keys()) key.toIntOrNull()?.let { latencyMs[it] = lat.getDouble(key).toFloat() }
            }

            val ss = root.optJSONArray("sources") ?: org.json.JSONArray()
            for (i in 0 until ss.length()) {
                val o = ss.getJSONObject(i)
                val id = o.getString("id"); val label = o.optString("label", id)
                // Capture sources need a projection, so for now their raw JSON is queued. Kinds
                // not listed yield null and are skipped.
                val s: Source? = when (o.getString("kind")) {
                    "mic" -> MicSource(id, label, o.optInt("source", MediaRecorder.AudioSource.MIC),
                        am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id == o.optInt("deviceId", -1) })
                    "tone" -> ToneSource(id, label, o.optDouble("freq", 1000.0), o.optInt("mode", 0))
                    "file" -> FileSource(id, label, ctx, android.net.Uri.parse(o.optString("uri")))
                    "capture" -> null.also { pendingCapture += o }
                    "net" -> NetSource(id, label, o.optInt("port", 9099))
                    else -> null
                }
                // Gain is set after construction because the constructors do not take it.
                if (s != null) { s.gainDb = o.optDouble("gainDb", 0.0).toFloat(); sources += s }
            }

            val ks = root.optJSONArray("sinks") ?: org.json.JSONArray()
            for (i in 0 until ks.length()) {
                val o = ks.getJSONObject(i)
                val id = o.getString("id"); val label = o.optString("label", id)
                val k: Sink? = when (o.getString("kind")) {
                    "device" -> DeviceSink(id, label, o.optInt("deviceId", -1),
                        o.optInt("matchType", -1), o.optString("matchName", label), am)
                        .also { it.viaCommunication = o.optBoolean("viaComm", false) }
                    "stream" -> StreamSink(id, label, httpServer)
                    "udp" -> UdpSink(id, label, o.optString("host", "127.0.0.1"), o.optInt("port", 9099))
                    else -> null
                }
                if (k != null) {
                    k.gainDb = o.optDouble("gainDb", 0.0).toFloat()
                    k.muted = o.optBoolean("muted", false)
                    // Equaliser coefficients are recomputed once after all saved gains are copied
                    // in.
                    o.optJSONArray("eq")?.let { eq ->
                        for (b in 0 until minOf(eq.length(), k.eq.gains.size)) k.eq.gains[b] = eq.getDouble(b).toFloat()
                        k.eq.recompute()
                    }
                    k.eq.enabled = o.optBoolean("eqOn", false)
                    sinks += k
                }
            }

            val ps = root.optJSONArray("patches") ?: org.json.JSONArray()
            for (i in 0 until ps.length()) {
                val o = ps.getJSONObject(i)
                val p = Patch()
                p.load(o)
                // Patches keep their saved keys even for capture sources still pending. Those
                // patches take effect when applyPendingCapture rebuilds the source under the same
                // id.
                patches[o.getString("key")] = p
            }
            Elog.i("engine", "restored ${sources.size} source(s), ${sinks.size} sink(s), " +
                "${activeRouteCount()} route(s)")
        } catch (t: Throwable) {
            // Any exception discards the nodes and patches restored so far. Values already read,
            // such as seq and master gain, keep their loaded values.
            Elog.e("engine", "saved setup was unreadable, starting clean: $t")
            sources.clear(); sinks.clear(); patches.clear()
        }
    }

    /** Rebuilds the pending capture sources once a projection is available. */
    fun applyPendingCapture() {
        // Does nothing without a projection or pending entries, so it can be called repeatedly.
        val p = projection ?: return
        if (pendingCapture.isEmpty()) return
        // Copy and clear before rebuilding, because addSource saves and save() writes
        // pendingCapture. Clearing first keeps a rebuilt source from also being saved as a pending
        // entry.
        val jobs = pendingCapture.toList(); pendingCapture.clear()
        jobs.forEach { o ->
            val uids = mutableListOf<Int>()
            // A missing uids array leaves the list empty.
            o.optJSONArray("uids")?.let { a -> for (j in 0 until a.length()) uids += a.getInt(j) }
            // Only uids are saved, so a rebuilt capture source gets an empty usage list. It keeps
            // its saved id, so its saved patches still route it, and its trim.
            addSource(PlaybackCaptureSource(o.getString("id"), o.optString("label", "App audio"),
                p, uids, mutableListOf())
                .also { it.gainDb = o.optDouble("gainDb", 0.0).toFloat() })
        }
    }

    /**
     * The usages are media, game and unknown.
     */
    fun captureUsagesDefault() =
        listOf(android.media.AudioAttributes.USAGE_MEDIA,
               android.media.AudioAttributes.USAGE_GAME,
               android.media.AudioAttributes.USAGE_UNKNOWN)
}
