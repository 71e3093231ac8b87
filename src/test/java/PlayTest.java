/*
 * Plays whole games through Game's helpers: the Ready screen, the controls, clearing a level, a
 * weapon pickup, losing lives, pausing, the boss and sound requests. Scripted walks paint safe
 * frames; tests that need the player hit paint plain frames instead. Pool entries take eight ints
 * each with the id first, read in list order through Game.entries.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The jobs of play: a new game, the controls, a level, pickups, dying, pause, the boss, sound. */
public class PlayTest {
    /** A game in play, with the player landed at the start. */
    static Game landed() throws Exception {
        // Play begins with playerState 3, and landing turns it to 0 within 20 safe frames.
        Game g=new Game().menu().play();
        g.safeUntil("playerState",0,20);
        return g;
    }

    /** Clears the level in play from where the player stands: the core falls, then the corridor. */
    static void clearLevel(Game g) throws Exception {
        int level=g.i("level");
        g.safeUntil("stage",9,400);
        g.press(g.code(Canvas.UP));
        g.safeUntil("level",level+1,100);
        g.release(g.code(Canvas.UP));
    }

    @Test
    public void newGameGivesTheReadyScreenThenPlay() throws Exception {
        Game g=new Game().menu();
        // FIRE plus 32 frames shows the Ready screen, state 4, still with 3 lives; two more frames
        // enter play, state 2, with one life taken.
        g.action(Canvas.FIRE);
        g.frame();
        g.frames(31);
        assertEquals(4,g.i("state"));
        assertEquals(3,g.i("lives"));
        g.frames(2);
        assertEquals(2,g.i("state"));
        assertEquals(2,g.i("lives"));
        assertEquals(3,g.i("playerState"));
        g.safeUntil("playerState",0,20);
        assertEquals(120,g.i("playerX"));
        assertEquals(190,g.i("playerY"));
    }

    @Test
    public void controlsWalkJumpCrouchAndShoot() throws Exception {
        Game g=new Game().menu().play();
        // Shots leave every second frame up to the first weapon's cap of four.
        int[] counts=new int[30];
        for(int k=0; k<30; k++) {
            counts[k]=g.i("shotCount");
            g.safeFrames(1);
        }
        assertArrayEquals(new int[] {1,1,2,2,3,3,4},java.util.Arrays.copyOf(counts,7));
        assertEquals(4,java.util.Arrays.stream(counts).max().getAsInt());
        g.walkTo(40);
        // Holding LEFT for two more frames leaves x at 40, where leftward walking stops; 200 is
        // the same bound on the right.
        g.press(g.code(Canvas.LEFT));
        g.safeFrames(2);
        assertEquals(40,g.i("playerX"));
        g.release(g.code(Canvas.LEFT));
        g.walkTo(200);
        g.press(g.code(Canvas.RIGHT));
        g.safeFrames(2);
        assertEquals(200,g.i("playerX"));
        g.release(g.code(Canvas.RIGHT));
        // Both FIRE's key code and KEY_NUM5 jump: one frame later playerState is 3 and y is 182,
        // which is 8 above the landed 190.
        for(int jump : new int[] {g.code(Canvas.FIRE),Canvas.KEY_NUM5}) {
            g.safeUntil("playerState",0,20);
            g.key(jump);
            g.safeFrames(1);
            assertEquals(3,g.i("playerState"));
            assertEquals(190-8,g.i("playerY"));
        }
        g.safeUntil("playerState",0,20);
        g.press(g.code(Canvas.DOWN));
        g.safeFrames(1);
        assertEquals(1,g.i("playerState"));
        g.release(g.code(Canvas.DOWN));
        g.press(g.code(Canvas.UP));
        g.safeFrames(2);
        assertEquals(8,g.i("playerState"));
    }

    @Test
    public void destroyingTheCoreLeadsThroughTheCorridorToTheNextLevel() throws Exception {
        Game g=landed();
        // No enemies are left by stage 2. Stage 6 follows within 10 frames with at least four id
        // 14 entries, then stage 9. There, 13 frames of UP reach stage 10, and level 1 starts at
        // stage 0, adding an id 23 entry one frame later.
        g.safeUntil("stage",2,200);
        assertEquals(0,g.i("enemiesLeft"));
        g.safeUntil("stage",6,10);
        assertTrue(java.util.Collections.frequency(g.bulletIds(),14)>=4);
        g.safeUntil("stage",9,10);
        g.press(g.code(Canvas.UP));
        g.safeFrames(13);
        assertEquals(10,g.i("stage"));
        g.safeUntil("level",1,50);
        assertEquals(0,g.i("stage"));
        g.safeFrames(1);
        assertTrue(g.bulletIds().contains(23));
    }

    @Test
    public void aCarrierShotDownDropsAWeapon() throws Exception {
        Game g=landed();
        // From x 96 the test waits up to 150 frames for an id 11 entry, then up to 30 frames for
        // it to be taken, which leaves weapon 10.
        g.walkTo(96);
        for(int k=0; !g.bulletIds().contains(11); k++) {
            assertTrue("no pickup dropped",k<150);
            g.safeFrames(1);
        }
        for(int k=0; g.bulletIds().contains(11); k++) {
            assertTrue("pickup not collected",k<30);
            g.safeFrames(1);
        }
        assertEquals(10,g.i("weapon"));
    }

    @Test
    public void dyingCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        Game g=landed();
        // Out of the core's line, so that its guards keep firing.
        g.walkTo(200);
        // Plain frames let enemy fire land: playerState 6 is the hit. The next life starts within
        // 60 frames, with playerState 3 and shootReady restarted at 1.
        for(int k=0; g.i("playerState")!=6; k++) {
            assertTrue("never hit",k<200);
            g.frame();
        }
        for(int k=0; g.i("lives")==2; k++) {
            assertTrue("no respawn",k<60);
            g.frame();
        }
        assertEquals(1,g.i("lives"));
        assertEquals(3,g.i("playerState"));
        assertEquals(1,g.i("shootReady"));
        // Skips losing the other life the same way.
        g.set("lives",0);
        g.safeUntil("playerState",0,20);
        g.walkTo(200);
        // With lives at 0 the next death leads to state 5 within 400 plain frames. Its sound 1 is
        // asked for one frame later and played the frame after that, and FIRE then returns to the
        // menu.
        g.until(5,400);
        g.frame();
        assertEquals(1,g.i("pendingSound"));
        g.frame();
        assertEquals(1,g.i("currentSound"));
        g.action(Canvas.FIRE);
        g.frame();
        assertEquals(1,g.i("state"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        Game g=new Game().menu().play();
        // SOFT1 toggles between play, state 2, and pause, state 6. hideNotify and pauseApp also
        // pause, and SOFT2 from the pause goes to the menu at once, before any frame is painted.
        g.key(Game.SOFT1);
        g.frame();
        assertEquals(6,g.i("state"));
        g.key(Game.SOFT1);
        g.frame();
        assertEquals(2,g.i("state"));
        g.call("hideNotify");
        g.frame();
        assertEquals(6,g.i("state"));
        g.key(Game.SOFT1);
        g.frame();
        g.call("pauseApp");
        g.frame();
        assertEquals(6,g.i("state"));
        g.key(Game.SOFT2);
        assertEquals(1,g.i("state"));
        g.frame();
        g.play();
        // Stands for the boss's fall, which the final level test reaches by play.
        g.set("bossDown",true);
        // Once bossDown is set, hideNotify and pauseApp leave play running.
        g.call("hideNotify");
        g.call("pauseApp");
        g.frame();
        assertEquals(2,g.i("state"));
    }

    @Test
    public void theBossWinsTheRound() throws Exception {
        Game g=landed();
        g.safeUntil("stage",9,400);
        // Skips levels 1 to 4, cleared as level 0 is: this corridor then leads to level 5.
        g.set("level",4);
        clearLevel(g);
        assertEquals(4,g.i("enemiesLeft"));
        // A weapon other than the first, so that keeping it shows.
        g.set("weapon",1);
        g.safeUntil("playerState",0,30);
        // On each pass the player walks toward the x of the first id 24 entry in list order, or
        // toward 120 when an id 26 entry comes first. With no target, or when already there, key
        // code 0 is pressed, so every pass still paints one safe frame.
        for(int k=0; !g.b("bossDown"); k++) {
            assertTrue("boss not down",k<2000);
            int target=-1;
            int[] b=g.ints("bullets");
            for(int e : g.entries()) {
                if(target<0 && b[e*8]==24) {
                    target=b[e*8+1];
                } else if(target<0 && b[e*8]==26) {
                    // The boss walks to and fro over the middle: wait for it there.
                    target=120;
                }
            }
            int x=g.i("playerX");
            int step=target<0 || target==x ? 0 : g.code(target<x ? Canvas.LEFT : Canvas.RIGHT);
            g.press(step);
            g.safeFrames(1);
            g.release(step);
        }
        int lives=g.i("lives");
        // After the boss falls, the Ready screen puts the player at x 16 with one life added. Play
        // then resumes at level 0 with weapon 1 kept and animPeriod 28, and that life is taken
        // back as play starts.
        g.until(4,200);
        assertEquals(16,g.i("playerX"));
        assertEquals(lives+1,g.i("lives"));
        g.until(2,40);
        g.frame();
        assertEquals(0,g.i("level"));
        assertEquals(1,g.i("weapon"));
        assertEquals(28,g.i("animPeriod"));
        assertEquals(lives,g.i("lives"));
    }

    @Test
    public void soundsAreAskedForAndPlayed() throws Exception {
        Game g=new Game().menu();
        // A request in pendingSound is played, and shows in currentSound, on the next frame.
        assertEquals(0,g.i("pendingSound"));
        g.frame();
        assertEquals(0,g.i("currentSound"));
        g.play();
        assertEquals(4,g.i("pendingSound"));
        g.frame();
        assertEquals(4,g.i("currentSound"));
        // Pausing stops the sound, and resuming replays sound 4 within two frames. bossDown brings
        // sound 3 after two frames and sound 2 nine frames later.
        g.key(Game.SOFT1);
        g.frame();
        assertEquals(-1,g.i("currentSound"));
        g.key(Game.SOFT1);
        g.frames(2);
        assertEquals(4,g.i("currentSound"));
        // Stands for the boss's fall, which the final level test reaches by play.
        g.set("bossDown",true);
        g.frames(2);
        assertEquals(3,g.i("currentSound"));
        g.frames(9);
        assertEquals(2,g.i("currentSound"));
    }
}
