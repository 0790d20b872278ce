/*
 * Hosts a Hangman game that runs as a web page inside a full-screen WebView, and links that page
 * to native features. Java drives the page by loading "javascript:" URLs that call page functions
 * such as changerezges, setStyle, orientationChange, set_app_page and onBackKeyDown. The page
 * calls back through JSInterface to vibrate, close the app, report its current page or request an
 * ad. Two settings, silentMode and Interstitial, live in a private SharedPreferences file. They
 * are read into static fields at creation and written back when menu items change them. The
 * Interstitial flag chooses between a full-screen interstitial ad and a banner AdView below the
 * game.
 */
package hu.fenraro.Hangman;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class HangmanActivity extends Activity {
	
	public WebView appView;
	/**
	 * Last page name reported by the page through appPage, and echoed back by set_app_page. It
	 * stays null until the page reports, and string concatenation then sends the text null.
	 */
	public String app_page;
	
	public static final String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Checked state of the vibrate menu item, mirrored in the "silentMode" preference and passed
	 * to the page's changerezges.
	 */
	public static boolean silent = false;
	/**
	 * Static and false until readPref runs in onCreate, which loads it with a default of true.
	 */
	public static boolean Interstitial;
	
	public JavaScriptInterface JSInterface;
	
	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	private AdRequest adRequest;
	private InterstitialAd interstitialAd;
	public AdView adView;
	
    /** Called when the activity is first created. */

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        // FORCE_NOT_FULLSCREEN is in the mask but not in the flags, so this call sets full screen
        // and clears that flag.
        this.getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        );
        
        appView = findViewById(R.id.webView);
        appView.getSettings().setJavaScriptEnabled(true);
        appView.getSettings().setDomStorageEnabled(true);
        
        JSInterface = new JavaScriptInterface(this);                
        appView.addJavascriptInterface(JSInterface, "JSInterface");              
                
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {        	
        	appView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
                
        // The activity itself is exposed under two names, so the page can reach its annotated
        // loadAd method through either one.
        appView.addJavascriptInterface(this, "backButtonHandler");
        appView.addJavascriptInterface(this, "closeApp");
        
        appView.loadUrl("file:///android_asset/www/index.html");
        
        SharedPreferences PrefSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        silent = PrefSettings.getBoolean("silentMode", false);
        
        appView.setBackgroundColor(Color.TRANSPARENT);
        
        // loadUrl loads the page asynchronously. The delay gives index.html time to define
        // changerezges before the saved vibrate state is pushed to it.
        mHandler.postDelayed(new Runnable() {
        public void run() {
        	setrezges();
        	}
        }, 6000L);
        
        
        // AD init
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Must run before the check below. On first launch no key is stored, so Interstitial
        // becomes true and no banner is loaded automatically after 5 seconds.
        readPref();
        
        if(!Interstitial) {
        	mHandler.postDelayed(new Runnable() {
                public void run() {
                	loadAd();            	
                	}
                }, 5000L);
        }
        
    }
    
    public void setrezges() {
    	// The boolean is appended as text, for example javascript:changerezges(true);.
    	appView.loadUrl("javascript:changerezges(" + silent + ");");
    }
    
    @JavascriptInterface
    public void loadAd() {
    	if(Interstitial) {
    		
    		openInterstitial();
    		
    	} else {
    		
    		openNormalAd();
    		
    	}
    }
    
    /**
     * Each call replaces the listener and builds a fresh request. The ad is shown from onAdLoaded,
     * and isLoaded guards show(). The page is asked to re-lay itself out 320 ms later because the
     * banner was just hidden.
     */
    public void openInterstitial() {
		adView.setVisibility(View.GONE);
		appView.loadUrl("javascript:setTimeout(set_layout, 320);");
		
		interstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);
	}
    
    public void openNormalAd() {    
		// getActiveNetworkInfo returns null when there is no network, so both checks are needed
		// before loading the banner.
		ConnectivityManager conMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		
		if (activeNetwork != null && activeNetwork.isConnected()) {
			adRequest = new AdRequest.Builder().build();
      	
    	    adView.loadAd(adRequest);
    	    
    	    appView.loadUrl("javascript:setTimeout(set_layout, 320);");
    	    
        	adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);   
        }
	}
    
    // Handle the back button
    
	@Override
	public void onBackPressed() {
        // super is not called, so Back never finishes the activity here. The page's onBackKeyDown
        // decides, and it can close the app through JSInterface.closeApp.
        backButtonHandler();
        return;
    }
	
	private void backButtonHandler() {        
        appView.loadUrl("javascript:onBackKeyDown();");
    }
	
	// JS
       
    public class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        //  noinspection unused
        @JavascriptInterface
        public void closeApp() {
        	HangmanActivity.this.finish();
        } 

        @JavascriptInterface
        public void vibrate(int hossz) {            
            Vibrator v = (Vibrator) HangmanActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
            // hossz is a duration in milliseconds, widened to the long that Vibrator.vibrate
            // takes.
            v.vibrate(hossz);
        }
        
        @JavascriptInterface
        public void appPage(String _page) {
        	app_page = _page;        	               
        }
        
        @JavascriptInterface
        public void domyAd() {            
        	ConnectivityManager conMgr = (ConnectivityManager)HangmanActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    		
    		if (activeNetwork != null && activeNetwork.isConnected()) {
    			if(Interstitial) {
            		
            		HangmanActivity.this.runOnUiThread(new Runnable() {
            			  
            			@Override
            			public void run() {
            				openInterstitial();
            			}
            				    
    		    	});
            	}
            }
        }
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape and portrait are forwarded, as 'lsc' or 'prt'. Any other orientation
		// value sends nothing to the page.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	       appView.loadUrl("javascript:orientationChange('lsc');");	                   	                      	 
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	appView.loadUrl("javascript:orientationChange('prt');");                   	 
            	               	                      	 
        }
	}
		
	// menu
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Creating the Menu
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    
	    // Checks the ad-type item that matches the mode readPref loaded in onCreate.
	    if(Interstitial) {
	    	menu.findItem(R.id.hirdetestipusinterstitial).setChecked(true);
	    } else {
	    	menu.findItem(R.id.hirdetestipusbanner).setChecked(true);
	    }
	     
	    return true;  
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	   super.onPrepareOptionsMenu(menu);
	   // Runs each time the menu opens, so the vibrate checkbox always reflects the current static
	   // value.
	   menu.findItem(R.id.vibrate).setChecked(silent);
	    	    
	   return true;
	}
	
	
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Runs before every menu action, including help, ahead of the switch.
		appView.loadUrl("javascript:return_page()");
		
        switch(item.getItemId()) {
        case R.id.hirdetestipusbanner:
        	item.setChecked(true);	        
        	Interstitial = false;
        	setPref();
        	Toast.makeText(this, "banner below the game", Toast.LENGTH_SHORT).show();
        	openNormalAd();
        	set_app_page();
            return true;
        case R.id.hirdetestipusinterstitial:
        	item.setChecked(true);	       
        	Interstitial = true;
        	setPref();
        	Toast.makeText(this, "interstitial before the game", Toast.LENGTH_SHORT).show();
        	openInterstitial();
        	set_app_page();
            return true;
        case R.id.design1:
        	appView.loadUrl("javascript:setStyle(1)");
        	set_app_page();
        	return true;
        case R.id.design2:
        	appView.loadUrl("javascript:setStyle(2)");
        	set_app_page();
        	return true;
        case R.id.design3:
        	appView.loadUrl("javascript:setStyle(3)");
        	set_app_page();
        	return true;
        case R.id.design4:
        	appView.loadUrl("javascript:setStyle(4)");
        	set_app_page();
        	return true;
        case R.id.design5:
        	appView.loadUrl("javascript:setStyle(5)");
        	set_app_page();
        	return true;
        case R.id.design6:
        	appView.loadUrl("javascript:setStyle(6)");
        	set_app_page();
        	return true;
        case R.id.vibrate:
        	// Menu checkboxes do not toggle themselves, so the state is flipped by hand and then
        	// copied into silent.
        	if(item.isChecked()) {
        		item.setChecked(false);
        	} else {
        		item.setChecked(true);
        	}
        	silent = item.isChecked();
        	SharedPreferences PrefSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	    SharedPreferences.Editor PrefEditor = PrefSettings.edit();
    	    PrefEditor.putBoolean("silentMode", silent);

    	    // Commit the edits!
    	    PrefEditor.commit();
        	// The new state is pushed to the page right after the synchronous commit, so the
        	// stored and displayed values agree.
        	appView.loadUrl("javascript:changerezges(" + silent + ");");
        	String toastmessage;
     	    if (silent) {
     	    	toastmessage = getString(R.string.tt_vibron);
     	    } else {
     	    	toastmessage = getString(R.string.tt_vibroff);
        	}
     	   
     	    Toast.makeText(this, toastmessage, Toast.LENGTH_SHORT).show();
     	    set_app_page();
        	return true;
        // Unlike the other branches, this one does not restore the page with set_app_page.
        case R.id.help:
        	appView.loadUrl("javascript:openHelp()");
        	return true;
        default:
        	// Unhandled items close help, restore the page and fall through to the framework's
        	// handling.
        	appView.loadUrl("javascript:closeHelp()");
        	set_app_page();
            return super.onOptionsItemSelected(item);
        }
       
    }
	
	public void set_app_page() {
		// Wraps the stored name in single quotes. For example, app_page "game" becomes
		// javascript:set_app_page('game');.
		appView.loadUrl("javascript:set_app_page('" + app_page + "');");
	}
	
	
	private void readPref() {
		SharedPreferences PrefSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A missing key marks a first run. The user then gets a hint, and the mode defaults to
		// interstitial.
		boolean bannerselected = PrefSettings.contains("Interstitial");
			
	    if(!bannerselected) {
	    	Toast.makeText(this, "Now you can select the type of banner in the menu!", Toast.LENGTH_SHORT).show();
	    }
	    Interstitial = PrefSettings.getBoolean("Interstitial", true);
	}
	
	private void setPref() {
		SharedPreferences PrefSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor PrefEditor = PrefSettings.edit();
	    PrefEditor.putBoolean("Interstitial", Interstitial);
	    // commit writes synchronously, so the choice is stored before the menu handler goes on to
	    // load an ad.
	    PrefEditor.commit();
	}
}
