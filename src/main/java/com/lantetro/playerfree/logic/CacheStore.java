package com.lantetro.playerfree.logic;

import android.content.Context;

/**
 * Built once by ImageLoader with its context. ImageLoader keeps the instance but calls nothing on
 * it, so the constructor is all there is.
 */
public class CacheStore {

    public CacheStore(Context context) {
    }
}
