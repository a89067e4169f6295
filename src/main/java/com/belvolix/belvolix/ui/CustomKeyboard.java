/*
 * Drives an on-screen KeyboardView inside the host activity in place of the system soft keyboard.
 * Each registered EditText shows the view on focus or click and hides it on focus loss, while
 * touches run with the input type briefly cleared so the system keyboard stays down. Key presses
 * go to the focused field: editing and cursor codes from KeyCodes are handled, and any other code
 * is inserted as a character.
 */
package com.belvolix.belvolix.ui;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

class CustomKeyboard {

  private KeyboardView mKeyboardView;

  private AppCompatActivity mHostActivity;

  public final View getView() {
        return mKeyboardView;
    }

  /**
   * The view must already be in the host's inflated layout under viewid; layoutid names the
   * keyboard XML whose key codes must match KeyCodes.
   */
  public CustomKeyboard(AppCompatActivity host, int viewid, int layoutid) {
    mHostActivity = host;
    mKeyboardView = (KeyboardView) mHostActivity.findViewById (viewid);
    Keyboard keyboard = new Keyboard (mHostActivity, layoutid);
    mKeyboardView.setKeyboard (keyboard);
    mKeyboardView.setPreviewEnabled (false); // NOTE Do not show the preview balloons
    mKeyboardView.setOnKeyboardActionListener (mOnKeyboardActionListener);
    host.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // Hide the standard keyboard initially
  }

  public boolean isCustomKeyboardVisible () {
    return mKeyboardView.getVisibility () == KeyboardView.VISIBLE;
  }

  /**
   * Also hides the system keyboard for the window of v; with null v only the custom view is shown.
   */
  public void showCustomKeyboard (View v) {
    mKeyboardView.setVisibility (View.VISIBLE);
    mKeyboardView.setEnabled (true);
    if (v != null) {
      ((InputMethodManager) mHostActivity.getSystemService (Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (v.getWindowToken (), 0);
    }
  }

  public void hideCustomKeyboard () {
    mKeyboardView.setVisibility (View.GONE);
    mKeyboardView.setEnabled (false);
  }

  public void registerEditText (int resid) {
      registerEditText((EditText) mHostActivity.findViewById (resid));
  }

  public void registerEditText (EditText edittextview) {

    // Make the custom keyboard appear
    edittextview.setOnFocusChangeListener (new View.OnFocusChangeListener () {
      @Override
      public void onFocusChange (View v, boolean hasFocus) {
        if (hasFocus) {
          showCustomKeyboard (v);
        } else {
          hideCustomKeyboard ();
        }
      }
    });

    // Disable standard keyboard hard way
    edittextview.setOnClickListener (new View.OnClickListener () {
      @Override
      public void onClick (View v) {
        showCustomKeyboard (v);
      }
    });

    // Clearing the input type during the native touch handler lets the field move its cursor
    // without bringing up the system keyboard; returning true stops further handling of the touch.
    // On a ClearableEditText this listener is stored and run after its clear-icon check.
    edittextview.setOnTouchListener (new View.OnTouchListener () {
      @Override
      public boolean onTouch (View v, MotionEvent event) {
        EditText edittext = (EditText) v;
        int inType = edittext.getInputType();       // Backup the input type
        edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard

        edittext.onTouchEvent(event);               // Call native handler

        edittext.setInputType(inType);              // Restore input type
        return true; // Consume touch event
      }
    });

    edittextview.setInputType (edittextview.getInputType () | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // Disable suggestions
  }

  private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener () {
      @Override
      public void onKey (int primaryCode, int[] keyCodes) {
        // The class must equal AppCompatEditText exactly, so a focused subclass such as
        // ClearableEditText gets no keys and the press is dropped.
        View focusCurrent = mHostActivity.getWindow ().getCurrentFocus ();
        if (focusCurrent == null || focusCurrent.getClass () != (AppCompatEditText.class))
          return;
        AppCompatEditText edittext = (AppCompatEditText) focusCurrent;
        Editable editable = edittext.getText ();
        int start = edittext.getSelectionStart ();
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {
          hideCustomKeyboard ();
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
          if (editable != null && start > 0) editable.delete (start - 1, start);
        } else if (primaryCode == KeyCodes.CodeClear) {
      if (editable != null) editable.clear ();
      } else if (primaryCode == KeyCodes.CodeLeft) {
      if (start > 0) edittext.setSelection (start - 1);
      } else if (primaryCode == KeyCodes.CodeRight) {
          if (start < edittext.length ()) edittext.setSelection (start + 1);
      } else if (primaryCode == KeyCodes.CodeAllLeft) {
          edittext.setSelection (0);
      } else if (primaryCode == KeyCodes.CodeAllRight) {
          edittext.setSelection (edittext.length ());
      } else if (primaryCode == KeyCodes.CodePrev) {
      // Prev and Next move focus to the nearest focusable view to the left or right, if any.
      View focusNew = edittext.focusSearch (View.FOCUS_LEFT);
      if (focusNew != null) focusNew.requestFocus ();
      } else if (primaryCode == KeyCodes.CodeNext) {
      View focusNew = edittext.focusSearch (View.FOCUS_RIGHT);
      if (focusNew != null) focusNew.requestFocus ();
      } else if (primaryCode == KeyCodes.CodeDone) {
      hideCustomKeyboard ();
      } else {
      // Any unmatched code is taken as a character, so code 49 inserts 1 at the cursor.
      editable.insert (start, Character.toString ((char) primaryCode));
    }
  }

    // Only onKey acts on input; the remaining callbacks are left empty.
    @Override
    public void onPress(int primaryCode) { }

    @Override
    public void onRelease(int primaryCode) { }

    @Override
    public void onText(CharSequence text) { }

    @Override
    public void swipeLeft() { }

    @Override
    public void swipeRight() {  }

    @Override
    public void swipeDown() { }

    @Override
    public void swipeUp() { }
  };

  // These keycodes must match the ones in the keypad
  static class KeyCodes
  {
      /**
       * onKey compares against these; a code absent from this list would instead be inserted as
       * its own character.
       */
      public static final int CodePrev    = 55000;
      public static final int CodeAllLeft = 55001;
      public static final int CodeLeft    = 55002;
      public static final int CodeRight   = 55003;
      public static final int CodeAllRight= 55004;
      public static final int CodeNext    = 55005;
      public static final int CodeClear   = 55006;
      public static final int CodeDone    = 55007;
      public static final int CodeDelete  = -5;    // Keyboard.KEYCODE_DELETE
      public static final int CodeCancel  = -3;    // Keyboard.KEYCODE_CANCEL
  }

}
