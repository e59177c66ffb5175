/*
 * Derives the local file name as name_version.kac, for example a_3.kac.
 */
package com.norsarix.helper;

public class KacEntry {
    public String getUrl() {
        return url;
    }

    private String url;

    private String name;

    private long version;

    public String getFileName() {
        return name + "_" + version + ".kac";
    }
}
