package com.garralin.folder.database;

import java.util.ArrayList;

/**
 * One row of FolderDao's ShareAccount table: an account a folder is shared with, and its
 * Drive permission.
 */

public class ShareAccount {
    public String email;
    public String permissionId;
    public String folderId;
    public String folderPath;
    /**
     * 0 unless given in the constructor.
     */
    public int added = 0;

    /**
     * Package-private, so only code in this package can build an empty record.
     */
    ShareAccount() { }

    public ShareAccount(String email, String permissionId, String folderId, String folderPath, int added) {
        this.email = email;
        this.permissionId = permissionId;
        this.folderId = folderId;
        this.folderPath = folderPath;
        this.added = added;
    }

    /**
     * Returns false for a null or empty permission id; each item is assumed to have a non-null
     * permission id.
     */
    public static boolean containsPermissionId(ArrayList<ShareAccount> items, String permissionId) {
        if ((permissionId == null) || permissionId.isEmpty()) {
            return false;
        }

        // items must be non-null; an empty list returns false.
        for (ShareAccount item : items) {
            // The comparison is exact and case-sensitive.
            if (item.permissionId.equals(permissionId)) {
                return true;
            }
        }

        return false;
    }
}
