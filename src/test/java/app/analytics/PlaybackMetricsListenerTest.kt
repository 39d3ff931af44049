/*
 * Robolectric tests that drive PlaybackMetricsListener through a real ExoPlayer and its analytics
 * collector, checking what it accumulates and what it tells a recording MetricsReporter. Each test
 * gets a fresh listener and reporter, while setUp builds a player and registers the listener and
 * tearDown releases it. One test plays a generated WAV file to its end; the others call the
 * collector's event methods directly and then idle the main looper so the queued events reach the
 * listener before the assertions.
 */
package app.analytics

import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PlaybackMetricsListenerTest {
    /** Records what the listener calls. */
    private class RecordingReporter : MetricsReporter {
        /**
         * Read through state().isActive(); a test sets it false to check that refreshes stop.
         */
        var active = true
        var refreshes = 0
        /**
         * Each reported error as a name and message pair, in call order.
         */
        val errors = mutableListOf<Pair<String?, String?>>()

        override fun state() = object : MetricsReporter.State {
            override fun isActive() = active
        }

        override fun refresh() {
            refreshes++
        }

        override fun reportError(name: String?, message: String?) {
            errors += name to message
        }
    }

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit builds a new test instance for each test method, so reporter and listener start empty
     * every time.
     */
    private val reporter = RecordingReporter()
    private val listener = PlaybackMetricsListener(reporter)
    private lateinit var player: ExoPlayer

    @Before
    fun setUp() {
        player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
        player.addAnalyticsListener(listener)
    }

    @After
    fun tearDown() {
        player.release()
    }

    /**
     * Runs the tasks pending on the paused main looper so events the collector queued there reach
     * the listener.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A 0.2 s mono 16-bit PCM WAV file of silence at 8 kHz. */
    private fun writeWav(): File {
        // 8000 samples per second times 2 bytes times 0.2 s gives 3200 data bytes.
        val data = 3200
        val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8-byte header: the remaining 36 header
        // bytes plus the data.
        wav.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        // fmt chunk of 16 bytes: PCM format 1, one channel, 8000 Hz, byte rate 8000 × 2 = 16000,
        // block align 2, 16 bits per sample.
        wav.putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        wav.put("data".toByteArray()).putInt(data)
        // The data bytes stay as allocate's zeros, which is silence in 16-bit PCM.
        return folder.newFile("tone.wav").apply { writeBytes(wav.array()) }
    }

    @Test
    fun collectsMetricsFromPlaybackAndCollectorEvents() {
        val wav = writeWav()
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(wav)))
        player.prepare()
        player.play()
        // Playback runs on the player's own thread, so the loop advances the main looper in 10 ms
        // steps and sleeps to let that thread work, giving up after 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (player.playbackState != Player.STATE_ENDED && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertEquals(Player.STATE_ENDED, player.playbackState)
        assertEquals(Uri.fromFile(wav).toString(), listener.mediaUri)
        assertEquals(MimeTypes.AUDIO_RAW, listener.audioMimeType)

        // Bytes are expected to add up to 1000 + 2500 = 3500, while the bitrate is the last
        // sample's 200000, not an average.
        player.analyticsCollector.onBandwidthSample(100, 1000, 80_000)
        player.analyticsCollector.onBandwidthSample(100, 2500, 200_000)
        player.analyticsCollector.onVideoInputFormatChanged(
            Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build(),
            null,
        )
        idle()
        assertEquals(3500L, listener.totalBytes)
        assertEquals(200_000L, listener.bitrateEstimate)
        assertEquals(MimeTypes.VIDEO_H264, listener.videoMimeType)
    }

    @Test
    fun refreshesOncePerAudioEnabledBatchOnlyWhileActive() {
        player.analyticsCollector.onAudioEnabled(DecoderCounters())
        idle()
        assertEquals(1, reporter.refreshes)
        // Robolectric's ShadowLog captures the AppLog output, so the test can look for the event
        // name the listener logged.
        assertTrue(ShadowLog.getLogs().any { it.msg == "onEvents: EVENT_AUDIO_ENABLED" })

        // With the reporter inactive, another audio-enabled batch must leave the count at 1.
        reporter.active = false
        player.analyticsCollector.onAudioEnabled(DecoderCounters())
        idle()
        assertEquals(1, reporter.refreshes)
    }

    @Test
    fun accumulatesDroppedVideoFrames() {
        // The expected total is the sum over calls: 3 + 2 = 5.
        player.analyticsCollector.onDroppedFrames(3, 40)
        player.analyticsCollector.onDroppedFrames(2, 40)
        idle()
        assertEquals(5, listener.droppedFrames)
    }

    @Test
    fun reportsAnAudioSinkErrorUnderItsOwnClassName() {
        val error = AudioSink.WriteException(-6, Format.Builder().build(), false)
        player.analyticsCollector.onAudioSinkError(error)
        idle()
        // The error is expected to be passed on with the exception's class name and its message.
        assertEquals(listOf(error.javaClass.name to error.message), reporter.errors)
    }

    @Test
    fun resetRestoresTheValuesOfANewListener() {
        val uri = Uri.parse("file:///media/a.wav")
        // Together these calls set every value that values() reads, so each one has something for
        // reset to clear.
        player.analyticsCollector.onLoadCompleted(
            0,
            null,
            LoadEventInfo(1, DataSpec(uri), uri, emptyMap(), 0, 0, 3200),
            MediaLoadData(C.DATA_TYPE_MEDIA),
        )
        player.analyticsCollector.onBandwidthSample(100, 1000, 80_000)
        player.analyticsCollector.onVideoInputFormatChanged(
            Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build(),
            null,
        )
        player.analyticsCollector.onAudioInputFormatChanged(
            Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).build(),
            null,
        )
        player.analyticsCollector.onDroppedFrames(3, 40)
        idle()
        val fresh = values(PlaybackMetricsListener(reporter))
        // Each value must differ from a new listener's, or the reset check below could pass for it
        // without reset doing anything.
        values(listener).zip(fresh).forEach { (set, initial) -> assertNotEquals(initial, set) }

        listener.reset()
        assertEquals(fresh, values(listener))
    }

    /**
     * Lists the values reset must restore; a value left out here goes unchecked by the reset test.
     */
    private fun values(listener: PlaybackMetricsListener) = with(listener) {
        listOf(droppedFrames, totalBytes, bitrateEstimate, mediaUri, videoMimeType, audioMimeType)
    }
}
