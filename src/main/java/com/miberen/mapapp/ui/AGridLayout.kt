/*
 * A ViewGroup that places children in a cols × rows grid, at the col/row cell and span in each
 * child's LayoutParams. onMeasure splits the measured width and height evenly into cell sizes,
 * floors them to whole pixels and measures every child exactly to its span. onLayout then reuses
 * those cached sizes, so it relies on onMeasure having run first. The lookup helpers map between a
 * child index and a cell by child order in row-major form. An optional GestureDetector can take
 * touches before the children get them.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.R
import kotlin.math.floor
import kotlin.math.roundToInt

class AGridLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ViewGroup(context, attrs, defStyle) {
    /**
     * The setters reject values below 1, so the index math and the size division never use zero.
     */
    var cols: Int = 2
        set(colCount) {
            if (colCount < 1) throw IllegalArgumentException("Column count must be greater 0!")
            field = colCount
        }
    var rows: Int = 2
        set(rowCount) {
            if (rowCount < 1) throw IllegalArgumentException("Row count must be greater 0!")
            field = rowCount
        }

    /**
     * Whole-pixel cell sizes, floored in onMeasure from colWidth and rowHeight.
     */
    private var itemHeightRounded = 0
    private var itemWidthRounded = 0
    /**
     * When true, onLayout places children at rounded multiples of the fractional cell size instead
     * of multiples of the floored size. It starts false.
     */
    private var distributeEven = false

    private var colWidth = 0f
    private var rowHeight = 0f

    private var gestureDetector: GestureDetector? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.AGridLayout, defStyle, 0)

        // The XML defaults are 1, unlike the property defaults of 2.
        var nCols: Int = a.getInt(R.styleable.AGridLayout_cols, 1)
        var nRows: Int = a.getInt(R.styleable.AGridLayout_rows, 1)
        rows = nRows
        cols = nCols
        a.recycle()
    }

    /**
     * Row-major conversion: with cols = 3, index 7 is column 1, row 2.
     */
    private fun getColumn(viewIndex: Int): Int {
        return viewIndex % cols
    }

    private fun getIndex(col: Int, row: Int): Int {
        return row * cols + col
    }

    private fun getRow(viewIndex: Int): Int {
        return viewIndex / cols
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // When the detector reports an event as handled, the children never receive it.
        return if (gestureDetector != null && gestureDetector?.onTouchEvent(ev) == true) true else super.dispatchTouchEvent(ev)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        // Default params put a child at cell 0,0 with a 1×1 span and match-parent size.
        return LayoutParams(0, 0)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(getContext(), attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }

    fun getColWidth(): Float {
        return colWidth
    }

    fun getRowHeight(): Float {
        return rowHeight
    }

    fun getView(col: Int, row: Int): View? {
        val viewIndex: Int = getIndex(col, row)
        // The index comes from child order, not LayoutParams, and cells past the last child give
        // null.
        return if (viewIndex < getChildCount()) getChildAt(viewIndex) else null
    }

    fun getViewAtScreenLocation(x: Int, y: Int): View? {
        val r: Rect = Rect()
        for (i in 0 until getChildCount()) {
            val c: View = getChildAt(i)
            // Hit rects are in this layout's coordinates, so x and y are compared in that space,
            // and the first child in index order wins where children overlap.
            c.getHitRect(r)
            if (r.contains(x, y)) return c
        }
        return null
    }

    /**
     * Puts the column in reuse[0] and the row in reuse[1], so reuse needs two slots. A null or
     * foreign view leaves reuse untouched and returns false.
     */
    fun getViewPosition(v: View?, reuse: IntArray): Boolean {
        if (v == null) return false

        var viewIndex = 0
        while (viewIndex < getChildCount()) {
            if (v == getChildAt(viewIndex)) {
                reuse[0] = getColumn(viewIndex)
                reuse[1] = getRow(viewIndex)
                return true
            }
            viewIndex++
        }
        return false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until getChildCount()) {
            val view: View = getChildAt(i)
            val params: LayoutParams = view.getLayoutParams() as LayoutParams

            if (distributeEven) {
                // Each edge is rounded from the fractional width, so errors don't add up. With
                // colWidth 33.3, column 2 starts at 67, not 66. This branch gives each child a
                // single cell.
                val l: Int = (params.col * colWidth).roundToInt() + params.leftMargin
                val t: Int = (params.row * rowHeight).roundToInt() + params.topMargin
                view.layout(l, t, l + itemWidthRounded - params.leftMargin - params.rightMargin, t + itemHeightRounded - params.topMargin - params.bottomMargin)
            } else {
                val l: Int = params.col * itemWidthRounded + params.leftMargin
                val t: Int = params.row * itemHeightRounded + params.topMargin
                // The last column and row stretch to the layout's full width and height, taking up
                // the pixels lost to flooring. With width 100 and 3 columns, cells are 33 wide and
                // the last one ends at 100.
                val r: Int = if (params.col < cols - 1) l + itemWidthRounded * params.colSpan - params.leftMargin else getWidth()
                val b: Int = if (params.row < rows - 1) t + itemHeightRounded * params.rowSpan - params.topMargin else getHeight()

                view.layout(l, t, r - params.rightMargin, b - params.bottomMargin)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode: Int = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode: Int = MeasureSpec.getMode(heightMeasureSpec)
        val widthSize: Int = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize: Int = MeasureSpec.getSize(heightMeasureSpec)

        val hPadding: Int = getPaddingLeft() + getPaddingRight()
        val vPadding: Int = getPaddingTop() + getPaddingBottom()

        // content size: the available width, limited by the available height if that is given
        var size: Int
        // With an unspecified width, the available height alone decides the content size.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            size = heightSize - vPadding
        } else {
            size = widthSize - hPadding
            if (heightMode != MeasureSpec.UNSPECIFIED && size >= heightSize - vPadding) {
                size = heightSize - vPadding
            }
        }

        // Cell sizes come from the full spec sizes, including padding, and not from size. Width
        // 100 with 3 columns gives colWidth 33.33 and itemWidthRounded 33.
        colWidth = (widthSize.toFloat() / cols)
        rowHeight = (heightSize.toFloat() / rows)

        itemWidthRounded = floor(colWidth).toInt()
        itemHeightRounded = floor(rowHeight).toInt()

        for (i in 0 until getChildCount()) {
            val child: View = getChildAt(i)
            val lp: LayoutParams = child.getLayoutParams() as LayoutParams
            // Each child gets an exact spec of its span in floored cells. For match-parent
            // children, measureChildWithMargins takes this layout's padding and the child's
            // margins off that size.
            measureChildWithMargins(
                child, MeasureSpec.makeMeasureSpec(itemWidthRounded * lp.colSpan, MeasureSpec.EXACTLY), 0,
                MeasureSpec.makeMeasureSpec(itemHeightRounded * lp.rowSpan, MeasureSpec.EXACTLY), 0
            )
        }

        // A non-exact dimension uses the same size plus padding, so a grid that is not exactly
        // sized on both axes comes out square.
        setMeasuredDimension(if (widthMode == MeasureSpec.EXACTLY) widthSize else size + hPadding, if (heightMode == MeasureSpec.EXACTLY) heightSize else size + vPadding)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    fun setGestureDetector(gd: GestureDetector) {
        this.gestureDetector = gd
    }

    /**
     * Position and span can be set only through the constructors.
     */
    class LayoutParams : MarginLayoutParams {
        var col: Int = 0
            private set
        var row: Int = 0
            private set
        var colSpan: Int = 1
            private set
        var rowSpan: Int = 1
            private set

        constructor(col: Int, row: Int, colSpan: Int = 1, rowSpan: Int = 1) : super(MATCH_PARENT, MATCH_PARENT) {
            this.col = col
            this.row = row
            this.colSpan = colSpan
            this.rowSpan = rowSpan
        }

        /**
         * XML items read only col and row, so their spans stay 1 and their size comes from
         * layout_width and layout_height.
         */
        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
            val a = c.obtainStyledAttributes(attrs, R.styleable.AGridLayout_Item)
            col = a.getInt(R.styleable.AGridLayout_Item_col, 0)
            row = a.getInt(R.styleable.AGridLayout_Item_row, 0)
            a.recycle()
        }

        /**
         * Copying from other params keeps the size but resets the child to cell 0,0 with 1×1
         * spans.
         */
        constructor(source: ViewGroup.LayoutParams) : super(source)
    }
}
