/*
 * Adds a cursor listener to ClearableEditText, called with the new selection start and end each
 * time the selection moves, before the superclass handles it; with no listener set, changes pass
 * straight to the superclass.
 */
package com.belvolix.belvolix.ui;

import android.content.Context;
import android.util.AttributeSet;

public class DataEditText extends ClearableEditText {

  public interface CursorListener {
    public void onSelectionChanged(int selStart, int selEnd);
  }

  private CursorListener mListener;

  public void setCursorListener(CursorListener listener) {
    mListener = listener;
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    if (mListener != null) {
      mListener.onSelectionChanged(selStart, selEnd);
    }
    super.onSelectionChanged(selStart, selEnd);
  }

  public DataEditText(Context context) {
    super(context);
  }

  public DataEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DataEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

}
