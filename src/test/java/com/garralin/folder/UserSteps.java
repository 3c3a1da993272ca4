package com.garralin.folder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What a user does on the screens, for the job tests: open a screen, read and tap list rows, fill a dialog. */
final class UserSteps {
    private UserSteps() {
    }

    static File write(File file, String text) throws IOException {
        // Lets callers write into folders that do not exist yet; an existing folder is fine.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a screen; a PermissionActivity it starts is run (the permissions are granted) while the screen is paused. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        Intent next = shadowOf(controller.get()).peekNextStartedActivity();
        // Intents with no component, such as implicit ones, are skipped.
        if (next != null && next.getComponent() != null && PermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
            // Removed from the queue so that later checks of started screens do not see it.
            shadowOf(controller.get()).getNextStartedActivity();
            // Pausing and then resuming makes the screen run onResume again, as it does when the
            // permission screen returns.
            controller.pause();
            Robolectric.buildActivity(PermissionActivity.class, next).create();
            controller.resume();
        }
        idle();
        return controller;
    }

    /** The rows of a list, as their tvName texts (list views laid out at 480 x 4000 px). */
    static List<String> rows(RecyclerView list) {
        return texts(list, R.id.tvName);
    }

    static RecyclerView laidOut(RecyclerView list) {
        idle();
        // Robolectric lays out nothing by itself, and rows have views only after measure and
        // layout. Rows beyond 4000 px get no view and are missing from rows and texts.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static List<String> texts(RecyclerView list, int id) {
        laidOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return names;
    }

    /** The text of the TextView id under root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(RecyclerView list, String name) {
        // A name not shown gives -1, and getChildAt then returns null, so tapRow fails with a
        // NullPointerException.
        int index = rows(list).indexOf(name);
        return list.getChildAt(index);
    }

    static void tapRow(RecyclerView list, String name) {
        row(list, name).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types text (when not null) into the latest dialog's text field, presses its positive button and returns the text it showed. */
    static String answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searched in the decor view because the field's id differs from dialog to dialog.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        String shown = input == null ? null : input.getText().toString();
        // Pass null for a dialog without a text field, since input is null there.
        if (text != null)
            input.setText(text);
        // button1 is the positive button of an AlertDialog.
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        return shown;
    }

    /** The first view of the type in the tree under v, or null. */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        // Depth first, in child order, so the first match in that order is returned; a view that
        // is not a group ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
            T found = find(((ViewGroup)v).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Runs work off the main thread (Drive calls wait for the main looper) while the main looper is idled. */
    static <T> T background(Callable<T> work) throws Exception {
        // An array, because the lambda can only capture effectively final variables: [0] holds the
        // result and [1] holds what was thrown.
        final Object[] out = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                out[0] = work.call();
            } catch (Throwable e) {
                out[1] = e;
            }
        });
        thread.start();
        // The test thread keeps idling the main looper until the worker ends; otherwise, Drive
        // calls that wait for the main looper would never finish.
        DriveRun.until(() -> !thread.isAlive());
        if (out[1] != null)
            throw new AssertionError(out[1]);
        // A wrong T only shows up as a ClassCastException where the caller uses the result.
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }
}
