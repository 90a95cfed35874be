/*
 * Keeps one shared manager that loads game data dictionaries once and caches them in DNADict by
 * filename, and reads stage progress from the current profile. getDNADict first tries a serialized
 * cache asset, decoded by deserializeDict, and falls back to parsing the plist. getPlist and
 * getHMPlist cache their own parses under the plain or "HM"-prefixed name. isStageLevelUnlocked
 * checks StageDNA.plist prerequisites against profile levels, and the serialize/deserialize
 * methods convert dictionaries to and from Java object streams, optionally Base64-encoded.
 */
package com.velvovan.prettytemplate;

import android.content.res.AssetManager;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.HashMap;

import org.cocos2d.utils.Base64;
import org.cocos2d.utils.PlistParser;

public class PrettyManager {
	
	/**********************
	    FILES AND TYPES
	***********************/
	
	public static final String FACILITY_DNA_FILE = "FacilityDNA.plist";
	public static final String FACILITY_USER_DNA_FILE = "FacilityUserDNA.plist";
	public static final String OBSTACLE_DNA_FILE = "ObstacleDNA.plist";
	
	public static final String DIALOGUE_TYPE_PREPARE = "prepare";
	public static final String DIALOGUE_TYPE_PRESTART = "preStart";
	public static final String DIALOGUE_TYPE_STARTED = "started";
	public static final String DIALOGUE_TYPE_SERVED_FACILITY = "servedFacility";
	public static final String DIALOGUE_TYPE_ENTER_FACILITY = "enterFacility";
	public static final String DIALOGUE_DNA_FILE = "DialogueDNA.plist";
	
	public static final String FILE_CACHE_PREFIX = "dnastore.";
	public static final String FILE_CACHE_VERSION = "1";	
	
	public static float PERFECT_DAY_BONUS_PERCENTAGE = 0.0f;
	public static float PERFECT_FACILITY_USER_BONUS_PERCENTAGE = 0.0f;
	
	/**********************
	Manager Creation Code
	***********************/
    
	private static PrettyManager mPrettyManager = null;
    
    /**
     * Created on the first call. releaseManager drops it, so the next call builds a fresh instance
     * with an empty cache.
     */
    public static PrettyManager sharedManager()
    {
        if (mPrettyManager == null)
        {
            mPrettyManager = new PrettyManager(); 
        }
        return mPrettyManager;
    }
    public static void releaseManager()
    {
    	if(mPrettyManager != null)
    	{
	    	mPrettyManager = null;
    	}
    }
    
    @Override
    public void finalize() throws Throwable
    {
    	if(DNADict != null)
    	{
    		DNADict = null;
    	}
    	super.finalize();
    }
	
	/**********************
	DICTIONARY BASED 
	***********************/
    public NSDictionary DNADict = new NSDictionary();//map for storing unique NSDictionary file
    
    /**
     * Reads and writes the static instance's cache, so sharedManager must have run first. The "HM"
     * prefix keeps this HashMap apart from the NSDictionary stored under the bare filename.
     */
    public HashMap<String, Object> getHMPlist(String filename)
    {
    	if(mPrettyManager.DNADict.objectForKey("HM"+filename) == null)
    	{
    		mPrettyManager.DNADict.setObjectForKey(PlistParser.parse(filename), "HM"+filename);
    	}
    	return (HashMap<String, Object>)mPrettyManager.DNADict.objectForKey("HM"+filename);
    }
    
    /**
     * Shares keys with getDNADict: whichever method loads a filename first decides what both
     * return later, since neither reloads a cached entry.
     */
    public NSDictionary getPlist(String filename)
    {
    	if(mPrettyManager.DNADict.objectForKey(filename) == null)
    	{
    		mPrettyManager.DNADict.setObjectForKey(NSMutableDictionary.dictionaryWithContentsOfFile(filename), filename);
    	}
    	return (NSDictionary)mPrettyManager.DNADict.objectForKey(filename);
    }
    
    //--------------------------------------------------------------------------------------------------------------------
    //Mark:dnaFunction
    public NSDictionary getDNADict(String filename)
    {
    	//first check the dictionary
        if(mPrettyManager.DNADict.objectForKey(filename) == null)
        {
        	try {
        		AssetManager assetMgr = GameSetting.getContext().getAssets();
        		// The cache asset path is shared/ plus prefix, version and name, e.g.
        		// shared/dnastore.1.StageDNA.plist for StageDNA.plist.
        		InputStream fis = assetMgr.open("shared/" + FILE_CACHE_PREFIX + FILE_CACHE_VERSION + "." + filename);
  			    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  			    byte[] chunk = new byte[4096];
  			    // Reads in 4096-byte chunks until read returns -1, because a single read may
  			    // return fewer bytes than the whole asset.
  			    for (int n; (n = fis.read(chunk)) != -1; )
  			        bytes.write(chunk, 0, n);
  			    fis.close();
  			    byte[] buffer = bytes.toByteArray();
  			    NSMutableDictionary dict = deserializeDict(buffer);
            	// A cache that is unreadable or holds something other than an NSMutableDictionary
            	// leaves dict null, so control falls through to the plist parse. A missing asset
            	// reaches the same fallback through the catch.
            	if(dict != null)
            	{
            		mPrettyManager.DNADict.setObjectForKey(dict, filename);
            		return (NSDictionary)mPrettyManager.DNADict.objectForKey(filename);
            	}
        	} catch (IOException e) {
  			    // no cached copy, fall back to the plist
  		    }
        	// The plist comes from the same shared/ folder as the cache asset, without the prefix
        	// or version.
        	mPrettyManager.DNADict.setObjectForKey(NSMutableDictionary.dictionaryWithContentsOfFile("shared/" + filename), filename);
        }
        return (NSDictionary)mPrettyManager.DNADict.objectForKey(filename);
    }
	
    /**
     * The stage ID is stored as a string under currentStageDNAID. The result is -1 when there is
     * no profile or no entry.
     */
    public int getCurrentStage()
    {
    	DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
    	if (profile != null)
    	{
    		String text = (String)profile.dict().objectForKey("currentStageDNAID");
    		if(text != null)
    		{
    			return Integer.parseInt(text);
    		}
    		else
    		{
                System.out.println("Current stage not found");
                return -1;
    		}
    	}
    	else 
    	{
            System.out.println("Current stage not found");
            return -1;
    	}
    }
    
    /**
     * Looks up stage/<id>/level, e.g. stage/3/level for stage 3. Falls back to level 1 when the
     * profile, the current stage or the entry is missing.
     */
    public int getCurrentLevel(){
    	DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
        int curStage = getCurrentStage();
        
        if (profile != null && curStage != -1)
        {
            NSNumber level = (NSNumber)profile.dict().getData(String.format("stage/%d/level", curStage));
            if(level != null)
            {
            	return level.intValue();
            }
            else
            {
                System.out.println("Current level not found");
                return 1;
            }
        }
        else
        {
            System.out.println("Current level not found");
            return 1;
        }
        
    }
    
    public boolean isStageUnlocked(int dnaID){
    	return isStageLevelUnlocked(dnaID, 1);
    }
    
    /**
     * Prerequisites map a stage ID to the lowest level required there; a missing or empty map
     * means the level is unlocked. Every listed stage needs a recorded level at least that high.
     * For {"2": 3}, a profile with stage/2/level 2 is refused and level 3 passes.
     */
    public boolean isStageLevelUnlocked(int dnaID, int level)
    {
    	NSDictionary tDict = (NSDictionary)getDNADict("StageDNA.plist").getData(String.format("DNADict/%d/level/%d/stageLevelPrerequisite", dnaID, level));

        if(tDict == null || tDict.count() == 0){
            return true;
        }
        else
        {
        	DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
            NSArray keyArray = tDict.allKeys();
            for (int i = 0; i < keyArray.count(); i++)
            {
                String key = keyArray.objectAtIndex(i).toString();
                if(profile.dict().getData("stage/" + key + "/level") == null)
                {
                    return false;
                }
                else
                {
                    if(((NSNumber)profile.dict().getData("stage/" + key + "/level")).intValue() < ((NSNumber)tDict.objectForKey(key)).intValue())
                    {
                        return false;
                    }
                }
            }
            return true;
        }
    }
    
    /**
     * Java-serializes the dictionary and Base64-encodes the bytes so the result can be stored as
     * text; deserializeDict(String) reverses it. Returns null for null input or when writing
     * fails.
     */
    public String serializeDict(NSMutableDictionary serializeTarget)
    {
    	String data = null;
    	if(serializeTarget != null)
         {
         	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
         	ObjectOutputStream oos;
  		try {
  			oos = new ObjectOutputStream(baos);
  			oos.writeObject(serializeTarget);  
              oos.close();      
              data = Base64.encodeBytes(baos.toByteArray());
  		} catch (IOException e) {
  			e.printStackTrace();
  		}          
         }
         return data;
    }
    
    /**
     * Like serializeDict but returns raw bytes, the form getDNADict reads through
     * deserializeDict(byte[]).
     */
    public byte[] serializeDictToBytes(NSMutableDictionary serializeTarget)
    {
    	byte[] data = null;
    	if(serializeTarget != null)
         {
         	ByteArrayOutputStream baos = new ByteArrayOutputStream();  
         	ObjectOutputStream oos;
  		try {
  			oos = new ObjectOutputStream(baos);
  			oos.writeObject(serializeTarget);  
              oos.close();      
              data = baos.toByteArray();
  		} catch (IOException e) {
  			e.printStackTrace();
  		}          
         }
         return data;
    }
    
    /**
     * Returns null for null input, on any read failure, or when the stream holds an object other
     * than an NSMutableDictionary.
     */
    public NSMutableDictionary deserializeDict(String dataStr)
    {
    	NSMutableDictionary ret = null;
    	if(dataStr != null)
   	 	{
	   	 	try {
	   		 ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(dataStr));
	   		 ObjectInputStream ois = new ObjectInputStream(bis);	   		
	   		 Object deserializedObject = ois.readObject();
	   		 if(deserializedObject instanceof NSMutableDictionary)
	   		 {
	   			  ret = (NSMutableDictionary)deserializedObject;
	   		}
	   		 ois.close();
	   	 	} catch (OptionalDataException e) {
	   		 e.printStackTrace();
	   	 	} catch (ClassNotFoundException e) {
	   		 e.printStackTrace();
	   	 	} catch (IOException e) {
	   		 e.printStackTrace();
	   	 	}
   	 	}
    	return ret;
   	 	
    }
    
    /**
     * Byte-array version of the String method, without the Base64 step; getDNADict uses it on
     * cache assets.
     */
    public NSMutableDictionary deserializeDict(byte[] data)
    {
    	NSMutableDictionary ret = null;
    	if(data != null)
   	 	{
	   	 	try {
	   		 ByteArrayInputStream bis = new ByteArrayInputStream(data);
	   		 ObjectInputStream ois = new ObjectInputStream(bis);	   		
	   		 Object deserializedObject = ois.readObject();
	   		 if(deserializedObject instanceof NSMutableDictionary)
	   		 {
	   			  ret = (NSMutableDictionary)deserializedObject;
	   		}
	   		 ois.close();
	   	 	} catch (OptionalDataException e) {
	   		 e.printStackTrace();
	   	 	} catch (ClassNotFoundException e) {
	   		 e.printStackTrace();
	   	 	} catch (IOException e) {
	   		 e.printStackTrace();
	   	 	}
   	 	}
    	return ret;
   	 	
    }
}
