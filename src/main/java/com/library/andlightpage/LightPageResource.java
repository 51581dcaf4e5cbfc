/*
 * Holds a flat table of public static final int constants, each a name bound to a fixed integer,
 * and no two names share a value. The class has no methods or instance state, so callers only read
 * the fields. Every constant except fragment_container is set inline and so is a compile-time
 * constant; fragment_container gets its value in the static initializer at the end.
 */
package com.library.andlightpage;

public final class LightPageResource{
    /**
     * Declared blank and assigned in the static block, so it is not a compile-time constant: other
     * classes read it at run time instead of inlining the number, and it cannot appear as a switch
     * case label.
     */
    public static final int fragment_container;
    public static final int action_mode_bar_stub = 2131492944;
    public static final int action_mode_bar = 2131492945;
    public static final int decor_content_parent = 2131492946;
    public static final int action_bar_container = 2131492947;
    public static final int action_bar = 2131492948;
    public static final int action_context_bar = 2131492949;

    public static final int edit_query = 2131492950;
    /**
     * Values do not follow declaration order; from here the numbers drop below those just above,
     * so no value can be inferred from a field's position.
     */
    public static final int action_bar_activity_content = 2131492864;
    public static final int action_bar_spinner = 2131492865;
    public static final int action_menu_divider = 2131492866;
    public static final int action_menu_presenter = 2131492867;
    public static final int split_action_bar = 2131492879;
    public static final int action_mode_close_button = 2131492931;
    public static final int activity_chooser_view_content = 2131492932;

    public static final int expand_activities_button = 2131492933;
    public static final int image = 2131492934;
    public static final int default_activity_button = 2131492935;
    public static final int list_item = 2131492936;
    public static final int icon = 2131492937;
    public static final int title = 2131492938;
    public static final int expanded_menu = 2131492939;
    public static final int checkbox = 2131492940;
    /**
     * radio is one above shortcut even though it is declared first.
     */
    public static final int radio = 2131492942;
    public static final int shortcut = 2131492941;
    public static final int action_bar_subtitle = 2131492930;
    public static final int action_bar_title = 2131492929;

    public static final int action_bar_root = 2131492943;


    public static final int progress_circular = 2131492876;
    public static final int progress_horizontal = 2131492877;

    public static final int isexpand= 2131492873;

    public static final int hierarchy = 2131492871;
    public static final int home = 2131492872;



    public static final int up = 2131492882;
    public static final int search_bar = 2131492951;
    public static final int search_badge = 2131492952;
    public static final int search_button = 2131492953;
    public static final int search_edit_frame = 2131492954;
    public static final int search_mag_icon = 2131492955;
    public static final int search_plate = 2131492956;
    public static final int search_src_text = 2131492957;
    public static final int search_close_btn = 2131492958;
    public static final int submit_area = 2131492959;
    public static final int search_go_btn = 2131492960;
    public static final int search_voice_btn = 2131492961;

    public static final int dialog = 2131492926;
    public static final int dropdown = 2131492927;
    public static final int wrap_content = 2131492928;

    public static final int tabMode = 2131492886;

    public static final int listMode = 2131492884;
    public static final int normal = 2131492885;

    public static final int showTitle = 2131492892;
    public static final int useLogo =2131492893;
    public static final int beginning = 2131492894;
    public static final int middle = 2131492896;
    public static final int end = 2131492895;


    public static final int ifRoom = 2131492899;
    public static final int never = 2131492900;
    public static final int withText = 2131492901;



    public static final int disableHome = 2131492887;
    public static final int homeAsUp = 2131492888;
    public static final int showHome = 2131492891;
    public static final int showCustom = 2131492890;
    public static final int none = 2131492889;



    public static final int collapseActionView = 2131492898;
    public static final int always = 2131492897;

    static {
        // Runs once when the class is first initialized; a blank static final must be assigned
        // exactly once here or the class does not compile.
        fragment_container = 2131492962;
    }
}
