/*
 * Tests a game character's walking and dragging on the graphic engine, moving time forward through
 * the main looper's clock. Watcher counts arrivals, touch starts and drag ends. Whenever the
 * z-order update signal fires, it also records the whole grid cell holding the sprite. The first
 * test walks a path found on a 3 by 3 map with its centre blocked and checks the route avoids the
 * centre, ends on the goal and signals arrival once. The second drags a sprite and checks that it
 * follows the finger plus its offset and that the drag ends once.
 */
package com.velvovan.dcgt.gamesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velvovan.PathFindingSystem.PathFindingManager;
import com.velvovan.PathFindingSystem.PathMap;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.GameSetting;

import java.time.Duration;
import java.util.HashSet;

import org.cocos2d.types.CGPoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-mdpi")
public class GameCharacterTest {
	public static class Watcher {
		public int arrivals;
		public int touches;
		public int dragEnds;
		/**
		 * Each key is "x,y" from the unit position cut to whole numbers, so visiting cell (1,0)
		 * adds "1,0".
		 */
		public HashSet<String> cells = new HashSet<String>();

		public void arrived(GameCharacter character) {
			arrivals++;
		}

		public void touched(GameObject object) {
			touches++;
		}

		public void dragEnded(GameObject object) {
			dragEnds++;
		}

		public void moved(GameObject object) {
			CGPoint unit = GameUnit.unitFromPixel(object.sprite().getPosition());
			cells.add((int) unit.x + "," + (int) unit.y);
		}
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Before
	public void attach() {
		Context context = RuntimeEnvironment.getApplication();
		GameSetting.setContext(context);
		DCGraphicEngine.sharedManager().attachToView(new FrameLayout(context), context);
	}

	@After
	public void release() {
		DCGraphicEngine.releaseManager();
	}

	@Test
	public void walksTheFoundPathAroundABlockedCellAndSignalsArrivalOnce() throws Exception {
		// The instance initializer fills the rows directly: '.' cells around a '#' centre, which
		// the assertions below expect the path to avoid.
		PathMap map = new PathMap("no-such-map") {
			{
				mRows.add("...");
				mRows.add(".#.");
				mRows.add("...");
				mWidth = 3;
			}
		};
		GameCharacter character = new GameCharacter();
		character.initSpriteWithFile("vfx006.png");
		// The start (0,1) and goal (2,1) lie on either side of the blocked centre, so a straight
		// walk is impossible.
		character.sprite().setPosition(GameUnit.pixelFromUnit(CGPoint.make(0, 1)));
		DCGraphicEngine.sharedManager().layer().addChild(character.sprite());
		Watcher watcher = new Watcher();
		character.reachDestSignal().addListener(watcher, Watcher.class.getMethod("arrived", GameCharacter.class));
		character.updateZSignal().addListener(watcher, Watcher.class.getMethod("moved", GameObject.class));
		// 8 units a second, given to the character in pixels.
		character.setWalkPPS(GameUnit.pixelLengthFromUnitLength(8));

		character.addWaypointArray(GameUnit.pixelArrayFromUnitArray(
				PathFindingManager.sharedManager().findPathForMap(map, CGPoint.make(0, 1), CGPoint.make(2, 1))));
		// At 8 units a second, 300 ms covers 2.4 units. Any route through cell centres that avoids
		// (1,1) is at least two diagonal steps, about 2.83 units, so there is no arrival yet.
		idle(300);
		assertEquals(0, watcher.arrivals);
		idle(1000);
		// By 1.3 s the character has arrived and signalled it once.
		assertEquals(1, watcher.arrivals);
		assertTrue(CGPoint.equalToPoint(GameUnit.pixelFromUnit(CGPoint.make(2, 1)), character.sprite().getPosition()));
		// The path went through the top-middle cell and never through the blocked centre.
		assertTrue(watcher.cells.contains("1,0"));
		assertFalse(watcher.cells.contains("1,1"));
		// Another half second passes with no repeated arrival signal.
		idle(500);
		assertEquals(1, watcher.arrivals);
	}

	@Test
	public void aDraggedCharacterFollowsTheFingerAndTheDragEndsOnce() throws Exception {
		GameCharacter character = new GameCharacter();
		character.initSpriteWithFile("vfx006.png");
		character.sprite().setPosition(100, 100);
		character.dragEnable(true);
		character.dragDefaultOffset(CGPoint.make(0, 25));
		DCGraphicEngine.sharedManager().layer().addChild(character.sprite());
		Watcher watcher = new Watcher();
		character.touchBeganSignal().addListener(watcher, Watcher.class.getMethod("touched", GameObject.class));
		character.dragEndSignal().addListener(watcher, Watcher.class.getMethod("dragEnded", GameObject.class));
		idle(20);

		float height = DCGraphicEngine.screenSize().height;
		// height - 100 in touch coordinates is the sprite's own position (100,100) in the layer.
		touch(MotionEvent.ACTION_DOWN, 100, height - 100);
		touch(MotionEvent.ACTION_MOVE, 150, height - 120);
		assertTrue(character.getIsDragging());
		// The finger at layer point (150,120) plus the offset (0,25) gives (150,145).
		assertTrue(CGPoint.equalToPoint(CGPoint.make(150, 145), character.sprite().getPosition()));
		touch(MotionEvent.ACTION_UP, 150, height - 120);
		// One touch start and one drag end are counted for the whole gesture.
		assertEquals(1, watcher.touches);
		assertEquals(1, watcher.dragEnds);
		assertFalse(character.getIsDragging());
	}

	private void touch(int action, float x, float y) {
		// Each touch is followed by 20 ms of simulated time, so the engine handles it before the
		// next step.
		DCGraphicEngine.sharedManager().getCCGLSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle(20);
	}
}
