package cz.renlelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity's screens the way a user does: finds views by their text and taps them. */
final class Ui {
    final MainActivity activity;

    Ui() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    View root() {
        return activity.getWindow().getDecorView();
    }

    /** Runs the main looper until a view shows the text (not typed into a field), for at most 20 seconds. */
    TextView await(String text) {
        return (TextView) awaitView(view -> view instanceof TextView label && !(view instanceof EditText)
                && label.getText().toString().equals(text), text);
    }

    View awaitView(Predicate<View> match, String what) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            View found = find(root(), match);
            if (found != null) return found;
            sleep();
        }
        fail("Not shown: " + what + "\n" + texts());
        return null;
    }

    boolean shows(String text) {
        ShadowLooper.idleMainLooper();
        return find(root(), view -> view instanceof TextView label && label.getText().toString().equals(text)) != null;
    }

    /** Taps the nearest clickable view that holds the text. */
    void tap(String text) {
        View view = await(text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    EditText field(String label) {
        TextView caption = await(label);
        EditText field = root().findViewById(caption.getLabelFor());
        assertNotNull(label, field);
        return field;
    }

    void type(String label, String value) {
        field(label).setText(value);
    }

    /** Signs in through the sign-in screen and waits for the overview's company name. */
    void signIn(Server server, String email, String password) {
        type("Adresa webu společenství", server.address());
        type("E-mail", email);
        type("Heslo", password);
        tap("Přihlásit se");
        await("SVJ Lipová 12");
    }

    /** The dialog shown last, waiting for it while the main looper runs. */
    AlertDialog dialog() {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) return dialog;
            sleep();
        }
        fail("No dialog\n" + texts());
        return null;
    }

    /** The message of the error dialog that a failed action shows, which is then closed. */
    String error() {
        AlertDialog dialog = dialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** Presses the dialog's button with the text (Potvrdit, Hotovo, Zpět, …). */
    void press(String button) {
        AlertDialog dialog = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(button)) {
                dialog.getButton(which).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("No button " + button);
    }

    /** Picks the item with the text from the dialog's list. */
    void pick(String item) {
        AlertDialog dialog = dialog();
        ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
        CharSequence[] items = shadow.getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadow.clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("No item " + item + " in " + (items == null ? "[]" : List.of(items)));
    }

    /** Taps the nearest clickable view of the text that starts with the prefix. */
    void tapStarting(String prefix) {
        View view = awaitView(found -> found instanceof TextView label && label.getText().toString().startsWith(prefix), prefix);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Answers the file picker that a tap just started with a file of that name and content, handed
     * out as a content URI by the app's own FileProvider (a file in the cache's previews/).
     */
    void answerPicker(String name, byte[] content) throws IOException {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File file = new File(activity.getCacheDir(), "previews/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the toast with the text, asserts it and clears the toasts shown so far. */
    static void awaitToast(String expected) {
        for (int i = 0; i < 500 && !expected.equals(toast()); i++) sleep();
        assertEquals(expected, toast());
        ShadowToast.reset();
    }

    /** Waits until no view shows the text. */
    void awaitGone(String text) {
        for (int i = 0; i < 500 && shows(text); i++) sleep();
        assertFalse(text, shows(text));
    }

    /** A view in the dialog shown last, waiting for it. */
    static View inDialog(Predicate<View> match, String what) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            View found = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), match);
            if (found != null) return found;
            sleep();
        }
        fail("Not in dialog: " + what);
        return null;
    }

    /** Taps the nearest clickable view of the text in the dialog shown last (lookup rows). */
    static void tapInDialog(String text) {
        View view = inDialog(found -> found instanceof TextView label && !(found instanceof EditText) && label.getText().toString().equals(text), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView label && label.getText().length() > 0) texts.add(label.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }

    static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
