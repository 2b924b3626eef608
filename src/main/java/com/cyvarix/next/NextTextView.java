package com.cyvarix.next;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/* NOTE: This class applies the custom default Typeface to the TextView
 * when it is created or when a null Typeface is set. In all other cases,
 * AppProperties should be used to get custom fonts at runtime.
 * 
 */
public class NextTextView extends TextView {
	
	/**
	 * Key passed to AppProperties on construction and whenever setTypeface receives null.
	 */
	protected static final Integer CUSTOM_FONT = AppProperties.CustomFont.GEORGIA; 
	
	public NextTextView(Context context) {
		super(context);
		setDefaultTypeface(CUSTOM_FONT);
	}
	
	public NextTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDefaultTypeface(CUSTOM_FONT);
	}

	public NextTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDefaultTypeface(CUSTOM_FONT);
	}

	@Override
	public void setTypeface(Typeface tf) {
		// null is replaced with the custom font, so setTypeface(null) never reaches the super
		// class with null.
		if (tf == null) {
			super.setTypeface(AppProperties.getSingleInstance().getTypeface(CUSTOM_FONT));
		} else {
			super.setTypeface(tf);
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		if (tf == null) {
			super.setTypeface(AppProperties.getSingleInstance().getTypeface(CUSTOM_FONT), style);
		} else {
			super.setTypeface(tf, style);
		}
	}
	
	protected void setDefaultTypeface(Integer customFont) {
		setDefaultTypeface(customFont, Typeface.NORMAL);
	}
	protected void setDefaultTypeface(Integer customFont, int style) {
		
		// Acts only when no typeface is set yet, so a non-null one from the super constructor is
		// kept. If AppProperties returns null, nothing changes.
		Typeface tf = getTypeface();
		
		if (tf == null) {
			tf = AppProperties.getSingleInstance().getTypeface(customFont);
			if (tf != null) {
				super.setTypeface(tf, style);
			}
		}
	}

}
