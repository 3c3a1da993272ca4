package com.garralin.folder.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.garralin.folder.R;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.Account;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.database.DriveDao;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.SyncSchedule;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Shared state for Drive jobs; cancelled, lastError and status are reset by initialize, which must
 * run before any request.
 */
public class DriveBase implements Serializable {

    String accountName  = null;     // 구글 드라이브에 접속한 계정 정보
    Drive drive         = null;     // 구글 드라이브 객체 (사진, 파일 등의 연산 담당)
    String accessToken  = null;     // 구글 드라이브에 접속한 계정의 엑세스 토큰
    boolean cancelled   = false;    // 작업 중단 요청 여부
    Exception lastError = null;     // 구글 드라이브 및 통신 중 어떤 에러가 있는지 (마지막 에러)
    int status          = -1;       // 구글 드라이브 업로드 및 다운로드 진행 상황 (완료, 에러 메시지)
    MediaUtils fileUtils= null;     // 미디어 파일 유틸리티
    DriveDao fileStore = null;      // 미디어 파일 데이터 베이스
    AccountDao accountDao = null;  // 계정 데이터베이스
    FolderDao folderDao = null; // 폴더 ID 데이터 베이스
    Context context = null;


    // 기본 생성자
    public DriveBase( Context context ) {
        this.context    = context;
        this.fileUtils  = new MediaUtils();
        this.fileStore = new DriveDao( context );
        this.accountDao = new AccountDao( context );
        this.folderDao = new FolderDao( context );
    }


    // 오늘의 드라이브 요청 횟수 리턴 (날짜가 바뀌었으면 초기화 후 0 리턴)
    public static int getRequestCount( Context context ) {
        // Reads today's count and resets the stored date and count when the day has changed. The
        // date uses the device locale and time zone.
        int count = 0; // 오늘의 요청 횟수
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MM dd", Locale.getDefault());
        SharedPreferences prefs = MediaUtils.getPrefs(context);

        int storedCount = prefs.getInt("request_count", 0);
        long date = System.currentTimeMillis();
        String today = simpleDateFormat.format( new Date( date ) );
        String lastRequestDate = prefs.getString("request_count_date", "");

        if ( !today.equals(lastRequestDate) ) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("request_count_date", today);
            editor.putInt("request_count", 0);
            editor.apply();

        } else {
            count = storedCount;
        }

        return count;
    }


    /*
        서버에 폴더를 생성하고 폴더 id를 리턴 (실패 시 null)
     */
    private synchronized String createFolder( String folderName, String parentId ) {
        String folderId = null;
        File folderInfo = new File();

        if ( parentId != null &&  !parentId.isEmpty() ) {
            ArrayList<String> parents = new ArrayList<>();
            parents.add(parentId);
            folderInfo.setParents(parents);
        }

        folderInfo.setName( folderName );
        folderInfo.setMimeType("application/vnd.google-apps.folder");

        // lastError is cleared first because createFolderWithRecovery reads it right after this
        // call to decide whether to recover.
        lastError = null;

        try {
            Logger.logInfo("_Base", "드라이브 요청 : Files -> create (폴더 생성)");

            File createdFolder = drive.files().create(folderInfo).setFields("id").execute();
            if ( createdFolder != null ) {
                folderId = createdFolder.getId();
            }

        } catch (Exception e) {
            handleError(e, null, 0 );

            if ( parentId != null ) {
                if ( status == 12 ) {
                    Logger.logInfo("_Base", "_makeFolder : 부모 id ("+ parentId +")가 존재하지 않음.");
                }
            }
        }

        return folderId;
    }


    /*
        createFolder를 이용하여 구글 드라이브 서버에 폴더를 생성.
        부모 폴더가 서버에 없어 생성에 실패한 경우
            1. 앱 폴더 id를 확인하고, 없으면 생성한다.
            2. 부모 폴더를 다시 생성한다.
            3. 새 부모 폴더에 폴더를 생성한다.
     */
    private synchronized String createFolderWithRecovery(String folderName, String parentId, Account account, Folder root ) {
        String folderId = null;

        // 바로 해당 드라이브에 폴더를 생성한다.
        folderId = createFolder( folderName, parentId );

        if (folderId == null && lastError instanceof GoogleJsonResponseException ) {
            // 부모 폴더가 서버에 존재하지 않음.

            // 계정 DB에 저장된 앱 폴더 id가 있다면 구글 api로 서버 정보를 조회
            String appFolderId = null;
            if ( account.appId != null && !account.appId.isEmpty() ) {
                try {
                    File folderInfo = getFile( account.appId );
                    // A null result from getFile would throw NullPointerException, which the
                    // IOException catch does not handle.
                    appFolderId = folderInfo.getId();

                } catch (IOException e) {
                    // An app folder no longer on the server is made again below.
                    if ( handleError( e, null, 0 ) != 12 ) {
                        return null;
                    }
                }
            }

            // 앱 폴더 id가 없는 경우
            if ( appFolderId == null ) {
                // 로컬 DB에서 적절한 폴더가 있는지 다시 검색후 없다면 생성
                appFolderId = fileStore.getAppFolderId( context, account.rootId );
                if ( appFolderId == null || appFolderId.isEmpty() ) {
                    appFolderId = createFolder( context.getString(R.string.app_foler), account.rootId);
                }

                // 앱 폴더 생성 실패
                if ( appFolderId == null ) {
                    Logger.logInfo("_Base", "makeFolder : app id 생성 실패");
                    return null;
                }

                // 찾은 앱 폴더 id를 계정 정보에 저장
                accountDao.updateAppId( account.email , appFolderId );
            }

            // Only a failure under the sync root folder rebuilds the root, under the app folder.
            // The old id is replaced in the file and folder stores and in root, and the share rows
            // under the old id are removed.
            if ( parentId.equals( root.folderId ) ) {
                // 생성할 폴더의 부모가 최상위 루트 폴더일 경우 앱 폴더 아래에 루트 폴더를 다시 생성
                String createdId = createFolder( root.name, appFolderId );

                if ( createdId == null ) {
                    Logger.logInfo("_Base", "makeFolder : 폴더(아이템) id 생성 실패");
                    return null;
                }

                // 로컬 DB에도 루트 폴더를 저장
                MediaItem rootFolder = new MediaItem();
                rootFolder.fileId = createdId;
                rootFolder.name = root.name;
                rootFolder.lastModified = System.currentTimeMillis();
                rootFolder.size = 0;
                rootFolder.owner = accountName;
                rootFolder.type = 0;
                rootFolder.state = 0;
                rootFolder.parentId = appFolderId; // 부모인 앱 폴더 id
                rootFolder.path = root.path;

                fileStore.insertFile( rootFolder );
                fileStore.replaceFileId( parentId, createdId );

                folderDao.updateFolderId( root.path, createdId ); // 폴더 id 업데이트
                root.folderId = createdId;
                folderDao.deleteShareAccountsByPath( parentId, null );

                parentId = createdId;

            } else {
                // 부모 폴더가 서버에서 삭제되었으므로 로컬 DB의 정보로 서버에 폴더를 다시 생성
                MediaItem parentFolder = fileStore.getFileById( parentId );

                if ( !parentFolder.name.isEmpty() ) {
                    Logger.logInfo("_Base", "_makeFolder : 부모 id 존재 X -> 새로 폴더 생성 요청");

                    // createdId may be null here; it is still passed to replaceFileId, and the
                    // retry below is skipped.
                    String createdId = createFolder( parentFolder.name, parentFolder.parentId );
                    fileStore.replaceFileId(parentId, createdId);
                    parentId = createdId;
                }
            }

            if ( parentId != null && !parentId.isEmpty() ) {
                // 새로 만든 부모 폴더에 폴더를 다시 생성
                folderId = createFolder( folderName, parentId );
            }
        }

        return folderId;
    }


    /*
        업로드, 다운로드 등 작업 수행이 가능한지 여부 확인
     */
    public int checkUploadConditions( SharedPreferences prefs, SyncSchedule schedule ) { // 상태 코드를 리턴함 ( 1 : 가능, 9 : 충전 중 아님, 10 : 와이파이 전용 설정으로 사용 불가, 11 : 네트워크 연결 없음)
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo(); // 현재 네트워크 상태 (데이터 혹은 wifi 접속 여부를 의미)

        if ( schedule != null ) {
            // 동기화 예약 설정이 있는 경우
            boolean powerConnected = prefs.getBoolean("receiver_power_connected", false);

            if ( schedule.chargingOnly && !powerConnected ) {
                // 충전 중에만 백업하도록 설정되어 있지만 충전 중이 아닌 경우.
                return 9;
            }

            if ( info != null && info.isConnected() ) {
                // 현재 네트워크에 인터넷 접속이 되어 있는 상태
                if ( info.getType() != ConnectivityManager.TYPE_WIFI ) { // not Wi-Fi
                    if ( schedule.wifiOnly ) {
                        return 10;  // 와이파이가 아닌 네트워크이고, 와이파이 전용 설정일 경우 업로드 가능한 상태가 아님.
                    }
                }

            } else {
                if ( schedule.wifiOnly ) {
                    return 10;  // 현재 데이터 접속이 되지 않은 상태
                } else {
                    return 11;  // 현재 네트워크에 접속이 되지 않았음.
                }
            }

        } else {
            // 일반적인 업로드 및 다운로드 요청시
            boolean wifiOnly = MediaUtils.getPrefs(context).getBoolean( "wifi_only", true );

            if ( info != null && info.isConnected() ) {
                // 현재 네트워크에 인터넷 접속이 되어 있는 상태
                if ( info.getType() != ConnectivityManager.TYPE_WIFI ) { // not Wi-Fi
                    if ( wifiOnly ) {
                        // 와이파이가 아닌 네트워크이고, wifiOnly flag 가 true 일 경우 업로드 가능한 상태가 아님.
                        return 10;
                    }
                }

            } else {
                // 와이파이 및 데이터 상태가 좋지 않음.
                if ( wifiOnly ) {
                    return 10;
                } else {
                    return 11;
                }
            }
        }

        return 1;
    }


    /*
        구글 api, 네트워크 예외 처리 : 업로드, 백업
     */
    int handleError(Exception e, SyncSchedule schedule, int stopStatus ) {
        String err = "";
        int status; // 업로드, 다운로드 오류 상태 ( 6 : 파일 없음, 10 : 와이파이 전용 설정, 11 : 네트워크 오류, 12 : 드라이브에 파일 없음)

        lastError = e;
        err = e.getMessage();

        status = 2; // 모든 에러의 기본 상태 설정.

        if ( e instanceof FileNotFoundException ) {
            status = 6;

        } else if ( e instanceof UnknownHostException || e instanceof SSLException ) {
            if ( schedule != null ) {
                // 동기화 설정일 경우 wifi flag 가 true 이면 10, false 이면 11
                if ( schedule.wifiOnly ) {
                    status = 10;

                } else {
                    status = 11;
                }

            } else {
                // 일반적인 업로드 및 다운로드 요청시
                boolean wifiOnly = MediaUtils.getPrefs(context).getBoolean("wifi_only", true );

                if ( wifiOnly ) {
                    status = 10;

                } else {
                    status = 11;
                }
            }

        } else if ( e instanceof UnsupportedOperationException ) {
            if ( cancelled ) {
                status = 5; // 사용자에 의한 업로드 중단
            } else {
                // 업로드 조건에서 벗어났을 경우, 전달받은 상태로 업로드 중지
                status = stopStatus;
            }

        } else if ( e instanceof GoogleJsonResponseException ) {
            // 서버 응답 오류
            // An error answer without a JSON body has no details.
            GoogleJsonError details = ((GoogleJsonResponseException) e).getDetails();
            String errorMsg = ( details != null ) ? details.getMessage() : null;

            if ( errorMsg != null && !errorMsg.isEmpty() ) {
                // Only the text "File not found" in the Drive error message gives status 12; other
                // API errors stay at 2.
                if ( errorMsg.contains("File not found") ) {
                    status = 12;
                }
            }

        } else if ( e instanceof IOException ) {
            if ( err != null && err.contains("NetworkError") ) {
                status = 11; // 네트워크 오류
            }
        }

        this.status = status;

        e.printStackTrace();

        return status;
    }


    /*
        로컬 폴더 경로에 해당하는 구글 드라이브 폴더의 서버 ID 확인
        1. 앱 폴더 및 동기화 폴더 id 확인 (없으면 생성)
        2. 로컬 DB 에 이미 존재하는 폴더라면 그대로 사용
        3. 없는 하위 폴더는 차례로 생성
     */
    synchronized String resolveFolderPath(String folderPath, Folder root ) {
        String appFolderId = null; // 앱 폴더 id
        String parentId = null;
        ArrayList<String> splitFolder = null; //  depth별로 구분된 경로 정보
        String targetPath = null; // 현재 처리 중인 폴더 경로

        Logger.logInfo("_Base", "makeFolder 패스 = " + folderPath );

        Account account = accountDao.getAccount( accountName );

        // 앱 폴더 존재 여부 및 id를 확인
        if ( account.appId == null || account.appId.isEmpty() ) {
            // 계정 정보 DB 에 앱 폴더 id가 없는 경우. 로컬 DB를 확인하고, 없다면 새롭게 생성.
            String tempFolderId = fileStore.getAppFolderId( context, account.rootId );

            if (  tempFolderId == null || tempFolderId.isEmpty() ) {
                // 검색 결과가 없는 경우, 새롭게 생성
                appFolderId = createFolderWithRecovery( context.getString(R.string.app_foler), account.rootId, account, root );
            } else {
                appFolderId = tempFolderId;
            }

            if ( appFolderId != null ) {
                accountDao.updateAppId(account.email, appFolderId);
            }
        } else {
            appFolderId = account.appId;
        }

        if ( appFolderId == null || appFolderId.isEmpty() ) {
            // 앱 폴더 id를 얻지 못함
            return null;
        }

        // 동기화 폴더 id가 이미 있다면 그대로 사용
        if ( root.folderId != null && !root.folderId.isEmpty() ) {
            parentId = root.folderId;

        } else {
            // 동기화 폴더 id 생성
            parentId = createFolderWithRecovery( root.name, appFolderId, account, root );

            // 성공적으로 id가 생성된 경우, 로컬 DB에도 id를 저장해야 함.
            if ( parentId != null ) {
                MediaItem savedFolder = new MediaItem();
                savedFolder.fileId = parentId;
                savedFolder.name = root.name;
                savedFolder.lastModified = System.currentTimeMillis();
                savedFolder.size = 0;
                savedFolder.owner = accountName;
                savedFolder.type = 0;
                savedFolder.state = 0;
                savedFolder.parentId = appFolderId;
                savedFolder.path = root.path;

                fileStore.insertFile( savedFolder );

                // The new id is also written into the caller's Folder, so later files in the
                // same run reuse it.
                root.folderId = parentId;
                folderDao.updateFolderId( root.path, parentId );
                folderDao.updateShareAccountFolderId( root.path, parentId );

            } else {
                // 동기화 폴더 생성에 실패하면 앱 폴더를 사용
                parentId = appFolderId;
            }
        }

        if ( parentId == null || parentId.isEmpty() ) {
            return null;
        }

        // Path parts below the sync root, e.g. root /a and path /a/b/c give ["b","c"], each looked
        // up or created under the previous id.
        splitFolder = fileUtils.splitPath( fileUtils.stripPrefix( folderPath, root.path ) );
        targetPath = root.path;

        // 하위 폴더를 차례로 확인하고 없으면 생성
        for ( String currentFolderName : splitFolder ) {
            targetPath += ( "/" + currentFolderName );

            // 로컬 DB에서 같은 부모, 같은 이름의 폴더 검색
            MediaItem subFolder = fileStore.getFileByParentAndName( parentId, currentFolderName );
            // The store returns an empty record rather than null when nothing matches, so an empty
            // fileId means the folder is not known locally.
            String tempId = subFolder.fileId; // 로컬 DB에 저장된 폴더 id (없으면 빈 값)

            if ( tempId.isEmpty() ) {
                // 로컬 폴더 정보가 없다면 서버에 폴더 생성
                tempId = createFolderWithRecovery( currentFolderName, parentId, account, root );

                if ( tempId == null || tempId.isEmpty() ) {
                    // 폴더 생성에 실패하면 마지막으로 확인된 폴더 id를 리턴
                    break;

                }else {
                    // 서버에 생성한 폴더 정보를 로컬 DB에 등록.
                    subFolder.fileId = tempId;
                    subFolder.name = currentFolderName;
                    subFolder.lastModified = System.currentTimeMillis();
                    subFolder.size = 0;
                    subFolder.owner = accountName;
                    subFolder.type = 0;
                    subFolder.state = 0;
                    subFolder.parentId = parentId;
                    subFolder.path = targetPath;

                    fileStore.insertFile(subFolder);
                }

            }
            parentId = tempId;
        }

        Logger.logInfo("_Base", "makeFolder 종료 패스 = " + folderPath );

        return parentId;
    }


    /*
        계정 이름, Drive 서버 객체, 엑세스 토큰을 저장하고 상태를 초기화.
     */
    protected void initialize( String accountName, Drive googleDriveService, String accessToken ) {
        this.accountName = accountName;
        this.drive = googleDriveService;
        this.accessToken = accessToken;

        this.cancelled = false;
        this.lastError = null;
        this.status = -1;
    }


    /*
        드라이브 접속 및 파일 조회를 할 때마다 하루 제한 횟수 확인 후 업데이트 (300 회)
     */
    boolean checkRequestQuota( Context context ) {
        int count = 0; // 오늘의 요청 횟수
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MM dd", Locale.getDefault());
        SharedPreferences prefs = MediaUtils.getPrefs(context);

        count = prefs.getInt("request_count", 0);

        long date = System.currentTimeMillis();
        String today = simpleDateFormat.format( new Date( date ) );
        String lastRequestDate = prefs.getString("request_count_date", "");

        // A count stored on an earlier day does not block; it starts again below.
        if ( count >= 300 && today.equals(lastRequestDate) ) {
            return false; // 하루 요청 제한을 넘어섬
        }

        SharedPreferences.Editor editor = prefs.edit();

        if ( !today.equals(lastRequestDate) ) {
            // 날짜가 바뀌면 횟수를 1부터 다시 셈
            editor.putString("request_count_date", today);
            // The first request of a new day counts as 1, not 0.
            editor.putInt("request_count", 1);
            count = 1;

        } else {
            count++;
            editor.putInt("request_count", count);
        }

        editor.apply();

        Logger.logInfo("_Base", "드라이브 요청 개수 증가, count = " + count);

        return true;
    }


    /*
        구글 드라이브의 파일 정보를 가져옴
     */
    File getFile( String id ) throws IOException {
        Logger.logInfo("_Base", "드라이브 요청 : Files -> get (파일 정보)");

        return drive.files().get(id).execute();
    }


    /*
        진행 중인 작업의 중지를 요청
     */
    public void cancel() {
        cancelled = true;
    }


    public int getStatus() {
        return status;
    }

}
