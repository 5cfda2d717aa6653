// Stand-in for the ad network's interstitial ads, which can't be reached here:
// an ad "loads" at once and shows as a plain placeholder dialog that the user closes.
package n7;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class InterstitialManager {

	public interface InterstitialListener {
		void onAdLoaded(String publisherId);
		void onAdEvent(String name, String message);
		void onAdDismissed();
	}

	private Activity activity;
	private InterstitialListener listener;
	private boolean ready = false;

	public InterstitialManager(Context context, Activity activity, View rootView, boolean adsEnabled) {
		this.activity = activity;
	}

	public void setListener(InterstitialListener listener) {
		this.listener = listener;
	}

	public void loadAd(boolean a, boolean b) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ready = true;
				listener.onAdLoaded("stand-in");
			}
		});
	}

	public boolean isAdReady() {
		return ready;
	}

	public void showAd() {
		ready = false;
		new AlertDialog.Builder(activity).setTitle("Ad").setMessage("Placeholder ad")
				.setCancelable(false)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onAdEvent("closed", "placeholder ad closed");
						listener.onAdDismissed();
						loadAd(true, true);
					}
				}).show();
	}
}
