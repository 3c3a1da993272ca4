package com.garralin.folder.database;

import java.util.ArrayList;

/**
 * 폴더 Row 항목
 */

public class FolderRecord {
    public String name;
    public String path;
    public String bucket;
    public String label;
    public int count = 0;

    FolderRecord() { }

    public FolderRecord(String name, String path, String bucket, String label, int count) {
        this.name = name;
        this.path = path;
        this.bucket = bucket;
        this.label = label;
        this.count = count;
    }

    /**
     * Returns false for a null or empty path; each item is assumed to have a non-null path.
     */
    public static boolean containsPath(ArrayList<FolderRecord> items, String path) {
        if ((path == null) || path.isEmpty()) {
            return false;
        }

        for (FolderRecord item : items) {
            if (item.path.equals(path)) {
                return true;
            }
        }

        return false;
    }
}
