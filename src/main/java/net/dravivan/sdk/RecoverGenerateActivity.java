/*
 * Full-screen activity that shows a web page for the recover and generate flow and lets that page
 * control it. The page URL carries the SDK token, the inquiry key, the device language and the
 * encoded app name. The WebView runs JavaScript and exposes this activity as "SDK", so the page
 * can open external links through moveWeb and end the screen through close. Links with the appcsdk
 * scheme that close or reset are handled in shouldOverrideUrlLoading. A centred progress bar shows
 * while pages load. On destroy, the view tree and the WebView are torn down on the UI thread.
 */
package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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

import java.net.URLEncoder;
import java.util.Locale;

public class RecoverGenerateActivity extends Activity
{
    private WebView mWebView;
    private String mUrl;
    private ProgressBar mProgressBar;
    
    /**
     * Builds the page URL, lays out the WebView over a dimmed backdrop with a progress bar on top,
     * and starts loading.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        String token = AppC.getToken();
        String key = AppC.getInquiryKey();
        String locale = Locale.getDefault().getLanguage();
        // The app_name string is looked up by name, and a result of 0 means it is missing, which
        // leaves the name empty.
        int resId = getResources().getIdentifier("app_name", "string", getPackageName());
        String name = resId != 0 ? getResources().getString(resId) : "", encodedName = "";
        try
        {
            // The name is URL-encoded because it goes into the query string, so "My App" becomes
            // "My+App"; the token, key and locale are added without encoding.
            encodedName = URLEncoder.encode(name, "utf-8");
        }
        catch (Exception e)
        {
            
        }
        
        mUrl = Const.WEB_RECOVER_GENERATE + "?token=" + token + "&inquiryKey=" + key + "&locale=" + locale + "&appName="
                + encodedName;
        
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        mWebView = new WebView(this);
        
        RelativeLayout rl = new RelativeLayout(this);
        // Semi-transparent black backdrop behind the WebView.
        rl.setBackgroundColor(Color.parseColor("#88000000"));
        
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rl.addView(mWebView, lp);
        
        setContentView(rl, frameParams);
        
        // The content frame already holds the RelativeLayout, so the progress bar added here sits
        // centred above the WebView.
        ViewGroup vw = (ViewGroup)this.findViewById(android.R.id.content);
        mProgressBar = new ProgressBar(getApplicationContext());
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);
        
        FrameLayout.LayoutParams rParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        rParams.gravity = Gravity.CENTER;
        vw.addView(mProgressBar, rParams);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Makes the @JavascriptInterface methods moveWeb and close callable from page scripts as
        // SDK.moveWeb and SDK.close.
        mWebView.addJavascriptInterface(this, "SDK");
        
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        mWebView.setVerticalScrollbarOverlay(true);
        WebSettings set = mWebView.getSettings();
        set.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load fetch the page from the network.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.loadUrl(mUrl);
        mWebView.requestFocus();
    }
    
    /**
     * Clears images, removes every view, and stops, clears and destroys the WebView, all through
     * Utils.uiThread, before the activity's own destroy.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            Utils.uiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ViewGroup vw = (ViewGroup)RecoverGenerateActivity.this.findViewById(android.R.id.content);
                    
                    // Images are cleared before removeAllViews, since the tree is empty after
                    // removal.
                    clearImage(vw);
                    vw.removeAllViews();
                    
                    if (mWebView != null)
                    {
                        mWebView.stopLoading();
                        mWebView.clearCache(true);
                        mWebView.clearHistory();
                        mWebView.setWebChromeClient(null);
                        mWebView.setWebViewClient(null);
                        
                        unregisterForContextMenu(mWebView);
                        mWebView.removeAllViews();
                        mWebView.destroy();
                    }
                    mWebView = null;
                }
            });
            
            Thread.sleep(100);
        }
        catch (Exception e)
        {
        }
        
        mUrl = null;
        super.onDestroy();
    }
    
    /**
     * The back key goes through close, so AppC is told before the activity finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            close();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Opens only http and https links in an outside app such as a browser; any other scheme is
     * ignored. NEW_TASK lets the intent start from a script callback.
     */
    @JavascriptInterface
    public void moveWeb(String str)
    {
        Uri uri = Uri.parse(str);
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
        {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    @JavascriptInterface
    public void close()
    {
        AppC.closedRecoverGenerate();
        finish();
    }
    
    /**
     * Walks the whole view tree and drops image, progress, thumb and background drawables from
     * each view.
     */
    private static final void clearImage(View view)
    {
        if ((view instanceof ImageButton))
        {
            ((ImageButton)view).setImageDrawable(null);
        }
        else
        {
            if ((view instanceof ImageView))
            {
                ((ImageView)view).setImageDrawable(null);
            }
            else
            {
                if ((view instanceof SeekBar))
                {
                    ((SeekBar)view).setProgressDrawable(null);
                    ((SeekBar)view).setThumb(null);
                }
            }
        }
        view.setBackgroundDrawable(null);
        if ((view instanceof ViewGroup))
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                View child = ((ViewGroup)view).getChildAt(i);
                clearImage(child);
            }
        }
    }
    
    class CustomWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            showProgressBar();
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.startsWith("http:") || url.startsWith("https:"))
            {
                return false;
            }
            
            if (url.startsWith("appcsdk://close"))
            {
                close();
                return true;
            }
            
            if (url.startsWith("appcsdk://reset"))
            {
                String[] splits = url.split("token=");
                String userToken = splits.length == 2 ? splits[1] : "";
                AppC.reset(userToken);
                close();
                return true;
            }
            
            try
            {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                RecoverGenerateActivity.this.startActivity(intent);
            }
            catch (Exception e)
            {
                
            }
            
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            hideProgressBar();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Toast.makeText(getApplicationContext(), "network error" + description, Toast.LENGTH_LONG).show();
        }
    }
    
    class CustomWebChromeClient extends WebChromeClient
    {
        private void anim()
        {
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // Hides the bar once loading passes 70 percent, before onPageFinished.
            if (newProgress > 70)
                hideProgressBar();
        }
        
        public abstract class AnimationAbstract implements Animation.AnimationListener
        {
            public AnimationAbstract()
            {
            }
            
            public void onAnimationStart(Animation animation)
            {
            }
            
            public void onAnimationRepeat(Animation animation)
            {
            }
        }
    }
    
    /**
     * Posts only when the bar is GONE, so repeated page starts do not queue redundant updates.
     */
    private void showProgressBar()
    {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.GONE)
        {
            Utils.uiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    /**
     * Mirrors showProgressBar: it acts only while the bar is VISIBLE, so both the progress
     * callback and onPageFinished can call it.
     */
    private void hideProgressBar()
    {
        if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE)
        {
            Utils.uiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }
}
