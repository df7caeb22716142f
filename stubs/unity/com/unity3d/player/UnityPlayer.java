// Stand-in for Unity's com.unity3d.player.UnityPlayer, the host engine that loads the plugins.
// Unity is not rebuilt: this only logs what the game would receive, under the tag "Unity", as
// "<gameObject>.<method>: <message>". It is left out of the plugin jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

  public static final String TAG = "Unity";

  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i(TAG, gameObject + "." + method + ": " + message);
  }
}
