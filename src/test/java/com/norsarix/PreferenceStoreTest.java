package com.norsarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.norsarix.components.KaneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    /** A setting saved under the key its writer uses comes back in the field its readers use after a restart. */
    @Test
    public void savedSettingsComeBackUnderTheirOneField() {
        Context context = RuntimeEnvironment.getApplication();
        KaneApp.appContext = context;
        PreferenceStore store = PreferenceStore.INSTANCE;
        // written as the toolkit and the tab screens write them
        store.saveBoolean(context, "textParsingPassThruPref", true);
        store.saveBoolean(context, "gpsTaggingPref", true);
        store.saveInt(context, "ThemeReadingsPref", 2);
        store.putIntPref(context, "lastLogsTestsReportsTabPref", 3);
        store.putLongPref(context, "certDownloadTimeDIPref", 1234L);

        store.loadPreferences(PreferenceManager.getDefaultSharedPreferences(context));

        assertTrue(store.textParsingPassThrough);
        assertTrue(store.gpsTaggingEnabled);
        assertEquals(2, store.readingsThemeIndex);
        assertEquals(3, store.logsTabIndex);
        assertEquals(0, store.customerSetupTabIndex);
        assertEquals(1234L, store.diCertDownloadTime);
        assertEquals("", store.getStringPref(context, "neverSavedPref"));
    }
}
