/*
 * Checks the activity's dialogs and when their results reach the engine. The Engine shadow records
 * the native callbacks instead of running them. Message and exit dialogs queue their result, which
 * is delivered only on the next GameLoop.Tick; the answer helper asserts that nothing arrives
 * before that Tick. The choice dialog blocks its caller until an item is picked, so it runs on a
 * worker thread while the test idles the main looper. The start helper launches the activity,
 * ticks once and clears the record, so each test sees only its own calls.
 */
package com.seldera.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovel.gcs.Utils;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, jobs 10-12: message dialogs, the blocking choice dialog, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicesDialogsTest.Engine.class)
public class ServicesDialogsTest {

    /** Records what the activity tells the engine. */
    @Implements(value = DSMainActivity.class, isInAndroidSdk = false)
    public static class Engine extends ShadowActivity {
        /**
         * A thread-safe list, so entries added from another thread can be read and cleared safely
         * by the test thread.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void nativeDialogClicked(int button) {
            // The tests expect 1 for a positive click or a cancelled one-button dialog, and 0 for
            // a negative click or a cancelled two-button dialog.
            calls.add("clicked " + button);
        }

        @Implementation
        protected void nativeOnExitButtonPressed() {
            calls.add("exit");
        }
    }

    DSMainActivity a;
    GameLoop loop;

    void start() {
        a = Start.launch().get();
        loop = new GameLoop(GearActivity.getView().getHolder());
        // The first Tick flushes whatever launch queued, and the record is cleared afterwards so
        // those calls are not counted.
        loop.Tick();
        Engine.calls.clear();
    }

    @After
    public void releaseUtils() {
        // Runs after every test, so the next test starts without this activity being held by
        // Utils.
        Utils.OnDestroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the button, or cancels with 0, and returns what the engine hears on the next tick. */
    List<String> answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 0 is free to mean cancel, because the AlertDialog button constants are negative
        // (BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2).
        if (button == 0)
            dialog.cancel();
        else
            dialog.getButton(button).performClick();
        idle();
        // The click has been handled on the main looper, yet the engine has not been told; only
        // the Tick below delivers it.
        assertTrue(Engine.calls.isEmpty());
        loop.Tick();
        // The list is copied before it is cleared, so the returned result is not emptied
        // afterwards.
        List<String> heard = List.copyOf(Engine.calls);
        Engine.calls.clear();
        return heard;
    }

    @Test
    public void messageDialogsReportTheChoiceOnTheNextTick() {
        start();
        a.showDialogMsg("Title", "Body", "OK");
        idle();
        AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(one).getTitle());
        assertEquals("Body", shadowOf(one).getMessage());
        assertEquals("OK", one.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Pressing OK in a one-button dialog reports button 1.
        assertEquals(List.of("clicked 1"), answer(AlertDialog.BUTTON_POSITIVE));

        a.showDialogMsg("Title", "Body", "Yes", "No");
        idle();
        AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", two.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("No", two.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // In a two-button dialog, the positive button is also 1.
        assertEquals(List.of("clicked 1"), answer(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void cancelAndNegativeReportTheirButtons() {
        start();
        a.showDialogMsg("T", "B", "OK");
        idle();
        // Cancelling a one-button dialog counts as OK (1), while cancelling a two-button dialog
        // counts as the negative answer (0).
        assertEquals(List.of("clicked 1"), answer(0));
        a.showDialogMsg("T", "B", "Yes", "No");
        idle();
        assertEquals(List.of("clicked 0"), answer(AlertDialog.BUTTON_NEGATIVE));
        a.showDialogMsg("T", "B", "Yes", "No");
        idle();
        assertEquals(List.of("clicked 0"), answer(0));
    }

    @Test
    public void choiceDialogReturnsThePickedIndex() throws Exception {
        start();
        // showDialog waits until an item is picked, so it is called on its own thread and its
        // result is collected through the FutureTask.
        FutureTask<Integer> pick = new FutureTask<>(() -> a.showDialog("Pick", "Which one?", new String[] {"Red", "Green", "Blue"}));
        new Thread(pick).start();
        DialogFragment fragment = null;
        // The fragment tagged "Dialog" is polled for at most 500 times, 10 ms apart, which is
        // about 5 s. Idling on each round runs the show step that the worker posted to the main
        // looper.
        for (int i = 0; i < 500 && fragment == null; i++) {
            idle();
            fragment = (DialogFragment) a.getFragmentManager().findFragmentByTag("Dialog");
            Thread.sleep(10);
        }
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // The dialog cannot be cancelled, so the only way to end the wait is to pick an item.
        assertFalse(fragment.isCancelable());
        // The title and the question are placed in a custom title view, not in the dialog's own
        // title.
        View header = shadowOf(dialog).getCustomTitleView();
        assertEquals("Pick", ((TextView) header.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Which one?", ((TextView) header.findViewById(android.R.id.message)).getText().toString());
        ListView list = dialog.getListView();
        // Asks the adapter for the row at index 1, which should read "Green".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Green", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        // The worker is still blocked while the list is showing.
        assertFalse(pick.isDone());

        shadowOf(dialog).clickOnItem(2);
        // Clicking row 2 releases the waiting call with the index 2. The 5 s timeout keeps a hung
        // call from stalling the test.
        assertEquals(2, (int) pick.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void exitDialogExitsOnTheNextTick() {
        start();
        a.openExitDialog();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit game?", shadowOf(dialog).getMessage());
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The click alone does not finish the activity. The exit takes effect on the next Tick.
        assertFalse(a.isFinishing());
        // That Tick returns false, tells the engine "exit", finishes the activity with
        // RESULT_CANCELED and sets GameLoop.s_exited.
        assertFalse(loop.Tick());
        assertEquals(List.of("exit"), Engine.calls);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(GameLoop.s_exited);
    }

    @Test
    public void continueKeepsTheGameRunning() {
        start();
        a.openExitDialog();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Continue only closes the dialog: the loop keeps ticking with true and the engine hears
        // nothing.
        assertFalse(dialog.isShowing());
        assertTrue(loop.Tick());
        assertTrue(Engine.calls.isEmpty());
        assertFalse(a.isFinishing());
    }
}
