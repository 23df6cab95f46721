/*
 * Shows the item store page in a full-screen WebView and connects that page to a Purchase helper.
 * onCreate builds the store URL, and onStart builds the views once, exposes this activity to the
 * page as the JavaScript object "SDK" and creates the Purchase. The page is loaded only when the
 * onStarted callback reports a verified license; otherwise the activity closes. mActionFlg marks a
 * purchase in progress: while it is set, close and new orders only show a toast. resultPurchase
 * clears it and passes the result back to the page through JavaScript.
 */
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONObject;

public class ItemStoreActivity extends Activity
	implements Purchase.OnAppCPurchaseListener {

	// License verification flag
	private boolean mPurchaseVerifyFlg = false;

	// Operation flag
	private boolean mActionFlg = false;
	// WebView
	private WebView mWebView;
	// Access URL
	private String mUrl;
	// Progress
	private ProgressBar mProgressBar;
	// Opening image
	private ImageView mSplashImageView;
	// Purchase
	private Purchase mComPurchase;

	/**
	 * The token and inquiry key fall back to empty strings, giving for example
	 * "?token=&inquiry_key=&locale=ja&via=cloud&platform=..." when neither is stored. Values are
	 * joined without URL encoding.
	 */
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, which happens in onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Context context = getApplicationContext();

		// URL seed
		mUrl = Const.WEB_ITEM_STORE
				+ "?token="	+ Preference.getToken(context)
				+ "&inquiry_key=" + Preference.getInquiryKey(context)
				+ "&locale=" + Locale.getDefault().getLanguage()
				+ "&via=cloud"
				+ "&platform=" + Const.PLATFORM;
	}
	/**
	 * mWebView is null only on the first start after creation, because onDestroy resets it. Later
	 * starts only restore focus.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// WebViewCreation
		if (mWebView == null) {
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// WebView
			mWebView = new WebView(this);
			// Main layout
			@SuppressWarnings("deprecation")
			RelativeLayout mainFrame = new RelativeLayout(this);
			mainFrame.setBackgroundColor(Color.parseColor("#88000000"));
			// ParentViewSize
			FrameLayout.LayoutParams rootViewParam = new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT
					, LayoutParams.FILL_PARENT);
			
			LayoutParams webViewParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT
					, LayoutParams.FILL_PARENT);
			mainFrame.addView(mWebView, webViewParams);

			// MainViewSize
			setContentView(mainFrame, rootViewParam);

			// Opening image
			mSplashImageView = new ImageView(this);

			// ImageViewSize
			LayoutParams imageParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT
					, LayoutParams.FILL_PARENT);
			// The ImageView is added after the WebView, so it is drawn on top of the page.
			mainFrame.addView(mSplashImageView, imageParams);

			// ProgressBar
			ViewGroup mainView = (ViewGroup) findViewById(android.R.id.content);
			// The spinner goes on the activity's content root, not on mainFrame, and is centred
			// there by the FrameLayout gravity. It starts visible, and showProgressBar acts only
			// when it is GONE.
			mProgressBar = new ProgressBar(getApplicationContext(), null
					, android.R.attr.progressBarStyle);
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams param = 
					new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT
							, LayoutParams.WRAP_CONTENT
							, Gravity.CENTER);
			mainView.addView(mProgressBar, param);

			// WebSetting
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Bridge for Javascript
			mWebView.addJavascriptInterface(this, "SDK");
			// WebViewClient

			mWebView.setWebViewClient(new CustomWebViewClient());
			mWebView.setWebChromeClient(new CustomWebChromeClient());
	        mWebView.setVerticalScrollbarOverlay(true);
	        // The settings are fetched again and JavaScript is enabled again. LOAD_NO_CACHE makes
	        // each load skip the HTTP cache.
	        settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setSavePassword(true);
			settings.setSaveFormData(true);
	        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        // This activity is the purchase listener. close and onDestroy both dispose this
	        // instance.
	        mComPurchase = new Purchase(this);
		}
		// Cursor for window
		mWebView.requestFocus();
	}

	/**
	 * Results that do not carry Purchase.REQUEST_CODE still clear mActionFlg. For a purchase
	 * result, RESULT_OK keeps the busy flag set until resultPurchase clears it, while any other
	 * result clears it at once so the store can close or order again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != Purchase.REQUEST_CODE) {
			mActionFlg = false;
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (resultCode == RESULT_OK) {
			mActionFlg = true;
		} else {
			mActionFlg = false;
		}
		mComPurchase.isPurchaseResult(requestCode, resultCode, data);
	}

	/**
	 * Teardown is handed to Utils.uiThread, then the thread sleeps 100 ms before super.onDestroy.
	 * Any exception, including an interrupted sleep, is ignored.
	 */
	@Override
	public void onDestroy() {
		try {
			Utils.uiThread(new Runnable() {

				@Override
				public void run() {
					// About activity and button to clear image resource
					ViewGroup mainFrame = (ViewGroup) findViewById(android.R.id.content);
					// Drawables are released before removeAllViews, while the tree is still
					// reachable from the content root.
					clearImage(mainFrame);
					mainFrame.removeAllViews();
					if (mWebView != null) {
						mWebView.stopLoading();
						mWebView.clearCache(true);
						mWebView.clearHistory();
						mWebView.setWebChromeClient(null);
						mWebView.setWebViewClient(null);
						unregisterForContextMenu(mWebView);
						mWebView.removeAllViews();
						mWebView.destroy();
						// The Purchase is disposed here only when a WebView existed.
						mComPurchase.dispose();
					}
					mWebView = null;
				}
			});
			Thread.sleep(100L);
		} catch (Exception e) {
		}

		mUrl = null;
		mProgressBar = null;
		super.onDestroy();
	}

	/**
	 * Back goes through close instead of finishing directly, so during a purchase it only shows
	 * the busy toast.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				close();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(final WebView view
				, final int newProgress) {
			// Progress runs from 0 to 100. At 55 only the splash check runs, and at 80 the spinner
			// is also hidden before onPageFinished.
			if(newProgress > 40) {
				if (mSplashImageView.getVisibility() == View.VISIBLE) {
					anim();
				}
			}
			if (newProgress > 70) {
				hideProgressBar();
			}
		}

		private void anim() {
			Animation anim1 = mSplashImageView.getAnimation();
			if (anim1 != null) {
				return;
			}
		}

		public abstract class AnimationAbstract
				implements Animation.AnimationListener {
			@Override
			public void onAnimationRepeat(final Animation animation) {}
			@Override
			public void onAnimationStart(final Animation animation) {}
		}
	}

	class CustomWebViewClient extends WebViewClient {
		/** {@inheritDoc} */
		@Override
		public void onPageStarted(final WebView view
				, final String url, final Bitmap favicon) {

			 // Start Progress
			showProgressBar();
		}

		/** {@inheritDoc} */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view
				, final String url) {
			// Only the store's own pages load in place, since every page in the view gets the SDK
			// bridge.
			Uri store = Uri.parse(Const.WEB_ITEM_STORE);
			Uri page = Uri.parse(url);
			if (!(store.getScheme().equalsIgnoreCase(page.getScheme())
					&& store.getHost().equalsIgnoreCase(page.getHost())
					&& store.getPort() == page.getPort())) {
				// The appcsdk commands differ in scheme from the store URL, so they are only
				// reached inside this branch.
				if (url.startsWith("appcsdk://close")) {
					close();
					return true;
				} else if (url.startsWith("appcsdk://reset")) {
					String[] values = url.split("token=");
					String token = "";
					if (values.length == 2) {
						token = values[1];
					}
					AppC.reset(token);
					close();
					return true;
				}
				// Other sites and schemes are handed to an external activity
				try {
					// Move web
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// A failed start, such as no matching activity, is swallowed. Returning true
					// keeps the WebView from loading the URL either way.
					startActivity(intent);
				} catch (Exception e) {}
				return true;
			}
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Stop progress bar
			hideProgressBar();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode
				, final String description, final String failingUrl) {
			// The description is joined straight after "network error" with no separator.
			Toast.makeText(getApplicationContext(), "network error" + description
					, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the given http or https URI in an external activity; other URIs are ignored.
	 * @param uri URL
	 */
	@JavascriptInterface
	public void moveWeb(final String uri) {
		Uri u = Uri.parse(uri);
		// A string without a scheme parses to a null scheme, which fails both comparisons. Non-web
		// schemes are dropped in the same way.
		if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, u);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Product information acquisition
	 * @return Product information JSON
	 */
	@JavascriptInterface
	public String editItems(final String json) {
		Context context = getApplicationContext();
		// An empty request closes the store and returns "" to the page. Otherwise the page
		// receives the string from Purchase.editItems.
		if (TextUtils.isEmpty(json)) {
			close();
			return "";
		}
		return mComPurchase.editItems(context, json);
	}

	/**
	 * Purchase handling
	 * @param json Purchase JSON
	 */
	@JavascriptInterface
	public void orderItem(final String json) {
		// mPurchaseVerifyFlg is set only by onStarted, so orders made before verification, or
		// after it failed, are dropped with just a log line.
		if (!mPurchaseVerifyFlg) {
			Log.e("appC", "illigale lisence key");
			return;
		}
		ItemPurchase item = null;
		try {
			item = ItemPurchase.toEntity(new JSONObject(json));
			if (item == null) {
				// A null entity or any parse error is reported to the page as a failed purchase,
				// which also clears the busy flag.
				resultPurchase(false, "");
				return;
			}
			purchase(item.productId);
		} catch (Exception e) {
			resultPurchase(false, "");
		}
	}

	/**
	 * Close the shop is displayed
	 */
	@JavascriptInterface
	public void close() {
		// While a purchase is in progress the store stays open and shows a toast. Otherwise the
		// Purchase is disposed and AppC is told before the activity finishes.
		if (mActionFlg) {
			Utils.uiThread(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							"処理中",
							Toast.LENGTH_LONG
					).show();
				}
			});
		} else {
			mComPurchase.dispose();
			AppC.closedItemStoreView();
			finish();
		}
	}

	/**
	 * Recursively releases the images held by the view and its children.
	 * @param v View
	 */
	private static final void clearImage(View v) {
		if (v instanceof ImageButton) {
			((ImageButton) v).setImageDrawable(null);
		}
		else if (v instanceof ImageView) {
			((ImageView) v).setImageDrawable(null);
		}
		else if (v instanceof SeekBar) {
			((SeekBar) v).setProgressDrawable(null);
			((SeekBar)v).setThumb(null);
		}
		// Every view in the tree loses its background, not only image views. The method then
		// recurses into each child of a ViewGroup.
		v.setBackgroundDrawable(null);

		if (!(v instanceof ViewGroup)) {
			return;
		}
		ViewGroup viewGroup = (ViewGroup) v;
		int childs = viewGroup.getChildCount();
		for (int i = 0; i < childs; i++) {
			clearImage(viewGroup.getChildAt(i));
		}
	}

	/**
	 * Purchase handling
	 * @param productId ProductId
	 */
	private void purchase(final String productId) {
		if (mActionFlg) {
			Utils.uiThread(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							"処理中",
							Toast.LENGTH_LONG
					).show();
				}
			});
		} else {
			// The flag is set before the purchase starts, so a second order during the first gets
			// the toast. resultPurchase, or a non-OK onActivityResult, clears it.
			mActionFlg = true;
			mComPurchase.purchase(productId);
		}
	}

	/**
	 * Show progress bar
	 */
	private void showProgressBar() {
		// Visibility is checked on the calling thread, and only the change itself is handed to
		// Utils.uiThread.
		if (mProgressBar != null
				&& mProgressBar.getVisibility() == View.GONE) {
			Utils.uiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setIndeterminate(true);
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * ProgressBar to hide
	 */
	private void hideProgressBar() {
		if (mProgressBar != null
				&& mProgressBar.getVisibility() == View.VISIBLE) {
			Utils.uiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setIndeterminate(false);
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void resultPurchase(final boolean isSuccess, final String data) {
		// Clearing the flag first lets the page close or order again as soon as the result
		// arrives.
		mActionFlg = false;

		Utils.uiThread(new Runnable() {
			@Override
			public void run() {
				hideProgressBar();
			}
		});
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// data is inserted unquoted into a JavaScript object literal. For example,
				// {"id":1} produces $.setNativeData({'purchase':{"id":1}}).
				mWebView.loadUrl("javascript:$.setNativeData({'purchase':" + data + "});");
			}
		});
	}

	@Override
	public void onStarted(final boolean verifyFlg) {
		mPurchaseVerifyFlg = verifyFlg;
		// A verified result loads the store only if the WebView exists. Any other case goes to
		// close, which finishes unless a purchase is in progress.
		if (verifyFlg && mWebView != null) {
			runOnUiThread(new Runnable() {
				@Override
			    public void run() {
					// Timers are resumed before loading so the page's scripts can run.
					mWebView.resumeTimers();
					mWebView.loadUrl(mUrl);
				}
			});
		} else {
			close();
		}
	}
}
