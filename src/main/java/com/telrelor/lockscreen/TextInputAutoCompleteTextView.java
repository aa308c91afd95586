/*
 * Autocomplete text field that takes over input-connection creation but hands back the connection
 * the base widget builds.
 */
package com.telrelor.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

class TextInputAutoCompleteTextView extends AppCompatAutoCompleteTextView {


    /**
     * The three constructors mirror the standard View constructors, so the widget can be made in
     * code or inflated from XML with attributes and a default style.
     */
    public TextInputAutoCompleteTextView(Context context) {
        super(context);
    }

    public TextInputAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // The superclass may return null when the view takes no text input, and the null check
        // guards the hint lookup in that case.
        if (connection != null && outAttrs.hintText == null) {
            final ViewParent parent = getParent();
        }
        // Whatever the superclass produced, null included, is returned as is, so callers see the
        // base widget's connection.
        return connection;
    }//end onCreateInputConnection()
}// end class TextInputAutoCompleteTextView
