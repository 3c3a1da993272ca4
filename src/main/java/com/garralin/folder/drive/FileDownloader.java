/*
 * Downloads one Drive file at a time per instance. It reads ranged GETs of at most 32 MB into a
 * temporary file, resumes from that file's length, then moves the result into the target folder
 * and records the new path in the file store. download() is the entry point: it registers the ID
 * in the shared downloads map and calls downloadChunk until the stored size is reached. After each
 * chunk it checks for cancellation and the schedule conditions, then calls moveToTarget.
 * currentItem, targetDir, prefs and progressIntent are set in download() before the helpers read
 * them.
 */
package com.garralin.folder.drive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.garralin.folder.R;
import com.garralin.folder.SetupActivity;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.MediaItem;
import com.garralin.folder.database.SyncSchedule;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import java.net.HttpURLConnection;

public class FileDownloader extends DriveBase
{
    private final String downloadTag = "다운로드";
    /**
     * Per-download state written by download() and read by downloadChunk and moveToTarget, so one
     * instance must not run two downloads at once.
     */
    private MediaItem currentItem = null;
    private String targetDir = null;
    private Intent progressIntent = null;
    private SharedPreferences prefs = null; //-> 브로드캐스트를 수행할 것인지를 고려
    /**
     * This map is shared by all instances and threads and holds file IDs with a download in
     * progress. download() returns 4 for an ID that is already present.
     */
    public static Map<String, DriveBase> downloads = Collections.synchronizedMap(new HashMap<>());

    FileDownloader(Context context) {
        super(context);
    }

    private long downloadChunk(String fileId, String tempPath, long fileSize, long startByte) throws IOException
    {
        int byteRead = 0;
        long count = 0;
        long totalDownloaded = 0;
        byte[] block = new byte[2048];
        URL url = new URL(SetupActivity.driveUrl + "drive/v3/files/" + fileId + "?alt=media");
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        //-> 부분 다운로드 관련 설정: 최대 청크 크기는 32MB
        long chunkRange = Math.min(33554432L, fileSize - startByte);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        // HTTP Range ends are inclusive, hence the -1.
        String rangeProp = "bytes=" + startByte + "-" + (startByte + chunkRange - 1);
        conn.setRequestProperty("Range", rangeProp);
        conn.setDoInput(true);
        //-> 응답 내용을 처리할 스트림 확보
        Logger.logInfo(downloadTag, "[\ubd84\ud560 \ub2e4\uc6b4\ub85c\ub4dc] \ubc94\uc704 : " + rangeProp);
        try {
            DataInputStream responseStream = new DataInputStream(conn.getInputStream());
            RandomAccessFile tempFile = new RandomAccessFile(tempPath, "rw");
            tempFile.seek(startByte);
            long lastProgress = 0;
            long progress = 0;
            // The loop stops on end of stream, on a full chunk, or when cancelled is set from
            // elsewhere. The count so far is returned in every case.
            while(!cancelled) {
                byteRead = responseStream.read(block);
                if (byteRead == -1)
                    break;
                tempFile.write(block, 0, byteRead);
                count += byteRead;
                totalDownloaded = startByte + count;
                if(count >= chunkRange)
                    break;
                // Keeps the file pointer at the next unwritten byte of this chunk.
                tempFile.seek(startByte + count);
                //-> 1MB 단위로 진행 상태 갱신
                progress = totalDownloaded / (1024 * 1024);
                if (progress > lastProgress) {
                    if(prefs.getBoolean("app_started", false) && !cancelled) {
                        progressIntent.putExtra("size", totalDownloaded);
                        context.sendBroadcast(progressIntent);
                    }
                    // The stored progress is the chunk's start offset, not the bytes written
                    // inside the chunk.
                    fileStore.updateProSize(currentItem.fileId, startByte);
                    lastProgress = progress;
                }
            }
            tempFile.close();
            int respCode = -1;
            try {
                responseStream.close();
            } catch (java.net.ProtocolException ex) {
                //-> 스트림 종료 중 예외: 사용자가 취소한 경우 로그를 남김
                if(cancelled)
                    Logger.logInfo(downloadTag, "다운로드 중 사용자 취소");
                // The count is still returned so the caller can see what was written.
                return count;
            }
            // Reading the response code comes after the body has been read; it is only logged, not
            // checked.
            respCode = conn.getResponseCode();
            Logger.logInfo(downloadTag, "[\ubd84\ud560 \ub2e4\uc6b4\ub85c\ub4dc] \uc751\ub2f5 \ucf54\ub4dc : " + respCode);
        } finally {
            // The connection is closed even when reading the body throws.
            conn.disconnect();
        }

        return count;
    }

    private boolean moveToTarget(MediaItem item) {
        boolean result = true;
        // The name from the store is appended as is, so it must be checked against the folder
        // below.
        String targetPath = targetDir + "/" + item.name;

        File pendingFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if(pendingFolder != null) {
            // The source is the file named by the Drive ID in the app's external Downloads folder.
            // When that folder is unavailable (null), the move fails.
            String sourcePath = pendingFolder.getAbsolutePath() + "/" + item.fileId;
            File sourceFile = new File(sourcePath);
            File targetFile = new File(targetPath);
            //-> 파일 이름이 목적지 폴더 밖을 가리키면 이동하지 않음
            if(!isInsideFolder(new File(targetDir), targetFile))
                return false;
            //-> 목적지 경로가 있는지 우선 체크: 없으면 생성
            File targetFileDir = targetFile.getParentFile();
            if(!targetFileDir.exists()) {
                targetFileDir.mkdirs();
            }
            //-> 목적지 경로에 이름이 겹치는 파일이 있는지 확인
            if(targetFile.exists()) {
                // On a name clash the file is moved under a generated unique name, which the
                // database records.
                String newName = fileUtils.uniqueFileName(context, targetFile, false, 1, R.string.file_name_gen);
                // The generated path replaces targetPath, so the store records the name the file
                // really got.
                targetFile = new File(newName);
                targetPath = newName;
            }
            //-> 원본 파일을 목적지 경로로 이동
            if(sourceFile.renameTo(targetFile)) {
                // On success the path is saved and state is set to 0. Progress is set to -2, the
                // same value download() writes when it finishes or fails.
                fileStore.updateFilePath(item.fileId, targetPath);
                fileStore.insertPath(item.fileId, targetPath);
                fileStore.updateState(item.fileId, 0);
                fileStore.updateProSize(item.fileId, -2L);
                //-> 미디어 파일의 경우 미디어 스캐너에 등록한다
                if(currentItem.type == 2 || currentItem.type == 4 || currentItem.type == 3) {
                    Uri contentUri = Uri.parse("file://" + targetPath);
                    Intent mediaScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    context.sendBroadcast(mediaScanner);
                }
            }
            else {
                result = false;
            }
        }
        else
            result = false;

        return result;
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding a separator keeps a sibling such as /a/bc from passing as inside /a/b.
            // Canonical paths resolve ".." parts, so a name like "../x" fails the check.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Returns 7 when the request quota check fails, 4 when the ID is already downloading and 2
     * when the store has no such item. It returns 1 on success; on any other failure it returns
     * whatever handleError left in status.
     */
    int download(String fileId, String targetPath, SyncSchedule schedule)
    {
        int conditionStatus = 1;
        //-> 요청 가능 여부 확인
        if(!checkRequestQuota(context)) {
            status = 7;
            return status;
        }
        //-> 현재 파일을 다운로드 중인 스레드가 있다면 작업 중단
        if(downloads.containsKey(fileId))
            return 4;

        try {
            boolean fileFound = false;
            if(accessToken == null || drive == null || accountName == null || fileId == null || targetPath == null || targetPath.isEmpty())
                throw new IllegalArgumentException();
            //-> 다운로드할 아이템의 데이터베이스 검색
            currentItem = fileStore.getFileById(fileId);
            if(currentItem.fileId.isEmpty())
                return 2;
            // The ID is registered only after validation, together with the check against a
            // download started meanwhile. Every later exit path removes it again.
            synchronized(downloads) {
                if(downloads.containsKey(fileId))
                    return 4;
                downloads.put(fileId, this);
            }
            //-> 로그 추가
            Logger.logInfo(downloadTag, "\ub2e4\uc6b4\ub85c\ub4dc \uc2dc\uc791 : " + currentItem.name);
            //-> 앱 실행 상태 체크
            prefs = MediaUtils.getPrefs(context);
            boolean appStarted = prefs.getBoolean("app_started", false);
            //-> 다운로드 임시 파일 확인
            File tempFile = fileUtils.getDownloadFile(context, fileId);
            if(tempFile == null)
                throw new IllegalArgumentException();
            else {
                if(tempFile.exists())
                    fileFound = true;
            }
            targetDir = targetPath;
            cancelled = false;
            long downloadedBytes = 0;
            if(fileFound) {
                // A temp file already at full size is moved without any network request. A shorter
                // one is resumed: with 40 MB of a 100 MB file present, the first range starts at
                // 41943040.
                if(tempFile.length() >= currentItem.size) {
                    if(!moveToTarget(currentItem))
                        throw new IOException();
                    downloads.remove(fileId);
                    status = 1;
                    return status;
                }
                else {
                    //-> 파일을 다 못 받았으므로 이어서 작업
                    downloadedBytes = tempFile.length();
                }
            }

            //-> 다운로드 시작 알림
            progressIntent = new Intent("com.garralin.folder.UPDATE_FILE_STATE");
            progressIntent.putExtra("id", currentItem.fileId);
            progressIntent.putExtra("state", 3);
            progressIntent.putExtra("name", currentItem.name); //-> 원래 이름
            progressIntent.putExtra("path", targetDir);
            progressIntent.putExtra("total_size", currentItem.size);
            if(appStarted) {
                progressIntent.putExtra("size", downloadedBytes);
                context.sendBroadcast(progressIntent);
            }
            //-> 진행 중 상태로 변경
            fileStore.updateProSize(currentItem.fileId, downloadedBytes);
            fileStore.updateState(currentItem.fileId, 3);

            do {
                long byteDownloaded = downloadChunk(fileId, tempFile.getAbsolutePath(), currentItem.size, downloadedBytes);
                // Conditions are checked after each chunk. A cancel or any result other than 1
                // throws, so handleError receives that conditionStatus.
                conditionStatus = checkUploadConditions(prefs, schedule);
                if (cancelled || conditionStatus != 1)
                    throw new UnsupportedOperationException();
                // A chunk that wrote nothing ends the loop, so a stream that yields no bytes
                // cannot loop forever.
                if (byteDownloaded <= 0)
                    break;
                downloadedBytes += byteDownloaded;
            } while(downloadedBytes < currentItem.size);

            //-> 파일을 다 받았으므로 이제 파일 위치를 이동
            if(!moveToTarget(currentItem))
                throw new IOException();
            //-> 완료 상태 알림
            if(prefs.getBoolean("app_started", false)) {
                progressIntent.putExtra("size", downloadedBytes);
                context.sendBroadcast(progressIntent);
            }
            fileStore.updateProSize(currentItem.fileId, -2L);
            status = 1;
            Logger.logInfo(downloadTag, "\ud30c\uc77c \ub2e4\uc6b4\ub85c\ub4dc \uc644\ub8cc : " + currentItem.name + ", ID = " + currentItem.fileId);
        }
        catch(Exception e) {
            // Progress is reset to -2 on failure as well; the ID is then removed from downloads
            // below.
            handleError(e, schedule, conditionStatus);
            if(currentItem != null)
                fileStore.updateProSize(currentItem.fileId, -2L);
        }

        // Also reached after the catch, so a failed download never stays registered.
        downloads.remove(fileId);
        return status;
    }

}
