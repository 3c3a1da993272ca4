/*
 * Shows storage folders as a flat, indented list that behaves as an expandable tree. The list
 * starts with storage roots taken from the app's external download directories. Tapping a row
 * expands a folder by inserting its subfolders right after it, or collapses it by removing the run
 * of descendants that follow. selectFolder opens the tree down to a given folder: getPathChain
 * builds the folder's chain of ancestors and insertChildren adds the missing levels. Indentation
 * and icons are worked out on bind from each path's depth under its root, so the order of the list
 * is what encodes the tree.
 */
package com.garralin.folder.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.folder.R;
import com.garralin.folder.Utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 폴더 트리 아답터
 */
public class FolderTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<File> folders = new ArrayList<>();
    private OnFolderSelectedListener listener = null;
    /**
     * The storage volume roots, each the part of an external files directory path that comes
     * before "/Android/data"; they form the top level of the tree and are the base that getDepth
     * measures from.
     */
    private ArrayList<File> rootFolders = new ArrayList<>();
    /**
     * Highlighted on bind by path comparison; set by taps and by selectFolder.
     */
    private File selectedFolder = null;

    private class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView nameView;
        View folderLayout;
        View containerView;

        FolderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            containerView = itemView.findViewById(R.id.layoutContainer);
            folderLayout = itemView.findViewById(R.id.layoutFolderItem);
            iconView = (ImageView) itemView.findViewById(R.id.ivImage);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
        }

        @Override
        public void onClick(View v) {
            int index = getAdapterPosition();
            File file = null;
            if (index >= 0 && folders.size() > index) {
                file = folders.get(index);
            }
            if (file != null) {
                // Set even when the folder cannot be listed; the tree is then left as it is, but
                // the listener is still called.
                selectedFolder = file;

                File[] subFolders = file.listFiles();
                if (subFolders != null) {
                    boolean changed = false;
                    String keyPath = file.getAbsolutePath();
                    // Descendants follow their folder in one unbroken run, so removal stops at the
                    // first non-descendant; i is not advanced because remove shifts the next entry
                    // into its place.
                    for (int i = index + 1; i < folders.size(); ) {
                        File subfolder = folders.get(i);
                        // Only paths under keyPath + "/" are descendants; a sibling such as "/a/bc"
                        // following "/a/b" ends the run.
                        if (subfolder.getAbsolutePath().startsWith(keyPath + "/")) {
                            folders.remove(subfolder);
                            changed = true;
                        }
                        else
                            break;
                    }

                    index++;    // 현재 선택된 폴더의 다음 위치
                    // Collapsing and expanding exclude each other: children are added only if
                    // nothing was removed, and they are added in listFiles order, unsorted.
                    // Example: tapping a collapsed "/r/A" with subfolders B and C gives [...,
                    // /r/A, /r/A/B, /r/A/C, ...].
                    if (!changed && subFolders.length > 0) {
                        for (File subFolder : subFolders) {
                            if (subFolder.isDirectory()) {
                                folders.add(index++, subFolder);
                            }
                        }
                    }

                    // Also fires when nothing was added or removed, for example for a folder
                    // without subfolders.
                    FolderTreeAdapter.this.notifyDataSetChanged();
                }

                if (listener != null) {
                    listener.onFolderSelected(file);
                }
            }
        }
    }

    /**
     * 폴더 선택 리스너
     *
     */
    public interface OnFolderSelectedListener {
        void onFolderSelected(File folder);
    }

    /**
     * 폴더 트리 아답터 생성자
     * @param ctx 컨텍스트
     * @param listener 선택 체크 리스너
     */
    public FolderTreeAdapter(Context ctx, OnFolderSelectedListener listener) {
        super();

        this.listener = listener;

        rootFolders = getStorageRoots(ctx);
        folders.addAll(rootFolders);
    }

    /**
     * Walks path recursively from level curr, with next as the list position after which new rows
     * are placed, and returns the position of the last row inserted or reached. A level already in
     * folders is skipped by jumping to its index. For a missing level, every subfolder of its
     * parent is inserted in name order, and the recursion continues right after the matching
     * child, so that child's descendants land before its later siblings. Level 0, a root, is never
     * inserted.
     */
    private int insertChildren(ArrayList<File> path, int curr, int next) {
        if (curr < path.size()) {
            File currFolder = path.get(curr);

            // 자식 폴더로 이동하는 경우는 폴더 리스트에 해당 폴더 추가
            int index = folders.indexOf(currFolder);
            if (index >= 0) {
                // next becomes this folder's row, so the next level's children are inserted
                // directly after it.
                next = insertChildren(path, curr + 1, index);
            }
            else {
                if (curr > 0) {
                    File parent = path.get(curr - 1);

                    // 하위 폴더 정렬 후 차례대로 폴더 목록에 추가.
                    ArrayList<File> children = new ArrayList<>();
                    // A parent folder that cannot be listed (listFiles returns null) adds no
                    // children.
                    File[] files = parent.listFiles();
                    for (File file : (files != null) ? files : new File[0]) {
                        if (file.isDirectory()) {
                            children.add(file);
                        }
                    }
                    Collections.sort(children, new FileNameComparator());
                    for (File child : children) {
                        if (child.equals(currFolder)) {
                            // Example: for path [R, R/A] with R at row 0 and A not listed, R's
                            // sorted children [A, B] give A at row 1, then the recursion for A's
                            // level runs from 1, then B goes after the row it returns.
                            folders.add(++next, child);
                            next = insertChildren(path, curr + 1, next);
                        }
                        else {
                            folders.add(++next, child);
                        }
                    }
                }
            }
        }
        return next;
    }

    /**
     * 저장 장치의 루트 디렉토리 목록을 리턴한다.
     * @param ctx 콘테스트.
     * @return 루트 디렉토리 목록
     */
    private ArrayList<File> getStorageRoots(Context ctx) {
        ArrayList<File> roots = new ArrayList<>();
        // getExternalFilesDirs, available from API 19, gives one entry per storage volume with the
        // primary one first; older versions only have the single primary directory.
        File[] dirs =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
                        ctx.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS) :
                        new File[] { ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) };
        if (dirs != null) {
            for (File dir : dirs) {
                // A volume that is not mounted has a null entry.
                if (dir == null) continue;
                String path = dir.getAbsolutePath();
                if (!path.isEmpty()) {
                    int index = path.indexOf("/Android/data");
                    // index > 0 requires a non-empty prefix, and a path without "/Android/data"
                    // yields no root; a path ending in "/Android/data/.../files/Download" yields
                    // everything before "/Android/data".
                    if (index > 0) {
                        path = path.substring(0, index);

                        roots.add(new File(path));
                    }
                }
            }
        }
        return roots;
    }

    /**
     * 파일의 디렉토리 깊이를 리턴한다.
     * @param file 디렉토리 깊이를 체크할 파일.
     * @return 파일의 디렉토리 깊이 값.
     */
    private int getDepth(File file) {
        // Counts the "/" characters after the first root that is a string prefix of the path: a
        // root itself gives 0, "root/A" gives 1 and "root/A/B" gives 2. A path under no root also
        // gives 0.
        String path = file.getAbsolutePath();
        int pathLen = path.length();
        int rootLen = -1;

        if (!path.isEmpty()) {
            // 루트 디렉토리를 찾는다.
            for (File folder : rootFolders) {
                String rootPath = folder.getAbsolutePath();
                // indexOf == 0 is a plain prefix test, so roots are tried in list order and the
                // first match wins.
                if (!rootPath.isEmpty() && path.indexOf(rootPath) == 0) {
                    rootLen = rootPath.length();
                    break;
                }
            }

            // 루트 디렉토리가 검색되면 길잇 값을 산출한다.
            if (rootLen > 0) {
                int depth = 0;
                int index = rootLen;
                while ((index = path.indexOf("/", index)) != -1) {
                    depth++;

                    if (++index >= pathLen)
                        break;
                }
                return depth;
            }
        }
        return 0;
    }

    /**
     * 파일 경로 문자열로 파일 경로 체인을 산출한다.
     * @param file 경로 체인을 산출할 대상 파일
     * @return 경로 체인
     */
    private ArrayList<File> getPathChain(File file) {
        // Builds the folder chain from the root the folder lies under (the first root if none),
        // one segment at a time. Example: ".../0/A/B" gives [root, .../0/A, .../0/A/B].
        ArrayList<File> path = new ArrayList<>();
        if (file != null) {
            File[] children = file.listFiles();
            // A folder that cannot be listed gives an empty chain.
            if (children != null) {
                String targetPath = file.getAbsolutePath();
                // Falls back to the first root when none matches, which needs rootFolders to be
                // non-empty.
                File root = rootFolders.get(0);
                for (File folder : rootFolders) {
                    // Appending "/" to both sides keeps "/r10" from matching the root "/r1".
                    if ((targetPath + "/").startsWith(folder.getAbsolutePath() + "/")) {
                        root = folder;
                        break;
                    }
                }
                String prefix = root.getAbsolutePath();
                path.add(root);
                do {
                    int index = targetPath.indexOf(prefix);
                    if (index != -1) {
                        // Each pass extends prefix by one segment, searching for the next "/" from
                        // one past the end of prefix; when none is left, the target itself ends
                        // the chain.
                        index = targetPath.indexOf("/", prefix.length() + 1);
                        if (index != -1) {
                            prefix = targetPath.substring(0, index);
                            File folder = new File(prefix);
                            // Intermediate paths that are not directories are left out of the
                            // chain.
                            if (folder.isDirectory())
                                path.add(folder);
                        }
                        else {
                            if (path.indexOf(file) == -1)
                                path.add(file);
                            prefix = null;
                        }
                    } else
                        prefix = null;
                } while (prefix != null);
            }
        }
        return path;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * 지정된 디렉토리를 선택된 상태로 설정하며, 내부 구조를 해당 파일의 내부까지 나타냈다.
     * @param folder 선택할 디렉토리.
     * @return 선택된 디렉토리의 목록상 위치를 리턴한다.
     */
    public int selectFolder(File folder) {
        int index = -1;
        if (folder != null && folder.isDirectory()) {
            selectedFolder = folder;
            if (folder.listFiles() != null) {
                ArrayList<File> path = getPathChain(folder);
                if (path.size() > 0) {
                    // insertChildren replaces this start position with the root's own index,
                    // because roots are in folders from construction on.
                    insertChildren(path, 0, folders.indexOf(folder));

                    notifyDataSetChanged();
                }
            }

            // -1 when folder is not a directory, or when expansion did not reach it; otherwise its
            // row in the expanded list.
            index = folders.indexOf(folder);
        }
        return index;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderViewHolder folderHolder = (FolderViewHolder) holder;

        if (folders != null && folders.size() > position) {
            File file = folders.get(position);
            int depth = getDepth(file);
            // compareTo compares path strings, so the selected folder matches by path, not by
            // identity.
            if (selectedFolder != null && file.compareTo(selectedFolder) == 0) {
                folderHolder.containerView.setBackgroundColor(Color.LTGRAY);
            }
            else {
                folderHolder.containerView.setBackgroundColor(0xFFEAEAE7);// #EAEAE7 (234,234,231)
            }

            int iconResid = R.drawable.fab_button_folder;
            boolean hasChildren = false;
            // A folder that cannot be listed (listFiles returns null) shows no children.
            File[] children = file.listFiles();
            for (File child : (children != null) ? children : new File[0]) {
                if (child.isDirectory()) {
                    hasChildren = true;
                    break;
                }
            }

            // Picks expand_folder when the next row is deeper, meaning the folder is open; picks
            // the new-folder icon when it has subfolders but is closed; keeps the default icon
            // when it has no subfolders.
            if (hasChildren) {
                int index = position + 1;
                if (index < folders.size()) {
                    int nextDepth = getDepth(folders.get(index));
                    iconResid = (nextDepth > depth) ? R.drawable.expand_folder
                            : R.drawable.fab_button_new_folder;
                }
                else {
                    iconResid = R.drawable.fab_button_new_folder;
                }
            }

            folderHolder.iconView.setImageResource(iconResid);
            folderHolder.nameView.setText(file.getName());

            // Example: depth 2 at density 2.0 gives a left margin of (8 + 80) * 2 = 176 px.
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams)folderHolder.folderLayout.getLayoutParams();
            // Indentation is 8 units plus 40 per depth level, scaled by density.
            layoutParams.leftMargin = (int)((8 + 40 * depth) * MediaUtils.density);

            folderHolder.folderLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.item_explorer_folder, parent, false);

        RecyclerView.ViewHolder holder = null;
        if (itemView != null)
            holder = new FolderViewHolder(itemView);

        return holder;
    }

     // 파일명 기준 정렬
    static class FileNameComparator implements Comparator<File> {

        /**
         * String.compareTo is case sensitive, so uppercase names sort before lowercase ones.
         */
        public int compareNames(File f1, File f2) {
            return f1.getName().compareTo(f2.getName());
        }

        @Override
        public int compare(File f1, File f2) {
            return compareNames(f1, f2);
        }
    }
}
