/*
 * launch is the shared entry point: the other tests take their activity from it, so each runs the
 * same manifest-driven start-up. The start test then calls the plug-in in the order a script
 * would, opening before setText and hiding last. It prints each result instead of asserting it.
 */
package com.dorvora.sunscoolplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, with Robolectric as the host: Android starts the game's launcher activity, then the
 * calls that a Unity C# script makes on its {@code keyb} are made here and their results printed.
 * Run it with {@code mvn -B test -Dtest=StartExample}; a plain {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** Starts the activity that the manifest's launch intent names, as Android starts the game. */
    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // This is null if the manifest declares no launcher activity, and the next line would then
        // throw.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the window and decor view
        // exist before the plug-in is used.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity activity = launch();
        System.out.println("started: " + activity.getClass().getName());
        KeybP keyb = ((OverrideUnityActivity) activity).keyb;
        System.out.println("OpenKeyboard: " + keyb.OpenKeyboard(false, Color.BLACK, Color.WHITE, 200, 40));
        System.out.println("setText(\"Hello\"): " + keyb.setText("Hello"));
        System.out.println("getText: " + keyb.getText());
        System.out.println("isActive: " + keyb.isActive());
        System.out.println("GetKeybHeightDefault: " + keyb.GetKeybHeightDefault());
        System.out.println("getViewHeight: " + keyb.getViewHeight());
        System.out.println("getKeyboardHeight: " + keyb.getKeyboardHeight());
        System.out.println("getMusicVolume: " + keyb.getMusicVolume());
        System.out.println("dpToPx(10): " + keyb.dpToPx(10));
        // Hiding comes last so the following getText shows that the text was cleared.
        System.out.println("hideKeyboard: " + keyb.hideKeyboard());
        System.out.println("getText after hideKeyboard: \"" + keyb.getText() + "\"");
    }
}
