package app.analytics

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import java.io.IOException

import logging.AppLog

/**
 *
 * Purpose: Listens to player analytics events and collects playback metrics
 * (dropped frames, loaded bytes, bitrate estimate, media URI, input format mime types)
 * and reports audio sink errors.
 *
 */

class PlaybackMetricsListener(private val adapter: MetricsReporter) : AnalyticsListener {
    // Dropped video frames accumulated since the last reset (starts at -1)
    var droppedFrames: Int = -1
        /**
         * Every property here has a private setter, so only the callbacks below and reset() change
         * them, and outside code can only read them.
         */
        private set

    // Bytes loaded since the last reset
    var totalBytes = 0L
        /**
         * Grows without bound until reset(). For example, two calls reporting 1000 and 2500 bytes
         * leave 3500, while bitrateEstimate keeps only the second call's value.
         */
        private set

    // Last bitrate estimate
    var bitrateEstimate = 0L
        private set

    // URI of the last loaded media and mime types of the last video/audio input formats
    var mediaUri: String? = null
        private set
    var videoMimeType: String? = null
        private set
    var audioMimeType: String? = null
        private set

    /**
     * Overrides with empty bodies ignore their event and leave every property unchanged. Only
     * onEvents, X, Z, i, r, onDroppedVideoFrames and onAudioSinkError act.
     */
    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
    }

    override fun onDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        decoderName: String,
        initializationDurationMs: Long,
    ) {
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
    }

    override fun B0(eventTime: AnalyticsListener.EventTime, format: Format) {
    }

    override fun C(eventTime: AnalyticsListener.EventTime) {
    }

    override fun C0(eventTime: AnalyticsListener.EventTime, value: Int) {
    }

    override fun D(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
    }

    override fun E0(eventTime: AnalyticsListener.EventTime, value: Boolean) {
    }

    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        // The adapter state is read only for batches that contain EVENT_AUDIO_ENABLED, and refresh
        // runs at most once per batch however many events the batch carries. Nothing is refreshed
        // while the state is not active, and the event is not replayed later once it becomes
        // active.
        if (events.contains(AnalyticsListener.EVENT_AUDIO_ENABLED) && adapter.state().isActive()) {
            AppLog.log("onEvents: EVENT_AUDIO_ENABLED")
            adapter.refresh()
        }
    }

    override fun G(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
    }

    override fun H(eventTime: AnalyticsListener.EventTime, value: Boolean) {
    }

    override fun I(eventTime: AnalyticsListener.EventTime, value: Boolean) {
    }

    override fun J(eventTime: AnalyticsListener.EventTime, value: Int) {
    }

    override fun K(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onDeviceVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Int, muted: Boolean) {
    }

    override fun onMediaMetadataChanged(eventTime: AnalyticsListener.EventTime, mediaMetadata: MediaMetadata) {
    }

    override fun O(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
    }

    override fun onAvailableCommandsChanged(
        eventTime: AnalyticsListener.EventTime,
        availableCommands: Player.Commands,
    ) {
    }

    override fun R(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    override fun onVideoFrameProcessingOffset(
        eventTime: AnalyticsListener.EventTime,
        totalProcessingOffsetUs: Long,
        frameCount: Int,
    ) {
    }

    override fun T(eventTime: AnalyticsListener.EventTime, value: Boolean) {
    }

    override fun U(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
    }

    override fun W(eventTime: AnalyticsListener.EventTime, value: Int) {
    }

    override fun X(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // Accumulate loaded bytes and keep the latest bitrate estimate
        totalBytes += totalBytesLoaded
        // The parameter shadows the property and Kotlin parameters are read-only, so `this.` is
        // required for the assignment to compile and reach the property.
        this.bitrateEstimate = bitrateEstimate
    }

    override fun Y(eventTime: AnalyticsListener.EventTime, decoderName: String) {
    }

    override fun Z(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Overwritten on every call, so only the value from the most recent format is kept. It
        // stays null until the first call after construction or reset.
        audioMimeType = format.r
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
    }

    override fun a0(eventTime: AnalyticsListener.EventTime) {
    }

    override fun b(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long,
    ) {
    }

    override fun b0(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
    }

    override fun c(eventTime: AnalyticsListener.EventTime, value: Int) {
    }

    override fun c0(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {
    }

    override fun onVideoSizeChanged(
        eventTime: AnalyticsListener.EventTime,
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float,
    ) {
    }

    override fun d0(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onPlaybackParametersChanged(
        eventTime: AnalyticsListener.EventTime,
        playbackParameters: PlaybackParameters,
    ) {
    }

    override fun onDecoderInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        format: Format,
    ) {
    }

    override fun f0(eventTime: AnalyticsListener.EventTime, count: Int, first: Long, second: Long) {
    }

    override fun onPlayerErrorChanged(eventTime: AnalyticsListener.EventTime, error: PlaybackException?) {
    }

    override fun onCues(eventTime: AnalyticsListener.EventTime, cueGroup: CueGroup) {
    }

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
    }

    override fun h0(eventTime: AnalyticsListener.EventTime, value: Boolean) {
    }

    override fun i(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        // Remember the URI of the loaded media
        mediaUri = loadEventInfo.c.toString()
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
    }

    override fun j(eventTime: AnalyticsListener.EventTime, value: Long) {
    }

    override fun j0(eventTime: AnalyticsListener.EventTime, decoderName: String) {
    }

    override fun onPlaylistMetadataChanged(
        eventTime: AnalyticsListener.EventTime,
        playlistMetadata: MediaMetadata,
    ) {
    }

    override fun k0(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
    }

    override fun l(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    override fun onCues(eventTime: AnalyticsListener.EventTime, cues: List<Cue>) {
    }

    override fun m(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
    }

    override fun n(eventTime: AnalyticsListener.EventTime, value: Int) {
    }

    override fun n0(eventTime: AnalyticsListener.EventTime, format: Format) {
    }

    override fun o(eventTime: AnalyticsListener.EventTime, value: Long) {
    }

    override fun o0(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onDeviceInfoChanged(eventTime: AnalyticsListener.EventTime, deviceInfo: DeviceInfo) {
    }

    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
    }

    override fun q(eventTime: AnalyticsListener.EventTime, trackType: Int, decoderCounters: DecoderCounters) {
    }

    override fun q0(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, value: Int) {
    }

    override fun r(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Same overwrite rule as the audio value: the latest format wins, and null means no call
        // since the last reset.
        videoMimeType = format.r
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
    }

    override fun onTrackSelectionParametersChanged(
        eventTime: AnalyticsListener.EventTime,
        trackSelectionParameters: TrackSelectionParameters,
    ) {
    }

    override fun s0(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long,
    ) {
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
    }

    override fun t0(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, value: Int) {
    }

    override fun u(eventTime: AnalyticsListener.EventTime, value: Int) {
    }

    override fun u0(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {
    }

    override fun v0(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    override fun w(eventTime: AnalyticsListener.EventTime, value: Long) {
    }

    override fun onAudioAttributesChanged(
        eventTime: AnalyticsListener.EventTime,
        audioAttributes: AudioAttributes,
    ) {
    }

    override fun x(eventTime: AnalyticsListener.EventTime) {
    }

    override fun x0(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
    }

    override fun y(eventTime: AnalyticsListener.EventTime, value: Long) {
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrameCount: Int,
        elapsedMs: Long,
    ) {
        droppedFrames += droppedFrameCount
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        // The reported name is that of the cause, not of audioSinkError itself. With no cause, or
        // no message, null is passed through for that argument rather than a fallback string.
        adapter.reportError(audioSinkError.cause?.javaClass?.name, audioSinkError.message)
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
    }

    /**
     * Restores every property to its declared initial value, including -1 for droppedFrames rather
     * than 0. Any property added above needs a matching line here, or it carries over across
     * resets.
     */
    fun reset() {
        droppedFrames = -1
        totalBytes = 0
        bitrateEstimate = 0
        mediaUri = null
        videoMimeType = null
        audioMimeType = null
    }
}
