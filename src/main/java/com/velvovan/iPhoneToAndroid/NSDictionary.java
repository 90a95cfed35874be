/*
 * Provides a string-keyed dictionary backed by a HashMap, with factory methods for plist assets,
 * key/value pairs and JSON text, plus conversion back to JSON. Dictionaries read from an asset
 * file are cached by file name, so repeated reads return the same instance. getData walks a
 * slash-separated path through nested dictionaries and arrays, and getNSNumber builds on it to
 * return numeric values.
 */
package com.velvovan.iPhoneToAndroid;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSDictionary extends NSSet {
	private static final long serialVersionUID = -5449013494237138425L;
	/**
	 * Parsed asset files keyed by file name; entries are never removed, so a change to a returned
	 * dictionary is seen by every later caller asking for the same file.
	 */
	static private HashMap<String, NSDictionary> plist_cache = new HashMap<String, NSDictionary> ();
	protected HashMap<String, Object> _hash;
	public static NSDictionary dictionaryWithContentsOfFile(String filename) {
		NSObject obj = null;
		
		if (plist_cache.containsKey(filename)) {
			obj = plist_cache.get(filename);
		} else {
			// A failed parse yields null and caches nothing, so the next call tries the file
			// again.
			obj = NSPropertyListReader.propertyListFromFilePathName(filename);
			if (obj != null) {
				plist_cache.put(filename, (NSDictionary)obj);
			} else {
				return null;
			}
		}
		
		return (NSDictionary)obj;
	}
	
	public static NSDictionary dictionaryWithDictionary(NSDictionary itemData) {		
		return new NSDictionary(itemData._hash);
	}
	
	public static NSDictionary dictionaryWithObject(String key, Object value) {
		NSDictionary result = new NSDictionary();
		result._hash.put(key, value);
		return result;
	}
	
	/**
	 * Arguments alternate key then value, so ("a", 1, "b", 2) maps a to 1 and b to 2; keys must be
	 * Strings, and an odd trailing argument is ignored because the loop runs length/2 times.
	 */
	public static NSDictionary dictionaryWithObjectsAndKeys(Object ...objects) {
		NSDictionary result = new NSDictionary();
		for(int i=0; i<objects.length/2; i++) {
			String key = (String) objects[i*2];
			Object value = objects[i*2+1];
			result._hash.put(key, value);
		}
		return result;
	}
	
	public NSDictionary() {
		super();
		_array = null;
		_hash = new HashMap<String, Object> ();
	}
	
	@SuppressWarnings("unchecked")
	public NSDictionary(HashMap<String, Object> hash) {
		// The map is shallow-cloned, so adding or removing keys here does not change the source
		// map, though the values themselves are shared.
		_hash = (HashMap<String, Object>) hash.clone();
	}
	
	/**
	 * Iterating a dictionary yields its keys in HashMap order, which the plist writer relies on.
	 */
	@Override
	public Iterator<Object> iterator() {
		return this.allKeys().iterator();
	}
	
	public Iterator<Object> valueIterator() {
		return _hash.values().iterator();
	}
	
	public Object objectForKey(Object aKey) {
		// The key is converted with toString, so any object whose string form matches a stored key
		// finds it; getData relies on this for its path segments.
		String strKey = aKey.toString();
		return valueForKey(strKey);
	}
	
	public Object objectForKey(Object aKey, Object defvalue) {
		// Unlike the one-argument form, this looks the key up as given, without toString.
		Object value = _hash.get(aKey);		
		return value == null ? defvalue : value;
	}
	
	public Object valueForKey(String key) {
		return _hash.get(key);
	}
	
	public NSArray allKeys() {
		Set<String> keys = _hash.keySet();
		return new NSArray(keys.toArray(new String[keys.size()]));
	}
	
	public NSArray allValues() {
		return new NSArray(_hash.values().toArray());
	}

	@Override
	public int count() {
		return _hash.size();
	}
	
	public void removeAllObjects()
	{
		_hash.clear();
	}
	
	public void setObjectForKey(Object obj, String key) {
		if (_hash.containsKey(key)) {
			_hash.remove(key);
		}
		_hash.put(key, obj);
	}

	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject json = new JSONObject();
		
		NSArray keys = this.allKeys();
		
		Class c = NSDictionary.class;
		
		for (Object o:keys)
		{
			String key = (String) o;
			Object value = this.valueForKey(key);
			// Nested dictionaries are converted recursively; any other value, arrays included, is
			// put as it stands.
			if (c.isAssignableFrom(value.getClass()))
			{
				NSDictionary dict = (NSDictionary) value;
				json.put(key, dict.toJSONObject());
			}
			else
			{
				json.put(key, value);
			}
		}
		
		return json;
	}
	
	public String JSONString()
	{
		String result = null;
		
		try {
			// A JSONException yields null rather than a partial string.
			result = this.toJSONObject().toString();
		} catch (JSONException e) {
		}
		
		return result;
	}
	
	public static NSDictionary dictionaryWithJson(String str)
	{
		NSMutableDictionary result = new NSMutableDictionary();
		
		try {
			JSONObject json = new JSONObject(str);
			
			JSONArray names =  json.names();
			
			// names() is null for an empty object
			if (names != null)
			{
				for (int i=0;i<names.length();i++)
				{
					String name = names.getString(i);
					// Only the top level becomes a dictionary; nested values stay as the JSON
					// library's own objects.
					result.setObject(json.get(name), name);
				}
			}
		} catch (JSONException e) {
			Log.e("NSDictionary", "Fail in dictionaryWithJson");
			// Malformed text returns null, not an empty dictionary.
			result = null;
		}
		
		return result;
	}
	
	public Object getData(String keyPath)
	{
		Object tmpObject = this;
		
		// separate the keyPath into the key array;
		String[] tmpArray = keyPath.split("/");
		
		// Example: "levels/0/name" looks up key levels, takes element 0 of that array, then looks
		// up key name.
		NSMutableArray keyArray = new NSMutableArray();
		
		for (int i=0;i<tmpArray.length;i++)
		{
			keyArray.addObject(tmpArray[i]);
		}
		
		Object resultObject = null;
		
		for (int i=0;i<keyArray.count();i++)
		{				
			if (tmpObject instanceof NSDictionary || tmpObject instanceof NSMutableDictionary)
			{
				NSDictionary tmpDict = (NSDictionary) tmpObject;
				
				tmpObject = tmpDict.objectForKey(keyArray.objectAtIndex(i));
			}
			else if (tmpObject instanceof NSArray || tmpObject instanceof NSMutableArray)
			{
				NSArray tmpNSArray = (NSArray) tmpObject;
				
				// Inside an array the segment must be a decimal index; parseInt throws
				// NumberFormatException otherwise.
				tmpObject = tmpNSArray.objectAtIndex(Integer.parseInt(keyArray.objectAtIndex(i).toString()));
				
				
			}
			else
			{
				tmpObject = null;
			}
			
			if (tmpObject == null) 
			{
				resultObject = null;
				break;
			}
			else if (tmpObject instanceof String)
			{
				// A String ends the walk, so it is returned even if path segments remain.
				resultObject = tmpObject;
				break;
			}
			else {
				resultObject = tmpObject;							
			}
		}
		return resultObject;
	}

	public NSNumber getNSNumber (String keyPath)
	{
		Object result = this.getData(keyPath);
		
		if (result != null && result instanceof String)
		{
			// String values are parsed as doubles, so "12" becomes 12.0 and non-numeric text
			// throws NumberFormatException; values of any other type give null.
			result = NSNumber.numberWithDouble(Double.parseDouble((String) result));
		}
		else if (result instanceof NSNumber)
		{
			result = (NSNumber) result;
		}
		else
		{
			result = null;
		}
		return (NSNumber) result;
	}
}
