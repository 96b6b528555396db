/*
 * Base of the Robolectric tests: before each test it calls serve(), which does nothing unless a
 * subclass overrides it, then builds and fully sets up MainActivity, keeping the controller so a
 * test can recreate it. Lookups walk the whole tree under app.root depth-first, hidden views
 * included, and match a TextView's text by prefix or by a regular expression over the whole text.
 * click() runs the main looper afterwards so posted work is done before the next assertion.
 */
package fr.dorbevio.epierre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the activity as the app does and finds, clicks and reads its views. */
abstract class AppTest {
    ActivityController<MainActivity> controller; MainActivity app;

    @Before public void launch() throws Exception { serve(); controller = Robolectric.buildActivity(MainActivity.class).setup(); app = controller.get(); }
    /** Starts what the app talks to, before the activity. */
    void serve() throws Exception {}

    List<View> views(View view, Predicate<View> test, List<View> found) {
        if (test.test(view)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), test, found);
        return found;
    }
    List<View> views(Predicate<View> test) { return views(app.root, test, new ArrayList<>()); }
    List<View> texts(String pattern) { return views(view -> view instanceof TextView && ((TextView) view).getText().toString().matches(pattern)); }
    List<View> starting(String text) { return views(view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)); }
    boolean shows(String text) { return !starting(text).isEmpty(); }
    /**
     * Fails with the searched text as the message when nothing matches; otherwise returns the
     * first match in tree order.
     */
    TextView find(String text) { List<View> found = starting(text); assertFalse(text, found.isEmpty()); return (TextView) found.get(0); }
    void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void click(String text) { find(text).performClick(); idle(); }
    /**
     * Each call consumes one started intent; null means nothing was launched since the last call,
     * and any launch must be an ACTION_VIEW.
     */
    String opened() { Intent intent = shadowOf(app).getNextStartedActivity(); if (intent == null) return null; assertEquals(Intent.ACTION_VIEW, intent.getAction()); return intent.getDataString(); }
}
