package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Locale;

public class RecoverRestoreActivity extends Activity {
	private String mUrl;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ImageView mSplashImageView;

	/**
	 * 初期化
	 */
	@Override
	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Context context = getApplicationContext();

		String token = AppC.getToken();
		Preference.getInquiryKey(context);

		// Token and language are appended as they are; a token "abc" under a Japanese default
		// locale gives WEB_RECOVER_RESTORE + "?token=abc&locale=ja".
		mUrl = Const.WEB_RECOVER_RESTORE + "?token=" + token + "&locale=" + Locale.getDefault().getLanguage();

		// The field is null on a fresh instance, so the view tree and WebView settings are built
		// once per instance, while the load below runs on every onCreate.
		if (mWebView == null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

			mWebView = new WebView(this);

			// The WebView and the splash ImageView both fill this translucent black layout. The
			// splash is added second, so it is drawn above the page.
			RelativeLayout ll = new RelativeLayout(this);
			ll.setBackgroundColor(Color.parseColor("#88000000"));
			FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ll.addView(mWebView, param);
			setContentView(ll, fp);

			mSplashImageView = new ImageView(this);
			RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ll.addView(mSplashImageView, lParam);

			// The spinner goes into the activity's content root rather than the RelativeLayout, so
			// it sits centred over everything, splash included.
			ViewGroup rootView = (ViewGroup)this.findViewById(android.R.id.content);
			mProgressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyle);

			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			fparam.gravity = Gravity.CENTER;
			rootView.addView(mProgressBar, fparam);

			mWebView.getSettings().setJavaScriptEnabled(true);
			// Page scripts reach moveWeb and close as SDK.moveWeb(url) and SDK.close(). These
			// calls arrive on a WebView thread, not the UI thread.
			mWebView.addJavascriptInterface(this, "SDK");
			mWebView.setWebViewClient(new CustomWebViewClient());
			mWebView.setWebChromeClient(new CustomWebChromeClient());
			mWebView.setVerticalScrollbarOverlay(true);

			WebSettings webSettings = mWebView.getSettings();

			webSettings.setJavaScriptEnabled(true);
			// LOAD_NO_CACHE makes every load fetch the page from the network, so a fresh token
			// query always reaches the server.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setSavePassword(true);
			webSettings.setSaveFormData(true);

			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}

		mWebView.loadUrl(mUrl);
		mWebView.requestFocus();
	}

	/**
	 * 終了時
	 */
	@Override
	public void onDestroy() {
		try {
			// The view teardown runs later on the UI thread and clears mWebView once the WebView
			// is stopped and destroyed.
			Utils.uiThread(new Runnable() {
				public void run() {
					// Drawables are detached across the whole tree before the views are removed,
					// so the bitmaps of the splash and other images are let go together with the
					// views.
					ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
					clearImage(rootView);
					rootView.removeAllViews();

					if (mWebView != null) {
						mWebView.stopLoading();
						mWebView.clearCache(true);
						mWebView.clearHistory();
						mWebView.setWebChromeClient(null);
						mWebView.setWebViewClient(null);
						unregisterForContextMenu(mWebView);
						mWebView.removeAllViews();
						mWebView.destroy();
					}
					// This runs after the posted teardown, so every later access to mWebView must
					// allow for null.
					mWebView = null;
				}
			});

			Thread.sleep(100);
		} catch (Exception e) {}

		mUrl = null;
		mProgressBar = null;

		super.onDestroy();
	}

	/**
	 * 終了時
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed through close(), so AppC is told about the exit just as
		// when the page closes itself. Other keys get the default handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			close();

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ブラウザの場合
	 */
	@JavascriptInterface
	public void moveWeb(String url) {
		// Only http and https URLs are handed to an outside browser. An empty URL, or one such as
		// "mailto:x" or "intent:..." whose scheme differs, returns without effect.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();

		if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		intent.addCategory(Intent.CATEGORY_BROWSABLE);

		// NEW_TASK starts the browser in its own task instead of stacking it on this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}

	/**
	 * 閉じる
	 */
	@JavascriptInterface
	public void close() {
		AppC.closedRecoverRestore();

		finish();
	}

	/**
	 * ImageBackGround開放
	 */
	private final static void clearImage(View view) {
		// ImageButton is tested before ImageView because it is a subclass. The recursion clears
		// depth-first, so every descendant loses its image and background drawables.
		if (view instanceof ImageButton) {
			((ImageButton) view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			((SeekBar)view).setProgressDrawable(null);
			((SeekBar)view).setThumb(null);
		}

		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;

			for (int i = 0, max = vg.getChildCount(); i < max; i++) {
				clearImage(vg.getChildAt(i));
			}
		}
	}

	// 待ち受け
	private void showProgressBar() {
		// Visibility is checked on the calling thread and the change is posted to the main thread,
		// so a call while the spinner is already shown posts nothing.
		if (mProgressBar != null && mProgressBar.getVisibility() == View.GONE) {
			Utils.uiThread(new Runnable() {
				public void run() {
					mProgressBar.setIndeterminate(true);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	// 待ち受け解除
	private void hideProgressBar() {
		if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
			Utils.uiThread(new Runnable() {
				public void run() {
					mProgressBar.setIndeterminate(false);
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * ブラウザ
	 */
	class CustomWebViewClient extends WebViewClient {
		/**
		 * URL読み込み中
		 */
		public boolean shouldOverrideUrlLoading(WebView view,String url) {
			// Returning false lets the WebView load web pages itself. Every other scheme is
			// handled below and consumed by returning true.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			}

			if (url.startsWith("appcsdk://close")) {
				close();
			} else if (url.startsWith("appcsdk://restored")) {
				String[] parts = url.split("token=");
				String token = (parts.length > 1) ? parts[1] : "";

				if (!TextUtils.isEmpty(token)) {
					AppC.restored(token);
				}
			} else if (url.startsWith("appcsdk://reset")) {
				String[] array = url.split("token=");
				// A reset link with no token, or with "token=" more than once, splits into a
				// length other than 2 and passes "". In every case the activity closes afterwards.
				AppC.reset((array.length == 2) ? array[1] : "");

				close();
			} else {
				// Any other scheme, such as tel: or market:, goes to an ACTION_VIEW intent; if
				// nothing can handle it, the exception is swallowed and the page stays as it is.
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);

					startActivity(intent);
				} catch (Exception e) {}
			}

			return true;
		}

		/**
		 * ページ読み込み開始
		 */
		@Override
		public void onPageStarted(WebView view,String url,Bitmap favicon) {
			showProgressBar();
		}

		/**
		 * ページ読み込み終了
		 */
		@Override
		public void onPageFinished(WebView view,String url) {
			hideProgressBar();
		}

		/**
		 * エラー
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			// The description follows "network error" with no separator between them.
			Toast.makeText(getApplicationContext(),"network error" + description,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ブラウザ
	 */
	class CustomWebChromeClient extends WebChromeClient {
		/**
		 * 進行状況
		 */
		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (progress > 40 && mSplashImageView.getVisibility() == View.VISIBLE) {
				anim();
			}

			// Hiding at 70% takes the spinner down before onPageFinished; the visibility guard
			// turns later calls into no-ops.
			if (progress > 70) {
				hideProgressBar();
			}
		}

		/**
		 * スプラッシュ
		 */
		private void anim() {
			if (mSplashImageView.getAnimation() != null) {
			}
		}

		/**
		 * Subclasses supply only onAnimationEnd; repeat and start are empty.
		 */
		public abstract class AnimationAbstract implements Animation.AnimationListener {
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		}
	}
}
