package com.lantetro.playerfree.logic;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ReadMusicFolders {
    /**
     * Returns each line of the file as one entry, or null when the file does not exist. An
     * existing empty file, or one that cannot be opened, gives an empty list. A read error is
     * printed, and the lines read before it are kept.
     */
    public static ArrayList<String> readRaw(File file) {
        ArrayList<String> foldersToLoad = null;
        if(file.exists()) {
            foldersToLoad = new ArrayList<String>();
            InputStream is = null;
            try {
                is = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return foldersToLoad;
            }
            InputStreamReader inputreader = new InputStreamReader(is);
            BufferedReader buffreader = new BufferedReader(inputreader, 8192);
            String line;
            // read every line of the file into the line-variable, one line at a time
            try {
                do {
                    line = buffreader.readLine();
                    if (line != null) {
                        foldersToLoad.add(line);
                    }
                } while (line != null);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputreader.close();
                    is.close();
                    buffreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return foldersToLoad;
    }
}
