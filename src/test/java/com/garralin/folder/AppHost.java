package com.garralin.folder;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Android's part under Robolectric, where startActivity and startService only record the intent: starts the
 * activities the app asks for, runs ServiceRequest's intents on a worker thread as IntentService does, and hands
 * results back. AsyncTasks run in place on the thread that executes them.
 */
final class AppHost {
    private AppHost() {
    }

    static void idle() {
        // Reapplied on every idle, so AsyncTasks run in place on the calling thread even after
        // another executor was installed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        UserSteps.idle();
    }

    /** The next activity intent the app started, or null. */
    static Intent next() {
        // Idling first lets pending main-thread work record its intents before the next one is
        // taken.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity of the next started intent, up to resumed. */
    static <T extends Activity> T start(Class<T> type) {
        return UserSteps.open(type, next()).get();
    }

    /** Runs the started ServiceRequest intents one after another on a worker thread, idling the main thread meanwhile. */
    static void runRequests() throws InterruptedException {
        Intent intent;
        idle();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Other started services are taken off the queue but not run; only ServiceRequest
            // intents get a worker thread.
            if (!ServiceRequest.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            DriveRun.serviceRequest(intent);
            // Idling after each request lets its results reach the main thread and record further
            // intents, which this loop then runs too.
            idle();
        }
    }

    /**
     * SetupActivity, which caller started for a result: its accounts permission, the user picking email in the
     * chooser (null: backing out), the token, the account request to Drive; its result goes back to caller.
     */
    static void setUpAccount(Activity caller, String email) throws InterruptedException {
        Intent setupIntent = next();
        // Built directly rather than with start, so this instance can receive the chooser result
        // and its own result can be read back.
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, setupIntent).setup().get();
        start(PermissionActivity.class);
        Intent chooser = next();
        // A null email gives RESULT_CANCELED, like backing out of the chooser; the account extra
        // is then null.
        shadowOf(setup).receiveResult(chooser, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        runRequests();
        // Read only after runRequests, so the result reflects the finished Drive account request.
        shadowOf(caller).receiveResult(setupIntent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        idle();
    }

    /** First run: the launcher FolderActivity, its storage permission, then the account setup it opens. */
    static FolderActivity firstRun(String email) throws InterruptedException {
        idle();
        // A null intent opens the launcher activity without extras, as the home screen would.
        FolderActivity folders = UserSteps.open(FolderActivity.class, null).get();
        setUpAccount(folders, email);
        return folders;
    }
}
