/*
 * Holds six comparators that sort File lists by name, size or modification time, each ascending
 * (suffix A) or descending (suffix D). Every comparator places directories before plain files,
 * whatever the direction, and compares the key only within the same group. Name comparisons
 * lowercase both names, so "Song.mp3" and "song.mp3" compare equal.
 */
package com.lantetro.playerfree.logic;

import java.io.File;
import java.util.Comparator;

public class CompareFiles {
    public Comparator<? super File> filecomparatorNameA = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            // Example: a directory "Music" against a file "a.mp3" returns -1, so the directory
            // sorts first even though "a" precedes "m".
            if (file1.isDirectory()) {
                if (file2.isDirectory())
                    return String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
                else return -1;
            } else if (file2.isDirectory()) {
                return 1;
            } else {
                return String.valueOf(file1.getName().toLowerCase()).compareTo(file2.getName().toLowerCase());
            }
        }

    };
    /**
     * Swaps the operands of the name compare only; the directory rule is unchanged, so folders
     * still lead in descending order.
     */
    public Comparator<? super File> filecomparatorNameD = new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
            if (file1.isDirectory()) {
                if (file2.isDirectory())
                    return String.valueOf(file2.getName().toLowerCase()).compareTo(file1.getName().toLowerCase());
                else return -1;
            } else if (file2.isDirectory()) {
                return 1;
            } else {
                return String.valueOf(file2.getName().toLowerCase()).compareTo(file1.getName().toLowerCase());
            }
        }

    };
    public Comparator<? super File> filecomparatorSizeA = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {

            if (f1.isDirectory()) {
                // File.length for a directory is unspecified by Java, so the size order among
                // folders depends on the platform.
                if (f2.isDirectory())
                    return Long.valueOf(f1.length()).compareTo(f2.length());
                else return -1;
            } else if (f2.isDirectory()) {
                return 1;
            } else {
                // Boxing to Long and using compareTo avoids the overflow that subtracting two
                // lengths could cause.
                return Long.valueOf(f1.length()).compareTo(f2.length());
            }
        }
    };
    public Comparator<? super File> filecomparatorSizeD = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {

            if (f1.isDirectory()) {
                if (f2.isDirectory())
                    return Long.valueOf(f2.length()).compareTo(f1.length());
                else return -1;
            } else if (f2.isDirectory()) {
                return 1;
            } else {
                return Long.valueOf(f2.length()).compareTo(f1.length());
            }
        }
    };
    /**
     * lastModified returns 0 for a missing file or on an I/O error, so such entries sort as the
     * oldest in ascending order.
     */
    public Comparator<? super File> filecomparatorDateA = new Comparator<File>() {

        @Override
        public int compare(File f1, File f2) {
            if (f1.isDirectory()) {
                if (f2.isDirectory())
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                else return -1;
            } else if (f2.isDirectory()) {
                return 1;
            } else {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }

        }
    };
    public Comparator<? super File> filecomparatorDateD = new Comparator<File>() {

        @Override
        public int compare(File f1, File f2) {
            if (f1.isDirectory()) {
                if (f2.isDirectory())
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                else return -1;
            } else if (f2.isDirectory()) {
                return 1;
            } else {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }

        }
    };

}
