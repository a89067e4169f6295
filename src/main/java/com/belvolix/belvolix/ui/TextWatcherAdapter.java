/*
 * Reduces TextWatcher to a single callback: every change of one EditText reaches the listener with
 * that view and its whole new text as a String. The before and after callbacks are left empty.
 */
package com.belvolix.belvolix.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that hands every text change of one EditText to a listener, with the new text.
 */
public class TextWatcherAdapter implements TextWatcher {

    public interface TextWatcherListener {
        void onTextChanged(EditText view, String text);
    }

    private final EditText mView;
    private final TextWatcherListener mListener;

    public TextWatcherAdapter(EditText view, TextWatcherListener listener) {
        mView = view;
        mListener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s holds the full text after the change, so the listener needs no start, before or count.
        mListener.onTextChanged(mView, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
