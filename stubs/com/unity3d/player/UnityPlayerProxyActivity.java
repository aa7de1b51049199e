/*
 * Stand-in for Unity's proxy activity, which the game that loads this plug-in provides. The
 * plug-in only takes its simple name, as the name of its preferences file.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerProxyActivity extends Activity {
}
