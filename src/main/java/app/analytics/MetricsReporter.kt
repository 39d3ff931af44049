package app.analytics

/**
 * What PlaybackMetricsListener reports to. The app that creates the listener implements it and
 * hands it in.
 */
interface MetricsReporter {
    /**
     * The listener checks isActive before each refresh and skips the refresh when inactive.
     */
    interface State {
        fun isActive(): Boolean
    }

    fun state(): State

    fun refresh()

    fun reportError(name: String?, message: String?)
}
