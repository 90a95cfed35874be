/*
 * Parses an XML property list from the app's asset folder into nested NSMutableDictionary and
 * NSMutableArray objects holding Strings and NSNumbers. A SAX handler builds the tree as elements
 * stream past. A container start tag pushes the current parent onto a stack and attaches the new
 * container to it, a value end tag adds a value to the current container, and a container end tag
 * pops the stack. The first dict or array seen becomes the root that is returned, or null if
 * opening or parsing fails.
 */
package com.velvovan.iPhoneToAndroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class NSPropertyListReader extends NSObject {	
	public static NSObject propertyListFromFilePathName(String filepath) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// the handler matches localName, which a parser gives only when namespace-aware
		spf.setNamespaceAware(true);
		
		try {
			// All four features share one try block, so if the parser rejects one, the ones after
			// it are left unset and parsing goes ahead with the parser's defaults for them.
			spf.setFeature("http://xml.org/sax/features/validation", false);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// the plist DOCTYPE names a DTD on the web; it is not fetched
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXNotRecognizedException e1) {
			e1.printStackTrace();
		} catch (SAXNotSupportedException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		
		NSPropertyListSaxHandler saxhandler = new NSPropertyListSaxHandler();
		// Parse the file from the asset folder; the stream is closed however parsing ends
		try (InputStream stream = sharedActivity.getAssets().open(filepath)) {
			SAXParser parser = spf.newSAXParser();
			parser.parse(stream, saxhandler);
			// The result is the handler's root container; a file whose top element is a bare value
			// yields null.
			return saxhandler.getResult();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	private static class NSPropertyListSaxHandler extends DefaultHandler {
		
		private String mCurKey;
		/**
		 * Text of the element being read; characters may arrive in several chunks, so it is
		 * appended to, and it is reset at each value start tag.
		 */
		private String mBuffer;
		/**
		 * Name of the element most recently started; it still holds a closed element's name until
		 * the next start tag.
		 */
		private String mCurNodeName;
		NSObject mParseRoot;
		/**
		 * Container that receives the next value: the root, or the innermost open dict or array.
		 */
		NSObject mCurNode;
		/**
		 * Parents of mCurNode, innermost last; the root itself is never pushed, so the stack is
		 * empty while the root is current.
		 */
		Vector<NSObject> mObjectStack;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mCurNodeName = "";
			mParseRoot = null;
			mObjectStack = new Vector<NSObject>();
			mCurNode = null;
			// Holds the last key read until a value or container has used it, then it is cleared.
			mCurKey = "";
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
			mCurNodeName = localName;
			if (localName.equals("key")) {
				mCurKey = "";
				mBuffer = "";
			} else if (localName.equals("integer")) {
				mBuffer = "";
			} else if (localName.equals("boolean")) {
				mBuffer = "";
			} else if (localName.equals("real")) {
				mBuffer = "";
			} else if (localName.equals("string")) {
				mBuffer = "";
			} else if (localName.equals("data")) {
				mBuffer = "";
			} else if (localName.equals("dict")) {
				assert mCurNode != null || mParseRoot == null : "parent is null, not root.";
				// Example: <dict><key>a</key><array><integer>1</integer></array></dict> makes the
				// root dict, stores a new array under a with the root pushed, appends 1 to that
				// array, and on </array> pops back to the root.
				if (mParseRoot == null) {
					mParseRoot = NSMutableDictionary.dictionaryWithCapacity(10);
					mCurNode = mParseRoot;
				} else if (mCurNode instanceof NSMutableDictionary && mCurKey != "") {
					mObjectStack.add(mCurNode);
					mCurNode = NSMutableDictionary.dictionaryWithCapacity(10);
					((NSMutableDictionary) mObjectStack.lastElement()).setObject(mCurNode, mCurKey);
					mCurKey = "";
				} else if (mCurNode instanceof NSMutableArray) {
					mObjectStack.add(mCurNode);
					mCurNode = NSMutableDictionary.dictionaryWithCapacity(10);
					((NSMutableArray) mObjectStack.lastElement()).addObject(mCurNode);				
				} else {
					assert false :"expected key not found.";
				}
			} else if (localName.equals("array")) {
				assert mCurNode != null || mParseRoot == null : "parent is null, not root.";
				assert mCurNode instanceof NSMutableDictionary || mCurNode instanceof NSMutableArray : "parent is not a container";
				if (mParseRoot == null) {
					mParseRoot = NSMutableArray.arrayWithCapacity(10);
					mCurNode = mParseRoot;
				} else if (mCurNode instanceof NSMutableDictionary && mCurKey != "") {
					mObjectStack.add(mCurNode);
					mCurNode = NSMutableArray.arrayWithCapacity(10);
					((NSMutableDictionary) mObjectStack.lastElement()).setObject(mCurNode, mCurKey);
					mCurKey = "";
				} else if (mCurNode instanceof NSMutableArray) {
					mObjectStack.add(mCurNode);
					mCurNode = NSMutableArray.arrayWithCapacity(10);
					((NSMutableArray) mObjectStack.lastElement()).addObject(mCurNode);				
				} else {
					assert false :"expected key not found.";
				}
			}
		}
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Only text inside these elements is kept; data text is skipped, and endElement builds
			// no value for data, so data entries never reach the tree.
			if (mCurNodeName.equals("key") ||
				mCurNodeName.equals("integer") ||
				mCurNodeName.equals("boolean") ||
				mCurNodeName.equals("real") ||
				mCurNodeName.equals("string")) {
				mBuffer = mBuffer.concat(new String(ch, start, length));
			}
		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Closing a container restores its parent; closing the root leaves the empty stack as
			// it is.
			if (localName.matches("dict") || localName.matches("array")) {
				if (!mObjectStack.isEmpty()) {
					mCurNode = mObjectStack.lastElement();
					mObjectStack.remove(mObjectStack.size() - 1);
				}
			} else {
				Object o = null;
				if (localName.equals("key")) {
					mCurKey = mBuffer.trim();
				} else {
					if (localName.equals("integer")) {
						// Parsed as a long after trimming; text that is not an integer throws
						// NumberFormatException.
						o = NSNumber.numberWithInt(Long.parseLong(mBuffer.trim())); 
						mBuffer = "";
					} else if (localName.equals("true")) {
						o = NSNumber.numberWithBoolean(true);
						mBuffer = "";
					} else if (localName.equals("false")) {
						o = NSNumber.numberWithBoolean(false);
						mBuffer = "";
					} else if (localName.equals("real")) {
						// Unlike the other values this text is not trimmed, though
						// Double.parseDouble itself ignores leading and trailing whitespace.
						o = NSNumber.numberWithDouble(Double.parseDouble(mBuffer));
					} else if (localName.equals("string")) {
						o = mBuffer.trim();
					}
					
					if (o != null) {
						// In a dict the value goes under the pending key, which is then cleared;
						// in an array it is appended.
						if (this.mCurNode instanceof NSMutableDictionary && mCurKey != null) {
							((NSMutableDictionary) mCurNode).setObject(o, mCurKey);
							mCurKey = "";
						} else if (mCurNode instanceof NSMutableArray) {
							((NSMutableArray) mCurNode).addObject(o);
						}
					}
				}
			}
		}
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}
		
		public NSObject getResult() {
			return this.mParseRoot;
		}
	}
	
}
