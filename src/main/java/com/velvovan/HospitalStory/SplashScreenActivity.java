/*
 * Shows a full-screen, keep-screen-on splash layout, passes this activity to GameSetting, then a
 * background thread waits up to five seconds before closing the splash and starting
 * HospitalStoryActivity.
 */
package com.velvovan.HospitalStory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.velvovan.dcgt.GameSetting;

public class SplashScreenActivity extends Activity {

  	// Set the delay time for the splash activity
  	private static final int SPLASH_DELAY = 5000; // 5 seconds
  	protected boolean isLoaded = false;
  	protected boolean isActive = true;

  	
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, or Android throws at runtime.
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.splash);

        GameSetting.setContext(this);
        
    	// Thread for displaying the SplashScreen
    	Thread splashThread = new Thread() {
    		@Override
    		public void run() {
    			try {
    				int waited = 0;
    				// Polls in 100 ms steps, so fifty sleeps reach 5000 and end the wait; clearing
    				// isActive ends it early.
    				while(isActive && (waited < SPLASH_DELAY)) {
    					sleep(100);
    					if(isActive) {
    						waited += 100;
    					}
    				}
    			} catch(InterruptedException e) {
    			// do nothing
    			} finally {
        			// Runs in finally, so the next screen starts even if the sleep is interrupted;
        			// finishing the splash keeps Back from returning to it.
        			finish();
        			
        			Intent i = new Intent();
        			i.setClass(getApplicationContext(), HospitalStoryActivity.class);
        			startActivity(i);
    			}
    			
    		}
    	};
    	splashThread.start();
  	}
}
