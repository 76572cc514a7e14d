package org.apache.cordova;

/**
 * Wrapper class that recapitulates the internal resource class from a standard Android application.
 */
public final class R {
	public static final class xml {
        public static int config = 2130968576;
    }

	public static final class style {
		public static int splashScreenTheme = 2131296256;
		public static int myAppScreenTheme = 2131296257;
		public static int myAppScreenThemePortrait = 2131296258;
		public static int GradeBtnStyle = 2131296259;
		public static int SemesterBtnStyle = 2131296260;
		public static int NormalButton = 2131296261;
		public static int NormalButtonForListenWriteZhAnswer = 2131296262;
		public static int Edit = 2131296263;
		public static int Text = 2131296264;
		public static int NoTitle = 2131296265;
		public static int Clickable = 2131296266;
		public static int DiskButton = 2131296267;
		public static int ClickReadButton = 2131296268;
		public static int RectRadioButton = 2131296269;
		public static int RectRadioButton4WordChoose = 2131296270;
		public static int RectRadioButton4WordChooseZh = 2131296271;
		public static int RectRadioButton4ZhPlaySpeed = 2131296272;
		public static int PopWindowButton = 2131296273;
		public static int PopWindowText = 2131296274;
		public static int MyCustomProgressStyle = 2131296275;
	}

	public static final class layout {
		public static int main = 2130903066;
		public static int entry = 2130903043;
        public static int listen = 2130903044;
        public static int listen_calculate = 2130903045;
        public static int listen_zh = 2130903050;
        public static int listen_calculate_answer = 2130903046;
        public static int listen_write_zh = 2130903047;
        public static int listen_write_zh_answer = 2130903048;
        public static int listen_write_zh_choose_words = 2130903049;
        public static int sing = 2130903070;
        public static int click_read = 2130903041;
		public static int lyt_about = 2130903052;
		public static int lyt_header = 2130903055;
		public static int lyt_player = 2130903057;
        public static int lyt_dialog_progress = 2130903053;
		public static int lyt_pop_msg = 2130903058;
		public static int lyt_simple_title_listviewitem_sing = 2130903063;
		public static int lyt_simple_title_listviewitem_listen = 2130903061;
		public static int lyt_simple_title_listviewitem_listen_zh = 2130903062;
		public static int lyt_zh_choose_words = 2130903064;
		public static int lyt_zh_words_choose_item = 2130903065;
		public static int lyt_pop_ok_cancel_res = 2130903059;
		public static int lyt_listen_calculate_answer_item = 2130903056;
		public static int download = 2130903042;
		public static int pop_menu = 2130903067;
		public static int lyt_pop_reg_login = 2130903060;
		public static int login = 2130903051;
		public static int register = 2130903068;
		public static int resetpw = 2130903069;
		public static int changestudentinfo = 2130903040;
		public static int lyt_grade = 2130903054;
	}

	public static final class string {
        /**
         * The App name id.
         */
		public static int app_name = 2131230720;
		public static int lesson_chinese = 2131230721;
		public static int lesson_math = 2131230722;
		public static int lesson_eng = 2131230723;
		public static int ver = 2131230724;
	}

        public static final class id
    {
      public static int answer = 2131361878;
      public static int btnAbout = 2131361914;
      public static int btnBottomEnd = 2131361842;
      public static int btnBottomStart = 2131361839;
      public static int btnBottomSubject = 2131361825;
      public static int btnBottomTape = 2131361820;
      public static int btnCancel = 2131361804;
      public static int btnChangeTerm = 2131361909;
      public static int btnCheckAns = 2131361827;
      public static int btnChooseUnknownWords = 2131361846;
      public static int btnClickRead = 2131361816;
      public static int btnExercise = 2131361813;
      public static int btnLesson = 2131361812;
      public static int btnListen = 2131361899;
      public static int btnListenCaculate = 2131361902;
      public static int btnLogin = 2131361806;
      public static int btnLogout = 2131361913;
      public static int btnNewCentry = 2131361811;
      public static int btnNextSubject = 2131361835;
      public static int btnOK = 2131361797;
      public static int btnOxford = 2131361810;
      public static int btnPlay = 2131361828;
      public static int btnPopMenu = 2131361877;
      public static int btnPrevSubject = 2131361832;
      public static int btnRedownloadRes = 2131361911;
      public static int btnReg = 2131361892;
      public static int btnReplayCurrentSubject = 2131361830;
      public static int btnResetPw = 2131361861;
      public static int btnReturn = 2131361796;
      public static int btnReturn2PrevActivity = 2131361876;
      public static int btnSendCheckCode = 2131361915;
      public static int btnSing = 2131361903;
      public static int btnTopEnd = 2131361840;
      public static int btnTopStart = 2131361837;
      public static int btnTopSubject = 2131361823;
      public static int btnTopTape = 2131361818;
      public static int btnTry = 2131361805;
      public static int btnUpd = 2131361907;
      public static int btnZhListen = 2131361901;
      public static int btnZhListenWrite = 2131361900;
      public static int gridViewContent = 2131361831;
      public static int imageButton = 2131361904;
      public static int imgBtnPlayer = 2131361883;
      public static int imgWX = 2131361865;
      public static int include1 = 2131361807;
      public static int lblChoosedCount = 2131361857;
      public static int lblClassEnd = 2131361841;
      public static int lblClassStart = 2131361838;
      public static int lblCurSubject = 2131361829;
      public static int lblEmail = 2131361862;
      public static int lblFileSize = 2131361802;
      public static int lblGradeTerm = 2131361908;
      public static int lblHeaderTitle = 2131361875;
      public static int lblItem = 2131361898;
      public static int lblMsg = 2131361889;
      public static int lblNextSubject = 2131361834;
      public static int lblPrevSubject = 2131361833;
      public static int lblProgress = 2131361801;
      public static int lblSelectedClassText = 2131361844;
      public static int lblSelectedWordCount = 2131361845;
      public static int lblSingPlayStatus = 2131361879;
      public static int lblSubTitle = 2131361814;
      public static int lblSubject = 2131361824;
      public static int lblTape = 2131361819;
      public static int lblTel = 2131361863;
      public static int lblTitle = 2131361800;
      public static int lblTitle1 = 2131361894;
      public static int lblTitle2 = 2131361895;
      public static int lblWX = 2131361864;
      public static int linearLayout1 = 2131361882;
      public static int linearLayout2 = 2131361808;
      public static int lvContent = 2131361815;
      public static int lytCancel = 2131361893;
      public static int lytContent = 2131361856;
      public static int lytGradeTerm = 2131361795;
      public static int lytHeader = 2131361888;
      public static int lytLogin = 2131361890;
      public static int lytLogout = 2131361912;
      public static int lytReg = 2131361891;
      public static int lytResetPw = 2131361910;
      public static int lytSelectClass = 2131361836;
      public static int lytSelected = 2131361843;
      public static int lytUpd = 2131361905;
      public static int progressBar = 2131361803;
      public static int radioGrade = 2131361866;
      public static int radioSemester = 2131361872;
      public static int rbtnAllWords = 2131361852;
      public static int rbtnChooseAll = 2131361854;
      public static int rbtnChooseNone = 2131361855;
      public static int rbtnChoosedWords = 2131361853;
      public static int rbtnContinueSings = 2131361885;
      public static int rbtnGrade1 = 2131361867;
      public static int rbtnGrade2 = 2131361868;
      public static int rbtnGrade3 = 2131361869;
      public static int rbtnGrade4 = 2131361870;
      public static int rbtnGrade5 = 2131361871;
      public static int rbtnPlayByWord = 2131361848;
      public static int rbtnPlayContinue = 2131361847;
      public static int rbtnPlayNormal = 2131361886;
      public static int rbtnPlaySpeedH = 2131361851;
      public static int rbtnPlaySpeedL = 2131361849;
      public static int rbtnPlaySpeedM = 2131361850;
      public static int rbtnRePlay = 2131361887;
      public static int rbtnSideA = 2131361821;
      public static int rbtnSideB = 2131361822;
      public static int rbtnSingleSing = 2131361884;
      public static int rbtnTerm1 = 2131361873;
      public static int rbtnTerm2 = 2131361874;
      public static int seekBarMain = 2131361880;
      public static int seekBarPlaySing = 2131361881;
      public static int tbCheckCode = 2131361916;
      public static int tbClass = 2131361794;
      public static int tbName = 2131361792;
      public static int tbPw = 2131361826;
      public static int tbPw2 = 2131361917;
      public static int tbSchool = 2131361793;
      public static int tbTel = 2131361860;
      public static int tbURL = 2131361799;
      public static int textView = 2131361897;
      public static int textView2 = 2131361906;
      public static int textView3 = 2131361858;
      public static int toggleButtonStar = 2131361859;
      public static int tvGridLine = 2131361896;
      public static int txtTime = 2131361817;
      public static int txtUnitName = 2131361809;
      public static int webView = 2131361798;
    }

	public static final class drawable {
		public static int splash = 2130837561;
		public static int sample_style = 2130837552;
		public static int background = 2130837505;
		public static int pause = 2130837540;
		public static int pause_1 = 2130837541;
		public static int pause_2 = 2130837542;
		public static int play = 2130837543;
		public static int replay = 2130837549;
		public static int continue_play = 2130837520;
		public static int listen_calculate_answer = 2130837530;
        public static int listen = 2130837529;
        public static int listen_disable = 2130837531;
        public static int write = 2130837568;
        public static int write_disable = 2130837569;
        public static int sing = 2130837559;
        public static int sing_disable = 2130837560;
        public static int chinese = 2130837515;
        public static int chinese_disable = 2130837516;
        public static int math = 2130837532;
        public static int math_disable = 2130837533;
        public static int click_read_button = 2130837517;
        public static int clickable_button = 2130837519;
		public static int toleft = 2130837566;
		public static int toright = 2130837567;
		public static int clickable = 2130837518;
		public static int disk_button = 2130837522;
		public static int grade_btn = 2130837526;
		public static int semester_btn = 2130837558;
		public static int round_button = 2130837550;
		public static int button_chinese = 2130837507;
		public static int button_math = 2130837510;
		public static int button_listen = 2130837509;
		public static int button_sing = 2130837511;
		public static int button_write = 2130837514;
		public static int round_corners = 2130837551;
		public static int button_to_bottom = 2130837512;
		public static int button_to_top = 2130837513;
		public static int to_bottom = 2130837562;
		public static int to_top = 2130837564;
		public static int to_bottom_white = 2130837563;
		public static int to_top_white = 2130837565;
		public static int on = 2130837535;
		public static int off = 2130837534;
		public static int wx = 2130837570;
		public static int btn_setup = 2130837506;
		public static int edit_disable = 2130837524;
		public static int rect_radio_button = 2130837544;
		public static int rect_radio_button_word_choose = 2130837547;
		public static int rect_radio_button_zh_word_choose = 2130837548;
		public static int rect_radio_button_text = 2130837546;
		public static int empty_selector = 2130837525;
		public static int rect_radio_button_play_speed = 2130837545;
		public static int dialog_round_corner = 2130837521;
		public static int seekbar_progress = 2130837556;
		public static int seekbar_progress_bg = 2130837557;
		public static int seek_bar_bg = 2130837553;
		public static int seek_bar_bg_f = 2130837554;
		public static int seek_thumb = 2130837555;
        public static int online_res_selector = 2130837536;
        public static int online_res_selector_listen = 2130837537;
        public static int online_res_selector_listen_zh = 2130837538;
        public static int online_res_selector_sing = 2130837539;
        public static int app_icon = 2130837504;
        public static int ic_launcher = 2130837528;
        public static int group_btn_light_switch = 2130837527;
        public static int button_disable = 2130837508;
        public static int edit = 2130837523;
	}

	public static final class color {
	  public static int clickable = 2131099650;
      public static int foreground = 2131099648;
      public static int grid_line_color = 2131099649;
      public static int list_view_topend_line_color = 2131099655;
      public static int listview_text_color = 2131099652;
      public static int pop_dlg_forecolor = 2131099651;
      public static int text_disabled = 2131099653;
      public static int transparent = 2131099654;
	}

	public static final class dimen {
		public static int header_height = 2131165184;
		public static int main_item_w = 2131165185;
		public static int main_item_h = 2131165186;
		public static int main_row_padding = 2131165187;
		public static int pop_msg_height = 2131165188;
		public static int player_icon_width = 2131165191;
		public static int pop_button_height = 2131165189;
		public static int pop_win_width = 2131165190;
		public static int listen_write_selected_font_size = 2131165192;
	}

	public static final class raw {
		public static int end = 2131034112;
	}

    public static final class attr {
      }
}
