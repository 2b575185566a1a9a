// Stand-in for the device's part (Robolectric has no screen): starts activities the way the
// system does, delivers results back to the screen that asked for them, lets background tasks
// finish, and reads a screen's visible text and views.
package de.pelnevan.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Device {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public Device() {
        // background tasks run at once, as if the device were infinitely fast
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Launches the given activity as the first screen. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        settle();
        return c.get();
    }

    /** The screen on top. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs what the main looper holds. */
    public void settle() {
        // Only three idle passes are run, so anything posted after the third stays queued, while a
        // device's looper keeps running.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up (ms); returns whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Follows the app until the screen on top has started another screen or finished, then shows
     * that next screen (or hands the finished screen's result to the one below, if it asked for one). Returns the new top.
     */
    public Activity follow() {
        waitFor(() -> next() != null || top().isFinishing(), 3000);
        Activity current = top();
        ShadowActivity shadow = shadowOf(current);
        Intent next = next();
        if (next != null) {
            stack.get(stack.size() - 1).pause().stop();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (current.isFinishing()) stack.remove(stack.size() - 1);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next).setup();
            stack.add(c);
            pending = null;
            settle();
            return c.get();
        }
        if (current.isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Activity below = top();
                ShadowActivity.IntentForResult request = shadowOf(below).getNextStartedActivityForResult();
                if (request != null && request.requestCode >= 0) {
                    shadowOf(below).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                stack.get(stack.size() - 1).resume();
                settle();
            }
        }
        return stack.isEmpty() ? null : top();
    }

    private Intent pending;

    /** The intent of the screen the top one started and that is not shown yet. */
    private Intent next() {
        if (pending == null) {
            Intent started = shadowOf(top()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) pending = started;
        }
        return pending;
    }

    /** Every visible text on the screen, in layout order. */
    public static List<String> visibleText(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
