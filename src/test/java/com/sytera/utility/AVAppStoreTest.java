/*
 * Runs AVAppStore under Robolectric, with its HTTP requests routed to a local server through the
 * JVM proxy properties set before each test. The static helpers walk the overlay's view tree:
 * child 0 wraps the container of page WebViews, and child 1 holds the question text and then a row
 * of buttons. The tests cover four cases: showing a store page, the quit prompt's texts and
 * drawables, hiding, and the rate and exit buttons. The exit cases also cover the latest-game
 * lookup and its fallback when the server has been stopped.
 */
package com.sytera.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Set;

import moregames.MoreGamesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVAppStoreTest
{
	static final String PAGES = "http://games-studio.example/a/websites/moregames/";
	static final String PACKAGE = "com.sytera.utility";

	HttpServer server;

	@Before
	public void startServer() throws Exception
	{
		server = MoreGamesServer.start();
		// Requests made through java.net to plain http URLs go to the proxy, so the fixed host in
		// PAGES reaches the local server. The port is read back because the server binds port 0,
		// which picks any free port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	static ViewGroup pages(AVAppStore appStore)
	{
		return (ViewGroup) ((ViewGroup) appStore.getChildAt(0)).getChildAt(0);
	}

	/**
	 * The shadow only records the last loadUrl call, so this checks which page was asked for, not
	 * what was fetched.
	 */
	static String shownUrl(AVAppStore appStore)
	{
		return shadowOf((WebView) pages(appStore).getChildAt(0)).getLastLoadedUrl();
	}

	/**
	 * In the quit prompt, index 0 is the exit button, 1 is "No" and 2 is "Rate it".
	 */
	static ViewGroup button(AVAppStore appStore, int index)
	{
		return (ViewGroup) ((ViewGroup) ((ViewGroup) appStore.getChildAt(1)).getChildAt(1)).getChildAt(index);
	}

	@Test
	public void moreGamesWithoutPreloadShowsTheAmazonPage()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AVAppStore appStore = new AVAppStore(activity, 800);
		appStore.ShowMoreGamesAppStore("com.example.game", true);

		assertSame(activity.findViewById(android.R.id.content), appStore.getParent());
		assertEquals(PAGES + "amazon/store.php?service=box10&game=com.example.game", shownUrl(appStore));

		// Asking for the quit prompt here still leaves one page and no second overlay child, so no
		// prompt panel is added in this state.
		appStore.ShowBackButtonAppStore("com.example.game", true);
		assertEquals(1, pages(appStore).getChildCount());
		assertEquals(1, appStore.getChildCount());
	}

	@Test
	public void backKeyShowsTheQuitPrompt()
	{
		// ExampleActivity preloads in onCreate, and its onBackPressed shows the quit prompt.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		activity.onBackPressed();
		AVAppStore appStore = activity.appStore;

		assertEquals(PAGES + "android/exit.php?service=box10&game=" + PACKAGE, shownUrl(appStore));
		TextView question = (TextView) ((ViewGroup) appStore.getChildAt(1)).getChildAt(0);
		assertEquals("Are you sure you want to quit?", question.getText().toString());
		String[] texts = {"Exit & Try our new game!", "No", "Rate it"};
		String[] art = {"exitbutton", "otherbutton", "otherbutton"};
		for(int i = 0; i < 3; i++)
		{
			assertEquals(texts[i], ((TextView) button(appStore, i).getChildAt(0)).getText().toString());
			int drawable = activity.getResources().getIdentifier(art[i], "drawable", PACKAGE);
			// getIdentifier resolves the drawable name in the package, and the shadow reports
			// which resource id the button background was built from.
			assertEquals(drawable, shadowOf(button(appStore, i).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void noHidesAndMoreGamesShowsAgain()
	{
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		activity.onBackPressed();
		AVAppStore appStore = activity.appStore;
		button(appStore, 1).performClick();
		appStore.HideCustomAppStore();

		// After "No" and the hide call, the page container is empty and only the overlay's first
		// child remains.
		assertEquals(0, pages(appStore).getChildCount());
		assertEquals(1, appStore.getChildCount());
		// Passing false picks the android pages instead of amazon.
		appStore.ShowMoreGamesAppStore(PACKAGE, false);
		assertEquals(PAGES + "android/store.php?service=box10&game=" + PACKAGE, shownUrl(appStore));
	}

	@Test
	public void rateItOpensTheOwnStorePage()
	{
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		activity.onBackPressed();
		button(activity.appStore, 2).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + PACKAGE, started.getDataString());
		// Unlike the exit button, rating leaves the activity running.
		assertFalse(activity.isFinishing());
	}

	static String exitToLatestGame() throws Exception
	{
		// Threads present before the activity exists are noted first. Any new non-daemon thread,
		// such as the preload started in onCreate, is then joined for up to ten seconds each, so
		// its answer is in before exit is clicked.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		for(Thread lookup : Thread.getAllStackTraces().keySet())
			if(!running.contains(lookup) && !lookup.isDaemon())
				lookup.join(10000);
		activity.onBackPressed();
		button(activity.appStore, 0).performClick();

		assertTrue(activity.isFinishing());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void exitOpensTheLatestGameFromTheServer() throws Exception
	{
		// The expected package is whatever the local server returns for the android store.
		assertEquals("market://details?id=com.example.skyhopper", exitToLatestGame());
	}

	@Test
	public void exitWithoutAnAnswerOpensTheDefaultGame() throws Exception
	{
		// With the server stopped, the lookup gets no answer and the exit button falls back to a
		// fixed package.
		server.stop(0);
		assertEquals("market://details?id=com.sytera.angrygranrun", exitToLatestGame());
	}
}
