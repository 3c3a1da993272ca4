package com.garralin.folder.drive;

import android.content.Context;

import com.google.api.services.drive.model.Permission;
import com.garralin.folder.SetupActivity;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Owner;
import com.garralin.folder.database.ShareAccount;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.MediaList;
import com.garralin.folder.database.OwnerDao;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.SyncSchedule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a sync for one registered path, chosen by category.type: 0 and 7 sync the folder, 1 and 2
 * sync the folder and then its sharing roles, 3 uploads after a delay, and 6 downloads a shared
 * folder.
 */
public class DriveSyncManager extends DriveBase {
    private DriveChangeSync    changeSync;
    private FileDownloader     downloader;    ///< 드라이브의 파일을 로컬에 다운로드 한다.
    private Uploader           uploader;      ///< 로컬 파일을 드라이브에 업로드 한다.
    private DriveFileEditor    shareSync;     ///< 계정 공유를 설정한다.
    private SyncSchedule       schedule = null; ///< 동기화 방식

    private final String tag = "FolderSync";

    public DriveSyncManager(Context c){
        super(c);
        changeSync   = new DriveChangeSync(c);
        downloader   = new FileDownloader(c);
        uploader     = new Uploader(c);
        shareSync    = new DriveFileEditor(c);
    }

    /**
     * 항목에 해당하는 로컬 폴더를 생성하고 DB의 경로를 갱신한다.
     *
     * @param item 생성할 폴더의 MediaItem
     * @param parentPath 폴더가 위치하는 경로
     * @return 성공 시 1, 실패 시 2
     */
    private int createLocalFolder(MediaItem item, String parentPath){
        // Only folders (type 0) with a name and a parent path are created. Any failure returns 2;
        // a folder that already exists is kept and linked.
        if (item.type != 0 || item.name.isEmpty() || parentPath.isEmpty())
            return 2;

        File newFolder = new File(parentPath +"/"+ item.name);
        // Canonical paths are compared, so a name such as ".." that resolves outside parentPath is
        // rejected before anything is created.
        if (!isInsideFolder(parentPath, newFolder))
            return 2;
        if (!newFolder.isDirectory() && !newFolder.mkdirs())
            return 2;

        // The DB path is written only once the folder is there, so the record never points to a
        // folder that was not made.
        item.path = newFolder.getAbsolutePath();
        fileStore.updateFilePath(item.fileId, item.path);
        return 1;
    }

    /**
     * 대기 시간이 지난 파일을 드라이브에 업로드하고 로컬 파일을 스캔한다.
     *
     * @param category 동기화할 등록 경로
     * @param delay file의 생성/변경이 완료되기 기다릴 시간
     * @param categoryDao 카테고리 DB
     * @return 성공 시 true
     */
    private boolean syncUploadWithDelay(Folder category, long delay, FolderDao categoryDao){
        MediaList media = new MediaList();
        media.scanFolder(context, accountName, category.folderId, category.path, -1);

        if (category.folderId.isEmpty() && media.isEmpty())
            resolveFolderPath(category.path, category);

        for (MediaItem item : media) {
            //카테고리 변경 시 file 동기화가 계속되야 함
            category = categoryDao.getFolderByPath(category.path);
            if (category == null)
                break;

            // The mode is no longer 3. The loop stops here but the pass still reports success.
            if (category.type != 3)
                return true;

            long waitMillis = 0;
            if (item != null && delay > 0 && item.lastModified > 0) {
                // The value is in milliseconds. For example, lastModified 10000, delay 5000 and
                // now 16000 give -1000, so the item is handled. If delay or lastModified is 0, the
                // value stays 0 and the item is handled without waiting.
                waitMillis = item.lastModified + delay - System.currentTimeMillis();
            }

            if (item != null && waitMillis <= 0) {
                //최초 생성인 경우
                if (item.fileId.isEmpty() || item.state == 2){
                    if (setupDrive(accountName))
                        status = uploader.upload(item.path, category.path, schedule);
                    else
                        status = 8;
                    // The first failed upload ends the whole pass with false. Items not reached
                    // yet wait for the next sync.
                    if (status != 1)
                        return false;
                }

                if (item.path != null && !item.path.isEmpty()) {
                    File localFile = new File(item.path);
                    if (localFile.isFile())
                        fileUtils.scanFile(context, item.type, localFile);
                }
            }
        }
        return true;
    }

    /**
     * 계정의 모든 파일을 로컬과 동기화 한다.
     *
     * @param category 동기화를 시작할 카테고리
     * @param categoryDao 카테고리 DB
     * @return 성공 시 true
     */
    private boolean syncFolder(Folder category, FolderDao categoryDao){
        if (category == null || categoryDao == null)
            return false;

        // Remote changes are applied first, so the scan below sees the drive's current state.
        changeSync.sync(accountName);

        MediaList media = new MediaList();
        media.scanFolder(context, accountName, category.folderId, category.path, -1);

        if (category.folderId.isEmpty() && media.isEmpty())
            resolveFolderPath(category.path, category);

        for (MediaItem item : media) {
            //카테고리가 없어지거나 동기화 방식이 바뀐 경우 중단한다.
            category = categoryDao.getFolderByPath(category.path);
            if (category == null)
                return false;

            // The loop stops with false if the path was switched to a mode this method does not
            // handle.
            if (category.type != 0 &&
                    category.type != 1 &&
                    category.type != 2 &&
                    category.type != 7)
                return false;

            if (item == null)
                continue;

            //드라이브에 없는 항목은 업로드한다.
            if (item.fileId.isEmpty() || item.state == 2) {
                if (setupDrive(accountName))
                    status = uploader.upload(item.path, category.path, schedule);
                else
                    status = 8;
                if (status != 1)
                    return false;
            }

            // Items that already have a local path are skipped unless state 3 asks for them to
            // be fetched again.
            if (!item.path.isEmpty() && item.state != 3)
                continue;

            //파일에 해당하는 현지 경로를 만든다.
            String localPath = buildLocalPath(item.parentId, category.folderId, category.path);
            // A null path means the location would fall outside the registered path. The item is
            // skipped without failing the sync.
            if (localPath == null)
                continue;

            if (setupDrive(accountName)) {
                if (item.type == 0)
                    status = createLocalFolder(item, localPath);
                else
                    status = downloader.download(item.fileId, localPath, schedule);
            } else {
                status = 8;
            }
            if (status != 1)
                return false;
        }
        return true;
    }

    /**
     * 대상 경로가 기준 폴더 안에 있는지 확인한다.
     */
    private static boolean isInsideFolder(String basePath, File target){
        try {
            String base = new File(basePath).getCanonicalPath();
            String path = target.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The separator is appended so that "/a/bc" is not accepted as inside "/a/b". The base
            // folder itself also counts as inside.
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 드라이브의 상위 폴더를 따라가며 로컬 경로를 만든다.
     * 경로가 등록 경로를 벗어나면 null을 반환한다.
     */
    private String buildLocalPath(String parentId, String rootDriveId, String localRootPath){
        String localPath = "";
        String folderId = parentId;

        // This walks up the parent ids until it reaches the registered root and prepends each
        // ancestor's name. A parent "Docs" directly under the root gives localRootPath + "/Docs".
        // Every ancestor must exist in the DB and must lead back to rootDriveId.
        while(!folderId.equals(rootDriveId)) {
            MediaItem item = fileStore.getFileById(folderId);
            localPath = "/" + item.name + localPath;
            folderId = item.parentId;
        }
        String fullPath = localRootPath + localPath;
        if (!isInsideFolder(localRootPath, new File(fullPath)))
            return null;
        return fullPath;
    }

    private boolean syncShared(Folder category, FolderDao categoryDao){
        //폴더가 존재하지 않는 경우
        if (category == null || category.folderId == null || category.folderId.isEmpty() ||
                categoryDao == null) {
            Logger.logInfo(tag, "shareSync : 폴더, 폴더 id가 존재하지 않음");
            return false;
        }

        changeSync.sync(accountName);

        MediaList media = new MediaList();
        // Scans with category.owner as the account, not accountName.
        media.scanFolder(context, category.owner, category.folderId, category.path, -1);

        for (MediaItem item : media) {
            category = categoryDao.getFolderByPath(category.path);
            if (category == null)
                break;

            // The mode is no longer 6. The loop stops but reports success.
            if (category.type != 6)
                return true;

            // Items without a drive id are skipped, because this mode only downloads and never
            // uploads.
            if (item == null || item.fileId.isEmpty())
                continue;

            if (!item.path.isEmpty() && item.state != 3)
                continue;

            //파일에 해당하는 현지 경로를 만든다.
            String localPath = buildLocalPath(item.parentId, category.folderId, category.path);
            if (localPath == null)
                continue;

            if (setupDrive(accountName)) {
                if (item.type == 0)
                    status = createLocalFolder(item, localPath);
                else
                    status = downloader.download(item.fileId, localPath, schedule);
            } else {
                status = 8;
            }
            if (status != 1)
                return false;
        }
        return true;
    }

    /***
     * 계정과 기기 간 공유 파일 목록을 동기화 한다.
     *
     * @param category 동기화 시작 폴더
     * @param categoryDao 카테고리 DB
     * @return 성공 시 true
     */
    public boolean syncAccount(Folder category, FolderDao categoryDao){
        if (category == null || categoryDao == null) {
            Logger.logInfo(tag, "syncAccount : 폴더가 존재하지 않음");
            return false;
        }

        // A drive folder id is resolved, and stored in the DB, before any permission can be
        // attached to it.
        if (category.folderId == null || category.folderId.isEmpty()) {
            category.folderId = resolveFolderPath(category.path, category);

            if ((category.folderId == null || category.folderId.isEmpty())) {
                Logger.logInfo(tag, "syncAccount : 폴더를 생성할 수 없음");
                return false;
            }
            categoryDao.updateFolderId(category.path, category.folderId);
        }

        //폴더별 동기화 구분
        String role = null;
        // Type 1 shares as reader and type 2 as writer. For any other type the role stays null,
        // so no permission is created or changed, but the deletion pass below still runs.
        if (category.type == 1)
            role = "reader";
        else if (category.type == 2)
            role = "writer";

        OwnerDao ownerDao = new OwnerDao(context);
        ArrayList<String> emailList = ownerDao.getOwnerEmails();

        try {
            //DB의 공유 계정과 서버의 권한 목록을 가져온다.
            ArrayList<ShareAccount> accountList = categoryDao.getShareAccountsByPath(category.path);
            List<Permission> accountPermissions = shareSync.listPermissions(category.folderId);

            for (ShareAccount emailRecord : accountList) {
                //폴더 권한과 관련 이메일 변수 초기화
                boolean created = false;
                Permission editablePermission = null;
                String permissionId = null;

                //수정 권한 설정이 가능한 경우만 실시
                if (role != null) {
                    //계정에 해당하는 권한 검색
                    if (emailRecord.permissionId != null && !emailRecord.permissionId.isEmpty())
                        editablePermission = findPermission(accountPermissions,
                                emailRecord.permissionId);

                    //권한이 없는 경우 권한 생성
                    if (editablePermission == null) {
                        // An empty id means creation failed, and the record is then marked with
                        // -1.
                        permissionId =
                                shareSync.createPermission(category.folderId, emailRecord, role);

                        //권한을 부여받은 경우
                        if (permissionId.length() > 0)
                            created = true;
                        else
                            //권한 생성에 실패한 경우
                            categoryDao.updateShareAccount(emailRecord, -1, "");
                    }
                    else {
                        String oldRole = editablePermission.getRole();

                        //권한 수정
                        if (oldRole != null && !oldRole.equals(role))
                            shareSync.updatePermission(category.folderId,
                                    editablePermission, role);

                        //added가 0인 경우 기존 권한 id를 사용한다.
                        if (emailRecord.added == 0) {
                            created = true;
                            permissionId = editablePermission.getId();
                        }
                    }
                }

                //변경된 권한을 DB로 업데이트
                if (created) {
                    categoryDao.updateShareAccount(emailRecord, 1, permissionId);

                    //이메일에 대한 아이디와 닉네임을 수신받는다.
                    Owner shareUser =
                            shareSync.getPermission(category.folderId, permissionId);
                    if (shareUser != null && shareUser.email != null &&
                                !emailList.contains(shareUser.email)){
                        ownerDao.insertOwner(shareUser.email, shareUser.name,
                                shareUser.photo);
                        emailList.add(shareUser.email);
                    }
                }
            }

            //DB에 없는 계정의 권한을 삭제한다.
            accountList = categoryDao.getShareAccountsByPath(category.path);
            for (Permission permission : accountPermissions) {
                String permissionId = permission.getId();
                String permissionRole = permission.getRole();
                if (permissionId != null && !permissionId.isEmpty() &&
                        !permissionRole.equals("owner")) {
                    if (!ShareAccount.containsPermissionId(accountList, permissionId))
                        shareSync.deletePermission(category.folderId, permissionId);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            lastError = e;
            status = 2;
            return false;
        }
        return true;
    }

    private Permission findPermission(List<Permission> permissions, String permissionId){
        for (Permission permission : permissions) {
            String id = permission.getId();
            if (id != null && id.equals(permissionId))
                return permission;
        }
        return null;
    }

    /**
     * 등록 경로의 동기화 방식에 따라 동기화를 수행한다.
     *
     * @param category 동기화할 등록 경로
     * @param categoryDao 등록 경로들이 담긴 DB Handler
     * @param schedule 동기화 방식
     * @return 동기화 성공 시 true
     */
    public boolean sync(Folder category, FolderDao categoryDao, SyncSchedule schedule){
        // Stored for the upload and download calls made during this sync.
        this.schedule = schedule;
        boolean success = false;
        // Types not listed here leave success false.
        switch (category.type){
            case 0:
            case 7:
                success = syncFolder(category, categoryDao);
                break;

            case 1:
            case 2:
                success = syncFolder(category, categoryDao);
                // Sharing runs only after the files synced, and uses a freshly read record because
                // syncFolder may have changed it.
                if (success) {
                    Folder freshFolder = categoryDao.getFolderByPath(category.path);
                    success = syncAccount(freshFolder, categoryDao);
                }
                break;

            case 3:
                success = syncUploadWithDelay(category, category.movePeriod, categoryDao);
                break;

            case 6:
                success = syncShared(category, categoryDao);
                break;
        }
        return success;
    }

    /**
     * Synchronized so that concurrent calls do not interleave credential updates. On result 2 the
     * shared credentials are copied into this object and all four helpers.
     */
    public synchronized boolean setupDrive(String email){
        int result = SetupActivity.initDrive(context, email, false);

        if (result == 2){
            drive = SetupActivity.driveService;
            accessToken = SetupActivity.accessToken;
            accountName = SetupActivity.accountEmail;

            initialize(accountName, drive, accessToken);
            changeSync.initialize(accountName, drive, accessToken);
            downloader.initialize(accountName, drive, accessToken);
            uploader.initialize(accountName, drive, accessToken);
            shareSync.initialize(accountName, drive, accessToken);
            return true;
        }
        else
            Logger.logInfo(tag, "setupDrive 실패");
        return false;
    }
}
