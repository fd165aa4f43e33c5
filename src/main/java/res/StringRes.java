package res;

import in.mellavo.common.R;

/** The app's string resources under their own names, as AlarmReceiver uses them. */
public final class StringRes {
    public static final int badge_completion_slot1_msg = R.string.badge_completion_slot1_msg;
    public static final int badge_completion_slot1_title = R.string.badge_completion_slot1_title;
    public static final int brain_slot2_msg = R.string.brain_slot2_msg;
    public static final int brain_slot2_title = R.string.brain_slot2_title;
    public static final int channel_name = R.string.channel_name;
    public static final int collection_completion_slot1_msg = R.string.collection_completion_slot1_msg;
    public static final int collection_completion_slot1_title = R.string.collection_completion_slot1_title;
    public static final int common_slot1_msg = R.string.common_slot1_msg;
    public static final int common_slot1_title = R.string.common_slot1_title;
    public static final int common_slot2_msg = R.string.common_slot2_msg;
    public static final int common_slot2_title = R.string.common_slot2_title;
    public static final int d0_main_notif_content = R.string.d0_main_notif_content;
    public static final int d0_main_notif_title = R.string.d0_main_notif_title;
    public static final int d1_c_slot1_msg = R.string.d1_c_slot1_msg;
    public static final int d1_c_slot1_title = R.string.d1_c_slot1_title;
    public static final int d1_c_slot2_msg = R.string.d1_c_slot2_msg;
    public static final int d1_c_slot2_title = R.string.d1_c_slot2_title;
    public static final int daily_rewards_slot1_msg = R.string.daily_rewards_slot1_msg;
    public static final int daily_rewards_slot1_title = R.string.daily_rewards_slot1_title;
    public static final int daily_rewards_slot2_msg = R.string.daily_rewards_slot2_msg;
    public static final int daily_rewards_slot2_title = R.string.daily_rewards_slot2_title;
    public static final int dp_above_slot_msg = R.string.dp_above_slot_msg;
    public static final int dp_above_slot_title = R.string.dp_above_slot_title;
    public static final int dp_mad_slot_msg = R.string.dp_mad_slot_msg;
    public static final int dp_mad_slot_title = R.string.dp_mad_slot_title;
    public static final int dp_urgent_slot_msg = R.string.dp_urgent_slot_msg;
    public static final int dp_urgent_slot_title = R.string.dp_urgent_slot_title;
    public static final int event_start_slot_msg = R.string.event_start_slot_msg;
    public static final int event_start_slot_title = R.string.event_start_slot_title;
    public static final int ladder_slot1_msg = R.string.ladder_slot1_msg;
    public static final int ladder_slot1_title = R.string.ladder_slot1_title;
    public static final int ladder_slot2_msg = R.string.ladder_slot2_msg;
    public static final int ladder_slot2_title = R.string.ladder_slot2_title;
    public static final int puzzle_slot_msg = R.string.puzzle_slot_msg;
    public static final int puzzle_slot_title = R.string.puzzle_slot_title;
    public static final int spe_event_end_slot_msg = R.string.spe_event_end_slot_msg;
    public static final int spe_event_end_slot_title = R.string.spe_event_end_slot_title;
    public static final int spe_event_start_slot_msg = R.string.spe_event_start_slot_msg;
    public static final int spe_event_start_slot_title = R.string.spe_event_start_slot_title;
    public static final int spe_med_day_slot1_msg = R.string.spe_med_day_slot1_msg;
    public static final int spe_med_day_slot1_title = R.string.spe_med_day_slot1_title;
    public static final int spe_scene_completion_slot_msg = R.string.spe_scene_completion_slot_msg;
    public static final int spe_scene_completion_slot_title = R.string.spe_scene_completion_slot_title;
    public static final int spe_stage_completion_slot_msg = R.string.spe_stage_completion_slot_msg;
    public static final int spe_stage_completion_slot_title = R.string.spe_stage_completion_slot_title;

    private StringRes() {
    }
}
