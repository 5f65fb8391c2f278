/*
 * Holds one media store track as public fields, built by SongLoader from a query row. Equality and
 * hashing both use id, name, artist, album and duration, so year and path play no part: two songs
 * differing only in path count as equal.
 */
package com.lantetro.playerfree.logic;

import android.text.TextUtils;

public class Song {
    public long mSongId;
    public String mSongName;
    public String mArtistName;
    public String mAlbumName;
    public int mDuration;
    public String mYear;
    public String mPath;

    public Song(long songId, String songName, String artistName, String albumName, int duration, String year, String path) {
        mSongId = songId;
        mSongName = songName;
        mArtistName = artistName;
        mAlbumName = albumName;
        mDuration = duration;
        mYear = year;
        mPath = path;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null strings add 0, matching TextUtils.equals treating two nulls as equal.
        result = prime * result + ((mAlbumName == null) ? 0 : mAlbumName.hashCode());
        result = prime * result + ((mArtistName == null) ? 0 : mArtistName.hashCode());
        result = prime * result + mDuration;
        // The cast keeps only the low 32 bits of the id, which is enough for hashing since equals
        // compares the full long.
        result = prime * result + (int) mSongId;
        result = prime * result + ((mSongName == null) ? 0 : mSongName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Song other = (Song) obj;

        if (mSongId != other.mSongId)
            return false;
        if (!TextUtils.equals(mAlbumName, other.mAlbumName))
            return false;
        if (!TextUtils.equals(mArtistName, other.mArtistName))
            return false;
        if (mDuration != other.mDuration)
            return false;
        if (!TextUtils.equals(mSongName, other.mSongName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // May return null when the song has no name.
        return mSongName;
    }

}
