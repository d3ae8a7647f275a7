package com.cyritix.top60simpleringtones;

import java.io.File;

/*
* One entry of the audio cache: the file that a URI downloads to, its status and progress, and
* whether the file is retained.
*/
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean retained;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getName() {
        return path.isEmpty() ? "" : new File(path).getName();
    }
}
