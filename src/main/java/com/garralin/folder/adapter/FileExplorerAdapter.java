/*
 * Lists one directory of the device's storage as rows. When the directory is not the storage root,
 * a parent-folder row comes first, followed by subfolders and then files, each group sorted by
 * name. setDirectory rebuilds the files list and a parallel selectedFlags array, while
 * selectedFiles keeps the chosen files across directory changes so their checks come back when the
 * user returns. The owner calls handleItemClick with a row position; it toggles selection in
 * selection mode and then tells the listener, passing whether the parent row was clicked.
 * selectAll, deselectFile and reload keep selectedFiles and selectedFlags in step.
 */
package com.garralin.folder.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.folder.R;
import com.garralin.folder.Utils.ImageLoadTask;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.MediaItem;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 파일 탐색기 아답터
 */
public class FileExplorerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Navigation boundary: setDirectory adds no parent row when the current directory equals this
     * one.
     */
    private File rootDir = Environment.getExternalStorageDirectory();

    private Context context;
    private File currentDir;    // 현재 위치
    /**
     * Public and shared with callers; it survives setDirectory, unlike selectedFlags, which is
     * rebuilt for each directory.
     */
    public ArrayList<File> selectedFiles = new ArrayList<>();
    private ArrayList<File> files = new ArrayList<>();
    private OnFileSelectedListener listener = null;
    private MediaUtils formatter = new MediaUtils();
    private boolean selectionMode;
    private boolean foldersSelectable;
    /**
     * Holds one flag per entry of files at the same index, or null when files is empty; index 0 is
     * the parent row whenever parentDir is set.
     */
    private boolean[] selectedFlags = null;
    /**
     * The parent of currentDir, or null at rootDir; rows are matched against it by equals or
     * compareTo to detect the ".." row.
     */
    private File parentDir;

    private class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView checkBox;
        TextView nameView;
        TextView countView;
        TextView dateView;
        File file;
        ImageLoadTask thumbnailTask;

        FileViewHolder(View itemView) {
            super(itemView);

            thumbnailTask = null;
            thumbnail = (ImageView) itemView.findViewById(R.id.ivItem);
            checkBox = (ImageView) itemView.findViewById(R.id.ivCheck);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            countView = (TextView) itemView.findViewById(R.id.tvCount);
            dateView = (TextView) itemView.findViewById(R.id.tvDate);
            file = null;
        }
    }

    /**
     * 파일 선택 체크
     *
     */
    public interface OnFileSelectedListener {
        void onFileSelected(File file, boolean upDir);
    }


    public FileExplorerAdapter(Context ctx, File workDir, OnFileSelectedListener listener, boolean foldersSelectable) {
        super();

        this.listener = listener;
        this.foldersSelectable = foldersSelectable;
        this.context = ctx;

        setDirectory(workDir);
    }

    public void handleItemClick(View v, int position) {
        File file = null;
        // A position past the end yields null, and the click is ignored.
        if (position < files.size()) {
            file = files.get(position);
        }
        if (file != null) {

            // 상위폴더 체크
            boolean upDir = false;
            if (parentDir != null) {
                upDir = parentDir.equals(file);
            }

            // 선택된 파일 리스트에 추가/삭제 처리
            if (selectionMode && !upDir) {
                // Files are always toggled, but folders only when foldersSelectable is false; with
                // foldersSelectable true, a folder click only reaches the listener.
                if (!file.isDirectory() || !foldersSelectable) {
                    if (selectedFlags[position]) {
                        selectedFlags[position] = false;
                        selectedFiles.remove(file);
                    }
                    else {
                        selectedFlags[position] = true;
                        selectedFiles.add(file);
                    }

                    notifyItemChanged(position);
                }
            }

            // Every valid click reaches the listener, whether or not selection mode is on,
            // including the parent row, for which upDir is true.
            if (listener != null) {
                listener.onFileSelected(file, upDir);
            }
        }
    }

    public int indexOfFile(File file) {
        int index = -1;
        // Returns -1 for null, for a file that no longer exists on disk, and for a file that is
        // not listed.
        if (file != null && file.exists())
            index = files.indexOf(file);

        return index;
    }

    public void setSelectionMode(boolean selection) {
        selectionMode = selection;

        notifyDataSetChanged();
    }


    /**
     * 모든 파일을 선택하거나 해제해 주는 함수
     * @param selected 모두 선택할 것인지 해제할 것인지의 여부
     * @return 선택된 파일 목록을 넘겨준다.
     */
    public ArrayList<File> selectAll(boolean selected) {
        // 상위 폴더를 제외한 나머지 파일을 선택된 리스트에 추가시킨다.
        ArrayList<File> items = new ArrayList<>();
        // Works on a copy so that dropping the parent row does not change files itself.
        items.addAll(files);
        if (parentDir != null && items.size() > 0 && items.get(0).equals(parentDir))
            items.remove(0);

        // Selections made in other directories are dropped too, because selectedFiles is refilled
        // from this directory only.
        selectedFiles.clear();

        // 상위 폴더 항목이 있을 때만 첫 번째 항목을 건너뛴다.
        int first = (parentDir != null) ? 1 : 0;
        // Example: with a parent row and four entries, flags 1 to 4 become true and those four
        // entries, folders included regardless of foldersSelectable, go into selectedFiles; flag 0
        // keeps its value.
        if (selected) {
            selectedFiles.addAll(items);
            if (selectedFlags != null && selectedFlags.length > 0) {
                for (int i = first; i < selectedFlags.length; i++) {
                    selectedFlags[i] = true;
                }
            }
        }
        else {
            if (selectedFlags != null && selectedFlags.length > 0) {
                for (int i = first; i < selectedFlags.length; i++) {
                    selectedFlags[i] = false;
                }
            }
        }
        notifyDataSetChanged();

        // Returns the directory's entries without the parent row, whether selecting or clearing,
        // so the caller gets the affected files rather than the new selection.
        return items;
    }

    /**
     * 파일을 리로드 한다.
     */
    public void reload() {
        // Clearing first means every rebuilt flag starts out false.
        selectedFiles.clear();
        setDirectory(currentDir);
    }

    /**
     * 지정된 파일을 선택 해제한다.
     * @param file 선택 해제할 파일.
     */
    public void deselectFile(File file) {
        // Does nothing for a file that is not selected; its row is redrawn only if the file is
        // listed in the current directory.
        if (selectedFiles.contains(file)) {
            selectedFiles.remove(file);
            if (files.contains(file)) {
                int index = files.indexOf(file);
                if (index >= 0 && index < selectedFlags.length) {
                    selectedFlags[index] = false;
                    notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * 디렉토리를 설정한다.
     * @param directory 설정할 디렉토리.
     */
    public void setDirectory(File directory) {
        // A null path or a non-directory empties files and clears currentDir and the flags.
        if (directory != null && directory.isDirectory()) {
            currentDir = directory;

            File[] subFiles = currentDir.listFiles();
            files.clear();

            // 상위 폴더 아아템 추가
            String parentPath = null;
            // File.compareTo compares path strings, so the same root spelled differently counts as
            // a non-root directory.
            if (currentDir.compareTo(rootDir) != 0) {
                parentPath = currentDir.getAbsolutePath();
                // The parent is the absolute path cut at its last "/": "/storage/emulated/0/Music"
                // gives "/storage/emulated/0".
                int lastIndex = parentPath.lastIndexOf("/");
                parentPath = parentPath.substring(0, lastIndex);
                parentDir = new File(parentPath);
                files.add(parentDir);
            }
            else {
                parentDir = null;
            }

            // 서브 폴더와 파일 목록을 작성한다.
            if (subFiles != null) {
                ArrayList<File> directories = new ArrayList<>();
                ArrayList<File> filesList = new ArrayList<>();
                for (File file : subFiles) {
                    // Entries for which both isDirectory and isFile are false are left out.
                    if (file.isDirectory())
                        directories.add(file);
                    else if (file.isFile())
                        filesList.add(file);
                }
                // The comparator uses String.compareTo on names, which is case sensitive: "Zeta"
                // sorts before "alpha".
                Collections.sort(directories, FILE_NAME_COMPARATOR);
                Collections.sort(filesList, FILE_NAME_COMPARATOR);

                // 정렬 후 전체 파일 목록에 추가.
                files.addAll(directories);
                files.addAll(filesList);
            }

            if (files.size() > 0) {
                selectedFlags = new boolean[files.size()];
                for (int i = 0; i < selectedFlags.length; i++) {
                    // Restores the checks on files picked earlier in this directory, since
                    // selectedFiles persists across navigation.
                    selectedFlags[i] = selectedFiles.contains(files.get(i));
                }
            }
            else
                selectedFlags = null;
        }
        else {
            currentDir = null;
            files.clear();
            selectedFlags = null;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FileViewHolder fileHolder = (FileViewHolder) holder;

        File file = null;
        if (position < files.size()) {
            file = files.get(position);
        }
        // A file that no longer exists is not bound, and the holder keeps the views it already
        // shows.
        if (file != null && file.exists()) {
            // Cancels the task left from the holder's previous row before deciding whether a new
            // one is needed.
            if (fileHolder.thumbnailTask != null) {
                fileHolder.thumbnailTask.cancel(true);
                fileHolder.thumbnailTask = null;
            }

            // 상위폴더 체크
            boolean upDir = false;
            if (parentDir != null) {
                upDir = file.compareTo(parentDir) == 0;
            }

            // 이름 설정
            String infoText = "";
            if (upDir) {
                fileHolder.nameView.setText("..");
            }
            else {
                fileHolder.nameView.setText(file.getName());
            }

            Context ctx = fileHolder.countView.getContext();

            // 아이콘 설정
            if (file.isDirectory()) {
                // listFiles reads the directory on each call; null means it cannot be listed, and
                // then the row shows a count of 0 and keeps the holder's current icon.
                if (file.listFiles() != null) {
                    int cnt = file.listFiles().length;
                    infoText = String.format(ctx.getString(R.string.file_count), cnt);

                    if (parentDir != null && file.compareTo(parentDir) == 0) {
                        fileHolder.thumbnail.setImageResource(R.drawable.ic_folder_up);
                    }
                    else
                        fileHolder.thumbnail.setImageResource(R.drawable.ic_folder);
                }
                else {
                    infoText = String.format(ctx.getString(R.string.file_count), 0);
                }
            }
            else {
                infoText = formatter.formatFileSize(file);
                // Files get a thumbnail task built from a MediaItem that wraps the file; folders
                // get static icons and no task.
                fileHolder.thumbnailTask = new ImageLoadTask(fileHolder.thumbnail, new MediaItem(file));
                fileHolder.thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // 체크 상태 설정
            if (upDir || (file.isDirectory() && foldersSelectable)) {
                // The checkbox is hidden on the parent row and, when foldersSelectable is true, on
                // folders, the same rows that handleItemClick does not toggle.
                fileHolder.checkBox.setVisibility(View.INVISIBLE);
            }
            else {
                if (selectionMode) {
                    // Indexed by position, so setDirectory must rebuild selectedFlags whenever
                    // files changes, or the flags no longer line up with the rows.
                    if (selectedFlags[position]) {
                        fileHolder.checkBox.setImageResource(R.drawable.check_box);
                    } else {
                        fileHolder.checkBox.setImageResource(R.drawable.check_box_only);
                    }
                    fileHolder.checkBox.setVisibility(View.VISIBLE);
                }
                else {
                    fileHolder.checkBox.setVisibility(View.INVISIBLE);
                }
            }
            // 변경 날자, 시간 출력
            fileHolder.countView.setText(infoText);
            fileHolder.dateView.setText(formatter.formatFileDate(ctx, file, true));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.item_explorer_file, parent, false);

        RecyclerView.ViewHolder holder = null;
        if (itemView != null)
            holder = new FileViewHolder(itemView);

        return holder;
    }

    // 파일 명 기준 정렬
    private static final Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {
        private final Collator collator = Collator.getInstance();

        public int compareNames(File f1, File f2) {
            return f1.getName().compareTo(f2.getName());
        }

        @Override
        public int compare(File f1, File f2) {
            return compareNames(f1, f2);
        }
    };

}
