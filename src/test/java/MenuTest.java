/*
 * Runs the MIDlet through Game's helpers across start-up, the menu's four entries, the Options and
 * Help pages and the stored high score, checking canvas fields after painted frames. Each Game
 * empties the record store unless it is built with true, as the high-score test's second Game is.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The jobs around play: start-up, the menu and its pages, and the high score. */
public class MenuTest {
    @Test
    public void startUpLoadsEverythingAndEndsInTheMenu() throws Exception {
        Game g=new Game();
        g.until(1,20);
        // By the time the menu state is reached, images 4 to 22, loading frames 233 to 235 and
        // every sound are loaded; with an empty store the high score is 20000.
        Image[] images=(Image[])g.get("images");
        for(int i=4; i<23; i++) {
            assertNotNull("image "+i,images[i]);
        }
        for(int i=233; i<236; i++) {
            assertNotNull("loading frame "+i,images[i]);
        }
        for(Object sound : (Object[])g.get("sounds")) {
            assertNotNull(sound);
        }
        byte[] map=(byte[])g.get("stageMap");
        assertEquals(0,map[0]);
        assertEquals(-1,map[(5*30+15)*30+15]);
        byte[] events=(byte[])g.get("stageEvents");
        assertArrayEquals(new byte[] {5,16,4,25},java.util.Arrays.copyOfRange(events,72,76));
        assertEquals(20000,g.i("highScore"));
        // The menu's first painted frame brings in images 0 and 3 and drops the loading frames.
        g.frame();
        assertEquals(1,g.i("state"));
        assertNotNull(images[0]);
        assertNotNull(images[3]);
        assertNull(images[233]);
        // The same from resource streams that give a few bytes a read.
        Game t=new Game(false,new Game.Trickle().loadClass("contra2"));
        t.until(1,20);
        assertArrayEquals(map,(byte[])t.get("stageMap"));
        assertArrayEquals(events,(byte[])t.get("stageEvents"));
        t.frame();
        Image[] loaded=(Image[])t.get("images");
        for(int i=0; i<23; i++) {
            assertEquals("width "+i,images[i].getWidth(),loaded[i].getWidth());
            assertEquals("height "+i,images[i].getHeight(),loaded[i].getHeight());
        }
    }

    @Test
    public void menuWrapsAndOpensEachEntry() throws Exception {
        Game g=new Game().menu();
        // UP from entry 0 wraps to 3, and DOWN from 3 wraps back to 0.
        g.action(Canvas.UP);
        assertEquals(3,g.i("menuCursor"));
        g.action(Canvas.DOWN);
        assertEquals(0,g.i("menuCursor"));
        int[] states= {4,7,3};
        int[] entries= {0,1,2};
        for(int k=0; k<3; k++) {
            // Each entry gets a fresh menu, since opening an entry leaves the menu.
            Game m=new Game().menu();
            for(int d=0; d<entries[k]; d++) {
                m.action(Canvas.DOWN);
            }
            m.action(Canvas.FIRE);
            m.frame();
            assertEquals(states[k],m.i("state"));
        }
        // Exit: the frame loop, started as the host starts it, ends the MIDlet.
        g.action(Canvas.UP);
        // The cursor is back at 0 after the wrap check, so the UP above selects entry 3. MIDlet's
        // private destroyed flag is then polled every 20 ms, at most 100 times.
        g.action(Canvas.FIRE);
        g.frame();
        g.call("startApp");
        java.lang.reflect.Field destroyed=Game.field(javax.microedition.midlet.MIDlet.class,"destroyed");
        for(int k=0; k<100 && !destroyed.getBoolean(g.midlet); k++) {
            Thread.sleep(20);
        }
        assertTrue(destroyed.getBoolean(g.midlet));
    }

    @Test
    public void optionsTurnSoundOffAndOn() throws Exception {
        Game g=new Game().menu();
        g.frame();
        assertEquals(0,g.i("currentSound"));
        // Entry 1 is Options; FIRE there turns sound off and also stops the playing sound 0.
        g.action(Canvas.DOWN);
        g.action(Canvas.FIRE);
        g.frames(2);
        g.action(Canvas.FIRE);
        g.frame();
        assertEquals(0,g.i("soundOn"));
        assertEquals(-1,g.i("currentSound"));
        // The next item in Options returns to the menu, which then asks for no sound at all.
        g.action(Canvas.DOWN);
        g.action(Canvas.FIRE);
        g.frame();
        assertEquals(1,g.i("state"));
        g.frames(2);
        assertEquals(-1,g.i("pendingSound"));
        assertEquals(-1,g.i("currentSound"));
        g.action(Canvas.DOWN);
        g.action(Canvas.FIRE);
        g.frames(2);
        g.action(Canvas.FIRE);
        g.frame();
        assertEquals(1,g.i("soundOn"));
    }

    @Test
    public void helpTextScrollsBetweenItsEnds() throws Exception {
        Game g=new Game().menu();
        g.action(Canvas.DOWN);
        g.action(Canvas.DOWN);
        g.action(Canvas.FIRE);
        g.frames(2);
        assertEquals(3,g.i("state"));
        // Holding DOWN lowers the timer by 2 a frame; 70 more frames would reach -142, so it stops
        // at -120. Holding UP climbs from -120 to 0 in 60 of its 70 frames and stays there.
        g.press(g.code(Canvas.DOWN));
        g.frame();
        assertEquals(-2,g.i("stateTimer"));
        g.frames(70);
        assertEquals(-120,g.i("stateTimer"));
        g.release(g.code(Canvas.DOWN));
        g.press(g.code(Canvas.UP));
        g.frames(70);
        assertEquals(0,g.i("stateTimer"));
        g.release(g.code(Canvas.UP));
        g.action(Canvas.FIRE);
        g.frame();
        assertEquals(1,g.i("state"));
    }

    @Test
    public void highScoreIsStoredAndReadBack() throws Exception {
        Game g=new Game().menu().play();
        // Stands for a long game's points.
        g.set("score",30000);
        g.frame();
        assertEquals(30000,g.i("highScore"));
        // SOFT1 pauses and SOFT2 leaves the pause for the menu. new Game(true) keeps the store, so
        // the fresh MIDlet reads 30000 instead of the default 20000.
        g.key(Game.SOFT1);
        g.frame();
        g.key(Game.SOFT2);
        g.frame();
        assertEquals(1,g.i("state"));
        assertEquals(30000,new Game(true).menu().i("highScore"));
    }
}
