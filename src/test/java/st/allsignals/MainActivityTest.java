/*
 * Robolectric tests that drive MainActivity through its WebView, the JavaScript bridge object
 * registered on it, and its options menu. start() builds a fully set-up activity and pulls the
 * bridge out of the WebView's shadow, so bridge calls reach the same object the page would. Work
 * posted to the main looper is run by idle() before dialogs, toasts or reloads are checked.
 * Billing, ads and messaging come from the stubs folder, so the tests check what the app does with
 * their fixed answers.
 */
package st.allsignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import m7.BillingManager;
import st.xpairssignals.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The page expected at start and after a refresh; tests compare it with the WebView's last
	 * loaded URL.
	 */
	static final String PAGE = "https://app.example/ringsignal/indicator_n/?v=46";
	static final String NEXT = "https://app.example/next";
	/**
	 * The web store link for the app's package, in the form AppUtils.storeLink builds.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=st.xpairssignals";

	MainActivity activity;
	WebView webView;
	MainFragment.JsBridge bridge;

	void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView);
		// JSInterface is the name the bridge is registered under; the cast fails if another object
		// is registered there.
		bridge = (MainFragment.JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
	}

	void idle(long millis) {
		// Advances the main looper's clock by the given time and runs every task due by then;
		// idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Checks that the intent is a chooser, then unwraps the intent it carries in EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	AlertDialog dialog() {
		// AppUtils.showMessage posts its dialog through a main-looper handler, so the looper is
		// idled before the latest dialog is read.
		idle(0);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void startLoadsPageWithBridgeAndMenu() {
		start();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// The app id is the application package, which differs from the Java package of these
		// classes.
		assertEquals("st.xpairssignals", bridge.get_app_id());
		// The topics set records every subscribeToTopic call.
		assertTrue(FirebaseMessaging.getInstance().topics.contains("xpairssignals"));
		// The menu must already be inflated, with six items.
		assertEquals(6, shadowOf(activity).getOptionsMenu().size());
	}

	@Test
	public void noNetworkShowsNoNetViewUntilRefreshed() {
		ConnectivityManager cm = connectivity();
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network reads as offline. The real info is kept so it can be restored
		// later.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_net).getVisibility());
		// No loaded URL proves the page was never requested while offline.
		assertNull(shadowOf(webView).getLastLoadedUrl());

		shadowOf(cm).setActiveNetworkInfo(info);
		// The refresh button checks the network again and loads the page once it is back.
		activity.findViewById(R.id.refresh).performClick();
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void loadErrorWithoutNetworkShowsIt() {
		start();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		// A dynamic proxy answers every WebResourceRequest method with false, so only its boolean
		// methods can be called safely by the handler.
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
		shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
			public int getErrorCode() { return -2; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		});
		// Runs any main-looper work the error handler posted before the views are checked. The
		// expected text is the description prefixed with Error.
		idle(0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_net).getVisibility());
		assertEquals("Error: net::ERR_NAME_NOT_RESOLVED",
				((TextView) activity.findViewById(R.id.page_error)).getText().toString());
	}

	@Test
	public void webRefreshFromBridgeThreadReloadsWithProgress() throws Exception {
		start();
		// One second of idling runs the start-up tasks due by then, before the refresh is
		// triggered.
		idle(1000);
		// web_refresh is called from a separate thread, as bridge calls arrive off the main
		// thread. join waits for it, then idle(0) runs what it posted.
		Thread bridgeThread = new Thread(bridge::web_refresh);
		bridgeThread.start();
		bridgeThread.join();
		idle(0);
		// Exactly one reload and a spinning SwipeRefreshLayout show that the call reached the
		// WebView on the main thread.
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.pullToRefresh)).isRefreshing());
	}

	@Test
	public void backGoesBackThenSecondBackWithinTwoSecondsExits() {
		start();
		// With history, a press goes back in the WebView and shows the exit hint toast.
		shadowOf(webView).setCanGoBack(true);
		activity.onBackPressed();
		idle(300);
		assertEquals("Click again to exit", ShadowToast.getTextOfLatestToast());
		// 2.3 s after the first press the window has passed, so the next press counts as a first
		// press again: it goes back a second time and does not finish.
		idle(2000);
		activity.onBackPressed();
		assertEquals(2, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// This press comes right after the previous one, inside two seconds, so the activity
		// finishes even though the WebView can still go back.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWithoutHistoryExits() {
		start();
		// With no WebView history, a single press finishes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// after a rotation, back finishes the new activity
		activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		// The rebuilt activity finds the restored fragment by its container id, so the press still
		// reaches it.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showMessageOpensDialog() {
		start();
		// The dialog is posted, not shown at once; dialog() idles before reading it.
		bridge.show_message("Title", "Body");
		AlertDialog dialog = dialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Body", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void openLinkUsesChooser() {
		start();
		bridge.open_link("https://app.example/x", "Open with");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser carries the title argument, and the wrapped intent carries the URL.
		assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("https://app.example/x", chosen(chooser).getDataString());
	}

	@Test
	public void prefsKeepValues() {
		start();
		// An unset key reads as the empty string, not null.
		assertEquals("", bridge.get_value_pref("k"));
		bridge.set_value_pref("k", "v");
		assertEquals("v", bridge.get_value_pref("k"));
	}

	@Test
	public void favouritesAddListAndRemove() {
		start();
		assertFalse(bridge.is_add_in_fav(3));
		bridge.add_fav_list(3, "EURUSD");
		bridge.add_fav_list(7, "GBPUSD");
		assertTrue(bridge.is_add_in_fav(3));
		String all = bridge.get_fav_list();
		// Ids come back comma-joined. Either order passes, so the order the ids are kept in is
		// left open.
		assertTrue(all.equals("3,7") || all.equals("7,3"));
		bridge.remove_fav_list(3, "EURUSD");
		assertEquals("7", bridge.get_fav_list());
	}

	@Test
	public void firstStartHasNoAdsAndShowAdLoadsAtOnce() {
		start();
		// On the first start the counter is 1, so canShowAds is false and no ad-loaded JavaScript
		// is evaluated.
		assertNull(shadowOf(webView).getLastEvaluatedJavascript());
		// With no ad ready, show_ad loads the target at once.
		bridge.show_ad(NEXT);
		assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void laterStartLoadsAdAndShowAdShowsItFirst() {
		start();
		// Preferences persist within a test, so the second start sees the counter at 2. Ads are
		// then allowed, and the page is sent bannerAdloaded();.
		start();
		assertEquals("bannerAdloaded();", shadowOf(webView).getLastEvaluatedJavascript());
		bridge.show_ad(NEXT);
		// With an ad ready, show_ad keeps the current page and shows the ad dialog instead.
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// Closing the ad dialog dismisses the ad; after idling, the pending URL is loaded.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());
		// A show_ad right after the ad navigates at once rather than showing another ad.
		bridge.show_ad("https://app.example/other");
		assertEquals("https://app.example/other", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void paidUserGetsNoAd() throws Exception {
		start();
		start();
		// Reflection reaches the fragment's private billingManager field, because no purchase can
		// complete here to set adsDisabled.
		Field field = MainFragment.class.getDeclaredField("billingManager");
		field.setAccessible(true);
		((BillingManager) field.get(activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content))).adsDisabled = true;
		assertTrue(bridge.isPaidUser());
		// A paid user skips the ad even on a later start, so show_ad navigates at once.
		bridge.show_ad(NEXT);
		assertEquals(NEXT, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void purchaseAnswersUnpaid() {
		start();
		// purchase_app ends in BillingManager.purchase, which only shows a toast.
		bridge.purchase_app(1);
		assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
		assertFalse(bridge.isPaidUser());
		// With no purchase, the order id reads as " || ".
		assertEquals(" || ", bridge.paid_orderId());
		ShadowToast.reset();
		// The remove-ads menu item takes the same purchase path. Resetting the toasts first proves
		// the toast checked here is a new one.
		shadowOf(activity).clickMenuItem(R.id.action_removeads);
		assertEquals("Purchases are not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playStoreOpensMarketOrElseWebPage() {
		start();
		// Robolectric records started intents without resolving them by default, so the market:
		// link is recorded as is.
		shadowOf(activity).clickMenuItem(R.id.action_rate);
		assertEquals("market://details?id=st.xpairssignals",
				shadowOf(activity).getNextStartedActivity().getDataString());
		// no app takes market: links, only a browser takes the web page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity throw ActivityNotFoundException for intents
		// nothing resolves. That drives openPlayStore into its web-page fallback, the only intent
		// registered.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		shadowOf(activity.getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
		bridge.open_app_in_play();
		assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuOpensContactPrivacyShareAndInfo() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_contact);
		// The Contact menu item starts the Contact activity explicitly.
		assertEquals(Contact.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.action_privacy);
		// The privacy page opens inside the WebView, not in a browser.
		assertEquals("https://app.example/ringsignal/privacy.php", shadowOf(webView).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent share = chosen(shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// All Signals is the app_name string; the text is the name, a space and the store link.
		assertEquals("All Signals " + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.action_info);
		AlertDialog dialog = dialog();
		assertEquals("Disclaimer", shadowOf(dialog).getTitle().toString());
		// The info item shows the disclaimer string in a dialog titled Disclaimer.
		assertEquals(activity.getString(R.string.disclaimer), shadowOf(dialog).getMessage().toString());
	}
}
