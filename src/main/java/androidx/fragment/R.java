package androidx.fragment;

public final class R {
    
    private R() {
        super();
    }
    
    public static final class anim {
        @androidx.annotation.AnimRes()
        public static int fragment_fast_out_extra_slow_in = 0x7f010000;
        
        private anim() {
            super();
        }
    }
    
    public static final class animator {
        @androidx.annotation.AnimatorRes()
        public static int fragment_close_enter = 0x7f020000;
        @androidx.annotation.AnimatorRes()
        public static int fragment_close_exit = 0x7f020001;
        @androidx.annotation.AnimatorRes()
        public static int fragment_fade_enter = 0x7f020002;
        @androidx.annotation.AnimatorRes()
        public static int fragment_fade_exit = 0x7f020003;
        @androidx.annotation.AnimatorRes()
        public static int fragment_open_enter = 0x7f020004;
        @androidx.annotation.AnimatorRes()
        public static int fragment_open_exit = 0x7f020005;
        
        private animator() {
            super();
        }
    }
    
    public static final class attr {
        public static int alpha = 0x7f030000;
        public static int font = 0x7f030001;
        public static int fontProviderAuthority = 0x7f030002;
        public static int fontProviderCerts = 0x7f030003;
        public static int fontProviderFetchStrategy = 0x7f030004;
        public static int fontProviderFetchTimeout = 0x7f030005;
        public static int fontProviderPackage = 0x7f030006;
        public static int fontProviderQuery = 0x7f030007;
        public static int fontStyle = 0x7f030009;
        public static int fontVariationSettings = 0x7f03000a;
        public static int fontWeight = 0x7f03000b;
        public static int ttcIndex = 0x7f030010;
        
        private attr() {
            super();
        }
    }
    
    public static final class color {
        @androidx.annotation.ColorRes()
        public static int notification_action_color_filter = 0x7f040004;
        @androidx.annotation.ColorRes()
        public static int notification_icon_bg_color = 0x7f040005;
        
        private color() {
            super();
        }
    }
    
    public static final class dimen {
        @androidx.annotation.DimenRes()
        public static int compat_button_inset_horizontal_material = 0x7f050000;
        @androidx.annotation.DimenRes()
        public static int compat_button_inset_vertical_material = 0x7f050001;
        @androidx.annotation.DimenRes()
        public static int compat_button_padding_horizontal_material = 0x7f050002;
        @androidx.annotation.DimenRes()
        public static int compat_button_padding_vertical_material = 0x7f050003;
        @androidx.annotation.DimenRes()
        public static int compat_control_corner_material = 0x7f050004;
        @androidx.annotation.DimenRes()
        public static int compat_notification_large_icon_max_height = 0x7f050005;
        @androidx.annotation.DimenRes()
        public static int compat_notification_large_icon_max_width = 0x7f050006;
        @androidx.annotation.DimenRes()
        public static int notification_action_icon_size = 0x7f050007;
        @androidx.annotation.DimenRes()
        public static int notification_action_text_size = 0x7f050008;
        @androidx.annotation.DimenRes()
        public static int notification_big_circle_margin = 0x7f050009;
        @androidx.annotation.DimenRes()
        public static int notification_content_margin_start = 0x7f05000a;
        @androidx.annotation.DimenRes()
        public static int notification_large_icon_height = 0x7f05000b;
        @androidx.annotation.DimenRes()
        public static int notification_large_icon_width = 0x7f05000c;
        @androidx.annotation.DimenRes()
        public static int notification_main_column_padding_top = 0x7f05000d;
        @androidx.annotation.DimenRes()
        public static int notification_media_narrow_margin = 0x7f05000e;
        @androidx.annotation.DimenRes()
        public static int notification_right_icon_size = 0x7f05000f;
        @androidx.annotation.DimenRes()
        public static int notification_right_side_padding_top = 0x7f050010;
        @androidx.annotation.DimenRes()
        public static int notification_small_icon_background_padding = 0x7f050011;
        @androidx.annotation.DimenRes()
        public static int notification_small_icon_size_as_large = 0x7f050012;
        @androidx.annotation.DimenRes()
        public static int notification_subtext_size = 0x7f050013;
        @androidx.annotation.DimenRes()
        public static int notification_top_pad = 0x7f050014;
        @androidx.annotation.DimenRes()
        public static int notification_top_pad_large_text = 0x7f050015;
        
        private dimen() {
            super();
        }
    }
    
    public static final class drawable {
        @androidx.annotation.DrawableRes()
        public static int notification_action_background = 0x7f060009;
        @androidx.annotation.DrawableRes()
        public static int notification_bg = 0x7f06000a;
        @androidx.annotation.DrawableRes()
        public static int notification_bg_low = 0x7f06000b;
        @androidx.annotation.DrawableRes()
        public static int notification_bg_low_normal = 0x7f06000c;
        @androidx.annotation.DrawableRes()
        public static int notification_bg_low_pressed = 0x7f06000d;
        @androidx.annotation.DrawableRes()
        public static int notification_bg_normal = 0x7f06000e;
        @androidx.annotation.DrawableRes()
        public static int notification_bg_normal_pressed = 0x7f06000f;
        @androidx.annotation.DrawableRes()
        public static int notification_icon_background = 0x7f060010;
        @androidx.annotation.DrawableRes()
        public static int notification_template_icon_bg = 0x7f060012;
        @androidx.annotation.DrawableRes()
        public static int notification_template_icon_low_bg = 0x7f060013;
        @androidx.annotation.DrawableRes()
        public static int notification_tile_bg = 0x7f060014;
        @androidx.annotation.DrawableRes()
        public static int notify_panel_notification_icon_bg = 0x7f060015;
        
        private drawable() {
            super();
        }
    }
    
    public static final class id {
        @androidx.annotation.IdRes()
        public static int accessibility_action_clickable_span = 0x7f070000;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_0 = 0x7f070001;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_1 = 0x7f070002;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_10 = 0x7f070003;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_11 = 0x7f070004;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_12 = 0x7f070005;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_13 = 0x7f070006;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_14 = 0x7f070007;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_15 = 0x7f070008;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_16 = 0x7f070009;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_17 = 0x7f07000a;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_18 = 0x7f07000b;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_19 = 0x7f07000c;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_2 = 0x7f07000d;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_20 = 0x7f07000e;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_21 = 0x7f07000f;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_22 = 0x7f070010;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_23 = 0x7f070011;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_24 = 0x7f070012;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_25 = 0x7f070013;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_26 = 0x7f070014;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_27 = 0x7f070015;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_28 = 0x7f070016;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_29 = 0x7f070017;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_3 = 0x7f070018;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_30 = 0x7f070019;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_31 = 0x7f07001a;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_4 = 0x7f07001b;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_5 = 0x7f07001c;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_6 = 0x7f07001d;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_7 = 0x7f07001e;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_8 = 0x7f07001f;
        @androidx.annotation.IdRes()
        public static int accessibility_custom_action_9 = 0x7f070020;
        @androidx.annotation.IdRes()
        public static int action_container = 0x7f070021;
        @androidx.annotation.IdRes()
        public static int action_divider = 0x7f070022;
        @androidx.annotation.IdRes()
        public static int action_image = 0x7f070023;
        @androidx.annotation.IdRes()
        public static int action_text = 0x7f070024;
        @androidx.annotation.IdRes()
        public static int actions = 0x7f070025;
        @androidx.annotation.IdRes()
        public static int async = 0x7f070026;
        @androidx.annotation.IdRes()
        public static int blocking = 0x7f070027;
        @androidx.annotation.IdRes()
        public static int chronometer = 0x7f070029;
        @androidx.annotation.IdRes()
        public static int dialog_button = 0x7f07002a;
        @androidx.annotation.IdRes()
        public static int forever = 0x7f07002e;
        @androidx.annotation.IdRes()
        public static int fragment_container_view_tag = 0x7f07002f;
        @androidx.annotation.IdRes()
        public static int icon = 0x7f070031;
        @androidx.annotation.IdRes()
        public static int icon_group = 0x7f070032;
        @androidx.annotation.IdRes()
        public static int info = 0x7f070033;
        @androidx.annotation.IdRes()
        public static int italic = 0x7f070034;
        @androidx.annotation.IdRes()
        public static int line1 = 0x7f070035;
        @androidx.annotation.IdRes()
        public static int line3 = 0x7f070036;
        @androidx.annotation.IdRes()
        public static int normal = 0x7f070037;
        @androidx.annotation.IdRes()
        public static int notification_background = 0x7f070038;
        @androidx.annotation.IdRes()
        public static int notification_main_column = 0x7f070039;
        @androidx.annotation.IdRes()
        public static int notification_main_column_container = 0x7f07003a;
        @androidx.annotation.IdRes()
        public static int right_icon = 0x7f07003c;
        @androidx.annotation.IdRes()
        public static int right_side = 0x7f07003d;
        @androidx.annotation.IdRes()
        public static int special_effects_controller_view_tag = 0x7f07003e;
        @androidx.annotation.IdRes()
        public static int tag_accessibility_actions = 0x7f07003f;
        @androidx.annotation.IdRes()
        public static int tag_accessibility_clickable_spans = 0x7f070040;
        @androidx.annotation.IdRes()
        public static int tag_accessibility_heading = 0x7f070041;
        @androidx.annotation.IdRes()
        public static int tag_accessibility_pane_title = 0x7f070042;
        @androidx.annotation.IdRes()
        public static int tag_screen_reader_focusable = 0x7f070046;
        @androidx.annotation.IdRes()
        public static int tag_transition_group = 0x7f070048;
        @androidx.annotation.IdRes()
        public static int tag_unhandled_key_event_manager = 0x7f070049;
        @androidx.annotation.IdRes()
        public static int tag_unhandled_key_listeners = 0x7f07004a;
        @androidx.annotation.IdRes()
        public static int text = 0x7f07004c;
        @androidx.annotation.IdRes()
        public static int text2 = 0x7f07004d;
        @androidx.annotation.IdRes()
        public static int time = 0x7f07004e;
        @androidx.annotation.IdRes()
        public static int title = 0x7f07004f;
        @androidx.annotation.IdRes()
        public static int view_tree_lifecycle_owner = 0x7f070050;
        @androidx.annotation.IdRes()
        public static int view_tree_saved_state_registry_owner = 0x7f070052;
        @androidx.annotation.IdRes()
        public static int view_tree_view_model_store_owner = 0x7f070053;
        @androidx.annotation.IdRes()
        public static int visible_removing_fragment_view_tag = 0x7f070054;
        
        private id() {
            super();
        }
    }
    
    public static final class integer {
        @androidx.annotation.IntegerRes()
        public static int status_bar_notification_info_maxnum = 0x7f080000;
        
        private integer() {
            super();
        }
    }
    
    public static final class layout {
        @androidx.annotation.LayoutRes()
        public static int custom_dialog = 0x7f090000;
        @androidx.annotation.LayoutRes()
        public static int notification_action = 0x7f090003;
        @androidx.annotation.LayoutRes()
        public static int notification_action_tombstone = 0x7f090004;
        @androidx.annotation.LayoutRes()
        public static int notification_template_custom_big = 0x7f090005;
        @androidx.annotation.LayoutRes()
        public static int notification_template_icon_group = 0x7f090006;
        @androidx.annotation.LayoutRes()
        public static int notification_template_part_chronometer = 0x7f090007;
        @androidx.annotation.LayoutRes()
        public static int notification_template_part_time = 0x7f090008;
        
        private layout() {
            super();
        }
    }
    
    public static final class string {
        @androidx.annotation.StringRes()
        public static int status_bar_notification_info_overflow = 0x7f0b0013;
        
        private string() {
            super();
        }
    }
    
    public static final class style {
        @androidx.annotation.StyleRes()
        public static int TextAppearance_Compat_Notification = 0x7f0c0000;
        @androidx.annotation.StyleRes()
        public static int TextAppearance_Compat_Notification_Info = 0x7f0c0001;
        @androidx.annotation.StyleRes()
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f0c0002;
        @androidx.annotation.StyleRes()
        public static int TextAppearance_Compat_Notification_Time = 0x7f0c0003;
        @androidx.annotation.StyleRes()
        public static int TextAppearance_Compat_Notification_Title = 0x7f0c0004;
        @androidx.annotation.StyleRes()
        public static int Widget_Compat_NotificationActionContainer = 0x7f0c0005;
        @androidx.annotation.StyleRes()
        public static int Widget_Compat_NotificationActionText = 0x7f0c0006;
        
        private style() {
            super();
        }
    }
    
    public static final class styleable {
        public static int[] ColorStateListItem = {0x10101a5, 0x101031f, 0x1010647, 0x7f030000, 0x7f03000c};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = {0x7f030002, 0x7f030003, 0x7f030004, 0x7f030005, 0x7f030006, 0x7f030007, 0x7f030008};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int[] FontFamilyFont = {0x1010532, 0x1010533, 0x101053f, 0x101056f, 0x1010570, 0x7f030001, 0x7f030009, 0x7f03000a, 0x7f03000b, 0x7f030010};
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int[] Fragment = {0x1010003, 0x10100d0, 0x10100d1};
        public static int[] FragmentContainerView = {0x1010003, 0x10100d1};
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_name = 0;
        public static int Fragment_android_tag = 2;
        public static int[] GradientColor = {0x101019d, 0x101019e, 0x10101a1, 0x10101a2, 0x10101a3, 0x10101a4, 0x1010201, 0x101020b, 0x1010510, 0x1010511, 0x1010512, 0x1010513};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] GradientColorItem = {0x10101a5, 0x1010514};
        
        private styleable() {
            super();
        }
    }
}
