// Stand-in for the cocos2d-android engine (org.cocos2d): reads an XML property list asset into Java values
// (dict: HashMap, array: ArrayList, string, integer: Integer, real: Double, true/false: Boolean,
// date: Date, data: byte[]), using the platform's DOM parser.
package org.cocos2d.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2d.nodes.CCDirector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PlistParser {
	/** The top dictionary of the asset, or null when it cannot be read. */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> parse(String assetName) {
		try (InputStream in = CCDirector.sharedDirector().getContext().getAssets().open(assetName)) {
			DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// The plist DTD is not fetched.
			b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Element plist = b.parse(in).getDocumentElement();
			return (HashMap<String, Object>)value(first(plist.getFirstChild()));
		} catch (Exception e) {
			return null;
		}
	}

	private static Element first(Node n) {
		while (n != null && !(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element)n;
	}

	private static Object value(Element e) throws Exception {
		String tag = e.getTagName(), text = e.getTextContent().trim();
		switch (tag) {
		case "dict":
			HashMap<String, Object> dict = new HashMap<String, Object>();
			for (Element k = first(e.getFirstChild()); k != null; k = first(k.getNextSibling())) {
				Element v = first(k.getNextSibling());
				dict.put(k.getTextContent(), value(v));
				k = v;
			}
			return dict;
		case "array":
			ArrayList<Object> list = new ArrayList<Object>();
			for (Element v = first(e.getFirstChild()); v != null; v = first(v.getNextSibling())) {
				list.add(value(v));
			}
			return list;
		case "integer":
			return Integer.valueOf(text);
		case "real":
			return Double.valueOf(text);
		case "true":
		case "false":
			return tag.equals("true");
		case "date":
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(text);
		case "data":
			return Base64.decode(text);
		default:
			return e.getTextContent();
		}
	}
}
