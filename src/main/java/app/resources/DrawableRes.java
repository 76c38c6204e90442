/*
 * Defines named int constants for drawables, and every value here differs from every other, so
 * each name maps to exactly one number. All but two fields take a literal initializer. The other
 * two, mr_group_collapse and mr_group_expand, are declared blank and set in the static block at
 * the bottom. Taken in declaration order, the values strictly ascend and the names run
 * alphabetically, so a new entry's value must fit its alphabetical slot to keep that order. The
 * class keeps no mutable state, and callers only read the fields; no call order is needed beyond
 * Java's own class initialization.
 */
package app.resources;

/**
 * The class is final and declares no constructor, so Java supplies an implicit public no-arg one;
 * an instance would carry no state, since every member is static.
 */
public final class DrawableRes {
    /**
     * Each field with a literal initializer is a compile-time constant, so javac copies its number
     * into every class that reads it. Changing a value here without recompiling those readers
     * leaves them using the old number. This first run of abc_ names is contiguous: 84 names from
     * 2131230726 to 2131230809, since 2131230809 - 2131230726 = 83.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
    public static final int abc_action_bar_item_background_material = 2131230727;
    public static final int abc_btn_borderless_material = 2131230728;
    public static final int abc_btn_check_material = 2131230729;
    /**
     * The _000 and _015 suffixes do not set the spacing. This pair takes adjacent values,
     * 2131230730 and 2131230731, because values follow name order.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
    public static final int abc_btn_colored_material = 2131230732;
    public static final int abc_btn_default_mtrl_shape = 2131230733;
    public static final int abc_btn_radio_material = 2131230734;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
    /**
     * The same holds for _00001 and _00012, which sit one apart at 2131230737 and 2131230738.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
    public static final int abc_cab_background_internal_bg = 2131230739;
    public static final int abc_cab_background_top_material = 2131230740;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
    public static final int abc_control_background_material = 2131230742;
    public static final int abc_dialog_material_background = 2131230743;
    public static final int abc_edit_text_material = 2131230744;
    public static final int abc_ic_ab_back_material = 2131230745;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
    public static final int abc_ic_clear_material = 2131230747;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
    public static final int abc_ic_go_search_api_material = 2131230749;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
    public static final int abc_ic_menu_overflow_material = 2131230752;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
    public static final int abc_ic_search_api_material = 2131230756;
    public static final int abc_ic_star_black_16dp = 2131230757;
    public static final int abc_ic_star_black_36dp = 2131230758;
    public static final int abc_ic_star_black_48dp = 2131230759;
    public static final int abc_ic_star_half_black_16dp = 2131230760;
    public static final int abc_ic_star_half_black_36dp = 2131230761;
    public static final int abc_ic_star_half_black_48dp = 2131230762;
    public static final int abc_ic_voice_search_api_material = 2131230763;
    public static final int abc_item_background_holo_dark = 2131230764;
    public static final int abc_item_background_holo_light = 2131230765;
    public static final int abc_list_divider_material = 2131230766;
    public static final int abc_list_divider_mtrl_alpha = 2131230767;
    public static final int abc_list_focused_holo = 2131230768;
    public static final int abc_list_longpressed_holo = 2131230769;
    public static final int abc_list_pressed_holo_dark = 2131230770;
    public static final int abc_list_pressed_holo_light = 2131230771;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230772;
    public static final int abc_list_selector_background_transition_holo_light = 2131230773;
    public static final int abc_list_selector_disabled_holo_dark = 2131230774;
    public static final int abc_list_selector_disabled_holo_light = 2131230775;
    public static final int abc_list_selector_holo_dark = 2131230776;
    public static final int abc_list_selector_holo_light = 2131230777;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
    public static final int abc_popup_background_mtrl_mult = 2131230779;
    public static final int abc_ratingbar_indicator_material = 2131230780;
    public static final int abc_ratingbar_material = 2131230781;
    public static final int abc_ratingbar_small_material = 2131230782;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
    /**
     * The _000 and _005 names are adjacent as well (2131230784, 2131230785), not five apart.
     */
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230787;
    public static final int abc_seekbar_thumb_material = 2131230788;
    public static final int abc_seekbar_tick_mark_material = 2131230789;
    public static final int abc_seekbar_track_material = 2131230790;
    public static final int abc_spinner_mtrl_am_alpha = 2131230791;
    public static final int abc_spinner_textfield_background_material = 2131230792;
    public static final int abc_switch_thumb_material = 2131230793;
    public static final int abc_switch_track_mtrl_alpha = 2131230794;
    public static final int abc_tab_indicator_material = 2131230795;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
    public static final int abc_text_cursor_material = 2131230797;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230799;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230803;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
    public static final int abc_textfield_default_mtrl_alpha = 2131230805;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_material = 2131230808;
    /**
     * This is the last value of the abc_ run. The next field jumps from 2131230809 to 2131230895,
     * so values are not contiguous across the whole class, and arithmetic that steps from one
     * group into another does not land on a declared name.
     */
    public static final int abc_vector_test = 2131230809;
    /**
     * The ic_ names start a second run at 2131230895, still ascending alphabetically.
     */
    public static final int ic_audiotrack_dark = 2131230895;
    public static final int ic_audiotrack_light = 2131230896;
    public static final int ic_dialog_close_dark = 2131230897;
    public static final int ic_dialog_close_light = 2131230898;
    /**
     * The sixteen ic_group_collapse_00 to _15 fields equal 2131230899 + n for suffix n. For
     * example, _07 = 2131230899 + 7 = 2131230906, so a frame index maps to its value by plain
     * addition within this run only.
     */
    public static final int ic_group_collapse_00 = 2131230899;
    public static final int ic_group_collapse_01 = 2131230900;
    public static final int ic_group_collapse_02 = 2131230901;
    public static final int ic_group_collapse_03 = 2131230902;
    public static final int ic_group_collapse_04 = 2131230903;
    public static final int ic_group_collapse_05 = 2131230904;
    public static final int ic_group_collapse_06 = 2131230905;
    public static final int ic_group_collapse_07 = 2131230906;
    public static final int ic_group_collapse_08 = 2131230907;
    public static final int ic_group_collapse_09 = 2131230908;
    public static final int ic_group_collapse_10 = 2131230909;
    public static final int ic_group_collapse_11 = 2131230910;
    public static final int ic_group_collapse_12 = 2131230911;
    public static final int ic_group_collapse_13 = 2131230912;
    public static final int ic_group_collapse_14 = 2131230913;
    public static final int ic_group_collapse_15 = 2131230914;
    /**
     * The ic_group_expand_NN frames follow straight after collapse_15 (2131230914) and equal
     * 2131230915 + n. For example, _15 = 2131230930.
     */
    public static final int ic_group_expand_00 = 2131230915;
    public static final int ic_group_expand_01 = 2131230916;
    public static final int ic_group_expand_02 = 2131230917;
    public static final int ic_group_expand_03 = 2131230918;
    public static final int ic_group_expand_04 = 2131230919;
    public static final int ic_group_expand_05 = 2131230920;
    public static final int ic_group_expand_06 = 2131230921;
    public static final int ic_group_expand_07 = 2131230922;
    public static final int ic_group_expand_08 = 2131230923;
    public static final int ic_group_expand_09 = 2131230924;
    public static final int ic_group_expand_10 = 2131230925;
    public static final int ic_group_expand_11 = 2131230926;
    public static final int ic_group_expand_12 = 2131230927;
    public static final int ic_group_expand_13 = 2131230928;
    public static final int ic_group_expand_14 = 2131230929;
    public static final int ic_group_expand_15 = 2131230930;
    /**
     * The media icons come in dark/light pairs where the light value is the dark value plus one.
     * For example, pause_dark 2131230931 pairs with pause_light 2131230932, and the alphabetical
     * order pause, play, stop holds.
     */
    public static final int ic_media_pause_dark = 2131230931;
    public static final int ic_media_pause_light = 2131230932;
    public static final int ic_media_play_dark = 2131230933;
    public static final int ic_media_play_light = 2131230934;
    public static final int ic_media_stop_dark = 2131230935;
    public static final int ic_media_stop_light = 2131230936;
    /**
     * The connected frames interleave dark and light for n = 0 to 30, 62 fields in all. Each dark
     * value is 2131230937 + 2n and its light value is one more. For n = 10 that gives dark
     * 2131230937 + 20 = 2131230957 and light 2131230958. Inserting or removing a frame shifts
     * every later value in this formula.
     */
    public static final int ic_mr_button_connected_00_dark = 2131230937;
    public static final int ic_mr_button_connected_00_light = 2131230938;
    public static final int ic_mr_button_connected_01_dark = 2131230939;
    public static final int ic_mr_button_connected_01_light = 2131230940;
    public static final int ic_mr_button_connected_02_dark = 2131230941;
    public static final int ic_mr_button_connected_02_light = 2131230942;
    public static final int ic_mr_button_connected_03_dark = 2131230943;
    public static final int ic_mr_button_connected_03_light = 2131230944;
    public static final int ic_mr_button_connected_04_dark = 2131230945;
    public static final int ic_mr_button_connected_04_light = 2131230946;
    public static final int ic_mr_button_connected_05_dark = 2131230947;
    public static final int ic_mr_button_connected_05_light = 2131230948;
    public static final int ic_mr_button_connected_06_dark = 2131230949;
    public static final int ic_mr_button_connected_06_light = 2131230950;
    public static final int ic_mr_button_connected_07_dark = 2131230951;
    public static final int ic_mr_button_connected_07_light = 2131230952;
    public static final int ic_mr_button_connected_08_dark = 2131230953;
    public static final int ic_mr_button_connected_08_light = 2131230954;
    public static final int ic_mr_button_connected_09_dark = 2131230955;
    public static final int ic_mr_button_connected_09_light = 2131230956;
    public static final int ic_mr_button_connected_10_dark = 2131230957;
    public static final int ic_mr_button_connected_10_light = 2131230958;
    public static final int ic_mr_button_connected_11_dark = 2131230959;
    public static final int ic_mr_button_connected_11_light = 2131230960;
    public static final int ic_mr_button_connected_12_dark = 2131230961;
    public static final int ic_mr_button_connected_12_light = 2131230962;
    public static final int ic_mr_button_connected_13_dark = 2131230963;
    public static final int ic_mr_button_connected_13_light = 2131230964;
    public static final int ic_mr_button_connected_14_dark = 2131230965;
    public static final int ic_mr_button_connected_14_light = 2131230966;
    /**
     * For n = 15 the formula gives dark 2131230937 + 30 = 2131230967 and light 2131230968.
     */
    public static final int ic_mr_button_connected_15_dark = 2131230967;
    public static final int ic_mr_button_connected_15_light = 2131230968;
    public static final int ic_mr_button_connected_16_dark = 2131230969;
    public static final int ic_mr_button_connected_16_light = 2131230970;
    public static final int ic_mr_button_connected_17_dark = 2131230971;
    public static final int ic_mr_button_connected_17_light = 2131230972;
    public static final int ic_mr_button_connected_18_dark = 2131230973;
    public static final int ic_mr_button_connected_18_light = 2131230974;
    public static final int ic_mr_button_connected_19_dark = 2131230975;
    public static final int ic_mr_button_connected_19_light = 2131230976;
    public static final int ic_mr_button_connected_20_dark = 2131230977;
    public static final int ic_mr_button_connected_20_light = 2131230978;
    public static final int ic_mr_button_connected_21_dark = 2131230979;
    public static final int ic_mr_button_connected_21_light = 2131230980;
    public static final int ic_mr_button_connected_22_dark = 2131230981;
    public static final int ic_mr_button_connected_22_light = 2131230982;
    public static final int ic_mr_button_connected_23_dark = 2131230983;
    public static final int ic_mr_button_connected_23_light = 2131230984;
    public static final int ic_mr_button_connected_24_dark = 2131230985;
    public static final int ic_mr_button_connected_24_light = 2131230986;
    public static final int ic_mr_button_connected_25_dark = 2131230987;
    public static final int ic_mr_button_connected_25_light = 2131230988;
    public static final int ic_mr_button_connected_26_dark = 2131230989;
    public static final int ic_mr_button_connected_26_light = 2131230990;
    public static final int ic_mr_button_connected_27_dark = 2131230991;
    public static final int ic_mr_button_connected_27_light = 2131230992;
    public static final int ic_mr_button_connected_28_dark = 2131230993;
    public static final int ic_mr_button_connected_28_light = 2131230994;
    public static final int ic_mr_button_connected_29_dark = 2131230995;
    public static final int ic_mr_button_connected_29_light = 2131230996;
    /**
     * The last connected frame, n = 30, ends at light 2131230998, and the connecting frames begin
     * at the next value.
     */
    public static final int ic_mr_button_connected_30_dark = 2131230997;
    public static final int ic_mr_button_connected_30_light = 2131230998;
    /**
     * The connecting frames use the same interleave from a new base. Dark is 2131230999 + 2n and
     * light is dark + 1, for n = 0 to 30. For n = 30 that gives 2131230999 + 60 = 2131231059 for
     * dark and 2131231060 for light.
     */
    public static final int ic_mr_button_connecting_00_dark = 2131230999;
    public static final int ic_mr_button_connecting_00_light = 2131231000;
    public static final int ic_mr_button_connecting_01_dark = 2131231001;
    public static final int ic_mr_button_connecting_01_light = 2131231002;
    public static final int ic_mr_button_connecting_02_dark = 2131231003;
    public static final int ic_mr_button_connecting_02_light = 2131231004;
    public static final int ic_mr_button_connecting_03_dark = 2131231005;
    public static final int ic_mr_button_connecting_03_light = 2131231006;
    public static final int ic_mr_button_connecting_04_dark = 2131231007;
    public static final int ic_mr_button_connecting_04_light = 2131231008;
    public static final int ic_mr_button_connecting_05_dark = 2131231009;
    public static final int ic_mr_button_connecting_05_light = 2131231010;
    public static final int ic_mr_button_connecting_06_dark = 2131231011;
    public static final int ic_mr_button_connecting_06_light = 2131231012;
    public static final int ic_mr_button_connecting_07_dark = 2131231013;
    public static final int ic_mr_button_connecting_07_light = 2131231014;
    public static final int ic_mr_button_connecting_08_dark = 2131231015;
    public static final int ic_mr_button_connecting_08_light = 2131231016;
    public static final int ic_mr_button_connecting_09_dark = 2131231017;
    public static final int ic_mr_button_connecting_09_light = 2131231018;
    public static final int ic_mr_button_connecting_10_dark = 2131231019;
    public static final int ic_mr_button_connecting_10_light = 2131231020;
    public static final int ic_mr_button_connecting_11_dark = 2131231021;
    public static final int ic_mr_button_connecting_11_light = 2131231022;
    public static final int ic_mr_button_connecting_12_dark = 2131231023;
    public static final int ic_mr_button_connecting_12_light = 2131231024;
    public static final int ic_mr_button_connecting_13_dark = 2131231025;
    public static final int ic_mr_button_connecting_13_light = 2131231026;
    public static final int ic_mr_button_connecting_14_dark = 2131231027;
    public static final int ic_mr_button_connecting_14_light = 2131231028;
    /**
     * For n = 15 this gives dark 2131230999 + 30 = 2131231029 and light 2131231030.
     */
    public static final int ic_mr_button_connecting_15_dark = 2131231029;
    public static final int ic_mr_button_connecting_15_light = 2131231030;
    public static final int ic_mr_button_connecting_16_dark = 2131231031;
    public static final int ic_mr_button_connecting_16_light = 2131231032;
    public static final int ic_mr_button_connecting_17_dark = 2131231033;
    public static final int ic_mr_button_connecting_17_light = 2131231034;
    public static final int ic_mr_button_connecting_18_dark = 2131231035;
    public static final int ic_mr_button_connecting_18_light = 2131231036;
    public static final int ic_mr_button_connecting_19_dark = 2131231037;
    public static final int ic_mr_button_connecting_19_light = 2131231038;
    public static final int ic_mr_button_connecting_20_dark = 2131231039;
    public static final int ic_mr_button_connecting_20_light = 2131231040;
    public static final int ic_mr_button_connecting_21_dark = 2131231041;
    public static final int ic_mr_button_connecting_21_light = 2131231042;
    public static final int ic_mr_button_connecting_22_dark = 2131231043;
    public static final int ic_mr_button_connecting_22_light = 2131231044;
    public static final int ic_mr_button_connecting_23_dark = 2131231045;
    public static final int ic_mr_button_connecting_23_light = 2131231046;
    public static final int ic_mr_button_connecting_24_dark = 2131231047;
    public static final int ic_mr_button_connecting_24_light = 2131231048;
    public static final int ic_mr_button_connecting_25_dark = 2131231049;
    public static final int ic_mr_button_connecting_25_light = 2131231050;
    public static final int ic_mr_button_connecting_26_dark = 2131231051;
    public static final int ic_mr_button_connecting_26_light = 2131231052;
    public static final int ic_mr_button_connecting_27_dark = 2131231053;
    public static final int ic_mr_button_connecting_27_light = 2131231054;
    public static final int ic_mr_button_connecting_28_dark = 2131231055;
    public static final int ic_mr_button_connecting_28_light = 2131231056;
    public static final int ic_mr_button_connecting_29_dark = 2131231057;
    public static final int ic_mr_button_connecting_29_light = 2131231058;
    public static final int ic_mr_button_connecting_30_dark = 2131231059;
    public static final int ic_mr_button_connecting_30_light = 2131231060;
    /**
     * The disabled and disconnected pairs continue directly after connecting_30_light (2131231060)
     * with 2131231061 to 2131231064. Under alphabetical order, "disabled" comes before
     * "disconnected".
     */
    public static final int ic_mr_button_disabled_dark = 2131231061;
    public static final int ic_mr_button_disabled_light = 2131231062;
    public static final int ic_mr_button_disconnected_dark = 2131231063;
    public static final int ic_mr_button_disconnected_light = 2131231064;
    /**
     * ic_mr_button_grey has no dark/light partner and takes the single value 2131231065. The next
     * field jumps to 2131231073.
     */
    public static final int ic_mr_button_grey = 2131231065;
    /**
     * Sorting uses the whole name, so the speaker_group_* pair lands between speaker_dark
     * (2131231073) and speaker_light (2131231076), at 2131231074 and 2131231075. A _dark name is
     * therefore not always directly followed by its own _light name.
     */
    public static final int ic_vol_type_speaker_dark = 2131231073;
    public static final int ic_vol_type_speaker_group_dark = 2131231074;
    public static final int ic_vol_type_speaker_group_light = 2131231075;
    public static final int ic_vol_type_speaker_light = 2131231076;
    /**
     * The tv pair closes this ic_vol_type run at 2131231077 and 2131231078.
     */
    public static final int ic_vol_type_tv_dark = 2131231077;
    public static final int ic_vol_type_tv_light = 2131231078;
    /**
     * The mr_ names start at 2131231084 and run through 2131231103 without a gap, counting the two
     * blank finals below.
     */
    public static final int mr_button_connected_dark = 2131231084;
    public static final int mr_button_connected_light = 2131231085;
    public static final int mr_button_connecting_dark = 2131231086;
    public static final int mr_button_connecting_light = 2131231087;
    public static final int mr_button_dark = 2131231088;
    public static final int mr_button_light = 2131231089;
    /**
     * The dialog close and dialog background pairs end at 2131231093, just before the two blank
     * finals.
     */
    public static final int mr_dialog_close_dark = 2131231090;
    public static final int mr_dialog_close_light = 2131231091;
    public static final int mr_dialog_material_background_dark = 2131231092;
    public static final int mr_dialog_material_background_light = 2131231093;
    /**
     * This field is a blank final. Java requires it to be assigned exactly once in a static
     * initializer before class initialization finishes, and the static block below does that. It
     * is not a compile-time constant, so reads compile to a field access rather than an inlined
     * number. A read triggers DrawableRes initialization if it has not already happened, and the
     * field cannot serve as a switch case label or an annotation element value.
     */
    public static final int mr_group_collapse;
    /**
     * The same blank-final rules apply here. The static block sets this field to 2131231095, one
     * above mr_group_collapse.
     */
    public static final int mr_group_expand;
    /**
     * The literal run resumes at 2131231096, so the two blank finals fill 2131231094 and
     * 2131231095 without breaking the ascending order.
     */
    public static final int mr_media_pause_dark = 2131231096;
    public static final int mr_media_pause_light = 2131231097;
    public static final int mr_media_play_dark = 2131231098;
    public static final int mr_media_play_light = 2131231099;
    public static final int mr_media_stop_dark = 2131231100;
    public static final int mr_media_stop_light = 2131231101;
    /**
     * The audiotrack pair takes 2131231102 and 2131231103, the last mr_ values. The next run
     * starts at 2131231108.
     */
    public static final int mr_vol_type_audiotrack_dark = 2131231102;
    public static final int mr_vol_type_audiotrack_light = 2131231103;
    /**
     * The twelve notification names take consecutive values from 2131231108 to 2131231119. Here
     * bg_low sorts before bg_low_normal, and that before bg_low_pressed.
     */
    public static final int notification_action_background = 2131231108;
    public static final int notification_bg = 2131231109;
    public static final int notification_bg_low = 2131231110;
    public static final int notification_bg_low_normal = 2131231111;
    public static final int notification_bg_low_pressed = 2131231112;
    public static final int notification_bg_normal = 2131231113;
    public static final int notification_bg_normal_pressed = 2131231114;
    public static final int notification_icon_background = 2131231115;
    public static final int notification_template_icon_bg = 2131231116;
    public static final int notification_template_icon_low_bg = 2131231117;
    public static final int notification_tile_bg = 2131231118;
    public static final int notify_panel_notification_icon_bg = 2131231119;
    /**
     * The tooltip_frame pair holds the two highest values in the class, 2131231171 and 2131231172.
     * Both stay well below Integer.MAX_VALUE, 2147483647.
     */
    public static final int tooltip_frame_dark = 2131231171;
    public static final int tooltip_frame_light = 2131231172;

    static {
        // The static block runs once, when the JVM initializes DrawableRes. Each blank final must
        // be assigned here exactly once, and a second assignment or a missing one fails to
        // compile. The value 2131231094 falls between 2131231093 and 2131231096 above, so the
        // ascending order still holds.
        mr_group_collapse = 2131231094;
        // This sets mr_group_expand to 2131231095, the only free value left between
        // mr_group_collapse and mr_media_pause_dark.
        mr_group_expand = 2131231095;
    }
}
