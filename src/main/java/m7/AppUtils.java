/*
 * Wraps one private SharedPreferences file, named after the package, together with dialogs and
 * outgoing intents around a single Context. init() increments a start counter that canShowAds()
 * reads, so init must run once per start before the ad check. String preferences read as empty
 * when unset. Dialogs are posted to the main looper, so they work when called from another thread.
 * The link, store and share methods call startActivity directly.
 */
package m7;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import st.xpairssignals.R;

/** Preferences, dialogs, links and the ad-gating rule shared by the page and its JavaScript bridge */
public class AppUtils {

	private static final String STARTS = "app_starts";

	private Context context;
	private SharedPreferences prefs;

	public AppUtils(Context context) {
		this.context = context;
		// Every value lives in this one store, so the start counter and the bridge's string
		// preferences share a file.
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	// Counts the starts of the page
	public void init() {
		// Read, add one, write back: the first call stores 1, the second 2.
		prefs.edit().putInt(STARTS, prefs.getInt(STARTS, 0) + 1).apply();
	}

	// No ads on the first start
	public boolean canShowAds() {
		// Counter 1 after the first init gives false, and 2 gives true. If init was never called,
		// the counter stays 0 and this is false.
		return prefs.getInt(STARTS, 0) > 1;
	}

	public void setPref(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String getPref(String key) {
		// A key never set reads as the empty string, not null.
		return prefs.getString(key, "");
	}

	// Dialogs need the main thread; bridge calls come on another
	public void showMessage(final String title, final String message) {
		// The posted task only runs when the main looper reaches it, so the dialog appears after
		// the current main-thread work.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public void openLink(String url, String title) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The chooser lets the user pick the app and shows the title at its head.
		context.startActivity(Intent.createChooser(intent, title));
	}

	public void openPlayStore() {
		// The store app's market: link is tried first. If no activity takes it, the same package's
		// web store page is opened instead.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink())));
		}
	}

	public void shareApp() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The shared text is the app name, a space, then the web store link.
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " " + storeLink());
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share)));
	}

	private String storeLink() {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}
}
