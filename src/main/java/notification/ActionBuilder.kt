package notification

/**
 * The title and the broadcast action of one notification button.
 */
class ActionBuilder {
    private var title: String? = null
    private var action: String? = null

    fun setTitle(title: String): ActionBuilder {
        this.title = title
        return this
    }

    fun getTitle(): String? = title

    fun setAction(action: String): ActionBuilder {
        this.action = action
        return this
    }

    fun getAction(): String? = action
}
