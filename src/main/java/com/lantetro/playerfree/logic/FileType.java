package com.lantetro.playerfree.logic;

import java.io.File;

/**
 * Classifies files by extension: "mp3" for every audio type, "image" for pictures, "" for anything
 * else.
 */
public class FileType {

    //check file type and assign to string
    public String getType(File file) {

        // A hidden or unreadable file gets "" whatever its extension.
        if (!file.isHidden() && file.canRead())
            return getTypeByName(file.getName());
        return "";
    }

    /**
     * The extension rules, in any case, that getType applies to a visible, readable file; here
     * without those checks, so it also works on names with no local file, such as Drive titles.
     */
    public String getTypeByName(String name) {

        String type = "";

        if (name.toLowerCase().endsWith(".mp3")
                || name.toLowerCase().endsWith(".wma")
                || name.toLowerCase().endsWith(".wav")
                || name.toLowerCase().endsWith(".aac")
                || name.toLowerCase().endsWith(".m4a")
                || name.toLowerCase().endsWith(".flac")
                || name.toLowerCase().endsWith(".ogg")
                || name.toLowerCase().endsWith(".amr")
                || name.toLowerCase().endsWith(".midi"))

            type = "mp3";

        else if ((name.toLowerCase().endsWith(".png")
                || name.toLowerCase().endsWith(".gif")
                || name.toLowerCase().endsWith(".pamp")
                || name.toLowerCase().endsWith(".jpg")
                || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".bmp"))) {
            type = "image";
        }
        return type;
    }

}
