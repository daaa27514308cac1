package app.pdf.layout

/**
 * Layout information about the current position in a row or column
 * @param group the parent LayoutGroup
 * @param predecessor the previous LayoutElement
 * @param isFirstChild true when LayoutElement is the first child
 * @param isLastChild true when LayoutElement is the last child
 */
class LayoutInfo(group: LayoutGroup, predecessor: LayoutElement?,
                 val isFirstChild: Boolean, val isLastChild: Boolean) {

    var offsetX: Int = 0
        private set

    var offsetY: Int = 0
        private set

    /**
     * A first child keeps both offsets at 0. Otherwise only the axis of the group's orientation
     * gets an offset: the predecessor's bottom for Vertical, its right for Horizontal.
     */
    init {
        predecessor?.apply {
            when (group.orientation) {
                LayoutGroup.Orientation.Vertical -> offsetY = this.bottom
                LayoutGroup.Orientation.Horizontal -> offsetX = this.right
            }
        }
    }
}
