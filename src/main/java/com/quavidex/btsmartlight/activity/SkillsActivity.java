/*
 * Shows a web page in a WebView under a title bar with a back button; callers open it through the
 * static startActivity, which passes the title as an extra. Whatever the title, the page loaded is
 * the agreement URL from resources. A loading overlay covers each page from its start until it
 * finishes. The back key and the title-bar button both step back through the web history and close
 * the screen only at its start, and onDestroy tears the WebView down.
 */
package com.quavidex.btsmartlight.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavidex.btsmartlight.R;

public class SkillsActivity extends BaseActivity implements View.OnClickListener {

	WebView mWebView;
	FrameLayout layLoading;
	LinearLayout mTitle_bar;
	ImageView imgLeft;
	TextView tvTitle;
	private static final String TAG = SkillsActivity.class.getSimpleName();

	@Override
	protected int getContentView() {
		return R.layout.activity_skills;
	}

	/**
	 * The title travels as the "title" extra, which initUI reads back.
	 */
	public static void startActivity(Context context, String title) {
		Intent intent = new Intent(context, SkillsActivity.class);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAllMembersData(savedInstanceState);
	}

	protected void initAllMembersData(Bundle savedInstanceState) {
		init();
		initUI();
	}

	private void init() {
		// 标题栏
		imgLeft = findViewById(R.id.img_base_left);
		findViewById(R.id.lay_base_left).setOnClickListener(this);
		tvTitle = findViewById(R.id.tv_base_title);
		mWebView = findViewById(R.id.wv_skills);
		layLoading = findViewById(R.id.lay_loading);
		mTitle_bar = findViewById(R.id.title_bar);
	}

	private void initUI() {
		String title = getIntent().getStringExtra("title");
		tvTitle.setText(title);
		imgLeft.setImageResource(R.drawable.icon_back);
		WebSettings ws = mWebView.getSettings();
		ws.setAppCacheEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		// 不能新建窗口
		ws.setSupportMultipleWindows(false);

		// layLoading follows each page load: it is shown in onPageStarted and hidden in
		// onPageFinished.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				layLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				layLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			// Links load inside this WebView, and returning true keeps them out of any other app,
			// so the back key can walk back through them.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

		mWebView.loadUrl(getString(R.string.http_btlight_agreement));
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.setWebViewClient(null);
			mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			mWebView.clearHistory();
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down event is handled, so one press steps back once; other keys return false
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mWebView != null) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	private void logShow(String msg) {
		Log.e(TAG, msg);
	}

	@Override
	public void onClick(View view) {
		// The title-bar back button follows the same rule as the back key: it steps back through
		// the web history first and closes only when there is none.
		switch (view.getId()) {
		case R.id.lay_base_left:
			if (mWebView != null) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
			break;
		default:
			break;
		}
	}

}
