/*
 * Holds one Drive job as a type code plus account, remote id and local path, and runs it off the
 * main thread. execute first checks the stored request count: types 0, 1 and 2 are refused with
 * status 7 once it reaches 300, and every other case is handed to an AsyncRunner on the shared
 * thread pool. The runner builds the DriveBase worker that matches the type and initializes it
 * with the account, Drive service and token. It returns the worker's status code, and on the main
 * thread the callback gets that code, this task and a TaskResult taken from the worker.
 */
package com.garralin.folder.drive;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * 드라이브 작업의 종류와 인자를 담고, 백그라운드에서 실행하는 클래스.
 */

public class DriveTask implements Serializable {
    /**
     * 작업을 백그라운드 쓰레드에서 실행하는 AsyncTask.
     */
    private class AsyncRunner extends AsyncTask<Void, Void, Integer>{
        private WeakReference<Context> contextRef = null;   ///< 윈도우의 context를 가리키는 참조
        private com.google.api.services.drive.Drive drive = null;
        private String accessToken = null;                   ///< initialize()에 전달하는 값
        private DriveBase worker = null;                ///< 드라이브 쓰레드로 실행하는 작업
        private ResultCallback callback = null;         ///< onPostExecute의 응답을 외부에 알리기 위한 리스너

        AsyncRunner(Context c, com.google.api.services.drive.Drive _drive,
                    String _accessToken, ResultCallback _callback){
            if (c != null) {
                contextRef = new WeakReference<>(c);    ///< context가 해제될 수 있도록 약한 참조로 연결
                drive = _drive;
                accessToken = _accessToken;
                callback = _callback;
            }
        }

        protected Integer computeResult(Void... params) {
            Context c = contextRef.get();

            // -1 is the no-result code, and deliverResult skips the callback for it, so a released
            // context ends the job with no callback.
            if (c == null)
                return -1;

            int resCode = -1;
            // type, accountId, remoteId and localPath are the enclosing DriveTask's fields, read
            // here on the background thread.
            switch (type){

                    // Type 5 reads only the quota; type 6 also reads the user and root id and
                    // inserts the account and owner rows.
                    case 5:
                    case 6:{
                        AccountFetcher accountTask = new AccountFetcher(c);
                        accountTask.initialize(accountId, drive, accessToken);
                        worker = accountTask;
                        if (type == 5)
                            resCode = accountTask.fetchQuota();
                        else
                            resCode = accountTask.fetchAccount();
                        break;
                    }

                    case 3:{
                        //파일을 삭제한다.
                        DriveFileEditor editTask = new DriveFileEditor(c);
                        editTask.initialize(accountId, drive, accessToken);
                        worker = editTask;
                        resCode = editTask.deleteFile(remoteId);
                        break;
                    }

                    case 1:{
                        FileDownloader downloadTask = new FileDownloader(c);
                        downloadTask.initialize(accountId, drive, accessToken);
                        worker = downloadTask;
                        resCode = downloadTask.download(remoteId, localPath, null);
                        break;
                    }

                    // A change sync runs before the upload; its result is discarded, and only the
                    // upload's code is returned.
                    case 2:{
                        DriveChangeSync changeTask = new DriveChangeSync(c);
                        changeTask.initialize(accountId, drive, accessToken);
                        changeTask.sync(accountId);
                        Uploader uploadTask = new Uploader(c);
                        uploadTask.initialize(accountId, drive, accessToken);
                        worker = uploadTask;
                        resCode = uploadTask.upload(remoteId, localPath, null);
                        break;
                    }

                    case 4:{
                        DriveChangeSync changeTask = new DriveChangeSync(c);
                        changeTask.initialize(accountId, drive, accessToken);
                        worker = changeTask;
                        resCode = changeTask.sync(accountId);
                        break;
                    }

                    case 10:{
                        DriveFileEditor editTask = new DriveFileEditor(c);
                        editTask.initialize(accountId, drive, accessToken);
                        worker = editTask;
                        resCode = editTask.renameFile(remoteId, localPath);
                        break;
                    }

                    // An unmatched type, including 0, returns -1 and leaves worker null, so no
                    // callback follows.
                    default: resCode = -1;
            }
            return resCode;
        }

        protected void deliverResult(Integer result) {
            super.onPostExecute(result);

            // Any result other than -1 comes from a case that set worker, so worker is not null
            // when it is read here.
            if (result != -1 && callback != null) {
                TaskResult taskResult = new TaskResult();
                taskResult.error = worker.lastError;
                taskResult.cancelled = worker.cancelled;

                switch (type) {
                    // The cast holds because every type 4 run sets worker to a DriveChangeSync.
                    case 4:
                        // Only type 4 reports a count, which is the number of changes. Other types
                        // leave changeCount at -1.
                        taskResult.changeCount =
                                ((DriveChangeSync)worker).getChangeCount();
                        break;

                    default:
                        break;
                }
                callback.onResult(result, DriveTask.this, taskResult);
            }
        }

        /**
         * 백그라운드에서 작업을 실행한다.
         *
         * @param params execute에 입력된 파라미터
         * @return 작업의 결과값
         */
        @Override
        protected Integer doInBackground(Void... params) {
            return computeResult(params);
        }

        /**
         * doInbackground의 결과를 콜백으로 전달한다.
         *
         * @param result doInbackground의 결과
         */
        @Override
        protected void onPostExecute(Integer result) {
            deliverResult(result);
        }
    }

    /**
     * Codes handled by the runner: 1 download, 2 upload, 3 delete, 4 change sync, 5 quota, 6
     * account details, 10 rename.
     */
    public int type = 0;                    ///< 작업의 종류
    public String accountId = null;         ///< 연결할 계정의 id
    public String remoteId = null;          ///< 드라이브에 연결할 상대 파일(폴더) 경로
    public String localPath = null;         ///< 로컬에서 연결할 경로

    public DriveTask(){
    }

    public DriveTask(int type, String email, String remoteId, String localPath){
        setArgs(type, email, remoteId, localPath);
    }

    /**
     * email is stored as accountId, which every worker receives as its account name through
     * initialize.
     */
    public void setArgs(int type, String email, String remoteId, String localPath){
        this.type = type;
        this.accountId = email;
        this.remoteId = remoteId;
        this.localPath = localPath;
    }

    /**
     * 요청 한도를 넘지 않았으면 AsyncRunner를 실행하고, 넘었으면 콜백에 7을 전달한다.
     */
    public void execute(Context c, com.google.api.services.drive.Drive drive, String accessToken,
                   ResultCallback callback){
        // For example, a count of 300 with type 1 gives status 7 and starts no runner, while the
        // same count with type 4 still runs.
        boolean isExceed = DriveBase.getRequestCount(c) >= 300
                && (type == 1 || type == 2 || type == 0);
        if (isExceed) {
            if (callback != null)
                callback.onResult(7, DriveTask.this, null);
        } else {
            new AsyncRunner(c, drive, accessToken, callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 작업의 상세 결과를 콜백으로 전달할 때 사용하는 clazz
     */
    public class TaskResult implements Serializable {
        public Exception error = null;
        /**
         * -1 means no count was taken; only a type 4 job overwrites it with the number of changes.
         */
        public int changeCount = -1;
        public boolean cancelled = false;
    }

    /**
     * Called on the main thread after a job that returned something other than -1, or directly
     * from execute when the request limit is reached.
     */
    public interface ResultCallback {
        /**
         * 작업의 결과를 비동기적으로 알려주는 콜백
         *
         * @param status 작업의 결과
         * @param task 작업의 종류와 파라미터
         * @param result 작업의 상세 수행 결과
         */
        void onResult(int status, DriveTask task, TaskResult result);
    }
}
