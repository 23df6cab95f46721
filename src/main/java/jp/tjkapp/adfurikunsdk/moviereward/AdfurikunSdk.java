/*
 * Holds one process-wide instance that tracks the current Activity and fans the Application's
 * lifecycle callbacks out to observers. init creates the instance on first call, registers it with
 * the Activity's Application when that differs from the last one, and sets currentActivity.
 * getInstance returns null until init has run. Each lifecycle hook passes its event only to
 * observers whose own activity is that same Activity, compared by identity.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide state of the ad package: the current Activity, and the observers that hear their
 * own Activity's lifecycle.
 */
public final class AdfurikunSdk implements Application.ActivityLifecycleCallbacks {
    private static AdfurikunSdk sInstance;

    public Activity currentActivity;
    private Application application;
    /**
     * Copy-on-write, so an observer may add or remove itself during a hook; the running loop keeps
     * the list as it was when the loop began.
     */
    private final CopyOnWriteArrayList<AdfurikunLifeCycleObserver> observers = new CopyOnWriteArrayList<AdfurikunLifeCycleObserver>();

    private AdfurikunSdk() {}

    public static synchronized void init(Activity activity) {
        if (sInstance == null) {
            sInstance = new AdfurikunSdk();
        }
        // Compared by reference, so repeated init from Activities of one Application registers the
        // callbacks only once.
        if (sInstance.application != activity.getApplication()) {
            sInstance.application = activity.getApplication();
            sInstance.application.registerActivityLifecycleCallbacks(sInstance);
        }
        sInstance.currentActivity = activity;
    }

    public static synchronized AdfurikunSdk getInstance() {
        return sInstance;
    }

    void addObserver(AdfurikunLifeCycleObserver observer) {
        // addIfAbsent compares with equals, so adding an observer twice leaves one entry and one
        // call per event.
        observers.addIfAbsent(observer);
    }

    void removeObserver(AdfurikunLifeCycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        for (AdfurikunLifeCycleObserver observer : observers) {
            if (observer.activity == activity) {
                observer.onStart();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Besides init, only a resume moves currentActivity.
        currentActivity = activity;
        for (AdfurikunLifeCycleObserver observer : observers) {
            if (observer.activity == activity) {
                observer.onResume();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (AdfurikunLifeCycleObserver observer : observers) {
            if (observer.activity == activity) {
                observer.onPause();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (AdfurikunLifeCycleObserver observer : observers) {
            if (observer.activity == activity) {
                observer.onStop();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (AdfurikunLifeCycleObserver observer : observers) {
            if (observer.activity == activity) {
                observer.onDestroy();
            }
        }
    }
}
