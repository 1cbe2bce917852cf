/*
 * The WebView that InfoActivity finds in its layout. It adds nothing to WebView; the layout
 * inflater builds it through the Context and AttributeSet constructor.
 */
package com.elsalia.function;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtWebView extends WebView
{
	public ExtWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
