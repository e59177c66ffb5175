/*
 * Declares callbacks for printout list items: clicks and long clicks by position, menu taps with
 * an anchor view, deletion by position, and copy or share of a DeviceRecord.
 */
package com.norsarix.printout;

import android.view.View;

import com.norsarix.live.printout.DeviceRecord;

interface PrintoutItemListener
{
    void onItemClicked(int pos);
    void onItemLongClicked(int pos);
    void onItemMenuClicked(View anchor, int pos);
    void onItemDeleted(int pos);
    void onItemCopied(DeviceRecord item);
    void onItemShared(DeviceRecord item);
}
