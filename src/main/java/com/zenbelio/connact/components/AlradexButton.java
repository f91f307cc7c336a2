package com.zenbelio.connact.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button.
 */
public class AlradexButton extends Button {

	public AlradexButton(Context context) {
		super(context);
	}

	public AlradexButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlradexButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
