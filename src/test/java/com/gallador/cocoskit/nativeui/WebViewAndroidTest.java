/*
 * Drives a WebViewAndroid under Robolectric and checks what reaches its WebView: content loading,
 * a show that waits for the page to finish loading, fades, margins, colours, link routing and the
 * back key. Each test starts from a freshly launched game and an initialised page, and the main
 * looper is idled before the WebView's shadow is taken. Effects of page calls only appear once the
 * main looper idles, so the tests idle between acting and asserting. finishLoading plays the
 * chrome client's 100% progress callback, which is what lets a pending show go ahead.
 */
package com.gallador.cocoskit.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class WebViewAndroidTest {
    private WebViewAndroid page;
    private ShadowWebView web;

    /**
     * Runs every task queued on the main looper; assertions made before this would still see the
     * state from before the last page call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the game, initialises a fresh page and lets its queued UI work finish before
     * wrapping its WebView in a shadow for the tests to inspect.
     */
    @Before
    public void createAndInit() {
        Game.launch();
        page = new WebViewAndroid();
        page.init();
        idle();
        web = shadowOf(page.webView);
    }

    /**
     * Reports 100% progress through the page's own chrome client, as a finished load would; a show
     * asked for earlier only attaches the WebView after this.
     */
    private void finishLoading() {
        web.getWebChromeClient().onProgressChanged(page.webView, 100);
    }

    @Test
    public void pageLoadsAndShowsOnceLoaded() {
        // From init on, the page layout hangs off the activity's content view; cleanup detaches it
        // at the end of this test.
        ViewGroup content = page.mActivity.findViewById(android.R.id.content);
        assertSame(content, page.m_webLayout.getParent());

        page.loadHtml("<p>Ahoy #1: 100%</p>");
        idle();
        assertEquals("base64", web.getLastLoadData().encoding); // '#' and '%' reach the page as written
        // Decoding the Base64 data as UTF-8 must give back exactly the HTML string that was passed
        // in.
        assertEquals("<p>Ahoy #1: 100%</p>", new String(Base64.decode(web.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        page.show(0);
        idle();
        assertNull(page.webView.getParent()); // not loaded yet: the show waits

        finishLoading();
        idle();
        // Full progress tells the game once that the page has loaded, and carries out the earlier
        // show(0) by attaching the WebView inside the page layout.
        assertEquals(1, NativeGame.callsTo("webViewHasLoadedCallback").size());
        assertSame(page.m_webLayout, page.webView.getParent());

        page.loadUrl("https://example.com/news");
        page.loadFile("help");
        idle();
        assertEquals("file:///android_asset/help.html", web.getLastLoadedUrl());
        page.loadFile("/data/pages/rules.html");
        idle();
        assertEquals("file:///data/pages/rules.html", web.getLastLoadedUrl());

        // evaluateString returns "" at once, and the script is sent to the WebView as a
        // javascript: URL; the page also exposes an object named injectedObject to scripts.
        assertEquals("", page.evaluateString("score()"));
        idle();
        assertEquals("javascript: score()", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("injectedObject"));

        page.cleanup();
        idle();
        assertNull(page.m_webLayout.getParent());
    }

    @Test
    public void showAndHideFade() {
        // A finished load attaches and shows the WebView even without a show call, so the page is
        // visible by default.
        finishLoading();
        assertSame(page.m_webLayout, page.webView.getParent());
        assertTrue(page.isShown());
        // A hide with no fade detaches the WebView as soon as the looper idles.
        page.hide(0);
        idle();
        assertNull(page.webView.getParent());
        assertFalse(page.isShown());

        page.show(300);
        idle();
        assertSame(page.m_webLayout, page.webView.getParent());
        page.hide(200);
        // 220 ms of looper time covers the 200 ms fade with room to spare; after it the WebView
        // must be detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(220));
        assertNull(page.webView.getParent());

        page.show(0); // back at once, without the faded-out look
        idle();
        assertTrue(page.isShown());
        // Alpha must be fully opaque again after the faded hide.
        assertEquals(1f, page.webView.getAlpha(), 0f);
    }

    @Test
    public void sizeThenOriginSetTheMargins() {
        // The WebView is placed by margins: size 200×100 at origin (10,20) gives left 10, top 20,
        // right = layout width − 210 and bottom = layout height − 120.
        page.setSize(200, 100);
        page.setOrigin(10, 20);
        idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) page.webView.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(page.m_webLayout.getWidth() - 210, params.rightMargin);
        assertEquals(page.m_webLayout.getHeight() - 120, params.bottomMargin);
        // Guards that the layout is wider than the box, so the right margin checked above is a
        // real positive gap.
        assertTrue(page.m_webLayout.getWidth() > 210);
    }

    @Test
    public void colourBounceAndScrollReachTheWebView() {
        // The three values end up as Color.rgb(20, 40, 60); bounce off maps to OVER_SCROLL_NEVER
        // and on to OVER_SCROLL_ALWAYS, and scroll switches the vertical scroll bar.
        page.setBackgroundColour(20, 40, 60);
        page.enableBounce(false);
        page.enableScroll(true);
        idle();
        assertEquals(Color.rgb(20, 40, 60), web.getBackgroundColor());
        assertEquals(View.OVER_SCROLL_NEVER, page.webView.getOverScrollMode());
        assertTrue(page.webView.isVerticalScrollBarEnabled());

        page.enableBounce(true);
        page.enableScroll(false);
        idle();
        assertEquals(View.OVER_SCROLL_ALWAYS, page.webView.getOverScrollMode());
        assertFalse(page.webView.isVerticalScrollBarEnabled());
    }

    @Test
    public void linksOpenOutsideOrAskTheGame() {
        // Web and mailto links are taken from the WebView (true) and handed to an ACTION_VIEW
        // intent carrying the same URI.
        android.webkit.WebViewClient client = web.getWebViewClient();
        for (String link : new String[] {"https://example.com/a", "mailto:crew@example.com"}) {
            assertTrue(client.shouldOverrideUrlLoading(page.webView, link));
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link, opened.getDataString());
        }

        // The game does not take the link (nativeHandleURL answers false), so the page does not load it.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "game://chest/4"));
        // The custom-scheme link reaches the game as the first argument of nativeHandleURL.
        assertEquals("game://chest/4", NativeGame.callsTo("nativeHandleURL").get(0).args[0]);
    }

    @Test
    public void backKeyStepsBackThenGoesToTheGame() {
        // The key listener is read from View's private listener fields, since View offers no
        // getter for it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.getField(page.webView, "mListenerInfo"), "mOnKeyListener");
        // Back with history goes back once and is consumed; without history it is still consumed
        // but goBack is not called again, and other keys such as MENU are not consumed.
        web.setCanGoBack(true);
        assertTrue(keys.onKey(page.webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        assertTrue(keys.onKey(page.webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(keys.onKey(page.webView, KeyEvent.KEYCODE_MENU, back));
    }
}
