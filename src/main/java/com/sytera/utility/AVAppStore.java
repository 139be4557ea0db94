/*
 * Shows a full-screen overlay above the host activity with one of two web pages: a "more games"
 * page, or an exit page with a quit prompt and three buttons. LoadCustomAppStore builds the view
 * tree once on the UI thread and starts both WebViews loading. It also starts a background thread
 * that fetches the package name the exit button opens. Each Show method sets its own flag, loads
 * lazily if needed, then attaches its WebView; the exit page also gets the button bar.
 * HideCustomAppStore detaches whichever page is showing, and every view change is posted to the UI
 * thread.
 */
package com.sytera.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class AVAppStore extends RelativeLayout
{
	private final Activity m_Activity;
	private LinearLayout m_AppStoreLinearLayout;
	private RelativeLayout m_MainLayout;
	/**
	 * Written by the background fetch thread and read on the UI thread by the exit button, hence
	 * volatile. This initial value stays in use until the fetch finishes, and it is also the
	 * fallback the fetch returns on failure.
	 */
	private volatile String latestGamePackage = "com.sytera.angrygranrun";

	private WebView moreGamesStoreView;
	private WebView backButtonStoreView;

	/**
	 * Set on the caller's thread before any UI work runs, so a second call cannot build a second
	 * tree. RecreateCustomAppStore clears it to allow a rebuild.
	 */
	private boolean appStoreLoaded = false;
	/**
	 * This flag and the next are never both set: each Show method returns early if either one is
	 * true.
	 */
	private boolean moreGamesStoreShowing = false;
	private boolean backButtonStoreShowing = false;

	/**
	 * Sizes the button row: each button is 11% of this height.
	 */
	private int m_screenHeight;
	protected LinearLayout baseHold;

	public AVAppStore(Activity activity, int screenHeight)
	{
		super(activity);
		this.m_screenHeight = screenHeight;
		m_Activity = activity;
	}
	
	/**
	 * Builds only on the first call (or after RecreateCustomAppStore). packageId and isAmazon
	 * choose the page URLs and the store variant for the package fetch.
	 */
	@SuppressLint("SetJavaScriptEnabled") public void LoadCustomAppStore(final String packageId, final boolean isAmazon)
	{
		if(!appStoreLoaded)
		{
			Log.w("AVAppStore", "Preloading Custom App Store");
			
			appStoreLoaded = true;
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					
					// m_MainLayout holds the WebView container. This view holds m_MainLayout and,
					// while the exit page shows, baseHold as well.
					m_MainLayout = new RelativeLayout(m_Activity.getApplicationContext());
					m_MainLayout.setLayoutParams(params);
					

					baseHold = new LinearLayout(m_Activity);
					baseHold.setOrientation(LinearLayout.VERTICAL);
					// Aligning to the parent's bottom keeps the prompt and buttons at the foot of
					// this RelativeLayout, drawn over the WebView.
					LayoutParams baseParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					baseParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					baseHold.setLayoutParams(baseParams);
					
					
					TextView q = new TextView(m_Activity);
					q.setText("Are you sure you want to quit?");
					q.setTextColor(m_Activity.getResources().getColor(android.R.color.black));
					q.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					q.setGravity(Gravity.CENTER_HORIZONTAL);
					
					
					baseHold.addView(q);
					
				    LinearLayout exit = new LinearLayout(m_Activity);
					LinearLayout no = new LinearLayout(m_Activity);
					LinearLayout rate = new LinearLayout(m_Activity);
					
					exit.setGravity(Gravity.CENTER);
					no.setGravity(Gravity.CENTER);
					rate.setGravity(Gravity.CENTER);
					
					Resources res = m_Activity.getResources();
				    // getIdentifier resolves the drawables by name at runtime and returns 0 if a
				    // name is absent. setBackgroundResource(0) then leaves the button with no
				    // background.
				    int exitbutton = res.getIdentifier("exitbutton", "drawable", m_Activity.getPackageName());
				    int otherbutton = res.getIdentifier("otherbutton", "drawable", m_Activity.getPackageName());
					
					
					exit.setBackgroundResource(exitbutton);
					no.setBackgroundResource(otherbutton);
					rate.setBackgroundResource(otherbutton);
					
					
					LinearLayout buttonHold = new LinearLayout(m_Activity);
					buttonHold.setLayoutParams(baseParams);
					buttonHold.addView(exit);
					buttonHold.addView(no);
					buttonHold.addView(rate);
					
					baseHold.addView(buttonHold);
					
					// The weight of 1.0 on each button splits the row width evenly three ways. The
					// height is 11% of the screen height, e.g. 1080 gives (int)118.8 = 118 px.
					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(m_screenHeight*0.11f), 1.0f);
					
					exit.setLayoutParams(buttonParams);
					no.setLayoutParams(buttonParams);
					rate.setLayoutParams(buttonParams);
					
					TextView noText = new TextView(m_Activity);
					noText.setText("No");
					noText.setTextColor(m_Activity.getResources().getColor(android.R.color.black));
					
					no.addView(noText);
					
					TextView rateText = new TextView(m_Activity);
					rateText.setText("Rate it");
					rateText.setTextColor(m_Activity.getResources().getColor(android.R.color.black));
					rate.addView(rateText);
					
					TextView exitText = new TextView(m_Activity);
					exitText.setText("Exit & Try our new game!");
					exitText.setTextColor(m_Activity.getResources().getColor(android.R.color.black));
					exit.addView(exitText);
					
					
				    m_AppStoreLinearLayout = new LinearLayout(m_Activity.getApplicationContext());
					m_AppStoreLinearLayout.setLayoutParams(params);

					m_MainLayout.addView(m_AppStoreLinearLayout);
					addView(m_MainLayout);
					m_AppStoreLinearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					// Layers this view over the activity's existing content at full size.
					m_Activity.addContentView(AVAppStore.this, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	 
					moreGamesStoreView = new WebView(m_Activity);
		            moreGamesStoreView.getSettings().setJavaScriptEnabled(true);

					// The path segment picks the amazon or android page, and packageId is passed
					// as the game parameter.
					String urlToLoad = "http://games-studio.example/a/websites/moregames/" + (isAmazon ? "amazon" : "android") + "/store.php?service=box10&game=" + packageId;
		            moreGamesStoreView.loadUrl(urlToLoad);
		            Log.v("AVAppStore", "More Games: " + urlToLoad);
		            
					LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					moreGamesStoreView.setLayoutParams(params1);

					// Created and loaded here but not attached until ShowBackButtonAppStore runs.
					backButtonStoreView = new WebView(m_Activity);
					backButtonStoreView.getSettings().setJavaScriptEnabled(true);
					
					// "No" only dismisses the overlay; the activity keeps running.
					no.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							HideCustomAppStore();
						}
					});
					
					rate.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MoreGames.openStore(m_Activity, m_Activity.getPackageName());
						}
					});
					
					exit.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// latestGamePackage is read at click time, so the fetched name is used
							// if the background thread has finished, otherwise the default. The
							// activity is finished right after the store intent starts.
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + latestGamePackage));
							m_Activity.startActivity(myIntent);
							m_Activity.finish();
						}
					});
					
					urlToLoad = "http://games-studio.example/a/websites/moregames/" + (isAmazon ? "amazon" : "android") + "/exit.php?service=box10&game=" + packageId;
		            backButtonStoreView.loadUrl(urlToLoad);
		            Log.v("AVAppStore", "Exit Page: " + urlToLoad);

					backButtonStoreView.setLayoutParams(params1);
				}

			});
	
			// The network fetch runs on its own thread because Android forbids network I/O on the
			// main thread.
			Runnable r1 = new Runnable() {
				public void run() {
					latestGamePackage = getLatestGamePackageName(isAmazon);
				}
			};
	
			Thread t = new Thread(r1);
			t.start();
		}
	}
	
	public void ShowBackButtonAppStore(final String packageId, final boolean isAmazon)
	{
		// Refuses while either page is showing, so two pages are never stacked in the container.
		if(backButtonStoreShowing || moreGamesStoreShowing)
			return;
		
		backButtonStoreShowing = true;
		
		// If this loads, its UI runnable is either run at once (when called on the UI thread) or
		// queued ahead of the show runnable. Either way the views exist before the show runs.
		if(!appStoreLoaded)
		{
			LoadCustomAppStore(packageId, isAmazon);
		}

		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					ShowCustomAppStoreView(packageId, isAmazon, backButtonStoreView, true);
				}
				catch(Exception e){}
			}
		});
	}

	public void ShowMoreGamesAppStore(final String packageId, final boolean isAmazon)
	{
		if(moreGamesStoreShowing || backButtonStoreShowing)
			return;
		
		moreGamesStoreShowing = true;
		
		if(!appStoreLoaded)
		{
			LoadCustomAppStore(packageId, isAmazon);
		}

		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					ShowCustomAppStoreView(packageId, isAmazon, moreGamesStoreView, false);
				}
				catch(Exception e){}
			}
		});
	}

	/**
	 * Attaches viewToShow to the container and, when showButtons is set, adds baseHold on top of
	 * it. A null container means the tree was torn down, so it is rebuilt instead of shown.
	 */
	void ShowCustomAppStoreView(final String packageId, final boolean isAmazon, final WebView viewToShow, final boolean showButtons)
	{
		
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					if(m_AppStoreLinearLayout != null)
					{
						m_AppStoreLinearLayout.addView(viewToShow);
						if(showButtons)
							addView(baseHold);
					} 
					else 
					{
						RecreateCustomAppStore(packageId, isAmazon);
					}
				}
				catch (Exception e) 
				{
					Log.w("AVAppStore", "Exception observed when trying to show Custom App Store: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}	
	
	public void HideCustomAppStore()
	{	
		if(!moreGamesStoreShowing && !backButtonStoreShowing)
			return;
		
		// Chosen before the flags are cleared. Because the flags are exclusive, the more-games
		// flag alone decides which view to hide.
		final WebView webViewToHide = moreGamesStoreShowing ? moreGamesStoreView : backButtonStoreView; 
		backButtonStoreShowing = false;
		moreGamesStoreShowing = false;
		
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					if(m_AppStoreLinearLayout != null)
					{
						// baseHold has a parent only when the exit page was shown, so it is
						// removed only in that case.
						if(baseHold.getParent()!=null)
							removeView(baseHold);
						
						m_AppStoreLinearLayout.removeView(webViewToHide);
					}
				}
				catch (Exception e) {
					Log.w("AVAppStore", "Exception observed when trying to hide Custom App Store: " + 	e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}
		
	/**
	 * Detaches and drops both containers, then clears appStoreLoaded so that LoadCustomAppStore
	 * builds a fresh tree with new WebViews.
	 */
	private void RecreateCustomAppStore(final String packageId, final boolean isAmazon)
	{
		m_Activity.runOnUiThread(new Runnable() {
			public void run() {
				if(m_AppStoreLinearLayout != null)
				{
					m_AppStoreLinearLayout.removeAllViews();
					m_AppStoreLinearLayout = null;
				}
				if(m_MainLayout != null)
				{
					m_MainLayout.removeAllViews();
					m_MainLayout = null;
				}
				appStoreLoaded = false;
				LoadCustomAppStore(packageId, isAmazon);
			}
		});
	}
	
	// Json loading
	private static String getLatestGamePackageName(boolean isAmazon)
	{
		// Extracts the value by string splitting rather than JSON parsing, taking the first
		// "package" key only. E.g. {"package":"a.b","n":1} splits on package":" into [{",
		// a.b","n":1}], and splitting the second part on a quote gives a.b. A failed request, or a
		// response without that key, returns the default.
		String jsonReqUrl = "http://games-studio.example/a/websites/moregames/" + (isAmazon ? "amazon" : "android") + "/json.php?service=box10";
		String response = null;
		
		try {response = getUrlText(jsonReqUrl);} catch (Exception e) {e.printStackTrace();}

		if (response != null)
		{
			String[] split = response.split("package\":\"");
			if (split.length > 1)
			{
				split = split[1].split("\"");
				if (split.length > 0)
					return split[0];
			}
		}

		return "com.sytera.angrygranrun";
	}

	/**
	 * Reads the whole response line by line and joins the lines without newlines. The reader is
	 * closed in the finally block, and any I/O error propagates to the caller, which falls back to
	 * the default package.
	 */
	private static String getUrlText(String url) throws Exception
	{
		URL website = new URL(url);
		URLConnection connection = website.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuilder response = new StringBuilder();
		String inputLine;
		try
		{
			while ((inputLine = in.readLine()) != null)
				response.append(inputLine);
		}
		finally
		{
			in.close();
		}
		return response.toString();
	}


}
