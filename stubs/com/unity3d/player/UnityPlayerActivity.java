/*
 * Stand-in for Unity's game activity, which the game that loads this plug-in provides. Like the
 * engine, it makes itself UnityPlayer.currentActivity when it is created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
