/*
 * Groups named int constants in a single final class with no methods, which other code reads as
 * ViewIds.name. The first block holds constants whose values are written in their declarations,
 * and the second block holds blank finals that the static initializer fills once, when the class
 * is first initialized. Across both blocks, no two names share a value.
 */
package app.main.res;

/**
 * Final, so it cannot be subclassed. It holds no instance state, and every member is static.
 */
public final class ViewIds
{
    /**
     * Each field in this block has a literal initializer, so it is a compile-time constant. Code
     * that uses it gets the number copied in when that code is compiled, so a changed value here
     * reaches callers only after they are recompiled. Values rise strictly from the top of the
     * block to the bottom, so the block has no duplicates, and the names follow roughly
     * alphabetical order.
     */
    public final static int action_bar = 2131296305;
    public final static int action_bar_activity_content = 2131296306;
    public final static int action_bar_container = 2131296307;
    public final static int action_bar_root = 2131296308;
    public final static int action_bar_spinner = 2131296309;
    public final static int action_bar_subtitle = 2131296310;
    public final static int action_bar_title = 2131296311;
    public final static int action_container = 2131296312;
    public final static int action_context_bar = 2131296313;
    public final static int action_divider = 2131296314;
    public final static int action_image = 2131296315;
    public final static int action_menu_divider = 2131296316;
    public final static int action_menu_presenter = 2131296317;
    public final static int action_mode_bar = 2131296318;
    public final static int action_mode_bar_stub = 2131296319;
    public final static int action_mode_close_button = 2131296320;
    public final static int action_text = 2131296322;
    public final static int actions = 2131296323;
    public final static int activity_chooser_view_content = 2131296324;
    public final static int add = 2131296326;
    public final static int alertTitle = 2131296327;
    public final static int async = 2131296334;
    public final static int auto = 2131296335;
    public final static int blocking = 2131296346;
    public final static int bottom = 2131296348;
    public final static int buttonPanel = 2131296497;
    public final static int center = 2131296518;
    public final static int checkbox = 2131296524;
    public final static int chronometer = 2131296528;
    public final static int container = 2131296535;
    public final static int contentPanel = 2131296537;
    public final static int coordinator = 2131296541;
    public final static int custom = 2131296546;
    public final static int customPanel = 2131296547;
    public final static int decor_content_parent = 2131296556;
    public final static int default_activity_button = 2131296558;
    public final static int design_bottom_sheet = 2131296561;
    public final static int design_menu_item_action_area = 2131296562;
    public final static int design_menu_item_action_area_stub = 2131296563;
    public final static int design_menu_item_text = 2131296564;
    public final static int design_navigation_view = 2131296565;
    public final static int edit_query = 2131296606;
    public final static int end = 2131296613;
    public final static int expand_activities_button = 2131296661;
    public final static int expanded_menu = 2131296662;
    public final static int fill = 2131296663;
    public final static int filled = 2131296666;
    public final static int fixed = 2131296668;
    public final static int forever = 2131296683;
    public final static int ghost_view = 2131296689;
    public final static int group_divider = 2131296696;
    public final static int home = 2131296700;
    public final static int icon = 2131296722;
    public final static int icon_group = 2131296723;
    public final static int image = 2131296729;
    public final static int info = 2131296746;
    public final static int italic = 2131296748;
    public final static int item_touch_helper_previous_elevation = 2131296794;
    public final static int labeled = 2131296856;
    public final static int largeLabel = 2131296857;
    public final static int left = 2131296873;
    public final static int line1 = 2131296882;
    public final static int line3 = 2131296883;
    public final static int listMode = 2131296905;
    public final static int list_item = 2131296909;
    public final static int masked = 2131297064;
    public final static int mini = 2131297070;
    public final static int mtrl_child_content_container = 2131297075;
    public final static int mtrl_internal_children_alpha_tag = 2131297076;
    public final static int multiply = 2131297078;
    public final static int navigation_header_container = 2131297082;
    public final static int none = 2131297086;
    public final static int normal = 2131297087;
    public final static int notification_background = 2131297088;
    public final static int notification_main_column = 2131297089;
    public final static int notification_main_column_container = 2131297090;
    public final static int outline = 2131297101;
    public final static int parallax = 2131297105;
    public final static int parentPanel = 2131297107;
    public final static int parent_matrix = 2131297109;
    public final static int pin = 2131297116;
    public final static int progress_circular = 2131297125;
    public final static int progress_horizontal = 2131297126;
    public final static int radio = 2131297138;
    public final static int right = 2131297175;
    public final static int right_icon = 2131297176;
    public final static int right_side = 2131297177;
    public final static int save_image_matrix = 2131297226;
    public final static int save_non_transition_alpha = 2131297227;
    public final static int save_scale_type = 2131297228;
    public final static int screen = 2131297230;
    public final static int scrollIndicatorDown = 2131297232;
    public final static int scrollIndicatorUp = 2131297233;
    public final static int scrollView = 2131297235;
    public final static int scrollable = 2131297237;
    public final static int search_badge = 2131297241;
    public final static int search_bar = 2131297242;
    public final static int search_button = 2131297244;
    public final static int search_close_btn = 2131297245;
    public final static int search_edit_frame = 2131297247;
    public final static int search_go_btn = 2131297248;
    public final static int search_mag_icon = 2131297249;
    public final static int search_plate = 2131297250;
    public final static int search_src_text = 2131297251;
    public final static int search_voice_btn = 2131297252;
    public final static int select_dialog_listview = 2131297256;
    public final static int selected = 2131297257;
    public final static int shortcut = 2131297258;
    public final static int smallLabel = 2131297266;
    public final static int snackbar_action = 2131297267;
    public final static int snackbar_text = 2131297268;
    public final static int spacer = 2131297272;
    public final static int split_action_bar = 2131297280;
    public final static int src_atop = 2131297284;
    public final static int src_in = 2131297285;
    public final static int src_over = 2131297286;
    public final static int start = 2131297288;
    public final static int stretch = 2131297296;
    public final static int submenuarrow = 2131297297;
    public final static int submit_area = 2131297298;
    public final static int tabMode = 2131297311;
    public final static int tag_transition_group = 2131297325;
    public final static int tag_unhandled_key_event_manager = 2131297326;
    public final static int tag_unhandled_key_listeners = 2131297327;
    public final static int text = 2131297330;
    public final static int text2 = 2131297332;
    public final static int textSpacerNoButtons = 2131297333;
    public final static int textSpacerNoTitle = 2131297334;
    public final static int text_input_password_toggle = 2131297338;
    public final static int textinput_counter = 2131297340;
    public final static int textinput_error = 2131297341;
    public final static int textinput_helper_text = 2131297342;
    public final static int time = 2131297344;
    public final static int titleDividerNoCustom = 2131297346;
    public final static int title_template = 2131297349;
    public final static int top = 2131297353;
    public final static int topPanel = 2131297354;
    public final static int touch_outside = 2131297365;
    public final static int transition_current_scene = 2131297369;
    public final static int transition_layout_save = 2131297370;
    public final static int transition_position = 2131297371;
    public final static int transition_scene_layoutid_cache = 2131297372;
    public final static int transition_transform = 2131297373;
    public final static int tv_content = 2131297460;
    public final static int uniform = 2131297891;
    public final static int unlabeled = 2131297892;
    public final static int up = 2131297893;
    public final static int view_offset_helper = 2131297904;
    public final static int visible = 2131297906;
    public final static int wrap_content = 2131297920;

    /**
     * These blank finals are not constant expressions. Reading one goes through the field at run
     * time and first triggers initialization of the class. They also cannot be used as case labels
     * in a switch. Each must be assigned exactly once in the static block below, or the class does
     * not compile.
     */
    public final static int content;
    public final static int divider_line;
    public final static int iv_close;
    public final static int ll_content;
    public final static int message;
    public final static int negativeButton;
    public final static int positiveButton;
    public final static int progressBar;
    public final static int title;
    public final static int tv_cancel;
    public final static int tv_msg;
    public final static int tv_progress;
    public final static int tv_progress_precent;
    public final static int tv_update;

    /**
     * Runs once, when the class is initialized. Every value here falls into a gap of the first
     * block's sequence and none repeats one of those values. For example, 2131296536 sits between
     * container (2131296535) and contentPanel (2131296537), and 2131297124 sits between pin and
     * progress_circular.
     */
    static
    {
        content = 2131296536;
        divider_line = 2131296576;
        iv_close = 2131296812;
        ll_content = 2131296930;
        message = 2131297068;
        negativeButton = 2131297083;
        positiveButton = 2131297119;
        progressBar = 2131297124;
        title = 2131297345;
        tv_cancel = 2131297442;
        tv_msg = 2131297628;
        tv_progress = 2131297673;
        tv_progress_precent = 2131297675;
        tv_update = 2131297783;
    }

}
