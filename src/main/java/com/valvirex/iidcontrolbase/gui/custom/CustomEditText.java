/*
 * Edit text that drops focus and hides the soft keyboard when the user presses back or enter, or
 * triggers the Done editor action. setButtonDone makes the keyboard offer that Done action.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomEditText extends EditText {
	public CustomEditText(final Context context) {
		super(context);
	}

	public CustomEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setButtonDone() {
		setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {

		// Back is dispatched to the view itself before the keyboard is hidden, and returning false
		// lets the event go on through normal IME handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dispatchKeyEvent(event);
			hideKeyboard();
		}
		return false;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			hideKeyboard();
			// Returning true consumes enter, so the base class never handles it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onEditorAction(final int actionCode) {
		// Only Done is handled; every other action is dropped without reaching the base class.
		switch (actionCode) {
		case EditorInfo.IME_ACTION_DONE:
			hideKeyboard();
			break;
		}
	}

	private void hideKeyboard() {
		// Clearing focus first stops the field from taking further input once the keyboard is
		// gone.
		if (hasFocus()) {
			clearFocus();
		}

		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
