/*
 * Hosts a WebView over the game, driven by native code through this object's methods. The
 * constructor builds the WebView and its RelativeLayout on the UI thread. init() then attaches the
 * layout to the activity, and show() attaches the WebView inside it once a page has loaded. Most
 * calls post their work with runOnUiThread, so calls from another thread run in order after
 * construction. The chrome client reports a finished load to onWebViewLoaded(), which notifies
 * native code and performs any show requested earlier. Link clicks go to a browser or to
 * nativeHandleURL().
 */
package com.gallador.cocoskit.nativeui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.gallador.ogk.ActivityLocator;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.nio.charset.StandardCharsets;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewAndroid
{
	public static final String LOG_TAG = "WebViewAndroid_java";

	public static native void webViewHasLoadedCallback();
	public static native boolean nativeHandleURL(String url);

	/**
	 * Fade length remembered by show(), so onWebViewLoaded() can replay a show requested before
	 * loading finished.
	 */
	public long showFadeTime = 0;
	public WebView webView;
	public RelativeLayout m_webLayout;

	/**
	 * Position and size in pixels; setOrigin() turns them into margins inside m_webLayout.
	 */
	public int width = 0;
	public int height = 0;
	public int xPos = 0;
	public int yPos = 0;
	public boolean originSet = false;
	public boolean sizeSet = false;

	public Activity mActivity = ActivityLocator.activity;

	/**
	 * firstShow stays true until show() first attaches the WebView, and webViewLoaded gates
	 * show().
	 */
	public boolean firstShow = true;
	public boolean webViewLoaded = false;

	public WebViewAndroid()
	{
		final WebViewAndroid ref = this;
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				webView = new WebView( mActivity.getBaseContext() );
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setSupportZoom(false);

				webView.setWebViewClient( new MyWebViewClient(ref) );
				// Alpha 1 of 255 gives a near-transparent black background until loadUrl() or
				// loadFile() makes it fully transparent.
				webView.setBackgroundColor(Color.argb (1, 0, 0, 0));

				m_webLayout = new RelativeLayout(mActivity);
				m_webLayout.setClipChildren(true);
				
				webView.setOnKeyListener( new View.OnKeyListener()
				{
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Back navigates within the page history, otherwise goes to the game
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                        	if( webView.canGoBack() == true  )
                        	{
                        		webView.goBack();
                        	}
                        	else
                        	{
	                            Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.onKeyDown( keyCode, event );
                        	}
                            // Back is consumed in both cases, so the WebView's own key handling
                            // never also sees it.
                            return true;
                        }
                        return false;
                    }
				});
			}
		});
	}
	
	public class MyWebViewClient extends WebViewClient
	{
		public WebViewAndroid owningClass = null;
		public static final String LOG_TAG = "MyWebViewClient_java";
		
		public MyWebViewClient( WebViewAndroid owningClass )
		{
			this.owningClass = owningClass;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// startsWith("http") also matches https URLs, and each matching link leaves the
			// WebView for whatever app handles ACTION_VIEW.
			if( url.startsWith("http") || url.startsWith("mailto") )
			{
				// Don't open http/mailto links inside the game - open them in a browser
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ActivityLocator.activity.startActivity(myIntent);

				return true;
			}
			else
			{
				// Other URLs go to the native handler; the WebView loads them only if it returns true
				boolean stopLoad = !WebViewAndroid.nativeHandleURL(url);
				return stopLoad;
			}
		}
	}
	
	
	/**
	 * Installed by init(). It reports load completion through onProgressChanged and sends page
	 * console output to the log.
	 */
	public class MyChromeWebClient extends WebChromeClient
	{
		public WebViewAndroid myParent = null;
		public MyChromeWebClient( WebViewAndroid parent )
		{
			myParent = parent;
		}
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) 
		{
			Log.d("IdolWords: ", cm.message() + " -- From line "
	                 + cm.lineNumber() + " of "
	                 + cm.sourceId() );
	     
			// Returning true marks the console message as handled.
			return true;
		}
	     

		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			Log.d(LOG_TAG, "onProgressChanged, newProgress: " + newProgress );
			// Progress 100 is taken as a finished load.
			if( newProgress == 100 )
				myParent.onWebViewLoaded();
		}
		
	}
	

	public class JSObject 
	{
		@Override
		@JavascriptInterface
		public String toString() 
		{ 
			return "injectedObjet";
		}
	}
	
	public void enableBounce( final boolean enable )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				webView.setOverScrollMode( enable ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER );
			}
		});
	}

	public void enableScroll( final boolean enable )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Only the vertical scrollbar is toggled.
				webView.setVerticalScrollBarEnabled( enable );
			}
		});
	}

	public void enableInteraction( final boolean enable )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				webView.setFocusable( enable );
			}
		});
	}
	
	/**
	 * Removes the layout added by init() and destroys the WebView inside it.
	 */
	public void cleanup()
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
		        ViewGroup rootLayout = (ViewGroup) mActivity.findViewById(android.R.id.content);

		        int nChildren = rootLayout.getChildCount();
		        // Compares by identity and stops at the first match, so the removal does not shift
		        // indexes still being scanned.
		        for(int i = 0; i < nChildren; i++)
		        {
		        	if( rootLayout.getChildAt(i) == m_webLayout )
		        	{
		        		rootLayout.removeViewAt(i);
		        		break;
		        	}
		        }
		        // After destroy() the WebView cannot be used, so no other method should be called
		        // on this object afterwards.
		        webView.destroy();
			}
		});
	}
	
	/**
	 * Relies on the constructor's runnable having run first, which queue order ensures for calls
	 * from other threads. show() adds the WebView to the layout later, so the bounds read here
	 * come from a view not yet laid out and are 0.
	 */
	public void init()
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				mActivity.addContentView( m_webLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) );

				webView.setWebChromeClient( new MyChromeWebClient(WebViewAndroid.this) );
				webView.setBackgroundColor(Color.argb (1, 0, 0, 0));

				xPos = webView.getLeft();
				yPos = webView.getTop();
				width = webView.getWidth();
				height = webView.getHeight();
			}
		});
	}
	

	public void loadHtml( final String inHtml )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				// Base64 keeps characters such as '#' and '%' in the HTML from being read as URL
				// syntax by loadData().
				webView.loadData(Base64.encodeToString(inHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
			}
		});
	}
	
	public void loadUrl( final String inUrl )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				webView.loadUrl(inUrl);
				// The background turns fully transparent once a URL load is started.
				webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		});
	}

	public void loadFile( final String inFileName )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				// In assets folder
				String str = "file:///android_asset/" + inFileName + ".html";
				// An absolute path?
				if (inFileName.startsWith("/"))
					str = "file://" + inFileName;
				webView.loadUrl(str);
				webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}
		});
	}

	/**
	 * Runs the script through a javascript: URL on the UI thread and returns "" at once, so the
	 * script's value never reaches the caller.
	 */
	public String evaluateString( final String inString )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{				
				webView.addJavascriptInterface(new JSObject(), "injectedObject");
				
				Log.d(LOG_TAG, "loading url");
				webView.loadUrl( "javascript: " + inString);
			}
		});
		
		return "";
	}
	
	/**
	 * Reads the view directly on the calling thread, so it is 0 before the view has been laid out.
	 */
	public float getWidth()
	{
		return webView.getWidth();
	}
	
	public float getHeight()
	{
		return webView.getHeight();
	}
	

	/**
	 * Called from the chrome client at progress 100. A show() requested before loading finished
	 * only stored its fade time, so that show happens here. Once firstShow is false, later loads
	 * do not show the view again.
	 */
	public void onWebViewLoaded()
	{
		webViewLoaded = true;
		
		webViewHasLoadedCallback();

		if (firstShow) {
			this.show(showFadeTime);
		}
	}
	

	public void setBackgroundColour( final int red, final int green, final int blue )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				// Color.rgb is fully opaque, replacing the transparency set by the load calls.
				webView.setBackgroundColor( Color.rgb( red, green, blue ) );
			}
		});
	}
	
	/**
	 * Stores the origin at once, then on the UI thread turns origin and stored size into margins
	 * inside m_webLayout. setSize() only stores, so it must come first to take effect. Example: a
	 * 1080x1920 layout, origin (40,100) and size 1000x1600 give right margin 1080-(40+1000)=40 and
	 * bottom margin 1920-(100+1600)=220.
	 */
	public void setOrigin( float x, float y )
	{
		xPos = (int) x;
		yPos = (int) y;
		
		final WebViewAndroid wbAndroid = this;

		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
				// A WebView that show() has not yet added has no layout params, so fresh
				// zero-sized ones are used.
				if( layoutParams == null )
					layoutParams = new RelativeLayout.LayoutParams(0,0);

				layoutParams.leftMargin = wbAndroid.xPos;
				layoutParams.topMargin = wbAndroid.yPos;

				int bottomMargin = m_webLayout.getHeight() - (wbAndroid.yPos + wbAndroid.height);
				layoutParams.bottomMargin =  bottomMargin;

				int rightMargin = m_webLayout.getWidth() - (wbAndroid.xPos + wbAndroid.width);
				layoutParams.rightMargin =  rightMargin;

				webView.setLayoutParams(layoutParams);
			}
		});
	}

	public void setLayoutPadding( float left, float top, float right, float bottom )
	{
		// No-op on Android
	}
	public void setSize( float width, float height )
	{
		this.width = (int) width;
		this.height = (int) height;
	}
	
	public void setTextBoxText( String text )
	{
		// No-op on Android
	}
	
	/**
	 * Before loading finishes, this only records the fade, and onWebViewLoaded() calls it again
	 * later. The view is added only when it has no parent, so repeated calls do nothing while it
	 * is shown.
	 */
	public void show( final long fadeDuration )
	{
		showFadeTime = fadeDuration;

		if( webViewLoaded == false )
			return;

		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run() 
			{
				if( webView.getParent() == null )
				{
					m_webLayout.addView( webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT) );

					setLayoutPadding(0, 0.1f, 0, 0);

					firstShow = false;

					// Alpha is set in both branches, undoing the 0 left behind by a faded hide().
					if (showFadeTime > 0) {
						webView.setAlpha(0);
						webView.animate().alpha(1).setDuration( showFadeTime );
					}
					else
						webView.setAlpha(1);
				}
			}
		});
	}
	
	public void showKeyboard()
	{
		// Runs on the calling thread instead of being posted to the UI thread.
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(webView, 0);
	}

	public void hide( final long fadeDuration )
	{
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// With a fade, removal waits 20 ms past the fade length so it lands after the
				// animation ends. Alpha stays 0 until the next show().
				if (fadeDuration > 0)
				{
					webView.animate().alpha(0).setDuration( fadeDuration );
					webView.postDelayed( new Runnable() {
						@Override
						public void run()
						{
							m_webLayout.removeView( webView );
						}
					}, fadeDuration+20  );
				}
				else
				{
					m_webLayout.removeView(webView);
				}
			}
		});
	}
	
	/**
	 * Shown means visible and attached: show() adds the view and hide() removes it.
	 */
	public boolean isShown()
	{
		int visiblity = webView.getVisibility();
		// A WebView removed by hide() still reports VISIBLE, so the parent check is what tells
		// shown from hidden.
		return visiblity == View.VISIBLE && webView.getParent() != null;
	}
	
}
