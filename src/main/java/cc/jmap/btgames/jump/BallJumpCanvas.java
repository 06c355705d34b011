/*
 * Drives every non-gameplay screen of the game on one full-screen canvas: splash and loading, the
 * language choice, the main menu, six help pages, level select, the Bluetooth host and join
 * screens and a full-game offer screen. The int screenState picks what paint draws and how
 * pointerPressed reads a tap, and most taps just set a new state and request a repaint. Loading
 * runs inside paint itself, one step per frame, so each step's screen is drawn before the next
 * step blocks. Static hit-box fields are filled by the constructor (language buttons) and by
 * layoutButtons (menu and level options), which must run before the taps that test them. Static
 * entry points such as advanceToConfirm, showDeviceList and onBtClientConnected let Bluetooth code
 * move the canvas between states through the shared instance.
 */
package cc.jmap.btgames.jump;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BluetoothClient;
import unnamed.WorkerThread;

/**
 * Menu canvas: brand and language screen, main menu, help pages, level select
 * and the Bluetooth pairing screens, with their touch handling.
 */
public final class BallJumpCanvas extends Canvas {

    /**
     * Values of screenState. paint and pointerPressed both branch on them. Level select (12) and
     * help pages three to six (13 to 16) are used only as literal numbers, so any new state needs
     * a number not already taken by a constant or a literal.
     */
    private final static int WELCOME_SCREEN = 0;
    private final static int MAIN_SCREEN = 1;
    private final static int HELP_SCREEN_1 = 2;
    private final static int HELP_SCREEN_2 = 3;
    private final static int MODE_SELECT_SCREEN = 4;
    
    /**
     * Bluetooth states. Hosting goes SHOW_WAIT_PLAY_BT to START_PLAY_BT through advanceToConfirm.
     * Joining goes SHOW_SCAN_DEVICES_BT to SELECT_DEVICES through showDeviceList, then
     * SHOW_WAIT_CLIENT_CONN, then CLIENT_CONNECTED through onBtClientConnected.
     */
    private final static int SHOW_WAIT_PLAY_BT = 5;
    private final static int START_PLAY_BT = 6;    // press OK to start playing!
    private final static int SHOW_SCAN_DEVICES_BT = 7;
    private final static int SELECT_DEVICES = 8;    // show device list to select
    private final static int SHOW_WAIT_CLIENT_CONN = 9;
    private final static int CLIENT_CONNECTED = 10;
    private final static int NO_DEVICE_AVAILABLE = 11;

    /**
     * Loading sequence. Each paint advances one step: SHOW_SPLASH_SCREEN, then START_LOAD, then
     * WAIT_LOAD, then WELCOME_SCREEN. SHOW_LOAD_FULL_GAME is the trial screen with the store icon.
     */
    private final static int SHOW_SPLASH_SCREEN = 17;
    private final static int START_LOAD = 18;
    private final static int WAIT_LOAD = 29;
    private final static int SHOW_LOAD_FULL_GAME = 30;
    private static int pageIndex = 0;

    /**
     * Hit box of the first brand button, which is drawn at x = 0. There is no left field because
     * the tap test uses x > 0 directly.
     */
    private static int langBtnTop ;
    private static int langBtnRight;
    private static int langBtnBottom;

    /**
     * Hit box of the second brand button, centred horizontally at the bottom edge.
     */
    private static int tcBtnLeft ;
    private static int tcBtnTop;
    private static int tcBtnRight;
    private static int tcBtnBottom;

    /**
     * Hit box of the third brand button, aligned to the bottom-right corner.
     */
    private static int scBtnLeft;
    private static int scBtnTop;
    private static int scBtnRight;
    private static int scBtnBottom;

    /**
     * Main-menu hit boxes, set by layoutButtons. Until then they are all zero, and because every
     * tap test uses strict greater and less than, an all-zero box can never match.
     */
    private static int btnPlayLeft ;
    private static int btnPlayTop ;
    private static int btnPlayRight ;
    private static int btnPlayBottom ;
    private static int btnHostLeft ;
    private static int btnHostTop ;
    private static int btnHostRight ;
    private static int btnHostBottom ;
    private static int btnBottomLeft ;
    private static int btnBottomTop ;
    private static int btnBottomRight;
    private static int btnBottomBottom;
    private static int btnBackLeft ;
    private static int btnBackTop ;
    private static int btnBackRight;
    private static int btnBackBottom;
    private static int btnExitLeft ;
    private static int btnExitTop;
    private static int btnExitRight;
    private static int btnExitBottom;

    /**
     * Level-select option boxes. Boxes 1 and 2 are centred in the left half of the screen and
     * boxes 3 and 4 in the right half. Boxes 1 and 3 sit at top 100, boxes 2 and 4 at top 200.
     */
    private static int optionBox4Left;
    private static int optionBox4Right;
    private static int optionBox4Top;
    private static int optionBox4Bottom;

    private static int optionBox1Left;
    private static int optionBox1Right;
    /**
     * layoutButtons overwrites this start value with 100.
     */
    private static int optionBox1Top = 200;
    private static int optionBox1Bottom;

    private static int optionBox2Left;
    private static int optionBox2Right;
    private static int optionBox2Top;
    private static int optionBox2Bottom;

    private static int optionBox3Left;
    private static int optionBox3Right;
    private static int optionBox3Top;
    private static int optionBox3Bottom;

    /**
     * Starts at the splash state, so the first paint shows the brand and the loading text before
     * any loading work runs.
     */
    private int screenState = SHOW_SPLASH_SCREEN;
    private Image brandImage = null;
    private Image backgroundImage = null;
    /**
     * Language buttons, indexed in drawing order: left, centre, right. The constructor derives the
     * three hit boxes from their sizes.
     */
    private static Image[] brandButtonImages = new Image[3];
    private static Image[] helpImages = new Image[2];

    /**
     * Filled by loadImages. Index 2 is the frame behind the Bluetooth screens, 3 and 4 are the two
     * states of the go button on mode select, and 6 is the device-slot image on the device list.
     * Screens that draw these break if loadImages has not run.
     */
    public static Image[] screenImages = new Image[7]; // various buttons
    private BallJumpMidlet midlet = null;
    public static Font font = null;
    /**
     * Set by the constructor. All static entry points below dereference it, so the canvas must be
     * built before any of them is called.
     */
    public static BallJumpCanvas instance = null;
    /**
     * Page counter for the device list. The shown page is animFrame % pageCount, and a tap on slot
     * 5 increments it. It is never reset, so reopening the list shows whatever page the counter
     * lands on.
     */
    private static int animFrame = 0;
    /**
     * The most recent WorkerThread. It is replaced on each device pick and on each
     * startServiceConnect call.
     */
    private static WorkerThread deviceThread = null;

    // layout of the trial box on the full game screen
    private static int boxLeft;
    /**
     * Recomputed on every paint of SHOW_LOAD_FULL_GAME. Between paints they only keep the last
     * frame's values.
     */
    private static int boxTop;
    private static int titleTextHeight;
    private static int boxHeight;
    private static int boxRight;
    private static int iconX;
    private static int textX;

    /**
     * Set when a language is tapped after loading has finished. It triggers the move to the main
     * menu at the end of the welcome-screen tap handling.
     */
    private boolean startPending = false;
    /**
     * Counts paints spent in WAIT_LOAD. It is static and never reset, so a later pass through
     * WAIT_LOAD, after a second splash, leaves on its first paint.
     */
    private static byte loadWaitTicks = 0;

    /**
     * Creates the canvas and loads the brand screen resources.
     *
     * @param midlet  the MIDlet managing the game.
     */
    public BallJumpCanvas(BallJumpMidlet midlet) {
        // Full-screen mode is set before anything is drawn. All image and string loading shares
        // one try block, so an IOException skips every load after it, Localization.initStrings
        // included, and is only logged.
        setFullScreenMode(true);
        try{
            brandImage = Image.createImage("/brand/brand.png");
            brandButtonImages[0] = Image.createImage("/brand/btn_en.png");
            brandButtonImages[1] = Image.createImage("/brand/btn_tc.png");
            brandButtonImages[2] = Image.createImage("/brand/btn_sc.png");

            Image.createImage("/bt/loading_bg.png");
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

            Localization.initStrings();         
        }catch(IOException e){
            e.printStackTrace();
            Log.log("Exception " + e.toString());
        }

        this.midlet = midlet;
        instance = this;
        pageIndex = 0;
        // All three language buttons sit on the bottom edge, so top is the screen height minus the
        // button height. For example, with a screen 360 high and a button 60 high, the top is 300
        // and the bottom is 360.
        langBtnTop = GameLoop.screenHeight - brandButtonImages[0].getHeight();
        langBtnRight = 0 + brandButtonImages[0].getWidth();
        langBtnBottom = langBtnTop + brandButtonImages[0].getHeight();
        tcBtnLeft = (GameLoop.screenWidth - brandButtonImages[1].getWidth())/2;
        tcBtnTop = GameLoop.screenHeight - brandButtonImages[1].getHeight();
        tcBtnRight = tcBtnLeft + brandButtonImages[1].getWidth();
        tcBtnBottom = tcBtnTop + brandButtonImages[1].getHeight();
        scBtnLeft = GameLoop.screenWidth - brandButtonImages[2].getWidth();
        scBtnTop = GameLoop.screenHeight - brandButtonImages[2].getHeight();
        scBtnRight = scBtnLeft + brandButtonImages[2].getWidth();
        scBtnBottom = scBtnTop + brandButtonImages[2].getHeight();
    }

    /**
     * Left empty, so the canvas does nothing extra when it becomes visible.
     */
    public final void showNotify() {
    
    }

    /**
     * backgroundImage, loaded here, is the first layer of nearly every screen after the welcome
     * screen.
     */
    public final void loadImages() {
        // screenImages must be loaded before the mode select and Bluetooth screens paint. One
        // failing image skips every load after it, including BluetoothClient.restoreData, and the
        // error is only logged.
        try{
            backgroundImage = Image.createImage("/main/main.png");
            helpImages[0] = Image.createImage("/main/help_box.png");
            helpImages[1] = Image.createImage("/main/help_check.png");

            screenImages[0] = Image.createImage("/bt/box01.png");
            screenImages[1] = Image.createImage("/bt/box02.png");
            screenImages[2] = Image.createImage("/bt/box03.png");
            screenImages[3] = Image.createImage("/bt/bt_go.png");
            screenImages[4] = Image.createImage("/bt/bt_go2.png");
            screenImages[5] = Image.createImage("/bt/bt_light.png");
            screenImages[6] = Image.createImage("/bt/bt_light2.png");

            BluetoothClient.restoreData();
        } catch (IOException e) {
            e.printStackTrace();
            Log.log("Exception " + e.toString());
        }
    }

    /**
     * Lets other classes find out which of the screenState values is currently shown.
     */
    public final int getScreenState() {
        return screenState;
    }

    /**
     * Computes the hit boxes of the main menu buttons and of the
     * level select options.
     */
    public static void layoutButtons() {
        // Play and host use fixed pixel positions. The other boxes are anchored to screen edges.
        // Every width and height comes from the current Localization.i18nImages, so this must run
        // after those images exist, and the boxes keep the sizes seen at the time of the call.
        btnPlayLeft = 355;
        btnPlayTop = 10 ;
        btnPlayRight = btnPlayLeft + Localization.i18nImages[1].getWidth();
        btnPlayBottom = btnPlayTop +  Localization.i18nImages[1].getHeight();

        btnHostLeft = 455 ;
        btnHostTop = 135 ;
        btnHostRight = btnHostLeft + Localization.i18nImages[10].getWidth();
        btnHostBottom = btnHostTop + Localization.i18nImages[10].getHeight();

        // The bottom button is centred. For example, with a screen 640 wide and an image 200 wide,
        // the left edge is (640 - 200) / 2 = 220 and the right edge is 420.
        btnBottomLeft = (GameLoop.screenWidth - Localization.i18nImages[2].getWidth()) / 2;
        btnBottomTop = GameLoop.screenHeight - Localization.i18nImages[2].getHeight();
        btnBottomRight = btnBottomLeft + Localization.i18nImages[2].getWidth();
        btnBottomBottom = btnBottomTop + Localization.i18nImages[2].getHeight();

        // The back box is in the bottom-left corner and the exit box in the bottom-right.
        // drawMainMenu draws images 3 and 4 at these same positions.
        btnBackLeft = 0;
        btnBackTop = GameLoop.screenHeight - Localization.i18nImages[3].getHeight();
        btnBackRight = btnBackLeft + Localization.i18nImages[3].getWidth();
        btnBackBottom = btnBackTop + Localization.i18nImages[3].getHeight();

        btnExitLeft = GameLoop.screenWidth - Localization.i18nImages[4].getWidth();
        btnExitTop = GameLoop.screenHeight - Localization.i18nImages[4].getHeight();
        btnExitRight = btnExitLeft + Localization.i18nImages[4].getWidth();
        btnExitBottom = btnExitTop + Localization.i18nImages[4].getHeight();

        // Each option is centred in half of the screen. For example, with a screen 640 wide and an
        // image 200 wide, boxes 1 and 2 start at (320 - 200) / 2 = 60, and boxes 3 and 4 start at
        // 320 + 60 = 380.
        optionBox1Left = (GameLoop.screenWidth / 2 - Localization.i18nImages[19].getWidth()) / 2;
        optionBox1Top = 100;
        optionBox1Right = optionBox1Left + Localization.i18nImages[19].getWidth();
        optionBox1Bottom = optionBox1Top + Localization.i18nImages[19].getHeight();

        optionBox2Left = (GameLoop.screenWidth / 2 - Localization.i18nImages[19].getWidth()) / 2;
        optionBox2Top = 200;
        optionBox2Right = optionBox2Left + Localization.i18nImages[19].getWidth();
        optionBox2Bottom = optionBox2Top + Localization.i18nImages[19].getHeight();

        optionBox3Left = GameLoop.screenWidth / 2 + (GameLoop.screenWidth / 2 - Localization.i18nImages[19].getWidth()) / 2;
        optionBox3Top = 100;
        optionBox3Right = optionBox3Left + Localization.i18nImages[19].getWidth();
        optionBox3Bottom = optionBox3Top + Localization.i18nImages[19].getHeight();

        optionBox4Left = GameLoop.screenWidth / 2 + (GameLoop.screenWidth / 2 - Localization.i18nImages[19].getWidth()) / 2;
        optionBox4Top = 200;
        optionBox4Right = optionBox4Left + Localization.i18nImages[19].getWidth();
        optionBox4Bottom = optionBox4Top + Localization.i18nImages[19].getHeight();
    }

    /**
     * Returns to the main menu.
     */
    public final void goToMainMenu() {
        // Any exception from closing the game session, including one from a missing session, is
        // logged and ignored, so the return to the menu always goes ahead.
        try
        {
            BallJumpMidlet.game.logic.session.close();
        }
        catch(Exception e)
        {
            Log.log("Exception " + e.toString());
        }
        // serviceRepaints blocks until the queued repaint has been painted, so the menu is on
        // screen when this method returns.
        screenState = MAIN_SCREEN;
        super.repaint();
        super.serviceRepaints();
    }

    /**
     * Switches to the no-device screen whatever the current state is, unlike advanceToConfirm and
     * showDeviceList, which first check the state.
     */
    public static void showPendingScreen(String s) {
        instance.screenState = NO_DEVICE_AVAILABLE;
        instance.repaint();
    }

    /**
     * Draws the text horizontally centred at the given y.
     */
    private static void drawCenteredText(Graphics g, String s, int y) {
        // The x position uses the shared small font. For example, on a screen 640 wide, a string
        // 100 wide starts at 270. A string wider than the screen gets a negative x and is clipped
        // on both sides.
        int x = (GameLoop.screenWidth - font.stringWidth(s)) / 2;
        g.setFont(font);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the layers in order: background, header image, then the buttons at the hit-box
     * positions set by layoutButtons. It is also reused as the backdrop behind the help pages.
     */
    private void drawMainMenu (Graphics g) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(Localization.i18nImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(Localization.i18nImages[1], btnPlayLeft, btnPlayTop, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Localization.i18nImages[10], btnHostLeft, btnHostTop, Graphics.TOP | Graphics.LEFT);
        // When jmapDefineEnabled is set, the store image is drawn just under the play button, and
        // a log line is written on every paint.
        if (BallJumpMidlet.jmapDefineEnabled)
        {
            Log.log("draw main ovi img");
            if (ImageLoader.storeImages[1] != null)
            {
                g.drawImage(ImageLoader.storeImages[1], btnPlayLeft, btnPlayBottom, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(Localization.i18nImages[2], btnBottomLeft, btnBottomTop, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Localization.i18nImages[3], 0, btnBackTop, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Localization.i18nImages[4], btnExitLeft, btnExitTop, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shared by SHOW_WAIT_PLAY_BT and START_PLAY_BT. The back image is drawn in the bottom-right
     * corner, which is the same region the tap handlers test for going back.
     */
    private void drawConfirmScreen(Graphics g) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(screenImages[2], (GameLoop.screenWidth - screenImages[2].getWidth())/2, 
            (GameLoop.screenHeight - screenImages[2].getHeight())/2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Localization.i18nImages[13], (GameLoop.screenWidth - Localization.i18nImages[13].getWidth()) / 2, 50, Graphics.TOP | Graphics.LEFT);
        Image backImage = Localization.i18nImages[15];
        g.drawImage(backImage, GameLoop.screenWidth - backImage.getWidth(), GameLoop.screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            
        // While waiting, the screen shows the waiting texts and image 12. Once advanceToConfirm
        // has switched to START_PLAY_BT, it shows image 11 at y 210, and a tap in that area starts
        // the match.
        if (screenState == SHOW_WAIT_PLAY_BT) {
            drawCenteredText(g, Localization.btTexts[16], 110);
            drawCenteredText(g, Localization.btTexts[17], 140);
            Image wideImage = Localization.i18nImages[12];
            g.drawImage(wideImage, (GameLoop.screenWidth - wideImage.getWidth()) / 2, 210, Graphics.TOP | Graphics.LEFT);                    
        } else if(screenState == START_PLAY_BT) {
            drawCenteredText(g, Localization.btTexts[18], 110);
            drawCenteredText(g, Localization.btTexts[19], 140);
            Image wideImage = Localization.i18nImages[11];
            g.drawImage(wideImage, (GameLoop.screenWidth - wideImage.getWidth()) / 2, 210, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shared by the four join states 7 to 10. The frame, title and back image are always drawn,
     * and only the body differs by state.
     */
    private void drawDeviceList(Graphics g) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(screenImages[2], (GameLoop.screenWidth - screenImages[2].getWidth())/2, 
                (GameLoop.screenHeight - screenImages[2].getHeight())/2, Graphics.TOP | Graphics.LEFT);
        
        g.drawImage(Localization.i18nImages[14], (GameLoop.screenWidth - Localization.i18nImages[14].getWidth()) / 2, 40, Graphics.TOP | Graphics.LEFT);
        Image backImage = Localization.i18nImages[15];
        g.drawImage(backImage, GameLoop.screenWidth - backImage.getWidth(), GameLoop.screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        if(screenState == SHOW_SCAN_DEVICES_BT) {
            drawCenteredText(g, Localization.btTexts[2], 110);
            drawCenteredText(g, Localization.btTexts[3], 140);
            // During the scan, the last found device name is shown. The wide button appears only
            // once a device exists, and its tap handler checks hasDevices again.
            drawCenteredText(g, BluetoothClient.lastDeviceName, 170);
            if (BluetoothClient.hasDevices()) {
                Image wideImage = Localization.i18nImages[17];
                g.drawImage(wideImage, (GameLoop.screenWidth - wideImage.getWidth()) / 2, 210, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == SELECT_DEVICES) {
            // Draws six slots in two columns of three, at x 75 and x 325, in rows at y 110, 165
            // and 220. Slots 0 to 4 show device names, and slot 5 acts as the page button.
            Image lightImage = BallJumpCanvas.screenImages[6];
            for (int i = 0; i < 6; i++) {
                if (i < 3) {
                    g.drawImage(lightImage, 75, 110 + 55 * i, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(lightImage, 325, 110 + 55 * (i - 3), Graphics.TOP | Graphics.LEFT);
                }
            }

            // Shows five devices per page. For example, with 7 devices, getPageCount gives 2; when
            // animFrame is 3, the page is 3 % 2 = 1, which lists devices 5 and 6.
            int pageCount = getPageCount();
            int pageIndex = animFrame % pageCount;

            g.setColor(0xffffff);
            if (BluetoothClient.devices.size() == 0) {
                String s = Localization.btTexts[23];
                g.drawString(s, 75 + (lightImage.getWidth() - font.stringWidth(s)) / 2, 110 + 8, Graphics.TOP | Graphics.LEFT);
            } else {
                String f;
                // Each name is placed by i % 5. For example, device 6 on page 1 goes to slot 1,
                // which is the left column, second row, at y 110 + 55 + 8 = 173.
                for (int i = pageIndex * 5; i < (pageIndex + 1) * 5; i++) {
                    if (i < BluetoothClient.devices.size()) {
                        try {
                            RemoteDevice rd;
                            if ( (rd = ((RemoteDevice) BluetoothClient.devices.elementAt(i))) != null) {
                                f = BluetoothClient.deviceName(rd);
                                if (i - pageIndex * 5 < 3) {
                                    g.drawString(f, 75 + (lightImage.getWidth() - font.stringWidth(f)) / 2,
                                            110 + 55 * (i % 5) + 8, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    g.drawString(f, 325 + (lightImage.getWidth() - font.stringWidth(f)) / 2,
                                            110 + 55 * ((i % 5) - 3) + 8, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } catch(Exception e) {
                            logBtStatus("e1A " + e.getMessage());
                            Log.log("Exception " + e.toString());
                            Log.log("Exception " + e.getMessage());
                        }
                    }
                }
                // The page text goes in slot 5: the right column, third row (y 220 + 8 = 228). For
                // example, it reads "<btTexts[22]> 2/3" on the second of three pages.
                if (pageCount > 1) {
                    String s = Localization.btTexts[22];
                    s = s + " " + String.valueOf(pageIndex + 1) + "/" + String.valueOf(pageCount);
                    g.drawString(s, 325 + (lightImage.getWidth() - font.stringWidth(s)) / 2, 228, Graphics.TOP | Graphics.LEFT);
                }
            }

        } else if (screenState == SHOW_WAIT_CLIENT_CONN) {
            drawCenteredText(g, Localization.btTexts[6], 150);
            drawCenteredText(g, Localization.btTexts[7], 180);
        } else if(screenState == CLIENT_CONNECTED) {
            drawCenteredText(g, Localization.btTexts[8], 150);
            drawCenteredText(g, Localization.btTexts[9], 180);
        }

    }
    /**
     * Writes Bluetooth and tap errors to the shared log with a fixed prefix.
     */
    public static void logBtStatus(String message) {
        Log.log("BT status " + message);
    }

    /**
     * Fills a black rounded box and outlines it in yellow. The box is padded 4 pixels on each side
     * horizontally and 2 pixels vertically around the given rectangle.
     */
    public static void drawHighlight (Graphics g, int bg, int hl, int x, int y, int width, int height) {
        g.setColor(0x000000);
        g.fillRoundRect ( x - 4, y - 2, width + 8, height + 4, 10, 10);
        g.setColor(0xffff00);
        g.drawRoundRect (x - 4, y - 2, width + 8, height + 4, 10, 10);
    }

    /**
     * Draws only the branch for the current screenState. Any exception is logged and ends that
     * frame, so a missing image or list shows as a partly drawn screen and not as a crash.
     */
    public final void paint(Graphics g) {
        try {
            // The loading text is painted first and the state then moves to START_LOAD. This is
            // why the heavy loading in the next paint runs with the splash already visible.
            if( screenState == SHOW_SPLASH_SCREEN)
            {
                g.drawImage(brandImage, (GameLoop.screenWidth - brandImage.getWidth())/2, 0, Graphics.TOP | Graphics.LEFT);

                int sx = (GameLoop.screenWidth - font.stringWidth(Localization.loadingText))/2;
                int sy = GameLoop.screenHeight - font.getHeight() - 20;
                g.setColor(255,255,255);
                g.drawString(Localization.loadingText, sx, sy, Graphics.TOP | Graphics.LEFT);
                screenState = START_LOAD;
                repaint();
            }
            else if( screenState == START_LOAD )
            {
                // Loads resources and sound players inside paint, which blocks drawing until they
                // return. A new SoundManager is started each time this branch runs.
                ImageLoader.loadResources();
                SoundManager sm = new SoundManager();
                sm.start();
                SoundManager.loadPlayers();
                screenState = WAIT_LOAD;
                repaint();
            }
            else if( screenState == WAIT_LOAD )
            {
                // moves on to the welcome screen after about 20 repaints
                if (loadWaitTicks > 20) {
                    screenState = WELCOME_SCREEN;
                }
                // Counting 0 through 21, the canvas paints 22 times in WAIT_LOAD before the
                // welcome screen is drawn.
                loadWaitTicks++;
                repaint();
            }
            else if( screenState == WELCOME_SCREEN )
            {
                // The brand image is drawn with the three language buttons at the positions the
                // constructor computed for their hit boxes.
                g.drawImage(brandImage, (GameLoop.screenWidth - brandImage.getWidth())/2, 0, Graphics.TOP | Graphics.LEFT);

                g.drawImage(brandButtonImages[0], 0, langBtnTop, Graphics.TOP | Graphics.LEFT);
                g.drawImage(brandButtonImages[1], tcBtnLeft, tcBtnTop, Graphics.TOP | Graphics.LEFT);
                g.drawImage(brandButtonImages[2], scBtnLeft, scBtnTop, Graphics.TOP | Graphics.LEFT);
            }
            else if (screenState == MAIN_SCREEN) {
                drawMainMenu(g);
            }
            else if (screenState == 12) { // level select
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(Localization.i18nImages[18], (GameLoop.screenWidth - Localization.i18nImages[18].getWidth()) / 2, 30, Graphics.TOP | Graphics.LEFT);

                g.drawImage(Localization.i18nImages[19], optionBox1Left, optionBox1Top, Graphics.TOP | Graphics.LEFT);
                // With jmapDefineEnabled set, box 2 is always open, while boxes 3 and 4 show the
                // lock icon. The tap handler sends boxes 3 and 4 to the full-game screen.
                if (BallJumpMidlet.jmapDefineEnabled)
                {
                    g.drawImage(Localization.i18nImages[20], optionBox2Left, optionBox2Top, Graphics.TOP | Graphics.LEFT);

                    g.drawImage(Localization.i18nImages[22], optionBox4Left, optionBox4Top, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(ImageLoader.lockIcon, optionBox4Right, optionBox4Top, Graphics.TOP | Graphics.RIGHT);

                    g.drawImage(Localization.i18nImages[21], optionBox3Left, optionBox3Top, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(ImageLoader.lockIcon, optionBox3Right, optionBox3Top, Graphics.TOP | Graphics.RIGHT);
                }
                else
                {
                    g.drawImage(Localization.i18nImages[22], optionBox4Left, optionBox4Top, Graphics.TOP | Graphics.LEFT);
                    // The unlock thresholds here (bestLevel above 2 for box 2, above 5 for box 3)
                    // match the checks in pointerPressed, so a locked box also ignores taps.
                    if (GameLogic.bestLevel > 2) {
                        g.drawImage(Localization.i18nImages[20], optionBox2Left, optionBox2Top, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(Localization.i18nImages[23], optionBox2Left, optionBox2Top, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(ImageLoader.lockIcon, optionBox2Right, optionBox2Top, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (GameLogic.bestLevel > 5) {
                        g.drawImage(Localization.i18nImages[21], optionBox3Left, optionBox3Top, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(Localization.i18nImages[24], optionBox3Left, optionBox3Top, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(ImageLoader.lockIcon, optionBox3Right, optionBox3Top, Graphics.TOP | Graphics.RIGHT);
                    }
                }

                Image backImage = Localization.i18nImages[15];
                g.drawImage(backImage, GameLoop.screenWidth - backImage.getWidth(), GameLoop.screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else if (screenState == HELP_SCREEN_1 || screenState == HELP_SCREEN_2 ||
                    screenState == 13 || screenState == 14 || screenState == 15 || screenState == 16) {
                drawMainMenu(g);
                g.setFont(Font.getFont(0,0, Font.SIZE_SMALL));
                g.drawImage(helpImages[0], (GameLoop.screenWidth - helpImages[0].getWidth())/2, 
                    (GameLoop.screenHeight - helpImages[0].getHeight())/2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xD7D7D7);

                // Each page takes nine consecutive entries. For example, page 13 shows entries 18
                // to 26, and the last page, 16, shows 45 to 53, so helpTexts needs at least 54
                // entries.
                int start = 0, end = 9;
                if (screenState == HELP_SCREEN_2) {
                    start = 9; end = 18;
                } else if (screenState == 13) {
                    start = 18; end = 27;
                } else if (screenState == 14) {
                    start = 27; end = 36;
                } else if (screenState == 15) {
                    start = 36; end = 45;
                } else if (screenState == 16) {
                    start = 45; end = 54;
                }

                for (int i = start; i < end; i++) {
                    // Lines are spaced 26 pixels apart starting at y 65, so the ninth line lands
                    // at 65 + 26 * 8 = 273.
                    g.drawString(Localization.helpTexts[i], 67, 65 + 26 * (i - start), Graphics.TOP | Graphics.LEFT);
                }

                // Only the last help page adds the check image at y 270.
                if (screenState == 16) {
                    g.drawImage(helpImages[1], (GameLoop.screenWidth - helpImages[1].getWidth())/2,
                        270, Graphics.TOP | Graphics.LEFT);
                }

            } else if (screenState == MODE_SELECT_SCREEN) {
                // Mode select: two boxes with host and join texts, go buttons at x 515, and a
                // third row for the saved device. The tap handler tests fixed rectangles that
                // match these pixel positions.
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(screenImages[0], (GameLoop.screenWidth - screenImages[0].getWidth())/2, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(Localization.i18nImages[13], 80, 55, Graphics.TOP | Graphics.LEFT);
                if (BallJumpMidlet.jmapDefineEnabled)
                {
                    g.drawImage(ImageLoader.lockIcon, 80, 50, Graphics.TOP | Graphics.RIGHT);
                }
                g.drawImage(screenImages[1], (GameLoop.screenWidth - screenImages[1].getWidth())/2, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(Localization.i18nImages[14], 80, 195, Graphics.TOP | Graphics.LEFT);
                g.drawImage(screenImages[3], 515, 50, Graphics.TOP | Graphics.LEFT);
                g.drawImage(screenImages[3], 515, 150, Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(0xffffff);
                g.drawString(Localization.btTexts[0], 210, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString(Localization.btTexts[1], 210, 80, Graphics.TOP | Graphics.LEFT);
                g.drawString(Localization.btTexts[2], 210, 140, Graphics.TOP | Graphics.LEFT);
                g.drawString(Localization.btTexts[3], 210, 170, Graphics.TOP | Graphics.LEFT);
                // With a saved friendly name, the active go image and the name are shown.
                // Otherwise the other go image and btTexts[20] are shown, and the tap handler
                // ignores that row.
                if (!BluetoothClient.friendlyName.equals("")) {
                    g.drawImage(screenImages[3], 515, 218, Graphics.TOP | Graphics.LEFT);
                    g.drawString(Localization.btTexts[4], 210, 220, Graphics.TOP | Graphics.LEFT);                  
                    g.drawString(BluetoothClient.friendlyName, 210, 250, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(screenImages[4], 515, 218, Graphics.TOP | Graphics.LEFT);
                    g.drawString(Localization.btTexts[4], 210, 220, Graphics.TOP | Graphics.LEFT);
                    g.drawString(Localization.btTexts[20], 210, 250, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(Localization.i18nImages[15], GameLoop.screenWidth - Localization.i18nImages[15].getWidth(), GameLoop.screenHeight - Localization.i18nImages[15].getHeight(), Graphics.TOP | Graphics.LEFT);
            } else if (screenState == SHOW_WAIT_PLAY_BT) {
                drawConfirmScreen(g);
            } else if(screenState == START_PLAY_BT) {
                drawConfirmScreen(g);
            } else if(screenState == SHOW_SCAN_DEVICES_BT) {
                drawDeviceList(g);
            } else if (screenState == SELECT_DEVICES) {
                drawDeviceList(g);
            } else if (screenState == SHOW_WAIT_CLIENT_CONN) {
                drawDeviceList(g);
            } else if(screenState == CLIENT_CONNECTED) {
                drawDeviceList(g);
            } else if (screenState == NO_DEVICE_AVAILABLE) {
                g.setFont(font);
                g.setColor(0xFFFFFF);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(screenImages[2], (GameLoop.screenWidth - screenImages[2].getWidth())/2,
                    (GameLoop.screenHeight - screenImages[2].getHeight())/2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(Localization.i18nImages[14], (GameLoop.screenWidth - Localization.i18nImages[14].getWidth()) / 2, 80, Graphics.TOP | Graphics.LEFT);
                Image backImage = Localization.i18nImages[15];
                g.drawImage(backImage, GameLoop.screenWidth - backImage.getWidth(), GameLoop.screenHeight - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                drawCenteredText(g, Localization.btTexts[10], 150);
                drawCenteredText(g, Localization.btTexts[11], 180);
                drawCenteredText(g, Localization.btTexts[12], 210);
                drawCenteredText(g, Localization.btTexts[13], 240);
            } else if (screenState == SHOW_LOAD_FULL_GAME) {
                // The trial screen draws the menu background and header, then a highlighted box
                // near the bottom holding the store icon and two lines of trial text.
                final Font f = font;
                g.drawImage (instance.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(Localization.i18nImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                if (ImageLoader.storeImages[1] != null)
                {
                    g.drawImage(ImageLoader.storeImages[1], btnPlayLeft, btnPlayBottom, Graphics.TOP | Graphics.LEFT);
                }
                // The box height is the larger of two lines of text plus 10 and the icon height
                // plus 10. For example, font height 15 gives 20 per line and 50 for the text, and
                // an icon 60 high gives 70, so 70 is used.
                titleTextHeight = f.getHeight() + 5;
                boxHeight = (titleTextHeight << 1) + 10;
                if (boxHeight > ImageLoader.storeImages[0].getHeight() + 10)
                {
                   boxHeight = (titleTextHeight << 1) + 10; 
                }
                else
                {
                    boxHeight = ImageLoader.storeImages[0].getHeight() + 10;
                }

                // The box spans from x 5 to just left of the back image. The icon sits 10 pixels
                // inside the right end, and its top is centred vertically in the box.
                boxLeft = (5);
                boxTop = GameLoop.screenHeight - boxHeight - 10;
                boxRight = GameLoop.screenWidth - Localization.i18nImages[15].getWidth() - 10;
                iconX = boxRight - 5 - 5 - ImageLoader.storeImages[0].getWidth();

                drawHighlight(g, 0x000000, 0xFFFF00, boxLeft, boxTop, boxRight - 10, boxHeight);

                g.drawImage(ImageLoader.storeImages[0], iconX, boxTop + ((boxHeight - ImageLoader.storeImages[0].getHeight()) / 2), Graphics.TOP | Graphics.LEFT);

                g.setFont(f);
                // Each line is centred within the space left of the icon. For example, with iconX
                // 500 and a text 200 wide, textX is (495 - 200) / 2 = 147, and the line is drawn
                // at 152.
                textX = (iconX - 5 - f.stringWidth( Localization.trialTexts[0]) )/2;
                g.drawString (Localization.trialTexts[0], textX + 5, boxTop + 5, Graphics.TOP | Graphics.LEFT);
                textX = (iconX - 5 - f.stringWidth( Localization.trialTexts[1]) )/2;
                g.drawString (Localization.trialTexts[1], textX + 5, boxTop + 5 + titleTextHeight, Graphics.TOP | Graphics.LEFT);

                g.drawImage(Localization.i18nImages[15], GameLoop.screenWidth - Localization.i18nImages[15].getWidth(), GameLoop.screenHeight - Localization.i18nImages[15].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        catch(Exception e)
        {
            Log.log("PageCanvas paint exception " + e);
        }
    }

    /**
     * Reads a tap by the current screenState. Most branches test a rectangle, then change the
     * state and repaint. All hit tests use strict inequalities, so tapping exactly on an edge
     * misses. Any exception is logged under the Bluetooth status prefix.
     */
    protected final void pointerPressed(int x, int y) {
            try{
                if( screenState == WAIT_LOAD)
                {
                    // Tapping during WAIT_LOAD only requests an extra paint, which counts as one
                    // more loading tick.
                    super.repaint();
                }
                else if(screenState == WELCOME_SCREEN)
                {
                    // Each language button sets its language first. If ImageLoader.getLoadState()
                    // is not 2, the tap restarts the splash and load sequence, which returns to
                    // this screen, so the user taps again once loading is done.
                    if( ( x > 0 && x < langBtnRight ) &&
                        ( y > langBtnTop && y < langBtnBottom ) )
                    {
                        Localization.setLanguage(2);
                        boolean loadFinished = false;
                        // resources not loaded yet: show the splash screen first
                        if( ImageLoader.getLoadState() != 2 )
                        {
                            screenState = SHOW_SPLASH_SCREEN;
                            repaint();
                        }
                        else
                        {
                            loadFinished = true;
                        }
                        if( loadFinished )
                        {
                            // Nothing here clears startPending. Once it is set, any later tap on
                            // this screen, even outside the buttons, opens the menu.
                            startPending = true;
                        }
                    }
                    else if( ( x > tcBtnLeft && x < tcBtnRight ) &&
                        ( y > tcBtnTop && y < tcBtnBottom ) )
                    {
                        Localization.setLanguage(0);
                        boolean loadFinished = false;
                        if( ImageLoader.getLoadState() != 2 )
                        {
                            screenState = SHOW_SPLASH_SCREEN;
                            repaint();
                        }
                        else
                        {
                            loadFinished = true;
                        }

                        if( loadFinished )
                        {
                            startPending = true;
                        }
                    }
                    else if( ( x > scBtnLeft && x < scBtnRight ) &&
                        ( y > scBtnTop && y < scBtnBottom ) )
                    {
                        Localization.setLanguage(1);
                        boolean loadFinished = false;
                        if( ImageLoader.getLoadState() != 2 )
                        {
                            screenState = SHOW_SPLASH_SCREEN;
                            repaint();
                        }
                        else
                        {
                            loadFinished = true;
                        }
                        if( loadFinished )
                        {
                            startPending = true;
                        }
                    }

                    // Same steps as openMainMenu: menu state, menu display, start sound.
                    if( startPending )
                    {
                        goToMainMenu();
                        midlet.showMenu();
                        SoundManager.playGameStart();
                    }
                }
                else if(screenState == SHOW_SPLASH_SCREEN)
                {
                    // taps are ignored while the splash screen is shown
                }
                else if (screenState == MAIN_SCREEN) {
                    if ( ( x > btnPlayLeft && y > btnPlayTop ) &&
                        ( x < btnPlayRight && y < btnPlayBottom ) ) { // level select
                        // Sets the game mode and runs loadSavedLevel before switching to state 12,
                        // whose paint and taps read GameLogic.bestLevel.
                        GameLogic.gameMode = 0;
                        GameLogic.loadSavedLevel();
                        screenState = 12;
                        repaint();
                    } else if ( ( x > btnHostLeft && y > btnHostTop ) &&
                        ( x < btnHostRight && y < btnHostBottom ) ) {
                        screenState = MODE_SELECT_SCREEN;
                        repaint();
                    } else if ( ( x > btnBottomLeft && y > btnBottomTop ) &&
                        ( x < btnBottomRight && y < btnBottomBottom ) ) {
                        // The centred bottom button opens the ranking screen. It does not change
                        // screenState.
                        BallJumpMidlet.showTopRanks();
                    } else if ( ( x > btnBackLeft && y > btnBackTop ) &&
                        ( x < btnBackRight && y < btnBackBottom ) ) {
                        // The bottom-left box (image 3) opens the first help page, and each later
                        // tap moves to the next page.
                        screenState = HELP_SCREEN_1;
                        repaint();
                    } else if ( ( x > btnExitLeft && y > btnExitTop ) &&
                        ( x < btnExitRight && y < btnExitBottom ) ) {
                        midlet.exitGame();
                    }
                } else if (screenState == 12)
                {
                    // The back region here is a fixed corner, x above 500 and y above 300, and not
                    // the size of the back image.
                    if( ( x > 500 ) && ( y > 300 ) )
                    {
                        goToMainMenu();
                    }
                    else if (BallJumpMidlet.jmapDefineEnabled)
                    {
                        // With jmapDefineEnabled set, boxes 4 and 3 lead to the full-game screen.
                        // Box 1 starts level 0 and box 2 starts level 3. A tap outside every box
                        // returns without starting a game.
                        if ( ( x > optionBox4Left && y > optionBox4Top ) &&
                          ( x < optionBox4Right && y < optionBox4Bottom ) ) 
                        {    
                            screenState = SHOW_LOAD_FULL_GAME;
                            repaint();
                            return;
                        }
                        else if ( ( x > optionBox3Left && y > optionBox3Top ) &&
                          ( x < optionBox3Right && y < optionBox3Bottom ) ) 
                        {    
                            screenState = SHOW_LOAD_FULL_GAME;
                            repaint();
                            return;
                        }
                        else
                        {
                            if ( ( x > optionBox1Left && y > optionBox1Top ) &&
                              ( x < optionBox1Right && y < optionBox1Bottom ) ) { // level select
                                GameLogic.setLevel(0);
                            } else if ( ( x > optionBox2Left && y > optionBox2Top ) &&
                                ( x < optionBox2Right && y < optionBox2Bottom ) )   
                            {
                                GameLogic.setLevel(3);
                            }
                            else
                            {
                                return;
                            }
                            MasterPlayer.resetAll();
                            midlet.showGameScreen();
                        }
                    }
                    else
                    {
                        // Box 4 always starts level 10. The other boxes start at the first level
                        // of their group, unless the best level is inside that group. For example,
                        // with bestLevel 4, box 1 starts 0, box 2 starts 4, and box 3 is still
                        // locked and ignored.
                        if ( ( x > optionBox4Left && y > optionBox4Top ) &&
                          ( x < optionBox4Right && y < optionBox4Bottom ) ) { // level select
                            GameLogic.setLevel(10);
                        } else if ( ( x > optionBox1Left && y > optionBox1Top ) &&
                          ( x < optionBox1Right && y < optionBox1Bottom ) ) { // level select
                            GameLogic.setLevel(GameLogic.bestLevel > 2 ? 0 : GameLogic.bestLevel);
                        } else if ( ( x > optionBox2Left && y > optionBox2Top ) &&
                            ( x < optionBox2Right && y < optionBox2Bottom ) )   
                        {
                            if (GameLogic.bestLevel > 2)
                                GameLogic.setLevel(GameLogic.bestLevel > 5 ? 3 : GameLogic.bestLevel);
                            else return;
                        }
                        else if ( ( x > optionBox3Left && y > optionBox3Top ) &&
                          ( x < optionBox3Right && y < optionBox3Bottom ) )   
                        {
                            if (GameLogic.bestLevel > 5)
                                GameLogic.setLevel(GameLogic.bestLevel > 8 ? 6 : GameLogic.bestLevel);
                            else return;
                        }
                        else
                        {
                            return;
                        }
                        // Reached only after a level has been set. Players are reset before the
                        // game screen is shown.
                        MasterPlayer.resetAll();
                        midlet.showGameScreen();
                    }
                } else if(screenState == HELP_SCREEN_1) {
                    // Help pages move forward on any tap, whatever its position. The last page
                    // goes back to the main menu.
                    screenState = HELP_SCREEN_2;
                    repaint();
                } else if(screenState == HELP_SCREEN_2) {
                    screenState = 13;
                    repaint();
                } else if(screenState == 13) {
                    screenState = 14;
                    repaint();
                } else if(screenState ==  14) {
                    screenState = 15;
                    repaint();
                } else if(screenState ==  15) {
                    screenState = 16;
                    repaint();
                } else if(screenState ==  16) {
                    goToMainMenu();
                } else if (screenState == MODE_SELECT_SCREEN) {
                    // The host row covers x 65 to 575 and y 30 to 115.
                    if ( ( x > 65 && y > 30 ) && ( x < 575 && y < 115 ) ) { // host game
                        // With jmapDefineEnabled set, hosting shows the full-game screen and does
                        // not start Bluetooth.
                        if (BallJumpMidlet.jmapDefineEnabled)
                        {
                            screenState = SHOW_LOAD_FULL_GAME;
                            repaint();
                            return;
                        }
                        // The state is set before hostGame, because advanceToConfirm only moves on
                        // from SHOW_WAIT_PLAY_BT.
                        screenState = SHOW_WAIT_PLAY_BT;
                        repaint();
                        BallJumpMidlet.hostGame();
                    } else if ( ( x > 210 && y > 130 ) && 
                                ( x < 575 && y < 200 ) ) {
                        screenState = SHOW_SCAN_DEVICES_BT;
                        repaint();
                        // Joining with an empty URL starts a scan, and the screen waits for
                        // showDeviceList. The saved-device row below passes the stored URL, so the
                        // scan is skipped.
                        BallJumpMidlet.joinGame("");
                    } else if ( ( x > 210 && y > 200 ) && 
                                ( x < 575 && y < 300 ) ) {
                        // This row works only when a friendly name has been saved, which matches
                        // the active go image drawn by paint.
                        if (!BluetoothClient.friendlyName.equals("")) {
                            screenState = SHOW_WAIT_CLIENT_CONN;
                            repaint();
                            // the connection saves pendingName again as the device's name
                            BluetoothClient.pendingName = BluetoothClient.friendlyName;
                            BallJumpMidlet.joinGame(BluetoothClient.url);
                        }
                    } else if( ( x > 485 ) && ( y > 300 ) ) {
                        goToMainMenu();
                    }
                } else if( screenState == SHOW_WAIT_PLAY_BT) {
                    // The back region is the bottom-right rectangle the size of image 15, the same
                    // one the Bluetooth screens draw there.
                    if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }
                } else if(screenState == START_PLAY_BT) {
                    // A tap in x 100 to 400 and y 210 to 360 covers the start image drawn at y
                    // 210. It sends command 1 with value 101, then starts the match.
                    if( ( x > 100 ) &&
                      ( y > 210 ) &&
                      ( x < 400 ) &&
                      ( y < 360 ) ) {
                        GameLogic.sendCommand(1, 101);
                        BallJumpMidlet.instance.startMatch();
                    } else if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }
                } else if (screenState ==  SHOW_SCAN_DEVICES_BT) {
                    // The tap region matches the wide image 17 that drawDeviceList centres at y
                    // 210. The handler checks hasDevices again, because the image only appears
                    // once a device exists.
                    if( ( x > (GameLoop.screenWidth - Localization.i18nImages[17].getWidth()) / 2 ) &&
                      ( y > 210 ) &&
                      ( x < (GameLoop.screenWidth - Localization.i18nImages[17].getWidth()) / 2 + Localization.i18nImages[17].getWidth() ) &&
                      ( y < 210 + Localization.i18nImages[17].getHeight() ) ) {
                        if (BluetoothClient.hasDevices()) {
                            // Asks BluetoothClient to cancel the running inquiry, then shows the
                            // list right away.
                            BluetoothClient.instance.scheduleInquiryCancel();
                            showDeviceList();
                        }
                    } else if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }
                } else if (screenState == SELECT_DEVICES) {
                    // An empty list returns here, before getPageCount, whose value would be 0 and
                    // would be used as a divisor below.
                    if (BluetoothClient.devices.size() == 0) return;
                    if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }

                    // Turns a tap into a slot. For example, x in the right half with y 170 gives 3
                    // + 60 / 55 = 4, and x in the left half with y 230 gives 2. Java division
                    // truncates toward zero, so y from 56 to 109 also maps to the first row.
                    int index;
                    if (x > GameLoop.screenWidth / 2) {
                        index = 3 + (y - 110) / 55;
                    } else {
                        index = (y - 110) / 55;
                        // The left column has only slots 0 to 2; a tap below them picks nothing.
                        if (index > 2) index = -1;
                    }
                    logBtStatus("SELECT_DEVICES:" + index);
                    // Slot 5, the right column's third row, turns the page by advancing animFrame.
                    if (index == 5) {
                        animFrame++;
                        repaint();
                    } else if (index >= 0 && index <= 4) {
                        int pageCount = getPageCount();
                        int pageIndex = animFrame % pageCount;
                        // The slot becomes a list index on the current page. For example, slot 2
                        // on page 1 is device 7, and a target past the end of the list is ignored.
                        int target = index + pageIndex * 5;
                        if (target < BluetoothClient.devices.size()) {
                            try {
                                // The chosen device's name is stored as pendingName before the
                                // worker starts, and the worker gets the list index.
                                BluetoothClient.pendingName = BluetoothClient.deviceName((RemoteDevice) BluetoothClient.devices.elementAt(target));
                                final int selectedIndex = target;
                                try {
                                    // The state is switched before the worker starts, so a fast
                                    // onBtClientConnected call lands after it and is not
                                    // overwritten.
                                    instance.screenState = SHOW_WAIT_CLIENT_CONN;
                                    deviceThread = new WorkerThread();
                                    deviceThread.setCode(selectedIndex);
                                    deviceThread.start();
                                    instance.repaint();
                                } catch (Exception e) {
                                    logBtStatus("e3" + e.getMessage());
                                }
                            } catch(Exception e) {
                                logBtStatus("e7:" + e.getMessage());
                                Log.log("Exception " + e.toString());
                                Log.log("Exception " + e.getMessage());
                            }
                        }
                    }
                } else if (screenState ==  SHOW_WAIT_CLIENT_CONN) {
                    if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }
                } else if (screenState ==  CLIENT_CONNECTED) {
                    if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }
                } else if (screenState ==  NO_DEVICE_AVAILABLE) {
                    if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }
                } else if (screenState ==  SHOW_LOAD_FULL_GAME) {
                    if( ( x > GameLoop.screenWidth - Localization.i18nImages[15].getWidth() ) &&
                      ( y > GameLoop.screenHeight - Localization.i18nImages[15].getHeight() ) ) {
                        goToMainMenu();
                    }
                    else
                    {
                        // Any tap outside the back region opens the buy page.
                        BallJumpMidlet.openBuyPage();
                    }
                }
            } catch(Exception e) {
                logBtStatus("pointerPressed:" + e.toString());
            }
    }

    /**
     * Rounds the device count up to whole pages of five. For example, 10 devices give 2 pages, 11
     * give 3, and 0 give 0.
     */
    private static int getPageCount() {
        return BluetoothClient.devices.size() / 5 + ((BluetoothClient.devices.size() % 5 == 0) ? 0 : 1);
    }

    /**
     * Acts only while the host waits in SHOW_WAIT_PLAY_BT. A call that arrives after the user has
     * gone back leaves the current screen alone.
     */
    public static void advanceToConfirm() {
        if(instance.screenState == SHOW_WAIT_PLAY_BT) {
            instance.screenState = START_PLAY_BT;
            instance.repaint();
        }
    }

    public static void onClientStartToPlay() {
        logBtStatus( "clientStartToPlay()");
        // Starts the client side of the match through the MIDlet. This canvas's state is not
        // changed.
        BallJumpMidlet.instance.joinMatch();
    }

    /**
     * Lets other classes request a repaint of the current screen through the shared instance.
     */
    public static void repaintCanvas() {
        instance.repaint();
    }

    public static void showDeviceList() {
        // Acts only while scanning. With one or more devices it shows the list, and with none it
        // shows the no-device screen.
        if(instance.screenState == SHOW_SCAN_DEVICES_BT) {
            if (BluetoothClient.devices.size() > 0) {
                instance.screenState = SELECT_DEVICES;
                instance.repaint();
            } else {
                instance.screenState = NO_DEVICE_AVAILABLE;
                instance.repaint();
            }
        }
    }

    public static void startServiceConnect() {
        // Starts a fresh WorkerThread after calling switchToMode2(2) on it. This replaces any
        // earlier worker in deviceThread.
        deviceThread = new WorkerThread();
        deviceThread.switchToMode2(2);
        deviceThread.start();
    }

    public static void onBtClientConnected() {
        // Sets the connected screen from outside the canvas, whatever the current state is.
        instance.screenState = CLIENT_CONNECTED;
        instance.repaint();
        logBtStatus("#1 btClientConnected() #N");
    }

    /**
     * Returns to the main menu, shows the menu and plays the start sound.
     */
    public final void openMainMenu() {
        // Runs the same three steps as the welcome screen after a language tap, so the menu state,
        // menu display and start sound stay in the same order.
        goToMainMenu();
        midlet.showMenu();
        SoundManager.playGameStart();
    }
}
