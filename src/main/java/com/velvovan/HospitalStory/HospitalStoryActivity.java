/*
 * Hosts the game's main activity: it sets up settings, saved-data storage, sound and a
 * point-change observer, then builds a billing adapter whose purchase callback credits coins by
 * product id. The purchase view is inflated on demand into mRootUIView, and its package buttons
 * lead through purchaseOnClick and payByGoogleCheckout to one of the pkgNOnClick methods, each of
 * which sends a product id to the adapter. Credited points reach the label through
 * updateGamePoint, which is registered for the point manager's change notification. Closing the
 * view removes it, clears its view fields and disconnects the adapter, while music follows the
 * activity's pause, resume and destroy.
 */
package com.velvovan.HospitalStory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.animoca.billing.InAppPurchaseAdapter;
import com.animoca.billing.PURCHASE_STATE;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.sound.SoundEngine;
import com.flurry.android.FlurryAgent;
import com.heyzap.sdk.HeyzapLib;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class HospitalStoryActivity extends RootActivity {

	// *****************************************************************************************************
	//
	// UI components
	//
	
	//
	//	In App purchase
	//
	View mInAppPurchaseView;
	private TextView mInAppGamePointLabel;
	private Button mInAppCloseButton;
	private Button mInAppPkg1AButton, mInAppPkg2AButton, mInAppPkg3AButton, mInAppPkg4AButton, mInAppPkg5AButton;	
	private Button mInAppFreeCoin;
	
	//
	//	Flurry & Tapjoy
	//
	public boolean mFlurryEnable, mTapjoyEnable;
	
	// *****************************************************************************************************
	// *****************************************************************************************************
	//
	// Android billing service
	//
	
	private InAppPurchaseAdapter mInAppAdapter;
	/**
	 * Holds the developer payload of the last purchase request; each pkgNOnClick sets it to the
	 * coin count as a string.
	 */
	private String mTestPayload;
	
	/**
	 * When false, the payment dialog offers only the Google Checkout button.
	 */
	private boolean payPalEnabled = false;
	
	/**
	 * All setup here, including creating the billing adapter, runs before super.onCreate, so it is
	 * already in place when the base class's creation code runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// ************************************************************************************************
		// initialize settings
		//
		FruitGameSetting.init(this);
		
		// set shared preferences reference for game data management
		//
		DataManager.setSharedPreferencesReference(getPreferences(MODE_PRIVATE));	
		
		// Initialize sound system
		//
		SoundEngine.init(this);
		
		// Game point changes
		//
		NSNotificationCenter.defaultCenter().addObserver(this, GamePointManager.GamePointDidChangeNotification, "updateGamePoint", null);
		// The observer callback is named by a string, so the compiler does not check it against
		// updateGamePoint; renaming that method needs the same change here.
		GamePointManager.sharedManager().setNames(FruitGameSetting.GAMEPOINT_SINGULARNAME, FruitGameSetting.GAMEPOINT_PLURALNAME);
		
		// *****************************************************************************************************
		//
		//	In-App Purchase
		//
		mInAppAdapter = new InAppPurchaseAdapter(this) {
			// Only PURCHASED credits anything; every other state falls to default and is ignored
			// after the superclass call.
			public void onPurchaseStateChange(PURCHASE_STATE purchaseState, String productId, String developerPayload) {
				super.onPurchaseStateChange(purchaseState, productId, developerPayload);
				
				Map<String, String> para = new HashMap<String, String>();
				switch (purchaseState) {
					case PURCHASED:
					{
						int purchaseAmount = 0;
						// The coins credited depend only on productId, not on the payload. For
						// example, product2 adds 210 points, shows a toast, shows a dialog reading
						// "210 Medi Points added" and logs para as {"Medi Points": "210"}.
						if (productId.equals("android.hospitalstory.product1")) 
						{ 
							GamePointManager.sharedManager().addGamePoint(100);
							purchaseAmount = 100;
							 
							Toast t = Toast.makeText(HospitalStoryActivity.this.getApplicationContext(), "100 Medi Coins added.", Toast.LENGTH_SHORT);
							t.show();
							
							para.put("Medi Points", "100");
						}
						else if (productId.equals("android.hospitalstory.product2")) 
						{ 
							GamePointManager.sharedManager().addGamePoint(210); 
							purchaseAmount = 210;
							 
							Toast t = Toast.makeText(HospitalStoryActivity.this.getApplicationContext(), "210 Medi Coins added.", Toast.LENGTH_SHORT);
							t.show();
							
							para.put("Medi Points", "210");
						}
						else if (productId.equals("android.hospitalstory.product3")) 
						{ 
							GamePointManager.sharedManager().addGamePoint(460); 
							
							Toast t = Toast.makeText(HospitalStoryActivity.this.getApplicationContext(), "460 Medi Coins added.", Toast.LENGTH_SHORT);
							t.show();
							
							para.put("Medi Points", "460");
							
							purchaseAmount = 460;
						}
						else if (productId.equals("android.hospitalstory.product4")) 
						{ 
							GamePointManager.sharedManager().addGamePoint(1250); 
							purchaseAmount = 1250;
							 
							Toast t = Toast.makeText(HospitalStoryActivity.this.getApplicationContext(), "1250 Medi Coins added.", Toast.LENGTH_SHORT);
							t.show();
							
							para.put("Medi Points", "1250");
						}
						else if (productId.equals("android.hospitalstory.product05")) 
						{ 
							GamePointManager.sharedManager().addGamePoint(3000); 
							purchaseAmount = 3000;
							 
							Toast t = Toast.makeText(HospitalStoryActivity.this.getApplicationContext(), "3000 Medi Coins added.", Toast.LENGTH_SHORT);
							t.show();
							
							para.put("Medi Points", "3000");
						}
						
						// This dialog is shown for any PURCHASED state; with an unmatched
						// productId no points are added, purchaseAmount stays 0 and the event is
						// logged with an empty map.
						AlertDialog.Builder builder;
						AlertDialog d;
						builder = new AlertDialog.Builder(HospitalStoryActivity.this);
						builder.setTitle("Received Coins").setMessage(String.format("%d Medi Points added", purchaseAmount)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					           // The OK button has no action; the dialog closes on its own.
					           public void onClick(DialogInterface dialog, int whichButton) {
					           }
					    });
						d = builder.create();
						d.show();
						
						FlurryAgent.logEvent("In-app purchase", para);
					}						
					break;
						
					default:
						break;
				}
			}
		};
		
		
		// Heyzap is loaded after the base class has finished creating the activity.
		super.onCreate(savedInstanceState);
		
		// Heyzap
		//
		HeyzapLib.load(this);
	}
		
	// *****************************************************************************************************

	public void onPause() {
		super.onPause();
		
		// Music is suspended rather than stopped, so onResume can continue the same track.
		SoundEngine.sharedManager().suspendMusicTrack();
	}
	
	// *****************************************************************************************************

	public void onResume() {		
		super.onResume();
		
		SoundEngine.sharedManager().resumeMusicTrack();
	}
	
	// *****************************************************************************************************

	public void onDestroy() {
		// Both the effect pool and the music track are released only after the base class's
		// destroy has run.
		super.onDestroy();

		SoundEngine.sharedManager().releaseSoundEffectPool();
		SoundEngine.sharedManager().stopMusicTrack();
	}
	
	// *****************************************************************************************************
	
	public void gotoNextProgramState() {
		super.gotoNextProgramState();

	}
	
	// *****************************************************************************************************
	//
	//	In App purchase stuff
	//
	public void showInAppPurchaseView() {
		// The view is built only when none exists, so repeated calls while it is open do nothing;
		// releasePurchaseView resets it to null so the next call builds it again.
		if (mInAppPurchaseView == null) {
			showAdView();
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with attachToRoot false lets the view be added below with its own centered
			// layout params.
			mInAppPurchaseView = inflater.inflate(R.layout.fruitinapppurchaseviewcontroller, mRootUIView, false);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mRootUIView.addView(mInAppPurchaseView, lp);

			mInAppGamePointLabel = (TextView)mInAppPurchaseView.findViewById(R.id.ui_iap_gamepointlabel);
			
			mInAppCloseButton = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_close);
			mInAppPkg1AButton = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_package1);
			mInAppPkg2AButton = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_package2);
			mInAppPkg3AButton = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_package3);
			mInAppPkg4AButton = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_package4);
			mInAppPkg5AButton = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_package5);
			
			mInAppPurchaseLoadingScreen = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_loading);
			// The loading overlay starts hidden.
			mInAppPurchaseLoadingScreen.setVisibility(View.GONE);
			
			mInAppFreeCoin = (Button)mInAppPurchaseView.findViewById(R.id.ui_iap_getfreepoint);
			mInAppFreeCoin.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					earnFreePointOnClick();
				}
			});
			
			// Fills the point label right away, since change notifications only update it later.
			updateGamePoint();
			
			//	Button callbacks
			//
			mInAppCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Play sound effects
					SoundEngine.sharedManager().playSoundEffect("click.wav");
					
					hideInAppPurchaseView();
				}
			});
			
			// One listener serves all five package buttons and maps the clicked button to package
			// ids 1 to 5 by identity.
			View.OnClickListener pkgClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == mInAppPkg1AButton) {
						purchaseOnClick(1);							
					} else if (v == mInAppPkg2AButton) {
						purchaseOnClick(2);
					} else if (v == mInAppPkg3AButton) {
						purchaseOnClick(3);
					} else if (v == mInAppPkg4AButton) {
						purchaseOnClick(4);							
					} else if (v == mInAppPkg5AButton) {
						purchaseOnClick(5);
					}
				}
			};
			
			mInAppPkg1AButton.setOnClickListener(pkgClickListener);
			mInAppPkg2AButton.setOnClickListener(pkgClickListener);
			mInAppPkg3AButton.setOnClickListener(pkgClickListener);
			mInAppPkg4AButton.setOnClickListener(pkgClickListener);
			mInAppPkg5AButton.setOnClickListener(pkgClickListener);
		}
	}
	public void hideInAppPurchaseView() {
		hideAdView();
		releasePurchaseView();
	}
	/**
	 * Besides removing the view, every view field is cleared so updateGamePoint's null check skips
	 * the label, and the billing adapter is disconnected.
	 */
	public void releasePurchaseView() {
		mRootUIView.removeView(mInAppPurchaseView);
		mInAppPurchaseView = null;
		
		mInAppGamePointLabel = null;
		
		mInAppCloseButton = null;
		mInAppPkg1AButton = null;
		mInAppPkg2AButton = null;
		mInAppPkg3AButton = null;
		mInAppPkg4AButton = null;
		mInAppPkg5AButton = null;
		mInAppPurchaseLoadingScreen = null;
		
		mInAppAdapter.disconnect();
	}
	public void purchaseOnClick(int packageID) {
		// Copied into a final local so the anonymous dialog listeners below can capture it.
		final int mPackageID = packageID;
		
		AlertDialog.Builder builder;
		AlertDialog d;
		builder = new AlertDialog.Builder(this);
		
		// Both branches show the same title and message; the enabled branch adds a second button
		// that records payment method 1 and the package before calling payByPayPal, while Google
		// Checkout records method 2.
		if (payPalEnabled == true) {
			builder.setTitle("Payment Method").setMessage("Select the payment method")
						.setPositiveButton("Google Checkout", new DialogInterface.OnClickListener() {		
							public void onClick(DialogInterface dialog, int which) { 
								selectedPaymentMethod = 2;
								payByGoogleCheckout(mPackageID);
							}
						}).setNegativeButton("PayPal", new DialogInterface.OnClickListener() {		
							public void onClick(DialogInterface dialog, int which) { 
								selectedPaymentMethod = 1;
								selectedPackage = mPackageID;
								payByPayPal(mPackageID);
							}
						});
		} else {
			builder.setTitle("Payment Method").setMessage("Select the payment method")
						.setPositiveButton("Google Checkout", new DialogInterface.OnClickListener() {		
							public void onClick(DialogInterface dialog, int which) { 
								selectedPaymentMethod = 2;
								payByGoogleCheckout(mPackageID);
							}
						});
		}
		d = builder.create();
		d.show();
	}
	/**
	 * Maps package ids 1 to 5 to their pkgNOnClick request; any other id sends no request.
	 */
	public void payByGoogleCheckout(int packageID) {
		switch (packageID) {
		case 1:
			pkg1OnClick();
			break;
		case 2:
			pkg2OnClick();
			break;
		case 3:
			pkg3OnClick();
			break;
		case 4:
			pkg4OnClick();
			break;
		case 5:
			pkg5OnClick();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each request pairs a product id with a payload equal to its coin count; the product ids must
	 * match the strings checked in onPurchaseStateChange, including "product05" for package 5.
	 */
	public void pkg1OnClick() {
		mTestPayload = "100";
		mInAppAdapter.requestPurchase("android.hospitalstory.product1", mTestPayload);
	}
	public void pkg2OnClick() {
		mTestPayload = "210";
		mInAppAdapter.requestPurchase("android.hospitalstory.product2", mTestPayload);
	}
	public void pkg3OnClick() {
		mTestPayload = "460";
		mInAppAdapter.requestPurchase("android.hospitalstory.product3", mTestPayload);
	}
	public void pkg4OnClick() {
		mTestPayload = "1250";
		mInAppAdapter.requestPurchase("android.hospitalstory.product4", mTestPayload);
	}
	public void pkg5OnClick() {
		mTestPayload = "3000";
		mInAppAdapter.requestPurchase("android.hospitalstory.product05", mTestPayload);
	}

	//	Game point Changes
	//
	public void updateGamePoint() {
		// The point value is read now, on the calling thread, and only the label update is posted
		// to the root view's queue.
		final String gp = Integer.toString(GamePointManager.sharedManager().gamePoint());
		
		mRootUIView.post(new Runnable() {
			public void run() {
				// The label may be null if the purchase view was never shown or was released
				// before the runnable ran.
				if (mInAppGamePointLabel != null) {
					mInAppGamePointLabel.setText(gp);
				}
			}
		});
	}
	
	//
	//	Flurry & Tapjoy
	//	
	public void earnFreePointOnClick() {
		final Random rand = new Random();	
		
		// Both flags are reassigned on every click, so the choice below depends only on these
		// values: with Flurry off and Tapjoy on, showTapjoyOffers runs.
		mFlurryEnable = false;
		mTapjoyEnable = true;
		
		SoundEngine.sharedManager().playSoundEffect("click.wav");
		// randNum, 0 or 1, is used only when both offer sources are enabled, picking between them
		// with equal odds.
		int randNum = rand.nextInt(2);
		
		if (mFlurryEnable && mTapjoyEnable) {
			if (randNum == 0) {
				showTapjoyOffers();
			} else {
				showFlurryOffers();
			}
		} else if (mFlurryEnable) {
			showFlurryOffers();
		} else if (mTapjoyEnable) {
			showTapjoyOffers();
		}
	}
}
