package com.garralin.folder.drive;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.Account;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.OwnerDao;
import com.garralin.folder.database.Folder;

import java.util.ArrayList;
import java.util.List;

public class DriveChangeSync extends DriveBase
{
    /**
     * Number of items added or removed during the current sync; sync() resets it to zero, and it
     * gates the account refresh and the preference flag after a changes pass.
     */
    private int changeCount = 0;
    private OwnerDao ownerDao = null;
    /**
     * Owner emails already stored in ownerDao, loaded in sync() before any toItem call; toItem
     * dereferences it, so it must not be called until sync() has set it.
     */
    private ArrayList<String> seenOwners = null;

    DriveChangeSync(Context context) {
        super(context);
        ownerDao = new OwnerDao(context);
    }

    //-> 마지막 동기화에서 반영된 항목 개수
    int getChangeCount() {
        return changeCount;
    }

    /**
     * Full listing, used when no page token is stored. The start token is fetched before paging, so
     * changes made while the listing runs are picked up by the next changes pass instead of being
     * lost; it is saved only once every page has been read, so a failed listing runs again.
     */
    private int listAllFiles(String accountId)
    {
        FileList result;
        String pageToken = null;
        ArrayList<MediaItem> addedItems = new ArrayList<MediaItem>();

        try {
            //-> 이후 변경 사항 요청에 사용할 시작 페이지 번호를 데이터베이스에 갱신
            String startPageToken = drive.changes().getStartPageToken().execute().getStartPageToken();
            do {
                Logger.logInfo("Changes", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Files -> list (\ud30c\uc77c \ub9ac\uc2a4\ud2b8 \uad6c\uc131)");
                // Pages are fetched until nextPageToken is null. The field list must cover
                // everything toItem reads, or those getters return null.
                result = drive.files().list().setSpaces("drive").setFields("nextPageToken, files(id, name, size, modifiedTime, shared, permissions, mimeType, parents, owners, trashed)").setPageToken(pageToken).execute();
                for (File file : result.getFiles()) {
                    // getTrashed() is unboxed here, so it relies on "trashed" being among the
                    // requested fields.
                    if(!file.getTrashed() && isSupportedMime(file.getMimeType())) {
                        addedItems.add(toItem(file));
                    }
                }// end for files
                pageToken = result.getNextPageToken();
            } while(pageToken != null);

            // Status and token are set only after every page has been read. An exception on any
            // page returns early, so nothing from a partial listing is written.
            accountDao.updateStartPageToken(accountId, startPageToken);
            status = 1;
        }
        catch(Exception e) {
            handleError(e, null, 0);
            return status;
        }
        if(addedItems != null && addedItems.size() > 0) {
            //-> 확인한 파일들을 하나씩 데이터 베이스에 추가
            fileStore.insertFiles(addedItems);
            changeCount += addedItems.size();
        }
        //-> 계정 정보 더가져오기
        AccountFetcher accountFetcher = new AccountFetcher(context);
        accountFetcher.initialize(accountName, drive, accessToken);
        accountFetcher.fetchQuota();

        return status;
    }

    /**
     * Applies the incremental change list from startPageToken. Removals are applied before
     * additions, and folder-record flags are adjusted for both. Returns 2 when no drive client
     * exists.
     */
    private int applyChanges(String accountId, String startPageToken)
    {
        String pageToken = null;
        Account account = null;
        ArrayList<MediaItem> addedItems = new ArrayList<MediaItem>();
        ArrayList<String> removedFileIds = new ArrayList<String>();
        ChangeList result;
        File changedFile;
        List<Change> changes;
        Folder record;

        if(drive == null)
            return 2;
        // 페이지 지정: 전체를 다 가져올 때까지 요청
        account = accountDao.getAccount(accountId);
        pageToken = startPageToken;
        while (pageToken != null) {
            try {
                Logger.logInfo("Changes", "\ub4dc\ub77c\uc774\ube0c \uc694\uccad : Changes -> list (\ubcc0\uacbd\uc0ac\ud56d \uc694\uccad)");
                result = drive.changes().list(pageToken)
                                       .setSpaces("drive")
                                       .setPageSize(1000)
                                       .setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file(id, name, size, modifiedTime, shared, permissions, mimeType, parents, owners, trashed, explicitlyTrashed))")
                                       .execute();
                // The status is reset on each page, so a failure on a later page returns that
                // page's error code. Changes already collected are then dropped unapplied,
                // although earlier pages may already have saved a new token.
                status = 1; //-> 초기화
            }
            catch(Exception e) {
               handleError(e, null, 0);
               return status;
            }

            // 업데이트 내용 확인
            changes = result.getChanges();
            for (Change change : changes) {
                // A removed change may come without a file body, so only its fileId is used.
                if (change.getRemoved()) {
                    //-> 삭제: 리스트에서 제거
                    removedFileIds.add(change.getFileId());
                } else {
                    //-> 변경: 가져오거나 데이터베이스를 업데이트
                    changedFile = change.getFile();
                    // Trashed files are treated the same as removed ones, so they leave the local
                    // store too.
                    if(changedFile.getTrashed() == true || changedFile.getExplicitlyTrashed() == true) {
                        //-> 휴지통에 들어간 경우
                        removedFileIds.add(change.getFileId());
                        continue;
                    }
                    if(isSupportedMime(change.getFile().getMimeType())) {
                        addedItems.add(toItem(change.getFile()));
                    }
                }
            }
            pageToken = result.getNextPageToken();
            // newStartPageToken only appears on the last page, next to a null nextPageToken.
            // Saving it here lets the next sync resume after this batch.
            if (result.getNewStartPageToken() != null) {
                //-> 새로운 변경 사항을 확인하기 위해 페이지 번호 갱신
                startPageToken = result.getNewStartPageToken();
                accountDao.updateStartPageToken(accountId, startPageToken);
            }
        }

        //-> 제거할 파일 제거
        if(removedFileIds.size() > 0) {
            fileStore.deleteFiles(removedFileIds);
            changeCount += removedFileIds.size();

            for(String removedId : removedFileIds) {
                // If the account's own folder is deleted, its stored ID is cleared in both the
                // database and the in-memory account.
                if(account.appId != null && removedId.equals(account.appId)) {
                    accountDao.updateAppId(accountId, null);
                    account.appId = null;
                }
                //-> 경로 추가 레코드에 속한 파일이면 항목 정리
                record = folderDao.getFolderById(removedId);
                if(record != null) {
                    // Records of type 6 or 7 are reset to type 5 but keep the path. Any other
                    // record loses its file ID and path link.
                    if(record.type == 6 || record.type == 7) {
                        //-> 경로 추가한 폴더는 플래그만 변경
                        folderDao.updateFolderType(record.path, 5);
                    }
                    else {
                        folderDao.updateFolderId(record.path, "");
                        folderDao.deleteShareAccountsByPath(removedId, null);
                    }
                }
            }
        }
        if(addedItems != null && addedItems.size() > 0) {
            //-> 확인한 파일들을 하나씩 데이터 베이스에 추가
            fileStore.insertFiles(addedItems);
            changeCount += addedItems.size();
            for(MediaItem addedItem : addedItems) {
                //-> 백업할 경로에 속한 폴더라면 데이터베이스에서 체크 표시를 해 둔다
                if(addedItem.type == 0) {
                    record = folderDao.getFolderById(addedItem.fileId);
                    if(record != null && !record.path.isEmpty()) {
                        // Share state 1 maps to type 6 and share state 4 maps to type 7. Type 5
                        // can be promoted to either, and the type is only written when it differs.
                        if(record.type == 6 || record.type == 7 || record.type == 5) {
                            //-> 공유받은 파일은 업로드 플래그를 체크하지 않되, 다운로드는 관리만 해 준다
                            if (addedItem.state == 1 && record.type != 6)
                                folderDao.updateFolderType(record.path, 6);
                            else if (addedItem.state == 4 && record.type != 7)
                                folderDao.updateFolderType(record.path, 7);
                        }
                    }
                }
                //-> 파일의 이름이 변경되었는지 체크: 중복 파일명이 있는 경우 이름이 바뀌기 때문에
                if(!addedItem.path.isEmpty()) {
                    // The local name is compared after stripping the suffix added to avoid
                    // duplicates. A rename happens only when the Drive name itself changed, not
                    // just because of that suffix.
                    String localName = fileUtils.getFileName(addedItem.path);
                    String strippedName = fileUtils.stripSuffix(context, localName);
                    if(!addedItem.name.equals(strippedName))
                        fileUtils.renameItem(context, fileStore, folderDao, addedItem, addedItem.name);
                }
            }
        }

        // 설정 업데이트: 업로드를 위해 주기적 파일 검색이 동작하도록 변경
        if(changeCount > 0) {
            AccountFetcher accountFetcher = new AccountFetcher(context);
            accountFetcher.initialize(accountName, drive, accessToken);
            accountFetcher.fetchQuota();

            SharedPreferences pref = MediaUtils.getPrefs(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("update_drive_changes", true);
            editor.apply();
        }

        return status;
    }

    /**
     * Builds a MediaItem from a Drive file and keeps any local path already known from the store,
     * a folder record or a device path, in that order.
     */
    private MediaItem toItem(File driveFile)
    {
        MediaItem info = new MediaItem();
        //-> MIME 형식으로 항목 종류 결정
        info.type = MediaUtils.mediaTypeOf(driveFile.getMimeType());
        boolean isFolder = (info.type == 0);
        //-> 드라이브 파일 ID 부여
        info.fileId = driveFile.getId();
        List<String> parentFolders = driveFile.getParents();
        // Only the first parent is kept. A file without parents keeps MediaItem's default
        // parentId.
        if(parentFolders != null && parentFolders.size() > 0)
            info.parentId = parentFolders.get(0);
        info.name = driveFile.getName();
        info.lastModified = driveFile.getModifiedTime().getValue();
        if(!isFolder) {
            Long fileSize = driveFile.getSize();
            if (fileSize != null)
                info.size = fileSize;
        }
        //-> 초기 공유 상태는 없음으로 설정
        info.state = 0;

        if(isFolder) {
            List<Permission> perms = driveFile.getPermissions();
            if(perms == null) {
                // Without permission details, the shared flag alone gives read-only state 1.
                // getShared() is unboxed, so it must be present in the response.
                if(driveFile.getShared()) {
                    info.state = 1;
                }
            } else
            {
                for (com.google.api.services.drive.model.Permission permission : perms) {
                    //-> 이메일이 없는 권한(링크 공유 등)은 건너뜀
                    if (permission.getEmailAddress() != null && permission.getEmailAddress().equals(accountName)) {
                        String role = permission.getRole();
                        if (role.equals("reader"))
                            info.state = 1;
                        else if (role.equals("writer") || role.equals("owner"))
                            info.state = 4;
                    }
                }
            }
        }

        List<User> owners = driveFile.getOwners();
        if(owners != null && owners.size() > 0) {
            info.owner = owners.get(0).getEmailAddress();
            //-> 아이템이 새로 추가된 사람의 정보는 없을 수도 있으므로 사용자 정보도 저장
            String userName = owners.get(0).getDisplayName();
            String userEmail = owners.get(0).getEmailAddress();
            String photoUrl = owners.get(0).getPhotoLink();
            // Each new owner is inserted only once per sync, because seenOwners is updated along
            // with the owner table.
            if(!seenOwners.contains(userEmail)) {
                ownerDao.insertOwner(userEmail, userName, photoUrl);
                seenOwners.add(userEmail);
            }
        }

        //-> 기존에 저장해 둔 파일 경로가 있음
        MediaItem storedItem = fileStore.getFileById(info.fileId);
        // getFileById's result is dereferenced directly, so it must return an item, possibly
        // empty, rather than null for unknown IDs.
        if(!storedItem.path.isEmpty())
            info.path = storedItem.path;
        else {
            //-> 새로 추가된 파일일 경우 레코드에 벌써 경로가 들어갔을 수도 있음
            Folder record = folderDao.getFolderById(info.fileId);
            if(record != null && !record.path.isEmpty())
                info.path = record.path;
            else {
                String devicePath = fileStore.getPathById(info.fileId);
                if(devicePath != null && !devicePath.isEmpty())
                    info.path = devicePath;
            }
        }

        return info;
    }

    //-> 동기화에서 제외할 구글 앱 형식인지 검사
    private boolean isSupportedMime(String mimeType) {
        // Null or empty MIME types are accepted. Only the four listed Google app types are
        // excluded.
        boolean supported = true;
        if(mimeType != null && !mimeType.isEmpty()) {
            switch(mimeType) {
                case "application/vnd.google-apps.map":
                case "application/vnd.google-apps.fusiontable":
                case "application/vnd.google-apps.script":
                case "application/vnd.google-apps.site":
                    supported = false;
            }
        }

        return supported;
    }

    // []> 파일 동기화
    int sync(String accountId)
    {
        changeCount = 0;
        //-> 가져온 사용자 목록을 갖고 있는다
        seenOwners = ownerDao.getOwnerEmails();
        //-> 저장된 페이지 번호를 가져온다
        String startPageToken = accountDao.getStartPageToken(accountId);
        // A missing token, or the stored value "1", forces a full listing instead of an
        // incremental change pass.
        if (startPageToken == null || startPageToken.equals("1"))  //-> 목록을 모두 가져온다
            return listAllFiles(accountId);
        else  //-> 변경 사항 목록만 가져온다
            return applyChanges(accountId, startPageToken);
    }

}
