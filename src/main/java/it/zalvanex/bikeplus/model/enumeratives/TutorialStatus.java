/*
 * Lists the tutorial steps, each bundling three Android resource ids: an icon drawable, a title
 * string and a message string, all read back through the getters. The constants form a dashboard
 * group followed by a slider group. Their declaration order fixes ordinal() and values().
 */
package it.zalvanex.bikeplus.model.enumeratives;

import it.zalvanex.bikeplus.R;

public enum TutorialStatus {
    // DASHBOARD
    DASHBOARD_FIRST_SCREEN(R.drawable.tutorial_swipe_left, R.string.tutorial_title_first_step, R.string.tutorial_message_first_step),
    DASHBOARD_DISCONNECT(R.drawable.tutorial_swipe_right, R.string.tutorial_title_disconnect, R.string.tutorial_message_disconnect),
    DASHBOARD_LOCK_BIKE(R.drawable.tutorial_lock, R.string.tutorial_title_lock, R.string.tutorial_message_lock),
    DASHBOARD_INFO_BTN(R.drawable.tutorial_more_info, R.string.tutorial_title_info, R.string.tutorial_message_info),
    DASHBOARD_DISPLAY_BTN(R.drawable.tutorial_hybrid_monitor, R.string.tutorial_title_hybrid_monitor, R.string.tutorial_message_hybrid_monitor),
    DASHBOARD_RESET_KM(R.drawable.tutorial_reset_km, R.string.tutorial_title_reset_km, R.string.tutorial_message_reset_km),
    /**
     * Reuses the same swipe-left drawable as DASHBOARD_FIRST_SCREEN, so icon ids are not unique
     * across steps.
     */
    DASHBOARD_ALMOST_DONE(R.drawable.tutorial_swipe_left, R.string.tutorial_title_almost_done, R.string.tutorial_message_almost_done),
    // SLIDER
    SLIDER_EXPLANATION(R.drawable.tutorial_touch_right, R.string.tutorial_title_power_you_need, R.string.tutorial_message_power_you_need),
    SLIDER_BRAKE(R.drawable.tutorial_recover_energy, R.string.tutorial_title_ebrake, R.string.tutorial_message_ebrake),
    SLIDER_SUCCESS(R.drawable.tutorial_ready_to_go, R.string.tutorial_title_success, R.string.tutorial_message_success);

    /**
     * The zero defaults are always replaced, because every constant passes all three ids to the
     * constructor.
     */
    private int iconId = 0;
    private int titleId = 0;
    private int messageId = 0;

    /**
     * The ids are generated R constants and are stored without any check.
     */
    TutorialStatus(int iconId, int titleId, int messageId) {
        this.iconId = iconId;
        this.titleId = titleId;
        this.messageId = messageId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getMessageId() {
        return messageId;
    }
}
