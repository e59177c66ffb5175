package com.norsarix.pdf;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** What the PDF tests share: a FileProvider that sees this test's files folder. */
public final class PdfTestFiles {
    private PdfTestFiles() {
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
