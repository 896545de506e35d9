/*
 * An EditText that adds two custom drawable states: state_editable while setTextEditable(true) is
 * in force, and state_editMode while the view is also focused. A background selector can then
 * style each state. setTextEditable toggles focusability and refreshes the drawable state, and
 * onFocusChanged updates the edit-mode flag that onCreateDrawableState reads.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evlevan.crossdj.R;

public class SmartEditText extends EditText{

	private static final int[] STATE_EDITABLE = { R.attr.state_editable };
	private static final int[] STATE_EDITMODE = { R.attr.state_editMode };

	private boolean mCanEdit = false;
	private boolean mEditMode = false;

	public SmartEditText(Context context) {
		super(context);
	}

	public SmartEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean canEditText() {
		return mCanEdit;
	}


	public void setTextEditable(boolean isEditable) {
		mCanEdit = isEditable;
		if (mCanEdit){
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
		}else{
			this.setFocusable(false);
		}
		invalidate();
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots hold the up to two custom states merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

		if (mCanEdit) {
			mergeDrawableStates(drawableState, STATE_EDITABLE);
		}
		if (mEditMode) {
			mergeDrawableStates(drawableState, STATE_EDITMODE);
		}

		return drawableState;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Edit mode needs both editability and focus; losing focus clears it.
		mEditMode = mCanEdit && focused;
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
}
