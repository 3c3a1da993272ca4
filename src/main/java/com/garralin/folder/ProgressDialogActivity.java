/*
 * Runs one of five file operations (delete, copy, move, zip or unzip) on a list of files, and
 * shows progress in its own layout. The operation is chosen by the "request_type" intent extra, 1
 * to 5, and the files arrive as a serializable extra. onCreate reads the extras and calls a start
 * method, which sets the icon and title, launches an AsyncTask on the thread pool executor and
 * replaces the cancel button's listener. The worker walks the files and calls updateProgress for
 * each item; updateProgress changes the shared counters and posts view updates through the
 * main-thread Handler. Each task sets the activity result with its request type and finishes,
 * whether it completes or is cancelled. During unzip, a worker that meets an existing file waits
 * on lock until the OverwriteDialog records a choice and notifies.
 */
package com.garralin.folder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.MediaItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ProgressDialogActivity extends Activity {

    /**
     * Holds the items the user chose. For delete, FileTask.onPreExecute swaps in the list built by
     * listFilesRecursive before the worker starts.
     */
    private ArrayList<File> files;
    /**
     * Operation code read from the intent: 1 delete, 2 copy, 3 move, 4 zip, 5 unzip. It picks the
     * start method in onCreate and the verb used in progress messages.
     */
    private int requestType;
    private ProgressBar progressBar;
    private TextView messageView;
    private TextView percentView;
    private TextView countView;

    /**
     * Percentage from 0 to 100. The worker writes it in updateProgress and the Runnable that
     * updateProgress posts reads it; each task's onPreExecute sets the bar's max to 100 to match.
     */
    private int progress = 0;
    /**
     * doneCount counts the items reported so far and totalCount is the item count worked out in
     * onPreExecute. Both are reset there, on the main thread, before the worker runs.
     */
    private int doneCount = 0;
    private int totalCount = 0;

    /**
     * Created during field initialisation on the main thread, so the Runnables posted to it run on
     * the UI thread, where views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Written by the worker and read by the posted Runnable. A later updateProgress call can
     * overwrite it before an earlier post runs, so the view shows the latest text.
     */
    private String currentMessage;

    /**
     * Set by the cancel buttons on the main thread and polled by processFiles and the recursive
     * walks between items. A file already being copied or moved therefore completes before the
     * walk stops.
     */
    private boolean cancelled = false;

    /**
     * Created on the first name conflict and kept for later ones, so its apply-all switch and last
     * result carry over from one entry to the next.
     */
    private OverwriteDialog overwriteDialog = null;
    /**
     * Current extraction target, shared between extractEntry on the worker and the Runnables it
     * posts to show the path in the dialog.
     */
    private File targetFile = null;
    /**
     * Monitor that the worker waits on while the overwrite dialog is open; OverwriteDialog.onClick
     * notifies on it.
     */
    private final Object lock = new Object();

    private MediaUtils fileHelper = new MediaUtils();

    /**
     * Starts deletion through a FileTask with a null folder, since deleting needs no destination.
     */
    private void startDelete() {
        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.file_menu_delete);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.title_delete);
        ((TextView) findViewById(R.id.tvMsg)).setText(R.string.msg_delete);

        final FileTask task = new FileTask(null, 1);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ((Button)findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag stops processFiles at its next item. cancel(true) also interrupts the
                // worker and routes completion to onCancelled, which returns RESULT_CANCELED.
                cancelled = true;
                task.cancel(true);
                Toast.makeText(ProgressDialogActivity.this, R.string.cancel_file_delete, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the message from the file name and the verb for requestType, counts one item and
     * derives the percentage. Example: with totalCount 8, the third call makes doneCount 3, and
     * 3/8*100 = 37.5, which the cast truncates to 37.
     */
    private void updateProgress(File file) {
        switch (requestType) {
            case 1:
                currentMessage = file.getName() + " " + getString(R.string.file_delete);
                break;
            case 2:
                currentMessage = file.getName() + " " + getString(R.string.file_copy);
                break;
            case 3:
                currentMessage = file.getName() + " " + getString(R.string.file_move);
                break;
            case 4:
                currentMessage = file.getName() + " " + getString(R.string.file_zip);
                break;
            case 5:
                currentMessage = file.getName() + " " + getString(R.string.file_unzip);
                break;
            default:
                currentMessage = "";
                break;
        }
        // Runs on the worker thread, so only the counters change here; views change only inside
        // the posted Runnable.
        doneCount++;
        // Float division keeps the fraction before scaling; integer division would give 3/8 = 0
        // and leave the bar at zero until the last item.
        progress = (int)((float)(doneCount) / (float)(totalCount) * 100);
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
                messageView.setText(currentMessage);
                percentView.setText(progress + "%");
                countView.setText(doneCount + "/" + totalCount);
            }
        });
    }

    /**
     * Copies a file, or a folder tree, into targetFolder, reporting each folder and file to
     * updateProgress. The trailing slashes in the guard keep sibling names apart. Example: folder
     * /a/b with target /a/b/c gives "/a/b/c/", which starts with "/a/b/", so the method returns.
     * Target /a/bc gives "/a/bc/", which does not, so the copy goes ahead.
     */
    private void copyRecursively(final File folder, String targetFolder) {
        if (cancelled) return;
        // A folder is not copied into itself or one of its own subfolders, where the walk would
        // meet the new folder again and again.
        if ((targetFolder + "/").startsWith(folder.getAbsolutePath() + "/")) return;

        File targetFile;
        String targetPath;
        if (folder.isDirectory()) {
            targetFile = new File(targetFolder + "/" + folder.getName());
            // When the name is taken, children go under the path returned by uniqueFileName, so
            // the existing folder's contents are not mixed with the copy.
            if (targetFile.exists()) {
                targetPath = fileHelper.uniqueFileName(this, targetFile, true, 1, R.string.is_copied);
                targetFile = new File(targetPath);
            } else {
                targetPath = targetFile.getAbsolutePath();
            }
            // A folder counts as one progress item, reported before its children.
            updateProgress(folder);
            targetFile.mkdirs();

            // listFiles returns null when the directory cannot be read; the null check then skips
            // its children but still leaves the new empty folder.
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Checked before each child, so a cancel stops this folder's loop, and each
                    // enclosing level stops at its own next check.
                    if (cancelled) return;
                    if (child.isDirectory()) {
                        copyRecursively(child, targetPath);
                    }
                    else if (child.isFile()) {
                        updateProgress(child);
                        fileHelper.copyFileToDir(this, child, targetPath);
                    }
                }
            }
        } else if (folder.isFile()) {
            updateProgress(folder);
            // A plain file given at the top level goes straight into targetFolder with no
            // subfolder.
            fileHelper.copyFileToDir(this, folder, targetFolder);
        }
    }

    /**
     * Starts copying into targetPath; type 2 selects the copy branches in processFiles.
     */
    private void startCopy(String targetPath) {
        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.file_menu_copy);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.title_copy);
        ((TextView) findViewById(R.id.tvMsg)).setText(R.string.msg_copy);
        final FileTask task = new FileTask(targetPath, 2);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ((Button)findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                task.cancel(true);
                Toast.makeText(ProgressDialogActivity.this, R.string.cancel_file_copy, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts extracting into targetFolder. UnzipTask polls isCancelled() rather than the cancelled
     * flag, so task.cancel is what stops it between entries.
     */
    private void startUnzip(String targetFolder, final String encoding, final boolean makeFolder) {
        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.file_menu_unzip);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.title_unzip);
        ((TextView) findViewById(R.id.tvMsg)).setText(R.string.msg_unzip);
        final UnzipTask task = new UnzipTask(targetFolder, encoding, makeFolder);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ((Button)findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.cancel(true);
                Toast.makeText(ProgressDialogActivity.this, R.string.cancel_unzip, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes one archive entry under targetFolder on the worker thread. It rejects any entry whose
     * resolved path lies outside the folder. If the target exists, it blocks while the overwrite
     * dialog asks what to do; it then writes the file or creates the directory.
     */
    private void extractEntry(ZipArchiveEntry zipEntry, InputStream input, File targetFolder) throws IOException {
        // A 32 KiB copy buffer is allocated for each entry.
        final byte[] buf = new byte[32 * 1024];
        String name = zipEntry.getName();
        // Stored in the field, not a local, so the posted Runnables read the same target.
        targetFile = new File(targetFolder, name);

        // Canonical paths resolve ".." segments and links. Example: base /sd/out with entry "../x"
        // gives /sd/x, which neither equals /sd/out nor starts with "/sd/out/", so the entry is
        // refused. /sd/outer/x also fails, because the prefix carries the separator.
        String basePath = targetFolder.getCanonicalPath();
        String entryPath = targetFile.getCanonicalPath();
        // A base that already ends with the separator, such as the filesystem root, is not given a
        // second one.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
            // The IOException propagates to unzipAll, which closes the archive and returns false.
            throw new IOException("Zip entry is outside of the target folder: " + name);
        }

        // -1 means no choice was made; the dialog sets 0 skip, 1 rename or 2 overwrite.
        int overwriteChoice = -1;
        boolean exists = false;
        // The worker holds lock from the post until wait releases it. onClick's synchronized block
        // therefore cannot notify before the worker is waiting, so the wake-up is not lost.
        synchronized (lock) {
            try {
                if (targetFile.exists()) {
                    exists = true;
                    // Wait until the user picks an action in the overwrite dialog
                    if (overwriteDialog == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                overwriteDialog = new OverwriteDialog(ProgressDialogActivity.this, targetFile.getAbsolutePath());
                                overwriteDialog.show();
                            }
                        });
                        // Releases lock and blocks until OverwriteDialog.onClick notifies.
                        lock.wait();
                    } else if (!overwriteDialog.isApplyAll()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is built once, so the file it asks about is set
                                // on each show.
                                ((TextView) overwriteDialog.findViewById(R.id.tvName)).setText(targetFile.getAbsolutePath());
                                overwriteDialog.show();
                            }
                        });
                        lock.wait();
                    }
                    // Read after the wait returns. When apply-all skipped the wait, this is the
                    // stored earlier choice.
                    overwriteChoice = overwriteDialog.getResult();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                exists = false;
            }
        }

        // SKIP leaves the existing file untouched
        if (!exists || overwriteChoice != 0) {
            // Rename applies only when the existing target is not a directory. An existing
            // directory keeps its path and is merged into.
            if (!targetFile.isDirectory() && overwriteChoice == 1) { // RENAME
                String uniqueName = fileHelper.uniqueFileName(this, targetFile, false, 1, R.string.is_copied);
                targetFile = new File(uniqueName);
            }

            // Both the target and the entry must be non-directories to write bytes; otherwise the
            // else branch just ensures the directory exists.
            if (!targetFile.isDirectory() && !zipEntry.isDirectory()) {
                updateProgress(targetFile);
                File parentFile = targetFile.getParentFile();
                // Entries can arrive before any entry for their folder, so missing parents are
                // created here.
                if(!parentFile.exists()){
                    parentFile.mkdirs();
                }
                targetFile.createNewFile();

                final BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile));
                int n = 0;
                try {
                    // read returns -1 at the end of this entry's data. An overwrite replaces the
                    // old contents, because FileOutputStream truncates the file.
                    while ((n = input.read(buf)) >= 0) {
                        output.write(buf, 0, n);
                    }
                } finally {
                    // Closing in finally releases the file even when a read or write throws; the
                    // exception still reaches unzipAll.
                    output.close();
                }
            } else {
                // Directory entries are counted in totalCount, so they are reported here too.
                updateProgress(targetFile);
                if (!targetFile.exists()) {
                    targetFile.mkdirs();
                }
            }
        }
    }

    /**
     * Adds one file as an entry named by its path relative to basePath, with '/' separators.
     * Example: basePath /sd and file /sd/docs/a.txt give "/docs/a.txt", which becomes "docs/a.txt"
     * once the leading slash is dropped.
     */
    private void addToZip(final ZipArchiveOutputStream zip, byte[] buf,
                            File fileToZip, String basePath) throws IOException {
        String entryName = fileToZip.getAbsolutePath().substring(basePath.length()).replace(File.separatorChar, '/');
        if (entryName.startsWith("/")) {
            entryName = entryName.substring(1);
        }
        // A trailing '/' is the zip convention that marks a directory entry.
        if (fileToZip.isDirectory() && !entryName.endsWith("/")) {
            entryName += "/";
        }
        final ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
        zip.putArchiveEntry(entry);

        final FileInputStream input = new FileInputStream(fileToZip);
        int n = 0;
        // When cancelled mid-file, the loop stops and the entry is closed holding only the bytes
        // written so far.
        while ((n = input.read(buf, 0, buf.length)) >= 0) {
            zip.write(buf, 0, n);
            if(cancelled) {
                break;
            }
        }
        input.close();
        // Completes the current entry; it must come before the next putArchiveEntry.
        zip.closeArchiveEntry();
    }

    /**
     * Same walk and guard as copyRecursively, but each file goes through moveFile. Each source
     * folder is deleted after its children have been handled.
     */
    private void moveRecursively(final File folder, String targetFolder) {
        if (cancelled) return;
        // A folder is not moved into itself or one of its own subfolders, where the walk would
        // meet the new folder again and again.
        if ((targetFolder + "/").startsWith(folder.getAbsolutePath() + "/")) return;

        File targetFile;
        String targetPath;
        if (folder.isDirectory()) {
            targetFile = new File(targetFolder + "/" + folder.getName());
            if (targetFile.exists()) {
                // A clash is resolved as in copying, with the is_moved label passed to
                // uniqueFileName.
                targetPath = fileHelper.uniqueFileName(this, targetFile, true, 1, R.string.is_moved);
                targetFile = new File(targetPath);
            } else {
                targetPath = targetFile.getAbsolutePath();
            }
            updateProgress(folder);
            targetFile.mkdirs();

            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (cancelled) return;
                    if (child.isDirectory()) {
                        moveRecursively(child, targetPath);
                    }
                    else if (child.isFile()) {
                        updateProgress(child);
                        fileHelper.moveFile(this, child, targetPath, null);
                    }
                }
            }
            // File.delete removes a directory only when it is empty, so a folder whose children
            // did not all leave stays in place.
            folder.delete();
        } else if (folder.isFile()) {
            updateProgress(folder);
            fileHelper.moveFile(this, folder, targetFolder, null);
        }
    }

    /**
     * Starts moving into targetPath; type 3 selects the move branches in processFiles.
     */
    private void startMove(String targetPath) {
        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.file_menu_move);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.title_move);
        ((TextView) findViewById(R.id.tvMsg)).setText(R.string.msg_move);
        final FileTask task = new FileTask(targetPath, 3);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ((Button)findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                task.cancel(true);
                Toast.makeText(ProgressDialogActivity.this, R.string.cancel_file_move, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Walks folders and adds each plain file through addToZip. Folders themselves are never passed
     * to addToZip, so they get no entries of their own.
     */
    private void zipRecursively(ZipArchiveOutputStream zipOut, byte buf[], File fileToZip, String basePath) throws IOException {
        if (cancelled) return;

        if (fileToZip.isDirectory()) {
            File[] children = fileToZip.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (cancelled) return;
                    if (child.isDirectory()) {
                        zipRecursively(zipOut, buf, child, basePath);
                    }
                    else if (child.isFile()) {
                        addToZip(zipOut, buf, child, basePath);
                        updateProgress(child);
                    }
                }
            }
        } else if (fileToZip.isFile()) {
            updateProgress(fileToZip);
            addToZip(zipOut, buf, fileToZip, basePath);
        }
    }

    /**
     * Starts writing one archive at zipPath from all selected items.
     */
    private void startZip(String zipPath) {
        ((ImageView) findViewById(R.id.ivIcon)).setImageResource(R.drawable.file_menu_zip);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.title_zip);
        ((TextView) findViewById(R.id.tvMsg)).setText(R.string.msg_zip);
        final ZipTask task = new ZipTask(zipPath);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ((Button)findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                task.cancel(true);
                Toast.makeText(ProgressDialogActivity.this, R.string.cancel_zip, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_dialog);
        Intent intent = getIntent();
        // The cast relies on the extra having been stored as an ArrayList of File; File is
        // Serializable.
        files = (ArrayList<File>) intent.getSerializableExtra("files");
        requestType = intent.getIntExtra("request_type", 0);

        // A missing or empty list, or a request type below 1, ends the activity at once without
        // starting a task.
        if (files == null || files.size() <= 0 || requestType <= 0) {
            finish();
            return;
        }

        // 초기화
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Each task's onPreExecute later resets the max to 100 to match the percentage that
        // updateProgress computes.
        progressBar.setMax(files.size()); // 전체 파일 갯수로 변경
        messageView = (TextView) findViewById(R.id.tvMsg);
        percentView = (TextView) findViewById(R.id.tvPer);
        countView = (TextView) findViewById(R.id.tvCount);

        ((Button)findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
            // This listener only sets the flag. Every start method below replaces it with one that
            // also cancels its task.
            @Override
            public void onClick(View v) {
                cancelled = true;
            }
        });

        // 삭제, 복사, 이동, 압축, 풀기 등의 파일 조작을 수행한다.
        switch (requestType) {
            // A type above 5 passes the check above but starts nothing, so the activity stays open
            // with no task.
            case 1:
                startDelete();
                break;
            case 2:
                startCopy(intent.getStringExtra("folder"));
                break;
            case 3:
                startMove(intent.getStringExtra("folder"));
                break;
            case 4:
                startZip(intent.getStringExtra("path"));
                break;
            case 5:
                // make_folder defaults to true when the extra is absent.
                startUnzip(intent.getStringExtra("path"),
                        intent.getStringExtra("charset"),
                        intent.getBooleanExtra("make_folder", true));
                break;
            default: break;
        }
    }

    /**
     * Extracts every archive in files into targetFolder, decoding entry names with the given
     * charset. onPreExecute counts all entries on the main thread so the percentage has a total.
     */
    class UnzipTask extends AsyncTask<Void, Void, Boolean> {
        String targetFolder;
        String charset;
        boolean makeFolder;
        UnzipTask(String targetFolder, String encoding, boolean makeFolder) {
            this.targetFolder = targetFolder;
            this.charset = encoding;
            this.makeFolder = makeFolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            doneCount = 0;
            totalCount = 0;
            progressBar.setMax(100);

            // An archive that fails to open adds nothing to totalCount here and fails again in
            // unzipAll.
            for (final File zip : files) {
                try {
                    ZipFile zipFile = new ZipFile(zip, charset);
                    Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
                    int count = 0;
                    while (entries.hasMoreElements()) {
                        count++;
                        entries.nextElement();
                    }
                    zipFile.close();
                    // Added only after the whole enumeration succeeds, so a partly read archive
                    // contributes nothing.
                    totalCount += count;
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return unzipAll(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishUnzip(result);
        }

        /**
         * Runs instead of onPostExecute after cancel. It returns RESULT_CANCELED with request_type
         * 5, so the caller can tell which operation stopped.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Intent intent = getIntent();
            intent.putExtra("request_type", 5);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        protected Boolean unzipAll(Void... params) {
            for (final File zip : files) {
                // Without makeFolder every archive extracts into the same folder, so equal entry
                // names meet and go through the overwrite dialog.
                File unzipFolder = new File(targetFolder);
                // With makeFolder, each archive extracts into its own folder named after the
                // archive's base name inside targetFolder.
                if (makeFolder) {
                    String baseName = fileHelper.getBaseName(zip.getAbsolutePath());
                    unzipFolder = new File(targetFolder + "/" + baseName);
                    unzipFolder.mkdirs();
                }
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(zip, charset);
                    Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
                    while (entries.hasMoreElements()) {
                        // Checked once per entry; the archive is closed before returning.
                        if (isCancelled()) {
                            zipFile.close();
                            return false;
                        }
                        ZipArchiveEntry zipEntry = entries.nextElement();
                        InputStream in = zipFile.getInputStream(zipEntry);
                        extractEntry(zipEntry, in, unzipFolder);
                    }
                    zipFile.close();
                }catch (final IOException ex) {
                    ex.printStackTrace();
                    // closeQuietly accepts the null left when the ZipFile constructor itself
                    // threw.
                    ZipFile.closeQuietly(zipFile);
                    // One failing archive ends the whole run; any archives after it in files are
                    // not extracted.
                    return false;
                }
            }
            return true;
        }

        /**
         * Reached from onPostExecute; it sets RESULT_OK with request_type 5 and finishes when the
         * task was not cancelled.
         */
        protected void finishUnzip(Boolean result) {
            super.onPostExecute(result);
            if(!isCancelled()){
                Intent intent = getIntent();
                intent.putExtra("request_type", 5);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Writes one archive at zipPath holding every file under the selected items. Entry names are
     * taken relative to the archive's parent folder.
     */
    class ZipTask extends AsyncTask<Void, Void, Boolean> {
        String zipPath;
        File zipFile = null;
        ZipTask(String zipPath) {
            this.zipPath = zipPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This local list shadows the field; it is used only to count items and is then
            // cleared.
            ArrayList<File> files = new ArrayList<>();
            for (final File file : ProgressDialogActivity.this.files) {
                fileHelper.listFilesRecursive(file, files);
            }
            doneCount = 0;
            // totalCount is the size of the list filled by listFilesRecursive, which sets how far
            // the percentage can climb.
            totalCount = files.size();
            progressBar.setMax(100);
            files.clear();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return zipAll(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishZip(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Intent intent = getIntent();
            intent.putExtra("request_type", 4);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        protected Boolean zipAll(Void... params) {
            try {
                // FileOutputStream creates the archive at zipPath, or truncates one already there.
                ZipArchiveOutputStream outputStream = new ZipArchiveOutputStream(new FileOutputStream(zipPath));
                // Entry names are encoded with the platform default charset, which on Android is
                // UTF-8.
                outputStream.setEncoding(Charset.defaultCharset().name());
                byte[] buf = new byte[8192];

                zipFile = new File(zipPath);
                for (final File file : ProgressDialogActivity.this.files) {
                    if (cancelled) break;
                    // With the archive's parent as basePath, names are relative to that folder.
                    // Example: archive /sd/out.zip and file /sd/docs/a.txt give the entry
                    // "docs/a.txt".
                    zipRecursively(outputStream, buf, file, zipFile.getParent());
                }
                // Closing writes the archive's central directory, which zip readers need to list
                // the entries.
                outputStream.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Reached from onPostExecute; it sets RESULT_OK with request_type 4 and finishes when the
         * task was not cancelled.
         */
        protected void finishZip(Boolean result) {
            super.onPostExecute(result);
            if(!isCancelled()){
                Intent intent = getIntent();
                intent.putExtra("request_type", 4);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Runs delete (type 1), copy (2) or move (3) over files toward folder, which is null for
     * delete.
     */
    class FileTask extends AsyncTask<Void, Void, Boolean> {
        String folder;
        int type = 0;
        FileTask(String folder, int type) {
            this.folder = folder;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // For delete, the list filled by listFilesRecursive replaces files, so each listed
            // path is deleted and reported one by one. For copy and move it is only counted,
            // because the recursive walks expand folders themselves.
            ArrayList<File> files = new ArrayList<>();
            for (final File file : ProgressDialogActivity.this.files) {
                fileHelper.listFilesRecursive(file, files);
            }
            doneCount = 0;
            totalCount = files.size();
            progressBar.setMax(100);
            if(type == 1) {
                ProgressDialogActivity.this.files = files;
            }else {
                files.clear();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return processFiles(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishTask(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Intent intent = getIntent();
            // Returns the task's own type as request_type, so the caller can tell which of the
            // three operations was cancelled.
            intent.putExtra("request_type", type);
            setResult(RESULT_CANCELED, intent);
            finish();
        }

        protected Boolean processFiles(Void... params) {
            for (final File file : ProgressDialogActivity.this.files) {
                if (cancelled) break;
                // Null entries and paths that no longer exist are passed over without counting
                // toward progress.
                if (file == null || !file.exists()) continue;

                if (type == 1) {
                    // The media type comes from the path and the file and is passed to deleteFile;
                    // only a delete that returns true is counted.
                    int mediaType = MediaItem.detectType(file.getAbsolutePath(), file);
                    if (fileHelper.deleteFile(ProgressDialogActivity.this, mediaType, file)) {
                        updateProgress(file);
                    }
                } else {
                    // Folders go through the recursive walks, which report their own items. Plain
                    // files are reported here before they are copied or moved.
                    if (file.isDirectory()) {
                        switch (type) {
                            case 2:
                                copyRecursively(file, folder);
                                break;
                            case 3:
                                moveRecursively(file, folder);
                                break;
                        }
                    } else if (file.isFile()) {
                        updateProgress(file);
                        switch (type) {
                            case 2:
                                fileHelper.copyFileToDir(ProgressDialogActivity.this, file, folder);
                                break;
                            case 3:
                                fileHelper.moveFile(ProgressDialogActivity.this, file, folder, null);
                                break;
                        }
                    }
                }
            }
            // Individual copy, move or delete failures do not change this value.
            return true;
        }

        /**
         * Reached from onPostExecute; it sets RESULT_OK with the task's type and finishes when the
         * task was not cancelled.
         */
        protected void finishTask(Boolean result) {
            super.onPostExecute(result);
            if(!isCancelled()){
                Intent intent = getIntent();
                intent.putExtra("request_type", type);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Asks whether to skip, rename or overwrite an existing extraction target. The worker reads
     * its result and apply-all flag after onClick notifies lock.
     */
    public class OverwriteDialog extends Dialog implements View.OnClickListener {

        // -1: none, 0: skip, 1: rename, 2: overwrite
        private int result = -1;
        private String name = null;
        private boolean applyAll = false;

        OverwriteDialog(Context context, String name) {
            super(context);
            // Back presses cannot dismiss it, so the waiting worker is released only through a
            // button in onClick.
            setCancelable(false);
            this.name = name;
        }

        /**
         * Stays on across later shows, because the same dialog object is reused.
         */
        boolean isApplyAll() {
            return applyAll;
        }

        int getResult() {
            return result;
        }

        /**
         * Runs on the main thread: it records the choice, wakes the worker and closes the dialog.
         * The result is set before notify, so the worker reads the new value.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tvOverwrite:
                    result = 2;
                    break;
                case R.id.tvRename:
                    result = 1;
                    break;
                case R.id.tvSkip:
                    result = 0;
                    break;
            }

            // Entering the monitor succeeds once the worker's wait has released it.
            synchronized (lock) {
                lock.notify();
            }
            dismiss();
        }

        /**
         * Runs on the first show only; later shows get the path from the Runnable in extractEntry.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_file_overwrite);

            final TextView tvName = (TextView) findViewById(R.id.tvName);
            if (name != null) {
                tvName.setText(name);
            } else {
                tvName.setText("");
            }

            final Switch stApplyAll = (Switch) findViewById(R.id.stApplyAll);
            stApplyAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    applyAll = checked;
                }
            });
            // The switch starts unchecked when the dialog is built, so apply-all starts off.
            stApplyAll.setChecked(false);

            final TextView tvSkip = (TextView) findViewById(R.id.tvSkip);
            tvSkip.setOnClickListener(this);

            final TextView tvOverwrite = (TextView) findViewById(R.id.tvOverwrite);
            tvOverwrite.setOnClickListener(this);

            final TextView tvRename = (TextView) findViewById(R.id.tvRename);
            tvRename.setOnClickListener(this);
        }
    }
}
