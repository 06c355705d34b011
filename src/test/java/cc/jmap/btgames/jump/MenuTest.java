package cc.jmap.btgames.jump;

import static cc.jmap.btgames.jump.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, English, help pages, rank and exit, in one launch of the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void launch() {
        start();
    }

    @Test
    public void a_startLoadsArtAndShowsThreeLanguageButtons() {
        assertEquals(2, ImageLoader.getLoadState());
        assertNotNull("the last image of the load", ImageLoader.storeImages[1]);
        assertNotNull("the canvas art loaded after it", BallJumpCanvas.screenImages[6]);
        BufferedImage welcome = frame();
        // the buttons (orange placeholders) along the bottom, the brand screen above them
        for (int x : new int[] {100, 320, 540}) {
            assertEquals(0xC87828, welcome.getRGB(x, 330) & 0xFFFFFF);
        }
        assertEquals(0x283C6E, welcome.getRGB(320, 100) & 0xFFFFFF);
    }

    @Test
    public void b_leftButtonSetsEnglishAndMenuButtonsReactWhereDrawn() {
        tap(100, 330);
        assertTrue(waitFor(() -> screen() == 1, 5000));
        assertEquals(2, Localization.language);
        assertEquals("Animal Catapult", Localization.helpTexts[0]);
        assertEquals("Level ", Localization.stageLabels[6]);
        assertSame("game-over buttons follow the language", Localization.i18nImages[5], ImageLoader.overImages[1]);
        // Bluetooth is drawn at (455,135) 170x110: its centre opens the mode select, and back
        // returns to the menu
        tap(540, 190);
        assertEquals(4, screen());
        tap(600, 340);
        assertEquals(1, screen());
        // Play is drawn at (355,10) 250x110
        tap(480, 60);
        assertEquals(12, screen());
        tap(600, 340);
        assertEquals(1, screen());
    }

    @Test
    public void c_helpShowsSixPagesThenTheMenu() {
        tap(80, 330);
        assertEquals(2, screen());
        int[] pages = {3, 13, 14, 15, 16, 1};
        for (int page : pages) {
            tap(320, 180);
            assertEquals(page, screen());
        }
    }

    @Test
    public void d_rankHandsTheTop100UrlToThePhone() {
        tap(320, 330);
        assertTrue(sawMessage("/rank/top/100/?h="));
        String url = messages.stream().filter(m -> m.contains("/rank/top/")).findFirst().get();
        // MD5 of the IMEI the test phone reports, and the language
        assertTrue(url, url.endsWith("?h=2867feb686053baf96dfc8804637437c&g=5&l=2"));
    }

    @Test
    public void e_exitEndsTheMidlet() {
        // no settle: the MIDlet may be gone before the event queue is asked
        org.microemu.DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.pointerPressed(560, 330);
        d.pointerReleased(560, 330);
        assertTrue(waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof BallJumpMidlet), 5000));
    }
}
