// Stand-in for the Unity engine's player class, which no registry serves: only the member that
// this project's classes read. The engine's activity sets it when it starts.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
