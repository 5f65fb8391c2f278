/*
 * Produces display strings for the track now playing, from local files, Dropbox entries or Drive
 * files: a title, and a "position/count artist - album" line whose position comes from a linear
 * search of the given list. The local variant takes artist and album from GetMp3Info, while the
 * Dropbox and Drive variants put the file name or title in both places. Each search returns the
 * first match, so entries sharing a name resolve to the earliest one.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetTrackName {

    // Get name of track from File
 public static String getTitle(File playFileType) {
     String trackName = "";

     if (playFileType != null) {
         // Cuts at the last dot only, so "live.set.mp3" gives "live.set"; a null file gives the
         // empty string.
         int period = playFileType.getName().lastIndexOf('.');
         trackName = playFileType.getName().substring(0, period);
     }
     return trackName;
 }

    // Get artist and album plus number of song in list
    public static String getArtistAndAlbum(Context context, List<File> songy, File playFileType){
        int numberOfSongs = 0;
        int thisSong = 0;
        String artist = GetMp3Info.getInstance(context).getArtist(playFileType);
        String album = GetMp3Info.getInstance(context).getAlbum(playFileType);

        if(songy != null) {
            // Show number of songs in a list
            if(playFileType != null) {
                numberOfSongs = songy.size();
                thisSong = findFileInTheList(songy, playFileType);
            }
        }

        // Position is one-based: with five songs and the file at index 2 this gives "3/5 Artist -
        // Album"; a null list or file gives "1/0" before the names.
        return (thisSong + 1) + "/" + numberOfSongs + " " + artist + " - " + album;
    }

    public static int findFileInTheList(List<File> songy, File playFileType) {
        // Stays 0 when nothing matches, so an unlisted file shows as position 1, the same as the
        // first song.
        int foundLocation = 0;
        if(playFileType != null){
            for (int i = 0; i < songy.size(); i++) {
                // Compares the list entry's path string with the file's absolute path, so an entry
                // built from a relative path does not match.
                if (songy.get(i).toString().equals(playFileType.getAbsolutePath())) {
                    foundLocation = i;
                    break;
                }
            }
        }
        return foundLocation;
    }


    // Get name of track from Dropbox
    public static String getTitleDropbox(DropboxAPI.Entry playFileType) {
        return playFileType.fileName();
    }
    // Get artist and album plus number of song in list from Dropbox
    public static String getArtistAndAlbumDropbox(Context context, ArrayList<DropboxAPI.Entry> songy, DropboxAPI.Entry playFileType){
        int numberOfSongs = 0;
        int thisSong = 0;
        String artist = playFileType.fileName();
        String album = playFileType.fileName();

        if(songy != null) {
            // Show number of songs in a list
            if(playFileType != null) {
                numberOfSongs = songy.size();
                thisSong = findFileInTheListDropbox(songy, playFileType);
            }
        }
        // With four entries and a match at index 1 this gives "2/4 a.mp3 - a.mp3", the file name
        // filling both the artist and the album slot.
        return (thisSong + 1) + "/" + numberOfSongs + " " + artist + " - " + album;
    }

    public static int findFileInTheListDropbox(ArrayList<DropboxAPI.Entry> songy, DropboxAPI.Entry playFileType) {
        // Unlike the local search this starts at -1, so an entry not in the list shows as position
        // 0.
        int foundLocation = -1;
        if(playFileType != null){
            for (int i = 0; i < songy.size(); i++) {
                // Matches by file name alone, not by path.
                if (songy.get(i).fileName().equals(playFileType.fileName())) {
                    foundLocation = i;
                    break;
                }
            }
        }
        return foundLocation;
    }

    // Get name of track from Drive
    public static String getTitleDrive(com.google.api.services.drive.model.File playFileType) {
        return playFileType.getTitle();
    }
    // Get artist and album plus number of song in list from Drive
    public static String getArtistAndAlbumDrive(Context context, ArrayList<com.google.api.services.drive.model.File> songy, com.google.api.services.drive.model.File playFileType){
        int numberOfSongs = 0;
        int thisSong = 0;
        String artist = playFileType.getTitle();
        String album = playFileType.getTitle();

        if(songy != null) {
            // Show number of songs in a list
            if(playFileType != null) {
                numberOfSongs = songy.size();
                thisSong = findFileInTheListDrive(songy, playFileType);
            }
        }
        return (thisSong + 1) + "/" + numberOfSongs + " " + artist + " - " + album;
    }

    public static int findFileInTheListDrive(ArrayList<com.google.api.services.drive.model.File> songy, com.google.api.services.drive.model.File playFileType) {
        int foundLocation = -1;
        if(playFileType != null){
            for (int i = 0; i < songy.size(); i++) {
                // Matches by title alone, the same rule as the Dropbox search, and a missing title
                // likewise shows as position 0.
                if (songy.get(i).getTitle().equals(playFileType.getTitle())) {
                    foundLocation = i;
                    break;
                }
            }
        }
        return foundLocation;
    }
}
