/*
 * Specializes the stage view controller's overlay for this game. Once the layout is inflated it
 * caches its own labels and buttons, drives a dimming overlay from the in-game clock, formats
 * score and level text, and fills the end-of-day report with customer, money and EXP counts.
 * Purchase, prepare and report buttons are bound at runtime by looking up a named method on a
 * target object through reflection, then invoking it on click. Pause and purchase screens show the
 * ad banner through the root view controller, and their hide methods hide it again. Many updates
 * are posted to the UI thread, and opening the report pauses the stage until its OK button resumes
 * it.
 */
package com.velvovan.HospitalStory;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.sound.SoundEngine;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.cocos2d.types.CGPoint;

public class FruitStageViewController extends StageViewController {

    protected boolean bWillShowRating;
    protected TextView iChangeMoneyLabel;
    protected TextView iChangeScoreLabel;
    /**
     * Full-screen overlay whose alpha updateDimFilter sets between 0 and 0.3 to darken the stage
     * as the day runs late.
     */
    protected View iDimFilter;
    protected ImageView mReportLevelUpImageView;
    protected TextView mReportHappyCustomers;
    protected TextView mReportSadCustomers;
    protected TextView mReportReqScore;
    protected TextView mReportReqEXP;
    protected TextView mReportTodayMoneyLabel;
    protected TextView mReportTodayEXPLabel;
    protected TextView mReportTodayScoreLabel;
    protected Button mReportViewButton;
    protected Button mCloseButton;
    /**
     * Resolved from the same view id as mMapButton, so both fields point at one button.
     */
    protected Button mBackButton;

    protected View mGameMenuView;

    public FruitStageViewController(Context context) {
        super(context);
    }

    public FruitStageViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FruitStageViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateView() {
        // The base inflation must run first, because every lookup below searches the hierarchy it
        // builds.
        super.inflateView();

        iChangeMoneyLabel = (TextView)this.findViewById(R.id.stageview_change_money_label);
        iChangeScoreLabel = (TextView)this.findViewById(R.id.stageview_change_score_label);
        iDimFilter = findViewById(R.id.stageview_dim_filter_view);

        // The change labels, dim filter and game menu all start hidden; they are only shown later
        // by code elsewhere.
        iChangeMoneyLabel.setVisibility(View.GONE);
        iChangeScoreLabel.setVisibility(View.GONE);

        mReportHappyCustomers = (TextView)this.findViewById(R.id.report_happy_customer);
        mReportSadCustomers = (TextView)this.findViewById(R.id.report_sad_customer);
        mReportTodayEXPLabel = (TextView)this.findViewById(R.id.report_today_exp);
        mReportTodayMoneyLabel = (TextView)this.findViewById(R.id.report_today_money);
        mReportReqEXP = (TextView)this.findViewById(R.id.report_req_exp);
        mReportViewButton = (Button) this.findViewById(R.id.stageview_report_button);
        mReportLevelUpImageView = (ImageView)this.findViewById(R.id.report_lv_up_icon);

        // Opening the report from this button pauses the stage; see iReportViewButtonOnClick.
        mReportViewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iReportViewButtonOnClick();
            }
        });

        iDimFilter.setVisibility(View.GONE);


        mGameMenuView = findViewById(R.id.stage_gamemenu_view);
        mGameMenuView.setVisibility(View.GONE);
    }

	@Override
	public CGPoint getInterfaceCenter() {
		// Centre is shifted 13 units down from the middle of the interface view, e.g. a 320x480
		// view gives (160, 253).
		return CGPoint.make(0.50f * mInterfaceView.getWidth(), 0.5f * mInterfaceView.getHeight() + 13.0f);
	}

	@Override
	public void updateGamePointLabel() {
		super.updateGamePointLabel();
	}

    @Override
	public void setLevel(int level) {
		// Prefixes the level with "LV", so level 5 shows as "LV5".
		this.mLevelLabel.setText("LV" + Integer.toString(level));
	}

    /**
     * Maps elapsed day time to an overlay alpha. When animated, it moves at most 0.01 per call so
     * repeated calls fade smoothly.
     */
    public void updateDimFilter( float time , boolean animated ){
        float fTargetAlpha = 0;

        float fNightStartDuration = 1.0f;
        float fNightEndDuration = 20.0f/18;
        // Normalizes time so that 120 is one full day; night ramps from 1.0 to 20/18 (about
        // 1.111), i.e. time 120 to about 133.3.
        float fDuration = time / 120.f;

        // Dim gradually once the day runs past its length, capped at 0.3
        if( fDuration > fNightStartDuration && fDuration < fNightEndDuration ){
            // Linear ramp, e.g. time 126.67 gives fDuration about 1.0556, halfway through the
            // ramp, so alpha 0.15.
            fTargetAlpha = 0.3f * (fDuration - fNightStartDuration) / (fNightEndDuration - fNightStartDuration);
        }
        else if ( fDuration >= fNightEndDuration )
            fTargetAlpha = 0.3f;

        if( animated ){
            float fOldAlpha = iDimFilter.getAlpha();
            // Differences of 0.01 or less snap straight to the target; larger ones step 0.01
            // toward it, e.g. old 0.10 and target 0.15 gives 0.11.
            if( Math.abs(fTargetAlpha - fOldAlpha) > 0.01f ){
                if( fTargetAlpha > fOldAlpha )
                    fTargetAlpha = fOldAlpha + 0.01f;
                else if( fTargetAlpha < fOldAlpha )
                    fTargetAlpha = fOldAlpha - 0.01f;
            }
        }
        iDimFilter.setAlpha( fTargetAlpha );
    }

	@Override
    public void setScore(float score) {
        // Copied to a final local so the posted runnable can capture it; the label is only touched
        // on the UI thread.
        final float fscore = score;

        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // One decimal place using the default locale, so 12.34 shows as "12.3" and some
                // locales use a comma separator.
                mScoreLabel.setText(String.format("%.1f", fscore));
            }
        });
    }

	public void showChangeScore(final String text, final CHANGE_STYLE style) {
	}

	public void showChangeMoney(final String text, final CHANGE_STYLE style) {
	}

	@Override
	public void showPauseView(boolean animated) {
        // The sound plays before the base pause view appears, and the banner is shown after it.
        SoundEngine.sharedManager().playSoundEffect("purchase.wav");
		super.showPauseView(animated);
        showBanner();
        // Looked up only after the super call, because it reads mPauseView as the base class
        // leaves it; the close button is hidden so it cannot be used from the pause menu.
        mCloseButton = (Button)mPauseView.findViewById(R.id.ui_pause_menu_close_button);
        mCloseButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void hidePauseView(boolean animated) {
		super.hidePauseView(animated);
        hideBanner();
	}

	@Override
	public void setPauseButtonEnabled(final boolean enable) {
        // Posted so it may be called from the game thread. The pause button and the map button are
        // kept mutually exclusive: enabling pause hides and disables the map button, and disabling
        // pause shows and enables it.
        mUIThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                mBackButton = (Button)findViewById(R.id.ui_prepare_map_button);
                if( enable ){
                    mPauseButton.setVisibility(View.VISIBLE);

                    mBackButton = (Button) findViewById(R.id.ui_prepare_map_button);
                    mBackButton.setVisibility(View.GONE);
                    mBackButton.setEnabled(false);
                }
                else{
                    mPauseButton.setVisibility(View.GONE);

                    mBackButton = (Button) findViewById(R.id.ui_prepare_map_button);
                    mBackButton.setVisibility(View.VISIBLE);
                    mBackButton.setEnabled(true);
                }

                mPauseButton.setEnabled(enable);
            }
        });
	}

    @Override
    public void showPurchaseView() {
        SoundEngine.sharedManager().playSoundEffect("purchase.wav");
        super.showPurchaseView();
        // Listeners are set after the super call so they take effect on the purchase buttons as
        // the base method leaves them.
        mPurchaseBuyPointButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEngine.sharedManager().playSoundEffect("click.wav");
                // The buy button only reaches the in-app purchase screen when a root controller is
                // set; the cast requires it to be a HospitalStoryActivity.
                if (rootViewController != null) {
                    ((HospitalStoryActivity)rootViewController).showInAppPurchaseView();
                }
            }
        });
        mPurchaseTransferPointButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEngine.sharedManager().playSoundEffect("click.wav");
                transferPointOnClick(v);
            }
        });

        showBanner();
    }

    @Override
    public void setPurchaseViewButton(STAGEVIEW_BTN_TYPE type, Object target, String selector) {
        Method m = null;
        try {


            m = target.getClass().getMethod(selector, Object.class);
        } catch (SecurityException e) {
            Log.e("StageViewController", "Failed to find selector method");
            e.printStackTrace();
        } catch (NoSuchMethodException e1) {
            // Fall back to a selector without parameters
            try {
                // A null parameter array is treated by getMethod as an empty one, so this finds
                // the no-argument overload.
                m = target.getClass().getMethod(selector, (Class[]) null);
            } catch (SecurityException e) {
                Log.e("StageViewController", "Failed to find selector method");
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                Log.e("StageViewController", "Failed to find selector method");
                e.printStackTrace();
            }

        }

        if (m != null) {
            final Method _m = m;
            final Object _o = target;


            switch (type) {
                case STAGEVIEW_BTN_OK:
                    if (mPurchaseOKButton != null) {
                        mPurchaseOKButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Passes the clicked view only when the resolved method takes
                                    // a parameter, matching whichever overload the lookup found.
                                    if (_m.getParameterTypes() != null && _m.getParameterTypes().length > 0) {
                                        _m.invoke(_o, v);
                                    } else {
                                        _m.invoke(_o, (Object[]) null);
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    break;
                case STAGEVIEW_BTN_CANCEL:
                    if (mPurchaseCancelButton != null) {
                        mPurchaseCancelButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (_m.getParameterTypes() != null && _m.getParameterTypes().length > 0) {
                                        _m.invoke(_o, v);
                                        // The click sound plays only if the invocation returns
                                        // normally; any reflective failure is printed and skips
                                        // the sound.
                                        SoundEngine.sharedManager().playSoundEffect("click.wav");
                                    } else {
                                        _m.invoke(_o, (Object[]) null);
                                        SoundEngine.sharedManager().playSoundEffect("click.wav");
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    break;
                // Only the OK and Cancel types are handled here; any other type is logged and left
                // unbound.
                default:
                    Log.w("StageViewController", "Button type not found");
                    break;
            }
        }
    }

    @Override
    public void showTransferPointView() {
        super.showTransferPointView();

        // Replaces the base listener so the buy-points button in the transfer view opens the
        // in-app purchase screen, with the click sound only when a root controller exists.
        mTransferBuyPetPoints.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( rootViewController != null ) {
                    SoundEngine.sharedManager().playSoundEffect("click.wav");
                    ((HospitalStoryActivity)rootViewController).showInAppPurchaseView();
                }
            }
        });

    }

    @Override
    public void transferOKOnClick(Object sender) {
        // Sound, animation and the analytics event happen only when the conversion reports
        // success; a failed transfer gives no feedback here.
        if (this.transferGamePointToMoney()) {
            SoundEngine.sharedManager().playSoundEffect("moneyUp.wav");
            playTransferAnimation();
            FlurryAgent.logEvent("Clicked - transferToMoney");
        }
    }

    @Override
    public void transferCancelOnClick(Object sender) {
        SoundEngine.sharedManager().playSoundEffect("click.wav");
        this.hideTransferPointView();
    }

    @Override
    public void hidePurchaseView() {
        super.hidePurchaseView();
        hideBanner();
    }

    @Override
    public void showPrepareView() {
        super.showPrepareView();
        // Caches the map button after the base view is shown so setPrepareViewButton can bind it.
        mMapButton = (Button)findViewById(R.id.ui_prepare_map_button);
    }

    @Override
    public void setPrepareViewButton(STAGEVIEW_BTN_TYPE type, Object target, String selector) {
        Method m = null;
        try {
            m = target.getClass().getMethod(selector, Object.class);
        } catch (SecurityException e) {
            Log.e("StageViewController", "Failed to find selector method");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e("StageViewController", "Failed to find selector method");
            e.printStackTrace();
        }

        if (m != null) {
            final Method _m = m;
            final Object _o = target;
            switch (type) {
                case STAGEVIEW_BTN_MAP:
                    if (mMapButton != null) {
                        mMapButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    _m.invoke(_o, v);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    break;
                default:
                    // Types other than the map button are left to the base implementation.
                    super.setPrepareViewButton(type, target, selector);
                    break;
            }

        }
    }

    @Override
    public void showReportView() {
        this.showReportView( false );
    }

    @Override
    public void showReportView( final boolean levelup ) {
        // Proceeds only when there is no report view, it has no animation, or its animation has
        // not started. This skips re-showing while a show or hide animation is running or already
        // attached.
        if (mReportView == null ||
                (mReportView!= null && mReportView.getAnimation() == null) ||
                    (mReportView!= null && mReportView.getAnimation() != null && !mReportView.getAnimation().hasStarted()) ){
            super.showReportView(levelup);


            // Re-resolved after the super call so the cached labels refer to the report views
            // present in the hierarchy at that point.
            mReportHappyCustomers = (TextView)this.findViewById(R.id.report_happy_customer);
            mReportSadCustomers = (TextView)this.findViewById(R.id.report_sad_customer);
            mReportTodayEXPLabel = (TextView)this.findViewById(R.id.report_today_exp);
            mReportTodayMoneyLabel = (TextView)this.findViewById(R.id.report_today_money);
            mReportReqEXP = (TextView)this.findViewById(R.id.report_req_exp);
            mReportLevelUpImageView = (ImageView)this.findViewById(R.id.report_lv_up_icon);

        }
    }

    public void iReportViewButtonOnClick(){
        // The stage is paused before the report appears and stays paused until
        // resumeFromReportView runs.
        mStage.pauseGame();


        showReportView();
        boolean noMoreLevel = false;
        // A level-up EXP of -1 marks that no further level exists; setReportView then shows
        // "Coming soon" instead of a number.
        if( mStage.getLevelUpExp() == -1 ) {
            noMoreLevel = true;
            System.out.println("getLevelUpExp() == -1");
        }
        System.out.println( String.format("getLevelUpExp noMoreLevel = %s , lvUpExp = %.2f",
                noMoreLevel ? "true" : "false",mStage.getLevelUpExp()));

        setReportView( mStage.todayMoney ,
                       mStage.todayScore,
                       mStage.todayExp ,
                       mStage.todayPerfectFacilityUser ,
                       mStage.todayNormalFacilityUser,
                       mStage.todayWastedFacilityUser ,
                       noMoreLevel  ? -1.0f : mStage.getLevelUpExp() );

        // Each report opening rebinds OK so that it resumes the stage and hides the report.
        mReportOKButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeFromReportView();
            }
        });
    }

    public void resumeFromReportView(){
        mStage.resumeGame();
        hideReportView();
    }

    public void setReportView( int tMoney ,float tScore, int tExp , int perfectCustomers ,int happyCustomers
                                ,int sadCustomers , float nextExp ){
        // Defaults levelUp to false, so the level-up icon is hidden.
        this.setReportView( tMoney, tScore, tExp, perfectCustomers, happyCustomers, sadCustomers, nextExp, false );
    }

    public void setReportView( int tMoney ,float tScore, int tExp , int perfectCustomers ,int happyCustomers
                                ,int sadCustomers , float nextExp , final boolean levelUp){
        final int f_tMoney = tMoney;
        final int f_tExp = tExp;
        final int f_perfectCustomers = perfectCustomers;
        final int f_happyCustomers = happyCustomers;
        final int f_sadCustomers = sadCustomers;
        final float f_nextExp = nextExp;

        // Posted to the view's queue, so callers may be off the UI thread; all label writes and
        // the level-up icon change run together there.
        this.post(new Runnable() {
            @Override
            public void run() {
                showLevelUpImage(levelUp);
                // A negative nextExp shows "Coming soon"; otherwise the value is rounded to a
                // whole number, e.g. 150.4 shows "EXP 150".
                if( f_nextExp >=0 ){
                    mReportReqEXP.setText(String.format("EXP %.0f", f_nextExp));
                    System.out.println( String.format("facility %.0f" , f_nextExp));
                }
                else{
                    mReportReqEXP.setText("Coming soon");
                    System.out.println( String.format("facility %.0f" , f_nextExp));
                }


                if( f_perfectCustomers > 0 && f_happyCustomers == 0 && f_sadCustomers == 0){
                }


                // Perfect and happy customers are shown as a single count, e.g. 3 perfect and 2
                // happy show "5" next to "1" sad.
                mReportHappyCustomers.setText(String.format("%d" ,  f_perfectCustomers + f_happyCustomers));
                mReportSadCustomers.setText(  String.format("%d", f_sadCustomers));

                mReportTodayMoneyLabel.setText(String.format("%d",f_tMoney));
                mReportTodayEXPLabel.setText(String.format("%d", f_tExp));
            }
        });
    }



    @Override
    public void reportOnClick(Object sender) {
        // Unlike showReportView, this proceeds when the animation has ended, so a press during a
        // running animation is ignored.
        if( mReportView == null ||
                (mReportView!= null && mReportView.getAnimation() == null) ||
                    (mReportView!= null && mReportView.getAnimation() != null && mReportView.getAnimation().hasEnded()) )
        {
            // When paused, the press closes the report: pause is re-enabled, play resumes, and the
            // hide is posted to run after current UI work.
            if (mStage.isPausingGame()) {
                this.setPauseButtonEnabled(true);
                mStage.resumeGame();
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        hideReportView();
                    }
                });
            } else {
                mStage.pauseGame();

                if( mReportOKButton != null ){
                    // The OK reference is cleared before displayResult so the button is bound
                    // afresh in the posted step below.
                    mReportOKButton = null;
                }

                mStage.displayResult();

                this.post(new Runnable() {
                    @Override
                    public void run() {
                        // Binds OK back to this method, so the next press takes the resume branch
                        // above; pause is disabled meanwhile, which shows the map button.
                        setReportViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, FruitStageViewController.this, "reportOnClick");
                        setPauseButtonEnabled(false);
                    }
                });
            }

        }
    }


    public void backOnClick(Object sender){
        mStage.quitGame();
    }

    public void showBanner(){
        // Delegates to the root controller without a null check, unlike the purchase handlers that
        // test rootViewController first.
        rootViewController.showAdView();
    }

    public void hideBanner(){
        rootViewController.hideAdView();


    }

    @Override
    public void showNewDayView() {
        // Inflated and attached centred in the interface view on the first call only; later calls
        // just make the same view visible again. This runs on the caller's thread, not through the
        // UI handler.
        if (mNewDayView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mNewDayView = inflater.inflate(GameSetting.AutoLayout("newdayview"), null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mInterfaceView.addView(mNewDayView, lp);
        } else {
            mNewDayView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void hideNewDayView() {
        // Posts only if the view exists and is not already invisible, then re-checks for null
        // inside the runnable because it runs later.
        if (mNewDayView != null &&
                mNewDayView.getVisibility() != View.INVISIBLE) {
            mUIThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mNewDayView != null){

                        mNewDayView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Does nothing unless a report view exists. Showing is applied immediately on the calling
     * thread, while hiding is posted to the UI handler.
     */
    public void showLevelUpImage( boolean show ){
        if( mReportView != null ){
            if( show ){
                if (mReportLevelUpImageView != null) {
                    mReportLevelUpImageView.setVisibility(VISIBLE);
                }
            }
            else{
                mUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mReportLevelUpImageView != null) {
                            mReportLevelUpImageView.setVisibility(INVISIBLE);
                        }
                    }
                });            }

        }
    }

}
