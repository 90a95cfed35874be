/*
 * Checks the text NSPropertyListWriter puts in the file. Each dict key is followed directly by its
 * value. Strings become string elements and an int NSNumber becomes a real (3 gives 3.0). Arrays
 * become array elements, and NSData becomes base64 inside data.
 */
package com.velvovan.iPhoneToAndroid;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NSPropertyListWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theWriterPutsKeysStringsNumbersAndArraysInTheFile() throws Exception {
		NSMutableDictionary dict = new NSMutableDictionary();
		dict.setObject("Ann", "name");
		NSMutableArray scores = new NSMutableArray();
		scores.addObject(NSNumber.numberWithInt(3));
		dict.setObject(scores, "scores");
		File file = tmp.newFile("out.plist");

		assertTrue(NSPropertyListWriter.writePropertyList(dict, file.getPath(), false));
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<key>name</key><string>Ann</string>"));
		assertTrue(xml, xml.contains("<key>scores</key><array><real>3.0</real></array>"));
	}

	@Test
	public void dataIsWrittenAsBase64() throws Exception {
		NSData data = new NSData();
		// Bytes 0x00, 0xFF, 0x41 are 24 bits that split into the 6-bit groups 0, 15, 61, 1, which
		// base64 writes as A, P, 9, B.
		data._bytes = new byte[] { 0, -1, 'A' };
		File file = tmp.newFile("data.plist");

		assertTrue(NSPropertyListWriter.writePropertyList(data, file.getPath(), false));
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<data>AP9B</data>"));
	}
}
