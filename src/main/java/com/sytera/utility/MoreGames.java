package com.sytera.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MoreGames
{
	public static void openStore(Activity activity, String packageId)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
	}
}
