package it.zalvanex.bikeplus.model;

import it.zalvanex.bikeplus.activity.BaseActivity;

/**
 * Tells when the app goes to the background: a screen stops while no other screen was resumed
 * after it. The demo thread is paused there and resumed when a screen comes back.
 */
public class BackgroundRecognizer {

    public enum ActivityEventForBackgroundRecognizer {
        ON_RESUME, ON_PAUSE, ON_STOP
    }

    private static BackgroundRecognizer _instance = null;

    public static BackgroundRecognizer instance() {
        if (_instance == null)
            _instance = new BackgroundRecognizer();
        return _instance;
    }

    private BaseActivity lastResumedActivity = null;
    private boolean inBackground = false;

    private BackgroundRecognizer() {
    }

    public void setEventHappensForBaseActivity(ActivityEventForBackgroundRecognizer event, BaseActivity activity) {
        switch (event) {
            case ON_RESUME:
                lastResumedActivity = activity;
                if (inBackground) {
                    inBackground = false;
                    DemoModeService.instance().resumeDemoThread();
                }
                break;
            case ON_STOP:
                if (lastResumedActivity == activity) {
                    inBackground = true;
                    DemoModeService.instance().pauseDemoThread();
                }
                break;
            default:
                break;
        }
    }
}
