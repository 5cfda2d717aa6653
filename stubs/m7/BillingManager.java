// Stand-in for Play billing, which can't be reached here: the user stays unpaid.
package m7;

import android.app.Activity;
import android.widget.Toast;

public class BillingManager {

	public boolean adsDisabled = false;

	private Activity activity;

	public BillingManager(Activity activity) {
		this.activity = activity;
	}

	// No purchase can complete: say so
	public void purchase() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, "Purchases are not available", Toast.LENGTH_LONG).show();
			}
		});
	}
}
