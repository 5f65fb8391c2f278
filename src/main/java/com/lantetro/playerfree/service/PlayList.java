/*
 * Holds playback state shared across the app in its one enum constant. That state covers the local
 * file list, the Dropbox and Drive listings with their current entries, the current file, and the
 * dropbox and drive flags. The getters are synchronized on the instance, yet every field is
 * public. Other code, such as DownloaderService, assigns fields directly without going through
 * them.
 */
package com.lantetro.playerfree.service;

import android.app.Service;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum PlayList {
		
	instance;
	public List<File> songy;
    public ArrayList<DropboxAPI.Entry> songyDropbox;
    public DropboxAPI.Entry currentDropbox = null;
    public ArrayList<com.google.api.services.drive.model.File> songyDrive;
    public com.google.api.services.drive.model.File currentDrive = null;
    public DropboxAPI<AndroidAuthSession> mDBApi;
    public DropboxAPI.DropboxLink dropboxMediaLink;
    public File current = null;
    /**
     * DownloaderService sets this to true, together with current, once a cloud file has been
     * copied into the local cache.
     */
    public boolean currentCacheFile = false;
    public boolean dropbox = false;
    public boolean drive = false;
    public String driveURL;
    public Service service = null;
	
    public synchronized boolean getCurrentCacheFile(){
    	return currentCacheFile;
    }
    
	public synchronized File playFile(){
    	return current;
    }
    
    public synchronized List<File> getList(){
    	// Returns the list object itself, not a copy, so changes made through it alter the shared
    	// state.
    	return songy;
    }
    
    public synchronized boolean getDropbox(){
    	return dropbox;
    }
    
    public synchronized ArrayList<DropboxAPI.Entry> getDropboxList(){
    	return songyDropbox;
    }
    
    public synchronized DropboxAPI.Entry getDropboxPlayFile(){
    	return currentDropbox;
    }
    
    public synchronized DropboxAPI<AndroidAuthSession> getDropboxApi(){
    	return mDBApi;
    }
    
    public synchronized DropboxAPI.DropboxLink getLink(){
    	return dropboxMediaLink;
    }
    
    // ======================
	// DRIVE
    // ======================
    
    public synchronized boolean getDrive(){
    	return drive;
    }
    
    public synchronized ArrayList<com.google.api.services.drive.model.File> getDriveList(){
    	return songyDrive;
    }
    
    public synchronized com.google.api.services.drive.model.File getDrivePlayFile(){
    	return currentDrive;
    }
    
    public synchronized String getDriveUrl(){
    	return driveURL;
    }
}
