package com.norsarix.helper;

import java.io.File;

/**
 * Metadata describing a versioned file held in an online folder.
 */
public class OnlineFile {
  private final String key;
  private final String filename;
  private final String type;
  private final long version;
  private final String folderPath;


  public OnlineFile(String key, String filename, String type, long version, String folderPath) {
    this.key = key;
    this.filename = filename;
    this.type = type;
    this.version = version;
    this.folderPath = folderPath;
  }


  public String getCompleteFileName() {
    // Joins the parts with dots, e.g. key "a", filename "map", version 3, type "bin" gives
    // "a.map.3.bin".
    return getKey() + "." + getFilename() + "." + getVersion() + "." + getType();
  }


  /**
   * Make sure there is folder separation.
   *
   * @return A full inner file path.
   */
  public String getFileUrl() {
    // Adds a separator only when needed, so "/data" and "/data/" both give "/data/a.map.3.bin".
    if (folderPath.endsWith(File.separator)) {
      return folderPath + getCompleteFileName();
    } else {
      return folderPath + File.separator + getCompleteFileName();
    }
  }


  public String getFilename() {
    return filename;
  }


  public String getFolderPath() {
    return folderPath;
  }


  public String getKey() {
    return key;
  }


  public String getType() {
    return type;
  }


  public long getVersion() {
    return version;
  }


  /**
   * Do some basic sanity checking.
   *
   * @return True or false.
   */
  public boolean sanityCheck() {
    // Null and empty strings both fail, and the version must be at least 1; every other field must
    // also be present.
    if (key == null || key.length() == 0) {
      return false;
    }
    if (filename == null || filename.length() == 0) {
      return false;
    }
    if (type == null || type.length() == 0) {
      return false;
    }
    if (version <= 0) {
      return false;
    }
    if (folderPath == null || folderPath.length() == 0) {
      return false;
    }
    return true;
  }


  /**
   * Format: [key]filename (vVersion) (type) @'folderPath'
   *
   * @return This object as a string.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("[").append(key).append("]");
    sb.append(filename);
    sb.append(" (v").append(version).append(")");
    sb.append(" (").append(type).append(")");
    sb.append(" @'").append(folderPath).append("'");

    return sb.toString();
  }
}
