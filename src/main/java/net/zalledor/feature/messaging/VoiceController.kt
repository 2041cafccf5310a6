/*
 * Records a voice note as a chain of finalized MediaRecorder segments in the cache directory, and
 * exposes Compose state that the UI reads. begin opens the first segment. drag and release apply
 * VoiceGesture results to it. tick advances elapsed time, adds waveform samples and checks the
 * size cap. pause, resume and finish close segments or add new ones, and assemble joins them
 * lazily and caches the result for both preview and send. Every path that ends a take goes through
 * reset, which deletes the cache files and returns to Idle.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File

import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.VoiceGesture
import net.zalledor.shared.messaging.voiceSizeLimit

/**
 * Voice note recorder. The slide gestures are `VoiceGesture` policy; this is the MediaRecorder plumbing.
 *
 * Pause works by SEGMENTING rather than holding a recorder idle: each segment is a complete, finalized
 * file and they are joined for preview and send with `joinM4a`.
 */
internal class VoiceController(
    private val context: Context,
    private val m: Messaging,
    private val say: (String) -> Unit,
) {
    /**
     * Gates every public call: drag and release act only in Recording, and resume and
     * togglePreview act only in Preview.
     */
    var state by mutableStateOf(RecState.Idle)
    var elapsed by mutableLongStateOf(0L)
    /**
     * Both hold the progress values from VoiceGesture while dragging; lock is forced to 1 on
     * locking and both return to 0 on reset.
     */
    var cancel by mutableFloatStateOf(0f)
    var lock by mutableFloatStateOf(0f)

    /** Amplitude samples 0..100, captured while recording and sent as the waveform. */
    val samples = mutableStateListOf<Int>()

    /** The size ceiling for voice notes, so the recorder can pause before reaching it. */
    var maxBytes: Long? = null

    private var recorder: MediaRecorder? = null
    /** Cache files for the pause segments. Every one is a real, finalized m4a. */
    private val segments = mutableListOf<File>()
    /** The joined preview/send file, built on demand by [assemble]. */
    private var joined: File? = null
    /** Audio already finalized by earlier segments, so `elapsed` survives a pause. */
    private var before = 0L
    /**
     * startedAt and live describe the segment now recording and mean something only while recorder
     * is non-null.
     */
    private var startedAt = 0L
    private var live: File? = null
    /**
     * Backdated by heldMs so that release measures the whole press, including any hold before
     * begin ran.
     */
    private var pressedAt = 0L

    /** Play/pause + scrub progress for the Preview state. */
    var previewPlaying by mutableStateOf(false)

    var previewProgress by mutableFloatStateOf(0f)

    val active get() = state != RecState.Idle

    /** Player for the Preview state, held so the screen can toggle it and poll its progress. */
    private var preview: MediaPlayer? = null

    /** Open the recorder and start the first segment. */
    fun begin(locked: Boolean, heldMs: Long = 0L) {
        // A second begin during a take is ignored so the running segments are not wiped.
        if (active) return
        segments.clear()
        samples.clear()
        joined = null
        before = 0L
        cancel = 0f
        lock = if (locked) 1f else 0f
        pressedAt = System.currentTimeMillis() - heldMs
        elapsed = 0L
        state = if (locked) RecState.Locked else RecState.Recording
        // If the first segment fails, reset returns everything to Idle before the failure is
        // announced.
        if (!startSegment()) {
            reset()
            say(m.line(K.voiceStartFailed))
        }
    }

    private fun startSegment(): Boolean {
        val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        // From API 31 the constructor takes a Context; older levels only have the deprecated
        // no-argument one.
        val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        // Any exception during setup, prepare or start yields false; recorder and live are
        // assigned only after start succeeds.
        val started = runCatching {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioSamplingRate(44100)
            rec.setAudioEncodingBitRate(64000)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            recorder = rec
            live = file
            startedAt = System.currentTimeMillis()
            true
        }.getOrDefault(false)
        // The failed recorder is released and its partial file deleted, so nothing is left behind.
        if (!started) {
            rec.release()
            file.delete()
        }
        return started
    }

    /** Total captured audio, paused time not counted. */
    private val length get() = before + if (recorder != null) System.currentTimeMillis() - startedAt else 0L

    /** One tick from the composable: elapsed time, a waveform sample, and the size cap. */
    fun tick() {
        // Returns early when no segment is live, for example in Preview.
        val rec = recorder ?: return
        elapsed = length
        // maxAmplitude is 0..32767, scaled to 0..100.
        runCatching { rec.maxAmplitude }.getOrNull()?.let { samples.add((it * 100 / 32767).coerceIn(0, 100)) }
        // Pause with 256 KB left before the cap and let the Preview take over.
        val cap = maxBytes ?: return
        val size = segments.sumOf { it.length() } + (live?.length() ?: 0L)
        // Pauses early with 256 KB to spare, e.g. a 5,242,880-byte cap pauses once segments plus
        // the live file reach 4,980,736 bytes.
        if (size >= cap - 256L * 1024) {
            say(m.voiceSizeLimit(cap))
            // pause then either enters Preview or discards a take under one second.
            pause()
        }
    }

    /** Finger movement while holding. Cancel/lock thresholds live in [VoiceGesture]. */
    fun drag(dx: Float, dy: Float, rtl: Boolean, haptic: () -> Unit) {
        if (state != RecState.Recording) return
        val gesture = VoiceGesture.drag(dx, dy, rtl)
        when {
            gesture.cancelled -> {
                haptic()
                // A cancel slide discards silently after the haptic.
                discard(say = false)
            }

            gesture.locked -> {
                haptic()
                cancel = 0f
                lock = 1f
                state = RecState.Locked
            }

            else -> {
                cancel = gesture.cancel
                lock = gesture.lock
            }
        }
    }

    /** Finger up while holding: send, lock, or discard by `VoiceGesture` policy. */
    fun release(): OutgoingFile? {
        // Finger-up does nothing once the take is Locked, since the user has already let go of the
        // hold.
        if (state != RecState.Recording) return null
        // VoiceGesture decides from captured audio length and the full press duration.
        return when (VoiceGesture.release(length, System.currentTimeMillis() - pressedAt)) {
            VoiceGesture.Release.Send -> finish()
            VoiceGesture.Release.Lock -> {
                cancel = 0f
                lock = 1f
                state = RecState.Locked
                null
            }

            VoiceGesture.Release.TooShort -> {
                say(m.line(K.voiceTooShort))
                discard(say = false)
                null
            }
        }
    }

    private fun stopSegment() {
        val rec = recorder ?: return
        // Must run while recorder is still set, so that length still includes this segment's
        // running time.
        before = length
        // A failing stop is swallowed so that release always runs.
        runCatching { rec.stop() }
        rec.release()
        recorder = null
        // Empty segment files are deleted, so segments holds only files with data.
        live?.let { segment ->
            if (segment.length() > 0) segments.add(segment) else segment.delete()
        }
        live = null
    }

    /** Pause into Preview, or discard when the take is too short. */
    fun pause() {
        if (state != RecState.Recording && state != RecState.Locked) return
        stopSegment()
        elapsed = before
        cancel = 0f
        // Needs at least 1000 ms in total, e.g. segments of 600 ms and 300 ms give 900 ms and are
        // discarded.
        if (before >= 1000 && segments.isNotEmpty()) {
            // The segments changed, so any earlier join is stale.
            joined = null
            state = RecState.Preview
        } else {
            discard(say = false)
        }
    }

    /** Preview → Record: a fresh segment joins the same take. */
    fun resume() {
        if (state != RecState.Preview) return
        stopPreview()
        // With one segment, assemble returns that segment itself, so only a separate joined file
        // is deleted here.
        joined?.let { if (it !in segments) it.delete() }
        joined = null
        state = RecState.Locked
        if (!startSegment()) {
            // On failure the take goes back to Preview with its segments intact.
            state = RecState.Preview
            say(m.line(K.voiceStartFailed))
        }
    }

    /**
     * Reuses the cached result. A single segment is returned without joining, and exceptions from
     * joinM4a reach the caller.
     */
    private fun assemble(): File = joined ?: run {
        val out = if (segments.size == 1) segments.single() else {
            File(context.cacheDir, "voice-joined-${System.currentTimeMillis()}.m4a").also { joinM4a(segments, it) }
        }
        joined = out
        out
    }

    /**
     * Toggle playback of the assembled take in the Preview state. The assembled file is kept so
     * Send doesn't join twice.
     */
    fun togglePreview() {
        if (state != RecState.Preview) return
        // An existing player is only paused or restarted, never rebuilt.
        preview?.let { mp ->
            if (mp.isPlaying) {
                mp.pause()
                previewPlaying = false
            } else {
                mp.start()
                previewPlaying = true
            }
            return
        }
        // Any join or player failure reports voiceJoinFailed and leaves preview null, so the next
        // toggle tries again.
        var player: MediaPlayer? = null
        runCatching {
            val file = assemble()
            NowPlaying.stop()
            preview = MediaPlayer().also { player = it }.apply {
                setDataSource(file.absolutePath)
                // Rewinds on completion so the next toggle plays from the start.
                setOnCompletionListener {
                    previewPlaying = false
                    previewProgress = 0f
                    runCatching { it.seekTo(0) }
                }
                prepare()
                start()
            }
            previewPlaying = true
        }.onFailure {
            player?.let { p -> runCatching { p.release() } }
            say(m.line(K.voiceJoinFailed))
        }
    }

    /** Polled by the preview loop to update the progress. */
    fun previewTick() {
        val mp = preview ?: return
        runCatching {
            val duration = mp.duration
            // Skips a zero duration to avoid dividing by it; 1500 ms of 6000 ms gives 0.25.
            if (duration > 0) previewProgress = mp.currentPosition.toFloat() / duration
        }
    }

    private fun stopPreview() {
        preview?.let { runCatching { it.release() } }
        preview = null
        previewPlaying = false
        previewProgress = 0f
    }

    /**
     * Stop and build the send payload, or null when the take was too short.
     *
     * A failed join DOES NOT discard: the recording lands in Preview instead, where Resume and
     * Discard are available and the join can be retried.
     */
    fun finish(): OutgoingFile? {
        if (!active) return null
        stopSegment()
        stopPreview()
        // The same one-second floor that pause applies.
        if (before < 1000 || segments.isEmpty()) {
            say(m.line(K.voiceTooShort))
            discard(say = false)
            return null
        }
        val file = runCatching { assemble() }.getOrNull()
        if (file == null) {
            say(m.line(K.voiceJoinFailed))
            elapsed = before
            // A failed join keeps the segments and lands in Preview, where the join can be
            // retried.
            state = RecState.Preview
            return null
        }
        // The bytes are read into memory before reset deletes the cache file they came from.
        return OutgoingFile(file.readBytes(), "voice.m4a").also { prepared ->
            prepared.waveform = samples.toList()
            reset()
        }
    }

    fun discard(say: Boolean) {
        stopSegment()
        stopPreview()
        // The parameter shadows the say property, hence the this qualifier.
        if (say) this.say(m.line(K.voiceDeleted))
        reset()
    }

    /**
     * Deletes every cache file; samples are left as they are until the next begin clears them.
     */
    private fun reset() {
        segments.forEach { it.delete() }
        segments.clear()
        joined?.delete()
        joined = null
        live?.delete()
        live = null
        before = 0
        elapsed = 0L
        cancel = 0f
        lock = 0f
        state = RecState.Idle
    }
}
