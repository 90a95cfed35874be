package com.velvovan.dcgt.stage;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovan.HospitalStory.HospitalStoryActivity;
import com.velvovan.HospitalStory.R;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.MenuScreensTest;
import com.velvovan.prettytemplate.PrettyObject;
import com.velvovan.prettytemplate.PrettyStage;

import java.time.Duration;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game as a player reaches its stage: a fresh launch, New Game with a name, loading, then the
 * stage. Shared by the stage's tests.
 */
public class StagePlay {
	public final HospitalStoryActivity activity;

	StagePlay(HospitalStoryActivity activity) {
		this.activity = activity;
	}

	/** As tutorial, then Skip on the first day's dialogue: the day goes on. */
	public static StagePlay newGame(String name) throws Exception {
		StagePlay play = tutorial(name);
		play.tap(R.id.ui_dialogue_skip_button);
		return play;
	}

	/**
	 * Launches the game afresh (no profile) and plays New Game with the name up to the stage and
	 * its first day's dialogue.
	 */
	public static StagePlay tutorial(String name) throws Exception {
		StagePlay play = new StagePlay(MenuScreensTest.start());
		play.tap(R.id.ui_menu_start_btn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.ui_profile_edit_text)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		play.untilStage();
		play.waitMs(500);
		return play;
	}

	/** Ends a test's game: the play field's engine and the sound timer outlive the activity. */
	public static void end() throws Exception {
		DCGraphicEngine.releaseManager();
		MenuScreensTest.stopSoundTimer();
	}

	/** Runs the main looper, in real time for the loading's own thread, until the stage shows. */
	public void untilStage() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (view() == null && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		waitMs(100);
	}

	/** The stage screen showing, or null. */
	public StageViewController view() {
		ViewGroup root = activity.mRootUIView;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof StageViewController) {
				return (StageViewController) root.getChildAt(i);
			}
		}
		return null;
	}

	public PrettyStage stage() {
		return view().mStage;
	}

	/** Lets ms pass on the main looper's clock: the play field's frames, posts and delays. */
	public void waitMs(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Clicks the shown view with the id and lets what it posts run. */
	public View tap(int id) {
		View v = activity.findViewById(id);
		if (v == null || !v.isShown()) {
			throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
		}
		v.performClick();
		waitMs(20);
		return v;
	}

	public String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of one of the play field's menu bar labels. */
	public static String label(CCBitmapFontAtlas label) {
		return label.getString().toString();
	}

	/** Pauses, quits to the menu (which saves) and resumes the game from the menu up to the stage. */
	public void quitAndResume() throws InterruptedException {
		tap(R.id.stage_pause_button);
		tap(R.id.ui_pause_menu_quit_button);
		tap(R.id.ui_menu_resume_btn);
		untilStage();
	}

	/** Brings the stage to the prepare phase of the day at the level, through a quit and Resume. */
	public void prepare(int day, int level) throws InterruptedException {
		stage().setDay(day);
		stage().setLevel(level);
		stage().stageTime = 0;
		quitAndResume();
	}

	/** Touches the play field where the object's sprite is, as a finger would. */
	public void touch(PrettyObject object) {
		CGPoint p = object.sprite().getPosition();
		View gl = CCDirector.sharedDirector().getOpenGLView();
		float y = CCDirector.sharedDirector().winSize().height - p.y;
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, y, 0);
			gl.dispatchTouchEvent(e);
			e.recycle();
			waitMs(20);
		}
		waitMs(20);
	}
}
