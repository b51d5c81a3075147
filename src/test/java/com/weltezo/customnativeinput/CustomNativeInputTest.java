/*
 * Checks the native text input that the game shows over Unity through CustomNativeInput. Each test
 * opens the textArea field, then moves a simulated soft keyboard by shrinking the default display.
 * The tests then read what was sent to the "Chat" object through UnityPlayer.sentMessages. Most
 * steps post work to the main looper, so each call is followed by an idle before the view is
 * inspected.
 */
package com.weltezo.customnativeinput;

import static org.junit.Assert.*;
import static com.syverio.client.core.GameRun.startGame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class CustomNativeInputTest {

    /** The soft keyboard covering the bottom of the game window by this many pixels. */
    private static void keyboard(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text of the latest message sent to the method, or null if none was sent, and
     * checks that every such message targets "Chat".
     */
    private static String last(String method) {
        String found = null;
        for (String[] m : UnityPlayer.sentMessages) {
            if (m[1].equals(method)) {
                assertEquals("Chat", m[0]);
                found = m[2];
            }
        }
        return found;
    }

    @Test
    public void showTypeSendKeyboardHeightAndClose() {
        // A device starts the game in touch mode, where only a view focusable in touch mode takes the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Activity activity = startGame();
        assertTrue(activity.getWindow().getDecorView().isInTouchMode());
        UnityPlayer.sentMessages.clear();
        CustomNativeInput input = new CustomNativeInput();
        // Looks the field id up by name because the view is created at runtime.
        int id = activity.getResources().getIdentifier("textArea", "id", activity.getPackageName());

        // Of the numbers, 30 becomes the text size, 10 the x position and 20 the gap kept above
        // the keyboard.
        input.ShowVirtualOnScreenKeyBoard("hello", "Chat", 30, 10, 20, 200, 60);
        shadowOf(Looper.getMainLooper()).idle();
        EditText area = activity.findViewById(id);
        assertEquals("hello", area.getText().toString());
        assertEquals(30f, area.getTextSize(), 0.01f);
        // The cursor is placed at the end of "hello", index 5.
        assertEquals(5, area.getSelectionStart());
        assertTrue(area.isFocused());
        assertEquals(View.VISIBLE, area.getVisibility());

        // Send passes the current text to the game and empties the field.
        area.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("hello", last("SendKeyPressed"));
        assertEquals("", area.getText().toString());

        keyboard(activity, 200);
        assertEquals("200", last("SetVirtualKeyBoardHeight"));
        assertEquals(200, input.GetVirtualKeyBoardHeightInPixels());
        int rootHeight = area.getRootView().getHeight();
        assertEquals(10f, area.getX(), 0.01f);
        // With a 200-pixel keyboard, the field's top sits at root height minus 200, minus its own
        // height, minus the 20-pixel gap.
        assertEquals(rootHeight - 200 - area.getHeight() - 20, area.getY(), 0.01f);

        area.setText("bye");
        // Closing with true sends the typed text and removes the field from its parent.
        input.CloseVirtualOnScreenKeyBoard(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bye", last("SetMessageTypedByPlayer"));
        assertNull(activity.findViewById(id));
        assertNull(area.getParent());
    }

    @Test
    public void keyboardDismissedByPlayerSendsTextAndRemovesInput() {
        Activity activity = startGame();
        UnityPlayer.sentMessages.clear();
        CustomNativeInput input = new CustomNativeInput();
        int id = activity.getResources().getIdentifier("textArea", "id", activity.getPackageName());
        input.ShowVirtualOnScreenKeyBoard("", "Chat", 24, 0, 0, 200, 60);
        shadowOf(Looper.getMainLooper()).idle();
        // A zero-height keyboard before any keyboard has appeared reports no height.
        keyboard(activity, 0);
        assertNull(last("SetVirtualKeyBoardHeight"));

        keyboard(activity, 150);
        ((EditText) activity.findViewById(id)).setText("typed");
        // The keyboard falling back to 0 after showing reports 0, sends the typed text and removes
        // the field.
        keyboard(activity, 0);
        assertEquals("0", last("SetVirtualKeyBoardHeight"));
        assertEquals("typed", last("SetMessageTypedByPlayer"));
        assertNull(activity.findViewById(id));
        assertEquals(0, input.GetVirtualKeyBoardHeightInPixels());
        // Unity's own close after the player's has nothing left to remove.
        input.CloseVirtualOnScreenKeyBoard(false);
        // Runs the posted close; the test only needs this to finish without an exception.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
