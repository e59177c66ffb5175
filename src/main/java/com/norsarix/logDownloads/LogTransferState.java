/*
 * Holds the progress of one log transfer, that is counts of files and errors, the URIs produced so
 * far and a cancel flag, and reset returns all of them to their starting values for the next
 * transfer.
 */
package com.norsarix.logDownloads;

import android.net.Uri;

import java.util.ArrayList;

public class LogTransferState
{
    private int fileCount = 0;
    private int errorCount = 0;
    private final ArrayList<Uri> uris = new ArrayList<>();
    private boolean cancelRequested;

    public void addUri(Uri uri)
    {
        uris.add(uri);
    }

    /**
     * Returns the live list, so callers see later additions and can change it.
     */
    public ArrayList<Uri> getUris()
    {
        return uris;
    }

    public int getFileCount()
    {
        return fileCount;
    }

    public void incrementFileCount()
    {
        ++fileCount;
    }

    public void incrementErrorCount()
    {
        ++errorCount;
    }

    public boolean isCancelRequested()
    {
        return cancelRequested;
    }

    public void reset()
    {
        fileCount = 0;
        errorCount = 0;
        cancelRequested = false;
        uris.clear();
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void requestCancel()
    {
        cancelRequested = true;
    }
}
