/*
 * The overlay is sized from the display's pixel height and starts loading before any prompt is
 * needed. onBackPressed does not call super, so the back key never finishes the activity directly.
 */
package com.sytera.utility;

import android.app.Activity;
import android.os.Bundle;

// The host's part: a game's Activity that creates the overlay, preloads it, and shows the quit prompt on the back key.
public class ExampleActivity extends Activity
{
	AVAppStore appStore;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appStore = new AVAppStore(this, getResources().getDisplayMetrics().heightPixels);
		appStore.LoadCustomAppStore(getPackageName(), false);
	}

	@Override
	public void onBackPressed()
	{
		appStore.ShowBackButtonAppStore(getPackageName(), false);
	}
}
