/*
 * Unity player activity that creates a KeybP bound to itself, so code holding the activity can
 * reach the keyboard helper through keyb.
 */
package com.dorvora.sunscoolplugin;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class OverrideUnityActivity extends UnityPlayerActivity {

    public KeybP keyb = new KeybP(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OverrideUnityActivity", "onCreate called!");
    }
}
