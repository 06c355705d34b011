/*
 * Drives one emulated MIDlet, started with the centre language button and the flag left set,
 * through solo tests run in name order: the level select and purchase screens, beds drawn by
 * swipes, scoring, in-game and host pause, sound switches saved to the "sound" record store, the
 * end of a round, bed classes, level-table rows and object contacts. Most tests start at the menu
 * and return there through pauseAndQuit, so a failure midway can leave later tests on the wrong
 * screen. Tests h and i also set GameLogic and MasterPlayer fields directly. openLevelSelect,
 * pauseAndQuit and sleep are shared with FullVersionTest.
 */
package cc.jmap.btgames.jump;

import static cc.jmap.btgames.jump.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Solo jobs of the lite version (as shipped), in Traditional Chinese (centre button). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoloTest {
    @BeforeClass
    public static void launch() {
        // The centre button is expected to set language 0.
        startIn(1);
        assertEquals(0, Localization.language);
        assertTrue(BallJumpMidlet.jmapDefineEnabled);
    }

    /**
     * The Play button at (480, 60) opens the level select, screen 12.
     */
    static void openLevelSelect() {
        tap(480, 60);
        assertEquals(12, screen());
    }

    /**
     * The pause button at the top left gives state 2, and a tap at (320, 300) quits. Waiting up to
     * 3 s for the menu lets the screen change finish.
     */
    static void pauseAndQuit() {
        tap(35, 35);
        assertEquals(2, state());
        tap(320, 300);
        check(waitFor(() -> screen() == 1, 3000), "menu after quitting");
    }

    /** Places a bed under a falling animal while none is out, as a player would. */
    static void bedUnderFallingAnimal() {
        // While any bed is visible nothing is drawn, so at most one bed comes from this helper at
        // a time.
        for (Bed bed : MasterPlayer.beds) {
            if (bed.isVisible()) {
                return;
            }
        }
        for (Ball b : MasterPlayer.balls) {
            // Takes the first active ball in state 3 that is free, falling and above y 260.
            if (b.isActive() && b.getState() == 3 && !b.isAttached() && b.getVelY() > 0 && b.getY() < 260) {
                int x = (int) b.getX();
                // Aims 40 px below where the ball will be in three frames, capped at 300. A ball
                // at y 100 falling 10 gives 100 + 30 + 40 = 170.
                int y = Math.min(300, (int) (b.getY() + 3 * b.getVelY() + 40));
                // The bed runs from 30 px left of the ball to 140 px right of that start, and
                // drops 10 px.
                swipe(x - 30, y, x + 110, y + 10);
                return;
            }
        }
    }

    /**
     * Each 20 ms poll of waitFor first tries to place a bed, then tests the goal.
     */
    static boolean playUntil(java.util.function.BooleanSupplier goal, long millis) {
        return waitFor(() -> {
            bedUnderFallingAnimal();
            return goal.getAsBoolean();
        }, millis);
    }

    @Test
    public void a_liteLevelSelect() {
        openLevelSelect();
        tap(160, 140); // easy
        assertEquals(0, GameLogic.level);
        assertEquals("tap-to-start screen", 0, state());
        tap(320, 200);
        assertEquals(1, state());
        pauseAndQuit();

        openLevelSelect();
        tap(160, 240); // normal
        // Normal starts at level 3 and goes straight into play, without the tap-to-start state.
        assertEquals(3, GameLogic.level);
        assertEquals(1, state());
        pauseAndQuit();

        for (int[] locked : new int[][] {{480, 140}, {480, 240}}) { // hard, free mode
            openLevelSelect();
            tap(locked[0], locked[1]);
            assertEquals("purchase screen", 30, screen());
            // The tap on the purchase screen hands the buy link to the phone. Clearing messages
            // keeps the second pass from matching the first link.
            tap(200, 150);
            assertTrue(sawMessage("http://www.games.example/animal/buy/"));
            messages.clear();
            tap(600, 340);
            assertEquals(1, screen());
        }
    }

    @Test
    public void b_playSwipeBouncesAnimalsOverTheGoal() {
        openLevelSelect();
        tap(160, 140);
        assertEquals(1, state());
        assertTrue(waitFor(() -> MasterPlayer.countActiveBalls() > 0, 5000));
        swipe(100, 250, 220, 260);
        // The queue's tail holds the index of the newest bed.
        Bed bed = MasterPlayer.beds[MasterPlayer.bedQueue.get(MasterPlayer.bedQueue.tailIndex())];
        assertTrue(bed.isVisible());
        // A 120 px swipe that drops 10 px gives length bit 0x2 and direction bit 0x40.
        assertEquals("middle length, falling to the right", 0x2 | 0x40, bed.getStrength());
        java.awt.image.BufferedImage f = frame();
        assertEquals("start cliff", 0x785A32, f.getRGB(50, 110) & 0xFFFFFF);
        assertEquals("goal cliff", 0x785A32, f.getRGB(560, 280) & 0xFFFFFF);
        assertEquals("progress marks", 0x5A5A5A, f.getRGB(610, 240) & 0xFFFFFF);
        assertEquals("balls-left counter", 0xFFFFFF, f.getRGB(62, 340) & 0xFFFFFF);
        // playUntil keeps placing beds. The score rises on a bounce, and goals rise when an animal
        // passes the goal.
        assertTrue("an animal bounced off a bed", playUntil(() -> MasterPlayer.getScore() > 0, 60000));
        assertTrue("an animal passed the goal", playUntil(() -> MasterPlayer.goals > 0, 90000));
        pauseAndQuit();
    }

    @Test
    public void c_pauseHoldsPlayAndResumesWhereItWas() {
        openLevelSelect();
        tap(160, 140);
        // Waits for ball 0 to be in play (state 3) so it is moving before the pause.
        assertTrue(waitFor(() -> MasterPlayer.balls[0].getState() == 3, 5000));
        tap(35, 35);
        assertEquals(2, state());
        double x = MasterPlayer.balls[0].getX();
        sleep(500);
        // The ball's x must not change while paused for 500 ms.
        assertEquals(x, MasterPlayer.balls[0].getX(), 0.0);
        tap(320, 150); // upper band
        assertEquals(1, state());
        // Once play resumes the ball moves within 2 s.
        assertTrue(waitFor(() -> MasterPlayer.balls[0].getX() != x, 2000));
        pauseAndQuit();
    }

    @Test
    public void d_soundSwitchesAreSavedAndRestored() throws Exception {
        openLevelSelect();
        tap(160, 140);
        assertTrue(SoundManager.musicOn && SoundManager.sfxOn);
        // (560, 60) toggles music and (610, 60) toggles effects. Each switch is saved as one byte
        // of record 1.
        tap(560, 60);
        tap(610, 60);
        assertFalse(SoundManager.musicOn);
        assertFalse(SoundManager.sfxOn);
        RecordStore store = RecordStore.openRecordStore("sound", false);
        assertArrayEquals(new byte[] {0, 0}, store.getRecord(1));
        store.closeRecordStore();
        tap(610, 60);
        // Effects were switched back on, so only the store can set sfxOn again once the field is
        // cleared.
        SoundManager.sfxOn = false;
        new SoundManager(); // what the next start does: it reads the store back
        assertFalse(SoundManager.musicOn);
        assertTrue(SoundManager.sfxOn);
        tap(560, 60);
        assertTrue(SoundManager.musicOn);
        pauseAndQuit();
    }

    @Test
    public void e_liteRoundEndsWithBuyBarAndGameOverButtons() {
        openLevelSelect();
        tap(160, 140);
        // one animal short of running out: the next miss ends the round
        MasterPlayer.misses = GameLogic.getBallLimit() - GameLogic.getTargetScore();
        assertTrue(waitFor(() -> state() == 6, 30000));
        tap(320, 200); // the buy bar
        assertTrue(sawMessage("http://www.games.example/animal/buy/"));

        tap(100, 330); // retry
        assertEquals(1, state());
        // Retry clears the misses. Setting them again ends the second round too.
        assertEquals(0, MasterPlayer.misses);
        MasterPlayer.misses = GameLogic.getBallLimit() - GameLogic.getTargetScore();
        // This score is what the submit link carries as s=250.
        MasterPlayer.score = 250;
        assertTrue(waitFor(() -> state() == 6, 30000));
        messages.clear();
        tap(320, 330); // submit score
        assertTrue(sawMessage("/rank/submit/?s=250&g=5&h=2867feb686053baf96dfc8804637437c&sh="));
        // The link ends with language 0 and the game's start time.
        assertTrue(messages.get(0).endsWith("&l=0&t=" + GameLogic.gameStartTime));
        tap(540, 330); // menu
        assertEquals(1, screen());
    }

    @Test
    public void f_hostPauseAndResumeDuringPlay() throws Exception {
        openLevelSelect();
        tap(160, 140);
        assertEquals(1, state());
        // A host pause during play shows the pause state. After startApp, the game stays paused
        // until the tap below.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("pause screen", 2, state());
        MIDletBridge.getMIDletAccess().startApp();
        settle();
        // The same MIDlet instance is still the current one after resuming.
        assertSame(BallJumpMidlet.instance, MIDletBridge.getCurrentMIDlet());
        tap(320, 150);
        assertEquals(1, state());
        pauseAndQuit();
    }

    @Test
    public void g_bedTypeFollowsSwipeLengthAndDirection() {
        openLevelSelect();
        tap(160, 140); // level 0: bed scale 0.9, lengths 95 and 190 px part the classes
        int[][] swipes = {
            {300, 200, 310, 195, 0x1 | 0x10}, // too short: stretched, still the shortest class
            {200, 250, 330, 200, 0x2 | 0x10}, // rising, mostly sideways
            {200, 300, 260, 100, 0x2 | 0x08}, // rising steeply, height capped at 162
            {400, 100, 200, 120, 0x4 | 0x10}, // drawn right to left: ends swapped
            {200, 100, 230, 250, 0x2 | 0x80}, // falling steeply
            {200, 100, 300, 200, 0x2},        // diagonal: no direction bit
        };
        for (int[] s : swipes) {
            // Clearing the beds makes each swipe fill beds[0].
            MasterPlayer.resetAll();
            swipe(s[0], s[1], s[2], s[3]);
            Bed bed = MasterPlayer.beds[0];
            assertTrue(bed.isVisible());
            assertEquals(Integer.toHexString(s[4]), s[4], bed.getStrength());
            // Even the right-to-left swipe stores its smaller x as x1.
            assertTrue("left end first", bed.getX1() < bed.getX2());
        }
        MasterPlayer.resetAll();
        // A plain tap in the field leaves the bed hidden.
        tap(320, 200);
        assertFalse("a tap places no bed", MasterPlayer.beds[0].isVisible());
        swipe(20, 20, 45, 30); // pause button, pressed with a slight slide
        assertEquals(2, state());
        assertFalse("a button places no bed", MasterPlayer.beds[0].isVisible());
        tap(320, 150);
        pauseAndQuit();
    }

    @Test
    public void h_levelRowsAndBallLimits() {
        for (int level : new int[] {0, 4, 8, 10}) { // free mode (10) starts on row 0
            GameLogic.setLevel(level);
            // Each row's columns are checked against the game fields: 1 balls, 2 beds, 11 and 12
            // cliff heights, 0 the bed-scale index, 13 the ball limit and 14 the target.
            GameLogic.instance.resetGame(false);
            int[] row = JumpTables.levelTable[level == 10 ? 0 : level];
            assertEquals(row[1], GameLogic.maxBalls);
            assertEquals(row[2], GameLogic.maxBeds);
            assertEquals(row[11], GameLogic.startCliffY);
            assertEquals(row[12], GameLogic.goalCliffY);
            assertEquals(JumpTables.bedScales[row[0]], GameLogic.bedScale, 0.0);
            assertEquals(row[13], GameLogic.getBallLimit());
            assertEquals(row[14], GameLogic.getTargetScore());
        }
        GameLogic.state = 2;
        openLevelSelect();
        tap(160, 140); // level 0: one animal at a time
        // Three addBall calls still leave one animal active, since level 0 allows one at a time.
        for (int i = 0; i < 3; i++) {
            MasterPlayer.addBall();
        }
        assertEquals(1, MasterPlayer.countActiveBalls());
        // once the level's animals are all out, no more come
        GameLogic.ballsSpawned = GameLogic.getBallLimit();
        // Releasing the only animal with the limit reached leaves none active after 1.5 s.
        MasterPlayer.releaseBall(0);
        sleep(1500);
        assertEquals(0, MasterPlayer.countActiveBalls());
        pauseAndQuit();
    }

    @Test
    public void i_objectsActOnContact() {
        // Vibration shows only as printed text, so System.out is captured. The finally block
        // restores it even when an assertion fails.
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            openLevelSelect();
            tap(160, 240); // normal: level 3
            int[] types = {0, 2, 1, 3, 4}; // sweet, spring, carrier, bomb, poison
            // This is the ball state expected after touching each type, in the order of types.
            int[] ballState = {3, 3, 7, 4, 4};
            for (int i = 0; i < types.length; i++) {
                // Pausing first stops frames from moving the ball or the object between setup and
                // collide.
                tap(35, 35);
                Ball ball = MasterPlayer.balls[0];
                GameObject obj = GameLogic.objects[0];
                ball.setActive(true);
                ball.setState(3);
                ball.attachTo(null, false);
                ball.setX(300);
                ball.setY(250);
                ball.setVelY(1);
                // The object is placed 50 px above a ball that is barely falling.
                obj.spawn(300, 200, types[i]);
                obj.activate();
                int score = MasterPlayer.getScore();
                ball.collide(obj);
                assertEquals(ballState[i], ball.getState());
                assertNotEquals("taken", 2, obj.getState());
                // Every contact in this list adds 100 to the score.
                assertEquals(score + 100, MasterPlayer.getScore());
                if (types[i] == 2) {
                    assertEquals("the spring kicks upward", -20.0, ball.getVelY(), 0.0);
                }
                if (types[i] == 1) {
                    // The carrier needs play running to move. It has up to 15 s to leave.
                    tap(320, 150);
                    assertTrue("the carrier is gone past the right edge", waitFor(() -> !obj.isActive(), 15000));
                }
                // The object is reset and play resumed before the next type.
                obj.reset();
                tap(320, 150);
            }
        } finally {
            System.setOut(out);
        }
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of vibrate lines: here exactly 2.
        assertEquals("bomb and poison vibrate", 2, printed.toString().split("TactileFeedback: vibrate", -1).length - 1);
        pauseAndQuit();
    }

    /**
     * An interrupt is rethrown unchecked so callers need no throws clause.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
