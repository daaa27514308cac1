package events

/**
 * A source of results that hands them to its [Listener].
 */
interface ResultSource {

    /** Receives the results of a [ResultSource]. */
    interface Listener
}
