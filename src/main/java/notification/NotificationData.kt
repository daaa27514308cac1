package notification

/**
 * What a posted notification shows: its id, texts, icons and button actions.
 */
class NotificationData(
    val id: Int,
    val title: String,
    val text: String,
    val largeIcon: Int,
    val smallIcon: Int,
    val actions: Array<ActionBuilder>
)
