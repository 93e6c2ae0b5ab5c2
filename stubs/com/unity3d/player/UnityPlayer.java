// Stand-in for the Unity engine: no game runs here, so a message to a GameObject is only logged,
// under the tag "Unity", as "gameObject.method message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
