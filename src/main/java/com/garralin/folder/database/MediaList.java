/*
 * An ArrayList of MediaItem that can be filled from the app's drive database, from the filesystem,
 * or from both, with lookups by id or path and in-place sorts. scanInto first gathers database
 * rows through addFromDatabase and then walks the local folder with collectFiles. It appends only
 * disk entries whose path is not already in the database list. collectFiles applies to folders on
 * disk the same depth rule that addFromDatabase applies to database rows. Each public loader
 * clears the list and refills it, so earlier contents are discarded.
 */
package com.garralin.folder.database;

import android.content.Context;

import com.garralin.folder.Utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MediaList extends ArrayList<MediaItem> {

	public MediaItem findByFileId(String fileId) {
		Iterator<MediaItem> iterator = iterator();
		while (iterator.hasNext()) {
			MediaItem item = iterator.next();
			// Items with a null fileId are skipped; the first match wins.
			if ((item.fileId != null) && item.fileId.equals(fileId)) {
				return item;
			}
		}
		return null;
	}

	public MediaItem findByPath(String path) {
		Iterator<MediaItem> iterator = iterator();
		while (iterator.hasNext()) {
			MediaItem item = iterator.next();
			// Exact, case-sensitive string match; the first item with that path is returned.
			if (item.path.equals(path)) {
				return item;
			}
		}
		return null;
	}

	// Comparators
	static class NameAscComparator implements Comparator<MediaItem> {
		public int compareItems(MediaItem o1, MediaItem o2) {
			// String.compareTo orders by character code, so uppercase names sort before lowercase
			// ones, e.g. Zoo before apple.
			return o1.name.compareTo(o2.name);
		}

		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return compareItems(o1, o2);
		}
	}

	public void sortByNameAsc() {
		Collections.sort(this, new NameAscComparator());
	}

	static class NameDescComparator implements Comparator<MediaItem> {
		public int compareItems(MediaItem o1, MediaItem o2) {
			// The arguments are swapped to reverse the order; each Desc comparator uses the same
			// swap.
			return o2.name.compareTo(o1.name);
		}

		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return compareItems(o1, o2);
		}
	}

	public void sortByNameDesc() {
		Collections.sort(this, new NameDescComparator());
	}

	static class ModifiedAscComparator implements Comparator<MediaItem> {
		public int compareItems(MediaItem o1, MediaItem o2) {
			return Long.compare(o1.lastModified, o2.lastModified);
		}

		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return compareItems(o1, o2);
		}
	}

	public void sortByModifiedAsc() {
		Collections.sort(this, new ModifiedAscComparator());
	}

	static class ModifiedDescComparator implements Comparator<MediaItem> {
		public int compareItems(MediaItem o1, MediaItem o2) {
			return Long.compare(o2.lastModified, o1.lastModified);
		}

		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return compareItems(o1, o2);
		}
	}

	public void sortByModifiedDesc() {
		Collections.sort(this, new ModifiedDescComparator());
	}

	static class SizeAscComparator implements Comparator<MediaItem> {
		public int compareItems(MediaItem o1, MediaItem o2) {
			return Long.compare(o1.size, o2.size);
		}

		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return compareItems(o1, o2);
		}
	}

	public void sortBySizeAsc() {
		Collections.sort(this, new SizeAscComparator());
	}

	static class SizeDescComparator implements Comparator<MediaItem> {
		public int compareItems(MediaItem o1, MediaItem o2) {
			return Long.compare(o2.size, o1.size);
		}

		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return compareItems(o1, o2);
		}
	}

	public void sortBySizeDesc() {
		Collections.sort(this, new SizeDescComparator());
	}

	/**
	 * Recurses into folder rows while the next level is within rootDepth; deeper folders are added
	 * only when listBeyondDepth is set, without descending.
	 */
	private void addFromDatabase(String accountId,
			MediaList list,
			DriveDao dao,
			String nodeId,
			int filter,
			int currentLevel,
			int rootDepth, boolean listBeyondDepth) {
		if ((accountId == null) || accountId.isEmpty()) {
			return;
		}
		ArrayList<MediaItem> items = dao.listFilesByType(nodeId, filter);

		for (MediaItem item : items) {

			// A database row whose file has disappeared has its path cleared in the database and
			// in the item, yet it is still listed.
			if (!item.path.isEmpty()) {
				File check = new File(item.path);
				if (!check.exists()) {
					// file not exists
					dao.updateFilePath(item.fileId, "");
					item.path = "";
				}
			}

			// folder
			if (item.type == 0) {
				// With rootDepth 3 and a start at level 0, folders at levels 1, 2 and 3 are listed
				// and descended, and a level-4 folder is only listed when listBeyondDepth is set.
				if ((currentLevel + 1) <= rootDepth) {
					// The list holds a copy, not the object returned by the DAO.
					MediaItem recentItem = new MediaItem(item);
					list.add(recentItem);
					addFromDatabase(accountId,
							list,
							dao,
							item.fileId,
							filter,
							currentLevel + 1,
							rootDepth, listBeyondDepth);
				} else {
					if (listBeyondDepth) {
						MediaItem recentItem = new MediaItem(item);
						list.add(recentItem);
					} 
				}
			} else {
				MediaItem recentItem = new MediaItem(item);
				list.add(recentItem);
			}
		}
	}

	private void collectFiles(ArrayList<File> files,
			File path,
			int filter,
			int currentLevel,
			int rootDepth,
			boolean listBeyondDepth) {
		// listFiles returns null for an unreadable directory, which adds nothing.
		File[] children = path.listFiles();
		if (children == null) return;
		for (File child : children) {
			if (child.isDirectory()) {
				if ((currentLevel + 1) <= rootDepth) {
					files.add(child);
					collectFiles(files, child, filter, currentLevel + 1, rootDepth, listBeyondDepth);
				} else {
					if (listBeyondDepth) {
						files.add(child);
					}
				}
			} else {

				// Folders are added whatever the filter; a file is added only when its detected
				// type equals filter, or when filter is -1 for all types.
				int fileType = MediaItem.detectType(child.getName(), child);
				if ( (fileType == filter) ||
                     (filter == -1)){
					files.add(child);
				}
			}
		}
	}

	private void scanInto(Context context, String accountId, String parentId, String localPath, int filter, int currentLevel, int rootDepth, boolean listBeyondDepth) {
		MediaList fullList = new MediaList();
		MediaList mediaList = new MediaList();

		ArrayList<File> files = null;
		DriveDao dao = new DriveDao(context);

		// An empty parentId skips the database, so only disk entries are listed.
		if (!parentId.isEmpty()) {
			addFromDatabase(accountId, fullList, dao, parentId, filter, currentLevel, rootDepth, listBeyondDepth);
		}

		File rootNode = new File(localPath);
		if (rootNode.isDirectory()) {
			files = new ArrayList<File>();
			collectFiles(files, rootNode, filter, currentLevel, rootDepth, listBeyondDepth);
			for (File entry : files) {
				if (entry.isFile()) {
					// Entries are deduplicated by absolute path, so a file already listed from the
					// database is not added again.
					MediaItem itemFound = fullList.findByPath(entry.getAbsolutePath());
					if (itemFound == null) {
						MediaItem recentItem = new MediaItem(entry);
						mediaList.add(recentItem);
					}
				} else {
					// Disk folders are listed only when some depth is allowed or listBeyondDepth
					// is set, so rootDepth 0 with listBeyondDepth false yields files only.
					if (entry.isDirectory() && ((rootDepth > 0) || listBeyondDepth)) {
						MediaItem itemFound = fullList.findByPath(entry.getAbsolutePath());
						if (itemFound == null) {
							MediaItem recentItem = new MediaItem(entry);
							mediaList.add(recentItem);
						}
					}
				}
			}
		}

		// The list is replaced only after both walks finish; database entries come before disk
		// entries in the result.
		clear();
		if (fullList.size() > 0) {
			addAll(fullList);
		}

		if (mediaList.size() > 0) {
			addAll(mediaList);
		}
	}

	public void loadFromDatabase(Context context, String accountId, String parentId) {
		MediaList fullList = new MediaList();
		DriveDao dao = new DriveDao(context);
		// The folder_depth preference, default 3, limits recursion; filter -1 takes every type,
		// and deeper folders are always listed.
		int rootDepth = MediaUtils.getPrefs(context).getInt("folder_depth", 3);

		if (!parentId.isEmpty()) {
			addFromDatabase(accountId, fullList, dao, parentId,
					-1, 0, rootDepth, true);
		}

		clear();
		if (fullList.size() > 0) {
			addAll(fullList);
		}
	}

	public void scanFolder(Context context, String accountId, String parentId, String localPath, int filter) {
		int rootDepth = MediaUtils.getPrefs(context).getInt("folder_depth", 3);

		scanInto(context,
				accountId, parentId, localPath, filter,
				0,
				rootDepth, true);
	}

	/**
	 * Passing currentLevel as rootDepth means subfolders are never descended; listBeyondDepth
	 * decides whether they are listed.
	 */
	public void scanFolderDepth(Context context, String accountId, String parentId, String localPath, int filter, int currentLevel, boolean listBeyondDepth) {
		scanInto(context,
				accountId, parentId, localPath, filter,
				currentLevel,
				currentLevel, listBeyondDepth);
	}

	/**
	 * Lists only the files directly inside path, leaving out subfolders and the database.
	 */
	public void loadDirectory(String path, int filter) {
		clear();
		File rootNode = new File(path);
		// As in collectFiles, a missing or unreadable directory gives null and an empty list.
		File[] children = rootNode.listFiles();
		if (children == null) return;
		for (File child : children) {
			if (!child.isDirectory()) {
				int fileType = MediaItem.detectType(child.getName(), child);
				if ((fileType == filter)  || 
					(filter == -1)){
					MediaItem entry = new MediaItem(child);
					add(entry);
				}
			}
		}
	}

	@Override
	public void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
	}
}
