/*
 * Tests the plug-in object that the launched activity holds, under Robolectric; every test starts
 * the app's launcher activity afresh through StartExample.launch and takes its keyb. Tests open
 * the input dialog through open and fake an on-screen keyboard by shrinking the default display
 * and firing a layout pass on the decor view. They then read back what the plug-in reports: dialog
 * state, the active flag, heights and text.
 */
package com.dorvora.sunscoolplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class KeybPTest {
    private OverrideUnityActivity activity;
    private KeybP keyb;

    @Before
    public void start() throws ClassNotFoundException {
        activity = (OverrideUnityActivity) StartExample.launch();
        keyb = activity.keyb;
    }

    private String open(boolean hideInput) {
        // The colours and sizes are fixed so that openKeyboardShowsOneBottomDialogWithTheGivenLook
        // can check them: text colour, background, input height 120 and text size 30.
        return keyb.OpenKeyboard(hideInput, Color.RED, Color.YELLOW, 120, 30);
    }

    /** Shows a keyboard of the given height by shrinking the visible frame, then lays out the decor view. */
    private void keyboard(int heightPx) {
        View decor = activity.getWindow().getDecorView();
        // The decor view keeps its laid-out height, so shrinking the display leaves a gap of
        // exactly heightPx, which the tests below expect back from getKeyboardHeight.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - heightPx);
        // The assertions after each call only see the new display height once this layout pass has
        // been dispatched.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void theLaunchIntentStartsOverrideUnityActivityWhoseKeybWorksOnIt() {
        assertSame(activity, keyb.activity);
        assertEquals("ok", open(false));
        // The dialog's context is a wrapper around the activity, so its base context is the one
        // compared.
        assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void openKeyboardShowsOneBottomDialogWithTheGivenLook() {
        assertEquals("ok", open(false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
        EditText edit = keyb.setEditText;
        assertSame(dialog.getWindow().getDecorView(), edit.getRootView());
        assertEquals(Color.RED, edit.getCurrentTextColor());
        assertEquals(Color.YELLOW, ((ColorDrawable) edit.getBackground()).getColor());
        assertEquals(120, edit.getLayoutParams().height);
        assertEquals(30f, edit.getTextSize(), 0.01f);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

        // A second open reuses the dialog that is showing, even with hideInput changed, so only
        // one dialog is ever shown.
        assertEquals("ok", open(true));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void hiddenInputIsZeroHighAndSingleLineWithDone() {
        open(true);
        EditText edit = keyb.setEditText;
        assertEquals(0, edit.getLayoutParams().height);
        // Plain TYPE_CLASS_TEXT, so the multi-line flag is off; the action is masked because other
        // IME option bits may also be set.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
    }

    @Test
    public void setTextIsReadBackWithTheCursorAfterItAndIsRefusedWithoutADialog() {
        // With no dialog yet, setText is refused with this message and getText gives an empty
        // string instead of failing.
        assertEquals("setDialog == null", keyb.setText("early"));
        assertEquals("", keyb.getText());

        open(false);
        assertEquals("ok", keyb.setText("hello"));
        assertEquals("hello", keyb.getText());
        // A cursor at 5, the length of "hello", means it sits after the text.
        assertEquals(5, keyb.setEditText.getSelectionStart());
    }

    @Test
    public void hideKeyboardClosesTheDialogAndTheNextOpenBuildsAFreshOne() {
        open(false);
        keyb.setText("hello");
        // A keyboard is made to show first, so hideKeyboard has a shown state to reset.
        keyboard(200);
        Dialog first = ShadowDialog.getLatestDialog();

        // One call returns 0, closes the dialog, clears the active flag and empties the text.
        assertEquals(0, keyb.hideKeyboard());
        assertFalse(first.isShowing());
        assertFalse(keyb.isActive());
        assertEquals("", keyb.getText());

        // the keyboard is still up: once reset, the next layout counts it as shown again
        open(false);
        Dialog second = ShadowDialog.getLatestDialog();
        // A new Dialog object is built; the closed one is not shown again.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        keyboard(200);
        assertTrue(keyb.isActive());
    }

    @Test
    public void theKeyboardShowingMarksActiveAndItsHidingClosesTheDialog() {
        open(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // full is the height with no keyboard, the baseline for each difference below.
        int full = keyb.getViewHeight();

        // At the default density 1 dp is 1 px, so the threshold is 148 px; a 100 px gap stays
        // inactive, though both heights still follow it.
        keyboard(100); // less than 148 dp is no keyboard
        assertFalse(keyb.isActive());
        assertEquals(full - 100, keyb.getViewHeight());
        assertEquals(100, keyb.getKeyboardHeight());

        keyboard(200);
        assertTrue(keyb.isActive());
        // The debug string gives the raw gap, the 148 threshold and the shown flag: 200 is above
        // 148, so isShown=true.
        assertTrue(keyb.GetKeybHeightDefault().contains("heightDiff=200  estimatedKeyboardHeight=148  isShown=true"));
        assertEquals(full - 200, keyb.getViewHeight());
        assertEquals(200, keyb.getKeyboardHeight());

        // A gap of zero counts as the keyboard hiding, which closes the dialog with no
        // hideKeyboard call.
        keyboard(0);
        assertFalse(dialog.isShowing());
        assertFalse(keyb.isActive());
        assertTrue(keyb.GetKeybHeightDefault().contains("isShown=false"));
        assertEquals(full, keyb.getViewHeight());
        assertEquals(0, keyb.getKeyboardHeight());
    }

    @Test
    public void musicVolumeIsTheFractionOfTheStreamMaximum() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The expected value divides by the maximum read at run time, so it holds for any maximum
        // the shadow reports; flags 0 show no volume UI.
        assertEquals(5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), keyb.getMusicVolume(), 1e-6f);
    }

    @Test
    public void dpAndPxFollowTheScreenDensity() {
        // The default density is 1, so both conversions return their input; after +xhdpi it is 2,
        // so 10 dp is 20 px and 20 px is 10 dp.
        assertEquals(10, keyb.dpToPx(10));
        assertEquals(10, keyb.pxToDp(10));
        RuntimeEnvironment.setQualifiers("+xhdpi");
        assertEquals(20, keyb.dpToPx(10));
        assertEquals(10, keyb.pxToDp(20));
    }
}
