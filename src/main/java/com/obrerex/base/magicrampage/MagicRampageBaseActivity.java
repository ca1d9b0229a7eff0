/*
 * Adds immersive full-screen handling, analytics session tracking, script-exception reporting and
 * one native command to the engine activity. The immersive choice is kept in SharedPreferences but
 * read only once, in onCreate, into a static flag. That flag, not the current preference, drives
 * navigation-bar dimming, focus handling and system-UI visibility handling, so a change made
 * through the command takes effect only on the next creation. onStart registers the command
 * listeners, including this activity. onStop ends the analytics session and drains the script
 * exception log from shared data.
 */
package com.obrerex.base.magicrampage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;

import net.asantee.ethanon.EthanonActivity;
import net.asantee.gs2d.ExceptionLogger;
import net.asantee.gs2d.GS2DActivity;
import net.asantee.gs2d.GS2DJNI;
import net.asantee.gs2d.io.NativeCommandListener;

public class MagicRampageBaseActivity extends EthanonActivity implements NativeCommandListener{
	
	public static final String ARG_REQUEST_FAILED = "failed";
	public static final String ARG_REQUEST_SUCCESS = "success";
	public static final String ARG_REQUEST_WAITING = "waiting";
	
	public static final String CD_TRANSACTION_STATUS_PREFIX = "com.obrerex.transactionstatus.";
	public static final String CD_TRANSACTION_MESSAGE_PREFIX = "com.obrerex.transactionmessage.";

	private EventCommandListener eventCommandListener;
	private static final String SCRIPT_EXCEPTION_LOG_SHARED_DATA_KEY = "com.obrerex.scriptExceptions";
	
	private static final String IMMERSIVE_TOGGLE_SHARED_PREF = "com.obrerex.magicrampage.system.immersive";
	private String newsletterUrl;
	protected NewsletterDownloader newsletterDownloader;
	
	/**
	 * Static so wasImmersiveModeEnabledOnCreate needs no instance; it is set only in onCreate on
	 * API 19 and up, and otherwise stays false.
	 */
	private static boolean immersiveModeEnabledOnCreate = false;
	
	public MagicRampageBaseActivity(String expansionFilePathSDKey, ExceptionLogger exceptionLogger, String newsletterUrl) {
		super(expansionFilePathSDKey, exceptionLogger);
		this.newsletterUrl = newsletterUrl;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The immersive flags need KitKat, so on older devices nothing is published and the flag
		// stays false. All of this runs before super.onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			immersiveModeEnabledOnCreate = isImmersiveModeEnabled();
			GS2DJNI.setSharedData("com.obrerex.magicrampage.system.immersiveAvailable", "true");
			if (wasImmersiveModeEnabledOnCreate()) {
				setVisibilityChangeListener();
			}
		}		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		setFixedFrameRate(0);
		super.onStart();		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// The downloader's constructor starts its download thread, so every onStart begins a new
		// download.
		newsletterDownloader = new NewsletterDownloader(newsletterUrl);		
		eventCommandListener = new EventCommandListener();
		insertCommandListener(eventCommandListener);
		insertCommandListener(this);
		insertCommandListener(new ExternalLinkCommandListener(this));
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setVisibilityChangeListener() {
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener(this));
	}
	
	private static void setImmersiveModeFlag(boolean v) {
		GS2DJNI.setSharedData("com.obrerex.magicrampage.system.immersive", v ? "true" : "false");
	}

    @Override
    public void dimNavigationBar() {
    	// When immersive mode was on at creation, setImmersiveMode hides the bars instead, so the
    	// base class's dimming is skipped.
    	if (wasImmersiveModeEnabledOnCreate()) return;
    	super.dimNavigationBar();
    }
	
	private void setImmersiveModeEnabled(boolean enabled) {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);  
		// commit() writes synchronously. The value is stored as the string "true" or "false" to
		// match the string compare in isImmersiveModeEnabled.
		prefs.edit().putString(IMMERSIVE_TOGGLE_SHARED_PREF, enabled ? "true" : "false").commit(); 
	}
	
	public static boolean wasImmersiveModeEnabledOnCreate() {
		return immersiveModeEnabledOnCreate;
	}
	
	private boolean isImmersiveModeEnabled() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);  
		// A missing key yields "", which is not "true", so immersive mode is off until it is
		// enabled.
		return prefs.getString(IMMERSIVE_TOGGLE_SHARED_PREF, "").equals("true");
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setImmersiveMode() {
		if (wasImmersiveModeEnabledOnCreate()) {
			setImmersiveModeFlag(true);
			// Sticky immersive mode hides the status and navigation bars. The layout flags lay
			// content out as if the bars were hidden, so it does not resize when they briefly
			// reappear.
			getWindow().getDecorView().setSystemUiVisibility(
					  View.SYSTEM_UI_FLAG_FULLSCREEN | 
					  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					  );
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
		// Reapplied on every focus gain, since the system can clear these UI flags while the
		// window is unfocused.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
	        setImmersiveMode();
	    }	
	}
	
	/**
	 * Logs exceptions reported by AngelScript and clears the report.
	 */
	private void verifyScriptExceptionLog() {
		final String scriptLogException = GS2DJNI.getSharedData(SCRIPT_EXCEPTION_LOG_SHARED_DATA_KEY);
		GS2DJNI.setSharedData(SCRIPT_EXCEPTION_LOG_SHARED_DATA_KEY, "");
		// The log is read and then cleared, so each report is logged only once; an empty value
		// means there was nothing to report.
		if (!scriptLogException.equals("")) {
			GS2DActivity.logException(new RuntimeException("AngelScript exception found:\n"+scriptLogException));
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class OnSystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {		
		private MagicRampageBaseActivity activity;
		
		public OnSystemUiVisibilityChangeListener(MagicRampageBaseActivity activity) {
			this.activity = activity;
		}

	    @Override
	    public void onSystemUiVisibilityChange(int visibility) {
	    	// A cleared fullscreen bit means the bars became visible, so they are hidden again.
	    	// setImmersiveMode still checks the creation-time flag.
	    	if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
	        	activity.setImmersiveMode();        	
	        }	    	
	    }
	}

	@Override
	protected void onStop(){ 
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Runs on every stop, after the analytics session ends.
		verifyScriptExceptionLog();
	}

	@Override
	public boolean execute(String command, String[] params) {
		// The script sets the request key beforehand, and only "true" enables immersive mode. Any
		// other command returns false, meaning it was not handled here.
		if (command.equals("toggle_emissive")) {
			setImmersiveModeEnabled(GS2DJNI.getSharedData("com.obrerex.magicrampage.system.immersiveRequest").equals("true"));
			toast(getString(R.string.immersive_toggle_message), this);
			return true;
		}		
		return false;
	}
}
