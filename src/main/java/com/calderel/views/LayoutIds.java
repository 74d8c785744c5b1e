/*
 * Groups named int identifiers as public static final fields with no behaviour, each larger than
 * the one before; all but one are compile-time constants, and that one is set in a static
 * initializer.
 */
package com.calderel.views;

public final class LayoutIds {
    /**
     * Values climb by one from 2131296256 here to abc_tooltip at 2131296283, covering 28 fields
     * with no value skipped.
     */
    public static final int abc_action_bar_title_item = 2131296256;
    public static final int abc_action_bar_up_container = 2131296257;
    public static final int abc_action_menu_item_layout = 2131296258;
    public static final int abc_action_menu_layout = 2131296259;
    public static final int abc_action_mode_bar = 2131296260;
    public static final int abc_action_mode_close_item_material = 2131296261;
    public static final int abc_activity_chooser_view = 2131296262;
    public static final int abc_activity_chooser_view_list_item = 2131296263;
    public static final int abc_alert_dialog_button_bar_material = 2131296264;
    public static final int abc_alert_dialog_material = 2131296265;
    public static final int abc_alert_dialog_title_material = 2131296266;
    public static final int abc_cascading_menu_item_layout = 2131296267;
    public static final int abc_dialog_title_material = 2131296268;
    public static final int abc_expanded_menu_layout = 2131296269;
    public static final int abc_list_menu_item_checkbox = 2131296270;
    public static final int abc_list_menu_item_icon = 2131296271;
    public static final int abc_list_menu_item_layout = 2131296272;
    public static final int abc_list_menu_item_radio = 2131296273;
    public static final int abc_popup_menu_header_item_layout = 2131296274;
    public static final int abc_popup_menu_item_layout = 2131296275;
    public static final int abc_screen_content_include = 2131296276;
    public static final int abc_screen_simple = 2131296277;
    public static final int abc_screen_simple_overlay_action_mode = 2131296278;
    public static final int abc_screen_toolbar = 2131296279;
    public static final int abc_search_dropdown_item_icons_2line = 2131296280;
    public static final int abc_search_view = 2131296281;
    public static final int abc_select_dialog_material = 2131296282;
    public static final int abc_tooltip = 2131296283;
    /**
     * After a jump over 2131296284 to 2131296288, the fields alert_top_view, custom_dlg,
     * notification_action and notification_action_tombstone occupy 2131296289 to 2131296292
     * without a gap, even though custom_dlg gets its value in the static block.
     */
    public static final int alert_top_view = 2131296289;
    /**
     * This field is not a compile-time constant, so a switch over these identifiers cannot use it
     * as a case label, and code using it sees the value the static block stores at class
     * initialization.
     */
    public static final int custom_dlg;
    public static final int notification_action = 2131296291;
    public static final int notification_action_tombstone = 2131296292;
    public static final int notification_template_custom_big = 2131296299;
    public static final int notification_template_icon_group = 2131296300;
    public static final int notification_template_part_chronometer = 2131296304;
    public static final int notification_template_part_time = 2131296305;
    /**
     * The last four fields run from 2131296307 to 2131296310.
     */
    public static final int select_dialog_item_material = 2131296307;
    public static final int select_dialog_multichoice_material = 2131296308;
    public static final int select_dialog_singlechoice_material = 2131296309;
    public static final int support_simple_spinner_dropdown_item = 2131296310;

    static {
        // This is the only assignment of custom_dlg; without it the class would not compile,
        // because a blank static final must be definitely assigned.
        custom_dlg = 2131296290;
    }
}
