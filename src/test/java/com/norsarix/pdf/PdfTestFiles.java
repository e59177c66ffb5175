package com.norsarix.pdf;

import androidx.core.content.FileProvider;

import com.norsarix.components.KaneApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/** What the PDF tests share: asset copies, and a FileProvider that sees this test's files folder. */
public final class PdfTestFiles {
    private PdfTestFiles() {
    }

    /** Copies an asset of the app to a file. */
    public static File copyAsset(String asset, File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = KaneApp.appContext.getAssets().open(asset); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return to;
    }

    /**
     * FileProvider keeps the folders it read from the manifest in a static map. On a device they
     * never change; here every test gets a new files folder while the library classes stay
     * loaded, so an earlier test's folders would make getUriForFile refuse this test's files.
     */
    public static void forgetFileProviderPaths() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }
}
