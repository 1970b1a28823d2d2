/*
 * Plays a recording by decoding it fully on the calling thread and then starting a worker thread
 * that streams 20 ms chunks into an AudioTrack. The control methods reach that thread through
 * volatile flags. pause and resume hand off through wait and notify on lock. seekTo posts a target
 * sample that the loop picks up. stop clears isPlaying and joins the thread. Every play call first
 * stops any earlier playback.
 */
package com.torsazo.ticdevice.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * 设备录音（Opus）播放器：整段解码后经 AudioTrack 在播放线程上逐帧写出。
 */
class OpusPlayer {
    private val lock = Object()
    private var listener: OpusPlaybackListener? = null
    private var thread: Thread? = null
    @Volatile
    private var track: AudioTrack? = null
    @Volatile
    private var seekSample = -1
    @Volatile
    private var speed = 1f

    @Volatile
    var isPlaying = false
        private set
    @Volatile
    var isPaused = false
        private set
    @Volatile
    var durationMs = 0
        private set

    fun setListener(listener: OpusPlaybackListener?) {
        this.listener = listener
    }

    fun play(path: String) {
        stop()
        val pcm = OpusConverter.decodeFile(path)
        if (pcm == null) {
            listener?.onError("无法解码: $path")
            return
        }
        // Duration comes from the sample count at 16 kHz, so 48000 samples give 3000 ms.
        durationMs = (pcm.size * 1000L / OpusConverter.SAMPLE_RATE).toInt()
        isPlaying = true
        isPaused = false
        thread = Thread({ playLoop(pcm) }, "OpusPlayer").apply { start() }
    }

    private fun playLoop(pcm: ShortArray) {
        val rate = OpusConverter.SAMPLE_RATE
        val minBuffer = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is the larger of the platform minimum and rate / 5 = 3200 bytes, which is 100
        // ms of 16-bit mono.
        val out = AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, rate / 5), AudioTrack.MODE_STREAM)
        track = out
        // Speed scales the output sample rate, so a speed of 1.5 gives 24000 Hz.
        out.playbackRate = (rate * speed).toInt()
        out.play()
        // 每次写 20ms
        val chunk = rate / 50
        var position = 0
        while (true) {
            synchronized(lock) {
                // A paused worker blocks here until resume or stop notifies it, and the while loop
                // re-checks the flags after every wakeup.
                while (isPaused && isPlaying) lock.wait()
            }
            if (!isPlaying) break
            // The seek target is read once and reset so each seek is applied a single time.
            // Targets past the end clamp to pcm.size and finish playback.
            val seek = seekSample
            if (seek >= 0) {
                seekSample = -1
                position = seek.coerceAtMost(pcm.size)
            }
            if (position >= pcm.size) break
            val n = minOf(chunk, pcm.size - position)
            out.write(pcm, position, n)
            position += n
            listener?.onProgress((position * 1000L / rate).toInt(), durationMs)
        }
        out.stop()
        out.release()
        track = null
        // isPlaying is still true here only when the loop ran off the end, so playback ended by
        // stop() does not fire onCompleted.
        val completed = isPlaying
        isPlaying = false
        isPaused = false
        if (completed) listener?.onCompleted()
    }

    fun stop() {
        synchronized(lock) {
            isPlaying = false
            isPaused = false
            lock.notifyAll()
        }
        val t = thread
        thread = null
        // Joining from the worker itself would hang, for example when a listener callback on the
        // play thread calls stop or play.
        if (t != null && t != Thread.currentThread()) t.join()
    }

    fun pause() {
        if (!isPlaying || isPaused) return
        isPaused = true
        track?.pause()
    }

    fun resume() {
        if (!isPaused) return
        synchronized(lock) {
            isPaused = false
            lock.notifyAll()
        }
        track?.play()
    }

    fun playOrPause() {
        if (isPaused) resume() else pause()
    }

    fun seekTo(millisecond: Int) {
        // Converts milliseconds to a sample index, so 1500 ms gives 24000, and negative values
        // clamp to 0.
        seekSample = (millisecond.toLong() * OpusConverter.SAMPLE_RATE / 1000).toInt().coerceAtLeast(0)
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
        // The speed is also stored, so a track created later starts at this rate.
        track?.playbackRate = (OpusConverter.SAMPLE_RATE * speed).toInt()
    }
}
