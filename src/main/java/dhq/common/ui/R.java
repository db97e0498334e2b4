package dhq.common.ui;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int enter_bottom = 2130771997;
        public static int enter_left = 2130771998;
        public static int enter_right = 2130771999;
        public static int enter_top = 2130772000;
        public static int exit_bottom = 2130772001;
        public static int exit_left = 2130772002;
        public static int exit_right = 2130772003;
        public static int exit_top = 2130772004;

        private anim() {
        }
    }

    public static final class attr {
        public static int TextColor = 2130968578;
        public static int TextSize = 2130968579;
        public static int TextStyle = 2130968580;
        public static int codeBackground = 2130968818;
        public static int codeLength = 2130968819;
        public static int codeTextSize = 2130968820;
        public static int indicatorColor = 2130969178;
        public static int indicatorName = 2130969182;
        public static int isContainChar = 2130969187;
        public static int justify = 2130969222;
        public static int linNum = 2130969322;
        public static int maxHeight = 2130969400;
        public static int maxWidth = 2130969406;
        public static int minHeight = 2130969412;
        public static int minWidth = 2130969416;
        public static int pointNum = 2130969520;
        public static int rfs_barColor = 2130969555;
        public static int rfs_handleNormalColor = 2130969556;
        public static int rfs_handlePressedColor = 2130969557;
        public static int rfs_hideDelay = 2130969558;
        public static int rfs_hidingEnabled = 2130969559;
        public static int rfs_touchTargetWidth = 2130969560;

        private attr() {
        }
    }

    public static final class color {
        public static int green1 = 2131099771;
        public static int text_selector = 2131100466;

        private color() {
        }
    }

    public static final class dimen {
        public static int corner_radius = 2131165285;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int background_bottom = 2131230853;
        public static int background_center = 2131230855;
        public static int background_left = 2131230856;
        public static int background_normal = 2131230857;
        public static int background_right = 2131230858;
        public static int background_top = 2131230859;
        public static int forgroundselect = 2131230980;
        public static int icon_select_star = 2131231031;
        public static int icon_star_gray = 2131231032;
        public static int line_et_bg = 2131231040;
        public static int line_et_focus = 2131231041;
        public static int line_et_normal = 2131231042;
        public static int ratingbar_drawable = 2131231230;
        public static int textarea = 2131231285;

        private drawable() {
        }
    }

    public static final class id {
        public static int appName = 2131296366;
        public static int appSection = 2131296367;
        public static int checkbox = 2131296425;
        public static int closeBtn = 2131296434;
        public static int contentMSG = 2131296450;
        public static int description = 2131296474;
        public static int filesLeft = 2131296529;
        public static int outer = 2131296787;
        public static int progressBar = 2131296815;
        public static int rateBar = 2131296840;
        public static int rateResult = 2131296841;
        public static int ratedStr = 2131296842;
        public static int rating_loading = 2131296843;
        public static int sendMsg = 2131296901;
        public static int speedStr = 2131296935;
        public static int timeLeft = 2131297029;
        public static int timeStr = 2131297030;
        public static int titleStr = 2131297041;
        public static int username = 2131297071;
        public static int website = 2131297092;

        private id() {
        }
    }

    public static final class layout {
        public static int cus_notify_transfer_tasks = 2131492898;
        public static int cus_notify_transfer_tasks_little = 2131492899;
        public static int layout_dialog_default = 2131492930;
        public static int rate_view = 2131493018;

        private layout() {
        }
    }

    public static final class raw {
        public static int auth_config = 2131755008;
        public static int onehos = 2131755011;

        private raw() {
        }
    }

    public static final class string {
        public static int Successfully_text = 2131820732;
        public static int cancelFeedBackMsg = 2131820864;
        public static int commentContent = 2131820881;
        public static int commentTitle = 2131820882;
        public static int commentTitle2 = 2131820883;
        public static int commentTitle3 = 2131820884;
        public static int numStars = 2131821197;
        public static int placeholder = 2131821211;
        public static int publishComment = 2131821217;
        public static int rate_cancel = 2131821232;
        public static int rate_it_firstly = 2131821233;
        public static int rate_ok = 2131821234;
        public static int reviewedStr = 2131821253;
        public static int send = 2131821277;
        public static int some_server_error = 2131821361;
        public static int submit_ing = 2131821367;
        public static int swipe_over_stars = 2131821374;
        public static int this_APP = 2131821386;
        public static int update_text = 2131821398;
        public static int your_name_alias = 2131821426;
        public static int your_website = 2131821427;

        private string() {
        }
    }

    public static final class style {
        public static int AVLoadingIndicatorView = 2131886080;
        public static int AppTheme = 2131886094;
        public static int BottomDialog = 2131886373;
        public static int BottomDialogAnimation = 2131886375;
        public static int LeftDialogAnimation = 2131886381;
        public static int MyCheckBox = 2131886402;
        public static int RightDialogAnimation = 2131886417;
        public static int TopDialogAnimation = 2131886845;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] AVLoadingIndicatorView = new int[]{2130969178, 2130969182, 2130969400, 2130969406, 2130969412, 2130969416};
        public static int AVLoadingIndicatorView_indicatorColor = 0x00000000;
        public static int AVLoadingIndicatorView_indicatorName = 0x00000001;
        public static int AVLoadingIndicatorView_maxHeight = 0x00000002;
        public static int AVLoadingIndicatorView_maxWidth = 0x00000003;
        public static int AVLoadingIndicatorView_minHeight = 0x00000004;
        public static int AVLoadingIndicatorView_minWidth = 0x00000005;
        public static int[] HScrollTitleView = new int[]{2130968578, 2130968579, 2130968580};
        public static int HScrollTitleView_TextColor = 0x00000000;
        public static int HScrollTitleView_TextSize = 0x00000001;
        public static int HScrollTitleView_TextStyle = 0x00000002;
        public static int[] JustTextView = new int[]{2130969222};
        public static int JustTextView_justify = 0x00000000;
        public static int[] RecyclerFastScroller = new int[]{2130969555, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560};
        public static int RecyclerFastScroller_rfs_barColor = 0x00000000;
        public static int RecyclerFastScroller_rfs_handleNormalColor = 0x00000001;
        public static int RecyclerFastScroller_rfs_handlePressedColor = 0x00000002;
        public static int RecyclerFastScroller_rfs_hideDelay = 0x00000003;
        public static int RecyclerFastScroller_rfs_hidingEnabled = 0x00000004;
        public static int RecyclerFastScroller_rfs_touchTargetWidth = 0x00000005;
        public static int[] VerifyCode = new int[]{2130968818, 2130968819, 2130968820, 2130969187, 2130969322, 2130969520};
        public static int VerifyCode_codeBackground = 0x00000000;
        public static int VerifyCode_codeLength = 0x00000001;
        public static int VerifyCode_codeTextSize = 0x00000002;
        public static int VerifyCode_isContainChar = 0x00000003;
        public static int VerifyCode_linNum = 0x00000004;
        public static int VerifyCode_pointNum = 0x00000005;

        private styleable() {
        }
    }

    public static final class xml {
        public static int mimetypes = 2132017156;

        private xml() {
        }
    }
}
