package com.welvoro.android.driven.dropbox;

public final class R {
}
