package com.wellera.vehiclescanner.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.wellera.vehiclescanner.database.DBUser;
import com.wellera.vehiclescanner.resources.Contents;
import com.wellera.vehiclescanner.service.SyncHelper;
import com.rapidevac.nfc.R;

import java.util.Locale;

/**
 * Web view that opens browser_url, or the portal home page if none is given. It closes when a page
 * leaves the portal host or its URL contains close=1.
 */
public class Browser extends Activity implements View.OnClickListener {
	
	private static final String HOME_URL = "https://inspectionhub.example/home/";

	// global vars
	private WebView mWebView;
	Button bBack;
	private String browser_url = "";
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.browser);
		context = this;

        // save this activity name
        SharedPreferences app_preferences1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences1.edit();
        editor.putString("cur_activity", "Browser");
        editor.commit();

		DBUser.crash_log_entry(this, "Browser > onCreate()");
		
		// uncaught exception handler variable
        Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
    			DBUser.crash_log_event(context, thread, ex);
        		onPause();
               	finishAndRemoveTask();
            }
        };
         
        // set the default uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(DBUser.crash_handler_chained(_unCaughtExceptionHandler));
		
        // setup the shutdown listener
		registerReceiver(this.shutdown1, new IntentFilter("shutdown"));
				
		// connecting the layout items to the variables, on every start, a recreation too
		{
				
			// configure back navigation button and click listener
			bBack = findViewById(R.id.bBack);
			bBack.setOnClickListener(this);
			
			// retrieve the url to open
			browser_url = getIntent().getStringExtra("browser_url");
			
	        mWebView = findViewById(R.id.browser_webview);
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.getSettings().setLoadsImagesAutomatically(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			if (browser_url == null || browser_url.isEmpty())
				browser_url = HOME_URL;
			mWebView.loadUrl(browser_url);
	        mWebView.setWebViewClient(new WebViewClient() {
	            @Override
	            //Override onPageFinished method
	            public void onPageFinished(WebView view, String url) {

					// if close=1 in the url go back
		        	if (url.indexOf("close=1") > 0) {
						mWebView.stopLoading();
						mWebView.loadUrl("about:blank");
						finish();
		        	}
		        	else {
				        // stay only on the portal; a page may request a scanner reset
		        		if(isPortalUrl(url)) {
		        			// This runs on every finished portal page whose URL has the marker, so
		        			// reloading that page resets again.
		        			if (url.indexOf("Scanner_Needs_Reset=1") > 0) {
	    						SyncHelper sh = new SyncHelper(context);
	    						sh.resetDatabase();    							
		        			}  
		        		}
						else {
							// Any other host ends the screen, including a redirect that passes
							// through a non-portal host.
							mWebView.stopLoading();
							mWebView.loadUrl("about:blank");
							finish();
						}
		        	}
	            }
	        });
	        
			// check that NFC is working
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (mNfcAdapter != null) {
				if (mNfcAdapter.isEnabled()) {
		    		nfc_working = true;
		        }
		    }
			handleIntent(getIntent());
		}
	}
	
	// true when the url's host is the portal host or one of its subdomains
	private boolean isPortalUrl(String url) {
		if (url == null)
			return false;
		String host = Uri.parse(url).getHost();
		String portalHost = Uri.parse(Contents.get_site_path_url(this)).getHost();
		if (host == null || portalHost == null)
			return false;
		host = host.toLowerCase(Locale.ROOT);
		portalHost = portalHost.toLowerCase(Locale.ROOT);
		return host.equals(portalHost) || host.endsWith("." + portalHost);
	}

	@Override
	public void onBackPressed() {
		DBUser.crash_log_entry(this, "Browser > onBackPressed()");
	    // Back walks the page history first; the activity closes only when there is none.
	    if(mWebView.canGoBack()) {
	    	mWebView.goBack();
	    }
	    else {
	    	// Let the system handle the back button
	        super.onBackPressed();
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(shutdown1);
	}

	// closes this activity when a shutdown broadcast arrives
    private final BroadcastReceiver shutdown1 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context1, Intent intent) {
        	finish();
        }
    };
		
	@Override
	public void onClick(View v) {
		DBUser.crash_log_entry(this, "Browser > onClick()");
		finish();
		return;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
    	if(nfc_working) {
	        setupForegroundDispatch(this, mNfcAdapter);
    	}
    	
        // save this activity name
        SharedPreferences app_preferences1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = app_preferences1.edit();
        editor.putString("cur_activity", "Browser");
        editor.commit();

		DBUser.crash_log_entry(this, "Browser > onResume()");

		// check if this user should be logged off			
        DBUser.check_user_activity(this);

	}
	
	@Override
	protected void onPause() {

		super.onPause();

    	// Android requires foreground dispatch to be disabled in onPause, before the activity
    	// leaves the foreground.
    	if(nfc_working) {
        	stopForegroundDispatch(this, mNfcAdapter);
    	}

		DBUser.crash_log_entry(this, "Browser > onPause()");
	}
	
	private NfcAdapter mNfcAdapter;
	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String TAG = "NfcDemo";
	boolean nfc_working = false;
	
	@Override
	protected void onNewIntent(Intent intent) {
		/**
		 * This method gets called, when a new Intent gets associated with the current activity instance.
		 * Instead of creating a new activity, onNewIntent will be called.
		 *
		 * In our case this method gets called, when the user attaches a Tag to the device.
		 */
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			Toast.makeText(this, getString(R.string.return_home_first), Toast.LENGTH_LONG).show();
		}
	}
	

	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, PendingIntent.FLAG_MUTABLE);

		if (adapter == null)
            adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());

		adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
	}
	
	public static void stopForegroundDispatch(final Activity activity, final NfcAdapter adapter) {
		if(adapter != null) {
			adapter.disableForegroundDispatch(activity);
		}
	}

}
