/*
 * Checks GameSetting's lookups after FruitGameSetting.init. A class name resolves to the game's
 * own subclass when there is one, so PrettyStaff gives FruitPrettyStaff, and otherwise to the
 * given default class. A layout name resolves to the game's own layout, so newdayview gives
 * fruitnewdayview, or else to the shared layout of that name.
 */
package com.velvovan.dcgt;

import static org.junit.Assert.assertEquals;

import com.velvovan.HospitalStory.FruitGameSetting;
import com.velvovan.HospitalStory.FruitPrettyStaff;
import com.velvovan.HospitalStory.R;
import com.velvovan.prettytemplate.PrettyObstacle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameSettingTest {
	@Before
	public void setUp() {
		FruitGameSetting.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void theGamesOwnClassIsTakenElseTheDefault() {
		assertEquals(FruitPrettyStaff.class, GameSetting.getClassByName("PrettyStaff", "com.velvovan.prettytemplate.PrettyStaff"));
		assertEquals(PrettyObstacle.class, GameSetting.getClassByName("PrettyObstacle", "com.velvovan.prettytemplate.PrettyObstacle"));
	}

	@Test
	public void theGamesOwnLayoutIsTakenElseTheSharedOne() {
		assertEquals(R.layout.fruitnewdayview, GameSetting.AutoLayout("newdayview"));
		assertEquals(R.layout.profile_dialog, GameSetting.AutoLayout("profile_dialog"));
	}
}
