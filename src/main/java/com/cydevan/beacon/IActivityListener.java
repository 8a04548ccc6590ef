package com.cydevan.beacon;

// Hears the pause and resume of the game's activity
public interface IActivityListener
{
    void onPause();
    void onResume();
}
