/*
 * Builds the in-game top bar as a touch-enabled layer, showing buttons, time, day, score, money,
 * level and experience. The constructor first fills in asset and font paths through
 * onConfigureImagePaths(), then setupElements() creates the background, the buttons and the info
 * labels in that order, because label positions are computed from the already placed background
 * and buttons. Game code updates the bar through the set*Display and showChange* methods. Touches
 * are hit-tested in ccTouchesBegan and handed to the StageViewController's post method, and
 * setPauseEnable switches which buttons are shown and active.
 */
package com.velvovan.dcgt.stage;

import android.util.Log;
import android.view.MotionEvent;

import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCLayer;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;

import org.cocos2d.actions.ease.CCEaseOut;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Subclasses can change assets by overriding onConfigureImagePaths(); it runs from this
 * constructor before any subclass field initializers, so a subclass field declared with an
 * initializer would overwrite what the override assigned.
 */
public class CCStageMenuBar extends DCLayer {
	
	/**
	 * Stays null until setStageViewController() is called; every *OnClick handler does nothing
	 * while it is null.
	 */
	protected StageViewController stageViewController;

	
	//layout values (unit)
	protected final float mPaddingUnitWidth = 1.0f;
	/**
	 * Layout paddings are in game units and are turned into pixels by
	 * GameUnit.pixelLengthFromUnitLength. The full unit separates groups; this smaller one
	 * separates an icon from its own label.
	 */
	protected final float mSubPaddingUnitWidth = 0.4f;
	
	//sprites
	protected DCSprite mBGImage;
	protected DCSprite mPauseButton;
	protected DCSprite mReportButton;
	protected DCSprite mTimeIcon;
	protected DCSprite mDayIcon;
	protected DCSprite mScoreIcon;
	protected DCSprite mMoneyIcon;
	protected DCSprite mBackButton;
	protected DCSprite mReadyButton;
	
	//labels
	protected CCBitmapFontAtlas mReadyButtonLabel2;
	protected CCBitmapFontAtlas mTimeLabel;
	protected CCBitmapFontAtlas mDayLabel;
	protected CCBitmapFontAtlas mScoreLabel;
	protected CCBitmapFontAtlas mMoneyLabel;
	protected CCBitmapFontAtlas mLevelLabel;
	protected CCBitmapFontAtlas mExpLabel;
	protected CCLabel mReadyButtonLabel;
	
	protected CCBitmapFontAtlas mChangeMoneyLabel;
	protected CCBitmapFontAtlas mChangeScoreLabel;
	
	//image path config
	protected String mBGImagePath;
	protected String mPauseButtonPath;
	protected String mReportButtonPath;
	protected String mTimeIconPath;
	/**
	 * A null icon path makes setupInfoLabels skip that icon and take the branch that lays out the
	 * label without it.
	 */
	protected String mDayIconPath = null;
	protected String mScoreIconPath = null;
	protected String mMoneyIconPath = null;
	protected String mBackButtonPath;
	protected String mReadyButtonPath;
	
	//charmap path config
	protected String mCharMapPath;
	protected String mSmallCharMapPath;
	
	/******************************
	 * Initialization
	 * ****************************
	 */
	 public CCStageMenuBar() {
	 	// Paths must be assigned before setupElements() reads them to create sprites and fonts.
	 	onConfigureImagePaths();
	 	setupElements();
	 }
	
	protected void onConfigureImagePaths() {
		mBGImagePath = "ui_gamemenu_bar.jpg";
		mPauseButtonPath = "ui_gamemenu_pause.png";
		mReportButtonPath = "ui_gamemenu_bar_middle.png";
		mTimeIconPath = "ui_gamemenu_icon_clock.png";
		
		mDayIconPath = "ui_gamemenu_icon_day.png";
		mScoreIconPath = "ui_gamemenu_icon_happy.png";
		mMoneyIconPath = "ui_gamemenu_icon_money.png";
		
		mBackButtonPath = "ui_gamemenu_map.png";
		mReadyButtonPath = "btn_bg_small.png";
		
		// HD screens get the larger bitmap fonts; the labels are also scaled by
		// GameUnit.getImageScale().
		if(GameUnit.isUsingHD()) {
			mCharMapPath = "arial18.fnt";
			mSmallCharMapPath = "arial16.fnt";
		} else {
			mCharMapPath = "arial12.fnt";
			mSmallCharMapPath = "arial9.fnt";
		}
		
	}
	
	@Override
	protected void registerWithTouchDispatcher() {
		// Registers with the lowest possible priority number, so this bar is offered touches
		// before delegates with higher values. The true flag asks the dispatcher to swallow
		// touches this layer claims.
		CCTouchDispatcher.sharedDispatcher().addTargetedDelegate(this, Integer.MIN_VALUE, true);	
	}

	protected void setupElements() {
		setupBackgroundSprite();
		setupButtons();
		setupInfoLabels();
		this.setIsTouchEnabled(true);
		// Switching the engine layer's touch handling off and then on again runs its enable path a
		// second time, even if it was already enabled.
		DCGraphicEngine.sharedManager().layer().setIsTouchEnabled(false);
		DCGraphicEngine.sharedManager().layer().setIsTouchEnabled(true);
	}
	
	protected void setupBackgroundSprite() {
		CGSize stageSize = GameUnit.getDeviceScreenSize();
		mBGImage = new DCSprite(mBGImagePath);
		CGSize bgSize = mBGImage.getContentSize();
		// Anchored by its top-left corner at the screen's top-left corner. Only X is scaled, so
		// the bar spans the full width and keeps its native height; for example, an 800 px screen
		// and a 480 px image give scaleX ≈ 1.667.
		mBGImage.setAnchorPoint(0.f, 1.f);//Left Top
		mBGImage.setPosition(0.f, stageSize.height);
		mBGImage.setScaleX(stageSize.width/bgSize.width);
		this.addChild(mBGImage, 1);
	}
	
	protected void setupButtons() {
		CGSize stageSize = GameUnit.getDeviceScreenSize();
		mPauseButton = new DCSprite(mPauseButtonPath);
		mReportButton = new DCSprite(mReportButtonPath);
		mBackButton = new DCSprite(mBackButtonPath);
		mReadyButton = new DCSprite(mReadyButtonPath);
		
		// The label is a child of the ready button, so its position is in the button's local
		// space; half the content size centres it.
		mReadyButtonLabel2 = CCBitmapFontAtlas.bitmapFontAtlas("Next Day", mCharMapPath);
		mReadyButtonLabel2.setScale(GameUnit.getImageScale().width);
		mReadyButtonLabel2.setAnchorPoint(0.5f, 0.5f);
		mReadyButtonLabel2.setPosition(mReadyButton.getContentSize().width/2, mReadyButton.getContentSize().height/2);
		mReadyButton.addChild(mReadyButtonLabel2, 1);
		
		// All buttons sit above the background (z 1). Pause and back share the top-left corner,
		// and setPauseEnable shows only one of them at a time.
		this.addChild(mPauseButton, 2);//Left Top
		this.addChild(mReportButton, 3);//Center Top
		this.addChild(mBackButton, 4);//Left Top
		this.addChild(mReadyButton, 5);//Right Bottom
		
		mPauseButton.setAnchorPoint(0.f, 1.f);//Left Top
		mReportButton.setAnchorPoint(0.5f, 1.f);//Center Top
		mBackButton.setAnchorPoint(0.f, 1.f);//Left Top
		mReadyButton.setAnchorPoint(1.f, 0.f);//Right Bottom
		
		// Raised by 5.5 scaled pixels, so the top of the pause button extends past the screen's
		// top edge. With an image scale of 2 that is 11 px.
		mPauseButton.setPosition(0.f, stageSize.height + 5.5f * GameUnit.getImageScale().width);
		mBackButton.setPosition(0.f, stageSize.height);
		mReportButton.setPosition(stageSize.width/2, stageSize.height);
		// The bottom-right anchor puts the ready button 10 px (unscaled) in from the right and
		// bottom screen edges.
		mReadyButton.setPosition(stageSize.width - 10.f, 10.f);
	}
	
	/**
	 * Every info element is vertically centred on the background's middle, stageSize.height minus
	 * half the background height. The left group runs left to right after the back or pause
	 * button, the right group runs right to left from the screen edge, and the level and
	 * experience labels are centred at the top.
	 */
	protected void setupInfoLabels() {
		CGSize stageSize = GameUnit.getDeviceScreenSize();
		String charmap = mCharMapPath;
		String charmapsm = mSmallCharMapPath;
		Log.d("CCStageMenuBar","charmap:" + charmap);
		Log.d("CCStageMenuBar","charmap:" + charmapsm);
		//Time Sprite + 00:00 (Anchor Left:50%)
		if(mTimeIconPath != null) {
			mTimeIcon = new DCSprite(mTimeIconPath);
			this.addChild(mTimeIcon, 4);
			mTimeIcon.setAnchorPoint(0.f, 0.5f);//Left
			// x is the back button's right edge (its width times its scale) plus one padding unit.
			mTimeIcon.setPosition(mBackButton.getPosition().x + mBackButton.getContentSize().width*mBackButton.getScale() + GameUnit.pixelLengthFromUnitLength(this.mPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
			
			mTimeLabel = CCBitmapFontAtlas.bitmapFontAtlas("00:00", charmap);
			mTimeLabel.setScale(GameUnit.getImageScale().width);
			this.addChild(mTimeLabel, 5);
			mTimeLabel.setAnchorPoint(0.f, 0.5f);
			mTimeLabel.setPosition(mTimeIcon.getPosition().x + mTimeIcon.getContentSize().width + GameUnit.pixelLengthFromUnitLength(this.mSubPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
		}
		else {
			mTimeLabel = CCBitmapFontAtlas.bitmapFontAtlas("00:00", charmap);
			mTimeLabel.setScale(GameUnit.getImageScale().width);
			this.addChild(mTimeLabel, 5);
			mTimeLabel.setAnchorPoint(0.f, 0.5f);
			// Without a time icon, the time label starts after the pause button's unscaled width
			// instead of after the back button.
			mTimeLabel.setPosition(mPauseButton.getPosition().x + mPauseButton.getContentSize().width + GameUnit.pixelLengthFromUnitLength(this.mPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
		}
		//Day Sprite + 0000 (Anchor Left:50%)
		if(mDayIconPath != null) {
			mDayIcon = new DCSprite(mDayIconPath);
			this.addChild(mDayIcon, 6);
			mDayIcon.setAnchorPoint(0.f, 0.5f);//Left
			// The day group follows the time label's content width, which is taken without the
			// label's scale, plus one padding unit.
			mDayIcon.setPosition(mTimeLabel.getPosition().x + mTimeLabel.getContentSize().width + GameUnit.pixelLengthFromUnitLength(this.mPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
			
			mDayLabel = CCBitmapFontAtlas.bitmapFontAtlas("0000", charmap);
			mDayLabel.setScale(GameUnit.getImageScale().width);
			this.addChild(mDayLabel, 7);
			mDayLabel.setAnchorPoint(0.f, 0.5f);
			mDayLabel.setPosition(mDayIcon.getPosition().x + mDayIcon.getContentSize().width + GameUnit.pixelLengthFromUnitLength(this.mSubPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
		}
		else {
			mDayLabel = CCBitmapFontAtlas.bitmapFontAtlas("0000", charmap);
			mDayLabel.setScale(GameUnit.getImageScale().width);
			this.addChild(mDayLabel, 7);
			mDayLabel.setAnchorPoint(0.f, 0.5f);
			mDayLabel.setPosition(mTimeLabel.getPosition().x + mTimeLabel.getContentSize().width + GameUnit.pixelLengthFromUnitLength(this.mPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
		}
		
		// The eight-digit placeholder fixes the width used for layout. The label is left-anchored,
		// so this x puts its right edge 0.4 unit from the screen edge; longer text set later grows
		// to the right.
		mScoreLabel = CCBitmapFontAtlas.bitmapFontAtlas("00000000", charmap);
		mScoreLabel.setScale(GameUnit.getImageScale().width);
		this.addChild(mScoreLabel, 8);
		mScoreLabel.setAnchorPoint(0.f, 0.5f);
		mScoreLabel.setPosition(stageSize.width - mScoreLabel.getContentSize().width - GameUnit.pixelLengthFromUnitLength(this.mSubPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
		
		if(mScoreIconPath != null) {
			mScoreIcon = new DCSprite(mScoreIconPath);
			this.addChild(mScoreIcon, 9);
			// Right-anchored, so the score icon ends 0.4 unit left of the score label's left edge.
			mScoreIcon.setAnchorPoint(1.f, 0.5f);//Right
			mScoreIcon.setPosition(mScoreLabel.getPosition().x - GameUnit.pixelLengthFromUnitLength(this.mSubPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
			
			mMoneyLabel = CCBitmapFontAtlas.bitmapFontAtlas("00000000", charmap);
			mMoneyLabel.setScale(GameUnit.getImageScale().width);
			this.addChild(mMoneyLabel, 10);
			mMoneyLabel.setAnchorPoint(0.f, 0.5f);
			// The money label is left-anchored, so subtracting its own width places its right edge
			// one padding unit left of the score icon's left edge.
			mMoneyLabel.setPosition(mScoreIcon.getPosition().x - mScoreIcon.getContentSize().width - GameUnit.pixelLengthFromUnitLength(this.mPaddingUnitWidth) - mMoneyLabel.getContentSize().width, stageSize.height - mBGImage.getContentSize().height/2);
			

		} else {
			mMoneyLabel = CCBitmapFontAtlas.bitmapFontAtlas("00000000", charmap);
			mMoneyLabel.setScale(GameUnit.getImageScale().width);
			this.addChild(mMoneyLabel, 10);
			mMoneyLabel.setAnchorPoint(0.f, 0.5f);
			mMoneyLabel.setPosition(mScoreLabel.getPosition().x - GameUnit.pixelLengthFromUnitLength(this.mPaddingUnitWidth) - mMoneyLabel.getContentSize().width, stageSize.height - mBGImage.getContentSize().height/2);
		}
		
		if(mMoneyIconPath != null) {
			mMoneyIcon = new DCSprite(mMoneyIconPath);
			this.addChild(mMoneyIcon, 11);
			mMoneyIcon.setAnchorPoint(1.f, 0.5f);//Right
			// Right-anchored just left of the money label, mirroring how the score icon sits next
			// to the score label.
			mMoneyIcon.setPosition(mMoneyLabel.getPosition().x - GameUnit.pixelLengthFromUnitLength(this.mSubPaddingUnitWidth), stageSize.height - mBGImage.getContentSize().height/2);
		}
		
		mLevelLabel = CCBitmapFontAtlas.bitmapFontAtlas("LV 000", charmap);
		mLevelLabel.setScale(GameUnit.getImageScale().width);
		this.addChild(mLevelLabel, 11);
		mLevelLabel.setAnchorPoint(0.5f, 1.f);
		if(GameUnit.isUsingHD()) {
			// Centred at the top edge; on HD it is lowered by 2 scaled pixels.
			mLevelLabel.setPosition(stageSize.width/2, stageSize.height - 2.f * GameUnit.getImageScale().width);
		} else {
			mLevelLabel.setPosition(stageSize.width/2, stageSize.height);
		}
		
		mExpLabel = CCBitmapFontAtlas.bitmapFontAtlas("EXP 000", charmapsm);
		mExpLabel.setScale(GameUnit.getImageScale().width);
		this.addChild(mExpLabel, 12);
		mExpLabel.setAnchorPoint(0.5f, 1.f);
		if(GameUnit.isUsingHD()) {
			// The HD layout uses the level label's scaled height plus a gap of 6 scaled pixels;
			// the SD layout uses the unscaled height with no gap.
			mExpLabel.setPosition(stageSize.width/2, mLevelLabel.getPosition().y - mLevelLabel.getContentSize().height * mLevelLabel.getScaleY() - 6.f*GameUnit.getImageScale().width);
		} else {
			mExpLabel.setPosition(stageSize.width/2, mLevelLabel.getPosition().y - mLevelLabel.getContentSize().height);
		}
	}
	
	/******************************
	 * UI Manipulation Methods
	 ********************************/
	
	public void showChangeMoney(String changeStringValue, CHANGE_STYLE changeStyle) {
		//Create the change label on first use, styled like mMoneyLabel
		if(mChangeMoneyLabel == null) {
			// The label is created lazily on the first call and reused afterwards. It copies the
			// money label's scale and anchor so it lines up with that label.
			mChangeMoneyLabel = CCBitmapFontAtlas.bitmapFontAtlas(changeStringValue, mCharMapPath);
			mChangeMoneyLabel.setScale(mMoneyLabel.getScale());
			mChangeMoneyLabel.setAnchorPoint(mMoneyLabel.getAnchorPoint());
			this.addChild(mChangeMoneyLabel, 100);
		}
		else {
			// Stopping the running move/fade lets a new change restart the animation from its
			// start position.
			mChangeMoneyLabel.stopAllActions();
		}
		// Opacity must be reset because a previous run's fade-out ends at 0.
		mChangeMoneyLabel.setOpacity(255);
		// The label starts 1.5 label heights below the money label, then moves up to 0.5 heights
		// below over 2 s and fades over 0.5 s; the ease-out wraps the whole 2.5 s sequence. For a
		// height of 12 and a scaleY of 2, it starts 36 px below and ends 12 px below.
		mChangeMoneyLabel.setPosition(mMoneyLabel.getPosition().x, mMoneyLabel.getPosition().y - 1.5f*mMoneyLabel.getContentSize().height*mMoneyLabel.getScaleY());
		
		//If moving up, green.apply. else red.apply
		if(changeStyle == CHANGE_STYLE.CHANGE_STYLE_UP) {
			mChangeMoneyLabel.setColor(ccColor3B.ccGREEN);
		}
		else {
			mChangeMoneyLabel.setColor(ccColor3B.ccRED);
		}
		
		mChangeMoneyLabel.setString(changeStringValue);
		mChangeMoneyLabel.runAction(CCEaseOut.action(CCSequence.actions(CCMoveTo.action(2.f, CGPoint.make(mMoneyLabel.getPosition().x, mMoneyLabel.getPosition().y - mMoneyLabel.getContentSize().height*0.5f*mMoneyLabel.getScaleY())), CCFadeOut.action(0.5f))));
	}
	
	public void showChangeScore(String changeStringValue, CHANGE_STYLE changeStyle) {
		//Create the change label on first use, styled like mScoreLabel
		if(mChangeScoreLabel == null) {
			// Works the same way as showChangeMoney but follows mScoreLabel and draws at z 101.
			mChangeScoreLabel = CCBitmapFontAtlas.bitmapFontAtlas(changeStringValue, mCharMapPath);
			mChangeScoreLabel.setScale(mScoreLabel.getScale());
			mChangeScoreLabel.setAnchorPoint(mScoreLabel.getAnchorPoint());
			this.addChild(mChangeScoreLabel, 101);
		}
		else {
			mChangeScoreLabel.stopAllActions();
		}
		mChangeScoreLabel.setOpacity(255);
		mChangeScoreLabel.setPosition(mScoreLabel.getPosition().x, mScoreLabel.getPosition().y - 1.5f*mScoreLabel.getContentSize().height*mScoreLabel.getScaleY());
		
		//If moving up, green.apply. else red.apply
		if(changeStyle == CHANGE_STYLE.CHANGE_STYLE_UP) {
			mChangeScoreLabel.setColor(ccColor3B.ccGREEN);
		}
		else {
			mChangeScoreLabel.setColor(ccColor3B.ccRED);
		}
		
		mChangeScoreLabel.setString(changeStringValue);
		mChangeScoreLabel.runAction(CCEaseOut.action(CCSequence.actions(CCMoveTo.action(2.f, CGPoint.make(mScoreLabel.getPosition().x, mScoreLabel.getPosition().y - mScoreLabel.getContentSize().height*0.5f*mScoreLabel.getScaleY())), CCFadeOut.action(0.5f))));
	}
	/******************************
	 * Callbacks
	 ****************************
	 */
	
	public void setStageViewController(StageViewController vc) {
		this.stageViewController = vc;
	}

	public void setTimeDisplay(String display) {
		// The base setupInfoLabels always creates these labels, so this guard only matters when an
		// override leaves a label unset.
		if(this.mTimeLabel != null) {
			this.mTimeLabel.setString(display);
		}
	}
	
	public void setDayDisplay(String display) {
		if(this.mDayLabel != null) {
			this.mDayLabel.setString(display);
		}
	}
	
	public void setScoreDisplay(String display) {
		if(this.mScoreLabel != null) {
			this.mScoreLabel.setString(display);
		}
	}
	
	public void setMoneyDisplay(String display) {
		if(this.mMoneyLabel != null) {
			this.mMoneyLabel.setString(display);
		}
	}
	
	public void setLevelDisplay(String display) {
		if(this.mLevelLabel != null) {
			this.mLevelLabel.setString(display);
		}
	}
	
	public void setExpDisplay(String display) {
		if(this.mExpLabel != null) {
			this.mExpLabel.setString(display);
		}
	}

	public void pauseOnClick() {
		Log.d("CCStageMenuBar","pauseOnClick");
		if(this.stageViewController != null) {
			// The controller is read again when the Runnable runs, not when it is posted.
			this.stageViewController.post(new Runnable() {
				
				@Override
				public void run() {
					// Inside the anonymous class, this is the Runnable, not the menu bar, so the
					// Runnable is what pauseOnClick receives.
					stageViewController.pauseOnClick(this);
					
				}
			});
		}
	}
	
	public void reportOnClick() {
		Log.d("CCStageMenuBar","reportOnClick");
		if(this.stageViewController != null) {
			this.stageViewController.post(new Runnable() {
				
				@Override
				public void run() {
					stageViewController.reportOnClick(null);
					
				}
			});
		}
	}
	
	public void backOnClick() {
		if(this.stageViewController != null) {
			this.stageViewController.post(new Runnable() {
				
				@Override
				public void run() {
					// Leaves the stage through the controller's mStage.
					stageViewController.mStage.quitGame();
					
				}
			});
		}
	}
	
	public void readyOnClick() {
		if(this.stageViewController != null) {
			this.stageViewController.post(new Runnable() {
				
				@Override
				public void run() {
					// Ends the preparation phase through the controller's mStage.
					stageViewController.mStage.stagePrepareEnd();
					
				}
			});
		}
	}
	
	public void setPauseEnable(boolean enabled) {
		
		// true gives play mode, with only pause shown and active; false gives preparation mode,
		// with back and ready shown and active. The report button is not affected.
		mPauseButton.setUserInteractionEnabled(enabled);
		mPauseButton.setVisible(enabled);
		mBackButton.setUserInteractionEnabled(!enabled);
		mBackButton.setVisible(!enabled);
		mReadyButton.setUserInteractionEnabled(!enabled);
		mReadyButton.setVisible(!enabled);
	}
	
	@Override
	public void update(float dt) {
		super.update(dt);
	}
	
	@Override
	public boolean ccTouchesBegan(MotionEvent event) {
		// The checks run in order, and the first hit claims the touch by returning true. Hidden
		// buttons are ignored. The report button has no visibility check, so it always responds.
		if(mPauseButton.containsTouch(event) && mPauseButton.getVisible()) {
			pauseOnClick();
			return true;
		}
		if(mReportButton.containsTouch(event)) {
			reportOnClick();
			return true;
		}
		if(mBackButton.containsTouch(event) && mBackButton.getVisible()) {
			backOnClick();
			return true;
		}
		if(mReadyButton.containsTouch(event) && mReadyButton.getVisible()) {
			readyOnClick();
			return true;
		}
		// Returning false leaves a touch outside all buttons unclaimed.
		return false;
	}

	@Override
	public boolean ccTouchesEnded(MotionEvent event) {
		// Later touch phases are never claimed; all the handling happens on touch-began.
		return false;
	}
	
	@Override
	public void setDCGraphicEngine(DCGraphicEngine d) {
		super.setDCGraphicEngine(d);
	}
	
	@Override
	public boolean ccTouchesCancelled(MotionEvent event) {
		return false;
	}

	@Override
	public boolean ccTouchesMoved(MotionEvent event) {
		return false;
	}

}
