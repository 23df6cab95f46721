package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

/**
 * Something that follows the lifecycle of its Activity {@code activity}; {@code name} names it in logs.
 * AdfurikunSdk calls the hooks when that Activity changes state.
 */
public abstract class AdfurikunLifeCycleObserver {
    /**
     * AdfurikunSdk compares this by identity with the Activity whose state changed; only matching
     * observers run their hooks.
     */
    protected Activity activity;
    protected String name;

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();
}
