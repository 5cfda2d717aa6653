/*
 * Hosts a WebView that loads a remote signals page and gives that page a JavaScript bridge for
 * preferences, favorites, links, purchases and interstitial ads. onCreateView inflates the layout
 * and builds AppUtils, then onViewCreated creates the billing manager, wires pull-to-refresh and
 * the retry button, and calls loadMainContent, which either loads the page or shows the no-network
 * layout. MainWebViewClient callbacks switch the progress indicators and the web/no-network
 * visibility. When the page calls show_ad, the URL is kept in pendingUrl and loaded either at once
 * or after the interstitial is dismissed. Contexts come from resolveContexts, which falls back to
 * references given to attach, and hostActivity is static, so every instance shares it.
 */
package st.allsignals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;

import m7.AppUtils;
import m7.BillingManager;
import n7.InterstitialManager;
import st.xpairssignals.R;

public class MainFragment extends Fragment{
	
	/**
	 * Loaded by the privacy menu item into the same WebView, replacing the current page.
	 */
	private String privacyUrl = "https://app.example/ringsignal/privacy.php";
	
	private WebView webView;

	/**
	 * Assigned in onCreateView; loadMainContent and showLoadError look up views in it, so they
	 * must run after that.
	 */
	View rootView;
	// make sure we get the right contexts
	public static Activity hostActivity;
	/**
	 * Used for preferences, the connectivity check and the bridge; filled by resolveContexts, with
	 * fallbackContext as the last resort.
	 */
	private Context context;
	/**
	 * Set only through attach and used by resolveContexts when the fragment's own activity cannot
	 * be obtained.
	 */
	private Activity activity;
	private Context fallbackContext;

	// keep a reference to any pending status callback
	private StatusListener readyListener;

	/**
	 * Created in onViewCreated; its adsDisabled flag decides whether ads are initialized and
	 * shown, and is what isPaidUser reports to the page.
	 */
	private BillingManager billingManager;


	/** Set once the main page was loaded with a network connection */
	private boolean connected = false; 

	// Remember if an ad is enabled																	
	private boolean adsEnabled = false;

	/**
	 * Assigned in onViewCreated; showProgress and stopRefreshing dereference it, so they assume
	 * the view exists.
	 */
	SwipeRefreshLayout refreshLayout;
	ProgressBar progressBar;
	AppUtils utils;

	// exit flag
	boolean exitPending = false;

	/**
	 * Assigned together with webView in loadMainContent, which is why showNoNetwork and
	 * showWebView touch it only when webView is non-null.
	 */
	private LinearLayout noNetLayout;

	private InterstitialManager interstitialManager;
	/**
	 * Becomes true once the interstitial manager reports a loaded ad; every later page finish
	 * resends the notice, so pages loaded afterwards also learn of it.
	 */
	private boolean bannerLoaded = false;

	private String pendingUrl;

	/**
	 * Called both when the ad loads and when a page finishes, so the page's bannerAdloaded() runs
	 * whichever of the two happens last.
	 */
	private void notifyBannerLoaded() {
		if (bannerLoaded) {
			webView.evaluateJavascript("bannerAdloaded();",null);
		}

	}

	/** Bridge object to enable javascript commands */
	public class JsBridge {

		AppUtils utils;
		
		Context context;

		/**
		 * Registered under the name "JSInterface"; its methods are called from the page, off the
		 * UI thread.
		 */
		JsBridge(Context context){
			this.context = context;
			utils = new AppUtils(context);
		}
		
		@JavascriptInterface
		public void web_refresh(){
			// Posted to the main-thread handler because reloading the WebView must happen on the
			// UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					MainFragment.this.reloadPage();
				}
			});
		}

		@JavascriptInterface
		public void show_message(String title, String message) {
			utils.showMessage(title, message);
		}

		@JavascriptInterface
		public void open_link(String url, String title) {
			utils.openLink(url, title);
		}

		@JavascriptInterface
		public void set_value_pref(String key, String value){
			utils.setPref(key, value);
		}
        
        @JavascriptInterface
        public String get_value_pref(String key){
            return utils.getPref(key);
        }

		@JavascriptInterface
		public String get_app_id(){
			return this.context.getPackageName();
		}

		@JavascriptInterface
		public void show_ad(String url) {
			// showInterstitialAd shows an ad only when the counter exceeds 4 and then resets it to
			// 0; starting at 5, the first call shows one (counter 6) and after that every fifth
			// call does (0 to 5).
			adCounter++;
			// Stored before the ad decision because both outcomes eventually load this URL.
			pendingUrl = url;
			showInterstitialAd();
		}
		
		@JavascriptInterface
		public void open_app_in_play() {
			utils.openPlayStore();
		}

		@JavascriptInterface
		public void add_fav_list(int id, String signal_string){
			// Favorites live in the "list_save" file under "list_" plus the id; adding the same id
			// again overwrites the stored string.
			SharedPreferences jpref = context.
					getSharedPreferences("list_save", Context.MODE_PRIVATE);
			SharedPreferences.Editor jedit = jpref.edit();
			jedit.putString("list_" + id,signal_string);
			jedit.apply();
		}

		@JavascriptInterface
		public String get_fav_list(){
			// Returns the favorite ids separated by commas, with no prefix.
			return joinFavorites("");
		}

		@JavascriptInterface
		public boolean is_add_in_fav(int id){
			SharedPreferences jpref = context.
					getSharedPreferences("list_save", Context.MODE_PRIVATE);
			// An id whose stored string is empty counts as not a favorite.
			return !jpref.getString("list_" + id, "").isEmpty();
		}

		@JavascriptInterface
		public void remove_fav_list(int id, String signal_string){
			SharedPreferences jpref = context.
					getSharedPreferences("list_save", Context.MODE_PRIVATE);
			SharedPreferences.Editor jedit = jpref.edit();
			jedit.remove("list_" + id);
			jedit.apply();
		}

		@JavascriptInterface
		public void purchase_app(int i_id){
			// Starts the same purchase flow as the remove-ads menu item.
			billingManager.purchase();
		}
		
		@JavascriptInterface
		public String paid_orderId(){
			// Returns the stored SKU and order id joined by " || ".
			return utils.getPref("SKU") + " || " + utils.getPref("orderId");
			
		}
		
		@JavascriptInterface
		public boolean isPaidUser(){
			return billingManager.adsDisabled;
		}
	}

	/**
	 * Callback for fragment status changes
	 */
	public interface StatusListener {
		void onStatusChanged(String status);
	}

	/**
	 * To receive "Created", the listener must be set before onViewCreated or within its 1.5 second
	 * retry.
	 */
	public void setReadyListener(StatusListener listener) {
		this.readyListener = listener;
	}

	/**
	 * Collects the ids of all "list_" keys, each preceded by filler; for keys list_3 and list_12
	 * with filler "#" it builds "#3,#12," and returns "#3,#12". The order is whatever getAll
	 * iterates, and no favorites give an empty string.
	 */
	public String joinFavorites(String filler) {
		String all_data = "";
		Map<String, ?> all = context.
				getSharedPreferences("list_save", Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> pair : all.entrySet()) {
			String key = pair.getKey();
			if(key.startsWith("list_")){
				key = key.replace("list_", "");
				all_data += filler + key + ",";
			}
		}
		// The anchored pattern strips only the single trailing comma.
		all_data = all_data.replaceAll(",$", "");
		return all_data;
	}

	public MainFragment() {
		
	}

	/**
	 * Return true if we want handle unwanted backpress
	 */
	public boolean handleBackPress() {

		try {

			// A second back press inside the two-second window exits; the first one, when there is
			// history, only goes back and arms this flag.
			if (this.exitPending) {
				hostActivity.finish();
				return true;
			}
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				exitPending = true;
				if (hostActivity.getApplicationContext() == null) {
					return false;
				}
				// The toast appears 200 ms after going back.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context,
								"Click again to exit", Toast.LENGTH_SHORT).show();
					}
				}, 200);
				// Disarms the exit flag after two seconds, so a later back press goes back again
				// instead of exiting.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			} else {
				hostActivity.finish();
				return true;
			}
		} catch (NullPointerException npe) {
			npe.getStackTrace();
		}

		return true;
	}

	// show when there is no network connection
	public void showNoNetwork() {
		if (webView != null) {
			webView.setVisibility(View.GONE);
			noNetLayout.setVisibility(View.VISIBLE);
		}
		stopRefreshing();
	}


	// remove loading/refreshing Indicator 
	private void stopRefreshing() {
		refreshLayout.setRefreshing(false);
		// The progress bar stays visible 700 ms after the swipe spinner stops.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		}, 700);
	}

	// tracks Ad count
	private int adCounter = 5;

	// Reload current web page
	public void reloadPage(){

		// If the first load ran with a network, the current page is reloaded; otherwise
		// loadMainContent checks the network again, which is how the retry button recovers from an
		// offline start.
		if (webView != null && connected) {
			showProgress();
			webView.reload();
		} else {
			loadMainContent();
		}

	}

	
	
	// Show refreshing and loading indicators
	private void showProgress() {
		refreshLayout.setRefreshing(true);
		progressBar.setVisibility(View.VISIBLE);
	}

	// Show the webview and hide the no network layout
	public void showWebView(){
		if (webView != null) {
			webView.setVisibility(View.VISIBLE);
			noNetLayout.setVisibility(View.GONE);
		}
	}

	// Main webview initialization
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", 
		"AddJavascriptInterface" })
	private void loadWebPage(String url) {

		try{
			// Each call reapplies the client, settings and a new JsBridge before loading; it
			// serves the main page, the privacy page and pendingUrl.
			if(webView != null){
				// The bridge needs a context, so contexts are resolved if this runs before they
				// are set.
				if(context == null){
					resolveContexts();
				}
				webView.setWebViewClient(new MainWebViewClient());
				// Don't block resources loading by webview settings.
				webView.getSettings().setLoadsImagesAutomatically(true); 
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webView.addJavascriptInterface(new JsBridge(context), "JSInterface");
				webView.loadUrl(url);
	
				// Disables copy/paste.		
				webView.setOnLongClickListener(new View.OnLongClickListener() {
					// Consuming the long press keeps the text selection menu from appearing.
					public boolean onLongClick(View v) {
						return true;
					}
				});
				webView.setLongClickable(false);
			}
		} catch (IllegalStateException | NullPointerException 
				| IllegalArgumentException e){
			e.getStackTrace();
		} catch(Exception e){
			e.getStackTrace();
		}
	}

	/** WebViewClient that gives notification when its ready and handle errors */
	private class MainWebViewClient extends WebViewClient {


		/**
		 * Acts only when the device reports no network; errors while a network is present leave
		 * the page as it is.
		 */
		private void showLoadError(WebResourceError error){
			if (!isNetworkAvailable()) {
				showNoNetwork();
				// The error description is read only on API 23 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					TextView error_tv = rootView.findViewById(R.id.page_error);
					error_tv.setText("Error: " + error.getDescription().toString());
				}
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			stopRefreshing();
			notifyBannerLoaded();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Showing the WebView here hides the no-network layout once a retry starts loading.
			showProgress();
			showWebView();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request,
				final WebResourceError error) {

			try{
				// Posted to the UI thread because it changes views.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						showLoadError(error);
					}
				});
			} catch(Exception e){}
			super.onReceivedError(view, request, error);
		}

	}
	
	private void loadMainContent(){
		webView = rootView.findViewById(R.id.webView);
		noNetLayout = rootView.findViewById(R.id.no_net);
		
		// The version query parameter is fixed at 46.
		String mUrl = "https://app.example/ringsignal/indicator_n/?v=" + 46;

		if(isNetworkAvailable()){
			// load webview if network available
			connected = true;
			showWebView();
			loadWebPage(mUrl);
			Log.e("asad", "console isAdsDisabled " + billingManager.adsDisabled);
			// Interstitials are prepared only for users without the ad-free purchase and when
			// AppUtils allows ads; otherwise interstitialManager stays null.
			if(!billingManager.adsDisabled && utils.canShowAds()){
				initInterstitialAds();
			}
		} else{
			showNoNetwork();
		}
	}
	
	private void initInterstitialAds(){
		// requireContext and requireActivity throw if the fragment is not attached.
		interstitialManager = new InterstitialManager(requireContext(), 
				requireActivity(), rootView, adsEnabled);
		interstitialManager.setListener(new InterstitialManager.InterstitialListener() {
			@Override
			public void onAdLoaded(String publisherId) {
				bannerLoaded = true;
				notifyBannerLoaded();
			}
			@Override
			public void onAdEvent(String name, String message) {
			}
			@Override
			public void onAdDismissed() {
				// After the ad closes, the URL the page asked for is loaded.
				loadWebPage(pendingUrl);
			}
		});
		interstitialManager.loadAd(true,true);
	}
	
	private Handler uiHandler;
	private boolean isNetworkAvailable() {

		// Reports true when there is an active network; if the lookup throws, for example with a
		// null context, it assumes a connection so a load is still tried.
		boolean isConnected = true;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) 
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			isConnected = connectivityManager.getActiveNetworkInfo() != null;

		} catch (Exception e) {
			isConnected = true;
		}
		return isConnected;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resolveContexts();
		// The bridge and error callbacks post to this handler, so they depend on this view having
		// been created.
		uiHandler = new Handler(Looper.getMainLooper());
		FirebaseMessaging.getInstance().subscribeToTopic("xpairssignals");
		
		// Uses the static hostActivity that resolveContexts set just above.
		billingManager = new BillingManager(hostActivity);

		// Declare reload listener for pull down gesture
		refreshLayout = view.findViewById(R.id.pullToRefresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MainFragment.this.reloadPage();
			}
		});

		// Declare no_net reload listener 
		TextView refresh = view.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainFragment.this.reloadPage();
			}
		});

		loadMainContent();

		// Sends "Created" at once if a listener is set, or else tries once more after 1.5 seconds;
		// if there is still none, the caught exception means nothing is sent.
		if (readyListener != null) {
			readyListener.onStatusChanged("Created");
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						readyListener.onStatusChanged("Created");
					} catch (NullPointerException | IllegalStateException npe) {
						npe.getStackTrace();
					}
				}
			}, 1500);
		}
		
	}

	public void resolveContexts() {
		try {
			// Replaces a static activity left behind by an earlier instance with this fragment's
			// current one.
			if (hostActivity == null || hostActivity != getActivity()) {
				hostActivity = requireActivity();
			}

			if (context == null) {
				context = requireContext();
			}

		} catch (IllegalStateException | NullPointerException npe) {
			npe.getStackTrace();
		}
		// We are going to try other ways
		try {
			// The second pass uses the nullable getters, which return null instead of throwing.
			if (hostActivity == null) {
				hostActivity = getActivity();
			}
			if (context == null) {
				context = getContext();
			}

		} catch (IllegalStateException | NullPointerException npe) {
			npe.getStackTrace();
		}
		// Try with given instance
		if (hostActivity == null) {
			// Last resort: the references given to attach.
			hostActivity = this.activity;
		}
		if (context == null) {
			context = this.fallbackContext;
		}
	}

	// Attach local context references
	public void attach(Activity act, Context cont, boolean resolve) {
		this.activity = act;
		this.fallbackContext = cont;
		// With resolve false, the references are only stored for a later resolveContexts call.
		if(resolve){
			resolveContexts();
		}
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Contexts are resolved first because AppUtils is built from the context.
		resolveContexts();
		rootView = inflater.inflate(R.layout.main_fragment, container, false);
		
		utils = new AppUtils(context);
		utils.init();
		
		// Declare website loading indicator
		progressBar = rootView.findViewById(R.id.progressBar);
		
		// Enables onCreateOptionsMenu, which inflates the main menu.
		setHasOptionsMenu(true);
		
		return rootView;
	}

	
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	private void showInterstitialAd() {
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		// An interstitial is shown only when the counter allows it, the user has not paid,
		// AppUtils permits ads and an ad is ready.
		if (adCounter > 4 && (!billingManager.adsDisabled) && 
				utils.canShowAds() && interstitialManager.isAdReady()) {
			adCounter = 0;
			interstitialManager.showAd();
		} else {
			// With no ad shown, the requested URL is loaded directly so navigation isn't held up.
			loadWebPage(pendingUrl);
		}
			}
		});
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try{
			int id = item.getItemId();
			switch (id) {
			case R.id.action_rate:
				utils.openPlayStore();
				break;
			case R.id.action_contact:
				Intent intent = new Intent(context, Contact.class);
				startActivity(intent);
				break;
			case R.id.action_privacy:
				loadWebPage(privacyUrl);
				break;
			case R.id.action_removeads:
				billingManager.purchase();
				break;
			case R.id.action_share:
				utils.shareApp();
				break;
			case R.id.action_info:
				String mess = this.getResources().
				getString(R.string.disclaimer);
				utils.showMessage("Disclaimer", mess);
				break;

			default:
				// Unknown items go to the superclass; handled items, and those whose handling
				// threw a caught exception, return true.
				return super.onOptionsItemSelected(item);
			}
		} catch(IllegalStateException | IllegalArgumentException 
				| NullPointerException npe){
			npe.getStackTrace();
		}
		return true;
	}
	
}
