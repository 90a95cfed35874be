/*
 * Serializes a tree of NSDictionary, NSArray, NSData, String and NSNumber values into plist-style
 * XML and writes it to a given path. A DOM document is built with a plist root element. addChild
 * dispatches each value by type to a helper that appends the matching element and recurses into
 * containers, and a Transformer then writes the document out. It returns false if building or
 * writing fails.
 */
package com.velvovan.iPhoneToAndroid;

import android.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NSPropertyListWriter extends NSObject {

	/**
	 * Returns false when any value has an unsupported type or the transform fails; in the first
	 * case nothing is written.
	 */
	public static boolean writePropertyList(Object object, String savingpath, boolean useAuxilliaryFile) {
		boolean result = true;
		Document document;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			document = db.newDocument();
			
			Element element = (Element) document.appendChild(document.createElement("plist"));
			
			addChild(object, element);
			
			if (document == null)
				return false;
			else
				result = true;
		} catch (Exception e)
		{
			e.printStackTrace();
			result = false;
			return result;
		}

		try{
		    TransformerFactory transformerFactory = TransformerFactory.newInstance();
		    Transformer transformer = transformerFactory.newTransformer();
		    DOMSource source = new DOMSource(document);
		    // A StreamResult built from a String treats it as a system identifier, a URI or file
		    // path.
		    StreamResult result1 = new StreamResult(savingpath);
		    transformer.transform(source, result1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		

		
		return result;
	}
	
	static public void addChild(Object object, Element element) throws Exception
	{
		if (NSDictionary.class.isInstance(object) == true)
		{
			addDictionaryChild((NSDictionary)object, element);
		}
		else if (NSArray.class.isInstance(object) == true)
		{
			addArrayChild((NSArray)object, element);
		}
		else if (NSData.class.isInstance(object) == true)
		{
			addDataChild((NSData)object, element);
		}
		else if (String.class.isInstance(object) == true)
		{
			addStringChild((String)object, element);
		}
		else if (NSNumber.class.isInstance(object) == true)
		{
			addNumberChild((NSNumber)object, element);
		}
		else
		{
			// A value of any other type aborts the whole write, reported by throwing.
			throw new Exception("Unknow object class to be parsed:" + object.getClass().getName());
		}
	}
	
	static private void addNumberChild(NSNumber nsnumber, Element element)
	{
		Element childElement = (Element)element.appendChild(element.getOwnerDocument().createElement("real"));
		// Every number is written as a real from its double value, so an integer 3 becomes 3.0.
		childElement.setTextContent(""+nsnumber.doubleValue());
	}
	
	static private void addStringChild(String string, Element element)
	{
		Element childElement = (Element)element.appendChild(element.getOwnerDocument().createElement("string"));
		childElement.setTextContent(string);
	}
	
	static private void addDataChild(NSData data, Element element)
	{
		Element childElement = (Element)element.appendChild(element.getOwnerDocument().createElement("data"));
		
		// The bytes are Base64-encoded on one line, as a plist's data element holds them.
		String string = Base64.encodeToString(data.bytes(), Base64.NO_WRAP);
		childElement.setTextContent(string);
	}

	static private void addArrayChild(NSArray array, Element element) throws Exception
	{
		Element childElement = (Element)element.appendChild(element.getOwnerDocument().createElement("array"));
		
		for (Object obj:array)
		{
			addChild(obj, childElement);
		}
	}
	
	static private void addDictionaryChild(NSDictionary dict, Element element) throws Exception
	{
		Element childElement = (Element)element.appendChild(element.getOwnerDocument().createElement("dict"));
		
		// Iterating a dictionary yields its keys, so each key element is written just before its
		// value; key order follows the backing HashMap.
		for (Object key_object:dict)
		{
			// first of all: set the key first
			String key=(String) key_object;
			
			Element keyElement = (Element) childElement.appendChild(element.getOwnerDocument().createElement("key"));

			keyElement.setTextContent(key);

			// Values are fetched by string key and passed back through addChild, so nested
			// dictionaries and arrays recurse to any depth.
			addChild(dict.valueForKey(key),childElement);
			
		}
	}
	
}
