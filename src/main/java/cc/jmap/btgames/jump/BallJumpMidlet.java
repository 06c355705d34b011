/*
 * Entry point for the app's lifecycle. The first startApp reads the "Jmap-define-value" property,
 * creates the menu canvas, the shared GameLoop and Log, resumes the loop and shows the menu. Later
 * startApp calls only repaint the game canvas, and pauseApp pauses the loop, in both cases only
 * when the menu and game states allow it. Static helpers pass hosting and joining on to
 * game.logic, switch the display to the game canvas, and open ranking or purchase pages through
 * platformRequest with a hashed device ID. destroyApp uses game, so it needs startApp to have
 * created it.
 */
package cc.jmap.btgames.jump;

import com.nokia.mid.ui.TactileFeedback;

import java.security.MessageDigest;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BallJumpMidlet extends MIDlet
{
    /**
     * Set by the first startApp; the static ranking and purchase helpers call platformRequest
     * through it, so they depend on startApp having run.
     */
    public static BallJumpMidlet instance = null;
    private static boolean started = false;
    private boolean initialized = false;
    public static boolean jmapDefineEnabled = true; 

    private BallJumpCanvas menuScreen = null;

    public static GameLoop game;

    public static long pauseTimestamp = 0;

    private static TactileFeedback feedback = new TactileFeedback();

    protected void destroyApp(boolean unconditional) {
        game.stop();

        game.logic.session.close();
        // Destroy sound players
        SoundManager.closePlayers();
    }

    protected void pauseApp() {
        // This is the same state test used by the resume branch of startApp: the loop is paused
        // only when none of these menu or game states holds.
        if (this.menuScreen.getScreenState() == 0 ||
            GameLogic.getState() == 0 ||
            GameLogic.getState() == 5 ||
            GameLogic.getState() == 6) {
        }
        else {
            game.pause();
        }
    }

    protected void startApp() {
        if (!started) {

            // check dynamic definition True/False
            String jmap_define = this.getAppProperty("Jmap-define-value");
            // Any value other than exactly "false", including "False", leaves the flag enabled.
            if (jmap_define.equals("false")) {
                jmapDefineEnabled = false;
            }
            else {
                jmapDefineEnabled = true;
            }

            started = true;

            instance = this;

            menuScreen = new BallJumpCanvas(this);


            // Ensures the GameLoop and Log are created only once for this instance.
            if (!this.initialized) {
                this.initialized = true;

                game = new GameLoop();

                new Log();
            }
            // This runs on every first start, after the loop is created.
            game.resume();

            Display.getDisplay(this).setCurrent(this.menuScreen);
        }
        else {
            if (this.menuScreen.getScreenState() == 0 ||
                GameLogic.getState() == 0 ||
                GameLogic.getState() == 5 ||
                GameLogic.getState() == 6) {
            }
            else {
                JumpCanvas.instance.repaint();
                Log.log("TastyDreamMidlet resumeApp()");
            }
        }
    }

    public final void exitGame() {
        try {
            // Exceptions from destroyApp are logged and swallowed so that notifyDestroyed still
            // runs.
            this.destroyApp(false);
        }
        catch (Exception e) {
            Log.log("Exception " + e);
        }

        this.notifyDestroyed();
    }

    public final void showMenu() {
        Display.getDisplay( this ).setCurrent(this.menuScreen);
        this.menuScreen.goToMainMenu();
    }

    public static void hostGame() {
        // The mode is set before game.logic.hostGame so that the logic already sees it.
        GameLogic.gameMode = 2;
        game.logic.hostGame();
    }

    public final void startMatch() {
        GameLogic.beingUpdated = true;
        showGameScreen();
    }

    public static void joinGame(String url) {
        GameLogic.gameMode = 3;
        game.logic.joinGame(url);
    }

    public final void joinMatch() {
        GameLogic.beingUpdated = true;
        showGameScreen();
    }

    public final void showGameScreen() {
        // The timestamp is recorded before the loop resumes and the restart is requested.
        BallJumpMidlet.pauseTimestamp = System.currentTimeMillis();

        game.resume();
        game.logic.requestRestart();

        // Blocks the calling thread for 200 ms between the restart request and the display switch.
        try { Thread.sleep(200); } catch (Exception e) {
            Log.log("Exception " + e);
        }

        Display.getDisplay( this ).setCurrent(JumpCanvas.instance);
    }

    private static String md5Hex( String message ) {
        byte[] hash = null;
        String result = "";

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            hash = new byte[32];

            md.reset();
            md.update( message.getBytes("UTF-8"), 0, message.getBytes().length);
            md.digest( hash, 0, 32 );
            StringBuffer hex = new StringBuffer();
            // Each byte becomes two hex digits, high nibble first. For example, the byte 0xA3
            // (-93) gives "a" from (-93 >>> 4) & 0x0F = 10, then "3" from 0x0F & -93.
            for( int i = 0; i < hash.length; i++ ) {
                hex.append( Integer.toHexString( ( hash[i] >>> 4 ) & 0x0F ) );
                hex.append( Integer.toHexString( 0x0F & hash[i] ) );
            }
            // Keeps the first 32 hex characters, which are the first 16 bytes of the buffer.
            return hex.toString().substring( 0, 32 );
        }
        catch( Exception ex ) {
            Log.log("Exception " + ex);
        }
        // Returns an empty string if hashing fails.
        return result;
    }

    public static void submitScore(int score) {
        try {
            // The device ID is hashed before it goes into the URL.
            String imei = System.getProperty("com.nokia.mid.imei");
            imei = md5Hex(imei);

            String lang = String.valueOf(Localization.language);
            String utcTimestamp = String.valueOf(GameLogic.gameStartTime);

            String s = String.valueOf(score);
            // The signature hashes a fixed prefix together with the hashed ID, the score and the
            // game start time, so those values are bound to the submitted score.
            String sh = md5Hex("SALT_PLACEHOLDER" + imei + s + utcTimestamp);
            String url = "http://rank.games.example/rank/submit/?s=" + s + "&g=5&h=" + imei + "&sh=" + sh + "&l=" + lang + "&t=" + utcTimestamp;

            // platformRequest hands the URL to the platform; if no connection is found, the
            // exception is only logged.
            BallJumpMidlet.instance.platformRequest( url );
        }
        catch (ConnectionNotFoundException cnfe) {
            Log.log("Exception " + cnfe);
        }
    }

    public static void showTopRanks() {
        try {
            String imei = System.getProperty("com.nokia.mid.imei");
            imei = md5Hex(imei);

            String lang = String.valueOf(Localization.language);

            String url = "http://rank.games.example/rank/top/100/?h=" + imei + "&g=5&l=" + lang;

            BallJumpMidlet.instance.platformRequest(url);
        }
        catch (ConnectionNotFoundException cnfe) {
            Log.log("Exception " + cnfe);
        }
    }

    public static void openBuyPage() {
        String url = "http://www.games.example/animal/buy/";
        try {
            BallJumpMidlet.instance.platformRequest(url);
        }
        catch (Exception e) {
            // Any failure to open the page is logged.
            Log.log("to OVI Exception " + e);
        }
    }

    public static void vibrate() {
        feedback.directFeedback(1);
    }
}
