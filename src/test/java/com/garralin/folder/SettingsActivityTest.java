/*
 * Checks that the settings screen, reached from the Folders drawer or opened directly, starts with
 * its switches on. It saves the folder depth the moment it is picked and the switches only on
 * back, and shows the saved values on the next visit. It also checks that the licence and terms
 * entries start a view of their page addresses. Each test runs on a TestDevice set up and torn
 * down around it.
 */
package com.garralin.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garralin.folder.Utils.MediaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp("ana@gmail.com");
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    private static SettingsActivity openFromDrawer() {
        FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
        // AppHost.start is called for the permission screen before the drawer is used, and again
        // for the settings screen the menu item starts.
        AppHost.start(PermissionActivity.class);
        DrawerLayout drawer = folders.findViewById(R.id.drawer_layout);
        // Opening and closing without animation lets the menu action and the drawer's close happen
        // at once, without waiting for frames.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) folders.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // the drawer's close animation ends
        drawer.closeDrawer(GravityCompat.START, false);
        return AppHost.start(SettingsActivity.class);
    }

    private static boolean checked(SettingsActivity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    /** Switches are saved on back, the depth at once, and both are read back on the next visit. */
    @Test
    public void settingsAreSavedAndReadBack() {
        SettingsActivity settings = openFromDrawer();
        // All three switches start on.
        assertTrue(checked(settings, R.id.stImage) && checked(settings, R.id.stAudio) && checked(settings, R.id.stWifi));

        ((Switch) settings.findViewById(R.id.stImage)).setChecked(false);
        ((Switch) settings.findViewById(R.id.stWifi)).setChecked(false);
        settings.findViewById(R.id.tvFolder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb1Depth).performClick();
        SharedPreferences prefs = MediaUtils.getPrefs(app);
        // A default of 3 is passed, so a missing key would fail instead of passing by chance.
        assertEquals(1, prefs.getInt("folder_depth", 3));
        settings.onBackPressed();

        assertFalse(prefs.getBoolean("connect_image", true));
        // Each default is the opposite of the expected value, so only a written key passes; audio
        // was not touched and stays on.
        assertTrue(prefs.getBoolean("connect_audio", false));
        assertFalse(prefs.getBoolean("wifi_only", true));
        // The static Wi-Fi flag in JmApplication is updated along with the preference.
        assertFalse(JmApplication.wifiOnly);
        // A new screen reads the saved values back: the untouched record switch stays on and the
        // depth label shows the one-level text.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(checked(settings, R.id.stImage));
        assertFalse(checked(settings, R.id.stWifi));
        assertTrue(checked(settings, R.id.stRecord));
        assertEquals(app.getString(R.string.depth_1), ((TextView) settings.findViewById(R.id.tvFolder)).getText().toString());
    }

    /** The licence and terms entries open their pages. */
    @Test
    public void licenceAndTermsOpenTheirPages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tvLicense).performClick();
        // AppHost.next returns the next intent started, whose data is the page address from
        // resources.
        assertEquals(Uri.parse(app.getString(R.string.url_open_source_license)), AppHost.next().getData());
        settings.findViewById(R.id.tvUserAccept).performClick();
        assertEquals(Uri.parse(app.getString(R.string.url_user_accept)), AppHost.next().getData());
    }
}
