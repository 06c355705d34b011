/*
 * Holds every translated text and image for the game in three languages and switches between them
 * on request. initStrings fills private per-language string tables: index 0 is Traditional Chinese
 * (Tw), 1 is Simplified Chinese (Cn) and 2 is English (En). setLanguage then points the
 * package-visible arrays (helpTexts, btTexts, hintTexts, stageLabels, trialTexts) at one set of
 * tables and loads that language's images into i18nImages. initStrings must run before the first
 * setLanguage call, or the chosen arrays hold only nulls. Everything is static, so the whole
 * program sees one current language.
 */
package cc.jmap.btgames.jump;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 *         <code>Localization</code> 提供多国语言资源
 */
public final class Localization {
	/**
	 * Mirrors the code last accepted by setLanguage: 0, 1 or 2. It starts at 0 and keeps its old
	 * value when setLanguage gets any other number.
	 */
	public static int language = 0;
	/**
	 * The active arrays below (trialTexts, helpTexts, hintTexts, stageLabels) stay null until the
	 * first setLanguage call with 0, 1 or 2. Callers that read them earlier get a
	 * NullPointerException.
	 */
	static String trialTexts[] = null;
	/**
	 * Each table has two lines, each meant to be shown as one row of the same message.
	 */
	private static String trialTextsTw[] = new String[2],
			trialTextsEn[] = new String[2], trialTextsCn[] = new String[2];

	/**
	 * setLanguage never switches these three strings. Whoever shows the loading text chooses among
	 * them by reading language.
	 */
	static String loadingTextTw = new String("載入中..."),
			loadingText = new String("LOADING..."),
			loadingTextCn = new String("载入中...");

	/**
	 * After setLanguage this points at a 55-slot table. Only slots 0..53 are filled, so slot 54
	 * stays null.
	 */
	static String helpTexts[] = null;
	private static String helpTextsTw[] = new String[55],
			helpTextsEn[] = new String[55], helpTextsCn[] = new String[55];

	/**
	 * This starts as its own 26-slot array, so it is non-null before any language is set, but its
	 * slots are all null. setLanguage replaces it with a 55-slot table. In that table only slots
	 * 0..25 are filled and the rest stay null.
	 */
	static String btTexts[] = new String[26];
	private static String btTextsTw[] = new String[55],
			btTextsEn[] = new String[55], btTextsCn[] = new String[55];

	static String hintTexts[] = null;
	private static String hintTextsTw[] = new String[3],
			hintTextsCn[] = new String[3], hintTextsEn[] = new String[3];

	/**
	 * Slots 6 and 7 are a prefix and a suffix placed around a level number. English gives "Level "
	 * with a trailing space and an empty suffix. Both Chinese tables wrap the number between two
	 * characters.
	 */
	static String stageLabels[] = null;
	private static String stageLabelsTw[] = new String[8],
			stageLabelsCn[] = new String[8],
			stageLabelsEn[] = new String[8];

	/**
	 * Slot order is fixed by the assignments in setLanguage. The menu, game-over and pause images
	 * come first, then the Bluetooth images, then the level and difficulty images. Readers must
	 * use the same indexes.
	 */
	static Image i18nImages[] = new Image[25];

	/**
	 * Writes every string into the private tables by fixed index. It can be called more than once,
	 * and each call simply rewrites the same values. It does not change which language is active.
	 */
	public static void initStrings() {
		// stage labels==================================================
		stageLabelsTw[0] = "挑戰：";
		stageLabelsTw[1] = "普通關卡已經打開！";
		stageLabelsTw[2] = "困難關卡已經打開！";
		stageLabelsTw[3] = "簡單難度";
		stageLabelsTw[4] = "普通難度";
		stageLabelsTw[5] = "困難難度";
		// Slots 6 and 7 are the level-number wrapper described at the stageLabels field.
		stageLabelsTw[6] = "第";
		stageLabelsTw[7] = "關";

		stageLabelsEn[0] = "Fight：";
		stageLabelsEn[1] = "Normal Stage is unlock！";
		stageLabelsEn[2] = "Hard Stage is unlock！";
		stageLabelsEn[3] = "Easy Stage";
		stageLabelsEn[4] = "Normal Stage";
		stageLabelsEn[5] = "Hard Stage";
		stageLabelsEn[6] = "Level ";
		stageLabelsEn[7] = "";

		stageLabelsCn[0] = "下一关：";
		stageLabelsCn[1] = "普通关卡已经打开！";
		stageLabelsCn[2] = "困难关卡已经打开！";
		stageLabelsCn[3] = "简单难度";
		stageLabelsCn[4] = "普通难度";
		stageLabelsCn[5] = "困难难度";
		stageLabelsCn[6] = "第";
		stageLabelsCn[7] = "关";

		// helptexts==================================================

		String helpPad = "                                                                                          ";
		// Help text is laid out in pages of nine rows, and the last row of each page is a page
		// counter. Page n covers slots 9(n-1) to 9n-1. For example, page 3 spans slots 18..26, and
		// its counter "(3/6)" sits in slot 26. Blank strings pad out short pages so the counters
		// stay at 8, 17, 26 and so on.
		helpTextsTw[0] = "動物彈跳樂";
		helpTextsTw[1] = "";
		helpTextsTw[2] = "　動物們為了逃離壞人的魔掌時，遇到了懸崖";
		helpTextsTw[3] = "，用你的魔術跳板幫助他們逃到對岸吧！途中";
		helpTextsTw[4] = "有甜點可以增加體力，但是也要小心障礙物。";
		helpTextsTw[5] = "";
		helpTextsTw[6] = "";
		helpTextsTw[7] = "";
		// Each counter is helpPad (a long run of spaces) followed by "(n/6)". In every language
		// the counter therefore starts after the same stretch of blanks.
		helpTextsTw[8] = helpPad + "(1/6)";

		helpTextsTw[9] = "遊戲難度：";
		helpTextsTw[10] = "　遊戲分為簡單、普通、困難三種難度，越難";
		helpTextsTw[11] = "的關卡要護送越多小動物過去。另外有挑戰模";
		helpTextsTw[12] = "式，讓您竭盡所能挑戰最高分！";
		helpTextsTw[13] = "";
		helpTextsTw[14] = "操作方式：";
		helpTextsTw[15] = "　利用手滑過螢幕，來製造跳板。跳板越短，";
		helpTextsTw[16] = "彈跳力越高喔。";
		helpTextsTw[17] = helpPad + "(2/6)";

		helpTextsTw[18] = "排行榜：";
		helpTextsTw[19] = "　將成績送交到線上排行榜，挑戰全球玩家！";
		helpTextsTw[20] = "";
		helpTextsTw[21] = "";
		helpTextsTw[22] = "　本遊戲只支援橫向顯示，不支援縱向顯示。";
		helpTextsTw[23] = "";
		helpTextsTw[24] = "";
		helpTextsTw[25] = "";
		helpTextsTw[26] = helpPad + "(3/6)";
		helpTextsTw[27] = "雙人對戰操作方式";
		helpTextsTw[28] = "　使用藍牙進行連線對戰，一方主持對戰，另";
		helpTextsTw[29] = "一方加入。";
		helpTextsTw[30] = "";
		helpTextsTw[31] = "主持對戰：";
		helpTextsTw[32] = "　開啟遊戲後，等待其他玩家加入後，再按下";
		helpTextsTw[33] = "開始對戰。";
		helpTextsTw[34] = "";
		helpTextsTw[35] = helpPad + "(4/6)";

		helpTextsTw[36] = "加入對戰：";
		helpTextsTw[37] = "　搜尋手機後，點擊主持手機來進行連線。或";
		helpTextsTw[38] = "直接點擊再次連線，重複上次的連線。";
		helpTextsTw[39] = "";
		helpTextsTw[40] = "";
		helpTextsTw[41] = "";
		helpTextsTw[42] = "";
		helpTextsTw[43] = "";
		helpTextsTw[44] = helpPad + "(5/6)";

		helpTextsTw[45] = "關於：";
		helpTextsTw[46] = "";
		helpTextsTw[47] = "動物彈跳樂";
		helpTextsTw[48] = "軟體版本1.0.5";
		helpTextsTw[49] = "製作：範例工作室";
		helpTextsTw[50] = "美術：Lumo";
		helpTextsTw[51] = "www.example-studio.example (Example Studio Inc.)";
		helpTextsTw[52] = "support@example-studio.example ";
		helpTextsTw[53] = helpPad + "(6/6)";

		// English
		helpTextsEn[0] = "Animal Catapult";
		// The English pages reuse the nine-row layout, but the line breaks differ from the Chinese
		// pages. Only the counter slots line up across languages.
		helpTextsEn[1] = "";
		helpTextsEn[2] = "  To escape from hunters, cute animals encounter a";
		helpTextsEn[3] = "cliff. Rescue them with your magic catapult!";

		helpTextsEn[4] = "  Sweet deserts, springs and hooks are beneficial.";
		helpTextsEn[5] = "Watch out for harmful bombs. Save all animals with";
		helpTextsEn[6] = " your fingers!";
		helpTextsEn[7] = "";
		helpTextsEn[8] = helpPad + "(1/6)";

		helpTextsEn[9] = "Difficulties:";
		helpTextsEn[10] = "  There are easy, normal, and hard modes available.";
		helpTextsEn[11] = "Harder level requires more animals to clear. Challenge";
		helpTextsEn[12] = "modes allows you to try your best to get high score!";
		helpTextsEn[13] = "";
		helpTextsEn[14] = "Control:";
		helpTextsEn[15] = "  Slide your finger to draw a catapult. Shorter ";
		helpTextsEn[16] = "catapult provides stronger force to bounce!";
		helpTextsEn[17] = helpPad + "(2/6)";

		helpTextsEn[18] = "Ranking:";
		helpTextsEn[19] = "  Submit your best score to challenge worldwide ";
		helpTextsEn[20] = "players.";
		helpTextsEn[21] = "";
		helpTextsEn[22] = "";
		// Leading spaces here shift these two rows to the right within the page. The Chinese
		// tables use a full-width space for indenting instead.
		helpTextsEn[23] = "                      Only support landscape mode.";
		helpTextsEn[24] = "                           Keep handset horizontal.";
		helpTextsEn[25] = "";

		helpTextsEn[26] = helpPad + "(3/6)";
		helpTextsEn[27] = "  Two players can play together via Bluetooth. Host";
		helpTextsEn[28] = "creates a match for guest to join a game.";
		helpTextsEn[29] = "";
		helpTextsEn[30] = "Host:";
		helpTextsEn[31] = "  After created a match, wait for other player to join,";
		helpTextsEn[32] = "and then click \"Start Match\".";
		helpTextsEn[33] = "";
		helpTextsEn[34] = "";
		helpTextsEn[35] = helpPad + "(4/6)";

		helpTextsEn[36] = "Guest:";
		helpTextsEn[37] = "  Search for a host, and click to join. For a fast ";
		helpTextsEn[38] = "rematch, select \"Reconnect to\". ";
		helpTextsEn[39] = "";
		helpTextsEn[40] = "";
		helpTextsEn[41] = "";
		helpTextsEn[42] = "";
		helpTextsEn[43] = "";
		helpTextsEn[44] = helpPad + "(5/6)";

		helpTextsEn[45] = "About:";
		helpTextsEn[46] = "";
		helpTextsEn[47] = "Animal Catapult";
		helpTextsEn[48] = "Version 1.0.5";
		helpTextsEn[49] = "Artist: Lumo";
		helpTextsEn[50] = "www.example-studio.example (Example Studio Inc.)";
		helpTextsEn[51] = "support@example-studio.example ";
		helpTextsEn[52] = "";
		helpTextsEn[53] = helpPad + "(6/6)";

		// Chinese==============================================
		helpTextsCn[0] = "动物弹跳乐";
		// In this table the text starts at slot 3 rather than slot 2 as in the Tw table. The first
		// page still ends with its counter at slot 8.
		helpTextsCn[1] = "";
		helpTextsCn[2] = "";
		helpTextsCn[3] = "　动物们为了逃离坏人的魔掌时，遇到了悬崖";
		helpTextsCn[4] = "，用你的魔术跳板帮助他们逃到对岸吧！途中";
		helpTextsCn[5] = "有甜点可以增加体力，但是也要小心障碍物。";
		helpTextsCn[6] = "";
		helpTextsCn[7] = "";
		helpTextsCn[8] = helpPad + "(1/6)";

		helpTextsCn[9] = "游戏难度：";
		helpTextsCn[10] = "　游戏分为简单、普通、困难三种难度，越难";
		helpTextsCn[11] = "的关卡要护送越多小动物过去。另外有挑战模";
		helpTextsCn[12] = "式，让您竭尽所能挑战最高分！";
		helpTextsCn[13] = "";
		helpTextsCn[14] = "操作方式：";
		helpTextsCn[15] = "　利用手滑过屏幕，来制造跳板。跳板越短，";
		helpTextsCn[16] = "弹跳力越高喔。";
		helpTextsCn[17] = helpPad + "(2/6)";

		helpTextsCn[18] = "排行榜：";
		helpTextsCn[19] = "　将成绩送交到在线排行榜，挑战全球玩家！";
		helpTextsCn[20] = "";
		helpTextsCn[21] = "";
		helpTextsCn[22] = "　本游戏只支持横向显示，不支持纵向显示。";
		helpTextsCn[23] = "";
		helpTextsCn[24] = "";
		helpTextsCn[25] = "";
		helpTextsCn[26] = helpPad + "(3/6)";
		helpTextsCn[27] = "双人对战操作方式";
		helpTextsCn[28] = "　使用蓝牙进行联机对战，一方主持对战，另";
		helpTextsCn[29] = "一方加入。";
		helpTextsCn[30] = "";
		helpTextsCn[31] = "主持对战：";
		helpTextsCn[32] = "　开启游戏后，等待其他玩家加入后，再按下";
		helpTextsCn[33] = "开始对战。";
		helpTextsCn[34] = "";
		helpTextsCn[35] = helpPad + "(4/6)";

		helpTextsCn[36] = "加入对战：";
		helpTextsCn[37] = "　搜寻手机后，点击主持手机来进行联机。或";
		helpTextsCn[38] = "直接点击再次联机，重复上次的联机。";
		helpTextsCn[39] = "";
		helpTextsCn[40] = "";
		helpTextsCn[41] = "";
		helpTextsCn[42] = "";
		helpTextsCn[43] = "";
		helpTextsCn[44] = helpPad + "(5/6)";

		helpTextsCn[45] = "关于：";
		helpTextsCn[46] = "";
		helpTextsCn[47] = "动物弹跳乐";
		helpTextsCn[48] = "软件版本1.0.5";
		helpTextsCn[49] = "制作：范例工作室";
		helpTextsCn[50] = "美术：Lumo";
		helpTextsCn[51] = "www.example-studio.example (Example Studio Inc.)";
		helpTextsCn[52] = "support@example-studio.example";
		helpTextsCn[53] = helpPad + "(6/6)";
		// trial ==================================================
		trialTextsEn[0] = "Thanks for playing Animal Catapult Lite";
		trialTextsEn[1] = "Please go to OVI store to buy full version.";

		trialTextsTw[0] = "感謝您下載免費版, ";
		trialTextsTw[1] = "請前往OVI商店購買完整版!";

		trialTextsCn[0] = "感谢您下载免费版, ";
		trialTextsCn[1] = "请前往OVI商店购买完整版!";

		// hints ==================================================
		hintTextsTw[0] = "保持手機橫向!";
		hintTextsTw[1] = "用手指劃過螢幕，產生跳板";
		hintTextsTw[2] = "幫助動物們逃離危險";

		hintTextsCn[0] = "保持手机横向!";
		hintTextsCn[1] = "用手指划过屏幕，产生跳板";
		hintTextsCn[2] = "帮助动物们逃离危险";

		hintTextsEn[0] = "Keep Device Landscape!";
		hintTextsEn[1] = "Slice your finger on the screen";
		hintTextsEn[2] = "Help the animals";

		// bttexts ==================================================
		btTextsTw[0] = "主持藍牙對戰，讓另一位";
		// The Bluetooth strings come in row pairs. 0/1 describe hosting, 2/3 joining, 8/9 a guest
		// connected, 10..13 a failed connection, 16/17 waiting as host, 18/19 a host connected and
		// 24/25 waiting for the other player to resume. Assignment order does not matter because
		// every write is by index.
		btTextsTw[1] = "玩家加入";

		btTextsTw[2] = "搜尋手機，加入已開啟";
		btTextsTw[3] = "的遊戲";

		btTextsTw[4] = "再次連線至";
		btTextsTw[5] = "";
		btTextsTw[21] = "搜尋手機中...";
		btTextsTw[6] = "正在連線...";
		btTextsTw[7] = "";
		btTextsTw[8] = "連線成功，";
		btTextsTw[9] = "請等待對戰開始";
		btTextsTw[10] = "連線失敗!";
		btTextsTw[11] = "請確認藍牙裝置開啟，";
		btTextsTw[12] = "且對戰手機在附近";
		btTextsTw[13] = "重新再來一次!";
		btTextsTw[14] = "請選擇要連線的手機";
		btTextsTw[15] = "";
		btTextsTw[16] = "正在等待另一位";
		btTextsTw[17] = "玩家加入遊戲...";
		btTextsTw[18] = "連線成功!";
		btTextsTw[19] = "請選擇開始遊戲";
		btTextsTw[20] = "(無)";
		btTextsTw[22] = "下一頁 ";
		btTextsTw[23] = "(找不到任何藍芽手機)";
		btTextsTw[24] = "等待對方繼續遊戲,";
		btTextsTw[25] = "或按返回選單離開";

		btTextsCn[0] = "主持蓝牙对战，让另一位";
		btTextsCn[1] = "玩家加入";
		btTextsCn[4] = "再次连线至";
		btTextsCn[5] = "";
		btTextsCn[2] = "搜寻手机，加入";
		btTextsCn[3] = "已开启的游戏";
		btTextsCn[21] = "搜寻手机中...";
		btTextsCn[6] = "正在连线...";
		btTextsCn[7] = "";
		btTextsCn[8] = "连线成功!";
		btTextsCn[9] = "请等待游戏开始";
		btTextsCn[10] = "连线失败!";
		btTextsCn[11] = "请确认蓝牙装置开启，";
		btTextsCn[12] = "同时对战手机在附近";
		btTextsCn[13] = "重新再来一次!";
		btTextsCn[14] = "请选择要连线的手机";
		btTextsCn[15] = "";
		btTextsCn[16] = "正在等待另一位";
		btTextsCn[17] = "玩家加入游戏...";
		btTextsCn[18] = "连线成功!";
		btTextsCn[19] = "请选择开始游戏";
		btTextsCn[20] = "(无)";
		btTextsCn[22] = "下一页 ";
		btTextsCn[23] = "(找不到任何蓝芽手机)";
		btTextsCn[24] = "等待对方继续游戏";
		btTextsCn[25] = "或按返回菜单离开";

		btTextsEn[0] = "Host Bluetooth game,";
		btTextsEn[1] = "Allow guest to join";
		btTextsEn[4] = "Reconnect to";
		btTextsEn[5] = "";

		btTextsEn[2] = "Search any host";
		btTextsEn[3] = "to join the match";
		btTextsEn[21] = "Searching...";
		btTextsEn[6] = "Connecting...";
		btTextsEn[7] = "";
		btTextsEn[8] = "Successfully Connected";
		btTextsEn[9] = "Wait for game start...";
		btTextsEn[10] = "Bluetooth Connection Failed";
		btTextsEn[11] = "Check Bluetooth is opened,";
		btTextsEn[12] = "phones are close to each other.";
		btTextsEn[13] = "Please retry.";
		btTextsEn[14] = "Please choose host handset.";
		btTextsEn[15] = "";
		btTextsEn[16] = "Waiting for guest to";
		btTextsEn[17] = "join the game.";
		btTextsEn[18] = " Successfully Connected ";
		btTextsEn[19] = "Please start Match";
		btTextsEn[20] = "(None)";
		btTextsEn[22] = "Next...";
		btTextsEn[23] = "Cannot find any Bluetooth device";
		btTextsEn[24] = "Wait for resume";
		btTextsEn[25] = "Or press 'Main Menu' to leave";

	}

	/**
	 * Picks a string set by the code in lang, then loads that language's images and runs two
	 * layout steps from other classes. Only 0, 1 and 2 switch the texts. Any other value leaves
	 * the text arrays and language unchanged, yet the images still load with the "_tc.png" suffix.
	 */
	public static void setLanguage(int lang) {

		// This default suffix is what the image loading uses when lang matches none of the three
		// branches.
		String lang_suffix = "_tc.png";
		if (lang == 0) {
			trialTexts = trialTextsTw;
			helpTexts = helpTextsTw;
			btTexts = btTextsTw;
			hintTexts = hintTextsTw;
			stageLabels = stageLabelsTw;
			lang_suffix = "_tc.png";
			language = 0;

		} else if (lang == 1) {
			trialTexts = trialTextsCn;
			helpTexts = helpTextsCn;
			btTexts = btTextsCn;
			hintTexts = hintTextsCn;
			stageLabels = stageLabelsCn;
			lang_suffix = "_sc.png";
			language = 1;

		} else if (lang == 2) {
			trialTexts = trialTextsEn;
			helpTexts = helpTextsEn;
			btTexts = btTextsEn;
			hintTexts = hintTextsEn;
			stageLabels = stageLabelsEn;
			lang_suffix = "_en.png";
			language = 2;

		}
		System.out.println("lang_sufix:"+lang_suffix);

		// Every image path is "/i18n/" plus a base name plus the suffix. For lang 2, slot 3 loads
		// "/i18n/main_help_en.png". The slots fill in order, and each one overwrites the image
		// from the previous language.
		try {
			Log.log("Load i18N image  main");
			i18nImages[0] = Image.createImage("/i18n/main_logo" + lang_suffix);
			i18nImages[1] = Image.createImage("/i18n/main_startgame"
					+ lang_suffix);
			i18nImages[2] = Image.createImage("/i18n/main_rank" + lang_suffix);
			i18nImages[3] = Image.createImage("/i18n/main_help" + lang_suffix);
			i18nImages[4] = Image.createImage("/i18n/main_exit" + lang_suffix);
			i18nImages[5] = Image
					.createImage("/i18n/over_restart" + lang_suffix);
			i18nImages[6] = Image
					.createImage("/i18n/over_upload" + lang_suffix);
			i18nImages[7] = Image.createImage("/i18n/over_back" + lang_suffix);
			i18nImages[8] = Image.createImage("/i18n/pause" + lang_suffix);
			Log.log("Load i18N image  bt");
			i18nImages[10] = Image.createImage("/i18n/main_startbt"
					+ lang_suffix);
			i18nImages[11] = Image.createImage("/i18n/main_startbt2"
					+ lang_suffix);
			i18nImages[12] = Image.createImage("/i18n/main_startbt3"
					+ lang_suffix);
			i18nImages[13] = Image.createImage("/i18n/bt_host" + lang_suffix);
			i18nImages[14] = Image.createImage("/i18n/bt_guest" + lang_suffix);
			i18nImages[15] = Image.createImage("/i18n/main_back" + lang_suffix);
			i18nImages[16] = Image.createImage("/i18n/bt_pause" + lang_suffix);
			i18nImages[17] = Image.createImage("/i18n/bt_stop" + lang_suffix);
			Log.log("Load i18N image  level");
			i18nImages[18] = Image.createImage("/i18n/level" + lang_suffix);
			i18nImages[19] = Image.createImage("/i18n/easy" + lang_suffix);
			i18nImages[20] = Image.createImage("/i18n/normal" + lang_suffix);
			i18nImages[21] = Image.createImage("/i18n/hard" + lang_suffix);
			i18nImages[22] = Image.createImage("/i18n/freemode" + lang_suffix);
			i18nImages[23] = Image.createImage("/i18n/normal_x" + lang_suffix);
			i18nImages[24] = Image.createImage("/i18n/hard_x" + lang_suffix);
			System.out.println("i18Imgs load end");
		} catch (IOException ex) {
			// When one image fails to load, the assignments after it are skipped. The earlier
			// slots already hold the new language, and the later slots keep the previous
			// language's images, or null on the first call. The exception is logged and not
			// rethrown.
			Log.log("Exception " + ex.toString());
			ex.printStackTrace();
		}

		// These two calls run after the image slots are set. They also run when loading failed, so
		// they see whatever mix of images the try block left behind.
		BallJumpCanvas.layoutButtons();

		ImageLoader.copyOverImages();

	}

}
