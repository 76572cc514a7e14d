package com.hw.Pupil;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int clickable = 2131099650;
        public static final int foreground = 2131099648;
        public static final int grid_line_color = 2131099649;
        public static final int list_view_topend_line_color = 2131099655;
        public static final int listview_text_color = 2131099652;
        public static final int pop_dlg_forecolor = 2131099651;
        public static final int text_disabled = 2131099653;
        public static final int transparent = 2131099654;
    }

    public static final class dimen {
        public static final int header_height = 2131165184;
        public static final int listen_write_selected_font_size = 2131165192;
        public static final int main_item_h = 2131165186;
        public static final int main_item_w = 2131165185;
        public static final int main_row_padding = 2131165187;
        public static final int player_icon_width = 2131165191;
        public static final int pop_button_height = 2131165189;
        public static final int pop_msg_height = 2131165188;
        public static final int pop_win_width = 2131165190;
    }

    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int background = 2130837505;
        public static final int btn_setup = 2130837506;
        public static final int button_chinese = 2130837507;
        public static final int button_disable = 2130837508;
        public static final int button_listen = 2130837509;
        public static final int button_math = 2130837510;
        public static final int button_sing = 2130837511;
        public static final int button_to_bottom = 2130837512;
        public static final int button_to_top = 2130837513;
        public static final int button_write = 2130837514;
        public static final int chinese = 2130837515;
        public static final int chinese_disable = 2130837516;
        public static final int click_read_button = 2130837517;
        public static final int clickable = 2130837518;
        public static final int clickable_button = 2130837519;
        public static final int continue_play = 2130837520;
        public static final int dialog_round_corner = 2130837521;
        public static final int disk_button = 2130837522;
        public static final int edit = 2130837523;
        public static final int edit_disable = 2130837524;
        public static final int empty_selector = 2130837525;
        public static final int grade_btn = 2130837526;
        public static final int group_btn_light_switch = 2130837527;
        public static final int ic_launcher = 2130837528;
        public static final int listen = 2130837529;
        public static final int listen_calculate_answer = 2130837530;
        public static final int listen_disable = 2130837531;
        public static final int math = 2130837532;
        public static final int math_disable = 2130837533;
        public static final int off = 2130837534;
        public static final int on = 2130837535;
        public static final int online_res_selector = 2130837536;
        public static final int online_res_selector_listen = 2130837537;
        public static final int online_res_selector_listen_zh = 2130837538;
        public static final int online_res_selector_sing = 2130837539;
        public static final int pause = 2130837540;
        public static final int pause_1 = 2130837541;
        public static final int pause_2 = 2130837542;
        public static final int play = 2130837543;
        public static final int rect_radio_button = 2130837544;
        public static final int rect_radio_button_play_speed = 2130837545;
        public static final int rect_radio_button_text = 2130837546;
        public static final int rect_radio_button_word_choose = 2130837547;
        public static final int rect_radio_button_zh_word_choose = 2130837548;
        public static final int replay = 2130837549;
        public static final int round_button = 2130837550;
        public static final int round_corners = 2130837551;
        public static final int sample_style = 2130837552;
        public static final int seek_bar_bg = 2130837553;
        public static final int seek_bar_bg_f = 2130837554;
        public static final int seek_thumb = 2130837555;
        public static final int seekbar_progress = 2130837556;
        public static final int seekbar_progress_bg = 2130837557;
        public static final int semester_btn = 2130837558;
        public static final int sing = 2130837559;
        public static final int sing_disable = 2130837560;
        public static final int splash = 2130837561;
        public static final int to_bottom = 2130837562;
        public static final int to_bottom_white = 2130837563;
        public static final int to_top = 2130837564;
        public static final int to_top_white = 2130837565;
        public static final int toleft = 2130837566;
        public static final int toright = 2130837567;
        public static final int write = 2130837568;
        public static final int write_disable = 2130837569;
        public static final int wx = 2130837570;
    }

    public static final class id {
        public static final int answer = 2131361878;
        public static final int btnAbout = 2131361914;
        public static final int btnBottomEnd = 2131361842;
        public static final int btnBottomStart = 2131361839;
        public static final int btnBottomSubject = 2131361825;
        public static final int btnBottomTape = 2131361820;
        public static final int btnCancel = 2131361804;
        public static final int btnChangeTerm = 2131361909;
        public static final int btnCheckAns = 2131361827;
        public static final int btnChooseUnknownWords = 2131361846;
        public static final int btnClickRead = 2131361816;
        public static final int btnExercise = 2131361813;
        public static final int btnLesson = 2131361812;
        public static final int btnListen = 2131361899;
        public static final int btnListenCaculate = 2131361902;
        public static final int btnLogin = 2131361806;
        public static final int btnLogout = 2131361913;
        public static final int btnNewCentry = 2131361811;
        public static final int btnNextSubject = 2131361835;
        public static final int btnOK = 2131361797;
        public static final int btnOxford = 2131361810;
        public static final int btnPlay = 2131361828;
        public static final int btnPopMenu = 2131361877;
        public static final int btnPrevSubject = 2131361832;
        public static final int btnRedownloadRes = 2131361911;
        public static final int btnReg = 2131361892;
        public static final int btnReplayCurrentSubject = 2131361830;
        public static final int btnResetPw = 2131361861;
        public static final int btnReturn = 2131361796;
        public static final int btnReturn2PrevActivity = 2131361876;
        public static final int btnSendCheckCode = 2131361915;
        public static final int btnSing = 2131361903;
        public static final int btnTopEnd = 2131361840;
        public static final int btnTopStart = 2131361837;
        public static final int btnTopSubject = 2131361823;
        public static final int btnTopTape = 2131361818;
        public static final int btnTry = 2131361805;
        public static final int btnUpd = 2131361907;
        public static final int btnZhListen = 2131361901;
        public static final int btnZhListenWrite = 2131361900;
        public static final int gridViewContent = 2131361831;
        public static final int imageButton = 2131361904;
        public static final int imgBtnPlayer = 2131361883;
        public static final int imgWX = 2131361865;
        public static final int include1 = 2131361807;
        public static final int lblChoosedCount = 2131361857;
        public static final int lblClassEnd = 2131361841;
        public static final int lblClassStart = 2131361838;
        public static final int lblCurSubject = 2131361829;
        public static final int lblEmail = 2131361862;
        public static final int lblFileSize = 2131361802;
        public static final int lblGradeTerm = 2131361908;
        public static final int lblHeaderTitle = 2131361875;
        public static final int lblItem = 2131361898;
        public static final int lblMsg = 2131361889;
        public static final int lblNextSubject = 2131361834;
        public static final int lblPrevSubject = 2131361833;
        public static final int lblProgress = 2131361801;
        public static final int lblSelectedClassText = 2131361844;
        public static final int lblSelectedWordCount = 2131361845;
        public static final int lblSingPlayStatus = 2131361879;
        public static final int lblSubTitle = 2131361814;
        public static final int lblSubject = 2131361824;
        public static final int lblTape = 2131361819;
        public static final int lblTel = 2131361863;
        public static final int lblTitle = 2131361800;
        public static final int lblTitle1 = 2131361894;
        public static final int lblTitle2 = 2131361895;
        public static final int lblWX = 2131361864;
        public static final int linearLayout1 = 2131361882;
        public static final int linearLayout2 = 2131361808;
        public static final int lvContent = 2131361815;
        public static final int lytCancel = 2131361893;
        public static final int lytContent = 2131361856;
        public static final int lytGradeTerm = 2131361795;
        public static final int lytHeader = 2131361888;
        public static final int lytLogin = 2131361890;
        public static final int lytLogout = 2131361912;
        public static final int lytReg = 2131361891;
        public static final int lytResetPw = 2131361910;
        public static final int lytSelectClass = 2131361836;
        public static final int lytSelected = 2131361843;
        public static final int lytUpd = 2131361905;
        public static final int progressBar = 2131361803;
        public static final int radioGrade = 2131361866;
        public static final int radioSemester = 2131361872;
        public static final int rbtnAllWords = 2131361852;
        public static final int rbtnChooseAll = 2131361854;
        public static final int rbtnChooseNone = 2131361855;
        public static final int rbtnChoosedWords = 2131361853;
        public static final int rbtnContinueSings = 2131361885;
        public static final int rbtnGrade1 = 2131361867;
        public static final int rbtnGrade2 = 2131361868;
        public static final int rbtnGrade3 = 2131361869;
        public static final int rbtnGrade4 = 2131361870;
        public static final int rbtnGrade5 = 2131361871;
        public static final int rbtnPlayByWord = 2131361848;
        public static final int rbtnPlayContinue = 2131361847;
        public static final int rbtnPlayNormal = 2131361886;
        public static final int rbtnPlaySpeedH = 2131361851;
        public static final int rbtnPlaySpeedL = 2131361849;
        public static final int rbtnPlaySpeedM = 2131361850;
        public static final int rbtnRePlay = 2131361887;
        public static final int rbtnSideA = 2131361821;
        public static final int rbtnSideB = 2131361822;
        public static final int rbtnSingleSing = 2131361884;
        public static final int rbtnTerm1 = 2131361873;
        public static final int rbtnTerm2 = 2131361874;
        public static final int seekBarMain = 2131361880;
        public static final int seekBarPlaySing = 2131361881;
        public static final int tbCheckCode = 2131361916;
        public static final int tbClass = 2131361794;
        public static final int tbName = 2131361792;
        public static final int tbPw = 2131361826;
        public static final int tbPw2 = 2131361917;
        public static final int tbSchool = 2131361793;
        public static final int tbTel = 2131361860;
        public static final int tbURL = 2131361799;
        public static final int textView = 2131361897;
        public static final int textView2 = 2131361906;
        public static final int textView3 = 2131361858;
        public static final int toggleButtonStar = 2131361859;
        public static final int tvGridLine = 2131361896;
        public static final int txtTime = 2131361817;
        public static final int txtUnitName = 2131361809;
        public static final int webView = 2131361798;
    }

    public static final class layout {
        public static final int changestudentinfo = 2130903040;
        public static final int click_read = 2130903041;
        public static final int download = 2130903042;
        public static final int entry = 2130903043;
        public static final int listen = 2130903044;
        public static final int listen_calculate = 2130903045;
        public static final int listen_calculate_answer = 2130903046;
        public static final int listen_write_zh = 2130903047;
        public static final int listen_write_zh_answer = 2130903048;
        public static final int listen_write_zh_choose_words = 2130903049;
        public static final int listen_zh = 2130903050;
        public static final int login = 2130903051;
        public static final int lyt_about = 2130903052;
        public static final int lyt_dialog_progress = 2130903053;
        public static final int lyt_grade = 2130903054;
        public static final int lyt_header = 2130903055;
        public static final int lyt_listen_calculate_answer_item = 2130903056;
        public static final int lyt_player = 2130903057;
        public static final int lyt_pop_msg = 2130903058;
        public static final int lyt_pop_ok_cancel_res = 2130903059;
        public static final int lyt_pop_reg_login = 2130903060;
        public static final int lyt_simple_title_listviewitem_listen = 2130903061;
        public static final int lyt_simple_title_listviewitem_listen_zh = 2130903062;
        public static final int lyt_simple_title_listviewitem_sing = 2130903063;
        public static final int lyt_zh_choose_words = 2130903064;
        public static final int lyt_zh_words_choose_item = 2130903065;
        public static final int main = 2130903066;
        public static final int pop_menu = 2130903067;
        public static final int register = 2130903068;
        public static final int resetpw = 2130903069;
        public static final int sing = 2130903070;
    }

    public static final class raw {
        public static final int end = 2131034112;
    }

    public static final class string {
        public static final int app_name = 2131230720;
        public static final int lesson_chinese = 2131230721;
        public static final int lesson_eng = 2131230723;
        public static final int lesson_math = 2131230722;
        public static final int ver = 2131230724;
    }

    public static final class style {
        public static final int ClickReadButton = 2131296268;
        public static final int Clickable = 2131296266;
        public static final int DiskButton = 2131296267;
        public static final int Edit = 2131296263;
        public static final int GradeBtnStyle = 2131296259;
        public static final int MyCustomProgressStyle = 2131296275;
        public static final int NoTitle = 2131296265;
        public static final int NormalButton = 2131296261;
        public static final int NormalButtonForListenWriteZhAnswer = 2131296262;
        public static final int PopWindowButton = 2131296273;
        public static final int PopWindowText = 2131296274;
        public static final int RectRadioButton = 2131296269;
        public static final int RectRadioButton4WordChoose = 2131296270;
        public static final int RectRadioButton4WordChooseZh = 2131296271;
        public static final int RectRadioButton4ZhPlaySpeed = 2131296272;
        public static final int SemesterBtnStyle = 2131296260;
        public static final int Text = 2131296264;
        public static final int myAppScreenTheme = 2131296257;
        public static final int myAppScreenThemePortrait = 2131296258;
        public static final int splashScreenTheme = 2131296256;
    }

    public static final class xml {
        public static final int config = 2130968576;
    }
}
