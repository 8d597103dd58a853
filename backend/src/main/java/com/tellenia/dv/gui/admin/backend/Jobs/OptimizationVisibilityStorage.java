/*
 * Keeps the ids of hidden optimizations in a set that is stored as a Java-serialized HashSet under
 * one key of the plugin's instance-scope preferences node. The constructor loads the set once, and
 * each setVisible call changes the set and writes the whole set back, so visibility survives
 * restarts. Any id that was never stored counts as visible.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Convenience class for storing information about hidden optimizations
 * 
 */
public class OptimizationVisibilityStorage {

	private static final String PLUGIN_ID = "com.tellenia.dv.gui.admin.backend"; 
	private static final String PREF_KEY = "backend.optimizations.visibility";
	
	HashSet<Long> hidden = new HashSet<>();

	public OptimizationVisibilityStorage() {
		readVisibility();
	}

	public boolean isVisible(long id) {
		return !hidden.contains(id);
	}

	/**
	 * Removing an absent id or adding one already present leaves the set unchanged, yet the whole
	 * set is still written back on every call.
	 */
	public void setVisible(long id, boolean visible) {
	    	if (visible) 
	    		hidden.remove(id);
	    	else 
	    		hidden.add(id);
	    	
	    	flushVisibility();
	}

	private void readVisibility() {

		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		try {
			// The empty default means nothing is stored; ObjectInputStream cannot read a header
			// from an empty array and throws an IOException, which is swallowed, so the set stays
			// empty.
			byte[] serializaedVisibility = prefs.getByteArray(PREF_KEY, new byte[0]);
			if (serializaedVisibility!=null) {

				ObjectInputStream stream = null;
				try {
					stream = new ObjectInputStream(new ByteArrayInputStream(serializaedVisibility));
					Object readObject = stream.readObject();
					
					// Only a HashSet is accepted; any other stored object is ignored.
					if (readObject instanceof HashSet){
						hidden.addAll((HashSet<Long>) readObject);
					}
				} catch (IOException e) {
				} catch (ClassNotFoundException e) {
				} finally {
					if (stream!=null)
						try {
							stream.close();
						} catch (IOException e) {
						}
				}				
			}
		}catch (Exception e) {
			//don't propagate exceptions from preferences 
			prefs.remove(PREF_KEY); 
			// Flushing makes the removal reach the backing store, so the next read starts from an
			// empty set.
			try {
				prefs.flush();
			} catch (BackingStoreException e1) {
			}
		}
	}
	
	private void flushVisibility(){
		ObjectOutputStream stream = null;
		try {
			ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
			stream = new ObjectOutputStream(byteArrayStream);
			stream.writeObject(hidden);
			
	    		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	    		prefs.putByteArray(PREF_KEY, byteArrayStream.toByteArray());
    			try {
					prefs.flush();
				} catch (BackingStoreException e) {
				}
	    		
		} catch (IOException e) { 
		} finally {
			if (stream!=null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}
	}
}
