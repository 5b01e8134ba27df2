package com.example.mapber.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import com.example.mapber.utils.Utils

/**
 * An amount field that shows what is typed grouped as Utils.toCurrencyString does ("1234567"
 * shows as "1,234,567"); getOriginalText gives the amount without the grouping commas.
 */
class CurrencyEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private val formatter = object : TextWatcher {
        private var isFormatting = false

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // The setText below comes back here; that pass has nothing left to do.
            if (isFormatting) return

            val text = s.toString()
            // Commas are stripped first so the text is regrouped from its digits. Typing 5 after
            // "1,234" gives "1,2345", then "12345", which shows as "12,345".
            val plain = text.replace(",", "")
            // toCurrencyString would only log a failure for empty text.
            val formatted = if (plain.isEmpty()) "" else Utils.toCurrencyString(plain)
            // Already grouped text is left alone. This also ends the pass that setText's own
            // callback makes.
            if (formatted != text) {
                isFormatting = true
                setText(formatted)
                // The cursor stays at the end, after the last typed digit.
                setSelection(this@CurrencyEditText.text?.length ?: 0)
                // Reset only after setSelection, so every change made while formatting is skipped.
                isFormatting = false
            }
        }
    }

    init {
        addTextChangedListener(formatter)
    }

    /**
     * The amount as typed, without grouping: "1,234,567" gives "1234567", "" gives "".
     */
    fun getOriginalText(): String = text?.toString().orEmpty().replace(",", "")
}
