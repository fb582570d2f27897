package cz.renlelix.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity's screens the way a user does: finds views by their text and taps them. */
final class Ui {
    final MainActivity activity;

    Ui() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    View root() {
        return activity.getWindow().getDecorView();
    }

    /** Runs the main looper until a view shows the text, for at most 20 seconds. */
    TextView await(String text) {
        return (TextView) awaitView(view -> view instanceof TextView label && label.getText().toString().equals(text), text);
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

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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
