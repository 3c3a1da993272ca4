package com.garralin.folder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Folder;
import com.garralin.folder.drive.DriveTask;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's Drive services to their end: their work runs off the main thread as on a phone, while
 * the test thread idles the main looper, where token results and AsyncTask results arrive.
 */
public final class DriveRun {
    public static final String ME = "me@example.com";
    /**
     * Counts POOL tasks from hand-over to end, so until also waits for a task whose thread has not
     * begun.
     */
    private static final AtomicInteger running = new AtomicInteger();
    /** AsyncTasks on threads of their own, counted from the moment they are handed over (TestDevice.setUp installs it). */
    static final Executor POOL = r -> {
        // Counted before the thread starts, so a handed-over task never goes uncounted.
        running.incrementAndGet();
        new Thread(() -> {
            try {
                r.run();
            } finally {
                running.decrementAndGet();
            }
        }).start();
    };

    private DriveRun() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device with ME on Wi-Fi and the Drive stand-in; the account set up on Drive when setUpAccount. */
    static void setUp(boolean setUpAccount) throws Exception {
        TestDevice.setUp(ME);
        SetupActivity.lastTokenTime = 0;        // no cached Drive client of an earlier test's server
        MediaUtils.getPrefs(app()).edit().putBoolean("app_started", true).apply();
        network(ConnectivityManager.TYPE_WIFI);
        if (setUpAccount)
            request(new DriveTask(6, ME, null, null));
        shadowOf(app()).clearStartedServices();     // initDrive asked for the same account set-up
    }

    /** The active network: TYPE_WIFI, TYPE_MOBILE or -1 for none. */
    static void network(int type) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Any negative type leaves the device with no active network.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper until done holds and no AsyncTask is running (here or on AsyncTask.THREAD_POOL_EXECUTOR). */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The app may also run AsyncTasks on the platform pool; its active and queued tasks must
        // finish too.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A minute at most, then the wait fails instead of hanging the test.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() || running.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            // Idling inside the loop runs main-thread callbacks a worker may be waiting for, such
            // as token results.
            UserSteps.idle();
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // A short pause between polls of the counters.
            Thread.sleep(2);
        }
        // One more idle delivers what the last task to finish posted.
        UserSteps.idle();
    }

    /** The next service intent started with the action, skipping the others. */
    static Intent nextService(String action) {
        Intent intent;
        do {
            // Intents with other actions are taken off the queue for good; the action must still
            // be queued.
            intent = shadowOf(app()).getNextStartedService();
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /** Sends the request as the app does and returns the REQUEST_DONE result (-1 if none came). */
    static int request(DriveTask task) throws InterruptedException {
        return serviceRequest(new Intent(app(), ServiceRequest.class).setAction("com.garralin.folder.REQUEST").putExtra("request", task));
    }

    /** ServiceRequest.onHandleIntent on its own worker thread, as the IntentService runs it. */
    static int serviceRequest(Intent intent) throws InterruptedException {
        // Counted first, so only a REQUEST_DONE sent by this run is read; with none, -1 comes
        // back.
        int before = broadcasts("com.garralin.folder.REQUEST_DONE").size();
        // Created but not started: onHandleIntent is called directly so the test thread stays free
        // to idle the main looper.
        ServiceRequest service = Robolectric.buildIntentService(ServiceRequest.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        until(() -> !worker.isAlive());
        List<Intent> done = broadcasts("com.garralin.folder.REQUEST_DONE");
        // If the run sent several REQUEST_DONE broadcasts, the last one's result is returned.
        return done.size() > before ? done.get(done.size() - 1).getIntExtra("result", -1) : -1;
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                sent.add(intent);
        }
        return sent;
    }

    /** Hands the intent to ServiceFolderSync and waits until its handler thread has dealt with it. */
    static void folderSync(Intent intent) throws InterruptedException {
        ServiceFolderSync service = Robolectric.buildService(ServiceFolderSync.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(service, "workerHandler")).post(handled::countDown);
        until(() -> handled.getCount() == 0);
    }

    /** Another client of the Drive stand-in, acting as the given user (the token is the e-mail). */
    static Drive client(String email) {
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                r -> r.getHeaders().setAuthorization("Bearer " + email)).setRootUrl(SetupActivity.driveUrl)
                .setApplicationName("test").build();
    }

    /** Puts a folder (content null) or a file under parent on Drive as user email and returns its id. */
    static String put(String email, String parent, String name, String content) throws Exception {
        File meta = new File().setName(name).setParents(Collections.singletonList(parent));
        Drive.Files.Create create;
        if (content == null) {
            create = client(email).files().create(meta.setMimeType("application/vnd.google-apps.folder"));
        } else {
            create = client(email).files().create(meta, new ByteArrayContent("text/plain", content.getBytes()));
            // Uses a resumable upload rather than one direct request.
            create.getMediaHttpUploader().setDirectUploadEnabled(false);
        }
        return create.execute().getId();
    }

    /** Shares the file of owner with email in the role and returns the permission id. */
    static String share(String owner, String fileId, String email, String role) throws Exception {
        return client(owner).permissions().create(fileId, new Permission().setType("user").setRole(role).setEmailAddress(email))
                .execute().getId();
    }

    /** A registered folder of the given type, linked to the Drive folder driveId ("" for none). */
    static Folder register(String name, int type, String driveId) {
        Folder folder = new Folder();
        folder.name = name;
        folder.path = app().getExternalFilesDir(null) + "/" + name;
        folder.account = ME;
        folder.owner = ME;
        folder.folderId = driveId;
        folder.type = type;
        // 2 × 86400000 ms = 172800000 ms, two days.
        folder.syncDate = System.currentTimeMillis() - 2 * 86400000L;   // last synced two days ago
        // 3600000 ms, one hour.
        folder.movePeriod = 3600000;                                           // type 3: upload after an hour
        new java.io.File(folder.path).mkdirs();
        new FolderDao(app()).insertFolder(folder);
        // Read back so the returned Folder carries what the database filled in.
        return new FolderDao(app()).getFolderByPath(folder.path);
    }

    /** Name -> id of the Drive children of parent, as ME sees them. */
    static Map<String, String> driveChildren(String parent) throws Exception {
        Map<String, String> names = new HashMap<>();
        // One page of up to 1000 files, filtered here by parent.
        for (File f : client(ME).files().list().setPageSize(1000).execute().getFiles()) {
            if (f.getParents() != null && f.getParents().contains(parent))
                names.put(f.getName(), f.getId());
        }
        return names;
    }

    /** Opens a resumable upload session on Drive as the app does and returns its upload_id. */
    static String uploadSession(String email, String parent, String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SetupActivity.driveUrl + "upload/drive/v3/files?uploadType=resumable").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + email);
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"name\":\"" + name + "\",\"parents\":[\"" + parent + "\"]}").getBytes());
        // Sends the request; the session URL comes back in the Location header.
        c.getResponseCode();
        // The upload_id is the text after "upload_id=" in that URL.
        return c.getHeaderField("Location").split("upload_id=")[1];
    }
}
