/*
 * Runs the folder browser activity on a storage root that holds one folder and one file. It checks
 * that only the folder is listed and that tapping it raises a toast with the folder's name.
 */
package com.norsarix.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import com.norsarix.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

	/** Lists the folders (not the files) under external storage; a tap shows the folder's name. */
	@Test
	public void listsTheFoldersAndShowsTheTappedOne() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// mkdirs and createNewFile return false when the entry already exists, so these asserts
		// need a fresh storage root in each test.
		assertTrue(new File(root, "Reports").mkdirs());
		assertTrue(new File(root, "notes.txt").createNewFile());

		FolderBrowser browser = Robolectric.buildActivity(FolderBrowser.class).setup().get();
		ListView list = browser.findViewById(R.id.file_browser);

		// A count of one shows that notes.txt was filtered out.
		assertEquals(1, list.getCount());
		assertEquals("Reports", list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		assertEquals("Reports", ShadowToast.getTextOfLatestToast());
	}
}
