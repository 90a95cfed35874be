/*
 * Drives the app under Robolectric as a scripted device. A stack of ActivityControllers mirrors
 * the back stack, and settle brings it in line with activities that finished or were started.
 * command parses one text line and settles before and after it. Views are found by resource id
 * name across the open windows, topmost first. Touches and node listings convert between screen
 * points and the cocos GL view's own coordinates. waitMs advances the looper clock and wall time
 * together in STEP-sized slices.
 */
package com.velvovan.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the device's part for the game under Robolectric: starts the activities that are started,
 * ends the finished ones, runs the main looper and passes taps, text, touches and Back on.
 */
public class Device {

	/**
	 * Milliseconds of looper time that waitMs runs between two settles.
	 */
	static final long STEP = 10;

	/**
	 * Controllers of the live activities, oldest first; the last one is the foreground activity
	 * returned by activity().
	 */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	public Device(Class<? extends Activity> launcher) {
		// Audio is not decoded here: every sound file opens as an hour of sound, so that looping
		// music never wraps within a run (the shadow player's events pile up at each wrap).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// setup() takes the launcher through create, start and resume, so it is in the foreground
		// before the first command.
		stack.add(Robolectric.buildActivity(launcher).setup());
	}

	public Activity activity() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets ms pass, on the main looper's clock and in real time (the game's threads sleep real time). */
	public void waitMs(long ms) throws InterruptedException {
		long start = System.currentTimeMillis();
		// Only whole steps run: waitMs(25) idles at t = 10 and t = 20 and then settles once more,
		// so a remainder below STEP is dropped.
		for (long t = STEP; t <= ms; t += STEP) {
			ShadowLooper.idleMainLooper(STEP, TimeUnit.MILLISECONDS);
			settle();
			// Sleeps just long enough for wall time to catch up with looper time; if settling
			// already took longer, it does not sleep.
			long ahead = start + t - System.currentTimeMillis();
			if (ahead > 0) {
				Thread.sleep(ahead);
			}
		}
		settle();
	}

	/** Runs what is due, ends finished activities and starts the ones asked for. */
	void settle() {
		ShadowLooper.idleMainLooper();
		boolean uncovered = false;
		// Walking from the top down means removing index i never shifts an entry still to be
		// visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				// Only the top activity is resumed, so only it is paused first; finishing it
				// uncovers the one below, which is brought back at the end unless a new activity
				// is started over it.
				if (i == stack.size() - 1) {
					c.pause();
					uncovered = true;
				}
				c.stop().destroy();
				stack.remove(i);
			}
		}
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// An intent without a component names no class to build, so it is dropped.
			if (next.getComponent() == null) {
				continue;
			}
			// The top is paused and stopped before a new activity covers it, except when it was
			// just uncovered: it is still stopped from when it was covered before.
			if (!stack.isEmpty() && !uncovered) {
				stack.get(stack.size() - 1).pause().stop();
			}
			try {
				stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			// The new activity is the top now, so nothing uncovered is waiting to be restarted.
			uncovered = false;
		}
		if (uncovered && !stack.isEmpty()) {
			// restart then resume takes the uncovered activity from stopped back to the
			// foreground.
			stack.get(stack.size() - 1).restart().resume();
		}
		// A second idle runs whatever the lifecycle callbacks above posted.
		ShadowLooper.idleMainLooper();
	}

	public void command(String line, PrintStream out) throws Exception {
		settle();
		// At most three parts, so the text of row and type keeps its spaces: "type name Ann Lee"
		// gives type, name and "Ann Lee".
		String[] w = line.trim().split("\\s+", 3);
		switch (w[0]) {
		// A blank line trims and splits to a single empty word.
		case "":
			return;
		case "wait":
			// Returns at once, since waitMs ends with its own settle.
			waitMs(Long.parseLong(w[1]));
			return;
		case "tap": {
			View v = find(w[1]);
			if (v == null || !v.isEnabled()) {
				out.println("no enabled view " + w[1]);
			} else {
				v.performClick();
			}
			break;
		}
		case "row":
			pickRow(out, w[1], w.length > 2 ? w[2] : "");
			break;
		case "type": {
			View v = find(w[1]);
			if (v instanceof TextView) {
				((TextView) v).setText(w.length > 2 ? w[2] : "");
			} else {
				out.println("no text view " + w[1]);
			}
			break;
		}
		case "touch":
			// touch and drag split again without a limit to reach their 2 or 4 numbers; 1 step is
			// a plain tap, 10 steps give a drag with 9 moves.
			touch(out, line.trim().split("\\s+"), 1);
			break;
		case "drag":
			touch(out, line.trim().split("\\s+"), 10);
			break;
		case "dialog":
			// substring(6) drops the word "dialog", so button text may contain spaces.
			pressDialogButton(out, line.trim().substring(6).trim());
			break;
		case "back": {
			// Back goes to a showing dialog first, as on a device.
			Dialog d = dialog();
			if (d != null) {
				d.onBackPressed();
			} else if (activity() != null) {
				activity().onBackPressed();
			}
			break;
		}
		case "screen":
			screen(out);
			break;
		case "shot":
			shot(w[1]);
			break;
		default:
			out.println("unknown command: " + line);
		}
		settle();
	}

	/** Prints the activity, the visible views, the dialog showing, the last toast and the play field's visible nodes. */
	void screen(PrintStream out) {
		out.println("activity " + (activity() == null ? "none" : activity().getClass().getSimpleName()));
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			out.println("dialog title=\"" + shadowOf((AlertDialog) d).getTitle() + "\" message=\"" + shadowOf((AlertDialog) d).getMessage() + "\"");
			// The three AlertDialog button slots; only buttons that exist and are shown are
			// printed.
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.isShown()) {
					out.println("dialog button \"" + b.getText() + "\"");
				}
			}
		}
		List<View> roots = roots();
		// roots() lists the topmost window first, so walking backwards prints the activity window
		// first and the topmost dialog last.
		for (int i = roots.size() - 1; i >= 0; i--) {
			printViews(out, roots.get(i), 0);
		}
		if (ShadowToast.getLatestToast() != null) {
			out.println("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		if (playField() != null && CCDirector.sharedDirector().getRunningScene() != null) {
			int[] at = new int[2];
			playField().getLocationOnScreen(at);
			printNodes(out, CCDirector.sharedDirector().getRunningScene(), 0, at);
		}
	}

	static void printViews(PrintStream out, View v, int depth) {
		if (!v.isShown()) {
			return;
		}
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
		// A view with neither an id nor text prints no line, but its children are still visited.
		if (v.getId() != View.NO_ID || !text.isEmpty()) {
			String id = "-";
			try {
				// getResourceEntryName throws for an id with no resource entry, and the view is
				// printed with "-".
				id = v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
			}
			out.println("  ".repeat(depth) + "view " + id + " " + v.getClass().getSimpleName() + " \"" + text + "\"" + (v.isEnabled() ? "" : " disabled"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printViews(out, ((ViewGroup) v).getChildAt(i), depth + 1);
			}
		}
	}

	static void printNodes(PrintStream out, CCNode n, int depth, int[] at) {
		if (!n.getVisible()) {
			return;
		}
		String what = n instanceof CCLabel ? "label \"" + ((CCLabel) n).getString() + "\""
				: n instanceof CCBitmapFontAtlas ? "label \"" + ((CCBitmapFontAtlas) n).getString() + "\""
				: n instanceof CCSprite && ((CCSprite) n).getTexture() != null ? "sprite " + ((CCSprite) n).getTexture().getName() : null;
		if (what != null) {
			// Where the node's position lies in screen points, as touch takes them: the parent's
			// convertToNodeSpace is affine, so it is solved for the screen point landing on it.
			float x = n.getPosition().x, y = n.getPosition().y;
			if (n.getParent() != null) {
				// The three converted points give the affine screen-to-node map: o is where the
				// origin lands, and ex - o and ey - o are its columns. Inverting that 2x2 matrix
				// gives the screen point that lands on the node's position. For example, with a =
				// d = 0.5, b = c = 0 and o at 0,0, det is 0.25 and a node at 10,20 gives 20,40.
				CGPoint o = n.getParent().convertToNodeSpace(0, 0), ex = n.getParent().convertToNodeSpace(1, 0), ey = n.getParent().convertToNodeSpace(0, 1);
				float a = ex.x - o.x, b = ey.x - o.x, c = ex.y - o.y, d = ey.y - o.y, det = a * d - b * c;
				float rx = x - o.x, ry = y - o.y;
				x = (d * rx - b * ry) / det;
				y = (a * ry - c * rx) / det;
			}
			// Cocos y grows up from the bottom while view y grows down, so y is flipped by the
			// window height and shifted by the GL view's place on screen.
			out.println("  ".repeat(depth) + "node " + what + " at " + Math.round(at[0] + x) + "," + Math.round(at[1] + CCDirector.sharedDirector().winSize().height - y));
		}
		for (CCNode c : n.getChildren()) {
			printNodes(out, c, depth + 1, at);
		}
	}

	/** The topmost dialog that is showing, or null. */
	Dialog dialog() {
		// Searched from the end of the list, so the most recently shown dialog that still shows is
		// returned.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The windows on screen, topmost first. */
	List<View> roots() {
		List<View> roots = new ArrayList<View>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				roots.add(shown.get(i).getWindow().getDecorView());
			}
		}
		if (activity() != null) {
			roots.add(activity().getWindow().getDecorView());
		}
		return roots;
	}

	View find(String idName) {
		// getIdentifier gives 0 for an unknown name, and find(View, int) matches no view for id 0.
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
		for (View root : roots()) {
			View v = find(root, id);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static View find(View v, int id) {
		// Hidden views and their whole subtrees are skipped, so a command never reaches a view
		// that is not on screen.
		if (!v.isShown()) {
			return null;
		}
		if (id != 0 && v.getId() == id) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children are searched last to first, the order they are drawn on top, so of two
			// matches the upper one wins.
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View f = find(g.getChildAt(i), id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Picks the row of the list with that id whose text is text, as a finger on the row would. */
	void pickRow(PrintStream out, String idName, String text) {
		View list = find(idName);
		if (list instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) list;
			for (int i = 0; i < a.getChildCount(); i++) {
				if (hasText(a.getChildAt(i), text)) {
					// Child i is the i-th row on screen, so its adapter position adds the first
					// visible position: child 2 with first visible position 5 is position 7.
					int pos = a.getFirstVisiblePosition() + i;
					a.performItemClick(a.getChildAt(i), pos, a.getItemIdAtPosition(pos));
					return;
				}
			}
		}
		out.println("no row " + text + " in " + idName);
	}

	static boolean hasText(View v, String text) {
		// The whole text must match exactly; a row counts if any TextView inside it matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	void pressDialogButton(PrintStream out, String text) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.isShown() && text.contentEquals(b.getText())) {
					b.performClick();
					return;
				}
			}
		}
		out.println("no dialog button " + text);
	}

	/** The play field: the cocos GL view, when one is attached and showing. */
	View playField() {
		for (View root : roots()) {
			View v = findGL(root);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static View findGL(View v) {
		if (v instanceof CCGLSurfaceView) {
			// A hidden GL view counts as absent, and the search moves on to the next sibling.
			return v.isShown() ? v : null;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = findGL(g.getChildAt(i));
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** A touch going down at the first point and up at the last, moving between them in steps. */
	void touch(PrintStream out, String[] w, int steps) {
		View gl = playField();
		if (gl == null) {
			out.println("no play field");
			return;
		}
		int[] at = new int[2];
		gl.getLocationOnScreen(at);
		// Command coordinates are screen points, while the view's events take local ones, so the
		// view's screen location is subtracted.
		float x1 = Float.parseFloat(w[1]) - at[0], y1 = Float.parseFloat(w[2]) - at[1];
		// Only drag reads a second point; with one step the up event lands where the down did.
		float x2 = steps > 1 ? Float.parseFloat(w[3]) - at[0] : x1, y2 = steps > 1 ? Float.parseFloat(w[4]) - at[1] : y1;
		long down = SystemClock.uptimeMillis();
		send(gl, down, MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i < steps; i++) {
			// With 10 steps the moves go at tenths 1 to 9: a drag from x 0 to 100 moves through
			// 10, 20, … 90 and goes up at 100.
			send(gl, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
		}
		send(gl, down, MotionEvent.ACTION_UP, x2, y2);
	}

	static void send(View v, long down, int action, float x, float y) {
		// Every event carries the same down time, so the view sees them as one gesture.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		// 16 ms of looper time after each event lets what the touch posted run before the next
		// event.
		ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
	}

	void shot(String file) throws IOException {
		View root = activity().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		// A showing dialog's window is drawn over the activity's picture, centred on it, as it
		// would appear on screen.
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
		}
		FileOutputStream o = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
	}
}
