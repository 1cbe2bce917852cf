/*
 * The WebView that InfoActivity finds in its layout. While the page has the focus it takes the
 * key presses, so it hands each one to its screen's dispatchKeyDown, where InfoActivity handles
 * the panel keys. The layout inflater builds it through the Context and AttributeSet constructor.
 */
package com.elsalia.function;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elsalia.dc.BaseActivity;

public class ExtWebView extends WebView
{
	public ExtWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			((BaseActivity) getContext()).dispatchKeyDown(event);
		}
		return true;
	}
}
