/*
 * Reads property lists through NSPropertyListReader and NSMutableDictionary from three sources: a
 * shipped asset with nested dicts and arrays, hand-written XML packed as the only asset of a
 * temporary zip, and a file NSPropertyListWriter produced. getData takes slash-separated paths
 * whose numeric parts index arrays. The reader loads files by asset name from
 * NSObject.sharedActivity. Each test replaces that activity, and the @After puts back the one
 * saved when the test object was built.
 */
package com.velvovan.iPhoneToAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NSPropertyListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Taken when the test instance is created, before any test body replaces it.
	 */
	private Activity mShared = NSObject.sharedActivity;

	@After
	public void restoreSharedActivity() {
		NSObject.sharedActivity = mShared;
	}

	/** An activity whose assets are one plist, for text no shipped plist holds. */
	static class PlistActivity extends Activity {
		/**
		 * A fresh AssetManager with no paths; only the zip added in shareActivityWithOnlyAsset is
		 * visible through it.
		 */
		AssetManager assets = new AssetManager();

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	/** Makes a PlistActivity whose one asset is these bytes under this name the shared activity. */
	private void shareActivityWithOnlyAsset(String name, byte[] bytes) throws Exception {
		File apk = tmp.newFile("plist.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		// Assets sit under assets/ inside a package file, so the entry assets/NAME is found by the
		// asset name NAME.
		zip.putNextEntry(new ZipEntry("assets/" + name));
		zip.write(bytes);
		zip.close();
		PlistActivity activity = new PlistActivity();
		activity.assets.addAssetPath(apk.getPath());
		NSObject.sharedActivity = activity;
	}

	@Test
	public void anAssetPlistReadsWithTypedValuesThroughDictsAndArrays() {
		// Built but not set up; only its assets are reached, and those are the app's own, where
		// shared/StageDNA.plist lives.
		NSObject.sharedActivity = Robolectric.buildActivity(Activity.class).get();
		NSDictionary dna = NSMutableDictionary.dictionaryWithContentsOfFile("shared/StageDNA.plist");
		// Numeric segments such as facilityUserGenerator/0 pick an array element, so the path
		// mixes dict keys and indexes down to one number.
		assertEquals(28, ((NSNumber) dna.getData("DNADict/4/level/1/facilityUserGenerator/0/enterCoordinate/y")).intValue());
		assertEquals(1, ((NSNumber) dna.getData("DNADict/4/level/1/facilityUserGenerator/0/dnaIDArray/0")).intValue());
		assertTrue(((NSNumber) dna.getData("DNADict/4/day1autoStart")).boolValue());
		assertEquals("stage4_map.txt", dna.getData("DNADict/4/level/1/map"));
		// This value comes back as the string "50", not an NSNumber, so it is compared as text.
		assertEquals("50", dna.getData("DNADict/4/level/1/facilityCycle/endDNAIDArray/0"));
	}

	@Test
	public void textAroundAnEntityKeepsItsSpacesAndRealsAreDoubles() throws Exception {
		shareActivityWithOnlyAsset("t.plist", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict><key> name </key><string> Tom &amp; Jerry </string>"
				+ "<key>grid</key><array><array><real>0.5</real><false/></array></array></dict></plist>").getBytes("UTF-8"));
		NSDictionary dict = (NSDictionary) NSPropertyListReader.propertyListFromFilePathName("t.plist");
		// The spaces around the key and the string are dropped while the &amp; entity turns into &
		// with its inner spaces kept: " name " is found as "name" and gives "Tom & Jerry".
		assertEquals("Tom & Jerry", dict.getData("name"));
		// grid/0/0 is the first element of the first inner array; a real reads as an NSNumber
		// whose double is exactly 0.5, hence delta 0.
		assertEquals(0.5, ((NSNumber) dict.getData("grid/0/0")).doubleValue(), 0);
		assertEquals(false, ((NSNumber) dict.getData("grid/0/1")).boolValue());
	}

	@Test
	public void aDictionaryTheWriterSavedReadsBack() throws Exception {
		NSMutableDictionary saved = new NSMutableDictionary();
		saved.setObject("Ann", "name");
		File plist = tmp.newFile("out.plist");
		assertTrue(NSPropertyListWriter.writePropertyList(saved, plist.getPath(), false));
		// The saved file is copied into the zip because the reader loads by asset name, not by
		// file path.
		shareActivityWithOnlyAsset("out.plist", Files.readAllBytes(plist.toPath()));
		NSDictionary dict = (NSDictionary) NSPropertyListReader.propertyListFromFilePathName("out.plist");
		assertEquals("Ann", dict.getData("name"));
	}
}
