/*
 * Static helpers built on NSObject's shared activity: a network check, an alert dialog, mapping of
 * asset names to folder paths by file extension, an MD5 digest, zero-padded number formatting, and
 * fetching content or a Drawable from a URL. isiPad always returns false, so getPathForResource
 * never adds the "-hd" suffix. The digest and URL helpers print failures and return null instead
 * of throwing.
 */
package com.velvovan.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;

import com.velvovan.iPhoneToAndroid.NSInvocationOperation;
import com.velvovan.iPhoneToAndroid.NSObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities extends NSObject
{
    
    public static boolean isiPad()
    {
        return false;
    }
    
    public static boolean isiPhone()
    {
        return !isiPad();
    }
    
    public static boolean haveInternetConnection()
    {
        // Uses NSObject's sharedActivity, which must be set first. No active network counts as
        // disconnected, while a network that is still connecting counts as connected.
        ConnectivityManager cm = (ConnectivityManager) sharedActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if(cm != null && cm.getActiveNetworkInfo() != null)
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        else
            return false;
    }
    
    public static void showInternetConnectionAlert()
    {
        // The invocation names this same method with no arguments. The dialog is built here only
        // when uiThreadCheck returns true.
        if(uiThreadCheck(new NSInvocationOperation(Utilities.class,
                                                   "showInternetConnectionAlert",
                                                   new Class<?>[]{}, new Object[]{})))
        {
            // Run on UI thread
            AlertDialog.Builder d = new AlertDialog.Builder(sharedActivity);
            d.setTitle("Connection Error"); 
            d.setMessage("Please make sure your device is connected to the Internet.");
            d.setPositiveButton("OK", null);
            d.show();         
        }
    }
    
    public static String getPathForResource(String string)
    {
        boolean hasHDVersion = false;
        String result;
        
        // The checks use contains, not the file ending, and run in this order, so "a.mp4.png" goes
        // to movies. Example: "bg.png" gives "images/bg.png" and "x.txt" gives "others/x.txt".
        if(string.contains(".mov") || string.contains(".mp4"))
        {
            result = "movies";
        }
        else if(string.contains(".plist"))
        {
            hasHDVersion = true;
            result = "plists";
        }
        else if(string.contains(".png") || string.contains(".jpg"))
        {
            hasHDVersion = true;
            result = "images";
        }
        else if(string.contains(".wav") || string.contains(".mp3"))
        {
            result = "sounds";
        }
        else
        {
            System.err.println("Unknow file type:" + string);
            result = "others";
        }
        
        
        if(hasHDVersion && isiPad())
        {
            result += "-hd";
        }
        
        return result + "/" + string;
    }
    
    public static String getPathForSavedData(String string)
    {
        String result;
        
        // Saved data always goes under documents/, so "save.dat" gives "documents/save.dat".
        result = "documents";
        
        return result + "/" + string;
    }
    
    // MD5 of the entire byte array
    public static byte[] CC_MD5(byte[] bytes)
    {
        // Returns the 16-byte digest, or null when the platform has no MD5.
        byte[] result = null;
        
        MessageDigest algorithm;
        try {
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.reset();
            algorithm.update(bytes);
            result = algorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Left-pads with zeros after any minus sign. (3, 7) gives "007", (3, -7) gives "-07", and (2,
     * 123) stays "123".
     */
    public static String formatNumber(int zeroPlaceCount, int value)
    {
        // For a negative value, the minus sign counts toward zeroPlaceCount and is moved in front
        // of the added zeros.
        String result = "" + value;
        
        int appendZeroCount = zeroPlaceCount - result.length();
        if(appendZeroCount > 0)
        {
            String appendZero = "";
            for(int i=0; i<appendZeroCount; i++)
            {
                appendZero += "0";
            }
            result = value < 0 ? "-" + appendZero + result.substring(1) : appendZero + result;
        }
        
        return result;
    }
    
    public static String formatNumber(int floatingDigitCount, float value)
    {
        String result = Float.toString(value);
        // Exponent notation (below 0.001 or from ten million) is written out in plain digits.
        if(result.indexOf('E') != -1)
            result = new BigDecimal(result).toPlainString();
        
        // Position of the decimal point, which is used to count and cut the fraction digits.
        int docPos = result.indexOf('.');
        // NaN, Infinity and whole numbers from ten million print without a dot; they get ".0"
        // appended.
        if(docPos == -1)
        {
            docPos = result.length();
            result += ".0";
        }
                     
        int currentFloatingDigitCount;
        // Extra digits are cut, not rounded. Examples: 3.14159f with 2 gives "3.14", 1.5f with 3
        // gives "1.500", and a count of 0 keeps the trailing dot, giving "3.".
        currentFloatingDigitCount = result.length() - docPos -1;
        if(currentFloatingDigitCount < floatingDigitCount)
        {
            int appendZeroCount = floatingDigitCount - currentFloatingDigitCount;
            for(int i=0; i<appendZeroCount; i++)
            {
                result += "0";
            }
        }
        else if(currentFloatingDigitCount > floatingDigitCount)
        {
            int newLength = docPos + floatingDigitCount + 1;
            result = result.substring(0, newLength);
        }
        
        return result;
    }
    
    
    public static Drawable getDrawableFromURL(Context ctx, String url, String saveFilename)
    {
        // Makes up to three attempts and returns the first non-null Drawable, or null after three
        // failures. Content that is not an InputStream throws ClassCastException, which is caught
        // and counts as a failed attempt. saveFilename is only passed as the source name to
        // createFromStream.
        for(int i=0; i<3; i++)
        {
            // The stream is closed after each attempt.
            try (InputStream inputStream = (InputStream)fetch(url))
            {
                Drawable d = Drawable.createFromStream(inputStream, saveFilename);
                if(d != null)
                    return d;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return null;
    }
    
    public static Object fetch(String address)
    {
        Object content = null;
        try 
        {
            URL url = new URL(address);
            // Any exception, including one from a malformed address, is printed and yields null.
            content = url.getContent();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return content;
    }
    
}
