package media

/**
 * A store of media (photos and the like) that a flavour can add to the app.
 */
interface MediaSource
