package com.garralin.folder.drive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.garralin.folder.SetupActivity;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.Account;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.Folder;
import com.garralin.folder.database.SyncSchedule;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one upload per instance; this.status holds the final code and the static uploads map stops
 * the same path from being uploaded twice at once.
 */
public class Uploader extends DriveBase {

    private final String logTag = "업로드";
    private MediaItem fileRecord = null; // 업로드 항목 (미디어 정보)
    private String uploadId = null; // 업로드 중 저장되는 id (드라이브에서 발급)
    private String mimeType = null; // 파일 유형
    private String fileId = null; // 업로드 완료 후 드라이브에서 받은 파일 id
    /**
     * Keyed by local media path; an entry is added once the folder record is found and removed on
     * every return after that, so cancel and delete can find the running uploader.
     */
    public static Map<String, DriveBase> uploads = Collections.synchronizedMap(new HashMap<>()); // 현재 실행 중인 업로드 목록 (완료시 삭제)
    private Intent progressIntent = null; // 업로드 진행 상황을 화면에 보여주기 위함
    private SharedPreferences prefs = null;


    Uploader(Context context) {
        super(context);
    }


    /*
        중단된 업로드를 재개할 때 서버에 업로드된 바이트 수를 조회
     */
    private long queryUploadedBytes( long contentLength, String uploadId ) {
        long bytesUploaded = 0;

        Logger.logInfo(logTag, "[requestUploadStatus] contentLength : " + contentLength);

        try {
            String urlStr = SetupActivity.driveUrl + "upload/drive/v3/files?" + "uploadType=resumable&upload_id=" + uploadId;
            URL url = new URL(urlStr);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Length", "0");
            connection.setRequestProperty("Content-Range", "bytes */" + contentLength);
            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream( connection.getOutputStream() );
            wr.flush();
            wr.close();

            int responseCode    = connection.getResponseCode();
            String range        = connection.getHeaderField("Range");

            if (range != null && range.length() > 0) {
                // A Range of "bytes=0-524287" gives 524287 + 1 = 524288 bytes already stored,
                // which is the next offset to send.
                bytesUploaded = Long.parseLong( range.split("-")[1] ) + 1;
            }

            Logger.logInfo(logTag, "[requestUploadStatus] Response Code : " + responseCode);
            Logger.logInfo(logTag, "[requestUploadStatus] Response rangeHeader : " + range);
            Logger.logInfo(logTag, "[requestUploadStatus] Response uploadedBytes : " + bytesUploaded);

            // Reading the body happens after the headers are logged; an exception thrown here is
            // caught below, but bytesUploaded has already been set.
            readStream( connection.getInputStream() );

            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytesUploaded;
    }


    /**
     * Sends one chunk of at most 10 MB, starting at offset. Returns the bytes written, or 0 when
     * nothing was read or the server answered with an error status. fileId is set only when the
     * server answers 200, which happens only on the final chunk.
     */
    private long uploadChunk(String filePath, long fileLength, long offset) throws IOException, JSONException {
        long bytesUploaded      = 0; // 업로드 완료된 바이트를 합산하여 리턴
        long maxChunkSize       = 1024 * 1024 * 10; // 업로드 청크 사이즈 (최대 10MB)
        long chunkSize          = maxChunkSize;     // 서버로 업로드할 조각 파일 (청크) 용량
        int BUFFER_SIZE         = 1024 * 4;         // 서버로 업로드할 때 사용되는 버퍼 용량
        DataOutputStream wr     = null;             // 서버로 업로드할 때 사용되는 데이터 스트림
        long lastProgress       = 0;                // 1MB씩 상황 업데이트


        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead = 0;

        // 서버로 전송하기 위한 Uri() 및 Connection 설정 (준비)
        String urlStr = SetupActivity.driveUrl + "upload/drive/v3/files?fields=id,%20parents&uploadType=resumable&upload_id=" + uploadId;
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The last chunk is shortened to what remains, e.g. 25 MB file at offset 20 MB gives a 5
        // MB chunk.
        chunkSize = ( ( fileLength - offset  ) >= chunkSize ) ? chunkSize : fileLength - offset; // 업로드할 조각 파일의 용량 계산

        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Content-Type", mimeType );

        // Fixed-length streaming keeps the body from being buffered in memory. It is applied only
        // from API 19, and the Content-Length header is set for every version.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            connection.setFixedLengthStreamingMode( chunkSize );
        }

        connection.setRequestProperty("Content-Length", String.valueOf(chunkSize));
        // The range is inclusive at both ends, so the end byte is offset + chunkSize - 1, e.g.
        // "bytes 0-10485759/25000000".
        connection.setRequestProperty("Content-Range", "bytes " + offset + "-" + (offset + chunkSize - 1 ) + "/" + fileLength);
        connection.setDoOutput(true);


        Logger.logInfo(logTag, "[분할 업로드] 범위 : " +  "bytes " + offset + "-" + (offset + chunkSize - 1 ) + "/" + fileLength );
        wr = new DataOutputStream( connection.getOutputStream() );
        RandomAccessFile raf = new RandomAccessFile(filePath, "r");


        // 서버로 업로드 시작
        raf.seek( offset );

        // The cancelled flag is checked before each 4 KB read, so a cancel stops the chunk early
        // and leaves a short body.
        while ( !cancelled && ( bytesRead = raf.read(buffer) ) != -1 ) {
            wr.write(buffer, 0, bytesRead);
            bytesUploaded += bytesRead;

            // The body must not go past chunkSize. Because chunkSize is a whole number of 4 KB
            // buffers, or the rest of the file, the last read stops exactly at the limit.
            if ( bytesUploaded >= chunkSize ) {
                break;
            }

            // Re-seeking to offset + bytesUploaded keeps the file pointer where the last read
            // already left it.
            raf.seek( offset + bytesUploaded );

            // Progress is whole megabytes of the file, so a broadcast and DB update go out at most
            // once per MB. The DB keeps the chunk start offset, not the live count.
            long progress = ( offset + bytesUploaded ) / ( 1024 * 1024 );
            if ( progress > lastProgress ) {
                if ( prefs.getBoolean("app_started", false) && !cancelled ) {
                    progressIntent.putExtra("size", ( offset + bytesUploaded ));
                    context.sendBroadcast( progressIntent );
                }

                fileStore.updateProSize(fileRecord.fileId, offset );
                lastProgress = progress;
            }
        }

        raf.close();

        try {
            wr.flush();
            wr.close();

        } catch (ProtocolException e) {
            if ( cancelled ) {
                Logger.logInfo(logTag, "업로드 중 사용자 취소");
            }

            return bytesUploaded;
        }

        int responseCode = connection.getResponseCode();
        Logger.logInfo(logTag, "[분할 업로드] 응답코드 : " + responseCode);

        if ( responseCode == HttpURLConnection.HTTP_OK ) {
            String response = readStream( connection.getInputStream() );
            JSONObject jsonResponse = new JSONObject(response);
            fileId = (String) jsonResponse.get("id");
        }

        connection.disconnect();

        return ( responseCode >= 400 ) ? 0 : bytesUploaded;
    }


    /**
     * Joins the response lines without their line breaks; on a read error it returns whatever text
     * was gathered so far.
     */
    private String readStream( InputStream stream ) {
        String line = null;
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = new BufferedReader( new InputStreamReader(stream) );
        try {
            while( ( line = reader.readLine() ) != null ) {
                sb.append(line);
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }


    /*
            분할 업로드 세션 생성
     */
    private String createUploadSession(String fileName, long fileLength, String parentId ) {
        String sessionId    = null;
        String length       = String.valueOf(fileLength);
        byte[] data         = null;


        try {
            // POST : 구글 드라이브 서버에 업로드 세션을 생성하고 업로드 id를 리턴. id를 가지고 분할 파일 업로드 가능
            JSONObject dataJson = new JSONObject();
            dataJson.put("name", fileName);

            // parents is omitted when parentId is null or empty.
            if ( parentId != null && !parentId.isEmpty() ) {
                JSONArray parentList = new JSONArray();
                parentList.put(parentId);
                dataJson.put("parents", parentList);
            }

            data = dataJson.toString().getBytes();

            // 업로드 세션을 실제 생성
            String urlStr = SetupActivity.driveUrl + "upload/drive/v3/files?fields=id,%20parents&uploadType=resumable";
            URL url = new URL(urlStr);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // X-Upload-Content-Type and X-Upload-Content-Length describe the file that will be
            // sent later in chunks, not this JSON body.
            connection.setRequestProperty("X-Upload-Content-Type", mimeType);
            connection.setRequestProperty("X-Upload-Content-Length", length);

            Logger.logInfo(logTag, "[분할 업로드] fileName : " + fileName);

            connection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.write(data);
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();

            Logger.logInfo(logTag, "[HttpRequest] Response Code : " + responseCode);

            String location = connection.getHeaderField("Location");
            if ( location != null && location.contains("upload_id") ) {
                // The value after "upload_id" is taken with every '=' removed. This assumes
                // upload_id is the last query parameter in the URL.
                String[] parts = location.split("upload_id");
                sessionId = parts[1].replace("=", "");
                Logger.logInfo(logTag, "[HttpRequest] Response Location : " + location);
            }

            readStream( connection.getInputStream() );
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sessionId;
    }


    /*
        업로드 설정 조건을 확인
        오류 발생 조건에 따라 적절한 상태 코드로 변경
     */
    int upload( String mediaPath, String folderPath, SyncSchedule schedule ) {
        Folder folderRecord = null;
        long bytesUploaded = 0;
        int status = 1; // 업로드 성공 및 실패 상태 저장
        boolean appStarted = false;

        // 하루 요청 횟수 제한 확인 (300회)
        if ( !checkRequestQuota(context) ) {
            status = 7; // 하루 업로드 요청 횟수 초과
            this.status = status;
            return status;
        }

        try {
            // 계정 정보 및 인자 확인
            if ( accessToken == null || drive == null || accountName == null || mediaPath == null || folderPath == null ) {
                throw new IllegalArgumentException();
            }

            // 이미 업로드 중인 파일인 경우 (오류 : 4)
            if ( uploads.containsKey(mediaPath) ) {
                // Returns before the map entry is put, so the running upload that owns the entry
                // keeps it.
                return 4;
            }

            // 업로드할 폴더 정보를 가져옴
            folderRecord = folderDao.getFolderByPath(folderPath);
            if ( folderRecord == null || folderRecord.path.isEmpty() ) {
                throw new IllegalArgumentException();
            }

            // 업로드 중인 목록에 추가 (업로드 중지, 삭제시 업로드 중지시 판단 기준으로 사용)
            // The check is repeated with the put, against an upload of the path started meanwhile.
            synchronized (uploads) {
                if ( uploads.containsKey(mediaPath) ) {
                    return 4;
                }
                uploads.put(mediaPath, this);
            }

            Logger.logInfo(logTag, "업로드 시작 : " + mediaPath);

            // 화면에 보여줄 상위 폴더 경로
            String uiPath = fileUtils.getParentPath(mediaPath);

            // 앱이 실행 중인지 여부 확인
            prefs = MediaUtils.getPrefs(context);
            appStarted = prefs.getBoolean("app_started", false);

            // 폴더인 경우 드라이브에 폴더만 생성하고 종료
            File localFile = new File(mediaPath);
            if (  localFile.isDirectory() ) {
                // 서버에 폴더 id가 있는지 확인, 없을 시 폴더를 생성하고 id를 로컬 DB에 저장
                String folderId = resolveFolderPath(mediaPath, folderRecord);

                uploads.remove(mediaPath);

                if ( folderId != null ) {
                    status = 1;

                } else {
                    status = 2;
                }

                this.status = status;

                return status;
            }

            // 파일인 경우
            // 서버상의 폴더 id 확인 (없을 시 폴더 생성)
            String parentId = resolveFolderPath(fileUtils.getParentPath(mediaPath), folderRecord);
            // A null parentId would throw NullPointerException here. handleError records that as
            // status 2, the same as the explicit throw.
            if (parentId.isEmpty()) {
                throw new IllegalArgumentException();
            }

            // 구글 드라이브 업로드 중 용량 부족으로 업로드 중지 에러를 방지하기 위해 업로드 전 계정의 남은 용량 확인 (오류 : 3)
            Account account = accountDao.getAccount(accountName);
            // Free space is total minus used minus trash, compared with the file length.
            if ( ( account.driveSize - account.usageSize - account.trashSize ) < localFile.length() ) {
                uploads.remove(mediaPath);

                status = 3;
                this.status = status;
                return status;
            }


            // 로컬 DB의 파일 정보 조회 및 mimetype 결정
            fileRecord = fileStore.getFileByParentAndName(parentId, fileUtils.getFileName(mediaPath) );

            String extension = fileUtils.getExtension(mediaPath);
            if ( !extension.isEmpty() ) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }

            if (mimeType == null) {
                throw new IllegalArgumentException();
            }

            // 구글 업로드를 위한 정보 업데이트
            if ( !fileRecord.fileId.isEmpty() ) {
                // 이전 업로드가 중단된 상태에서의 업로드 (이어 올리기), 서버에 업로드된 바이트 수 조회
                uploadId = fileRecord.fileId;
                bytesUploaded = queryUploadedBytes(fileRecord.size, uploadId);

            } else {
                // 파일 메타 데이터 정보를 업데이트 및 저장
                File mediaFile = new File(mediaPath);
                fileRecord.name = fileUtils.getFileName(mediaPath);
                fileRecord.lastModified = mediaFile.lastModified();
                fileRecord.size = mediaFile.length();
                fileRecord.type = MediaUtils.mediaTypeOf(mimeType);
                fileRecord.state = 2;
                fileRecord.owner = accountName;
                fileRecord.path = mediaPath;
                fileRecord.parentId = parentId;

                // 분할 업로드 세션 생성
                uploadId = createUploadSession(fileRecord.name, fileRecord.size, parentId);
                // The record is saved under the session id; if the session cannot be created,
                // FileNotFoundException makes the status 6.
                fileRecord.fileId = uploadId;

                if (uploadId == null) {
                    throw new FileNotFoundException();
                }

                // 업로드 세션 id로 파일 정보 저장
                fileStore.insertFile(fileRecord);
            }

            if (uploadId != null && !uploadId.isEmpty()) {
                // 업로드 중임을 전파 및 진행
                progressIntent = new Intent("com.garralin.folder.UPDATE_FILE_STATE");
                progressIntent.putExtra("id", mediaPath);
                progressIntent.putExtra("state", 2);
                progressIntent.putExtra("name", fileRecord.name);
                progressIntent.putExtra("path", uiPath);
                progressIntent.putExtra("total_size", fileRecord.size);

                if (appStarted) {
                    progressIntent.putExtra("size", bytesUploaded);
                    context.sendBroadcast(progressIntent);
                }

                // Storing the starting offset before the loop lets a later resume, or the UI, see
                // where this upload began.
                fileStore.updateProSize(fileRecord.fileId, bytesUploaded);
                fileStore.updateState(fileRecord.fileId, 2);

                // 업로드할 파일 조각 크기를 생성하고 업로드
                fileId = null; // set by this upload's final chunk only
                while (true) {
                    // After each chunk the network and charging conditions are checked again. A
                    // failed check throws UnsupportedOperationException so handleError returns
                    // that status, or 5 when cancelled; a file the server has already completed
                    // is kept.
                    long lastBytesUploaded = uploadChunk(mediaPath, fileRecord.size, bytesUploaded);

                    // 네트워크 상태를 확인
                    status = checkUploadConditions(prefs, schedule);
                    if (fileId == null && (cancelled || status != 1)) {
                        throw new UnsupportedOperationException();
                    }

                    // A zero-byte chunk means nothing more can be read or the server refused the
                    // chunk, so the loop stops instead of repeating forever or sending on.
                    if (lastBytesUploaded <= 0) {
                        break;
                    }

                    // 다음 업로드 청크로 이동
                    bytesUploaded += lastBytesUploaded;

                    // 업로드가 완료되었는지 검사
                    if (bytesUploaded >= fileRecord.size) {
                        break;
                    }
                }

                // 업로드 세션 id로 저장된 정보 삭제
                fileStore.deleteFile(uploadId);

                if ( fileId == null ) {
                    throw new IOException();
                }

                fileRecord.fileId = fileId;
                // proSize -2 and progress -2 mark the file as finished.
                fileRecord.proSize = -2L;
                fileRecord.state = 0;
                fileStore.insertFile(fileRecord);

                // 화면에 업로드 완료를 전송 (개별 파일)
                if (prefs.getBoolean("app_started", false)) {
                    progressIntent.putExtra("size", bytesUploaded);
                    context.sendBroadcast(progressIntent);
                }

                fileStore.updateProSize( fileRecord.fileId, -2L );
            }

            status = 1;
            this.status = status;
            Logger.logInfo( "UpLoader", "파일 업로드 = " + fileRecord.name + ", ID = " + fileRecord.fileId );

        } catch (Exception e) {
            // 예외에 따라 상태 코드 설정
            handleError(e, schedule, status );

            // After a failure the progress is set to -2 under the current fileId, which may still
            // be the session id.
            if ( fileRecord != null ) {
                fileStore.updateProSize( fileRecord.fileId, -2L );
            }

            status = this.status;
        }


        // Also runs after exceptions; paths rejected before the put were never added, so removing
        // them does nothing.
        uploads.remove(mediaPath);

        return status;
    }
}
