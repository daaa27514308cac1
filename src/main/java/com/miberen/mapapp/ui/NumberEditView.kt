package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.TypedArray
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import app.geo.AppLog
import com.miberen.mapapp.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A number edit field with attached +/- buttons.
 */
class NumberEditView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(ctx, attrs, defStyle) {

    private val textInputLayout: TextInputLayout
    private val editText: TextInputEditText
    private val decreaseButton: ImageButton
    private val increaseButton: ImageButton

    /**
     * Special boolean used as a flag when
     * constructing the attributes and setting
     * default values.
     */
    private var initializing = false

    /**
     * The minimum value. Setting this
     * changes the hint and updates the
     * views state.
     */
    var minVal: Int = 0
        set(min) {
            // Views are not inflated yet while attributes are read, so during init the setters
            // only store the number and skip range checks and view updates.
            if (initializing) field = min
            else if (min <= maxVal) {
                field = min
                // Goes through the value setter, so the text, buttons and listener follow the
                // clamped value.
                if (value < min) value = min
                updateHint()
            }
        }

    /**
     * The maximum value. Setting this
     * changes the hint and updates the
     * views state.
     */
    var maxVal: Int = 100
        set(max) {
            if (initializing) field = max
            else if (max >= minVal) {
                field = max
                if (value > max) value = max
                updateHint()
            }
        }

    /**
     * The current [Int] value of this
     * view instance. Setting this
     * updates the view state.
     */
    var value: Int = 50
        set(v) {
            if (initializing) field = v
            else if (v <= maxVal && v >= minVal) {
                // setText re-enters this setter through the text watcher with the same number;
                // this equality check stops the loop and the duplicate listener call.
                if (field != v) {
                    field = v
                    editText.setText(v.toString())
                    updateButtonStates()
                    valueChangedListener?.onValueChanged(v)
                }
            }
        }

    /**
     * An optional hint for the views text field.
     */
    var hintText: String? = null

    /**
     * A listener fired when the value
     * of this instance changes.
     */
    var valueChangedListener: ValueChangedListener? = null

    init {

        // attrs is non-null only when the view comes from XML; programmatic construction keeps the
        // defaults 0, 100 and 50.
        attrs?.apply {
            initializing = true
            val a: TypedArray = ctx.obtainStyledAttributes(this, R.styleable.NumberEditView)
            if (a.hasValue(R.styleable.NumberEditView_minVal)) minVal = a.getInt(R.styleable.NumberEditView_minVal, minVal)
            if (a.hasValue(R.styleable.NumberEditView_maxVal)) maxVal = a.getInt(R.styleable.NumberEditView_maxVal, maxVal)
            if (a.hasValue(R.styleable.NumberEditView_value)) value = a.getInt(R.styleable.NumberEditView_value, value)
            if (a.hasValue(R.styleable.NumberEditView_hintText)) hintText = a.getString(R.styleable.NumberEditView_hintText)
            // TypedArray must be recycled after use.
            a.recycle()
            initializing = false
        }

        orientation = HORIZONTAL

        // Must run before the findViewById calls below, which look up children of this layout.
        inflate(ctx, R.layout.numberEditView, this)

        textInputLayout = findViewById(R.id.textInputLayout)
        editText = findViewById(R.id.etNumber)
        decreaseButton = findViewById(R.id.btDecrease)
        increaseButton = findViewById(R.id.btIncrease)

        decreaseButton.setOnClickListener { v -> onDecreaseClick(v) }
        increaseButton.setOnClickListener { v -> onIncreaseClick(v) }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) {
                try {
                    // Empty or non-numeric text throws here, and the field is reset to the current
                    // value, so clearing the field brings the last number back.
                    value = editable.toString().toInt()
                } catch (e: NumberFormatException) {
                    editText.setText(value.toString())
                    AppLog.logErrorTag(e)
                }
            }
        })

        // The plain hint goes on the TextInputLayout; the hint with the range goes on the
        // EditText.
        if (hintText != null) textInputLayout.hint = hintText!!

        updateHint()

        // This triggers the text watcher, but the value is unchanged, so no listener call is made.
        editText.setText(value.toString())
    }

    /**
     * Handle decrease button tap.
     *
     * @param view The view that fired the click event (the decrease button).
     */
    private fun onDecreaseClick(view: View) {
        try {
            // Steps from the typed text rather than from value; unparsable text is replaced by the
            // current value.
            val i = editText.text.toString().toInt()
            if (i > minVal) {
                value = i - 1
                editText.setText(value.toString())
                updateButtonStates()
            }
        } catch (e: NumberFormatException) {
            editText.setText(value.toString())
            AppLog.logErrorTag(e)
        }
    }

    /**
     * Handle increase button tap.
     *
     * @param view The view that fired the click event (the increase button).
     */
    private fun onIncreaseClick(view: View) {
        try {
            val i = editText.text.toString().toInt()
            if (i < maxVal) {
                value = i + 1
                editText.setText(value.toString())
                updateButtonStates()
            }
        } catch (e: NumberFormatException) {
            editText.setText(value.toString())
            AppLog.logErrorTag(e)
        }
    }

    private fun updateButtonStates() {
        // Each button is disabled when value sits on its bound, e.g. with the range 0..100 and
        // value 0 only increase stays enabled.
        decreaseButton.isEnabled = value > minVal
        increaseButton.isEnabled = value < maxVal
    }

    /**
     * Update the text field's hint.
     */
    private fun updateHint() {
        val sb = StringBuilder()
        // With hintText "Speed" and the range 0..100 the hint reads "Speed (0..100)"; a null or
        // blank hintText gives "0..100".
        if (hintText != null && !hintText!!.isBlank()) sb.append(hintText).append(" (").append(minVal).append("..").append(maxVal).append(')')
        else sb.append(minVal).append("..").append(maxVal)
        editText.hint = sb.toString()
    }

    /**
     * For implementation of a callback fired when the values of this instances changes.
     */
    interface ValueChangedListener {
        fun onValueChanged(value: Int)
    }
}
