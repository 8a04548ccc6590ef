/*
 * Keeps one static list of IActivityListener objects and relays the pause and resume of the Unity
 * activity to them. registerActivityListener first hooks s_callbacks onto the Application of
 * UnityPlayer.currentActivity and then adds the listener. From then on, s_callbacks calls onPause
 * or onResume on a snapshot of the list, but only for the activity that is current at that moment.
 * The list and s_application are guarded by the class lock, and UnityPlayer.currentActivity must
 * be set before registerActivityListener or runOnUiThread is called.
 */
package com.cydevan.beacon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public final class Globals
{
    /**
     * Kept in registration order. add does no duplicate check, so a listener registered twice
     * hears each pause and resume twice.
     */
    private static final List<IActivityListener> s_listeners = new ArrayList<IActivityListener>();

    // The application that s_callbacks is registered on
    private static Application s_application;

    // Hands the game activity's pause and resume on to the registered listeners
    private static final Application.ActivityLifecycleCallbacks s_callbacks =
        new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
                // Compared by identity against currentActivity as it stands when the callback
                // runs, so other activities in the same application never reach the listeners.
                if (activity == UnityPlayer.currentActivity) {
                    for (IActivityListener l : listeners()) {
                        l.onPause();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == UnityPlayer.currentActivity) {
                    for (IActivityListener l : listeners()) {
                        l.onResume();
                    }
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        };

    private Globals()
    {
    }

    public static synchronized void registerActivityListener(IActivityListener listener)
    {
        Application application = UnityPlayer.currentActivity.getApplication();
        // Registers the callbacks once per Application instance, so one pause is not relayed
        // twice. A later call with the same application only adds to the list.
        if (application != s_application) {
            application.registerActivityLifecycleCallbacks(s_callbacks);
            s_application = application;
        }
        s_listeners.add(listener);
    }

    public static synchronized void unregisterActivityListener(IActivityListener listener)
    {
        // Removes one occurrence. An unknown listener leaves the list unchanged, and the lifecycle
        // callbacks stay registered either way.
        s_listeners.remove(listener);
    }

    public static void runOnUiThread(Runnable runnable)
    {
        // Not synchronized. Activity.runOnUiThread runs the task at once when called on the UI
        // thread and posts it otherwise.
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }

    // A copy, so a listener may unregister while it is called
    private static synchronized List<IActivityListener> listeners()
    {
        return new ArrayList<IActivityListener>(s_listeners);
    }
}
