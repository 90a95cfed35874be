/*
 * Delivers named notifications by calling a method on each registered observer, chosen by name at
 * run time through reflection. Observers are kept in one list per notification name. Posting walks
 * that list synchronously on the caller's thread and invokes the method on each entry whose target
 * filter matches the sender. removeObserver drops an observer from every name at once.
 */
package com.velvovan.iPhoneToAndroid;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class NSNotificationCenter {
	private static NSNotificationCenter defaultctr = null;
	/**
	 * Maps a notification name to its observer entries in the order they were added.
	 */
	private HashMap<String,Vector<ObserverStore> > datastore;
	public static NSNotificationCenter defaultCenter() {
		if (defaultctr == null) defaultctr = new NSNotificationCenter();
		return defaultctr;
	}
	private NSNotificationCenter() {
		datastore = new HashMap<String,Vector<ObserverStore>> ();
	}
	
	/**
	 * 
	 * @param observer Objective target
	 * @param action method name to be executed.
	 */
	public void addObserver(Object observer, String aName, String action, Object target) {
		// Observers are kept per name. Adding the same observer twice makes it dispatch twice.
		// Synchronize the storage; the keyword is looked up inside, so two threads cannot both add it
		synchronized (datastore) {
			if (datastore.get(aName) == null) {
				datastore.put(aName, new Vector<ObserverStore>());
			}
		}
		// The list is fetched again after the map's lock is released; entries are never removed
		// from the map, so the list created above is still there.
		synchronized (datastore.get(aName)) {
			datastore.get(aName).add(new ObserverStore(observer, action, target));
		}
	}
	
	public void removeObserver(Object observer) {
		Collection<Vector<ObserverStore> > coll = datastore.values();
		Iterator<Vector<ObserverStore> > hm_iterator = coll.iterator();
		
		while(hm_iterator.hasNext()) {
			Vector<ObserverStore> objlist = hm_iterator.next();
			synchronized (objlist) {		
				Iterator<ObserverStore> iterator = objlist.iterator();
				while (iterator.hasNext()) {
					ObserverStore entry = iterator.next();
					// Matching uses equals, and every registration of the observer under any name
					// is removed.
					if (entry.observer().equals(observer)) {
						iterator.remove();
					}
				}				
			}
		}
	}
	/**
	 * 
	 * @param aName notification name
	 * @param obj sender
	 * @param userinfo notification information
	 */
	public void postNotification(String aName, Object obj, Object userinfo) {
		Vector<ObserverStore> v =datastore.get(aName);
		if (v != null) {
			// Observers run while this list is locked, so another thread adding or removing for
			// the same name waits until all of them have run.
			synchronized (v) {
				Iterator<ObserverStore> iter = v.iterator();
				while (iter.hasNext()) {
					iter.next().dispatch(aName, obj, userinfo);
				}
			}
		}
	}
	
	private class ObserverStore {
		private Object mTarget;
		private Object mObserver;
		private String mSelector;
		public ObserverStore(Object observer, String selector, Object target) {
			mTarget = target;
			mObserver = observer;
			mSelector = selector;
		}
		public Object observer() {
			return mObserver;
		}
		
		public void dispatch(String msg, Object obj, Object userinfo) {
			Method method;
			Class[] param = new Class[1];
			param[0] = NSNotification.class;
			// A null target accepts every sender; otherwise the sender must be that very object,
			// compared by identity.
			if (mTarget == null || mTarget == obj) {
				try {
					// getMethod finds only public methods, inherited ones included; a one-argument
					// method taking NSNotification is tried first.
					method = mObserver.getClass().getMethod(mSelector, param);
					method.setAccessible(true);
					// Exceptions thrown inside the observer's method arrive wrapped in
					// InvocationTargetException and are only printed, so delivery continues with
					// the next observer.
					method.invoke(mObserver, new NSNotification(msg, obj, userinfo));
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					try {
						// Falls back to a public no-argument method of the same name; if neither
						// exists, only a warning is logged.
						method = mObserver.getClass().getMethod(mSelector, (Class[]) null);
						method.setAccessible(true);
						method.invoke(mObserver);
					}
					catch (SecurityException e1) {
						e1.printStackTrace();
					} catch (NoSuchMethodException e1) {
						Log.w("NSNotificationCentre","NoSuchMethod:" + mSelector);
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (IllegalAccessException e1) {
						e1.printStackTrace();
					} catch (InvocationTargetException e1) {
						e1.printStackTrace();
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
