/*
 * Drives the app's broadcast receivers and its job-scheduler service directly under Robolectric
 * and checks which service intents they start. The intents are read one at a time from the shadow
 * application's queue of started services. The first test walks boot, charger connect and
 * disconnect, and two job ids through ReceiverEtc and ServiceJobSchedule. The second sets the
 * reported network type through DriveRun.network and feeds a connectivity change to
 * ReceiverNetworkChange. Flags for waiting work sit in the app's shared preferences, so each step
 * depends on the state the previous step left.
 */
package com.garralin.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.garralin.folder.Utils.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot, the charger, a network change and the scheduled jobs start the syncs and the request queue. */
@RunWith(RobolectricTestRunner.class)
public class TriggerJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pops the oldest started-service intent not yet read, or returns null when none is left;
     * because each call consumes one entry, a null check also proves that no extra service was
     * started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The default given to getBooleanExtra is the opposite of the expected value, so a missing
     * extra fails the check instead of passing by accident: expecting false with no extra reads
     * true.
     */
    private void assertFolderSync(Intent intent, boolean byCondition) {
        assertEquals("com.garralin.folder.FOLDER_SYNC", intent.getAction());
        assertEquals(ServiceFolderSync.class.getName(), intent.getComponent().getClassName());
        assertEquals(byCondition, intent.getBooleanExtra("by_condition", !byCondition));
    }

    /**
     * Builds a fresh ServiceJobSchedule and calls onStartJob with a JobParameters in which only
     * the job id is set; the false return is asserted, and the test then reads the intents the job
     * started.
     */
    private void job(int id) {
        ServiceJobSchedule service = Robolectric.buildService(ServiceJobSchedule.class).create().get();
        assertFalse(service.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)));
    }

    @Test
    public void bootChargerAndJobsStartTheSyncsAndTheQueue() {
        SharedPreferences prefs = MediaUtils.getPrefs(app);
        new ReceiverEtc().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFolderSync(next(), false);                         // a full scheduled pass

        new ReceiverEtc().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertFolderSync(next(), true);                          // first connection: the flag defaults to true
        new ReceiverEtc().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Disconnecting writes false; the default of true here makes the assert fail if nothing
        // was written.
        assertFalse(prefs.getBoolean("receiver_power_connected", true));
        new ReceiverEtc().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNull(next());                                      // nothing waits for the charger
        // Reconnecting writes true again; the default of false proves the value was really stored.
        assertEquals(true, prefs.getBoolean("receiver_power_connected", false));

        // Job id 100 starts a condition-triggered folder sync, and id 101 starts the delayed
        // request queue.
        job(100);
        assertFolderSync(next(), true);
        job(101);
        assertEquals("com.garralin.folder.DELAYED_REQUEST", next().getAction());
    }

    @Test
    public void mobileNetworkResumesOnlyWhatAcceptsDataThenWifiTheRestAndTheReceiverTurnsOff() {
        SharedPreferences prefs = MediaUtils.getPrefs(app);
        // Marks two kinds of work as waiting: delayed requests that may run on mobile data, and a
        // folder sync that needs Wi-Fi.
        prefs.edit().putBoolean("receiver_delayed_data", true).putBoolean("receiver_folder_sync_wifi", true).apply();
        ComponentName receiver = new ComponentName(app, ReceiverNetworkChange.class);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // Sets the network type the receiver sees when it handles the change.
        DriveRun.network(ConnectivityManager.TYPE_MOBILE);
        new ReceiverNetworkChange().onReceive(app, change);
        assertEquals("com.garralin.folder.DELAYED_REQUEST", next().getAction());
        assertNull(next());                                      // the Wi-Fi-only folder sync still waits
        assertEquals(true, prefs.getBoolean("receiver_folder_sync_wifi", false));

        DriveRun.network(ConnectivityManager.TYPE_WIFI);
        new ReceiverNetworkChange().onReceive(app, change);
        assertFolderSync(next(), true);
        // Once the Wi-Fi pass has run, the receiver component is left disabled in the package
        // manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
