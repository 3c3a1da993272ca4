/*
 * Wraps Drive v3 file and permission requests for the current account, using the drive client and
 * file store inherited from DriveBase. Rename and delete change the local file store only after
 * the remote call returns, and report through the inherited status field, which they set to 1 on
 * success. The permission methods let IOException reach the caller instead, and return "", null or
 * false when their input checks skip the request. Each method uses a do/while(false) block so a
 * failed check can break straight to the single return.
 */
package com.garralin.folder.drive;

import android.content.Context;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.database.Owner;
import com.garralin.folder.database.ShareAccount;

import java.io.IOException;
import java.util.List;

class DriveFileEditor extends DriveBase
{
    DriveFileEditor(Context context) {
        super(context);
    }

    // []>
    int renameFile(String fileId, String newName)
    {
        File gFile = null;

        // An empty or null ID breaks out before any request, so the inherited status is returned
        // as it stood.
        do {
            if(fileId == null || fileId.isEmpty())
                break;

            try {
                gFile = new File();
                gFile.set("name", newName);
                //-> 파일 이름 변경
                Logger.logInfo("Etc", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Files -> update (\ud30c\uc77c \uc774\ub984 \ubcc0\uacbd)");
                // The local name is written only after Drive accepts the update, so a rejected
                // request leaves the store unchanged and goes to handleError.
                drive.files().update(fileId, gFile).execute();
                fileStore.updateFileName(fileId, newName);
                status = 1;
            } catch (Exception e) {
                handleError(e, null, 0);
            }
        } while(false);

        return status;
    }

    public int deleteFile(String id)
    {
        do {
            if (id == null || id.isEmpty())
                break;
            try {
                //-> 파일 삭제
                Logger.logInfo("Etc", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Files -> delete (\ud30c\uc77c \uc0ad\uc81c)");
                // As in renameFile, the local record is deleted only when the Drive delete
                // returned without throwing.
                drive.files().delete(id).execute();
                fileStore.deleteFile(id);
                status = 1;
            }
            catch (Exception e) {
                handleError(e, null, 0);
            }
        } while(false);

        return status;
    }

    String updatePermission(String fileId, Permission permission, String role) throws IOException
    {
        String permissionId = "";

        do {
            if(fileId == null || permission == null)
                break;
            if(role == null)
                break;

            Logger.logInfo("Etc", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Permissions -> update (\uacf5\uc720 \uacc4\uc815 \ubcc0\uacbd)");
            //-> 권한 업데이트
            Permission modify = new Permission();
            // The body carries only the new role, so the other fields of the existing permission
            // are left alone. The returned ID comes from Drive's response, and a null file ID,
            // permission or role returns "" without a request.
            modify.setRole(role);
            permissionId = drive.permissions().update(fileId, permission.getId(), modify).execute().getId();
        } while(false);

        return permissionId;
    }

    String createPermission(String fileId, ShareAccount shareAccount, String role) throws IOException
    {
        String permissionId = "";

        do {
            // fileId and shareAccount.email must be non-null. Empty values skip the request and
            // return "".
            if(fileId.length() <= 0 || shareAccount.email.length() <= 0)
                break;
            //-> 권한 설정
            Logger.logInfo("Etc", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Permissions -> create (\uacf5\uc720 \uacc4\uc815 \ucd94\uac00)");
            Permission newPermission = new Permission().setType("user").setRole(role);
            newPermission.setEmailAddress(shareAccount.email);
            // Only the id field is asked for in the response, and no notification email goes to
            // the added account. The ID returned is the one getPermission and deletePermission
            // take as permissionId.
            newPermission = drive.permissions().create(fileId, newPermission).setFields("id").setSendNotificationEmail(false).execute();
            permissionId = newPermission.getId();
        } while(false);

        return permissionId;
    }

    Owner getPermission(String fileId, String permissionId) throws IOException
    {
        Logger.logInfo("Etc", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Permissions -> get (\uacf5\uc720 \uacc4\uc815 \uc815\ubcf4 \uad6c\ud558\uae30)");
        Permission permission = drive.permissions().get(fileId, permissionId).setFields("displayName, emailAddress, photoLink").execute();
        // A null response yields null rather than an empty Owner; the requested fields are exactly
        // the three copied below.
        Owner item = null;
        if(permission != null) {
            item = new Owner();
            item.name = permission.getDisplayName();
            item.email = permission.getEmailAddress();
            item.photo = permission.getPhotoLink();
        }

        return item;
    }

    List<Permission> listPermissions(String fileId) throws IOException
    {
        Logger.logInfo("Etc", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Permissions -> list (\uacf5\uc720 ID\uac00\uc838\uc624\uae30)");
        // A single list request is made, and the response's permission list is returned as it is.
        PermissionList permList = drive.permissions().list(fileId).execute();

        return permList.getPermissions();
    }

    boolean deletePermission(String fileId, String permissionId) throws IOException
    {
        boolean result = false;

        do {
            // Empty IDs return false without a request; null IDs throw here, because length() is
            // called on them directly.
            if(fileId.length() <= 0 || permissionId.length() <= 0)
                break;

            //-> 권한 해제
            Logger.logInfo("Etc", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Permissions -> delete (\uacf5\uc720 \uacc4\uc815 \uc0ad\uc81c)");
            drive.permissions().delete(fileId, permissionId).setFields("id").execute();
            // true only means the call returned; a Drive error comes through as IOException
            // instead.
            result = true;
        } while(false);

        return result;
    }

}
