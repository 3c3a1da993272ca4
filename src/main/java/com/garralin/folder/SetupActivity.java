/*
 * Connects the app to a user's Google Drive account and keeps one Drive client, account email and
 * access token in public static fields. In the activity, granting GET_ACCOUNTS builds a credential
 * and calls connectDrive. That call may detour through the Play Services dialog, the account
 * picker or a consent screen, and each of these returns through onActivityResult and calls
 * connectDrive again. TokenTask fetches the token off the main thread. When no stored account
 * record exists, a setup request goes to ServiceRequest, and its REQUEST_DONE broadcast finishes
 * the activity. initDrive performs the same setup without UI and blocks until its token task
 * signals on tokenLock.
 */
package com.garralin.folder;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.garralin.folder.Utils.Logger;
import com.garralin.folder.Utils.PermissionRequest;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.drive.DriveTask;
import com.garralin.folder.drive.DriveTask.TaskResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class SetupActivity extends AppCompatActivity {
    /**
     * Created only when the accounts permission is granted; the account and token steps of
     * connectDrive, chooseAccount and onActivityResult all read it.
     */
    private GoogleAccountCredential credential;
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so REQUEST_DONE
     * results arrive only while the activity is in the foreground.
     */
    private BroadcastReceiver resultReceiver = null;

    // Drive 공유객체
    private static boolean driveReady = false;
    /**
     * Assigned only after driveReady is set true, because createDriveService returns null
     * otherwise; onCreate resets it to null.
     */
    public static Drive driveService = null;
    public static String accountEmail = null;
    public static String accessToken = null;
    /**
     * Milliseconds at which initDrive last built the client; initDrive reuses the cached state
     * only within 240000 ms, which is four minutes, of this time.
     */
    public static long lastTokenTime = 0;
    // Drive address of the client and of the raw upload/download connections; tests point it at a local server.
    public static String driveUrl = "https://www.googleapis.com/";
    /**
     * Monitor shared by initDrive, which waits on it, and a non-resuming TokenTask, which notifies
     * it once the token attempt ends.
     */
    private static final Object tokenLock = new Object();

    private static final String[] DRIVE_SCOPES = {
            "https://www.googleapis.com/auth/drive",
    };
    /**
     * Request codes that let onActivityResult tell the account picker, the consent screen and the
     * Play Services error dialog apart.
     */
    private final int accountPickerRequestCode = 1000;
    private final int authRecoveryRequestCode = 1001;
    private final int playServicesRequestCode = 1002;

    /**
     * Local account records; a record whose email is null means account details were never
     * fetched, which triggers the setup request.
     */
    private AccountDao accountStore = null;     // 계정 저장소
    /**
     * Set when handleAuthError shows a Play Services dialog; the next onResume then ends setup as
     * cancelled.
     */
    private boolean authFailed = false;

    /**
     * Receives the outcome of the GET_ACCOUNTS request made at the end of onCreate.
     */
    PermissionRequest.PermissionCallback permissionListener =
            new PermissionRequest.PermissionCallback() {
                @Override
                public void onGranted() {
                    // 구글계정 인가 처리
                    credential = GoogleAccountCredential.usingOAuth2(SetupActivity.this,
                            Arrays.asList(DRIVE_SCOPES)).setBackOff(new ExponentialBackOff());
                    connectDrive();
                }

                @Override
                public void onDenied(ArrayList<String> deniedPermissions) {
                    // 권한 거부시
                    setResult(RESULT_CANCELED);
                    showToast(getString(R.string.denied_connect_fail));
                    // A denied permission ends setup with RESULT_CANCELED.
                    finish();
                }
            };

    /**
     * 토큰 획득처리를 위한 비동기 태스크 (토큰 획득 성공/실패 결과값을 반환)
     */
    static class TokenTask extends AsyncTask<GoogleAccountCredential, Void, Boolean> {
        /**
         * Held weakly so a running fetch does not keep a finished activity reachable; initDrive
         * passes null here.
         */
        WeakReference<SetupActivity> activityRef = null;
        /**
         * True when connectDrive starts the task, so the result continues the activity's flow;
         * false when initDrive starts it, so the result only wakes the thread waiting on
         * tokenLock.
         */
        boolean resumeActivity;

        TokenTask(boolean resume, SetupActivity activity) {
            resumeActivity = resume;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(GoogleAccountCredential... params) {
            GoogleAccountCredential tokenCredential = params[0];
            try {
                // getToken blocks on the network, which is why this runs on a pool thread; the
                // token goes straight into the shared static field.
                accessToken = tokenCredential.getToken();
                Logger.logInfo("SetupActivity", "토큰 처리 완료");
            } catch (UserRecoverableAuthException userRecoverableException) {
                // An account that still needs the user's consent opens the consent screen, and its
                // RESULT_OK re-enters connectDrive. With no activity, as in initDrive's case, the
                // attempt counts as failed.
                SetupActivity activity = activityRef.get();
                if (activity == null)
                    return false;

                activity.startActivityForResult(
                        userRecoverableException.getIntent(), activity.authRecoveryRequestCode);
                // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so the
                // true returned below never reaches onTokenResult and the flow resumes only
                // through onActivityResult.
                cancel(true);
            } catch (IOException | GoogleAuthException e) {
                e.printStackTrace();
                // In the activity path this cancels setup; in the initDrive path it clears
                // driveReady.
                return false;
            }

            return true;
        }

        protected void onTokenResult(Boolean ok) {
            if (!isCancelled()) {
                if (resumeActivity) {
                    SetupActivity activity = activityRef.get();
                    if (activity == null)
                        return;

                    // accessToken is now set, so connectDrive takes its token branch and builds
                    // the client.
                    if (ok) activity.connectDrive();
                    else {
                        // 토큰 처리 실패시
                        activity.setResult(RESULT_CANCELED);
                        activity.finish();
                    }
                } else {
                    // notify must run while holding the monitor, which initDrive's wait has
                    // released.
                    synchronized (tokenLock) {
                        if (!ok)
                            driveReady = false;
                        Logger.logInfo("SetupActivity", "mLock : 물어");
                        tokenLock.notify();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            onTokenResult(ok);
        }
    }

    /**
     * Builds the shared client for account without UI. It returns 1 when the cached state was
     * reused, 2 when client and token are ready, and 0 otherwise. It blocks until the token task
     * finishes, and that task signals from onPostExecute on the main thread, so callers must run
     * off the main thread. Being static synchronized, it keeps two callers from rebuilding the
     * shared state at once.
     */
    public static synchronized int initDrive(final Context context, final String account, boolean checkCache) {
        int result = 1;
        // Reuse needs checkCache, a ready client for the same email, a token, and a build less
        // than 240000 ms old. For example, a call three minutes after the last build for the same
        // account returns 1 without touching anything.
        if (checkCache && driveReady && accountEmail != null && accountEmail.equals(account)
                && accessToken != null && driveService != null
                && (System.currentTimeMillis() - lastTokenTime) < 240000L) {
        } else {
            // Cleared first so that any exit before the network check leaves the result at 0.
            driveReady = false;
            // 구글계정 인가 처리
            GoogleAccountCredential cred =
                    GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DRIVE_SCOPES))
                            .setBackOff(new ExponentialBackOff());
            accountEmail = account;

            if (isPlayServicesAvailable(context)) {
                // The email is applied only when the credential has no account yet; an email
                // unknown to the device leaves the name null and the result 0.
                if (cred.getSelectedAccountName() == null && accountEmail != null && !accountEmail.isEmpty())
                    cred.setSelectedAccountName(accountEmail);

                if (cred.getSelectedAccountName() != null) {
                    if (isWifiOrMobileConnected(context)) {     // 와이파이 또는 모바일이 연결된 경우
                        // Must be set before createDriveService, which returns null while
                        // driveReady is false.
                        driveReady = true;
                        driveService = createDriveService(cred);
                        Logger.logInfo("SetupActivity", "드라이브 처리 완료");
                        // Taken before the token arrives, so the cache window counts from the
                        // build.
                        lastTokenTime = System.currentTimeMillis();
                        synchronized (tokenLock) {
                            // Started while this thread holds tokenLock; the task's notify cannot
                            // run until wait releases the lock, so the signal cannot come before
                            // the wait.
                            new TokenTask(false, null)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cred);
                            Logger.logInfo("SetupActivity", "토큰 요청");

                            try {
                                Logger.logInfo("SetupActivity", "mLock : 기다려");
                                // Returns after the task's notify; a failed token has already
                                // cleared driveReady, so the result below becomes 0.
                                tokenLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Runs whether or not the token succeeded; it only sends a request
                            // when no account record exists.
                            requestAccountInfo(context);
                        }
                    }
                }
            }
            result = driveReady ? 2 : 0;
        }
        return result;
    }

    /**
     * Requests go to driveUrl and authenticate through credential; the method returns null unless
     * driveReady was set first.
     */
    private static Drive createDriveService(GoogleAccountCredential credential) {
        if (!driveReady)
            return null;
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        com.google.api.client.json.jackson2.JacksonFactory jsonFactory = com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance();
        return new Drive.Builder(transport, jsonFactory, credential)
                .setRootUrl(driveUrl).setApplicationName("Android GDrive").build();
    }

    /**
     * Handles the REQUEST_DONE broadcast. Result 1 for a type 6 request ends setup with RESULT_OK;
     * any other result shows the error and leaves the activity open.
     */
    private void onSyncRequestDone(int result, DriveTask request, TaskResult data) {
        if (result == 1) {
            switch (request.type) {
                case 6:     // REQ_SETUP
                    Logger.logInfo("SetupActivity", "구글 드라이브 셋업 완료");
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            if (result == 7)
                Toast.makeText(this, R.string.error_max_request, Toast.LENGTH_LONG).show();
            showToast(String.valueOf(data.error));
            Logger.logInfo("SetupActivity", "구글 드라이브 셋업 완료 (계정 정보 가져오기 실패)");
        }
    }

    /**
     * Sends a type 6 DriveTask for accountEmail to ServiceRequest only when the stored record has
     * no email; the reply is handled by onSyncRequestDone.
     */
    private static void requestAccountInfo(Context context) {
        if (new AccountDao(context).getAccount(accountEmail).email == null) {    // 계정 정보가 없을 경우
            DriveTask request = new DriveTask(6, accountEmail, null, null);

            Intent intent = new Intent(context, ServiceRequest.class);
            intent.setAction("com.garralin.folder.REQUEST");
            intent.putExtra("request", request);

            context.startService(intent);
            Logger.logInfo("SetupActivity", "계정 정보가 없어 계정에 대한 정보 요청(REQ_SETUP)");
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Check whether Google Play services is installed.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        // Google Play 서비스 유무를 확인...
        final int connectionStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // 0 is ConnectionResult.SUCCESS; any other status, including one that needs an update,
        // counts as unavailable.
        return connectionStatusCode == 0;
    }

    /**
     * 네트워크가 가능한지 체크
     *
     * @return true/false 네트워크가 가능하면 처리
     */
    private static boolean isNetworkConnected(Context context) {
        // Accepts any connected active network; connectDrive uses this check, while initDrive uses
        // the stricter Wi-Fi or mobile check below.
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null)
            return false;
        else
            return activeInfo.isConnected();
    }

    /**
     * 와이파이 또는 모바일이 가능한지 체크
     *
     * @return true/false 와이파이 또는 모바일이 가능하면 처리
     */
    private static boolean isWifiOrMobileConnected(Context context) {
        // Only Wi-Fi and mobile qualify; a connected network of any other type, such as ethernet,
        // returns false.
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null)
            return false;
        else {
            if (activeInfo.isConnected()) {
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Advances setup one step: Play Services, then an account, then a token. Each step that needs
     * the user returns through onActivityResult and calls this method again. It returns true only
     * when a token was already held. In that case it finishes with RESULT_OK if the account record
     * exists, or else sends the setup request and waits for its broadcast.
     */
    private boolean connectDrive() {
        // 드라이브 처리 시작 전...
        driveReady = false;
        // Play Services 가 불가능시
        if (!isPlayServicesAvailable(this)) {
            promptPlayServicesUpdate();
            Logger.logInfo("SetupActivity", "구글 플레이 서비스 획득");
        } else if (credential.getSelectedAccountName() == null) {
            chooseAccount();
            Logger.logInfo("SetupActivity", "구글 계정 선택");
        } else {
            // 네트워크 처리가 불가능한 경우
            if (!isNetworkConnected(this)) {
                // No result is set here, so the caller receives the default, RESULT_CANCELED.
                Toast.makeText(this, R.string.error_connect, Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
            Logger.logInfo("SetupActivity", "네트워크 연결 OK");
            // onCreate cleared accessToken, so the first pass always fetches a token; on success
            // the task calls this method again, which then takes the else branch.
            if (accessToken == null) {
                new TokenTask(true, this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, credential);
                Logger.logInfo("SetupActivity", "토큰 요청");
            } else {
                Logger.logInfo("SetupActivity", "토큰 획득됨");
                driveReady = true;
                driveService = createDriveService(credential);
                // An existing record means account details are already stored, so no service
                // request is needed.
                if (accountStore.getAccount(accountEmail).email != null) {
                    setResult(RESULT_OK);
                    Logger.logInfo("SetupActivity", "구글 드라이브 셋업 완료");
                    finish();
                } else {
                    Toast.makeText(this, R.string.request_account_info, Toast.LENGTH_LONG).show();
                    requestAccountInfo(this);
                }
            }
        }

        return driveReady;
    }

    private void chooseAccount() {
        // An email passed in the launching intent skips the account picker, unless it is no
        // account on this device and so leaves no selected name.
        if (accountEmail != null && !accountEmail.isEmpty()
                && credential.setSelectedAccountName(accountEmail).getSelectedAccountName() != null) {
            connectDrive();
        } else {
            // The picker's choice comes back under accountPickerRequestCode.
            startActivityForResult(credential.newChooseAccountIntent(), accountPickerRequestCode);
        }
    }

    /**
     * A status the user cannot resolve shows nothing here, and the activity stays open.
     */
    private void promptPlayServicesUpdate() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
        }
    }

    /**
     * Handle any authentication errors that occur.
     *
     * @param exception the exception
     */
    public void handleAuthError(final Exception exception) {
        // Play Services problems show their dialog and set authFailed. Recoverable auth problems
        // open the consent screen. Anything else ends setup as cancelled.
        if (exception instanceof GooglePlayServicesAvailabilityIOException) {
            authFailed = true;
            showPlayServicesErrorDialog(((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
        } else if (exception instanceof UserRecoverableAuthIOException) {
            startActivityForResult(
                    ((UserRecoverableAuthIOException) exception).getIntent(),
                    authRecoveryRequestCode);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Shows an error dialog with the correct message regarding an unsuccessful connection to
     * Google Play services, and attempting to resolve the problem if applicable.
     *
     * @param connectionStatusCode The connection status reported by
     *                             {@link GoogleApiAvailability#isGooglePlayServicesAvailable(Context)}
     */
    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, playServicesRequestCode).show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Starts true, so any request code or result not handled as success below, including
        // unknown codes, ends setup as cancelled.
        boolean cancel = true;
        switch (requestCode) {
            case accountPickerRequestCode:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    // A missing or empty account name falls through to cancel.
                    accountEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountEmail != null && !accountEmail.isEmpty()) {
                        credential.setSelectedAccountName(accountEmail);
                        connectDrive();
                        cancel = false;
                    }
                }
                break;
            case authRecoveryRequestCode:
                if (resultCode == RESULT_OK) {
                    connectDrive();
                    cancel = false;
                }
                break;
            case playServicesRequestCode:
                if (resultCode == RESULT_OK) {
                    connectDrive();
                    cancel = false;
                } else {
                    // The message is shown, and setup is still cancelled below.
                    showToast(
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.");
                }
                break;
        }
        if (cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("계정 연결");

        // Clears what an earlier connection left in the shared fields, so this run fetches a fresh
        // token and builds a fresh client.
        driveReady = false;
        driveService = null;
        accessToken = null;

        accountStore = new AccountDao(this);
        // Optional preselected account; chooseAccount uses it to skip the picker.
        accountEmail = getIntent().getStringExtra("email");

        // 결과/요청을 통지받는다.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo("SetupActivity", "onReceive() broadcast 받음");
                // The extras carry the serialized DriveTask that was sent and its TaskResult.
                if (intent != null && intent.getAction().equals("com.garralin.folder.REQUEST_DONE")) {
                    int result = intent.getIntExtra("result", -1);
                    DriveTask request = (DriveTask) intent.getSerializableExtra("request");
                    TaskResult data = (TaskResult) intent.getSerializableExtra("data");
                    onSyncRequestDone(result, request, data);
                }
            }
        };

        // 계정 획득 권한 요청
        new PermissionRequest()
                .setTitleAndMessage(getString(R.string.explain_permission_accounts),
                        getString(R.string.request_permission_accounts))
                .setPermissions(Manifest.permission.GET_ACCOUNTS)
                .setCallback(permissionListener)
                .request(this);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        if (resultReceiver != null)
            unregisterReceiver(resultReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by handleAuthError when it showed the Play Services dialog, so returning from that
        // dialog ends setup.
        if (authFailed) {
            setResult(RESULT_CANCELED);
            finish();
        }

        // 결과/요청을 등록
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garralin.folder.REQUEST_DONE");
        registerReceiver(resultReceiver, filter);
    }
}
