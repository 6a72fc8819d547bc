package androidx.lifecycle.viewmodel.ktx;

public final class R {

    public static final class anim {
        public static int launch_dialog_enter = 0;
        public static int launch_dialog_exit = 0;
    }

    public static final class attr {
        public static int alpha = 0;
        public static int ambientShadowAlpha = 0;
        public static int ambientShadowBlur = 0;
        public static int ambientShadowOffsetX = 0;
        public static int ambientShadowOffsetY = 0;
        public static int drawableIconInsetSize = 0;
        public static int drawableIconSize = 0;
        public static int fastScrollEnabled = 0;
        public static int fastScrollHorizontalThumbDrawable = 0;
        public static int fastScrollHorizontalTrackDrawable = 0;
        public static int fastScrollVerticalThumbDrawable = 0;
        public static int fastScrollVerticalTrackDrawable = 0;
        public static int font = 0;
        public static int fontProviderAuthority = 0;
        public static int fontProviderCerts = 0;
        public static int fontProviderFetchStrategy = 0;
        public static int fontProviderFetchTimeout = 0;
        public static int fontProviderPackage = 0;
        public static int fontProviderQuery = 0;
        public static int fontProviderSystemFontFamily = 0;
        public static int fontStyle = 0;
        public static int fontVariationSettings = 0;
        public static int fontWeight = 0;
        public static int keyShadowAlpha = 0;
        public static int keyShadowBlur = 0;
        public static int keyShadowOffsetX = 0;
        public static int keyShadowOffsetY = 0;
        public static int lStar = 0;
        public static int layoutManager = 0;
        public static int nestedScrollViewStyle = 0;
        public static int queryPatterns = 0;
        public static int recyclerViewStyle = 0;
        public static int removeTextDescent = 0;
        public static int reverseLayout = 0;
        public static int shortcutMatchRequired = 0;
        public static int spanCount = 0;
        public static int stackFromEnd = 0;
        public static int textDescentExtraPadding = 0;
        public static int ttcIndex = 0;
    }

    public static final class bool {
        public static int dream_overlay_complication_clock_bottom_padding = 0;
    }

    public static final class color {
        public static int androidx_core_ripple_material_light = 0;
        public static int androidx_core_secondary_text_default_material_light = 0;
        public static int call_notification_answer_color = 0;
        public static int call_notification_decline_color = 0;
        public static int notification_action_color_filter = 0;
        public static int notification_icon_bg_color = 0;
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0;
        public static int compat_button_inset_vertical_material = 0;
        public static int compat_button_padding_horizontal_material = 0;
        public static int compat_button_padding_vertical_material = 0;
        public static int compat_control_corner_material = 0;
        public static int compat_notification_large_icon_max_height = 0;
        public static int compat_notification_large_icon_max_width = 0;
        public static int fastscroll_default_thickness = 0;
        public static int fastscroll_margin = 0;
        public static int fastscroll_minimum_range = 0;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0;
        public static int item_touch_helper_swipe_escape_max_velocity = 0;
        public static int item_touch_helper_swipe_escape_velocity = 0;
        public static int notification_action_icon_size = 0;
        public static int notification_action_text_size = 0;
        public static int notification_big_circle_margin = 0;
        public static int notification_content_margin_start = 0;
        public static int notification_large_icon_height = 0;
        public static int notification_large_icon_width = 0;
        public static int notification_main_column_padding_top = 0;
        public static int notification_media_narrow_margin = 0;
        public static int notification_right_icon_size = 0;
        public static int notification_right_side_padding_top = 0;
        public static int notification_small_icon_background_padding = 0;
        public static int notification_small_icon_size_as_large = 0;
        public static int notification_subtext_size = 0;
        public static int notification_top_pad = 0;
        public static int notification_top_pad_large_text = 0;
    }

    public static final class drawable {
        public static int ic_call_answer = 0;
        public static int ic_call_answer_low = 0;
        public static int ic_call_answer_video = 0;
        public static int ic_call_answer_video_low = 0;
        public static int ic_call_decline = 0;
        public static int ic_call_decline_low = 0;
        public static int notification_action_background = 0;
        public static int notification_bg = 0;
        public static int notification_bg_low = 0;
        public static int notification_bg_low_normal = 0;
        public static int notification_bg_low_pressed = 0;
        public static int notification_bg_normal = 0;
        public static int notification_bg_normal_pressed = 0;
        public static int notification_icon_background = 0;
        public static int notification_oversize_large_icon_bg = 0;
        public static int notification_template_icon_bg = 0;
        public static int notification_template_icon_low_bg = 0;
        public static int notification_tile_bg = 0;
        public static int notify_panel_notification_icon_bg = 0;
    }

    public static final class id {
        public static int accessibility_action_clickable_span = 0;
        public static int accessibility_custom_action_0 = 0;
        public static int accessibility_custom_action_1 = 0;
        public static int accessibility_custom_action_10 = 0;
        public static int accessibility_custom_action_11 = 0;
        public static int accessibility_custom_action_12 = 0;
        public static int accessibility_custom_action_13 = 0;
        public static int accessibility_custom_action_14 = 0;
        public static int accessibility_custom_action_15 = 0;
        public static int accessibility_custom_action_16 = 0;
        public static int accessibility_custom_action_17 = 0;
        public static int accessibility_custom_action_18 = 0;
        public static int accessibility_custom_action_19 = 0;
        public static int accessibility_custom_action_2 = 0;
        public static int accessibility_custom_action_20 = 0;
        public static int accessibility_custom_action_21 = 0;
        public static int accessibility_custom_action_22 = 0;
        public static int accessibility_custom_action_23 = 0;
        public static int accessibility_custom_action_24 = 0;
        public static int accessibility_custom_action_25 = 0;
        public static int accessibility_custom_action_26 = 0;
        public static int accessibility_custom_action_27 = 0;
        public static int accessibility_custom_action_28 = 0;
        public static int accessibility_custom_action_29 = 0;
        public static int accessibility_custom_action_3 = 0;
        public static int accessibility_custom_action_30 = 0;
        public static int accessibility_custom_action_31 = 0;
        public static int accessibility_custom_action_4 = 0;
        public static int accessibility_custom_action_5 = 0;
        public static int accessibility_custom_action_6 = 0;
        public static int accessibility_custom_action_7 = 0;
        public static int accessibility_custom_action_8 = 0;
        public static int accessibility_custom_action_9 = 0;
        public static int action_container = 0;
        public static int action_divider = 0;
        public static int action_image = 0;
        public static int action_text = 0;
        public static int actions = 0;
        public static int async = 0;
        public static int blocking = 0;
        public static int chronometer = 0;
        public static int dialog_button = 0;
        public static int edit_text_id = 0;
        public static int forever = 0;
        public static int hide_ime_id = 0;
        public static int icon = 0;
        public static int icon_group = 0;
        public static int info = 0;
        public static int is_pooling_container_tag = 0;
        public static int italic = 0;
        public static int item_touch_helper_previous_elevation = 0;
        public static int line1 = 0;
        public static int line3 = 0;
        public static int normal = 0;
        public static int notification_background = 0;
        public static int notification_main_column = 0;
        public static int notification_main_column_container = 0;
        public static int pooling_container_listener_holder_tag = 0;
        public static int right_icon = 0;
        public static int right_side = 0;
        public static int tag_accessibility_actions = 0;
        public static int tag_accessibility_clickable_spans = 0;
        public static int tag_accessibility_heading = 0;
        public static int tag_accessibility_pane_title = 0;
        public static int tag_alpha_animator = 0;
        public static int tag_animator = 0;
        public static int tag_dialog_background = 0;
        public static int tag_layout_listener = 0;
        public static int tag_on_apply_window_listener = 0;
        public static int tag_on_receive_content_listener = 0;
        public static int tag_on_receive_content_mime_types = 0;
        public static int tag_override_bottom = 0;
        public static int tag_override_left = 0;
        public static int tag_override_right = 0;
        public static int tag_override_top = 0;
        public static int tag_screen_reader_focusable = 0;
        public static int tag_state_description = 0;
        public static int tag_transition_group = 0;
        public static int tag_unhandled_key_event_manager = 0;
        public static int tag_unhandled_key_listeners = 0;
        public static int tag_window_insets_animation_callback = 0;
        public static int text = 0;
        public static int text2 = 0;
        public static int time = 0;
        public static int title = 0;
        public static int view_tree_lifecycle_owner = 0;
        public static int view_tree_view_model_store_owner = 0;
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0;
    }

    public static final class interpolator {
        public static int emphasized_accelerate_interpolator = 0;
        public static int emphasized_decelerate_interpolator = 0;
        public static int emphasized_interpolator = 0;
        public static int standard_accelerate_interpolator = 0;
        public static int standard_decelerate_interpolator = 0;
        public static int standard_interpolator = 0;
    }

    public static final class layout {
        public static int custom_dialog = 0;
        public static int ime_base_split_test_activity = 0;
        public static int ime_secondary_split_test_activity = 0;
        public static int notification_action = 0;
        public static int notification_action_tombstone = 0;
        public static int notification_template_custom_big = 0;
        public static int notification_template_icon_group = 0;
        public static int notification_template_part_chronometer = 0;
        public static int notification_template_part_time = 0;
    }

    public static final class string {
        public static int androidx_startup = 0;
        public static int call_notification_answer_action = 0;
        public static int call_notification_answer_video_action = 0;
        public static int call_notification_decline_action = 0;
        public static int call_notification_hang_up_action = 0;
        public static int call_notification_incoming_text = 0;
        public static int call_notification_ongoing_text = 0;
        public static int call_notification_screening_text = 0;
        public static int status_bar_notification_info_overflow = 0;
    }

    public static final class style {
        public static int Animation_LaunchAnimation = 0;
        public static int TextAppearance_Compat_Notification = 0;
        public static int TextAppearance_Compat_Notification_Info = 0;
        public static int TextAppearance_Compat_Notification_Line2 = 0;
        public static int TextAppearance_Compat_Notification_Time = 0;
        public static int TextAppearance_Compat_Notification_Title = 0;
        public static int Widget_Compat_NotificationActionContainer = 0;
        public static int Widget_Compat_NotificationActionText = 0;
    }

    public static final class styleable {
        public static final int[] Capability = {0, 0};
        public static int Capability_queryPatterns = 0x00000000;
        public static int Capability_shortcutMatchRequired = 0x00000001;
        public static final int[] ColorStateListItem = {android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, 0, 0};
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static final int[] DoubleShadowAttrDeclare = {0, 0, 0, 0, 0, 0, 0, 0};
        public static int DoubleShadowAttrDeclare_ambientShadowAlpha = 0x00000000;
        public static int DoubleShadowAttrDeclare_ambientShadowBlur = 0x00000001;
        public static int DoubleShadowAttrDeclare_ambientShadowOffsetX = 0x00000002;
        public static int DoubleShadowAttrDeclare_ambientShadowOffsetY = 0x00000003;
        public static int DoubleShadowAttrDeclare_keyShadowAlpha = 0x00000004;
        public static int DoubleShadowAttrDeclare_keyShadowBlur = 0x00000005;
        public static int DoubleShadowAttrDeclare_keyShadowOffsetX = 0x00000006;
        public static int DoubleShadowAttrDeclare_keyShadowOffsetY = 0x00000007;
        public static final int[] DoubleShadowTextClock = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        public static int DoubleShadowTextClock_ambientShadowAlpha = 0x00000000;
        public static int DoubleShadowTextClock_ambientShadowBlur = 0x00000001;
        public static int DoubleShadowTextClock_ambientShadowOffsetX = 0x00000002;
        public static int DoubleShadowTextClock_ambientShadowOffsetY = 0x00000003;
        public static int DoubleShadowTextClock_keyShadowAlpha = 0x00000004;
        public static int DoubleShadowTextClock_keyShadowBlur = 0x00000005;
        public static int DoubleShadowTextClock_keyShadowOffsetX = 0x00000006;
        public static int DoubleShadowTextClock_keyShadowOffsetY = 0x00000007;
        public static int DoubleShadowTextClock_removeTextDescent = 0x00000008;
        public static int DoubleShadowTextClock_textDescentExtraPadding = 0x00000009;
        public static final int[] DoubleShadowTextView = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        public static int DoubleShadowTextView_ambientShadowAlpha = 0x00000000;
        public static int DoubleShadowTextView_ambientShadowBlur = 0x00000001;
        public static int DoubleShadowTextView_ambientShadowOffsetX = 0x00000002;
        public static int DoubleShadowTextView_ambientShadowOffsetY = 0x00000003;
        public static int DoubleShadowTextView_drawableIconInsetSize = 0x00000004;
        public static int DoubleShadowTextView_drawableIconSize = 0x00000005;
        public static int DoubleShadowTextView_keyShadowAlpha = 0x00000006;
        public static int DoubleShadowTextView_keyShadowBlur = 0x00000007;
        public static int DoubleShadowTextView_keyShadowOffsetX = 0x00000008;
        public static int DoubleShadowTextView_keyShadowOffsetY = 0x00000009;
        public static final int[] FontFamily = {0, 0, 0, 0, 0, 0, 0};
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static int FontFamily_fontProviderPackage = 0x00000004;
        public static int FontFamily_fontProviderQuery = 0x00000005;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000006;
        public static final int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, 0, 0, 0, 0, 0};
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static final int[] GradientColor = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static final int[] GradientColorItem = {android.R.attr.color, android.R.attr.offset};
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static final int[] RecyclerView = {android.R.attr.orientation, android.R.attr.clipToPadding, android.R.attr.descendantFocusability, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;
    }
}
