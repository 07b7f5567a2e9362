package com.dorrodor.highfi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's broadcast receivers.
 */
public class Receivers {
	/**
	 * A custom tab's "Share This" action sends the page URL as the intent data; it is shared as
	 * plain text.
	 */
	public static class CustomTabsShareReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getDataString();
			if (url == null) {
				return;
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, url);
			Intent chooser = Intent.createChooser(share, context.getString(StringIds.shareTitle));
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
		}
	}
}
