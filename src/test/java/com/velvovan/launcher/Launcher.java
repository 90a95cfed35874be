package com.velvovan.launcher;

import com.velvovan.HospitalStory.SplashScreenActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game at its launcher activity under Robolectric and reads commands from standard
 * input, one a line, until its end: wait MS, tap ID, row ID TEXT, type ID TEXT, touch X Y, drag X1 Y1 X2 Y2,
 * dialog TEXT, back, screen, shot FILE. Run through main (see README); surefire skips this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w683dp-h384dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Launcher.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Device device = new Device(SplashScreenActivity.class);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			device.command(line, System.out);
		}
	}
}
