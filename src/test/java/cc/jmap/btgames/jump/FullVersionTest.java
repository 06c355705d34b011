/*
 * Drives one emulated MIDlet, started with the right-hand language button, through tests that run
 * in name order and share its state: level select locks, level-ups saved to the "level" record
 * store, the final screen after level 8, free-mode retries and the object types each level brings.
 * Each test starts where the previous one left the phone: test a leaves a level-0 game running for
 * b, and the later tests begin from the menu. Test e stops the game thread and then runs the
 * frames itself.
 */
package cc.jmap.btgames.jump;

import static cc.jmap.btgames.jump.Phone.*;
import static cc.jmap.btgames.jump.SoloTest.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Solo jobs only the full version offers, in Simplified Chinese (right button). The shipped
 * descriptor is lite; this test alone switches the running MIDlet to the full version.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FullVersionTest {
    @BeforeClass
    public static void launch() {
        // The right button is expected to set language 1, which the next line checks.
        startIn(2);
        assertEquals(1, Localization.language);
        // This is set once, before any test opens the level select, so every test below sees the
        // flag cleared.
        BallJumpMidlet.jmapDefineEnabled = false;
    }

    /**
     * Reads byte 0 of record 1. Opening with false fails rather than creating the store, so this
     * needs a level already saved.
     */
    static int savedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("level", false);
        byte level = store.getRecord(1)[0];
        store.closeRecordStore();
        return level;
    }

    /** Lets the next frame find the target reached and waits for the level-up screen. */
    static void reachTarget() {
        // With goals equal to the target, the next frame finds the target reached. check throws
        // with the current screen and state if state 8 is not reached within 10 s.
        MasterPlayer.goals = GameLogic.getTargetScore();
        check(waitFor(() -> state() == 8, 10000), "level-up state");
        // the level-up art (green placeholder) once the screen is painted
        check(waitFor(() -> (frame().getRGB(320, 60) & 0xFFFFFF) == 0x3CC83C, 3000), "level-up screen");
    }

    /**
     * Scans rows top to bottom-1 across the full width and stops at the first pixel whose three
     * channels all exceed 150, so 0xA0A0A0 counts but 0xA0A000 does not.
     */
    static boolean textInBand(BufferedImage f, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 640; x++) {
                int rgb = f.getRGB(x, y); // light grey text, anti-aliased
                if ((rgb >> 16 & 0xFF) > 150 && (rgb >> 8 & 0xFF) > 150 && (rgb & 0xFF) > 150) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void a_levelSelectKeepsLockedLevelsLocked() {
        openLevelSelect();
        BufferedImage f = frame();
        assertEquals("lock icon on normal", 0xFAE6C8, f.getRGB(250, 210) & 0xFFFFFF);
        assertEquals("lock icon on hard", 0xFAE6C8, f.getRGB(570, 110) & 0xFFFFFF);
        tap(160, 240); // normal: locked
        tap(480, 140); // hard: locked
        // Tapping either locked level leaves the level select (screen 12) showing.
        assertEquals(12, screen());
        tap(160, 140); // easy
        assertEquals(0, GameLogic.level);
        tap(320, 200);
        assertEquals(1, state());
    }

    @Test
    public void b_targetGivesLevelUpAndSavesBestLevel() throws Exception {
        // Continues the level-0 game that test a left running. Reaching the target moves it to
        // level 1 and saves 1.
        reachTarget();
        assertEquals(1, GameLogic.level);
        assertEquals(1, savedLevel());
        tap(320, 200);
        assertEquals(1, state());
        // The ball limit now comes from column 13 of row 1.
        assertEquals("level 1 table row", JumpTables.levelTable[1][13], GameLogic.getBallLimit());

        // From level 2, the level-up goes to 3, the first normal level, so the unlock text shows
        // in rows 176 to 195 and 3 is saved.
        GameLogic.level = 2;
        reachTarget();
        assertTrue("normal stage unlocked message", textInBand(frame(), 176, 196));
        assertEquals(3, savedLevel());
        tap(320, 200);
        pauseAndQuit();

        openLevelSelect(); // reads the saved level: normal is open and resumes level 3
        tap(160, 240);
        assertEquals(3, GameLogic.level);
        assertEquals(1, state());
        reachTarget();
        // Level 3 was already saved, so this level-up shows no unlock text.
        assertFalse("unlocked once only", textInBand(frame(), 176, 196));
        tap(320, 200);
        pauseAndQuit();
    }

    @Test
    public void c_finishingLevel8ShowsTheFinalScreen() throws Exception {
        openLevelSelect();
        tap(160, 140);
        // Reaching the target on level 8 leads to state 9 rather than 8, and 9 is saved.
        GameLogic.level = 8;
        MasterPlayer.score = 4321;
        MasterPlayer.goals = GameLogic.getTargetScore();
        assertTrue(waitFor(() -> state() == 9, 10000));
        assertEquals(9, savedLevel());
        assertEquals(8, GameLogic.level);
        // the score in 4-digit art (white 30x40 digits) under the banners
        assertEquals(0xFFFFFF, frame().getRGB(320, 250) & 0xFFFFFF);
        tap(100, 330); // retry starts again from level 0
        assertEquals(0, GameLogic.level);
        assertEquals(1, state());
        pauseAndQuit();
    }

    @Test
    public void d_freeModeRunsOnRetries() {
        openLevelSelect();
        tap(480, 240); // free mode
        // Free mode is level 10 with 5 retries. Each miss takes one and each pass gives one back:
        // 5, 3, then 4, and 14 more passes stop at 5.
        assertEquals(10, GameLogic.level);
        assertEquals(1, state());
        assertEquals(5, GameLogic.retryCount);
        MasterPlayer.recordMiss();
        MasterPlayer.recordMiss();
        assertEquals(3, GameLogic.retryCount);
        MasterPlayer.addGoal();
        assertEquals(4, GameLogic.retryCount);
        for (int i = 0; i < 14; i++) {
            MasterPlayer.addGoal();
        }
        assertEquals("a pass raises retries up to five", 5, GameLogic.retryCount);
        // every 15 passes the next level table row is loaded
        for (Ball b : MasterPlayer.balls) {
            b.setActive(false);
        }
        // The 15 passes so far (1 + 14) should load row 1's ball count and bed scale within 3 s.
        assertTrue(waitFor(() -> GameLogic.maxBalls == JumpTables.levelTable[1][1]
                && GameLogic.bedScale == JumpTables.bedScales[1], 3000));
        // With no retries left, one more miss ends the round in state 6. The tap at (540, 330)
        // then returns to the menu.
        GameLogic.retryCount = 0;
        MasterPlayer.recordMiss();
        assertTrue("out of retries ends the round", waitFor(() -> state() == 6, 5000));
        tap(540, 330);
        assertEquals(1, screen());
    }

    @Test
    public void e_eachLevelUnlocksOneMoreObjectType() {
        // This clears running so the thread leaves its loop. The sleep gives its last pass time to
        // end before the test calls update itself.
        BallJumpMidlet.game.stop(); // from here the test runs the frames, seeded
        sleep(300);
        int[][] expected = {{0}, {0, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3, 4}};
        for (int level = 0; level < expected.length; level++) {
            // Seeding with the level number makes each level's 3000 frames repeatable.
            GameLogic.random = new java.util.Random(level);
            GameLogic.setLevel(level);
            GameLogic.instance.resetGame(true);
            java.util.Set<Integer> seen = new java.util.TreeSet<Integer>();
            for (int frame = 0; frame < 3000; frame++) {
                GameLogic.instance.update();
                GameLoop.tick();
                for (GameObject o : GameLogic.objects) {
                    if (o.isActive()) {
                        // The TreeSet keeps the types sorted, so its text reads like "[0, 2]" and
                        // matches the expected row.
                        seen.add(o.getType());
                    }
                    if (frame % 100 == 0) {
                        o.reset(); // taken by the animals a player would bounce into them
                    }
                }
                // At no frame are more than three objects active.
                assertTrue(GameObject.countActive() <= 3);
                // A round that leaves play is restarted on the same level, so every frame is spent
                // in play.
                if (state() != 1) {
                    GameLogic.setLevel(level);
                    GameLogic.instance.resetGame(true);
                }
            }
            assertEquals("level " + level, java.util.Arrays.toString(expected[level]), seen.toString());
        }
    }
}
