package org.fenvedor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Host side of the launcher and the tests, not part of the app: what a person sees on a screen
 * under Robolectric, and the views they tap or fill by their label.
 */
public final class Screens {
    public interface Condition {
        boolean holds();
    }

    private Screens() {}

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(Condition condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while(true) {
            shadowOf(Looper.getMainLooper()).idle();
            if(condition.holds()) return true;
            if(System.currentTimeMillis() > deadline) return false;
            Thread.sleep(20);
        }
    }

    /** The text view, button or field whose text or hint is the label. */
    public static <T extends TextView> T find(View root, String label) {
        if(root instanceof TextView) {
            TextView view = (TextView)root;
            if(label.equals(view.getText().toString())
                    || label.equals(String.valueOf(view.getHint()))) {
                @SuppressWarnings("unchecked") T found = (T)view;
                return found;
            }
        }
        if(root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            for(int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), label);
                if(found != null) return found;
            }
        }
        return null;
    }

    /** Taps the labelled button and returns the intent that the tap started for a result. */
    public static Intent tapForResult(Activity activity, String label) {
        Screens.<TextView>find(activity.getWindow().getDecorView(), label).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Every visible text on the screen, a line each: buttons in brackets, fields by hint. */
    public static String text(View root) {
        StringBuilder out = new StringBuilder();
        append(root, out);
        return out.toString();
    }

    private static void append(View view, StringBuilder out) {
        if(view.getVisibility() != View.VISIBLE) return;
        if(view instanceof EditText) {
            EditText field = (EditText)view;
            out.append(field.getHint()).append(": ").append(field.getText()).append('\n');
        } else if(view instanceof Button) {
            out.append('[').append(((Button)view).getText()).append("]\n");
        } else if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
            out.append(((TextView)view).getText()).append('\n');
        } else if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for(int i = 0; i < group.getChildCount(); i++) append(group.getChildAt(i), out);
        }
    }
}
