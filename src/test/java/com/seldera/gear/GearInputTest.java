/*
 * Sends keys, touches and Back to GearActivity and GearView with an unstarted GameLoop. It checks
 * the on-screen keyboard text that GameLoop keeps statically and the calls that RecordingEngine
 * logs. Composing text and key events edit the keyboard text, committed text goes straight to the
 * engine, and touches arrive as flat coordinate arrays. Back is offered to the keyboard, then the
 * engine, before any exit dialog.
 */
package com.seldera.gear;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static com.seldera.gear.RecordingEngine.calls;
import static com.seldera.gear.RecordingEngine.idle;
import static com.seldera.gear.RecordingEngine.newLoop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Keyboard, touch and Back on the game view and activity, with a loop that is not started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingEngine.class)
public class GearInputTest {

    static void key(int code) {
        // Only ACTION_DOWN is sent; no key-up follows.
        GearActivity.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void keyboardAndKeysEditTheTextAndCommitsReachTheEngine() {
        GameLoop loop = newLoop();
        GearView view = GearActivity.getView();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        loop.ShowOSK();
        idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        input.setComposingText("ab", 1);
        key(KeyEvent.KEYCODE_C);
        key(KeyEvent.KEYCODE_DEL);
        key(KeyEvent.KEYCODE_ENTER);
        // Composing "ab", then C and Delete cancel out and Enter adds a newline, giving "ab\n".
        assertEquals("ab\n", loop.GetOSKText());
        input.commitText("hi", 1);
        // Committed text goes to the engine at once as "text hi", and nothing else is logged.
        assertEquals(Arrays.asList("text hi"), calls);

        loop.HideOSK();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        key(KeyEvent.KEYCODE_C);
        // With the keyboard hidden, keys no longer change the text.
        assertEquals("ab\n", loop.GetOSKText());
    }

    @Test
    public void anEmptyComposingTextRemovesTheNewlineItDeletedAndNothingElse() {
        GameLoop loop = newLoop();
        loop.ShowOSK();
        InputConnection input = GearActivity.getView().onCreateInputConnection(new EditorInfo());
        input.setComposingText("Rdv", 1);
        input.setComposingText("", 1);
        // An empty composing text does not remove text composed before it: "Rdv" survives.
        assertEquals("Rdv", loop.GetOSKText());
        input.setComposingText("\n", 1);
        input.setComposingText("", 1);
        // A composed newline is taken back by the empty composition that follows, so the text is
        // "Rdv" again.
        assertEquals("Rdv", loop.GetOSKText());
        // The newline was already deleted with the rest of the text.
        loop.SetOSKText("");
        input.setComposingText("\n", 1);
        key(KeyEvent.KEYCODE_DEL);
        // Delete already removed the composed newline, so this empty composition must not remove
        // anything more from the empty text.
        input.setComposingText("", 1);
        assertEquals("", loop.GetOSKText());
    }

    @Test
    public void touchHandsPointersAsPairsAndEmptyOnRelease() {
        GearView.s_loop = newLoop();
        GearView view = GearActivity.getView();
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        ids[1].id = 1;
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 30;
        at[1].y = 40;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        // Each event sends all pointers as x,y pairs in pointer order, and ACTION_UP sends an
        // empty array rather than its own point.
        assertEquals(Arrays.asList("touch [10.0, 20.0]", "touch [10.0, 20.0, 30.0, 40.0]", "touch []"), calls);
    }

    @Test
    public void backOpensExitDialogWithSetTextsAndExitFinishesOnNextTick() {
        GameLoop loop = newLoop();
        loop.SetExitTexts("Quit?", "Yes", "No");
        key(KeyEvent.KEYCODE_BACK);
        GearActivity.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(GearActivity.getInstance().isFinishing());
        // Back down and up leave the activity running. The engine is asked processBack, declines,
        // and is then told shouldPause, while the exit dialog opens with the texts from
        // SetExitTexts.
        assertEquals(Arrays.asList("processBack", "shouldPause"), calls);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(d).getMessage());
        assertEquals("No", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(GearActivity.getInstance().isFinishing());
        // Confirming does not finish at once; the activity finishes on the next Tick.
        loop.Tick();
        assertTrue(GearActivity.getInstance().isFinishing());
    }

    @Test
    public void backGoesToKeyboardThenEngineBeforeAnyExitDialog() {
        GameLoop loop = newLoop();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        loop.ShowOSK();
        // With the keyboard open, Back before the IME is consumed by the view and closes the
        // keyboard.
        assertTrue(GearActivity.getView().onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
        assertFalse(loop.IsOSKVisible());

        RecordingEngine.takesBack = true;
        // When the engine takes Back, no dialog opens. The repeat does not reach the engine
        // either, so processBack is logged once.
        GearActivity.getInstance().dispatchKeyEvent(back);
        GearActivity.getInstance().dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, 0, 1));
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("processBack"), calls);
    }
}
