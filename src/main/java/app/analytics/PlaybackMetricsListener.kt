/*
 * Collects playback statistics from Media3 analytics callbacks into properties that outside code
 * can read but only this class writes. Bandwidth estimates, dropped-frame reports, completed loads
 * and audio or video input format changes each update a counter or a last-seen value. Audio sink
 * errors go straight to adapter.reportError. A callback batch holding EVENT_AUDIO_ENABLED makes
 * adapter.refresh run, but only when adapter.state().isActive() is true. Sums keep growing across
 * callbacks until reset() runs, so callers should read them before resetting to start a new
 * window.
 */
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
 * Listens to player analytics events and collects playback metrics
 * (dropped frames, loaded bytes, bitrate estimate, media URI, input format mime types)
 * and reports audio sink errors.
 */
class PlaybackMetricsListener(private val adapter: MetricsReporter) : AnalyticsListener {
    // Dropped video frames accumulated since the last reset
    var droppedFrames: Int = 0
        /**
         * Only the callbacks below and reset() can change this count, because the setter is
         * private; the same holds for every property in this class.
         */
        private set

    // Bytes loaded since the last reset
    var totalBytes = 0L
        /**
         * This is a running sum of the byte counts from each bandwidth estimate; two estimates
         * reporting 500_000 and 250_000 bytes leave 750_000 here.
         */
        private set

    // Last bitrate estimate
    var bitrateEstimate = 0L
        /**
         * Each estimate overwrites this value, and none are averaged, so a value of 0 can mean
         * either that no estimate has arrived since the last reset or that the latest estimate was
         * zero.
         */
        private set

    // URI of the last loaded media and mime types of the last video/audio input formats
    var mediaUri: String? = null
        /**
         * Only a completed load writes this, so failed or canceled loads leave the previous URI in
         * place; each completed load overwrites it, whatever kind of data it fetched.
         */
        private set
    /**
     * This is copied from Format.sampleMimeType, which is nullable itself, so null can mean either
     * that no video format has arrived yet or that the format had no sample mime type.
     */
    var videoMimeType: String? = null
        private set
    /**
     * Null here has the same two possible meanings as for the video mime type, for the audio input
     * format.
     */
    var audioMimeType: String? = null
        private set

    /**
     * Overrides with empty bodies ignore their event and leave every property unchanged. Only
     * onEvents, onBandwidthEstimate, onAudioInputFormatChanged, onLoadCompleted,
     * onVideoInputFormatChanged, onDroppedVideoFrames and onAudioSinkError act.
     */
    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    /**
     * Neither overload of onPositionDiscontinuity reads its arguments, so seeks and other position
     * jumps never touch the metrics.
     */
    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
    }

    /**
     * The player calls this once per batch of individual callbacks, passing the set of event flags
     * that the batch raised; this is the only path that triggers adapter.refresh.
     */
    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        // The && short-circuits, so adapter.state() is queried only when the audio-enabled flag is
        // in the batch; when the adapter is not active, the event is dropped without a log line.
        if (events.contains(AnalyticsListener.EVENT_AUDIO_ENABLED) && adapter.state().isActive()) {
            // The log line appears only when a refresh really follows, not for every audio-enabled
            // event.
            AppLog.log("onEvents: EVENT_AUDIO_ENABLED")
            adapter.refresh()
        }
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime, shuffleModeEnabled: Boolean) {
    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
    }

    override fun onPlaybackSuppressionReasonChanged(
        eventTime: AnalyticsListener.EventTime,
        playbackSuppressionReason: Int,
    ) {
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onDeviceVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Int, muted: Boolean) {
    }

    override fun onMediaMetadataChanged(eventTime: AnalyticsListener.EventTime, mediaMetadata: MediaMetadata) {
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
    }

    override fun onAvailableCommandsChanged(
        eventTime: AnalyticsListener.EventTime,
        availableCommands: Player.Commands,
    ) {
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    override fun onVideoFrameProcessingOffset(
        eventTime: AnalyticsListener.EventTime,
        totalProcessingOffsetUs: Long,
        frameCount: Int,
    ) {
    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {
    }

    /**
     * totalLoadTimeMs is not read, so the bytes can't be turned into a throughput here; only the
     * player's own bitrate estimate is kept.
     */
    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // Accumulate loaded bytes and keep the latest bitrate estimate
        totalBytes += totalBytesLoaded
        // The parameter shadows the property of the same name, so this. is needed to target the
        // property; without it the line would try to assign to a read-only parameter and fail to
        // compile.
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // The decoder reuse evaluation is ignored, so the mime type updates whether or not the
        // decoder was kept.
        audioMimeType = format.sampleMimeType
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
    }

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long,
    ) {
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
    }

    /**
     * This overload of onPositionDiscontinuity takes only a reason and ignores the event, just
     * like the four-argument one above.
     */
    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {
    }

    override fun onVideoSizeChanged(
        eventTime: AnalyticsListener.EventTime,
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float,
    ) {
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onPlaybackParametersChanged(
        eventTime: AnalyticsListener.EventTime,
        playbackParameters: PlaybackParameters,
    ) {
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
    }

    override fun onPlayerErrorChanged(eventTime: AnalyticsListener.EventTime, error: PlaybackException?) {
    }

    override fun onCues(eventTime: AnalyticsListener.EventTime, cueGroup: CueGroup) {
    }

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
    }

    override fun onSkipSilenceEnabledChanged(eventTime: AnalyticsListener.EventTime, skipSilenceEnabled: Boolean) {
    }

    /**
     * mediaLoadData is ignored, so a completed load of any track or data type replaces the URI;
     * the value is the string form of the LoadEventInfo URI.
     */
    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        // Remember the URI of the loaded media
        mediaUri = loadEventInfo.uri.toString()
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
    }

    override fun onSeekBackIncrementChanged(eventTime: AnalyticsListener.EventTime, seekBackIncrementMs: Long) {
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
    }

    override fun onPlaylistMetadataChanged(
        eventTime: AnalyticsListener.EventTime,
        playlistMetadata: MediaMetadata,
    ) {
    }

    override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    /**
     * Neither onCues overload, the CueGroup one or this List form, stores subtitle data.
     */
    override fun onCues(eventTime: AnalyticsListener.EventTime, cues: List<Cue>) {
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {
    }

    override fun onSeekForwardIncrementChanged(eventTime: AnalyticsListener.EventTime, seekForwardIncrementMs: Long) {
    }

    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
    }

    override fun onDeviceInfoChanged(eventTime: AnalyticsListener.EventTime, deviceInfo: DeviceInfo) {
    }

    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
    }

    override fun onPlayerStateChanged(
        eventTime: AnalyticsListener.EventTime,
        playWhenReady: Boolean,
        playbackState: Int,
    ) {
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // This updates on every video format change, with the same null handling as the audio mime
        // type.
        videoMimeType = format.sampleMimeType
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
    }

    override fun onTrackSelectionParametersChanged(
        eventTime: AnalyticsListener.EventTime,
        trackSelectionParameters: TrackSelectionParameters,
    ) {
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long,
    ) {
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {
    }

    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
    }

    /**
     * Both overloads of each decoder-initialized callback are empty, so decoder names and setup
     * times are never recorded.
     */
    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
    }

    override fun onMaxSeekToPreviousPositionChanged(
        eventTime: AnalyticsListener.EventTime,
        maxSeekToPreviousPositionMs: Long,
    ) {
    }

    override fun onAudioAttributesChanged(
        eventTime: AnalyticsListener.EventTime,
        audioAttributes: AudioAttributes,
    ) {
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
    }

    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {
    }

    /**
     * elapsedMs is ignored, so only a total is kept and no drop rate; reports of 3 and then 5
     * dropped frames leave 8.
     */
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrameCount: Int,
        elapsedMs: Long,
    ) {
        droppedFrames += droppedFrameCount
    }

    /**
     * Unlike the other callbacks that act, this writes no property; it forwards each error at
     * once, so reset() has no effect on what has already been reported.
     */
    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        // The reported name is that of audioSinkError's own class. With no message, null is passed
        // through for that argument rather than a fallback string.
        adapter.reportError(audioSinkError.javaClass.name, audioSinkError.message)
    }

    /**
     * This VideoSize overload, like the width-and-height one, records nothing about resolution.
     */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
    }

    /**
     * Restores every property to its declared initial value. Any property added above needs a
     * matching line here, or it carries over across resets.
     */
    fun reset() {
        // reset() only clears local state and makes no call on the adapter, so the reporter
        // receives no notice that a new window has started.
        droppedFrames = 0
        totalBytes = 0
        bitrateEstimate = 0
        // After a reset, null in the three string properties means that no load or format change
        // has been seen since.
        mediaUri = null
        videoMimeType = null
        audioMimeType = null
    }
}
