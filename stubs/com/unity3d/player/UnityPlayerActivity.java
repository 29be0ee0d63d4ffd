// Stand-in for the Unity engine's UnityPlayerActivity (the host, not rebuilt): a plain Activity, so that
// the plug-in compiles and runs under Robolectric. In a game, Unity's own class takes its place.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's class builds and shows the game's player view; this one adds none.
 */
public class UnityPlayerActivity extends Activity {
}
