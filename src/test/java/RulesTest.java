/*
 * Calls canvas methods by name through Game.call and reads fields back, checking the rules play
 * rests on: the bullet pool and its list, frees during an update, aim directions, stored ints,
 * image packs, level events, hit tests and padding. Each pool entry is eight ints in bullets, with
 * the id at offset 0 and list links at PREV and NEXT. -2 ends the list at either end, and a freed
 * entry's PREV is -1.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
    static final int PREV=6,NEXT=7;

    @Test
    public void bulletPoolTakesTheLowestFreeEntryAndRelinks() throws Exception {
        Game g=new Game().menu().play();
        int[] b=g.ints("bullets");
        assertEquals(4,g.i("bulletCount"));
        int tail=g.i("tail");
        // After play, entries 0 to 3 are in use, so the lowest free entry is 4, and it is linked
        // after the old tail.
        assertEquals(4,g.call("addBullet",99,1,2,3,4,5));
        assertEquals(4,g.i("tail"));
        assertEquals(tail,b[4*8+PREV]);
        assertEquals(4,b[tail*8+NEXT]);
        assertEquals(-2,b[4*8+NEXT]);
        // middle
        g.call("removeBullet",1);
        assertEquals(2,b[0*8+NEXT]);
        assertEquals(0,b[2*8+PREV]);
        assertEquals(-1,b[1*8+PREV]);
        // Freeing entry 1 a second time changes nothing: bulletCount went from 5 to 4 and stays at
        // 4. The freed entry is then the lowest free one, but it joins at the tail, not at its old
        // place.
        g.call("removeBullet",1);
        assertEquals(4,g.i("bulletCount"));
        assertEquals(1,g.call("addBullet",99,0,0,0,0,0));
        assertEquals(1,g.i("tail"));
        // head and tail
        g.call("removeBullet",0);
        assertEquals(2,g.i("listHead"));
        assertEquals(-2,b[2*8+PREV]);
        g.call("removeBullet",1);
        assertEquals(4,g.i("tail"));
        assertEquals(-2,b[4*8+NEXT]);
        // Adds entries until 60 are in use; the 61st add fails with -1.
        while(g.i("bulletCount")<60) {
            assertTrue((Integer)g.call("addBullet",99,0,0,0,0,0)>=0);
        }
        assertEquals(-1,g.call("addBullet",99,0,0,0,0,0));
    }

    @Test
    public void aFreedAimedShotHitsNothingSoTheWalkStaysOnTheList() throws Exception {
        Game g=new Game().menu().play();
        // A boss shot (29) that leaves the screen on this update, an entry after it, and a
        // player's shot where it stands: a marker for a hit would take the freed entry.
        int x=g.i("scrollX")-20;
        g.call("addBullet",29,x,100,0,3,0);
        g.call("addBullet",13,100,100,0,0,0);
        g.call("spawnShot",x,100,0,0);
        g.call("updateBullets");
        // entries() follows NEXT bulletCount times, so a last entry whose NEXT is -2 shows that
        // the list and the count still agree.
        java.util.List<Integer> entries=g.entries();
        assertEquals(-2,g.ints("bullets")[entries.get(entries.size()-1)*8+NEXT]);
        // One that hits the player as a player's shot deals its second hit: the hit's marker would
        // take the freed entry, and the shot's removal would free the marker.
        g=PlayTest.landed();
        // The respawn protection over, so the shot can hit the player.
        g.set("shootReady",30);
        int[] b=g.ints("bullets");
        int shot=(Integer)g.call("addBullet",29,g.i("scrollX")+120,170,0,3,1);
        g.call("addBullet",13,100,100,0,0,0);
        g.call("addBullet",13,100,100,0,0,0);
        g.call("spawnShot",g.i("scrollX")+120,170,0,0);
        g.call("updateBullets");
        assertEquals(6,g.i("playerState"));
        assertEquals(-1,b[shot*8+PREV]);
        assertEquals(2,java.util.Collections.frequency(g.bulletIds(),13));
    }

    @Test
    public void aTargetDestroyedAsItOpensFiresNoSpread() throws Exception {
        Game g=new Game().menu().play();
        // Lets the target fire, as it does once the respawn protection is over.
        g.set("shootReady",30);
        int x=g.i("scrollX")+100;
        g.call("addBullet",25,x,100,27,0,7);
        g.call("addBullet",13,100,100,0,0,0);
        g.call("spawnShot",x,100,0,0);
        g.call("updateBullets");
        assertEquals(2000,g.i("score"));
        assertFalse(g.bulletIds().contains(28));
    }

    int direction(Game g,int dx,int dy) throws Exception {
        // Shifts the angle by 48 modulo 64 and divides by 4, leaving 16 directions: 0 is right, 4
        // is up (negative dy), 8 is left and 12 is down.
        return ((Integer)g.call("computeAngle",100,100,100+dx,100+dy)+48)%64/4;
    }

    @Test
    public void computeAngleGivesTheSineStepTowardTheTarget() throws Exception {
        Game g=new Game();
        assertEquals(0,direction(g,40,3));
        assertEquals(2,direction(g,10,-10));
        assertEquals(4,direction(g,0,-100));
        assertEquals(6,direction(g,-10,-10));
        assertEquals(8,direction(g,-40,0));
        assertEquals(10,direction(g,-10,10));
        assertEquals(12,direction(g,0,10));
        assertEquals(14,direction(g,10,10));
    }

    @Test
    public void storeIntKeepsTwoBytesAndDefaultsWhenEmpty() throws Exception {
        Game g=new Game();
        // The first argument chooses reading. RULES0 was never written, so the default 42 comes
        // back; 65535, the largest two-byte value, and 300 both survive a write and a read.
        assertEquals(42,g.call("storeInt",true,"RULES0",42));
        g.call("storeInt",false,"RULES1",65535);
        assertEquals(65535,g.call("storeInt",true,"RULES1",0));
        g.call("storeInt",false,"RULES1",300);
        assertEquals(300,g.call("storeInt",true,"RULES1",0));
    }

    @Test
    public void loadImagesReadsAPackInOrderSkippingLoadedOnes() throws Exception {
        Game g=new Game().menu();
        Image[] images=(Image[])g.get("images");
        Image kept=Image.createImage(1,1);
        // Entry 25 is filled beforehand, so loadImages leaves that 1 by 1 image in place; the
        // other six slots take the pack's sizes in order.
        images[25]=kept;
        g.call("loadImages","g",23,7);
        int[][] sizes= {{96,112},{120,24},{1,1},{40,32},{56,24},{48,48},{48,64}};
        for(int i=0; i<7; i++) {
            assertEquals("width "+(23+i),sizes[i][0],images[23+i].getWidth());
            assertEquals("height "+(23+i),sizes[i][1],images[23+i].getHeight());
        }
        assertSame(kept,images[25]);
    }

    @Test
    public void processEventsSpawnsOnlyTheCurrentLevel() throws Exception {
        Game g=new Game().menu().play();
        assertEquals(3,g.i("eventIndex"));
        int[] b=g.ints("bullets");
        // After play, eventIndex stands at 3, and entries 0 and 1 hold ids 20 and 21 with their
        // coordinates.
        assertArrayEquals(new int[] {20,96,104},new int[] {b[0],b[1],b[2]});
        assertArrayEquals(new int[] {21,120,104},new int[] {b[8],b[9],b[10]});
        g.set("level",2);
        int count=g.i("bulletCount");
        // With level set to 2, one call moves eventIndex from 3 to 9 and adds three entries. None
        // of them has id 23, which the start of level 1 adds in PlayTest.
        g.call("processEvents");
        assertEquals(9,g.i("eventIndex"));
        assertEquals(count+3,g.i("bulletCount"));
        assertFalse(g.bulletIds().contains(23));
    }

    @Test
    public void rectOverlapFindsTheSecondRectanglesEdges() throws Exception {
        Game g=new Game();
        // Touching corners count as overlap, and a gap of one does not. The order of the
        // rectangles matters: a bar wider than the box on both sides is found only when passed
        // first, while a bar taller than the box is found when passed second.
        assertEquals(true,g.call("rectOverlap",0,0,10,10,10,10,5,5));
        assertEquals(false,g.call("rectOverlap",0,0,10,10,11,0,5,5));
        assertEquals(true,g.call("rectOverlap",0,0,10,10,5,-5,2,20));
        assertEquals(false,g.call("rectOverlap",0,0,10,10,-5,2,20,2));
        assertEquals(true,g.call("rectOverlap",-5,2,20,2,0,0,10,10));
    }

    @Test
    public void hitsPlayerRectFollowsPostureProtectionAndState() throws Exception {
        Game g=PlayTest.landed();
        g.set("shootReady",30);
        assertEquals(true,g.call("hitsPlayerRect",120,170,2,2,false));
        // the jumping and falling posture (state 3) has its box lower down
        assertEquals(false,g.call("hitsPlayerRect",120,184,2,2,false));
        g.set("playerState",3);
        assertEquals(true,g.call("hitsPlayerRect",120,184,2,2,false));
        // In playerState 1 a true last argument turns the hit away. States 5, 6, 7 and 9 are never
        // hit, and state 8 is.
        g.set("playerState",1);
        assertEquals(true,g.call("hitsPlayerRect",120,170,2,2,false));
        assertEquals(false,g.call("hitsPlayerRect",120,170,2,2,true));
        for(int state : new int[] {5,6,7,9}) {
            g.set("playerState",state);
            assertEquals(false,g.call("hitsPlayerRect",120,170,2,2,false));
        }
        g.set("playerState",8);
        assertEquals(true,g.call("hitsPlayerRect",120,170,2,2,false));
        g.set("playerState",0);
        // With shootReady at 29, a hit is still turned away when the last argument is true, but
        // not when it is false. At 30 a hit knocks the player down to playerState 6 with
        // stateFrames 1, and bossDown stops all hits.
        g.set("shootReady",29);
        assertEquals(false,g.call("hitsPlayerRect",120,170,2,2,true));
        assertEquals(true,g.call("hitsPlayerRect",120,170,2,2,false));
        g.set("shootReady",30);
        assertEquals(true,g.call("hitsPlayerRect",110,160,40,40,true));
        assertEquals(6,g.i("playerState"));
        assertEquals(1,g.i("stateFrames"));
        g.set("playerState",0);
        g.set("bossDown",true);
        assertEquals(false,g.call("hitsPlayerRect",120,170,2,2,false));
    }

    @Test
    public void padLeftPadsShortValuesOnly() throws Exception {
        Game g=new Game();
        // Strings shorter than 6 get leading spaces; strings of 6 or more come back unchanged,
        // none cut.
        assertEquals("  1200",g.call("padLeft","1200",6));
        assertEquals("123456",g.call("padLeft","123456",6));
        assertEquals("1234567",g.call("padLeft","1234567",6));
    }
}
