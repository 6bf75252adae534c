package io.bidmachine.rendering;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int bm_bottom_sheet_slide_in = 2130771980;
        public static int bm_bottom_sheet_slide_out = 2130771981;

        private anim() {
        }
    }

    public static final class color {
        public static int bm_privacy_button_bg_color = 2131099683;
        public static int bm_privacy_button_icon_color = 2131099684;
        public static int bm_privacy_button_ripple_color = 2131099685;
        public static int bm_privacy_button_text_color = 2131099686;
        public static int bm_privacy_footer_text_color = 2131099687;
        public static int bm_privacy_footer_title_color = 2131099688;
        public static int bm_privacy_icon_ripple_color = 2131099689;
        public static int bm_privacy_sheet_bg_color = 2131099690;
        public static int bm_privacy_subtitle_color = 2131099691;
        public static int bm_privacy_title_color = 2131099692;

        private color() {
        }
    }

    public static final class dimen {
        public static int bm_bottom_sheet_round_radius = 2131165269;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bm_bg_privacy_button = 2131230802;
        public static int bm_bg_privacy_divider = 2131230803;
        public static int bm_bg_privacy_divider_small = 2131230804;
        public static int bm_bg_privacy_sheet = 2131230805;
        public static int bm_bg_ripple_circle = 2131230806;
        public static int bm_ic_close = 2131230807;

        private drawable() {
        }
    }

    public static final class id {
        public static int bmPrivacySheetActionButtonsContainer = 2131361887;
        public static int bmPrivacySheetClose = 2131361888;
        public static int bmPrivacySheetFooterContainer = 2131361889;
        public static int bmPrivacySheetFooterText = 2131361890;
        public static int bmPrivacySheetFooterTitle = 2131361891;
        public static int bmPrivacySheetSubtitle = 2131361892;
        public static int bmPrivacySheetTitle = 2131361893;

        private id() {
        }
    }

    public static final class integer {
        public static int bm_bottom_sheet_slide_duration = 2131427331;

        private integer() {
        }
    }

    public static final class layout {
        public static int bm_privacy_sheet = 2131558438;

        private layout() {
        }
    }

    public static final class style {
        public static int Bm_Animation_BottomSheetDialog = 2131886244;
        public static int Bm_BottomSheetDialog = 2131886245;

        private style() {
        }
    }
}
