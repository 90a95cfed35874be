/*
 * Configures a game's top menu bar on top of the inherited bar. It supplies image and font asset
 * names, then overrides the inherited setup steps to lay out labels, buttons and the background in
 * screen pixels derived from GameUnit. The font path chosen in onConfigureImagePaths is read
 * later, when the replacement experience label is built, so that method has to run before
 * setupInfoLabels. Most icons are hidden, and their labels are shown alone in black text.
 */
package com.velvovan.HospitalStory;

import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.stage.CCStageMenuBar;

import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class FruitCCStageMenuBar extends CCStageMenuBar {

	@Override
	protected void onConfigureImagePaths(){
		mBGImagePath = "ui_gamemenu_bar.png";
		mPauseButtonPath = "ui_gamemenu_pause.png";
		mReportButtonPath = "ui_gamemenu_bar_middle.png";
		mTimeIconPath = "ui_gamemenu_icon_clock.png";
		mDayIconPath = "ui_gamemenu_icon_day.png";
		mScoreIconPath = "ui_gamemenu_icon_happy.png";
		mMoneyIconPath = "ui_gamemenu_icon_money.png";
		mBackButtonPath = "ui_gamemenu_back.png";
		mReadyButtonPath = "btn_nextday.png";
		// HD screens get the larger bitmap fonts, 18 and 16 instead of 12 and 9.
		if (GameUnit.isUsingHD()) {
			mCharMapPath = "arial18.fnt";
			mSmallCharMapPath = "arial16.fnt";
		} else {
			mCharMapPath = "arial12.fnt";
			mSmallCharMapPath = "arial9.fnt";
		}
	}
	
	@Override
	protected void setupInfoLabels(){

		CGSize stageSize = GameUnit.getDeviceScreenSize();
		float scale = GameUnit.getImageScale().width;
		
		// The inherited setup runs before any label below is moved or recoloured, so the positions
		// set here replace its layout.
		super.setupInfoLabels();
		
		// The label sits right of centre: on an 800-pixel-wide screen with a 100-pixel label, x is
		// 400 + 50 = 450, and y is 0.2 units below the top edge.
		mLevelLabel.setPosition(stageSize.width/2 + mLevelLabel.getContentSize().width/2, stageSize.height - GameUnit.pixelLengthFromUnitLength(0.2f));
		
		mTimeIcon.setVisible(false);
		// The time, day and money labels share one row at unit y 1, at unit x 6, 16 and 33,
		// without their icons.
		mTimeLabel.setPosition(GameUnit.pixelFromUnit(CGPoint.make(6, 1)));
		mTimeLabel.setColor(ccColor3B.ccBLACK);
		// The label shows the text "closed" until something else sets the time string.
		mTimeLabel.setString("closed");
		
		mDayIcon.setVisible(false);
		mDayLabel.setPosition(GameUnit.pixelFromUnit(CGPoint.make(16, 1)));
		mDayLabel.setColor(ccColor3B.ccBLACK);
		
		mMoneyIcon.setVisible(false);
		mMoneyLabel.setPosition(GameUnit.pixelFromUnit(CGPoint.make(33, 1)));
		mMoneyLabel.setColor(ccColor3B.ccBLACK);
		
		
		mScoreIcon.setVisible(false);
		mScoreLabel.setVisible(false);
		
		
		// remove the original mExpLabel and add our own
		removeChild(mExpLabel, true);

		// The new label is built from mCharMapPath, so its font follows the HD choice. Its z order
		// of 12 keeps it above the background at 1 and the buttons at 2 to 5.
		mExpLabel = CCBitmapFontAtlas.bitmapFontAtlas("", mCharMapPath);
		mExpLabel.setScale(GameUnit.getImageScale().width);
		addChild(mExpLabel, 12);
		mExpLabel.setAnchorPoint(0.5f, 1);
		// The label is anchored at its top centre and hangs from 0.2 units below the top edge, at
		// unit x 43.
		mExpLabel.setPosition(GameUnit.pixelFromUnit(CGPoint.make(43, 0)).x, stageSize.height - GameUnit.pixelLengthFromUnitLength(0.2f));
		mExpLabel.setColor(ccColor3B.ccBLACK);
	}
	
	@Override
	protected void setupButtons(){
		
		CGSize stageSize = GameUnit.getDeviceScreenSize();
		
		mPauseButton = new DCSprite(mPauseButtonPath);
		mReportButton = new DCSprite(mReportButtonPath);
		mBackButton = new DCSprite(mBackButtonPath);
		mReadyButton = new DCSprite(mReadyButtonPath);
		
		// Z orders 2 to 5 draw later buttons over earlier ones.
		addChild(mPauseButton, 2);
		addChild(mReportButton, 3);
		addChild(mBackButton, 4);
		addChild(mReadyButton, 5);
		
		mPauseButton.setAnchorPoint(0, 1);
		mReportButton.setAnchorPoint(0.5f, 1);
		mBackButton.setAnchorPoint(0, 1);
		// The ready button is anchored at its bottom-right corner and placed at the right edge at
		// y -10, so its bottom 10 pixels fall below the screen.
		mReadyButton.setAnchorPoint(1, 0);

		// Pause and back get the same anchor and position, so they share one top-left spot: 0.2
		// units from the left and 5.5 image-scaled pixels below the top.
		mPauseButton.setPosition(GameUnit.pixelFromUnit(CGPoint.make(0.2f, 0)).x, stageSize.height - 5.5f * GameUnit.getImageScale().width);
		mBackButton.setPosition(GameUnit.pixelFromUnit(CGPoint.make(0.2f, 0)).x, stageSize.height - 5.5f * GameUnit.getImageScale().width);
		mReportButton.setPosition(stageSize.width / 2, stageSize.height);
		mReadyButton.setPosition(stageSize.width, -10);
	}
	
	@Override
	protected void setupBackgroundSprite(){
		
		CGSize stageSize = GameUnit.getDeviceScreenSize();
		
		mBGImage = new DCSprite(mBGImagePath);
		
		// Both axes use the width scale. For example, a 400 by 50 image at scale 2 gives 800 by
		// 100, and the position below puts that box's left edge at 0 and its top edge at the
		// screen top.
		CGSize bgSize = CGSize.make(mBGImage.getContentSize().width * GameUnit.getImageScale().width, mBGImage.getContentSize().height * GameUnit.getImageScale().width);
		mBGImage.setPosition(bgSize.width/2, stageSize.height - bgSize.height/2);
		addChild(mBGImage, 1);
	}
}
