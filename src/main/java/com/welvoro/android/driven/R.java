package com.welvoro.android.driven;

public final class R {
}
