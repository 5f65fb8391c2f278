package com.lantetro.playerfree.logic;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the next or previous song with wraparound for local, Dropbox and Drive lists. indexOf
 * finds the current song by its type's equals and takes the first equal entry.
 */
public class ProcessPlayRequests {

    /**
     * With 4 songs, index 3 wraps to 0. A song not in the list gives -1, so the first song is
     * picked. An empty list throws.
     */
    public static File nextRequest(File playFileType, List<File> songy) {
        File next;
        int size = songy.size(); // total number of songs in list
        int location = songy.indexOf(playFileType); // location of current song

        if (location + 1 >= size) { // if location + 1, greater or equal to the size of the whole list,
            // then next song is wrapped around to the first song
            next = songy.get(0);
        } else {
            next = songy.get(location + 1);
        }
        return next;
    }

    /**
     * With 4 songs, index 0 wraps to 3. A song not in the list gives -1 and also yields the last
     * song. An empty list throws, since size - 1 is -1.
     */
    public static File previousRequest(File playFileType, List<File> songy) {
        File previous;
        int size = songy.size(); // total number of songs in list
        int location = songy.indexOf(playFileType); // location of current song

        if (location - 1 < 0) { // if location - 1 is below zero,
            // then previous song is wrapped around to the last song
            previous = songy.get(size - 1);
        } else {
            previous = songy.get(location - 1);
        }
        return previous;
    }

    /**
     * Same wraparound as nextRequest; finding the current entry depends on how DropboxAPI.Entry
     * defines equals.
     */
    public static DropboxAPI.Entry nextRequestDropbox(DropboxAPI.Entry playFileType, ArrayList<DropboxAPI.Entry> songy) {
        DropboxAPI.Entry next;
        int size = songy.size(); // total number of songs in list
        int location = songy.indexOf(playFileType); // location of current song

        if (location + 1 >= size) { // if location + 1, greater or equal to the size of the whole list,
            // then next song is wrapped around to the first song
            next = songy.get(0);
        } else {
            next = songy.get(location + 1);
        }
        return next;
    }

    public static DropboxAPI.Entry previousRequestDropbox(DropboxAPI.Entry playFileType, ArrayList<DropboxAPI.Entry> songy) {
        DropboxAPI.Entry previous;
        int size = songy.size(); // total number of songs in list
        int location = songy.indexOf(playFileType); // location of current song

        if (location - 1 < 0) { // if location - 1 is below zero,
            // then previous song is wrapped around to the last song
            previous = songy.get(size - 1);
        } else {
            previous = songy.get(location - 1);
        }
        return previous;
    }

    /**
     * Same wraparound as nextRequest; finding the current file depends on how the Drive File model
     * defines equals.
     */
    public static com.google.api.services.drive.model.File nextRequestDrive(com.google.api.services.drive.model.File playFileType, ArrayList<com.google.api.services.drive.model.File> songy) {
        com.google.api.services.drive.model.File next;
        int size = songy.size(); // total number of songs in list
        int location = songy.indexOf(playFileType); // location of current song

        if (location + 1 >= size) { // if location + 1, greater or equal to the size of the whole list,
            // then next song is wrapped around to the first song
            next = songy.get(0);
        } else {
            next = songy.get(location + 1);
        }
        return next;
    }

    public static com.google.api.services.drive.model.File previousRequestDrive(com.google.api.services.drive.model.File playFileType, ArrayList<com.google.api.services.drive.model.File> songy) {
        com.google.api.services.drive.model.File previous;
        int size = songy.size(); // total number of songs in list
        int location = songy.indexOf(playFileType); // location of current song

        if (location - 1 < 0) { // if location - 1 is below zero,
            // then previous song is wrapped around to the last song
            previous = songy.get(size - 1);
        } else {
            previous = songy.get(location - 1);
        }
        return previous;
    }
}
