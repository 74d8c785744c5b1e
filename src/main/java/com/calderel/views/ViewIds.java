/*
 * Lists named int identifiers as public static final fields of a final class with no methods.
 * Every value exceeds the one declared before it, gaps separate many of them, and two fields,
 * layout and textView, are set in a static initializer instead of at their declarations.
 */
package com.calderel.views;

public final class ViewIds {
    /**
     * The first nineteen fields, action_bar through activity_chooser_view_content, run without a
     * gap from 2131165197 to 2131165215.
     */
    public static final int action_bar = 2131165197;
    public static final int action_bar_activity_content = 2131165198;
    public static final int action_bar_container = 2131165199;
    public static final int action_bar_root = 2131165200;
    public static final int action_bar_spinner = 2131165201;
    public static final int action_bar_subtitle = 2131165202;
    public static final int action_bar_title = 2131165203;
    public static final int action_container = 2131165204;
    public static final int action_context_bar = 2131165205;
    public static final int action_divider = 2131165206;
    public static final int action_image = 2131165207;
    public static final int action_menu_divider = 2131165208;
    public static final int action_menu_presenter = 2131165209;
    public static final int action_mode_bar = 2131165210;
    public static final int action_mode_bar_stub = 2131165211;
    public static final int action_mode_close_button = 2131165212;
    public static final int action_text = 2131165213;
    public static final int actions = 2131165214;
    public static final int activity_chooser_view_content = 2131165215;
    /**
     * add comes after a skipped value, 2131165216, and from here the values jump irregularly, for
     * instance from alertTitle at 2131165221 to async at 2131165228.
     */
    public static final int add = 2131165217;
    public static final int alertTitle = 2131165221;
    public static final int async = 2131165228;
    public static final int blocking = 2131165237;
    public static final int bottom = 2131165238;
    public static final int buttonPanel = 2131165244;
    public static final int checkbox = 2131165253;
    public static final int chronometer = 2131165254;
    public static final int content = 2131165258;
    public static final int contentPanel = 2131165259;
    public static final int custom = 2131165261;
    public static final int customPanel = 2131165262;
    public static final int decor_content_parent = 2131165266;
    public static final int default_activity_button = 2131165267;
    public static final int edit_query = 2131165284;
    public static final int end = 2131165286;
    public static final int expand_activities_button = 2131165288;
    public static final int expanded_menu = 2131165289;
    public static final int forever = 2131165299;
    public static final int group_divider = 2131165305;
    public static final int home = 2131165308;
    public static final int icon = 2131165311;
    public static final int icon_group = 2131165312;
    public static final int image = 2131165317;
    public static final int imageView = 2131165318;
    public static final int info = 2131165321;
    public static final int italic = 2131165328;
    /**
     * This blank final is set in the static block to 2131165334, between italic (2131165328) and
     * left (2131165335). Since it is not a compile-time constant, it is read at run time, it
     * causes ViewIds to be initialized on first use, and it is rejected as a switch case label.
     */
    public static final int layout;
    public static final int left = 2131165335;
    public static final int line1 = 2131165337;
    public static final int line3 = 2131165338;
    public static final int listMode = 2131165340;
    public static final int list_item = 2131165341;
    public static final int llayout = 2131165342;
    public static final int message = 2131165344;
    public static final int multiply = 2131165347;
    public static final int none = 2131165350;
    public static final int normal = 2131165351;
    /**
     * notification_background, notification_main_column and notification_main_column_container
     * take three consecutive values, 2131165352 to 2131165354.
     */
    public static final int notification_background = 2131165352;
    public static final int notification_main_column = 2131165353;
    public static final int notification_main_column_container = 2131165354;
    public static final int parentPanel = 2131165359;
    public static final int progress_circular = 2131165372;
    public static final int progress_horizontal = 2131165373;
    public static final int radio = 2131165375;
    public static final int right = 2131165381;
    public static final int right_icon = 2131165382;
    public static final int right_side = 2131165383;
    /**
     * screen through shortcut form the longest unbroken run: sixteen fields from 2131165385 to
     * 2131165400.
     */
    public static final int screen = 2131165385;
    public static final int scrollIndicatorDown = 2131165386;
    public static final int scrollIndicatorUp = 2131165387;
    public static final int scrollView = 2131165388;
    public static final int search_badge = 2131165389;
    public static final int search_bar = 2131165390;
    public static final int search_button = 2131165391;
    public static final int search_close_btn = 2131165392;
    public static final int search_edit_frame = 2131165393;
    public static final int search_go_btn = 2131165394;
    public static final int search_mag_icon = 2131165395;
    public static final int search_plate = 2131165396;
    public static final int search_src_text = 2131165397;
    public static final int search_voice_btn = 2131165398;
    public static final int select_dialog_listview = 2131165399;
    public static final int shortcut = 2131165400;
    public static final int spacer = 2131165405;
    public static final int split_action_bar = 2131165407;
    public static final int src_atop = 2131165411;
    public static final int src_in = 2131165412;
    public static final int src_over = 2131165413;
    public static final int start = 2131165415;
    /**
     * submenuarrow through tag_unhandled_key_listeners take six consecutive values, 2131165422 to
     * 2131165427.
     */
    public static final int submenuarrow = 2131165422;
    public static final int submit_area = 2131165423;
    public static final int tabMode = 2131165424;
    public static final int tag_transition_group = 2131165425;
    public static final int tag_unhandled_key_event_manager = 2131165426;
    public static final int tag_unhandled_key_listeners = 2131165427;
    /**
     * text through titleDividerNoCustom cover 2131165429 to 2131165436 in order with no gap, and
     * that run depends on textView receiving 2131165433 in the static block.
     */
    public static final int text = 2131165429;
    public static final int text2 = 2131165430;
    public static final int textSpacerNoButtons = 2131165431;
    public static final int textSpacerNoTitle = 2131165432;
    /**
     * Like layout, this is a blank final, so its value is not copied into using classes at compile
     * time. Changing its number in the static block reaches those classes without recompiling
     * them, while a change to any constant-initialized field here reaches them only after they are
     * recompiled.
     */
    public static final int textView;
    public static final int time = 2131165434;
    public static final int title = 2131165435;
    public static final int titleDividerNoCustom = 2131165436;
    public static final int title_template = 2131165438;
    public static final int top = 2131165446;
    public static final int topPanel = 2131165447;
    public static final int uniform = 2131165452;
    public static final int up = 2131165453;
    /**
     * wrap_content has the largest value in the class, 2131165460.
     */
    public static final int wrap_content = 2131165460;

    static {
        // Each blank final is assigned here exactly once, and neither assignment depends on the
        // other, so their order does not matter.
        layout = 2131165334;
        textView = 2131165433;
    }
}
