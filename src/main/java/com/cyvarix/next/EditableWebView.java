package com.cyvarix.next;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that always reports itself as a text editor.
 */
class EditableWebView extends WebView {

	public EditableWebView(Context context) {
		super(context);
	}

	public EditableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning true lets the soft keyboard attach to this view.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
}
