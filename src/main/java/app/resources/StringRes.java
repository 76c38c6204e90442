/*
 * Defines named int constants for strings in the same pattern as the drawable table: distinct
 * values that strictly ascend in alphabetical name order. Most fields take a literal initializer.
 * Four blank finals get their values in the closing static block, which also fills the four gaps
 * in the mr_ run. Callers only read the fields, and the four blank ones take effect when the class
 * is initialized.
 */
package app.resources;

public final class StringRes {
    /**
     * The abc_ names are contiguous: 39 values from 2131689472 to 2131689510. Each literal
     * initializer makes the field a compile-time constant that javac inlines into readers, so
     * changing a value here also requires recompiling its readers.
     */
    public static final int abc_action_bar_home_description = 2131689472;
    public static final int abc_action_bar_up_description = 2131689473;
    public static final int abc_action_menu_overflow_description = 2131689474;
    public static final int abc_action_mode_done = 2131689475;
    public static final int abc_activity_chooser_view_see_all = 2131689476;
    public static final int abc_activitychooserview_choose_application = 2131689477;
    public static final int abc_capital_off = 2131689478;
    public static final int abc_capital_on = 2131689479;
    public static final int abc_font_family_body_1_material = 2131689480;
    public static final int abc_font_family_body_2_material = 2131689481;
    public static final int abc_font_family_button_material = 2131689482;
    public static final int abc_font_family_caption_material = 2131689483;
    public static final int abc_font_family_display_1_material = 2131689484;
    public static final int abc_font_family_display_2_material = 2131689485;
    public static final int abc_font_family_display_3_material = 2131689486;
    public static final int abc_font_family_display_4_material = 2131689487;
    public static final int abc_font_family_headline_material = 2131689488;
    public static final int abc_font_family_menu_material = 2131689489;
    public static final int abc_font_family_subhead_material = 2131689490;
    public static final int abc_font_family_title_material = 2131689491;
    public static final int abc_menu_alt_shortcut_label = 2131689492;
    public static final int abc_menu_ctrl_shortcut_label = 2131689493;
    public static final int abc_menu_delete_shortcut_label = 2131689494;
    public static final int abc_menu_enter_shortcut_label = 2131689495;
    public static final int abc_menu_function_shortcut_label = 2131689496;
    public static final int abc_menu_meta_shortcut_label = 2131689497;
    public static final int abc_menu_shift_shortcut_label = 2131689498;
    public static final int abc_menu_space_shortcut_label = 2131689499;
    public static final int abc_menu_sym_shortcut_label = 2131689500;
    public static final int abc_prepend_shortcut_label = 2131689501;
    public static final int abc_search_hint = 2131689502;
    public static final int abc_searchview_description_clear = 2131689503;
    public static final int abc_searchview_description_query = 2131689504;
    public static final int abc_searchview_description_search = 2131689505;
    public static final int abc_searchview_description_submit = 2131689506;
    public static final int abc_searchview_description_voice = 2131689507;
    public static final int abc_shareactionprovider_share_with = 2131689508;
    public static final int abc_shareactionprovider_share_with_application = 2131689509;
    public static final int abc_toolbar_collapse_description = 2131689510;
    /**
     * The mr_ run starts at 2131689609, well above the last abc_ value of 2131689510, so the two
     * runs are not contiguous.
     */
    public static final int mr_button_content_description = 2131689609;
    public static final int mr_cast_button_connected = 2131689610;
    public static final int mr_cast_button_connecting = 2131689611;
    public static final int mr_cast_button_disconnected = 2131689612;
    public static final int mr_cast_dialog_title_view_placeholder = 2131689613;
    public static final int mr_chooser_searching = 2131689614;
    public static final int mr_chooser_title = 2131689615;
    public static final int mr_controller_album_art = 2131689616;
    public static final int mr_controller_casting_screen = 2131689617;
    public static final int mr_controller_close_description = 2131689618;
    /**
     * This field is a blank final that the static block sets to 2131689619, between
     * close_description (2131689618) and disconnect (2131689620). Its reads are not inlined, they
     * trigger class initialization, and it cannot be a switch case label.
     */
    public static final int mr_controller_collapse_group;
    public static final int mr_controller_disconnect = 2131689620;
    /**
     * The static block sets this blank final to 2131689621, the gap between disconnect and
     * no_info_available.
     */
    public static final int mr_controller_expand_group;
    public static final int mr_controller_no_info_available = 2131689622;
    public static final int mr_controller_no_media_selected = 2131689623;
    public static final int mr_controller_pause = 2131689624;
    public static final int mr_controller_play = 2131689625;
    public static final int mr_controller_stop = 2131689626;
    public static final int mr_controller_stop_casting = 2131689627;
    public static final int mr_controller_volume_slider = 2131689628;
    public static final int mr_dialog_device_header = 2131689629;
    public static final int mr_dialog_route_header = 2131689630;
    /**
     * This field and the next are blank finals set to 2131689631 and 2131689632, directly after
     * route_header (2131689630).
     */
    public static final int mr_system_route_name;
    public static final int mr_user_route_category_name;
    /**
     * The last two literals are 2131689656 and 2131689670, so the values skip ahead again here.
     */
    public static final int search_menu_title = 2131689656;
    public static final int status_bar_notification_info_overflow = 2131689670;

    static {
        // The static block runs once when StringRes is initialized and must assign each of the
        // four blank finals exactly once.
        mr_controller_collapse_group = 2131689619;
        mr_controller_expand_group = 2131689621;
        mr_system_route_name = 2131689631;
        mr_user_route_category_name = 2131689632;
    }
}
