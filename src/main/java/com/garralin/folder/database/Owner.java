package com.garralin.folder.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One Google user, as in OwnerDao's Owner table: email, name and photo.
 */
public class Owner {

    /**
     * All text fields stay null until set; findByEmail and mergeChecked skip null emails.
     */
    public String name = null;
    public String email = null;
    public String photo = null;
    public boolean checked = false;

    public Owner() {}

    public Owner(String email, String name, String photo, boolean checked) {
        this.email = email;
        this.name = name;
        this.photo = photo;
        this.checked = checked;
    }

    /**
     * Returns the first element of items whose email equals item's email, or null if either
     * argument is null, item has no email, or nothing matches.
     */
    public static Owner findByEmail(Owner item, ArrayList<Owner> items) {
        if ((item != null) && (items != null)) {
            for (Owner it : items) {
                // A null email on either side never matches, so two owners without email are never
                // treated as the same.
                if ((it.email != null) && (item.email != null) && it.email.equals(item.email)) {
                    return it;
                }
            }
        }
        return null;
    }

    /**
     * Removes only the first element with this email; the break is required because removing
     * inside the for-each would otherwise throw on the next step.
     */
    public static void removeByEmail(String email, ArrayList<Owner> items) {
        // An empty or null list, or a null email, leaves items unchanged.
        if ((email != null) && (items != null) && (items.size() > 0)) {
            for (Owner item : items) {
                if ((item.email != null) && item.email.equals(email)) {
                    items.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Sets checked on every items2 entry whose email matches one in items1 and appends the items1
     * entries that had no match, which are the same objects, not copies. items2 is re-sorted by
     * name only when something was appended.
     */
    public static void mergeChecked(ArrayList<Owner> items1, ArrayList<Owner> items2, boolean checked) {
        if ((items1 != null) && (items2 != null)) {
            boolean isAdd = false;
            for (Owner item : items1) {
                boolean isExist = false;
                for (Owner it : items2) {
                    // Matching is by exact, case-sensitive email; only the first match in items2
                    // is updated.
                    if ((it.email != null) && (item.email != null) && it.email.equals(item.email)) {
                        it.checked = checked;
                        isExist = true;
                        break;
                    }
                }
                if (!isExist){
                    // The appended object is the items1 entry itself, so its checked flag changes
                    // in items1 too.
                    item.checked = checked;
                    items2.add(item);
                    isAdd = true;
                }
            }

            if (isAdd && (items2.size() > 0)) {
                // Names compare ignoring case, so "bob" sorts before "Carol"; Collections.sort is
                // stable, so equal names keep their order.
                Collections.sort(items2, new Comparator() {
                    public int compareNames(Owner item1, Owner item2){
                        // Null names sort to the end, and two null names are equal.
                        if (item1.name == null) return item2.name == null ? 0 : 1;
                        else if (item2.name == null) return -1;

                        return item1.name.compareToIgnoreCase(item2.name);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareNames((Owner) o1, (Owner) o2);
                    }
                });
            }
        }
    }
}
