/*
 * Shows the bundled dcinfo.htm page in an ExtWebView, choosing a smaller layout when the hardware
 * version is 2. Hardware keys are handled in dispatchKeyDown. BUTTON_1 and BUTTON_4 reset the
 * screen mode to 0 and return to MainActivity. BUTTON_2 steps back through the page history and
 * closes the screen once no history is left.
 */
package com.elsalia.dc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.elsalia.function.ExtWebView;
import com.elsalia.function.SysgptSetup;

public class InfoActivity extends BaseSetupActivity {
	ExtWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same version check decides below whether the small-version buttons get wired up.
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			setContentView(R.layout.activity_info_small);
		} else {
			setContentView(R.layout.activity_info);
		}

		mWebView = (ExtWebView) findViewById(R.id.webviewInfo);
		WebSettings wb = mWebView.getSettings();
		wb.setTextSize(WebSettings.TextSize.LARGER);
		// With a plain WebViewClient attached, links open inside this view instead of handing off
		// to a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		mWebView.setLongClickable(false);

		// A colour value of 0 has zero alpha, so the page is drawn over a transparent background.
		mWebView.setBackgroundColor(0x00);
		mWebView.loadUrl("file:///android_asset/dcinfo.htm");

		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			initSmallVersionBtn();
		}
	}

	@Override
	protected void initSmallVersionBtn() {
		super.initSmallVersionBtn();

		ImageButton btnCheck = (ImageButton) findViewById(R.id.chkInfo);
		// Runs after the base setup and removes any click listener from chkInfo, so that button
		// does nothing on this screen.
		btnCheck.setOnClickListener(null);
	}

	@Override
	public void dispatchKeyDown(KeyEvent event) {
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BUTTON_1:
				finish();
				SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_MAIN);

				Intent newAct = new Intent();
				// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
				// activities above it are removed.
				newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				newAct.setClass(mAct, MainActivity.class);
				mAct.startActivity(newAct);
				break;
			case KeyEvent.KEYCODE_BUTTON_2:
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else finish();
				break;
			case KeyEvent.KEYCODE_BUTTON_4:
				finish();
				SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_MAIN);

				newAct = new Intent();
				newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				newAct.setClass(mAct, MainActivity.class);
				mAct.startActivity(newAct);
				break;
		}
	}
}
