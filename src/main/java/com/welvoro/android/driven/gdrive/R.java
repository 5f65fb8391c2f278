package com.welvoro.android.driven.gdrive;

public final class R {
}
