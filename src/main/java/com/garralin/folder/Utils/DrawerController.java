/*
 * Sets up the navigation drawer of an AppCompatActivity: a toolbar toggle, item selection, a
 * header with the default account's drive usage, and a link that starts SetupActivity to switch
 * accounts. Tapping an item only records its id and closes the drawer; the navigation itself runs
 * in onDrawerClosed, which compares that id with the last screen shown. selectedNavId and
 * lastNavId are static, so they carry over between activities and every new DrawerController, and
 * the constructor resets them from the selectedId position. onAccountChanged takes the result code
 * of the SetupActivity launch, stores the new default account and refreshes the header.
 */
package com.garralin.folder.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.FileExplorerActivity;
import com.garralin.folder.FolderActivity;
import com.garralin.folder.JmApplication;
import com.garralin.folder.R;
import com.garralin.folder.SettingsActivity;
import com.garralin.folder.SetupActivity;
import com.garralin.folder.database.AccountDao;
import com.garralin.folder.drive.DriveBase;

import java.util.ArrayList;

public class DrawerController {
    private android.support.v7.app.AppCompatActivity activity = null;
    private NavigationView navigationView = null;
    /**
     * Id of the menu item tapped most recently; static, so every controller instance sees the same
     * value.
     */
    private static int selectedNavId = 0;
    /**
     * Id of the screen last navigated to; a close with selectedNavId equal to it does nothing.
     */
    private static int lastNavId = 0;
    private MediaUtils utils = new MediaUtils();

    public DrawerController(android.support.v7.app.AppCompatActivity activity, Toolbar toolbar, int selectedId) {
        this.activity = activity;

        DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
        if(drawer != null) {
            // The toggle serves as both the toolbar icon and the drawer listener, so navigation
            // runs only after the drawer has finished closing, not when the item is tapped.
            android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this.activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    // The header is refreshed on each open, but only when a default account is
                    // stored in preferences.
                    String email = MediaUtils.getPrefs(activity).getString("default_account", null);
                    if(email != null) {
                        updateDrawerHeader();
                    }

                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    if(selectedNavId != lastNavId) {
                        // Folder and bookmark both go through openFolderScreen, which switches the
                        // mode in place when this already is a FolderActivity.
                        if (selectedNavId == R.id.nav_folder) {
                            openFolderScreen(false);
                        } else if (selectedNavId == R.id.nav_book_mark) {
                            openFolderScreen(true);
                        } else if (selectedNavId == R.id.nav_file) {
                            // A denied READ_EXTERNAL_STORAGE shows a toast instead of opening the
                            // explorer.
                            if (android.support.v4.content.ContextCompat.checkSelfPermission(DrawerController.this.activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                                Toast.makeText(activity, R.string.folder_permission_request, Toast.LENGTH_LONG).show();
                                // Nothing was opened, so the current screen stays the last one.
                                selectedNavId = lastNavId;
                            } else {
                                Intent intent = new Intent(activity, FileExplorerActivity.class);
                                intent.putExtra("mode", 0);
                                activity.startActivity(intent);
                                // The current activity is finished, so the explorer replaces it
                                // instead of stacking on top of it.
                                activity.finish();
                            }
                        } else if (selectedNavId == R.id.nav_settings) {
                            Intent intent = new Intent(activity, SettingsActivity.class);
                            // Settings starts without finishing this activity, so back returns
                            // here.
                            activity.startActivity(intent);
                        }

                        // A refused file screen is not recorded, so choosing it again retries.
                        lastNavId = selectedNavId;
                    }

                    super.onDrawerClosed(drawerView);
                }
            };

            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        navigationView = (NavigationView)activity.findViewById(R.id.nav_view);
        if(navigationView != null) {
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // Only the id is stored here; closing the drawer triggers the navigation.
                    selectedNavId = item.getItemId();
                    DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
                    if(drawer != null) {
                        drawer.closeDrawer(GravityCompat.START);
                    }

                    return true;
                }
            });

            // Checks the item at position selectedId and sets both static ids to it, so the first
            // drawer close does not reopen the current screen.
            selectNavItem(selectedId);

            // For positions outside 0 to 2, selectNavItem leaves the ids unchanged, and this line
            // makes the last screen match whatever selection remains.
            lastNavId = selectedNavId;
        }

        TextView tvAccountChange = (TextView)navigationView.getHeaderView(0).findViewById(R.id.tvAccountChange);
        tvAccountChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SetupActivity.class);
                intent.putExtra("email", "");
                // The result reaches the activity's onActivityResult under request code 10000.
                activity.startActivityForResult(intent, 10000);
            }
        });
    }

    /**
     * bookmark true maps to mode 1 and false to mode 0, passed either to setMode on a running
     * FolderActivity or as the "mode" extra of a new one that replaces this activity.
     */
    private void openFolderScreen(boolean bookmark) {
        if(activity instanceof FolderActivity) {
            FolderActivity folderActivity = (FolderActivity)activity;
            if (bookmark) {
                folderActivity.setMode(1);
            } else {
                folderActivity.setMode(0);
            }
        }
        else {
            Intent intent = new Intent(activity, FolderActivity.class);
            if (bookmark) {
                intent.putExtra("mode", 1);
            } else {
                intent.putExtra("mode", 0);
            }
            activity.startActivity(intent);
            activity.finish();
        }
    }

    private void updateDrawerHeader() {
        String defaultAccount = MediaUtils.getPrefs(activity).getString("default_account", null);
        // With no default account an empty Account is used, so the sizes below are its defaults.
        com.garralin.folder.database.Account account = defaultAccount==null?new com.garralin.folder.database.Account():new AccountDao(activity).getAccount(defaultAccount);

        long total = account.driveSize;
        long used = account.usageSize;
        long trash = account.trashSize;
        // Free space is total minus the used and trash sizes, e.g. 100 - 30 - 10 = 60.
        long free = total - used - trash;

        // Name and photo are updated only for an account with an email; otherwise the header keeps
        // its previous text and image.
        if(account.email != null && !account.email.isEmpty()) {
            TextView tvOwner = (TextView)navigationView.getHeaderView(0).findViewById(R.id.tvOwnerName);
            if(tvOwner != null) {
                tvOwner.setText(account.name);
            }

            ImageView ivPhoto = (ImageView)navigationView.getHeaderView(0).findViewById(R.id.ivOwner);
            if(account.photo != null && !account.photo.isEmpty()) {
                utils.loadThumbnail(ivPhoto, account.photo, account.email);
            }
            else {
                ivPhoto.setImageResource(R.drawable.user);
            }
        }

        PieChartView chartView = (PieChartView)navigationView.findViewById(R.id.pieCharView);
        ArrayList<Float> percentages = new ArrayList<>();
        // Two slices as percentages of total: used plus trash, then free; e.g. total 100, used 30
        // and trash 10 give 40 and 60.
        percentages.add((used + trash) / (float)total * 100f);
        percentages.add(free / (float)total * 100f);

        chartView.setData(percentages);
        chartView.invalidate();

        TextView tvDriveSize = (TextView)navigationView.getHeaderView(0).findViewById(R.id.tvDriveSize);
        if(tvDriveSize != null) {
            tvDriveSize.setText(utils.formatSize(total));
        }

        View layoutRequest = navigationView.getHeaderView(0).findViewById(R.id.layoutRequest);
        // A new listener is attached on every header refresh, replacing the previous one.
        layoutRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(activity, R.string.info_request, Toast.LENGTH_LONG).show();
            }
        });

        TextView tvMaxRequest = (TextView)navigationView.getHeaderView(0).findViewById(R.id.tvMaxRequest);
        if(tvMaxRequest != null) {
            tvMaxRequest.setText(String.valueOf(300));
        }

        TextView tvCurrRequest = (TextView)navigationView.getHeaderView(0).findViewById(R.id.tvCurRequest);
        if(tvCurrRequest != null) {
            // Remaining requests are 300 minus DriveBase's count, e.g. 300 - 120 = 180; the same
            // 300 is shown as the maximum above.
            int remainingRequests = 300 - DriveBase.getRequestCount(activity);
            tvCurrRequest.setText(String.valueOf(remainingRequests));
        }
    }

    /**
     * position is a menu index; positions 0 to 2 also set both ids, while any other position only
     * checks the item.
     */
    public void selectNavItem(int position) {
        NavigationView view = (NavigationView)activity.findViewById(R.id.nav_view);
        android.view.Menu menu = view.getMenu();
        menu.getItem(position).setChecked(true);
        switch (position) {
            case 0:
                selectedNavId = R.id.nav_folder;
                lastNavId = R.id.nav_folder;
                break;
            case 1:
                selectedNavId = R.id.nav_book_mark;
                lastNavId = R.id.nav_book_mark;
                break;
            case 2:
                selectedNavId = R.id.nav_file;
                lastNavId = R.id.nav_file;
                break;
        }
    }

    public void onAccountChanged(JmApplication app, int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // The drive service, token and email come from static fields of SetupActivity, which
            // must already hold the newly chosen account.
            app.setDriveAccount(SetupActivity.driveService, SetupActivity.accessToken);
            SharedPreferences.Editor editor = MediaUtils.getPrefs(activity).edit();
            editor.putString("default_account", SetupActivity.accountEmail);
            // The new email becomes the default account that updateDrawerHeader reads next.
            editor.apply();

            updateDrawerHeader();

            Toast.makeText(activity, R.string.success_change_account, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.error_change_account, Toast.LENGTH_SHORT).show();
        }
    }
}
