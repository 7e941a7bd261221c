// Stand-in for Firebase's Unity messaging activity, which no registry serves: the engine's
// activity and nothing more.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unlike Firebase's activity, this one forwards no incoming notification intents.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
