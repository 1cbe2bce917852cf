/*
 * Shows the license text from license.htm and offers the choice to accept or dismiss it. Accepting
 * records the license through SysgptSetup.SaveLicense and closes the screen. Dismissing only shows
 * an alert, and the activity stays open. Pressing hardware BUTTON_1 while the web view has focus
 * jumps the surrounding ScrollView to the end of the text. Window flags added on attach let the
 * screen appear over the lock screen and keep the display on.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;

import com.elsalia.function.SysgptSetup;

public class LicenseActivity extends Activity {
	private WebView mWebView;
	private ScrollView mScrollView;

	private Button mbtnAccept;
	private Button mbtnDismiss;
	
	private AlertDialog mAlertDialog;
	
	private View.OnKeyListener mWebKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BUTTON_1) {
				// The first child's height is the full content height, and ScrollView clamps
				// scrollTo to its range, so this lands at the bottom.
				int nHieght = mScrollView.getChildAt(0).getHeight();
				mScrollView.scrollTo(0, nHieght);
			}
			// Returning false leaves the key for the web view's normal handling as well.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		
		mScrollView = (ScrollView)findViewById(R.id.scrollView1);

		mbtnAccept = (Button) findViewById(R.id.btnAccept);
		mbtnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysgptSetup.SaveLicense();
				finish();
				// Disabling the button stops a second tap from saving again before the activity is
				// gone.
				v.setEnabled(false);
			}
		});
		mbtnDismiss = (Button) findViewById(R.id.btnDismiss);
		mbtnDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LicenseActivity.this);
				builder.setMessage("Authorization error");
				builder.setMessage("The system can not boot");

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the alert is closed, and the license screen remains until the user
						// accepts.
						dialog.dismiss();
					}
				});

				mAlertDialog = builder.create();
				mAlertDialog.show();
			}
		});

		mWebView = (WebView) findViewById(R.id.webviewLicense);
		WebSettings wb = mWebView.getSettings();
		wb.setTextSize(WebSettings.TextSize.LARGER);
		
		mWebView.setBackgroundColor(0x051F3B);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		mWebView.setLongClickable(false);
		// Key events reach this listener only while the web view holds focus.
		mWebView.setOnKeyListener(mWebKeyListener);
		
		mWebView.loadUrl("file:///android_asset/license.htm");
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Together these flags show the window over the keyguard, dismiss a non-secure keyguard,
		// wake the screen and keep it on while the window is visible.
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD  |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
	}
}
