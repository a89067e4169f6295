/*
 * Adds a tappable clear icon and an optional error icon to the right end of a text field. It
 * registers itself as its own touch, focus and text-change handler, and keeps listeners set from
 * outside in fields so they run after its own handling. The clear icon follows focus and whether
 * the text is empty, while the error icon takes over the same slot and blocks clearing.
 */
package com.belvolix.belvolix.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import com.belvolix.belvolix.R;
import com.belvolix.belvolix.util.Utilities;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcherAdapter.TextWatcherListener {

  private Drawable clearIconDrawable;
  private Drawable errorIconDrawable;
  private View.OnTouchListener touchListener;
  private View.OnFocusChangeListener focusListener;
  boolean errorIcon = false;
  boolean clearIcon = false;
  /**
   * Told only when a tap on the clear icon empties the field, not on other text changes.
   */
  private Listener listener;

  public interface Listener {
    public void didClearText();
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public ClearableEditText(Context context) {
    super(context);
    init();
  }

  public ClearableEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  /**
   * Uses a right compound drawable from the layout as the clear icon if one is set, else a
   * platform icon; bounds are set by hand because updateIcon uses setCompoundDrawables, which
   * draws with the bounds already on the drawable.
   */
  private void init() {
    Drawable[] drawables = getCompoundDrawables();
    clearIconDrawable = drawables[2];
    if (clearIconDrawable == null) {
      clearIconDrawable = ResourcesCompat.getDrawable(getResources(), android.R.drawable.presence_offline, null);
    }
    clearIconDrawable.setBounds(0, 0, clearIconDrawable.getIntrinsicWidth(), clearIconDrawable.getIntrinsicHeight());

    errorIconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.indicator_input_error, null);
    errorIconDrawable.setBounds(0, 0, errorIconDrawable.getIntrinsicWidth(), errorIconDrawable.getIntrinsicHeight());

    setClearIconVisible(true);
    // Going through super installs this object itself; the overrides below only store outside
    // listeners, which onTouch and onFocusChange then call.
    super.setOnTouchListener(this);
    super.setOnFocusChangeListener(this);
    addTextChangedListener(new TextWatcherAdapter(this, this));
  }

  @Override
  public void setOnTouchListener(View.OnTouchListener l) {
    this.touchListener = l;
  }

  @Override
  public void setOnFocusChangeListener(View.OnFocusChangeListener f) {
    this.focusListener = f;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    Drawable[] drawables = getCompoundDrawables();
    // Hit test on finger lift: with width 400, right padding 16 and icon width 48, a tap at x
    // greater than 336 clears; taps while the error icon shows fall through to the outside
    // listener.
    if (drawables[2] != null && event.getAction() == MotionEvent.ACTION_UP) {
      // A tap on the clear icon at the right edge empties the field
      if (event.getX() > this.getWidth() - this.getPaddingRight() - clearIconDrawable.getIntrinsicWidth() && !errorIcon) {
        this.setText("");
        if (listener != null) {
          listener.didClearText();
        }
        return true;
      }
    }
    if (touchListener != null) {
      return touchListener.onTouch(v, event);
    } else {
      return false;
    }
  }

  @Override
  public void onFocusChange(final View v, final boolean hasFocus) {
    if (hasFocus) {
      setClearIconVisible(Utilities.isNotEmpty(getText()));
    } else {
      setClearIconVisible(false);
    }
    if (focusListener != null) {
      focusListener.onFocusChange(v, hasFocus);
    }
  }

  @Override
  public void onTextChanged(EditText view, String text) {
    setClearIconVisible(Utilities.isNotEmpty(text));
  }

  /**
   * Error icon wins over clear icon; the other three compound drawables are kept as they are.
   */
  private void updateIcon() {
    Drawable drawable = null;
    if (errorIcon) {
      drawable = errorIconDrawable;
    } else if(clearIcon){
      drawable = clearIconDrawable;
    }
    setCompoundDrawables(getCompoundDrawables()[0],
        getCompoundDrawables()[1],
        drawable,
        getCompoundDrawables()[3]);
  }

  public void setErrorIconVisible(boolean visible) {
    errorIcon = visible;
    updateIcon();
  }

  protected void setClearIconVisible(boolean visible) {
    clearIcon = visible;
    updateIcon();
  }
}
