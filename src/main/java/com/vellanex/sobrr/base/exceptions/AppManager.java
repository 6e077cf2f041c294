package com.vellanex.sobrr.base.exceptions;

import android.app.Activity;
import android.os.Process;

import com.vellanex.sobrr.base.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The stack of live activities: each adds itself when it is created and leaves through
 * finishTargetActivity when it is destroyed. The top is the activity created last.
 */
public class AppManager {

    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * The activity created last that is still alive, or null when there is none.
     */
    public synchronized Activity getCurrentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * Takes the activity off the stack and finishes it unless it is finishing already.
     */
    public void finishTargetActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (this) {
            activityStack.remove(activity);
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every activity but the main screen.
     */
    public void finishAllActivityExceptMain() {
        for (Activity activity : snapshot()) {
            if (!(activity instanceof MainActivity)) {
                finishTargetActivity(activity);
            }
        }
    }

    /**
     * Finishes every activity and ends the app's process.
     */
    public void exitApp() {
        for (Activity activity : snapshot()) {
            finishTargetActivity(activity);
        }
        Process.killProcess(Process.myPid());
    }

    private synchronized List<Activity> snapshot() {
        return new ArrayList<Activity>(activityStack);
    }
}
