/*
 * Runs the loading screen's preload chain. inflateView sizes and hides the title image, queues one
 * texture, then calls preloadPlist, which loads five DNA plists on a worker thread and posts
 * progress to the UI thread after each one. When the plists are done, the worker calls
 * preloadSound, which loads the sound effects on the UI thread and then calls startPreload.
 * updateBar and updateLabel combine the plist and sound progress into one weighted fraction.
 * texturePreloadDidFinish registers the tip sprite frame before the inherited completion runs.
 */
package com.velvovan.HospitalStory;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvovan.dcgraphicengine.DCTextureManager;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.Loading.LoadingViewController;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNotification;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;

import java.util.Iterator;
import java.util.Vector;

import org.cocos2d.nodes.CCSpriteFrame;
import org.cocos2d.nodes.CCSpriteFrameCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

public class FruitLoadingViewController extends LoadingViewController {

	public FruitLoadingViewController(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public FruitLoadingViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FruitLoadingViewController(Context context) {
		super(context);
	}
	/**
	 * The handler is created on the UI thread in inflateView, so each Runnable posted to it runs
	 * on that thread; both loading stages depend on it.
	 */
	protected Handler mUIThreadHandler;
	
	protected void inflateView(){
		super.inflateView();
		ImageView titleImageView = (ImageView) this.findViewById(R.id.ui_load_screen_title);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)titleImageView.getLayoutParams();
		
		// Sizes and margins are scaled by screen width over 1366. On a 683-pixel-wide screen,
		// xscale is 0.5, which gives a 289 by 35 image with margins of 250 and 67.
		float xscale = GameUnit.getDeviceScreenSize().width / 1366.0f;
		
		params.width = (int) (578 * xscale);
		params.height = (int) (71 * xscale);
		
		params.setMargins((int) (500 * xscale), (int) (135 * xscale), 0, 0);
		titleImageView.setLayoutParams(params);
		titleImageView.setVisibility(View.INVISIBLE);
		
		// The plist fraction is reset so the bar starts from zero for the plist stage.
		plistLoadingPercent = 0;
		// The shared texture manager is released, then vfx006.png is queued on the manager that
		// sharedManager returns next.
		DCTextureManager.releaseManager();
		DCTextureManager.sharedManager().addFileToPreloadTextureQueue(GameSetting.getAssetPath("image", "vfx006.png"));

		
		// Must exist before preloadPlist starts, because the worker thread posts to it at once.
		mUIThreadHandler = new Handler();
		preloadPlist();
	}
	
	//preload sound
	private void preloadSound(){
		// The work is posted rather than run directly because preloadSound is called from the
		// worker thread, and the sound loading and progress updates below must run on the UI
		// thread.
		mUIThreadHandler.post(new Runnable() {
			
			public void run() {
				Vector<String> SoundList = new Vector<String>();
				SoundList.add("HospitalStory_DayResultPage_v1.ogg");

				SoundList.add("alert.ogg");
				SoundList.add("brain.ogg");
				SoundList.add("click.ogg");
				SoundList.add("clickEffect.ogg");
				SoundList.add("confirm.ogg");
				SoundList.add("consultation.ogg");
				SoundList.add("door.ogg");
				SoundList.add("dragCancel.ogg");
				SoundList.add("dragSnap.ogg");
				SoundList.add("dragStart.ogg");
				SoundList.add("dragSuccess.ogg");
				SoundList.add("electric.ogg");
				SoundList.add("farm.ogg");
				SoundList.add("getAward.ogg");
				SoundList.add("heart.ogg");
				SoundList.add("levelUp.ogg");
				SoundList.add("moneyUp.ogg");
				SoundList.add("operation.ogg");
				SoundList.add("PatientDead.ogg");
				SoundList.add("PatientRecover.ogg");
				SoundList.add("purchase.ogg");
				SoundList.add("VIP01.ogg");
				SoundList.add("VIP02.ogg");
				SoundList.add("VIP03.ogg");
				SoundList.add("hko_purincafe_v2.ogg");
				for (int i=0;i<SoundList.size();i++){
					SoundEngine.sharedManager().preloadSoundEffect(SoundList.elementAt(i));
					// After file i, the sound fraction is (i+1) divided by the list size. With 26
					// files, the first gives about 0.038 and the last gives 1.0.
					soundLoadingPercent = (i+1)/(float)(SoundList.size());
					updateBar(0);
					updateLabel(0);
				}
				// The inherited next stage starts only once every sound in the list has been
				// preloaded.
				startPreload();
			}
		});
	}
	
	//preload plist
	private void preloadPlist(){
		
        // Plists load off the UI thread. Each progress update is posted back through
        // mUIThreadHandler, because the progress fields and the bar are only changed on that
        // thread.
        new Thread(new Runnable(){
			
			public void run() {
				// Each plist adds 0.2 to the plist fraction. The value is set in a posted Runnable
				// after that file's load call returns.
				PrettyManager.sharedManager().getDNADict("StaffDNA.plist");
				mUIThreadHandler.post(new Runnable() {
					
					public void run() {
						plistLoadingPercent = 0.2f;
						updateBar(0);
						updateLabel(0);
					}
				});
				PrettyManager.sharedManager().getDNADict("FacilityDNA.plist");
				mUIThreadHandler.post(new Runnable() {
					
					public void run() {
						plistLoadingPercent = 0.4f;
						updateBar(0);
						updateLabel(0);
					}
				});
				
				PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist");
				mUIThreadHandler.post(new Runnable() {
					
					public void run() {
						plistLoadingPercent = 0.6f;
						updateBar(0);
						updateLabel(0);
					}
				});
				// The same FacilityUserDNA plist is fetched again, and each key under DNADict is
				// printed to standard output.
				NSDictionary facilityUserDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict");
				Iterator<Object> iter = facilityUserDict.allKeys().iterator();

				while (iter.hasNext()) {
					String key = (String) iter.next();
					System.out.println("facility user preload: "+key);
				}
				

				PrettyManager.sharedManager().getDNADict("ObstacleDNA.plist");
				mUIThreadHandler.post(new Runnable() {
					
					public void run() {
						plistLoadingPercent = 0.8f;
						updateBar(0);
						updateLabel(0);
					}
				});
				
				PrettyManager.sharedManager().getDNADict("StageDNA.plist");
				mUIThreadHandler.post(new Runnable() {
					
					public void run() {
						plistLoadingPercent = 1.0f;
						updateBar(0);
						updateLabel(0);
					}
				});
				// This call is made on the worker thread after all five plist loads, so sound
				// loading never starts before the plists finish.
				preloadSound();
			}
		}).start();
        
	}

	private float plistLoadingPercent;
	private float soundLoadingPercent;
	/**
	 * The weights are plists 40%, the passed percent 30% and sounds 30%. With all plists done,
	 * half the sounds loaded and percent 0, the bar gets 0.4 + 0.15 = 0.55. Calls in this file
	 * always pass 0, so from them alone the bar tops out at 0.7.
	 */
	public void updateBar(float percent) {
		super.updateBar((plistLoadingPercent*0.4f + percent*0.3f+soundLoadingPercent*0.3f));
	}

	/**
	 * Uses the same weighting as updateBar, so the label matches the bar.
	 */
	public void updateLabel(float percent) {
		super.updateLabel((plistLoadingPercent*0.4f + percent*0.3f+soundLoadingPercent*0.3f));
	}
	
	@Override
	public void texturePreloadProgress(NSNotification o) {
		super.texturePreloadProgress(o);
	};
	@Override
	public void texturePreloadDidFinish() {
		// The patients' tip sprite is taken by frame name (DCAnimatedSprite(name, true)), so its
		// image is registered as a frame of that name.
		String tip = (String) PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("sprite/tipSprite");
		// The frame spans the full texture from the origin with zero offset. It is stored under
		// the same tip name that serves as the asset file name.
		CCTexture2D tipTexture = DCTextureManager.sharedManager().getTexture(GameSetting.getAssetPath("image", tip));
		CCSpriteFrameCache.sharedSpriteFrameCache().addSpriteFrame(CCSpriteFrame.frame(tipTexture, CGRect.make(0, 0, tipTexture.getContentSize().width, tipTexture.getContentSize().height), CGPoint.zero()), tip);
		// The frame is registered before the inherited completion runs, so it is already in the
		// cache during that call.
		super.texturePreloadDidFinish();
		System.out.print("preload done");
	}

}
