/*
 * Gives a Unity activity an on-screen text field with the soft keyboard. OpenKeyboard stores the
 * styling options, adds one global layout listener to the decor view and posts createEditText to
 * the UI thread. createEditText builds a non-modal Dialog holding an EditText at the bottom of the
 * screen. The listener compares the decor view height with its visible frame and keeps the
 * keyboard state in wasOpened: when the keyboard goes away the dialog is dismissed, and when it
 * appears bActive becomes true. getText, setText and hideKeyboard work on that dialog, while
 * PlayMidi separately fetches or locates a JET file and plays one segment.
 */
package com.dorvora.sunscoolplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.JetPlayer;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class KeybP {
    /**
     * When true, createEditText gives the field zero height, a nearly transparent background and a
     * single-line Done action, so mostly the keyboard alone shows.
     */
    boolean hideInput = false;
    boolean isListener=false;
    /**
     * Handed from setText to setStrEditText: written on the caller's thread and read later on the
     * UI thread.
     */
    String setStrText = "";
    int editText_Height_dp = 200, editText_sizeFont_dp = 40;
    /**
     * Set by KeybVisibilityChanged once the keyboard is seen; cleared by hideDialog and by the
     * dialog's dismiss listener.
     */
    boolean bActive = false;
    int idLay;
    int editTextColorF = Color.BLACK;
    int editTextColorB = Color.WHITE;
    /**
     * Last keyboard state that isKeyboardShown acted on; only a change from this value reaches
     * KeybVisibilityChanged.
     */
    private  boolean wasOpened=false;
    public  UnityPlayerActivity activity;

    public KeybP (UnityPlayerActivity activity) {
        this.activity = activity;
    }

    public boolean isActive() {
        return bActive;
    }
    /**
     * Returns the empty string while no dialog exists; otherwise reads the field directly, without
     * posting to the UI thread.
     */
    public String getText() {
        if (setDialog!=null) {
            return setEditText.getText().toString();
        }else
        {
            return "";
        }
    }
    /**
     * Written by each setStrEditText run; setText returns whatever this holds at the moment it
     * posts, which is "no set" before the first run.
     */
    String sResSetText="no set";
    /**
     * Stores the text and posts the update to the UI thread. Exceptions come back as strings, so
     * the caller always gets text rather than a thrown error.
     */
    public String setText(String s) {
        try {
            if (setDialog!=null) {
                setStrText = s;
                activity.runOnUiThread(setStrEditText);
                return sResSetText;
            } else
            {
                return "setDialog == null";
            }
        } catch
        (NullPointerException   |
        ClassCastException |
        IllegalStateException|
        IllegalThreadStateException |
        SecurityException|
        TypeNotPresentException|
        UnsupportedOperationException e)
        {
            return e.toString();
        } catch (Exception e)
        {
            return e.toString()+" ?error";
        }
    }

    /**
     * Height in pixels of the window's visible frame, or -2 when there is no decor view.
     */
    public int getViewHeight() {
        View v = activity.getWindow().getDecorView();
        if(v==null)
        {
           return  -2;
        }
        Rect r = new Rect();
        v.getWindowVisibleDisplayFrame(r);
        return r.height();
    }

    /**
     * Decor view height minus visible frame height; e.g. a 2000 px view with a 1200 px visible
     * frame gives 800.
     */
    public int getKeyboardHeight() {
        View v = activity.getWindow().getDecorView();
        Rect r = new Rect();
        v.getWindowVisibleDisplayFrame(r);
        return v.getHeight() - r.height();
    }
    public float getMusicVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The cast applies to the current volume before dividing, so the division is in floating
        // point; e.g. 5 of 15 gives about 0.333.
        return (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC)/audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * The live input dialog; null means none is open, and OpenKeyboard builds one only while this
     * is null.
     */
    private Dialog setDialog;

    private void SetDialog(Dialog setDialog)
    {
        this.setDialog = setDialog;
        // The identity check means the dismissal of an older dialog cannot clear a newer one
        // stored here.
        this.setDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                bActive=false;
                // so that the next OpenKeyboard builds a fresh dialog
                if (KeybP.this.setDialog == dialogInterface) KeybP.this.setDialog = null;
            }
        });
    }

    //---------------------------------------Midi
    public  boolean PlayMidi(String sLink, int segmentNum,
                          int libNum,
                          int repeatCount,
                          int transpose  ,// <-- zero indicates no transposition
                          int muteFlags
    ) {
        // Starts as the link itself, so when URL parsing fails the link is used unchanged as a
        // local path.
        String path=sLink;
        try {

            URL url = new URL(sLink);
            // Keeps the leading slash; a link ending in /song.jet gives "/song.jet", so the path
            // below becomes folderPath + "/song.jet".
            String sFileName=sLink.substring(sLink.lastIndexOf('/'));
            InputStream input = url.openStream();
            String folderPath = Environment.getExternalStorageDirectory().getPath()+"/Jet";
            // The result of mkdir is ignored; a folder that already exists is fine.
            new File(folderPath).mkdir();
            path = folderPath + sFileName;
            copyInputStreamToFile(input,new File(path));
        } catch (MalformedURLException e) {
            // a local file path, played below
        } catch (Exception e) {
            // Network or storage failures only raise an alert; the isFile check below then decides
            // whether to go on.
            ShowAlert("PlayMidi error",e.toString());
            e.printStackTrace();
        }

        // A failed copy deletes its partial file, so this check also catches interrupted
        // downloads.
        if(!new File(path).isFile())
        {
            ShowAlert("PlayMidi error","Путь "+path+" не найден!");
            return false;
        }
        // getJetPlayer returns the process-wide JetPlayer; the segment is queued with user ID 0
        // and then play starts the queue.
        JetPlayer jetPlayer = JetPlayer.getJetPlayer();

        if (jetPlayer.loadJetFile(path)) {
            jetPlayer.queueJetSegment(segmentNum, libNum, repeatCount, transpose, muteFlags, (byte) 0);
            return jetPlayer.play();
        } else {
            ShowAlert("PlayMidi error","loadJetFile not loaded!");
        }
        return  false;
    }

    private void ShowAlert(String title, String message)
    {
        // The title doubles as the log tag; the alert can only be closed with its single button.
        Log.d(title, message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton("ОК",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

    /**
     * Copies in 2048-byte chunks until read stops returning data. On any error the target file is
     * deleted, and both streams are closed in finally.
     */
    private void copyInputStreamToFile( InputStream in, File file ) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[2048];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch (Exception e) {
            ShowAlert("copyInputStreamToFile",e.toString());
            e.printStackTrace();
            file.delete();
        }
        finally {
            try{
                if(out!=null){
                    out.close();
                }
                in.close();
            } catch (IOException e) {
                ShowAlert("copyInputStreamToFile",e.toString());
                e.printStackTrace();
            }

        }
    }
    //---------------------------------------Midi

    private boolean AddIsKeybShownOnGlobalLayoutListener()
    {
        View decorView = activity.getWindow().getDecorView();
        if(decorView==null)
        {
            // Returning false leaves isListener false, so the next OpenKeyboard call tries to add
            // the listener again.
            return false;
        }
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Runs on every layout pass; isKeyboardShown ignores passes where the state
                    // has not changed.
                    isKeyboardShown(activity.getWindow().getDecorView());
                }
            }
        );
        return true;
    }

    private String isKeyboardShown(View rootView) {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        // the keyboard counts as shown once the visible frame shrinks by at least this many dp
        int keyboardDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48: 0;
        // Threshold is 148 dp on Lollipop and later, 100 dp before; at density 3.0, 148 dp is 444
        // px, so a heightDiff of 900 counts as shown.
        keyboardDp += 100;
        int estimatedKeyboardHeight = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            keyboardDp,
            metrics);

        int heightDiff = rootView.getHeight() - (r.bottom - r.top);
        boolean isShown = heightDiff >= estimatedKeyboardHeight;
        // No state change, so nothing is triggered; the diagnostic string is still returned.
        if (isShown == wasOpened) {
            Log.d("Keyboard state", "Ignoring global layout change...");
            return "heightDiff="+heightDiff+"  estimatedKeyboardHeight="+
                estimatedKeyboardHeight+
                "  isShown="+isShown
                +"  wasOpened="+wasOpened;
        }
        wasOpened = isShown;
        // wasOpened is updated first, so a layout pass caused by this call is seen as no change.
        KeybVisibilityChanged(isShown);
        return "heightDiff="+heightDiff+"  estimatedKeyboardHeight="+
            estimatedKeyboardHeight+
            "  isShown="+isShown
            +"  wasOpened="+wasOpened;
    }

    private void KeybVisibilityChanged(boolean visibility)
    {
        // Closing the keyboard by any means, such as the back key, also closes the input dialog.
        if(visibility==false)
        {
            hideDialog();
        } else
        {
            bActive=true;
        }
    }

    public String GetKeybHeightDefault()
    {
        // Runs the same check once on demand and returns its diagnostics; if the state changed it
        // can also open or hide the dialog from the caller's thread.
        return isKeyboardShown(activity.getWindow().getDecorView());
    }
    public String OpenKeyboard(boolean hideInput,
                               int editTextColorF,
                               int editTextColorB,
                               int editText_Height_dp,
                               int editText_sizeFont_dp) {
        try {
            // Stored before posting because createEditText reads these fields when it runs; they
            // take effect only when a new dialog is built.
            this.hideInput = hideInput;
            this.editTextColorF=editTextColorF;
            this.editTextColorB=editTextColorB;
            this.editText_Height_dp = editText_Height_dp;
            this.editText_sizeFont_dp = editText_sizeFont_dp;

            if(isListener==false) {
                isListener=AddIsKeybShownOnGlobalLayoutListener();
            }
            if (setDialog == null) {
                activity.runOnUiThread(createEditText);
            }
            // Returned once the work is posted, before any dialog is shown.
            return "ok";
        }
        catch (NullPointerException   |
            ClassCastException |
            IllegalStateException|
            IllegalThreadStateException |
            SecurityException|
            TypeNotPresentException|
            UnsupportedOperationException e)
        {
            return e.toString();
        } catch (Exception e)
        {
            return e.toString()+" ?error";
        }
    }

    public int hideKeyboard() {

        hideDialog();
        // Resetting the state means the next keyboard appearance is treated as a change and sets
        // bActive again.
        wasOpened=false;
        return 0;
    }
    private void hideDialog(){
        bActive=false;
        if (setDialog != null) {
            // dismiss also fires the dismiss listener; setting null here clears the dialog right
            // away instead of waiting for that callback.
            setDialog.dismiss();
            setDialog=null;
        }
    }

    public int dpToPx(int dp)
    {
        // Uses physical horizontal dpi over 160; e.g. xdpi 320 gives a factor of 2, so 50 dp
        // becomes 100 px. pxToDp divides by the same factor and rounds.
        return Math.round(
            dp * (activity.getWindow().getDecorView().getResources().getDisplayMetrics().xdpi /
                DisplayMetrics.DENSITY_DEFAULT));
    }
    public int pxToDp(int px)
    {
        return  Math.round(
            px / (activity.getWindow().getDecorView().getResources().getDisplayMetrics().xdpi /
            DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * <b>Change InputType and ImeOptions at the same time</b>
     * <p/>
     * Pass 0 as type to keep the current input type.
     *
     * @param editText The View for which put input type
     * @param type The type of input field (InputType)
     * @param imeOptions The IME Options (EditorInfo)
     */
    private void changeInputTypeAndImeOptions(EditText editText, int type, int imeOptions) {
        // IF TYPE == 0 (NULL) keep the current InputType
        type = type == 0 ? editText.getInputType() : type;

        // keep the soft keyboard out of fullscreen mode
        imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        editText.setImeOptions(imeOptions);
        editText.setInputType(type);

        // restart input so the new settings take effect
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.restartInput(editText);
    }

    /**
     * <b>Change InputType</b>
     * <p/>
     * Pass 0 as type to keep the current input type.
     *
     * @param editText The View for which put input type
     * @param type The type of input field (InputType)
     */
    private void changeInputType(EditText editText, int type) {
        // IF TYPE == 0 (NULL) keep the current InputType
        type = type == 0 ? editText.getInputType() : type;

        editText.setInputType(type);

        // restart input so the new settings take effect
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.restartInput(editText);
    }

    private int showSoftKeyboard()
    {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        return 1;
    }

    /**
     * Runs on the UI thread; the cursor is moved to the end of the new text.
     */
    Runnable setStrEditText = new Runnable() {

        public void run() {
            if (setEditText != null) {
                setEditText.setText(setStrText);
                setEditText.setSelection(setStrText.length());
                sResSetText="ok";
            } else {
                sResSetText = "setEditText == null";
            }
        }
    };

    /**
     * Field of the most recent dialog; it is not cleared on dismiss, so getText checks setDialog
     * instead.
     */
    EditText setEditText;
    Runnable createEditText = new Runnable() {
        public void run() {
            View decorView = activity.getWindow().getDecorView();
            // With no decor view, no dialog is made and setDialog stays null.
            // A run queued before an earlier one stored its dialog makes none.
            if(decorView==null || setDialog != null)
            {
                return;
            }
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);

            int height=editText_Height_dp;
            if (hideInput) height = 0;
            LinearLayout formLayout = new LinearLayout(activity);
            // Width is the visible frame width minus 10 px, with weight 80; the same object is
            // later given to the EditText.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(r.width() - 10, height, 80.0f);
            formLayout.setOrientation(LinearLayout.HORIZONTAL);
            formLayout.setLayoutParams(lp);

            setEditText = new EditText(activity);
            if (hideInput) {
                // Hidden mode is a single-line field with a Done action and no fullscreen
                // keyboard.
                changeInputTypeAndImeOptions(setEditText, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE);
            }
            else
            {
                // Visible mode allows multi-line text with autocorrect.
                changeInputType(setEditText, InputType.TYPE_CLASS_TEXT|
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT|
                InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE|
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

            setEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, editText_sizeFont_dp);
            setEditText.setTextColor(editTextColorF);
            setEditText.setBackgroundColor(editTextColorB);
            setEditText.setHint("");
            // lp is shared with formLayout, so these margins are set on the object both views
            // hold.
            lp.setMargins(1, 1, 1, 1);
            setEditText.setGravity(Gravity.TOP);
            setEditText.setLayoutParams(lp);

            formLayout.addView(setEditText);

            Dialog d = new Dialog(activity);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = d.getWindow();
            // Non-touch-modal lets touches outside the dialog reach the Unity view behind it, and
            // clearing the dim keeps the game undimmed.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM);

            ColorDrawable background = new ColorDrawable(Color.BLACK);
            if (hideInput) {
                // Alpha 10 out of 255 leaves the black background almost invisible in hidden mode.
                background.setAlpha(10);
            } else {
                background.setAlpha(255);
            }
            window.setBackgroundDrawable(background);

            d.setContentView(formLayout);
            setEditText.setFocusableInTouchMode(true);
            // The keyboard is forced visible only when the field actually takes focus.
            if (setEditText.requestFocus()) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            d.show();

            // Stored after show, which also attaches the dismiss listener that clears bActive and
            // this reference.
            SetDialog(d);
        }
    };
}
