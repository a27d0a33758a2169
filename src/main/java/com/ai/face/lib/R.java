package com.ai.face.lib;

public final class R {
    private R() {}

    public static final class array {
        public static int SEARCH_AI_MODEL_SIGN = 2130903040;
        public static int VERIFY_AI_MODEL_SIGN = 2130903041;
        public static int base_model_md5_key = 2130903044;

        private array() {}
    }

    public static final class attr {
        public static int background_color = 2130968656;
        public static int circle_margin = 2130968785;
        public static int progress_end_color = 2130969474;
        public static int progress_start_color = 2130969475;
        public static int show_progress = 2130969544;
        public static int tip_text = 2130969739;
        public static int tip_text_color = 2130969740;
        public static int tip_text_size = 2130969741;

        private attr() {}
    }

    public static final class color {
        public static int black_overlay = 2131099682;
        public static int half_grey = 2131099770;
        public static int half_white = 2131099771;
        public static int white = 2131100467;

        private color() {}
    }

    public static final class id {
        public static int previewView = 2131296671;

        private id() {}
    }

    public static final class layout {
        public static int fragment_verify = 2131492926;

        private layout() {}
    }

    public static final class string {
        public static int compare_time_scope_tips = 2131820612;
        public static int context_type_error = 2131820613;
        public static int face_detect_failed_after_align = 2131820619;
        public static int face_image_size_small = 2131820620;
        public static int face_search_camera_type_error = 2131820621;
        public static int face_too_small_tips = 2131820622;
        public static int input_camera_data_error = 2131820632;
        public static int keep_face_visible = 2131820634;
        public static int liveness_step_size = 2131820635;
        public static int liveness_type_size_error = 2131820636;
        public static int no_base_face_bitmap = 2131820737;
        public static int not_debug_mode_powered_tips = 2131820738;
        public static int oauth_success = 2131820739;
        public static int release_camera_tips = 2131820823;
        public static int search_interval_time_scope_tips = 2131820824;
        public static int search_path_error_tips = 2131820826;
        public static int search_threshold_scope_tips = 2131820827;
        public static int silent_threshold_scope_tips = 2131820834;
        public static int threshold_scope_tips = 2131820837;
        public static int timeout_scope_tips = 2131820838;
        public static int too_much_faces_tips = 2131820839;
        public static int update_sdk_content = 2131820841;
        public static int update_sdk_tips_content = 2131820842;
        public static int update_sdk_tips_title = 2131820843;

        private string() {}
    }

    public static final class styleable {
        public static int[] FaceView = new int[]{2130968656, 2130968785, 2130969474, 2130969475, 2130969544, 2130969739, 2130969740, 2130969741};
        public static int FaceView_background_color = 0;
        public static int FaceView_circle_margin = 1;
        public static int FaceView_progress_end_color = 2;
        public static int FaceView_progress_start_color = 3;
        public static int FaceView_show_progress = 4;
        public static int FaceView_tip_text = 5;
        public static int FaceView_tip_text_color = 6;
        public static int FaceView_tip_text_size = 7;

        private styleable() {}
    }

    public static final class xml {
        public static int provider_paths = 2132017154;

        private xml() {}
    }
}
