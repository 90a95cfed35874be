/*
 * Plays short sound effects through a SoundPool and one background track through a single reused
 * MediaPlayer, loading both from the app's assets under shared/sfx/ and shared/bgm/. One instance
 * is kept as a static singleton, which init must create before sharedManager is used. Effects are
 * loaded on first use and cached by their .ogg name. The track's state lives in mCurrentBGM and
 * mLastBGM, which the play, stop, suspend and resume calls update so that a suspended track can be
 * reloaded later. A timer posts update() every 50 ms to the constructing thread's Handler, where
 * it steps the track volume toward the fade target.
 */
package com.velvovan.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class SoundEngine
{
    private SoundPool mSoundPool;
    /**
     * Maps the .ogg asset name to the sound ID that SoundPool.load returned. An entry means
     * loading was already requested, so the file is not loaded again.
     */
    private HashMap<String, Integer> mSoundPoolMap;
    
    private MediaPlayer mBGMPlayer;
    /**
     * Name of the track loaded in mBGMPlayer, or null after a stop or suspend. The play and
     * preload methods compare against it to skip reloading the same asset.
     */
    private String mCurrentBGM;
    /**
     * Track that was current before the latest load or suspend. resumeMusicTrack and
     * playLastMusicTrack reload it.
     */
    private String mLastBGM;
    /**
     * Kept so that each newly loaded track gets the same looping setting.
     */
    private boolean mBGMLoop;
    private float mBGMVolume;
    private float mSFXVolume;
    private boolean mBGMEnabled;
    private boolean mSFXEnabled;
    
    /**
     * Volume that the fade in update() heads for. mDeltaBGMVolume is the signed amount added on
     * each 50 ms tick.
     */
    private float mTargetBGMVolume; 
    private float mDeltaBGMVolume;
    /**
     * While this is true, resumeMusicTrack does nothing.
     */
    private boolean mScreenLocked = false;
    
    // special handling for interval update
    private Timer mUpdateTimer;
    private Handler mUIThreadHandler;
    
    private static SoundEngine sharedSoundEngine = null;
    
    private Context mContext = null; 
    
    public static void init(Context c) 
    {
        SoundEngine.sharedSoundEngine = new SoundEngine(c);
    }
        
    public static SoundEngine sharedManager()
    {
        // The assert fires only when assertions are enabled. Otherwise this returns null until
        // init has run.
        assert(SoundEngine.sharedSoundEngine != null) : "Please run SoundEngine.init(Context) prior to invoking sharedManager() for the first time.";
        return SoundEngine.sharedSoundEngine;
    }
    
    public SoundEngine(Context _c) 
    {
        mContext = _c;
        
        mSoundPoolMap = new HashMap<String, Integer>();
        mBGMVolume = 1.0f;
        mTargetBGMVolume = 1.0f;
        mSFXVolume = 1.0f;
        mBGMEnabled = true;
        mSFXEnabled = true;
        
        mUpdateTimer = new Timer();
        // A Handler built with no arguments binds to the calling thread's Looper, so update() runs
        // on the thread that called init, not on the Timer thread.
        mUIThreadHandler = new Handler();
        // The 50 ms period matches the 0.05 s step that fadeToVolumeMusicTrack assumes.
        mUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
               mUIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                       update();
                    }
                });
            }
        }, 50, 50); // update every 50ms
        
        // One player is reused for every track; each load calls reset() on it instead of creating
        // a new one.
        mBGMPlayer = new MediaPlayer();
    }
    
    public void setScreenLocked(boolean locked)
    {
        mScreenLocked = locked;
    }
    
    public void preloadSoundEffect(String sFilename)
    {
        // convert .wav extension to .ogg extension
        String oggFilename = sFilename.replace(".wav", ".ogg");
        
        // Whichever of preloadSoundEffect (4 streams) or playSoundEffect (10 streams) runs first
        // decides how many effects can sound at once, until releaseSoundEffectPool.
        if(mSoundPool == null)
            mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        
        // Only the .ogg name is cached, so "hit.wav" and "hit.ogg" share one entry. A missing
        // asset stores no entry, so a later call tries again.
        if(!mSoundPoolMap.containsKey(oggFilename))
        {
            String path = "shared/sfx/";
            AssetFileDescriptor afd;
            try {
                afd = mContext.getAssets().openFd(path + oggFilename);
                int sid = mSoundPool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);          
                afd.close();
                mSoundPoolMap.put(oggFilename, new Integer(sid));
            } catch (IOException e) {
                Log.e("SoundEngine", "File " + path + oggFilename + " not found.");
                e.printStackTrace();
            }
        }
    }
    
    // Actual Sound Effect System
    public void playSoundEffect(String sFilename)
    {
        // convert .wav extension to .ogg extension
        String oggFilename = sFilename.replace(".wav", ".ogg");
        
        // When effects are disabled, the call returns without loading or playing anything.
        if(mSFXEnabled)
        {
            if(mSoundPool == null)
                mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            
            if(mSoundPoolMap.containsKey(oggFilename))
            {
                mSoundPool.play(mSoundPoolMap.get(oggFilename),
                                1, 1, 0, 0, 1);  
            }
            else
            {
                // The first use of an effect loads it, caches its ID and plays it, all in the same
                // call.
                String path = "shared/sfx/" + oggFilename;
                AssetFileDescriptor afd;
                try {
                    afd = mContext.getAssets().openFd(path);
                    int sid = mSoundPool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);          
                    afd.close();
                    mSoundPoolMap.put(oggFilename, new Integer(sid));
                    mSoundPool.play(sid,
                                    mSFXVolume, mSFXVolume, 0, 0, 1);  
                } catch (IOException e) {
                    Log.e("SoundEngine", "File " + path + " not found.");
                    e.printStackTrace();
                }
            }                
        }
    }
    /**
     * Clearing the map keeps it consistent with the released pool; the next preload or play builds
     * a new pool and reloads each effect.
     */
    public void releaseSoundEffectPool()
    {
        mSoundPoolMap.clear();
        if(mSoundPool != null)
            mSoundPool.release();
        mSoundPool = null;
    }
    
    
    // BGM Controls
    public void enableMusicTrack(boolean enabled)
    {
        // True only when the state actually changes and the player is not already where it should
        // be. pauseMusicTrack() toggles between paused and playing.
        if((mBGMEnabled ^ enabled) && enabled != mBGMPlayer.isPlaying()) 
        {
            pauseMusicTrack(); // this will toggle!
        }
        mBGMEnabled = enabled;
    }
    
    public void enableSound(boolean enabled)
    {
        Iterator<String> keyIterator = mSoundPoolMap.keySet().iterator();
        while(keyIterator.hasNext())
        {
            String key = keyIterator.next();
            if(enabled == false)
                mSoundPool.setVolume(mSoundPoolMap.get(key), 0.0f, 0.0f);
            else
                mSoundPool.setVolume(mSoundPoolMap.get(key), mSFXVolume, mSFXVolume);
        }
        // playSoundEffect checks this flag before it loads or plays anything.
        mSFXEnabled = enabled;
    }
    
    public boolean isMusicTrackEnable()
    {
        return mBGMEnabled;
    }
    
    public void preloadMusicTrack(String sFilename)
    {
        // Preloading the track that is already loaded does not keep it paused: if music is
        // enabled, it starts the track, the same as playMusicTrack.
        if(mCurrentBGM != null && mCurrentBGM.equals(sFilename)) // same BGM, skip reloading
        {
            if(!mBGMPlayer.isPlaying() && mBGMEnabled)
                mBGMPlayer.start();
        }
        else
        {
            mBGMPlayer.reset(); // reset before re-initialize the player
            
            String path = "shared/bgm/" + sFilename;
            AssetFileDescriptor afd;
            try {
                afd = mContext.getAssets().openFd(path);
                mBGMPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // Volume and looping are set after each load so that the new track picks up the
                // current settings.
                mBGMPlayer.setVolume(mBGMVolume, mBGMVolume);
                mBGMPlayer.setLooping(mBGMLoop);
                mBGMPlayer.prepare();
                mBGMPlayer.start();
                
                // Set this to be current BGM
                mLastBGM = mCurrentBGM;
                mCurrentBGM = sFilename;
                
                // only preloading, so pause here; a later play of the same BGM just resumes it
                mBGMPlayer.pause(); 
                
            } catch (IOException e) {
                Log.e("SoundEngine", "BGM " + path + " not found.");
                e.printStackTrace();
            }
        }
    }
    
    public void playMusicTrack(String sFilename)
    {
        if(mCurrentBGM != null && mCurrentBGM.equals(sFilename)) // same BGM, skip reloading
        {
            if(!mBGMPlayer.isPlaying() && mBGMEnabled) // The BGM maybe paused
                mBGMPlayer.start();
        }
        else
        {
            mBGMPlayer.reset(); // reset before re-initialize the player
            
            String path = "shared/bgm/" + sFilename;
            AssetFileDescriptor afd;
            try {
                afd = mContext.getAssets().openFd(path);
                mBGMPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mBGMPlayer.setVolume(mBGMVolume, mBGMVolume);
                mBGMPlayer.setLooping(mBGMLoop);
                mBGMPlayer.prepare();
                mBGMPlayer.start();
                
                // Set this to be current BGM
                mLastBGM = mCurrentBGM;
                mCurrentBGM = sFilename;
                
                // If BGM disabled, directly pause the bgm
                if(!mBGMEnabled)
                    mBGMPlayer.pause(); 
                
            } catch (IOException e) {
                Log.e("SoundEngine", "BGM " + path + " not found.");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Toggles the track: it pauses a playing one and otherwise restarts the loaded one. With no
     * track loaded (mCurrentBGM null) it does nothing. enableMusicTrack relies on this toggle.
     */
    public void pauseMusicTrack()
    {
        if(mBGMPlayer.isPlaying())
            mBGMPlayer.pause();
        else if(mCurrentBGM != null)
            mBGMPlayer.start();
    }
    
    public void resumeMusicTrack()
    {
        // Only after suspendMusicTrack() is the current track null; then this reloads mLastBGM
        // from assets. A track still loaded is left as it is.
        if(mScreenLocked != true && mCurrentBGM == null && mLastBGM != null)
            playMusicTrack(mLastBGM);
    }
    
    public void suspendMusicTrack()
    {
        // Only a playing track is suspended; a paused one keeps its state and mCurrentBGM. Saving
        // the name in mLastBGM lets resumeMusicTrack reload it, since reset() discards the loaded
        // data.
        if(mBGMPlayer.isPlaying())
        {
            mBGMPlayer.stop();
            mBGMPlayer.reset();
            mLastBGM = mCurrentBGM;
            mCurrentBGM = null;
        }
    }
    
    public void playLastMusicTrack()
    {
        playMusicTrack(mLastBGM);
    }
    
    public void stopMusicTrack()
    {
        // Unlike suspendMusicTrack, this does not copy the name into mLastBGM, which still holds
        // the track loaded before this one. A paused track is left loaded.
        if(mBGMPlayer.isPlaying())
        {
            mBGMPlayer.stop();
            mBGMPlayer.reset();
            mCurrentBGM = null;
        }
    }
    
    public boolean isPlayingMusicTrack()
    {
        // True only while a loaded track is actually playing, not while it is paused.
        return mCurrentBGM != null && mBGMPlayer.isPlaying();
    }
    
    public void setMusicTrackLoop(boolean loop)
    {
        // Stored so that tracks loaded later get the same setting, and also applied to the current
        // player.
        mBGMLoop = loop;
        mBGMPlayer.setLooping(loop);
    }
    
    // special handling for fade volume
    public void fadeToVolumeMusicTrack(float targetVolume, float duration)
    {
        mTargetBGMVolume = targetVolume;
        // Example: fading from 1.0 to 0.0 over 2 s gives a step of (0 - 1) * 0.05 / 2 = -0.025,
        // which takes 40 ticks of 50 ms. A duration of 0 makes the step infinite, so the next tick
        // jumps straight to a different target.
        mDeltaBGMVolume = ((mTargetBGMVolume - mBGMVolume) * 0.05f) / duration; // 0.05 for 50 ms (and duration is in seconds)
    }
    
    public void setVolumeMusicTrack(float volume)
    {
        // mTargetBGMVolume is not changed here. If the last fade left a nonzero step, update()
        // moves the volume back toward that target.
        mBGMVolume = volume;
        mBGMPlayer.setVolume(mBGMVolume, mBGMVolume);
    }
    
    // special handling for interval update
    private void update()
    {
        // The fade advances only while a track is loaded; while mCurrentBGM is null, the volume
        // stays where it was.
        if(mCurrentBGM != null && mBGMVolume != mTargetBGMVolume)
        {
           // When the remaining gap is at most one step, the volume snaps to the target so that it
           // cannot overshoot. Example: at 0.02 with target 0 and step -0.025, it is set to 0.
           if(Math.abs(mBGMVolume - mTargetBGMVolume) <= Math.abs(mDeltaBGMVolume) 
                   && mBGMVolume != mTargetBGMVolume) // Fade is near to the complete state, and mBGMVolume has not finish processing
           {
               mBGMVolume = mTargetBGMVolume;
               mBGMPlayer.setVolume(mBGMVolume, mBGMVolume);
           } 
           else if(mBGMVolume != mTargetBGMVolume && mDeltaBGMVolume != 0) // still fading
           {
               // Reached only with a nonzero step, so a zero step leaves the volume unchanged.
               mBGMVolume += mDeltaBGMVolume;
               mBGMPlayer.setVolume(mBGMVolume, mBGMVolume);
           }
        }
    }
}
