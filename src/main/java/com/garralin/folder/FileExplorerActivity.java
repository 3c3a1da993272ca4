/*
 * Runs a file browser whose behaviour depends on the "mode" intent extra: 0 browses and manages
 * files, 1 picks files, and 2 and 3 pick a folder. The path shown in pathText is the shared
 * current location. Navigation, refresh, new folder, paste and zip targets, back handling and the
 * done result all read it, and onDestroy saves it. Touches on the file list either become item
 * clicks passed to FileExplorerAdapter or a leftward swipe that slides in the folder tree panel.
 * Selection is kept in both the list adapter and the selected-file strip. Remove, copy, move and
 * zip run in ProgressDialogActivity, and a successful result leaves selection mode.
 */
package com.garralin.folder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.garralin.folder.Utils.DrawerController;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.adapter.FileExplorerAdapter;
import com.garralin.folder.adapter.FolderTreeAdapter;
import com.garralin.folder.adapter.SelectedFileAdapter;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.MediaItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements three adapter callbacks: a folder tapped in the tree, a row tapped in the file list,
 * and a file removed from the selected-file strip.
 */
public class FileExplorerActivity extends AppCompatActivity implements
        FileExplorerAdapter.OnFileSelectedListener,
        FolderTreeAdapter.OnFolderSelectedListener,
        SelectedFileAdapter.OnFileRemovedListener {
    // Main ui
    private SelectedFileAdapter selectFilesAdapter = null;
    /**
     * Lists the current directory and keeps its own selection marks, which selectAll, deselectFile
     * and selectedFiles expose.
     */
    private FileExplorerAdapter fileAdapter = null;
    /**
     * Folder tree for the side panel; selectFolder returns the row index that callers scroll to.
     */
    private FolderTreeAdapter folderAdapter = null;

    private RecyclerView folderSelectList;
    private RecyclerView fileList;

    private TextView pathText = null;
    private ImageView folderTreeIcon = null;

    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabCheckAll;

    /**
     * Only modes 0 and 1 have named constants; the folder-picking modes 2 and 3 appear as literals
     * throughout.
     */
    private final int modeDefault = 0;
    private final int modePick = 1;

    /**
     * Read once in onCreate from the "mode" extra, which defaults to 0, and never changed
     * afterwards.
     */
    private int mode;
    private boolean selectionMode = false;
    /**
     * 0 shows the file action menu and the FAB, and 1 shows the paste bar and hides the FAB. The
     * touch listener and the tree toggle read it before they bring the FAB back.
     */
    private int menuState = 0;

    private boolean folderTreeOpen = false;
    /**
     * True when the next press of the check-all button should select everything; navigateTo resets
     * it for each new folder.
     */
    private boolean selectAllNext = true;


    private final int initialIndex = 0;

    private SwipeRefreshLayout swipeRefresh;

    private DrawerController navigation = null;
    private View fileMenuLayout;
    private View filePasteLayout;

    /**
     * Cached visibility of the rename button, so refreshSelectionUi only changes the view on a
     * 1-to-2 or 2-to-1 transition in the selection count.
     */
    private boolean renameVisible = true;

    /**
     * Set by panelLayoutRunnable once the window is laid out. horizontalSlideListener reads its
     * width, so the side panel must not animate before that runnable runs.
     */
    private Rect displayRect = null;
    /**
     * Swipe thresholds in pixels, computed in setupFromMode.
     */
    private float verticalSlop;
    private float horizontalSlop;

    /**
     * Animation state shared by animatePanel and the two time listeners. Only one panel slides at
     * a time, because a new slide cancels the running one.
     */
    private LinearLayout.LayoutParams topPanelParams = null;
    private FrameLayout.LayoutParams sidePanelParams = null;
    private View panelView = null;
    private boolean panelShown = false;
    private TimeAnimator panelAnimator = null;

    private MediaUtils fileUtils = new MediaUtils();

    /**
     * Set by the Copy and Move buttons and read by Paste to choose between the copy and move
     * requests.
     */
    private boolean copyMode;

    /**
     * Chooses the title and starting folder for the mode, then builds the lists. Default mode
     * restores the saved folder, and the other modes read the "folder" extra. Requires pathText to
     * be set already, because setCurrentPath writes the start folder into it.
     */
    private void setupFromMode(int mode, Intent intent) {
        File folder;
        TextView titleText = (TextView) findViewById(R.id.tvTitle);
        SharedPreferences pref = MediaUtils.getPrefs(this);
        String folderPath = null;

        switch (mode) {
            case modeDefault:
                titleText.setText(R.string.file_explorer);
                folderPath = pref.getString("file_explorer_cur_folder", null);
                break;
            case modePick:
                titleText.setText(R.string.select_file);
                folderPath = intent.getStringExtra("folder");
                break;
            // Modes 2 and 3 share the folder-picker title and start folder; they differ only in
            // the checks made by doneClickListener.
            case 2:
            case 3:
                titleText.setText(R.string.select_folder);
                folderPath = intent.getStringExtra("folder");
                break;
        }
        // The selected-file strip exists only in modes 0 and 1. In modes 2 and 3
        // selectFilesAdapter stays null, which refreshSelectionUi checks for.
        if (mode == modeDefault || mode == modePick) {
            RecyclerView selectedList = (RecyclerView) findViewById(R.id.rvSelectFiles);
            // Setup selected file list
            if (selectedList != null) {
                selectedList.setHasFixedSize(true);
                LinearLayoutManager mgr = new LinearLayoutManager(this);
                mgr.setOrientation(LinearLayoutManager.HORIZONTAL);
                selectedList.setLayoutManager(mgr);
                selectFilesAdapter = new SelectedFileAdapter(this, this);
                selectedList.setAdapter(selectFilesAdapter);
            }
        }
        // Init folder setting
        if (folderPath == null || folderPath.isEmpty()) {
            folder = null;
        } else {
            folder = new File(folderPath);
            if (!folder.exists()) {
                folder = null;
            }
        }
        if (folder == null){
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        // Setup folder list
        folderSelectList = (RecyclerView) findViewById(R.id.rvFolderSelect);
        if (folderSelectList != null) {
            folderSelectList.setHasFixedSize(true);
            LinearLayoutManager mgr = new LinearLayoutManager(this);
            folderSelectList.setLayoutManager(mgr);
            folderAdapter = new FolderTreeAdapter(this, this);
            // The folder is selected before the adapter is attached, so the tree first shows the
            // start folder highlighted.
            folderAdapter.selectFolder(folder);
            folderSelectList.setAdapter(folderAdapter);
        }
        // Setup file list
        fileList = (RecyclerView) findViewById(R.id.rvFiles);
        if (fileList != null) {
            HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.layoutHSV);
            // fillViewport stretches the file list to at least the scroll view's width when its
            // rows are narrower.
            hsv.setFillViewport(true);
            LinearLayoutManager mgr = new LinearLayoutManager(this);
            fileList.setLayoutManager(mgr);
            setCurrentPath(folder.getAbsolutePath());
            if (mode == modePick) {
                fileAdapter = new FileExplorerAdapter(this, folder, this, true);
            } else {
                fileAdapter = new FileExplorerAdapter(this, folder, this, false);
            }
            fileList.setAdapter(fileAdapter);
            // The touch listener sees every event first and feeds the gesture detector created
            // just below; the detector is only used from inside that listener.
            fileList.setOnTouchListener(fileListTouchListener);
            gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press starts selection only in default mode, when not already
                    // selecting and not in the paste state. The pressed row is then selected
                    // through handleItemClick with a null view, using the position saved by the
                    // touch listener.
                    if (mode == modeDefault && !selectionMode && menuState == 0) {
                        setSelectionMode(fabMenu, true, true);
                        // touchedPosition is -1 (RecyclerView.NO_POSITION) when the press was not
                        // over a row, so nothing is selected in that case.
                        if (touchedPosition >= 0) {
                            fileAdapter.handleItemClick(null, touchedPosition);
                        }
                    }
                    super.onLongPress(e);
                }
            });

            // Swipe thresholds scale with MediaUtils.density so they stay about 40 density
            // units regardless of screen density.
            verticalSlop = MediaUtils.density * 40.0F;
            horizontalSlop = MediaUtils.density * 40.0F;
        }

    }

    /**
     * Outside default mode the FAB is a single button that opens the new-folder dialog for the
     * shown path.
     */
    private void initMenuButton(FloatingActionMenu menu) {
        menu.getMenuIconView().setImageResource(R.drawable.add_folder_white);
        menu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewFolderDialog(pathText.getText().toString());
            }
        });
    }

    /**
     * Turning selection on in default mode switches the FAB icon, opens the menu, slides the strip
     * down, clears any old selection, reloads the list and updates the action buttons. Turning it
     * off only swaps the icon and slides the strip up; clearing is left to exitSelectionMode. The
     * flag always reaches fileAdapter at the end.
     */
    private void setSelectionMode(FloatingActionMenu menu, boolean enable, boolean animate) {
        selectionMode = enable;
        if (mode == modeDefault) {
            if (selectionMode) {
                menu.getMenuIconView().setImageResource(R.drawable.check_cancel);
                menu.open(true);
                if (animate) {
                    animatePanel(findViewById(R.id.layoutSelectFile), true, true);
                }
                // Clearing comes before the reload so the reloaded rows show no stale check marks.
                selectFilesAdapter.clearSelection();
                fileAdapter.reload();
                refreshSelectionUi();
            } else {
                menu.getMenuIconView().setImageResource(R.drawable.check);
                if (animate) {
                    animatePanel(findViewById(R.id.layoutSelectFile), false, true);
                }
            }
        } else {
            if (selectionMode) {
                fileAdapter.reload();
            }
        }

        fileAdapter.setSelectionMode(enable);
    }

    /**
     * pathText doubles as the current-location state that the rest of the activity reads back with
     * getText.
     */
    private void setCurrentPath(String path) {
        if (pathText != null) {
            pathText.setText(path);
        }
    }

    GestureDetector gestureDetector;

    /**
     * Records the row under the finger on every event. When the tree is closed, a tap on a row is
     * handed to fileAdapter and consumed. Otherwise the listener tracks a horizontal swipe: down
     * starts it, too much vertical travel cancels it, and an up after enough leftward travel opens
     * the tree. Any up while the tree is open closes it.
     */
    View.OnTouchListener fileListTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean ret = true;
            RecyclerView rv = (RecyclerView)view;
            float x = event.getX();
            float y = event.getY();
            View item = rv.findChildViewUnder(x, y);
            touchedPosition = rv.getChildAdapterPosition(item);

            // The gesture detector only sees events that land on a row while the tree is closed,
            // so both tap and long-press detection stop while the panel is open.
            if (!folderTreeOpen && item != null && gestureDetector.onTouchEvent(event)) {
                fileAdapter.handleItemClick(item, touchedPosition);
            } else {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = x;
                        touchDownY = y;
                        swipePending = true;
                        // Returning false for down and move leaves the event to RecyclerView, so
                        // normal scrolling still works.
                        ret = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // With density 2 the slop is 80 px; a finger that drifts more than 80 px
                        // up or down during the move cancels the pending swipe.
                        if (swipePending && Math.abs(touchDownY - y) > verticalSlop) {
                            swipePending = false;
                        }
                        ret = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (swipePending) {
                            // touchDownX - x is positive for leftward travel. Down at x=500 and up
                            // at x=400 gives 100, which is at least 80, so the tree opens. A
                            // rightward move gives a negative value and cancels.
                            if (touchDownX - x < horizontalSlop) {
                                swipePending = false;
                            }
                            if (swipePending && !folderTreeOpen) {
                                folderTreeOpen = true;
                                folderTreeIcon.setImageResource(R.drawable.folder_tree_close);
                                View panel = findViewById(R.id.layoutFolderSelect);
                                animatePanel(panel, true, false);
                                if (mode == modeDefault) {
                                    fabMenu.setVisibility(View.GONE);
                                }
                                // This break leaves the switch with ret still true, so the up
                                // event that opened the tree is consumed.
                                break;
                            }
                        }

                        // Reached by any up while the tree is open, including a plain tap on the
                        // list, so tapping outside the panel closes it.
                        if (folderTreeOpen) {
                            folderTreeOpen = false;
                            folderTreeIcon.setImageResource(R.drawable.folder_tree_open);
                            View panel = findViewById(R.id.layoutFolderSelect);
                            animatePanel(panel, false, false);
                            if (mode == modeDefault && menuState == 0) {
                                fabMenu.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // fall through
                    default:
                        ret = false;
                        break;
                }
            }

            return ret;
        }
    };
    /**
     * Touch-tracking state written by fileListTouchListener; touchedPosition is also read by the
     * long-press callback.
     */
    private boolean swipePending = false;
    private float touchDownX = 0, touchDownY = 0;
    private int touchedPosition = -1;

    /**
     * Does nothing for a null or empty list. Delete starts ProgressDialogActivity with
     * request_type 1 and request code 0, and onActivityResult leaves selection mode when it
     * returns OK. Cancel leaves selection mode at once.
     */
    private void confirmRemove(final ArrayList<File> files) {
        if (files != null && files.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The message format receives the number of selected files, for example 3.
            String message = String.format(getString(R.string.file_remove_msg), files.size());
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Start remove operation activity
                            Intent i = new Intent(FileExplorerActivity.this, ProgressDialogActivity.class);
                            // ArrayList and File are both Serializable, so the list travels as a
                            // serializable extra.
                            i.putExtra("files", files);
                            i.putExtra("request_type", 1);
                            startActivityForResult(i, 0);
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            exitSelectionMode();
                            dialog.cancel();
                        }
                    });
            AlertDialog ohDialog = builder.create();
            ohDialog.setTitle(R.string.title_remove_dlg);
            ohDialog.setIcon(R.drawable.file_menu_delete);
            ohDialog.show();
        }
    }

    /**
     * Attached only in default mode; it opens and closes the side folder panel with the same slide
     * used by the swipe.
     */
    View.OnClickListener folderTreeToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            folderTreeOpen = !folderTreeOpen;
            View panel = findViewById(R.id.layoutFolderSelect);
            if (folderTreeOpen) {
                folderTreeIcon.setImageResource(R.drawable.folder_tree_close);
                animatePanel(panel, true, false);
                // The FAB is hidden while the tree covers the list.
                fabMenu.setVisibility(View.GONE);
            } else {
                folderTreeIcon.setImageResource(R.drawable.folder_tree_open);
                animatePanel(panel, false, false);
                // The FAB menu comes back only with the normal file menu, not over the paste bar.
                if (menuState == 0) {
                    fabMenu.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Attached only in non-default modes. Folder modes return the shown path as "selected_folder";
     * mode 3 first rejects paths starting with MediaUtils.rootDir or already stored in FolderDao,
     * showing a snackbar and staying open. Pick mode returns fileAdapter.selectedFiles as
     * "selected_files".
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mode == 2 || mode == 3) {
                String path = pathText.getText().toString();
                if (mode == 3) {
                    if (path.startsWith(MediaUtils.rootDir)) {
                        Snackbar.make(view, R.string.folder_jm, Snackbar.LENGTH_LONG).show();
                        return;
                    } else {
                        FolderDao mgr = new FolderDao(FileExplorerActivity.this);
                        if (mgr.getFolderByPath(path) != null) {
                            Snackbar.make(view, R.string.folder_exist, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // The result is the launching intent itself, so the caller gets its own extras
                // back plus the added one.
                Intent intent = getIntent();
                intent.putExtra("selected_folder", path);
                setResult(RESULT_OK, intent);
                finish();
            } else if (mode == modePick) {
                Intent intent = getIntent();
                intent.putExtra("selected_files", fileAdapter.selectedFiles);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    };

    /**
     * Setup fab
     */
    private void setupCheckAllFab(FloatingActionMenu fabMenu) {
        fabCheckAll = (FloatingActionButton) findViewById(R.id.fab_check_all);
        final FloatingActionMenu menu  = fabMenu;
        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.toggle(true);
                if (menu.isOpened()) {
                    setSelectionMode(fabMenu, false, true);
                } else {
                    // Entering selection resets the check-all button to its select-all label and
                    // icon, so its first press selects everything.
                    selectAllNext = true;
                    fabCheckAll.setLabelText(getString(R.string.check_all));
                    fabCheckAll.setImageResource(R.drawable.fab_check);
                    setSelectionMode(fabMenu, true, true);
                }
            }
        });
        if (fabCheckAll != null) {
            fabCheckAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectAllNext) {
                        fabCheckAll.setLabelText(getString(R.string.check_close));
                        fabCheckAll.setImageResource(R.drawable.fab_uncheck);
                        // selectAll returns the files it changed, and these are mirrored into the
                        // selected strip so both adapters hold the same selection.
                        ArrayList<File> list = fileAdapter.selectAll(true);
                        selectFilesAdapter.updateSelection(list, true);
                    } else {
                        fabCheckAll.setLabelText(getString(R.string.check_all));
                        fabCheckAll.setImageResource(R.drawable.fab_check);
                        ArrayList<File> list = fileAdapter.selectAll(false);
                        selectFilesAdapter.updateSelection(list, false);
                    }
                    // selectAllNext means "the next press of the check-all button selects
                    // everything". Each press flips it and swaps the label and icon to match.
                    selectAllNext = selectAllNext ? false : true;
                    refreshSelectionUi();
                }
            });
        }

        // Shrinks the icon to 20% in 50 ms, then grows it back over 150 ms. The overshoot
        // interpolator with tension 2 is set on the whole set, so the grow springs past full size
        // before it settles.
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(menu.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The icon is swapped while it is smallest, at the start of the grow, and picks
                // the cancel icon when the menu reports open.
                menu.getMenuIconView().setImageResource(menu.isOpened() ? R.drawable.check_cancel : R.drawable.check);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The grow is chained after scaleOutX only; scaleOutY has the same length, so both axes
        // finish shrinking together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        set.setInterpolator(new OvershootInterpolator(2));

        menu.setIconToggleAnimatorSet(set);
    }

    /**
     * Opens only when the shown path is a directory. The new folder is created under the
     * folderPath argument, which both callers set to the shown path.
     */
    private void showNewFolderDialog(final String folderPath) {
        String path = pathText.getText().toString();
        File folder = new File(path);

        if (folder.isDirectory()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.msg_new_folder);
            final EditText input = new EditText(this);
            builder.setView(input);
            builder.setMessage(title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name = input.getText().toString();
                            // folderPath "/sdcard/Download" with name "Pics" gives
                            // "/sdcard/Download/Pics". mkdirs also creates missing parents, so a
                            // name containing slashes makes nested folders.
                            File folder = new File(folderPath + "/" + name);
                            // An existing name only shows a toast, and the dialog still closes, as
                            // AlertDialog buttons dismiss by default.
                            if (folder.exists()) {
                                Toast.makeText(input.getContext(), R.string.error_new_folder, Toast.LENGTH_LONG).show();
                            } else {
                                if (folder.mkdirs()) {
                                    // The list is reloaded before indexOfFile, so the new folder
                                    // is present and can be scrolled into view.
                                    fileAdapter.reload();
                                    int index = fileAdapter.indexOfFile(folder);
                                    if (index >= 0) {
                                        fileList.scrollToPosition(index);
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog ohDialog = builder.create();
            ohDialog.setTitle(R.string.title_new_folder);
            ohDialog.setIcon(R.drawable.file_menu_new_folder);
            ohDialog.show();

        }
    }

    /**
     * Copies the selected files into the shown folder through ProgressDialogActivity with
     * request_type 2. It does nothing unless the list is non-empty and the shown path is a
     * directory.
     */
    private void startCopyProgress(final ArrayList<File> files) {
        String path = pathText.getText().toString();
        File folder = new File(path);
        if (files != null && files.size() > 0 && folder.isDirectory()) {
            // Start copy operation activity
            Intent i = new Intent(FileExplorerActivity.this, ProgressDialogActivity.class);
            i.putExtra("files", files);
            i.putExtra("folder", path);
            i.putExtra("request_type", 2);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Same preconditions as startCopyProgress, but with request_type 3 to move the files.
     */
    private void startMoveProgress(final ArrayList<File> files) {
        String path = pathText.getText().toString();
        File folder = new File(path);
        if (files != null && files.size() > 0 && folder.isDirectory()) {
            // Start move operation activity
            Intent i = new Intent(FileExplorerActivity.this, ProgressDialogActivity.class);
            i.putExtra("files", files);
            i.putExtra("folder", path);
            i.putExtra("request_type", 3);
            startActivityForResult(i, 0);
        }
    }

    /**
     * State 1 swaps the file menu for the paste bar, relabels its icon and text as paste, and
     * hides the FAB. State 0 restores the menu and the FAB. Other values are only stored.
     */
    private void setMenuState(int state) {
        menuState = state;
        switch (state) {
            case 1:
                if (fileMenuLayout != null) {
                    fileMenuLayout.setVisibility(View.GONE);
                }
                if (filePasteLayout != null) {
                    filePasteLayout.setVisibility(View.VISIBLE);
                }
                ImageView icon = (ImageView) findViewById(R.id.ivIcon);
                TextView name = (TextView) findViewById(R.id.tvMenu);
                if (icon != null && name != null) {
                    icon.setImageResource(R.drawable.file_menu_paste);
                    name.setText(R.string.file_paste);
                }
                fabMenu.setVisibility(View.GONE);
                break;
            case 0:
                if (fileMenuLayout != null) {
                    fileMenuLayout.setVisibility(View.VISIBLE);
                }
                if (filePasteLayout != null) {
                    filePasteLayout.setVisibility(View.GONE);
                }
                fabMenu.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the current selection from the strip on every press, so each action works on what the
     * strip shows at that moment.
     */
    View.OnClickListener fileActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ArrayList<File> listSelectedFiles = selectFilesAdapter.getSelectedFiles();
            switch (view.getId()) {
                case R.id.fileRemove:
                    confirmRemove(listSelectedFiles);
                    break;
                case R.id.fileShare:
                    shareFiles(listSelectedFiles);
                    break;
                case R.id.fileCopy:
                    setMenuState(1);
                    // Leaves selection without animating and without clearing the strip. The
                    // chosen files stay listed while the user browses to the target, and Paste
                    // reads them from there.
                    setSelectionMode(fabMenu, false, false);
                    copyMode = true;
                    break;
                case R.id.fileMove:
                    setMenuState(1);
                    setSelectionMode(fabMenu, false, false);
                    copyMode = false;
                    break;
                case R.id.fileRename:
                    // Only the first selected file is renamed; refreshSelectionUi hides this
                    // button once two or more are selected.
                    if (listSelectedFiles.size() > 0)
                        showRenameDialog(listSelectedFiles.get(0));
                    break;
                case R.id.fileZip:
                    showZipDialog(listSelectedFiles);
                    break;
                case R.id.fileUnzip:
                    // Unzip runs in its own activity without a result, so selection is left right
                    // after it starts.
                    Intent i = new Intent(FileExplorerActivity.this, UnzipActivity.class);
                    i.putExtra("files", listSelectedFiles);
                    startActivity(i);
                    exitSelectionMode();
                    break;
                case R.id.fileCancel:
                    exitSelectionMode();
                    break;
                case R.id.fileNewFolder:
                    showNewFolderDialog(pathText.getText().toString());
                    break;
                case R.id.filePaste:
                    if (copyMode) {
                        startCopyProgress(listSelectedFiles);
                    } else {
                        startMoveProgress(listSelectedFiles);
                    }
                    break;
            }
        }
    };

    private void shareFiles(ArrayList<File> listSelectedFiles) {
        boolean success = false;

        if (listSelectedFiles != null) {
            Intent intent = new Intent();
            if (listSelectedFiles.size() == 1) {
                File file = listSelectedFiles.get(0);
                if (file.isFile()) {
                    Uri uri = Uri.fromFile(file);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    String ext = fileUtils.getExtension(file.getName());
                    // The extension comes from MediaUtils, and MimeTypeMap maps it to a type; for
                    // example "pdf" maps to application/pdf.
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    intent.setType(mimeType);
                    success = true;
                }
            } else {
                ArrayList<Uri> uriList = new ArrayList<Uri>();
                for (File file : listSelectedFiles) {
                    if (file.isFile()) {
                        Uri uri = Uri.fromFile(file);
                        uriList.add(uri);
                        success = true;
                    }
                }
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                intent.setType("application/*");
            }
            if (success) {
                String strTitle = getString(R.string.send_file);
                startActivity(Intent.createChooser(intent, strTitle));
                exitSelectionMode();
            }
        }
    }

    /**
     * The field starts with the current name and the cursor at its end. A successful rename ends
     * selection. An existing target, a false result or an exception each show a toast and keep the
     * selection.
     */
    private void showRenameDialog(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.msg_rename);

        final EditText input = new EditText(this);
        input.setText(file.getName());
        input.setSelection(file.getName().length());
        builder.setView(input);

        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Renaming "/sdcard/Docs/a.txt" to "b.txt" targets "/sdcard/Docs/b.txt";
                        // the file stays in its parent folder.
                        String name = file.getParent()+"/"+input.getText().toString();
                        File newFile = new File(name);
                        if (newFile.exists()) {
                            Toast.makeText(input.getContext(), R.string.exist_rename, Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                if (file.renameTo(newFile)) {
                                    exitSelectionMode();
                                    return;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            Toast.makeText(input.getContext(), R.string.error_rename, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitSelectionMode();
                        dialog.cancel();
                    }
                });
        AlertDialog ohDialog = builder.create();
        ohDialog.setTitle(R.string.title_rename);
        ohDialog.setIcon(R.drawable.file_menu_rename);
        ohDialog.show();
    }

    /**
     * Suggests an archive name in the shown folder: a single file's own name, or the folder's name
     * when several are selected. A taken name is replaced through uniqueFileName. The user edits
     * the base name, ".zip" is added back, and ProgressDialogActivity builds the archive with
     * request_type 4.
     */
    private void showZipDialog(final ArrayList<File> files) {
        String fileName = null;
        final String folder = pathText.getText().toString();
        if (files.size() == 1) {
            File file = files.get(0);
            if (file != null) {
                fileName = file.getName();
            }
        } else {
            if (files.size() > 1) {
                File file = new File(folder);
                fileName = file.getName();
            }
        }
        // One file "notes.txt" in "/sdcard/Docs" suggests "/sdcard/Docs/notes.txt.zip"; two files
        // suggest "/sdcard/Docs/Docs.zip".
        String zipFileName = folder + "/" + fileName;
        zipFileName += ".zip";

        File file = new File(zipFileName);
        if (file.exists()) {
            zipFileName = fileUtils.uniqueFileName(this, file, false, 1, R.string.is_zip);
        }

        // The dialog shows the result of getBaseName, and the done handler appends ".zip" to
        // whatever the user leaves there.
        String zipBaseName = fileUtils.getBaseName(zipFileName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.msg_zip_dlg);

        final EditText input = new EditText(this);
        input.setText(zipBaseName);
        input.setSelection(zipBaseName.length());
        builder.setView(input);

        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String name = folder + "/" + input.getText().toString();
                        name += ".zip";

                        File newFile = new File(name);
                        // The typed name is checked again, because the user may have changed the
                        // suggested name to one that already exists.
                        if (newFile.exists()) {
                            Toast.makeText(input.getContext(), R.string.exist_rename, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(FileExplorerActivity.this, ProgressDialogActivity.class);
                            i.putExtra("files", files);
                            i.putExtra("path", name);
                            i.putExtra("request_type", 4);
                            startActivityForResult(i, 0);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitSelectionMode();
                        dialog.cancel();
                    }
                });
        AlertDialog ohDialog = builder.create();
        ohDialog.setTitle(R.string.title_zip_dlg);
        ohDialog.setIcon(R.drawable.file_menu_zip);
        ohDialog.show();
    }

    private void setZipUnzipVisible(boolean zipVisible, boolean unzipVisible) {
        View zip = findViewById(R.id.fileZip);
        View unzip = findViewById(R.id.fileUnzip);

        if (zip != null) {
            zip.setVisibility(zipVisible ? View.VISIBLE : View.GONE);
        }
        if (unzip != null) {
            unzip.setVisibility(unzipVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * allZip stays true only when every file has an extension containing "zip", compared in lower
     * case. "a.ZIP" plus "b.zip" shows both buttons, "a.zip" alone shows only unzip, and "a.zip"
     * plus "b.txt" shows only zip. A null or empty list keeps allZip true with size 0, which shows
     * zip only.
     */
    private void updateZipUnzipVisibility(ArrayList<File> files) {
        boolean allZip = true;
        int size = 0;

        if (files != null) {
            for (File file : files) {
                String ext = fileUtils.getExtension(file.getName());
                if (!ext.isEmpty()) {
                    String extension = ext.toLowerCase();
                    // contains, not equals, so any extension with "zip" inside it counts as an
                    // archive here.
                    if (!extension.contains("zip")) {
                        allZip = false;
                        break;
                    }
                } else {
                    allZip = false;
                    break;
                }
            }
            size = files.size();
        }

        /* Zip and Unzip visibility
         * Several zips : zip-Y, unzip-Y
         * One zip      : zip-N, unzip-Y
         * Else         : zip-Y, unzip-N
         */
        if (allZip) {
            if (size > 1) {
                setZipUnzipVisible(true, true);
            } else if (size == 1) {
                setZipUnzipVisible(false, true);
            } else {
                setZipUnzipVisible(true, false);
            }
        } else {
            setZipUnzipVisible(true, false);
        }
    }

    /**
     * Ids missing from the layout are skipped, so a layout without some buttons still works.
     */
    private void bindActionButton(int resid) {
        View actionButton = findViewById(resid);
        if (actionButton != null) {
            actionButton.setOnClickListener(fileActionListener);
        }
    }

    /**
     * Binds every default-mode action to fileActionListener, then starts in state 0. fabMenu must
     * already be found, because setMenuState(0) shows it.
     */
    private void bindAllActions() {
        bindActionButton(R.id.fileRemove);
        bindActionButton(R.id.fileCopy);
        bindActionButton(R.id.fileMove);
        bindActionButton(R.id.fileRename);
        bindActionButton(R.id.fileShare);
        bindActionButton(R.id.fileZip);
        bindActionButton(R.id.fileUnzip);
        bindActionButton(R.id.fileCancel);
        bindActionButton(R.id.fileNewFolder);
        bindActionButton(R.id.filePaste);

        setMenuState(0);
    }

    /**
     * Does nothing when the strip adapter does not exist, as in modes 2 and 3. Rename shows for
     * zero or one selected file. Share hides when any selected entry is a directory. Zip and unzip
     * follow updateZipUnzipVisibility. An empty selection restores the defaults.
     */
    private void refreshSelectionUi() {
        if (selectFilesAdapter != null) {
            final ArrayList<File> listSelectedFiles = selectFilesAdapter.getSelectedFiles();
            View rename = findViewById(R.id.fileRename);
            View share = findViewById(R.id.fileShare);
            int size = listSelectedFiles.size();
            if (size > 0) {
                if (size >= 2 && renameVisible) {
                    rename.setVisibility(View.GONE);
                    renameVisible = false;
                } else if (size < 2 && !renameVisible) {
                    rename.setVisibility(View.VISIBLE);
                    renameVisible = true;
                }
                updateZipUnzipVisibility(listSelectedFiles);

                boolean hasDirectory = false;
                for (File file: listSelectedFiles) {
                    if (file.isDirectory()) {
                        hasDirectory = true;
                        break;
                    }
                }
                if (hasDirectory) {
                    share.setVisibility(View.GONE);
                } else {
                    share.setVisibility(View.VISIBLE);
                }
            } else {
                rename.setVisibility(View.VISIBLE);
                renameVisible = true;
                share.setVisibility(View.VISIBLE);

                // Show zip, hide unzip
                setZipUnzipVisible(true, false);
            }
        }
    }

    /**
     * Order matters: the strip is cleared and the list reloaded before selection is turned off, so
     * no stale marks remain. Then the file menu and FAB return and the FAB menu closes without
     * animation. Called after finished operations, dialog cancels and the cancel button.
     */
    private void exitSelectionMode() {
        selectFilesAdapter.clearSelection();
        fileAdapter.reload();
        setSelectionMode(fabMenu, false, true);
        setMenuState(0);
        fabMenu.close(false);
    }

    @Override
    public void onFolderSelected(File folder) {
        navigateTo(folder);
    }

    /**
     * OnFileSelectedListener
     */
    @Override
    public void onFileSelected(File file, boolean upDir) {
        if (file != null) {
            switch (mode) {
                case modeDefault:
                    // In default mode, a tap on a file while selecting toggles it. The ".." entry,
                    // and taps outside selection, fall through to navigate or open.
                    if (selectionMode && !upDir) {
                        selectFilesAdapter.toggleFile(file);
                        refreshSelectionUi();
                        break;
                    }
                    // fall through
                case modePick:
                    if (file.isDirectory()) {
                        navigateTo(file);
                    } else if (file.isFile()) {
                        // Open file
                        if (mode == modeDefault) {
                            // Files are opened through MediaUtils, wrapped as a MediaItem.
                            fileUtils.openFile(this, new MediaItem(file));
                        } else {
                            selectFilesAdapter.toggleFile(file);
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (file.isDirectory()) {
                        navigateTo(file);
                    }
                    break;
            }
        }
    }

    /**
     * SelectedFileAdapter.OnFileRemovedListener
     */
    @Override
    public void onFileRemoved(File file) {
        if (fileAdapter != null) {
            fileAdapter.deselectFile(file);
            refreshSelectionUi();
        }
    }

    /**
     * Handle activity result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    switch (data.getIntExtra("request_type", 0)) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            exitSelectionMode();
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Support for back button
     */
    public void onBackPressed() {
        String curPath = pathText.getText().toString();
        File[] filesDirs = android.support.v4.content.ContextCompat.getExternalFilesDirs(getApplicationContext(), "");
        boolean external_file_root = false;
        if (filesDirs != null) {
            for (File folder : filesDirs) {
                // A volume that is not mounted has a null entry.
                if (folder == null) continue;
                String path = folder.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // index > 0 requires a non-empty prefix before "/Android/data/", so a path
                // starting with it yields no root.
                if (index > 0) {
                    String external_path = path.substring(0, index);
                    if (external_path.equals(curPath)) {
                        external_file_root = true;
                        break;
                    }
                }
            }
        }
        if (external_file_root) {
            super.onBackPressed();
        } else {
            File current = new File(curPath);
            String parent = current.getParent();
            if (parent == null || parent.isEmpty()) {
                super.onBackPressed();
            } else {
                File folder = new File(parent);
                // Moves up like navigateTo, but without the same-path check and without resetting
                // the check-all button.
                fileAdapter.setDirectory(folder);
                setCurrentPath(folder.getAbsolutePath());
                int index = folderAdapter.selectFolder(folder);
                if (index > 0) {
                    folderSelectList.scrollToPosition(index);
                }
            }
        }
    }

    /**
     * Move to the given folder
     */
    private void navigateTo(File file) {
        String path = pathText.getText().toString();
        if (!path.equals(file.getAbsolutePath())) {
            fileAdapter.setDirectory(file);
            setCurrentPath(file.getAbsolutePath());
            int index = folderAdapter.selectFolder(file);
            if (index > 0) {
                folderSelectList.scrollToPosition(index);
            }

            if (fabCheckAll != null) {
                fabCheckAll.setLabelText(getString(R.string.check_all));
                fabCheckAll.setImageResource(R.drawable.fab_check);
                selectAllNext = true;
            }
        }
    }

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileExplorerActivity.this.finish();
                }
            });
        }

        // The same 2 is passed to selectNavItem in onResume.
        navigation = new DrawerController(this, toolbar, 2);

        pathText = (TextView) findViewById(R.id.tvFolderName);
        fileMenuLayout = findViewById(R.id.layoutFileMenu);
        filePasteLayout = findViewById(R.id.layoutFilePaste);

        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        setupFromMode(mode, intent);

        folderTreeIcon = (ImageView) findViewById(R.id.ivFolderTree);
        Button btnDone = (Button)findViewById(R.id.btDone);
        // Default mode uses the tree toggle and hides Done. The picker modes hide the tree icon
        // and return their result through Done.
        if (mode == modeDefault) {
            folderTreeIcon.setOnClickListener(folderTreeToggleListener);
            btnDone.setVisibility(View.GONE);
        } else {
            folderTreeIcon.setVisibility(View.GONE);
            btnDone.setOnClickListener(doneClickListener);
        }

        panelAnimator = new TimeAnimator();
        fabMenu = (FloatingActionMenu) findViewById(R.id.menu_fab);

        if (mode == modeDefault) {
            setupCheckAllFab(fabMenu);
            bindAllActions();
        } else {
            initMenuButton(fabMenu);
        }

        View folderListLayout = findViewById(R.id.layoutFolderSelect);
        if (folderListLayout != null) {
            // post delays sizing until the view is laid out, when getWindowVisibleDisplayFrame
            // gives real dimensions.
            folderListLayout.post(panelLayoutRunnable);
        }

        // Pick mode is always in selection, with no file menu or paste bar. The selection strip
        // sits at the top with no margin and is 72 units tall, scaled by density.
        if (mode == modePick) {
            // Pick mode stays in selection for its whole life; the strip moves to the top with no
            // margin and a height of 72 density units, for example 144 px at density 2.
            selectionMode = true;
            fileAdapter.setSelectionMode(true);
            fileMenuLayout.setVisibility(View.GONE);
            filePasteLayout.setVisibility(View.GONE);
            View selectFileView = findViewById(R.id.layoutSelectFile);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) selectFileView.getLayoutParams();
            params.topMargin = 0;
            params.height = (int) (MediaUtils.density * 72);
            selectFileView.setLayoutParams(params);
        }

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_wrapper);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing re-reads the shown path, then the spinner is stopped and a toast shown.
                String path = pathText.getText().toString();
                if (!path.isEmpty()) {
                    File file = new File(path);
                    fileAdapter.setDirectory(file);
                }
                swipeRefresh.setRefreshing(false);
                Toast.makeText(FileExplorerActivity.this, R.string.refresh, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (pathText != null) {
            SharedPreferences pref = MediaUtils.getPrefs(this);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("file_explorer_cur_folder", pathText.getText().toString());
            editor.apply();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pathText != null) {
            String path = pathText.getText().toString();
            if (!path.isEmpty()) {
                File file = new File(path);
                fileAdapter.setDirectory(file);
            }
        }
        navigation.selectNavItem(2);
    }

    /**
     * Makes the side panel two-thirds of the visible width and places it just off the right edge.
     * With a visible width of 1080 px, the panel is 720 px wide with a left margin of 1080. It
     * also fills displayRect for horizontalSlideListener.
     */
    Runnable panelLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            View panel = findViewById(R.id.layoutFolderSelect);
            if (panel != null) {
                displayRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panel.getLayoutParams();

                layoutParams.width = displayRect.width() - displayRect.width()/3;
                layoutParams.leftMargin = displayRect.width();
                panel.setLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Cancels any running slide, stores the panel and its layout params for the listeners, and
     * picks the listener. Vertical slides change topMargin in LinearLayout params, and horizontal
     * slides change leftMargin in FrameLayout params. A panel being shown is made visible before
     * the animator starts.
     */
    void animatePanel(View panel, boolean show, final boolean vertical) {
        if (panelAnimator.isRunning()) {
            panelAnimator.cancel();
        }

        panelView = panel;
        if (vertical) {
            topPanelParams = (LinearLayout.LayoutParams) panelView.getLayoutParams();
            panelAnimator.setTimeListener(verticalSlideListener);
        } else {
            sidePanelParams = (FrameLayout.LayoutParams) panelView.getLayoutParams();
            panelAnimator.setTimeListener(horizontalSlideListener);
        }
        panelShown = show;

        if (show) {
            if (vertical) {
                topPanelParams.topMargin = topPanelParams.height;
                panelView.setLayoutParams(topPanelParams);
            } else {
                sidePanelParams.leftMargin = sidePanelParams.width;
                panelView.setLayoutParams(sidePanelParams);
            }
            panelView.setVisibility(View.VISIBLE);
        }

        if (panelView != null) {
            panelAnimator.start();
        }
    }

    /**
     * Moves topMargin linearly over 300 ms, from -height to 0 when showing and from 0 to -height
     * when hiding. With a height of 200 at 150 ms, the fraction is 0.5 and the delta is 100, so
     * the margin is -100 in both directions.
     */
    TimeAnimator.TimeListener verticalSlideListener = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(final TimeAnimator animation, long totalTime, long deltaTime) {

            // Past 300 ms the animator is cancelled and the margin is set exactly to its end
            // value. A hidden panel is also set to GONE, so it takes no space.
            if (totalTime > 300) {
                animation.cancel();
                if (panelShown) {
                    topPanelParams.topMargin = 0;
                } else {
                    topPanelParams.topMargin = -topPanelParams.height;
                    panelView.setVisibility(View.GONE);
                }
                panelView.setLayoutParams(topPanelParams);
            } else {
                float fraction = totalTime/300f;
                float delta = fraction * topPanelParams.height;
                if (panelShown) {
                    topPanelParams.topMargin = (int) (delta - topPanelParams.height);
                } else {
                    topPanelParams.topMargin = (int) (0 - delta);
                }
                panelView.setLayoutParams(topPanelParams);
            }
        }
    };

    /**
     * With visible width W, the left margin moves from W to W - width when showing and back when
     * hiding, over 300 ms. With W=1080 and width 720 at 150 ms, the delta is 360, giving 720
     * either way; a fully shown panel ends at 360.
     */
    TimeAnimator.TimeListener horizontalSlideListener = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(final TimeAnimator animation, long totalTime, long deltaTime) {

            if (totalTime > 300) {
                animation.cancel();
                if (panelShown) {
                    // The end positions use displayRect, so this listener relies on
                    // panelLayoutRunnable having run before the panel first slides.
                    sidePanelParams.leftMargin = displayRect.width() - sidePanelParams.width;
                } else {
                    sidePanelParams.leftMargin = displayRect.width();
                    panelView.setVisibility(View.GONE);
                }
                panelView.setLayoutParams(sidePanelParams);
            } else {
                float fraction = totalTime/300f;
                float delta = fraction * sidePanelParams.width;
                if (panelShown) {
                    sidePanelParams.leftMargin = (int) (displayRect.width() - delta);
                } else {
                    sidePanelParams.leftMargin = (int) (displayRect.width() - sidePanelParams.width + delta);
                }
                panelView.setLayoutParams(sidePanelParams);
            }
        }
    };
}
