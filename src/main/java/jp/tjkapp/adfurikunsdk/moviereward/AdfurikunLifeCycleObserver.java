package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

/**
 * Something that follows the lifecycle of its Activity {@code a}; {@code b} names it in logs.
 * AdfurikunSdk calls the hooks when that Activity changes state.
 */
public abstract class AdfurikunLifeCycleObserver {
    protected Activity a;
    protected String b;

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();
}
