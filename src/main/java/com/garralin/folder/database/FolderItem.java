package com.garralin.folder.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 경로 정보 항목
 */
public class FolderItem {

    public String title = null;
    public String path = null;
    public String summary = null;
    public boolean checked = false;

    public FolderItem() {}

    public FolderItem(String path, String title, String summary, boolean checked) {
        this.path = path;
        this.title = title;
        this.summary = summary;
        this.checked = checked;
    }

    /**
     * Returns the first element of items whose path equals item's path, or null if either argument
     * is null, item has no path, or nothing matches.
     */
    public static FolderItem findByPath(FolderItem item, ArrayList<FolderItem> items) {
        if ((item != null) && (items != null)) {
            for (FolderItem it : items) {
                if ((it.path != null) && (item.path != null) && it.path.equals(item.path)) {
                    return it;
                }
            }
        }
        return null;
    }

    /**
     * Removes only the first element with this path; the break is required because removing inside
     * the for-each would otherwise throw on the next step.
     */
    public static void removeByPath(String path, ArrayList<FolderItem> items) {
        if ((path != null) && (items != null) && (items.size() > 0)) {
            for (FolderItem item : items) {
                if ((item.path != null) && item.path.equals(path)) {
                    items.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Sets checked on every items2 entry whose path matches one in items1 and appends the items1
     * entries that had no match, which are the same objects, not copies. items2 is re-sorted by
     * title only when something was appended.
     */
    public static void mergeChecked(ArrayList<FolderItem> items1, ArrayList<FolderItem> items2, boolean checked) {
        if ((items1 != null) && (items2 != null)) {
            boolean isAdd = false;
            for (FolderItem item : items1) {
                boolean isExist = false;
                for (FolderItem it : items2) {
                    if ((it.path != null) && (item.path != null) && it.path.equals(item.path)) {
                        it.checked = checked;
                        isExist = true;
                        break;
                    }
                }
                if (!isExist){
                    item.checked = checked;
                    items2.add(item);
                    isAdd = true;
                }
            }

            if (isAdd && (items2.size() > 0)) {
                Collections.sort(items2, new Comparator() {
                    public int compareTitles(FolderItem item1, FolderItem item2){
                        // Null titles sort to the end, and two null titles are equal.
                        if (item1.title == null) return item2.title == null ? 0 : 1;
                        else if (item2.title == null) return -1;

                        return item1.title.compareToIgnoreCase(item2.title);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareTitles((FolderItem) o1, (FolderItem) o2);
                    }
                });
            }
        }
    }
}
