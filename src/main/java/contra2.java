/*
 * Runs a side-view shooting game as a MIDlet on the Nokia full-screen canvas, with all logic
 * inside the inner GameCanvas. A thread paces frames and calls repaint and serviceRepaints, so
 * every game step happens inside paint. paint switches on a state number to load data, show menus
 * and text screens, or run play. Key callbacks only set bits and flags, which paint reads on the
 * next frame. Enemies, effects, pickups and enemy shots share one pooled doubly linked list of int
 * records, player shots use a separate slot array, and the high score is kept in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet owns one Display and one GameCanvas. startApp shows the canvas and starts its loop
 * thread on the first start only, while pauseApp and destroyApp stop music and pauseApp asks the
 * canvas to pause.
 */
public class contra2 extends MIDlet{

    private Display display;
    /**
     * The single game canvas, created in the constructor and reused by every lifecycle call.
     */
    private GameCanvas canvas;
    /**
     * Makes startApp start the loop thread only once; later calls just show the canvas again, so
     * no second thread ever paints the same canvas.
     */
    private boolean firstStart=true;
    /**
     * Holds all game state in fields. run paces frames, paint advances the state machine by one
     * step per frame, and the key callbacks feed it through keyState, actionPressed and
     * pausePending.
     */
    private class GameCanvas extends FullCanvas implements Runnable{
        /**
         * now is the current time during the loop's wait; seedTime is set from the clock on the
         * first paint.
         */
        long seedTime,now;
        /**
         * Time the last frame began. run sleeps until frameDelay milliseconds past it, so the time
         * paint takes counts against the delay instead of adding to it.
         */
        long lastFrameTime;
        /**
         * True until the first paint, which keeps that Graphics, resets the timer and enters the
         * loading state.
         */
        boolean needInit=true;
        /**
         * Graphics captured on the first paint; drawSprite and the other drawing code use it
         * rather than the paint argument.
         */
        Graphics graphics;
        /**
         * Left and top margins that centre the 120 by 120 play area on the screen; every draw adds
         * them.
         */
        int offsetX,offsetY;

        /**
         * Loads or saves a 16-bit value as two bytes, low byte first, in record 1 of the store
         * named dataID. On load, any failure, such as a missing record giving a null array, is
         * caught and the passed value comes back unchanged; the loading state relies on this to
         * get 0 on a first run. On save, bits above 16 are dropped, so 70000 would be stored as
         * 4464.
         */
        public int storeInt(boolean loadData,String dataID,int value) {
            try {
                if(loadData) {
                    byte[] data=loadRecord(dataID);
                    // The masks undo sign extension of the bytes: stored 0x90 and 0x01 give 144 |
                    // 256 = 400, where an unmasked 0x90 would read as -112.
                    value=(0xFF & data[0])|(0xFF00 &(data[1] << 8));
                }
                else {
                    byte[] data=new byte[2];
                    data[0]=(byte)(value & 0xFF);
                    data[1]=(byte)((value >> 8) & 0xFF);
                    saveRecord(dataID,data,2);
                }
            } catch(Exception e) {
            }
            return value;
        }
        /**
         * Every image the game uses, by fixed index. Slots 0 to 3 come from bundle t, 4 to 22 from
         * c, 23 to 29 from g, 30 to 232 are map tiles from bg, and 233 to 235 are the three
         * loading frames. A slot set to null is loaded again by loadImages the next time its
         * bundle is read.
         */
        Image[] images=new Image[236];
        /**
         * Small monospace font, set on the Graphics at the start of each paint.
         */
        Font font=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        //0 loading 1 menu 2 game 3 scrolling text 4 get ready 5 game over 6 paused 7 options
        int state;
        /**
         * Set whenever state changes. The new state's branch in paint runs its set-up once and
         * clears it, and most branches of keyPressed ignore keys while it is set.
         */
        boolean stateChanged;
        /**
         * Per-state counter whose meaning changes with state: the step selector while loading, the
         * vertical offset of the text screen, the frame count of the ready screen, and the frames
         * since confirm was pressed on the menu and game-over screens.
         */
        int stateTimer;
        /**
         * Draws the w by h region at (sx, sy) of images[imageID] with its top left at (x, y) in
         * the play area. It clips to the target rectangle and draws the whole image shifted back
         * by the source position. Coordinates are screen pixels of the 120 by 120 area; game logic
         * works in units twice as large, so callers halve positions. The clip is reset to the full
         * screen afterwards so later drawImage calls are not cut.
         */
        public void drawSprite(int imageID,int x,int y,int sx,int sy,int w,int h) {
            // Skips empty regions and ones starting past the right or bottom edge; regions
            // starting left of or above the area are still drawn and cut by the clip.
            if(x<screenWidth && y<screenHeight && w>0 && h>0) {
                graphics.setClip(x+offsetX,y+offsetY,w,h);
                graphics.drawImage(images[imageID],offsetX+x-sx, offsetY+y-sy, Graphics.TOP|Graphics.LEFT);
                graphics.setClip(0,0,screenWidth,screenHeight);
            }
        }
        /**
         * Animation counter. Play wraps it at 24, and the menu and game-over screens wrap it at 8;
         * while loading it just counts up.
         */
        int frameCounter=0;
        /**
         * Set when the final enemy, id 26, is destroyed. It ends player control and makes the
         * player unhittable, and paint then runs the exit sequence stepped by deathPhase.
         */
        boolean bossDown=false;
        /**
         * Step of the exit sequence after bossDown: 0 clears the board, 1 to 9 wait, 10 walks the
         * player left to x 16, and 11 raises the player until y reaches -8 and then goes to the
         * ready screen.
         */
        int deathPhase=0;
        /**
         * When true, the next loseLife keeps the current weapon. It is set after a boss win and
         * cleared by that loseLife, so the weapon survives exactly one respawn.
         */
        boolean retainWeapon=false;
        /**
         * Points, both kept in full. Every score step in the code is a multiple of 100, so the
         * stored high score is divided by 100 to fit storeInt's 16 bits.
         */
        int score,highScore;
        /**
         * Sine of sixteen equal steps around a circle, scaled by 256. Callers use
         * sineTable[(4+d)%16] as the x factor and sineTable[(8+d)%16] as the y factor, which gives
         * cosine and minus sine for direction d: d 0 moves right, 4 up, 8 left and 12 down. For d
         * 4 and speed 12, the y change is 12*-256/256 = -12.
         */
        short[] sineTable=new short[]{0, 98,  181,  237, 256,  237,  181,   98, 0,  -98,    -181,   -237,    -256,   -237,   -181,   -98};
        /**
         * Set by keyPressed when confirm is pressed and consumed by paint; during play it starts a
         * jump.
         */
        boolean actionPressed=false;
        /**
         * Request to switch between play and the pause screen on the next frame; set by the first
         * soft key, by hideNotify and by pauseApp.
         */
        boolean pausePending=false;
        /**
         * Set by the 0 key during play and cleared when play starts.
         */
        boolean cheatPending=false;
        /**
         * Bit set of keys currently held, kept by keyPressed and keyReleased. Number keys 1 to 9
         * use bits 1 to 9, and the game actions up, left, right, down and fire use bits 12 to 16.
         */
        int keyState=0;
        /**
         * KEY_ bits built from keyStateCopy on each play frame. Keys 1, 3, 7 and 9 give diagonals,
         * and opposing directions cancel.
         */
        int pressedActions=0;
        /**
         * Snapshot of keyState taken once per frame, so all tests in that frame see the same keys
         * even if a key callback changes keyState meanwhile.
         */
        int keyStateCopy=0;
        /**
         * Tile map read from st02.bin, 5400 bytes. Byte i*30+j plus scrollPos/8*30 is the tile at
         * column i and row j of the current screen. Its value, read as unsigned and plus 30,
         * indexes images; a few values are skipped or drawn as a grey square instead.
         */
        byte[] stageMap;
        /**
         * Spawn records of four bytes each: level, x/8, y/8 and bullet id. processEvents needs
         * them sorted by level.
         */
        byte[] stageEvents;
        /**
         * Index of the next unread record in stageEvents; reset to 0 when play starts.
         */
        int eventIndex;
        int spawnTimer;
        /**
         * Player position in game units (twice screen pixels), with playerY at the feet.
         * playerState is the motion state and stateFrames counts frames in it. States used: 0
         * standing, 1 while down is held, 3 jump, 6 knocked up after a hit, 7 lying before
         * respawn, and 8 and 9 timed poses entered with up. facing is 0 for right and 1 for left.
         * aimDir 0 to 4 is a direction step that doubles to a sineTable index.
         */
        int playerX=40,playerY=0,playerState=3,facing=0,aimDir=0,stateFrames=8;
        /**
         * weapon keeps the shot kind 0 to 4 in its ones digit, and a 1 in its tens digit once
         * upgraded. shootReady counts from 0 to 30 after each respawn; until it reaches 30 the
         * player flickers, cannot be killed and most enemies hold fire. soundOn is 1 or 0 and also
         * picks the on or off image in options.
         */
        int weapon=0,shootReady=0,lives=3,scrollX=0,menuCursor,scrollPos=0,soundOn=1;
        /**
         * 15 slots for the player's shots, 5 shorts each, laid out as ACTIVE, SHOTX, SHOTY,
         * SHOTTYPE, SHOTPHASE (see the constants below). shotCount must equal the number of slots
         * with ACTIVE 1, because spawning and the update loops rely on it.
         */
        short[] shots=new short[75];
        /**
         * Pool of 60 records of 8 ints for every non-player object, read through the slot names
         * below. PREV -1 marks a free record and -2 means no neighbour, so all live records form
         * one doubly linked list from listHead to tail, in the order they were added. Play set-up
         * must mark every record free before the first addBullet.
         */
        int[] bullets=new int[60*8];
        /**
         * Number of live records and the two list ends; the ends are -1 or -2 when the list is
         * empty.
         */
        int bulletCount,listHead,tail;
        // slots of one bullets entry; the meaning of slots 3 to 5 depends on the bullet id
        final int ID=0,X=1,Y=2,ANGLE=3,PHASE=4,SUBTYPE=5,PREV=6,NEXT=7;
        /**
         * Takes the lowest free record, fills six slots and appends it at the tail, returning its
         * index, or -1 when all 60 are in use; callers that only need the spawn ignore the result.
         * Example: on an empty pool, the first call uses record 0 as both head and tail with links
         * -2. A second call uses record 1, links 0 forward to it and links 1 back to 0.
         */
        int addBullet(int id,int x,int y,int angle,int phase,int subType) {
            try {
                int ret=0;
                int index=0;
                for(int i=0; i<60; ++i) {
                    if(bullets[i*8+PREV]==-1) {
                        index=i;
                        ret=1;
                        break;
                    }

                }
                if(ret!=0) {
                    bullets[index*8+ID]=id;
                    bullets[index*8+X]=x;
                    bullets[index*8+Y]=y;
                    bullets[index*8+ANGLE]=angle;
                    bullets[index*8+PHASE]=phase;
                    bullets[index*8+SUBTYPE]=subType;
                    if(bulletCount==0) {
                        listHead=index;
                        tail=index;
                        bullets[index*8+PREV]=-2;
                        bullets[index*8+NEXT]=-2;
                    } else {
                        bullets[tail*8+NEXT]=index;
                        bullets[index*8+PREV]=tail;
                        bullets[index*8+NEXT]=-2;
                        tail=index;
                    }
                    ++bulletCount;
                    return index;
                } else {
                    return -1;
                }
            }  catch(Exception e) {
                return -1;
            }
        }
        /**
         * Links of the last record removed. Walks over the list read NEXT after an update; when
         * that update freed the record, NEXT is already -1, so they continue from removedNext
         * instead.
         */
        int removedPrev=0;
        int removedNext=0;
        /**
         * Unlinks a record and marks it free, moving listHead or tail when it was an end. A record
         * that is already free is left alone, so a second call in the same update does not change
         * bulletCount again. Example: removing 1 from 0, 1, 2 links 0 to 2, sets removedNext to 2
         * and frees 1.
         */
        void removeBullet(int index) {
            try {
                if(bullets[index*8+PREV]!=-1) {
                    if(listHead==index) {
                        listHead=bullets[index*8+NEXT];
                    }
                    if(tail==index) {
                        tail=bullets[8*index+PREV];
                    }
                    // Only real neighbours are patched; -2 at either end means none.
                    if(bullets[index*8+PREV]>=0) {
                        bullets[bullets[index*8+PREV]*8+NEXT]=bullets[index*8+NEXT];
                    }
                    if(bullets[8*index+NEXT]>=0) {
                        bullets[bullets[index*8+NEXT]*8+PREV]=bullets[index*8+PREV];
                    }
                    // Saved before the links are cleared, for the walks that continue after a
                    // removal.
                    removedPrev=bullets[8*index+PREV];
                    removedNext=bullets[8*index+NEXT];
                    bullets[index*8+PREV]=-1;
                    bullets[index*8+NEXT]=-1;
                    --bulletCount;
                }
            } catch(Exception e) {

            }
        }
        /**
         * Slot offsets inside one 5-short shot entry.
         */
        final int ACTIVE=0,SHOTX=1,SHOTY=2,SHOTTYPE=3,SHOTPHASE=4;
        /**
         * Respawns the player at x 120, y 126 in the jump state with stateFrames 8. The first
         * frame only moves stateFrames to 9, and the player then falls 8 units a frame to y 190,
         * eight frames later. It resets the weapon unless retainWeapon is set, restarts the
         * 30-frame grace period and uses a life; going below 0 lives switches to game over. Play
         * set-up calls it too, so each start of play costs one life.
         */
        void loseLife() {
            playerX=120;
            playerY=135-9;
            playerState=3;
            facing=0;
            stateFrames=8;
            shootReady=0;
            if(retainWeapon==false) {
                weapon=0;
            }
            retainWeapon=false;
            --lives;
            redrawAll=true;
            if(lives<0) {
                state=5;
                stateChanged=true;
            }
        }
        /**
         * Draws the decimal digits of value from image 4, which holds 7-pixel glyphs side by side,
         * with the glyph for d at x 7*d. Any other character, such as padding from padLeft, only
         * advances 8 pixels, so three spaces and 500 draw 5, 0 and 0 from x+24.
         */
        void drawDigits(String value,int x,int y) {
            char[] digits=value.toCharArray();
            int drawX=0;
            for(int i=0; i<digits.length; i++) {
                if(digits[i]>='0' && digits[i]<='9') {
                    drawSprite(4,x+drawX,y,7*((digits[i]-'0')),0,7,7);
                    drawX+=8;
                } else {
                    drawX+=8;
                }
            }
        }
        /**
         * Prepends spaces up to len characters; strings that are already long enough come back as
         * they are. Example: 500 with len 6 gives three spaces, then 500.
         */
        String padLeft(String value,int len) {
            int strLen=value.length();
            if(len<=strLen) {
                return value;
            }
            for(int i=0; i<len-strLen; i++) {
                value=" "+value;
            }
            return value;
        }
        /**
         * Moves and draws the player's shots. They live in the shots array, with the weapon value
         * as the type. Below level 5 the shots jump in an arc into the screen; on level 5 they
         * fly straight. Each branch then may spawn new shots. The loop bound count<shotCount only
         * stops the walk when no shot is active, since count never grows.
         */
        void updateShots() {
            int count=0;
            if(level<5) {
                for(int i=0; i<15 && count<shotCount; i++) {
                    if(shots[i*5+ACTIVE]==1) {
                        // Arc length in frames: 8 normally, 10 for weapon kind 3, 6 for upgraded
                        // weapons (value 10 and up). hitShotsAt uses the same rule, and the two
                        // must stay in step.
                        int jumpSize=8;
                        if(shots[i*5+SHOTTYPE]%10==3) {
                            jumpSize+=2;
                        }
                        if(shots[i*5+SHOTTYPE]>=10) {
                            jumpSize-=2;
                        }
                        // The arc from a start x ends at 75+3x/8: x 40 lands at 90, x 120 at 120
                        // and x 200 at 150, so shots from the sides close in toward the middle
                        // while ey climbs 40 units over the arc. Midway, with x 40, phase 4 of 8
                        // gives 40+(75-25)*4/8 = 65.
                        int ex=shots[i*5+SHOTX]+(75-5*shots[i*5+SHOTX]/8)*shots[i*5+SHOTPHASE]/jumpSize;
                        int ey=shots[i*5+SHOTY]-40*shots[i*5+SHOTPHASE]/jumpSize;
                        if(shots[i*5+SHOTTYPE]%10==3) {
                            // Kind 3 adds a circling offset of 16 units in x and 8 in y, its angle
                            // set by frameCounter and the slot, and aims the arc from that offset
                            // point.
                            ex=shots[i*5+SHOTX]+16*sineTable[(4+(24-frameCounter+i)*4)%16]/256+
                                    (75-(5*(shots[i*5+SHOTX]+16*sineTable[(4+(24-frameCounter+i)*4)%16]/256)/8))*shots[i*5+SHOTPHASE]/jumpSize;
                            ey=shots[i*5+SHOTY]+8*sineTable[(8+(24-frameCounter+i)*4)%16]/256-40*shots[i*5+SHOTPHASE]/jumpSize;
                        } else if(shots[i*5+SHOTTYPE]%10==4) {
                            // Spread shots keep a lane 0 to 4 in the hundreds of SHOTPHASE and the
                            // arc frame in the rest. The lane shifts the end x by 6*(lane-2), from
                            // -12 to +12; for example, lane 0 from x 120 ends at 120-12 = 108.
                            ex=shots[i*5+SHOTX]+(75+6*((shots[i*5+SHOTPHASE]/100)-2)-5*shots[i*5+SHOTX]/8)*(shots[i*5+SHOTPHASE]%100)/jumpSize;
                            ey=shots[i*5+SHOTY]-40*(shots[i*5+SHOTPHASE]%100)/jumpSize;
                        }
                        ++shots[i*5+SHOTPHASE];
                        // A shot is drawn at arc frames 0 to jumpSize-1. On the update where it
                        // reaches jumpSize it is freed and leaves a marker, id 12, at the end
                        // point. Between the two updates the shot sits at phase jumpSize, which is
                        // exactly what hitShotsAt tests.
                        if(shots[i*5+SHOTPHASE]%100 > jumpSize) {
                            shots[i*5+ACTIVE]=0;
                            shotCount--;
                            addBullet(12,ex,shots[i*5+SHOTY]-40*(((shots[i*5+SHOTPHASE]-1)%100))/jumpSize,0,0,0);
                        } else {
                            // Sprites are picked by kind; kind 2 also varies with its start x in
                            // three bands.
                            switch(shots[i*5+SHOTTYPE]%10) {
                            case 0:
                                drawSprite(25,(ex-8)/2,(ey-8)/2,16,16,8,8);
                                break;
                            case 1:
                            case 4:
                                drawSprite(25,(ex-8)/2,(ey-8)/2,24,16,8,8);
                                break;
                            case 2:
                                if(shots[i*5+SHOTX]<100) {
                                    drawSprite(25,(ex-4)/2,(ey-8)/2,76,16,4,8);
                                } else if(shots[i*5+SHOTX]<140) {
                                    drawSprite(25,(ex-8)/2,(ey-8)/2,48,16,8,8);
                                } else if(shots[i*5+SHOTX]<=200) {
                                    drawSprite(25,(ex-4)/2,(ey-8)/2,72,16,4,8);
                                }
                                break;
                            case 3:
                                drawSprite(25,(ex-8)/2,(ey-8)/2,32,16,8,8);
                                break;
                            }
                        }
                    }
                }

                // Spawn rate in frames and the cap of live shots depend on the weapon kind. A
                // spread volley counts as one against its cap, since shotCount is divided by 5.
                int chance=2;
                if(weapon%10==3) {
                    chance=2;
                } else if(weapon%10==4) {
                    chance=6;
                }
                if(frameCounter%chance==0) {
                    int max=4;
                    if(weapon%10==1) {
                        max=6;
                    } else if(weapon%10==2) {
                        max=1;
                    } else if(weapon%10==3) {
                        max=3;
                    }
                    int curCount=shotCount;
                    if(weapon%10==4) {
                        curCount=shotCount/5;
                    }
                    // New shots need room under the cap, a player not hit or dead, no boss
                    // sequence, and stage 0 or 1, so no shots are spawned once a level's enemies
                    // are cleared.
                    if(curCount<max && playerState<5 && bossDown==false && stage<2) {
                        int weaponType=weapon%10;
                        int pX=playerX;
                        // Shots start higher above the feet when standing than in state 1 or when
                        // jumping in state 3.
                        int pY=playerY-46;
                        if(playerState==3) {
                            pY=playerY-12;
                        } else if(playerState==1) {
                            pY=playerY-34;
                        }
                        if(weaponType==0 || weaponType==1) {
                            spawnShot(pX,pY,0,weapon);
                        } else if(weaponType==4) {//spread
                            // Spread fires lane 2 first, then lanes 1 and 3, then 0 and 4, so the
                            // middle lane comes first when slots run short. Each pair needs fewer
                            // than 14 slots in use, because spawnShot drops a shot silently when
                            // all 15 are full.
                            spawnShot(pX,pY,200,weapon);
                            if(shotCount<14) {
                                spawnShot(pX,pY,100,weapon);
                                spawnShot(pX,pY,300,weapon);
                            }
                            if(shotCount<14) {
                                spawnShot(pX,pY,0,weapon);
                                spawnShot(pX,pY,400,weapon);
                            }
                        } else if(weaponType==2) {
                            // Kind 2 fires three shots one arc frame apart: phase 1 starts
                            // slightly ahead and -1 slightly behind.
                            spawnShot(pX,pY,1,weapon);
                            spawnShot(pX,pY,0,weapon);
                            spawnShot(pX,pY,-1,weapon);
                        } else if(weaponType==3) {
                            spawnShot(pX,pY,2,weapon);
                        }
                    }
                }
            } else {
                // Level 5: shots fly straight in direction SHOTPHASE, with SHOTX as a map position
                // and scrollX subtracted to draw; each is drawn before it moves.
                for(int i=0; i<15 && count<shotCount; i++) {
                    if(shots[i*5+ACTIVE]==1) {
                        int ex=shots[i*5+SHOTX]-scrollX;
                        int ey=shots[i*5+SHOTY];
                        if(shots[i*5+SHOTTYPE]%10==3) {
                            ex+=16*sineTable[(4+(24-frameCounter+i)*4)%16]/256;
                            ey+=16*sineTable[(8+(24-frameCounter+i)*4)%16]/256;
                        }
                        switch(shots[i*5+SHOTTYPE]%10) {
                        case 0:
                            drawSprite(25,(ex-8)/2,(ey-8)/2,16,16,8,8);
                            break;
                        case 1:
                        case 4:
                            drawSprite(25,(ex-8)/2,(ey-8)/2,24,16,8,8);
                            break;
                        case 2:
                            drawSprite(25,(ex-8)/2,(ey-8)/2,16*(5+(shots[i*5+SHOTPHASE]/2)%4)/2,16,8,8);
                            break;
                        case 3:
                            drawSprite(25,(ex-8)/2,(ey-8)/2,32,16,8,8);
                            break;
                        }
                        // Speed per frame is 12 units, 16 for upgraded weapons, and 4 less for
                        // kind 3, so an upgraded kind 3 moves 12.
                        int spd=12;
                        if(shots[i*5+SHOTTYPE]>=10) {
                            spd+=4;
                        } 

                        if(shots[i*5+SHOTTYPE]%10==3) {
                            spd-=4;
                        }
                        shots[i*5+SHOTX]+=spd*sineTable[(4+shots[i*5+SHOTPHASE])%16]/256;
                        shots[i*5+SHOTY]+=spd*sineTable[(8+shots[i*5+SHOTPHASE])%16]/256;
                        int drawX=shots[i*5+SHOTX]-scrollX;
                        // A shot is freed once its drawn position leaves -10 to 249 on either
                        // axis.
                        if(drawX<-10 || drawX>=250 ||  shots[i*5+SHOTY]<-10 || shots[i*5+SHOTY]>=250) {
                            shots[i*5+ACTIVE]=0;
                            shotCount--;
                        }
                    }
                }

                int chance=3;
                if(weapon%10==3) {
                    chance=3;
                }
                if(frameCounter%chance==0) {
                    int max=4;
                    if(weapon%10==1) {
                        max=6;
                    } else if(weapon%10==2) {
                        max=1;
                    } else if(weapon%10==3) {
                        max=3;
                    }
                    int curCount=shotCount;
                    if(weapon%10==4) {
                        curCount=shotCount/5;
                    }
                    if(curCount<max && playerState<5 && bossDown==false) {
                        int weaponType=weapon%10;
                        int pX=playerX;
                        int pY=playerY-22;
                        // fireLocked is false only on frames when the player walks; the muzzle is
                        // then offset left, right or diagonally up by aimDir. Standing still fires
                        // upward from 48 units above the feet, or from 16 above while jumping.
                        if(fireLocked==false) {
                            if(playerState==0) {
                                if(aimDir==4) {
                                    pX=playerX-17;
                                    pY=playerY-22;
                                } else if(aimDir==0) {
                                    pX=playerX+17;
                                    pY=playerY-22;
                                } else if(aimDir==1) {
                                    pX=playerX+18;
                                    pY=playerY-38;
                                } else if(aimDir==3) {
                                    pX=playerX-18;
                                    pY=playerY-38;
                                }
                            } else if(playerState==3) {
                                pY=playerY-16;
                            }

                        } else {
                            pY=playerY-48;
                            if(playerState==3) {
                                pY=playerY-16;
                            }
                        }
                        if(weaponType==0 || weaponType==1) {
                            spawnShot(pX,pY,aimDir*2,weapon);
                        } else if(weaponType==4) {//spread
                            // Spread directions fan around aimDir*2 by one and two steps, wrapped
                            // into 0 to 15: aimDir 0 gives 0, 1, 15, 2 and 14.
                            spawnShot(pX,pY,aimDir*2,weapon);
                            if(shotCount<14) {
                                spawnShot(pX,pY,(aimDir*2+1)%16,weapon);
                                spawnShot(pX,pY,(aimDir*2+15)%16,weapon);
                            }
                            if(shotCount<14) {
                                spawnShot(pX,pY,(aimDir*2+2)%16,weapon);
                                spawnShot(pX,pY,(aimDir*2+14)%16,weapon);
                            }
                        } else if(weaponType==2) {
                            // Kind 2 fires three shots in one line along the firing direction: 8
                            // units ahead of the muzzle, at it, and 8 units behind it.
                            spawnShot(pX+8*sineTable[(4+aimDir*2)%16]/256,
                                       pY+8*sineTable[(8+aimDir*2)%16]/256,
                                       aimDir*2,weapon);
                            spawnShot(pX,pY,aimDir*2,weapon);
                            spawnShot(pX-8*sineTable[(4+aimDir*2)%16]/256,
                                       pY-8*sineTable[(8+aimDir*2)%16]/256,
                                       aimDir*2,weapon);
                        } else if(weaponType==3) {
                            spawnShot(pX,pY,aimDir*2,weapon);
                        }
                    }
                }
            }
        }
        /**
         * Fills the first free shot slot. Does nothing when all 15 are in use. Values are cut to
         * short.
         */
        void spawnShot(int x,int y,int phase,int type) {
            if(shotCount<15) {
                for(int i=0; i<15; i++) {
                    if(shots[i*5+ACTIVE]==0) {
                        shots[i*5+ACTIVE]=1;
                        shots[i*5+SHOTX]=(short)x;
                        shots[i*5+SHOTY]=(short)y;
                        shots[i*5+SHOTPHASE]=(short)phase;

                        shots[i*5+SHOTTYPE]=(short)type;
                        shotCount++;
                        return;
                    }
                }
            }
        }
        /**
         * Spawns the current level's records from stageEvents at eight times their stored x and y,
         * and moves eventIndex past them and past any earlier levels. The walk stops at the first
         * record of a later level, so records must be sorted by level. Play calls it on stage 0 of
         * each level.
         */
        void processEvents() {
            while(eventIndex < (stageEvents.length / 4) && stageEvents[(eventIndex*4)] <= level) {
                if(stageEvents[(eventIndex*4)]==level) {
                    addBullet(stageEvents[(eventIndex*4)+3],stageEvents[(eventIndex*4)+1]*8,stageEvents[(eventIndex*4)+2]*8,0,0,0);
                }
                ++eventIndex;
            }
        }
        /**
         * Number of active shot slots; spawnShot and removeShot keep it equal to the slots marked
         * active.
         */
        int shotCount;
        /**
         * True on frames when the player does not walk; set in paint and read by updateShots to
         * choose the upward muzzle.
         */
        boolean fireLocked=false;
        /**
         * x and y pairs of up to four marks, drawn every play frame; reset at stage 2 and when
         * play starts.
         */
        int[] explosions=new int[8];
        int explosionCount=0;
        /**
         * Set when a level's waves finish in updateCutscene; ids 21 and 23 fire only after it is
         * set.
         */
        boolean bossSpawned=false;
        /**
         * Clears the board at stage 2 and when the boss falls. Markers, explosions, pickups and id
         * 22 stay, id 8 is reset, several enemy ids become an explosion or hit marker, and
         * everything else is removed. The count is taken before the walk and replacements are
         * appended at the tail, so the walk visits exactly the records that existed when it began.
         * It also resets bossShotCount.
         */
        void clearBullets() {
            int cur=listHead;
            int count=bulletCount;
            bossShotCount=0;
            for(int i=0; i<count; i++) {
                int drawY=bullets[cur*8+Y];
                int orgDrawX=bullets[cur*8+X];
                if(bullets[cur*8+ID]==12 || bullets[cur*8+ID]==13 || bullets[cur*8+ID]==14 || bullets[cur*8+ID]==11) {
                } else if(bullets[cur*8+ID]==8) {
                    bullets[cur*8+ANGLE]=2;
                    bullets[cur*8+SUBTYPE]=0;
                } else if(bullets[cur*8+ID]==5) {
                    // The replacement is added before the record is removed, so it cannot take the
                    // slot still being walked.
                    addBullet(14,orgDrawX+16,drawY+16,0,0,0);
                    removeBullet(cur);
                } else if(bullets[cur*8+ID]==9) {
                    addBullet(14,orgDrawX+8,drawY+4,0,0,0);
                    removeBullet(cur);
                } else if(bullets[cur*8+ID]==20) {
                    addBullet(14,orgDrawX,drawY,0,0,0);
                    removeBullet(cur);
                } else if(bullets[cur*8+ID]==30) {
                    addBullet(14,orgDrawX,drawY,0,0,0);
                    removeBullet(cur);
                } else if(bullets[cur*8+ID]==22) {
                } else if(bullets[cur*8+ID]==17 || bullets[cur*8+ID]==18) {
                    addBullet(13,orgDrawX,drawY,0,0,0);
                    removeBullet(cur);
                } else {
                    removeBullet(cur);
                }
                // A removed record has NEXT -1, so the walk continues from the links saved by
                // removeBullet.
                cur=bullets[8*cur+NEXT];
                if(cur==-1) {
                    cur=removedNext;
                }
            }
        }
        /**
         * Removes every pickup, id 11, with the same walk as clearBullets; play calls it as the
         * player leaves stage 9.
         */
        void removePickups() {
            int cur=listHead;
            int count=bulletCount;
            bossShotCount=0;
            for(int i=0; i<count; i++) {
                if(bullets[cur*8+ID]==11) {
                    removeBullet(cur);
                }
                cur=bullets[8*cur+NEXT];
                if(cur==-1) {
                    cur=removedNext;
                }
            }
        }
        /**
         * Draws and then updates each record once per frame; level 5 uses it before the player is
         * drawn. Records added during the walk come after the counted ones, so they wait for the
         * next frame.
         */
        void updateBullets() {
            int cur=listHead;
            int count=bulletCount;
            for(int i=0; i<count; i++) {
                drawBullet(cur);
                updateBullet(cur);
                cur=bullets[8*cur+NEXT];
                if(cur==-1) {
                    cur=removedNext;
                }
            }
        }
        /**
         * First half of the split used below level 5: draws every record except enemy shots, id
         * 15, without updating them, before the player sprite is drawn.
         */
        void drawBulletsBehindPlayer() {
            int cur=listHead;
            int count=bulletCount;
            for(int i=0; i<count; i++) {
                if(!(bullets[cur*8+ID]==15)) {
                    drawBullet(cur);
                }
                cur=bullets[8*cur+NEXT];
                if(cur==-1) {
                    cur=removedNext;
                }
            }
        }
        /**
         * Second half: draws enemy shots over the player and updates every record. Below level 5,
         * each record is therefore still drawn once and updated once per frame.
         */
        void drawEnemyBullets() {
            int cur=listHead;
            int count=bulletCount;
            for(int i=0; i<count; i++) {
                if((bullets[cur*8+ID]==15)) {
                    drawBullet(cur);
                }
                updateBullet(cur);
                cur=bullets[8*cur+NEXT];
                if(cur==-1) {
                    cur=removedNext;
                }
            }
        }
        /**
         * Tests the landing point of each arcing shot against the rectangle x, y, w, h in game
         * units. Only shots that have just reached their last frame count, so a shot can hit only
         * where it lands. Every shot inside is freed, with a marker left when die is true. Returns
         * hits minus one: -1 for none and 0 for one, which is why callers test for >=0.
         */
        int hitShotsAt(int x,int y,int w,int h,boolean die) {
            int hitted=-1;
            for(int i=0; i<15; i++) {
                if(shots[i*5+ACTIVE]==1) {
                    int jumpSize=8;
                    if(shots[i*5+SHOTTYPE]%10==3) {
                        jumpSize+=2;
                    }
                    if(shots[i*5+SHOTTYPE]>=10) {
                        jumpSize-=2;
                    }
                    if(shots[i*5+SHOTPHASE]%100==jumpSize) {
                        // Must repeat the end-point formulas of updateShots, or hits would be
                        // checked where no shot is drawn.
                        int ex=shots[i*5+SHOTX]+(75-5*shots[i*5+SHOTX]/8)*shots[i*5+SHOTPHASE]/jumpSize;
                        int ey=shots[i*5+SHOTY]-40*(shots[i*5+SHOTPHASE]%100)/jumpSize;
                        if(shots[i*5+SHOTTYPE]%10==3) {
                            ex=shots[i*5+SHOTX]+16*sineTable[(4+(24-frameCounter+i)*4)%16]/256+
                                    (75-(5*(shots[i*5+SHOTX]+16*sineTable[(4+(24-frameCounter+i)*4)%16]/256)/8))*shots[i*5+SHOTPHASE]/jumpSize;
                            ey=shots[i*5+SHOTY]+8*sineTable[(8+(24-frameCounter+i)*4)%16]/256-40*shots[i*5+SHOTPHASE]/jumpSize;
                        } else if(shots[i*5+SHOTTYPE]%10==4) {
                            ex=shots[i*5+SHOTX]+(75+6*((shots[i*5+SHOTPHASE]/100)-2)-5*shots[i*5+SHOTX]/8)*(shots[i*5+SHOTPHASE]%100)/jumpSize;
                        }
                        if(ex>=x && ex<=x+w && ey>=y && ey<=y+h) {
                            if(die) {
                                addBullet(12,ex,ey,0,0,0);
                            }
                            removeShot(i);
                            hitted++;
                        }
                    }
                }
            }
            return hitted;
        }
        /**
         * Like hitShotsAt, but only for shots that started at y 156 or lower on screen, and it
         * checks every frame of the arc. It also ignores the upgraded jump length and always
         * leaves a marker.
         */
        int hitShotsBelow(int x,int y,int w,int h,boolean die) {
            int hitted=-1;
            for(int i=0; i<15; i++) {
                if(shots[i*5+ACTIVE]==1) {
                    if(shots[i*5+SHOTY]>=156) {
                        int jumpSize=8;
                        if(shots[i*5+SHOTTYPE]%10==3) {
                            jumpSize+=2;
                        }
                        int ey=shots[i*5+SHOTY]-40*(shots[i*5+SHOTPHASE]%100)/jumpSize;
                        int ex=shots[i*5+SHOTX]+(75-5*shots[i*5+SHOTX]/8)*shots[i*5+SHOTPHASE]/jumpSize;
                        if(shots[i*5+SHOTTYPE]%10==3) {
                            ex=shots[i*5+SHOTX]+16*sineTable[(4+(24-frameCounter+i)*4)%16]/256+
                                    (75-(5*(shots[i*5+SHOTX]+16*sineTable[(4+(24-frameCounter+i)*4)%16]/256)/8))*shots[i*5+SHOTPHASE]/jumpSize;
                            ey=shots[i*5+SHOTY]+8*sineTable[(8+(24-frameCounter+i)*4)%16]/256-40*shots[i*5+SHOTPHASE]/jumpSize;
                        } else if(shots[i*5+SHOTTYPE]%10==4) {
                            ex=shots[i*5+SHOTX]+(75+6*((shots[i*5+SHOTPHASE]/100)-2)-5*shots[i*5+SHOTX]/8)*(shots[i*5+SHOTPHASE]%100)/jumpSize;
                        }
                        // Returns hits minus one, as hitShotsAt does.
                        if(ex>=x && ex<=x+w && ey>=y && ey<=y+h) {
                            addBullet(12,ex,ey,0,0,0);
                            removeShot(i);
                            hitted++;
                        }
                    }
                }
            }
            return hitted;
        }
        /**
         * Tests the current position of each straight-flying level-5 shot against a rectangle in
         * map units, freeing each shot inside and leaving a marker when die is true. Kind 3 shots
         * are tested at their circling position, against a rectangle grown by 1 on each side.
         * Returns hits minus one, so -1 means none.
         */
        int hitShotsWithin(int x,int y,int w,int h,boolean die) {
            int hitted=-1;
            for(int i=0; i<15; i++) {
                if(shots[i*5+ACTIVE]==1) {
                    int ex=shots[i*5+SHOTX];
                    int ey=shots[i*5+SHOTY];
                    if(shots[i*5+SHOTTYPE]%10==3) {
                        ex+=16*sineTable[(4+(24-frameCounter+i)*4)%16]/256;
                        ey+=16*sineTable[(8+(24-frameCounter+i)*4)%16]/256;
                        x-=1;
                        y-=1;
                        w+=2;
                        h+=2;
                    }
                    if(ex>=x && ex<=x+w && ey>=y && ey<=y+h) {
                        if(die) {
                            addBullet(12,ex,ey,0,0,0);
                        }
                        removeShot(i);
                        hitted++;
                    }
                }
            }
            return hitted;
        }
        /**
         * Frees a shot slot and keeps shotCount in step; the slot must be active, or the count
         * would drop below the real number.
         */
        void removeShot(int index) {
            shots[index*5+ACTIVE]=0;
            --shotCount;
        }
        /**
         * Overlap test that leaves the player unharmed; pickups use it.
         */
        boolean hitsPlayer(int x,int y,int w,int h) {
            return hitsPlayerRect(x,y,w,h,false);
        }
        /**
         * Builds the player's box, 16 wide around playerX and 16 tall at a height that depends on
         * the state, and tests it against x, y, w, h; with die true, a hit switches the player to
         * state 6. It returns false for states 5 and up other than 8, during the grace period when
         * die is true, once the boss is down, and for state 1 when die is true, because that state
         * then gets no height.
         */
        boolean hitsPlayerRect(int x,int y,int w,int h,boolean die) {
            int pw=16;
            int ph=0;
            int px=playerX-8;
            int py=playerY;
            // A standing player at x 120, y 190 gets a box from x 112 to 128 and y 162 to 178.
            if(playerState==0 || playerState==8) {
                ph=16;
                py=playerY-28;
            } else if(playerState==3) {
                ph=16;
                py=playerY-20;
            } else if(playerState==1 && !die) {
                ph=16;
                py=playerY-28;
            }
            if((playerState>=5 && playerState!=8) || ph<=0 || (shootReady!=30 && die) || bossDown) {
                return false;
            }
            boolean intersect;
            // rectOverlap tests the edges of its second rectangle against the first, so the wider
            // box is passed first; a narrow shot inside the player's box is then caught by its own
            // edges.
            if(w>=pw) {
                intersect=rectOverlap(x,y,w,h,px,py,pw,ph);
            } else {
                intersect=rectOverlap(px,py,pw,ph,x,y,w,h);
            }

            if(intersect && die) {
                playerState=6;
                stateFrames=1;
            }
            return intersect;
        }
        /**
         * True when a left or right edge of the second rectangle lies within the first's x span,
         * inclusive, and either a top or bottom edge lies within its y span or the second spans
         * the first from top to bottom. Example: (0,0,16,16) and (4,4,2,2) overlap because x 4 and
         * y 4 both fall inside. A second rectangle wider than the first on both sides gives false.
         */
        boolean rectOverlap(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2) {
            if((x2>=x1 && x2<=x1+w1) || (x2+w2>=x1 && x2+w2 <=x1+w1)) {
                if((y2>=y1 && y2<=y1+h1) || (y2+h2>=y1 && y2+h2 <=y1+h1)) {
                    return true;
                }
            } 
            // Covers a second rectangle taller than the first on both sides, whose top and bottom
            // edges miss the first test.
            if((x2>=x1 && x2<=x1+w1) || (x2+w2>=x1 && x2+w2 <=x1+w1)) {
                if((y2<=y1) && (y2+h2>=y1+h1)) {
                    return true;
                }
            } 
            return false;
        }
        /**
         * Angles for 0 to 7 steps of dx and dy, at index dx+dy*8, in 64ths of a turn measured from
         * the +y axis. dx 0 gives 0, dy 0 with dx above 0 gives 16, and equal dx and dy give 8.
         * computeAngle mirrors these values into the other three quarters.
         */
        int[] angleTable=new int[]{0,16,16,16,16,16,16,16,0,8,11,12,13,13,14,14,0,4,8,10,11,12,12,13,0,3,5,8,9,10,11,11,0,2,4,6,8,9,10,10,0,2,3,5,6,8,8,9,0,1,3,4,5,7,8,8,0,1,2,4,5,6,7,8};

        /**
         * Angle from a point to the player's body, 24 units above the feet.
         */
        int aimAngle(int bulletX,int bulletY) {
            return computeAngle(bulletX,bulletY,playerX,playerY-24);
        }
        /**
         * Angle from (x0, y0) to (x1, y1) in 64ths of a turn: 0 points down (+y), 16 right, 32 up
         * and 48 left. Both offsets are halved together until they fit the table's 0 to 7 range,
         * then the table value is mirrored by sign. Example: dx 40, dy -20 halves to 10, -5, then
         * to 5, -2, since division truncates toward zero. That gives 32 - angleTable[21] = 32 - 12
         * = 20, a little above right.
         */
        int computeAngle(int x0,int y0,int x1,int y1) {
            int dx=x1-x0;
            int dy=y1-y0;
            while(dy >= 8 || dy <= -8) {
                dx/=2;
                dy/=2;
            }
            if(0<=dx) {
                while(8<=dx) {
                    dx/=2;
                    dy/=2;
                }
                if(0<=dy) {
                    return angleTable[dx+dy*8];
                } else {
                    return 32-angleTable[dx-dy*8];
                }
            } else {
                while(-8>=dx) {
                    dx/=2;
                    dy/=2;
                }
                if(0<=dy) {
                    return 64-angleTable[-dx+dy*8];
                } else {
                    return 32+angleTable[-dx-dy*8];
                }
            }
        }
        /**
         * Advances one record by its id, using drawX for screen-relative tests and orgDrawX, the
         * stored map x, for spawns and shot tests. Slot meanings differ per id, as the cases
         * describe. Cases that free the record mostly break at once; where they go on, a second
         * removeBullet has no effect.
         */
        void updateBullet(int index) {
            int drawX=bullets[index*8+X]-scrollX;
            int drawY=bullets[index*8+Y];
            int orgDrawX=bullets[index*8+X];
            switch(bullets[index*8+ID]) {
            // Pickup: ANGLE holds its start x, PHASE the kind it grants and SUBTYPE a step count.
            // For 21 steps x moves away from the middle by (2a-240)/24 per step from start a,
            // while y rises 8 for six steps and falls 8 for fifteen, ending 72 lower. A start at x
            // 164, y 112 ends at x 241, y 184.
            case 11: {
                int jumpSize=24;
                if(bullets[index*8+SUBTYPE]<21) {
                    bullets[index*8+X]=bullets[index*8+ANGLE]+
                            (bullets[index*8+ANGLE]*2*bullets[index*8+SUBTYPE]/jumpSize)-240*bullets[index*8+SUBTYPE]/jumpSize;
                    if(bullets[index*8+SUBTYPE]<6) {
                        bullets[index*8+Y]-=8;
                    } else {
                        bullets[index*8+Y]+=8;
                    }
                    bullets[index*8+SUBTYPE]++;
                }
                // It can be taken once past step 17. PHASE 0 sets kind 1 and PHASE 3 sets kind 3,
                // both keeping the upgrade digit; PHASE 1 adds the upgrade and keeps the kind, so
                // weapon 4 with PHASE 1 becomes 14.
                if(bullets[index*8+SUBTYPE]>17 && hitsPlayer(drawX-12,drawY-8,24,16)) {
                    if(bullets[index*8+PHASE]==0) {
                        weapon=(weapon/10)*10+1;
                    } else if(bullets[index*8+PHASE]==1) {
                        weapon=(weapon%10)+10;
                    } else if(bullets[index*8+PHASE]==3) {
                        weapon=(weapon/10)*10+3;
                    }
                    removeBullet(index);
                }
                break;
            }
            // Markers and explosions count ANGLE up and free themselves after 1, 6 or 4 updates,
            // for ids 12, 13 and 14.
            case 12:
                ++bullets[index*8+ANGLE];
                if(bullets[index*8+ANGLE]==1) {
                    removeBullet(index);
                }
                break;
            case 13:
                ++bullets[index*8+ANGLE];
                if(bullets[index*8+ANGLE]==6) {
                    removeBullet(index);
                }
                break;
            case 14:
                ++bullets[index*8+ANGLE];
                if(bullets[index*8+ANGLE]==4) {
                    removeBullet(index);
                }
                break;
            // Enemy shot: moves 6 units per update in sineTable direction ANGLE, and is freed once
            // its position before the move leaves x 32 to 208 or y 50 to 190.
            case 15:
                bullets[index*8+X]+=6*sineTable[(4+bullets[index*8+ANGLE])%16]/256;
                bullets[index*8+Y]+=6*sineTable[(8+bullets[index*8+ANGLE])%16]/256;
                if(drawX<32 || drawX>208 || drawY<50 || drawY>190) {
                    removeBullet(index);
                }
                bullets[index*8+PHASE]++;
                // It can only hurt the player after 15 updates or once it is at y 160 or lower,
                // and it is freed on a hit.
                if((bullets[index*8+PHASE]>=15 || drawY>=160) && hitsPlayerRect(drawX-1,drawY-1,2,2,true)) {
                    removeBullet(index);
                }
                break;
            case 17:
            // Foot enemies. ANGLE selects the behaviour, PHASE the side or lane (0 moves right, 1
            // left) and SUBTYPE counts steps; fight marks a step that fires an aimed shot. Id 18
            // always takes the pop-up branch, whatever its ANGLE, and there ANGLE only picks the
            // pickup it drops.
            case 18: {
                boolean fight=false;
                if(bullets[index*8+ANGLE]!=1 && bullets[index*8+ID]!=18) {
                    if(bullets[index*8+ANGLE]!=0 && bullets[index*8+ANGLE]!=4) {
                        // Behaviour 2: walks 4 per step until step 14, which fires, then pauses
                        // until step 18. It walks four more steps, right for PHASE 0 and 1 and
                        // left for 2 and 3, fires at step 22 and pauses again. From step 26 it
                        // walks out until x passes 164 or drops below 76. Worth 100.
                        if(bullets[index*8+ANGLE]==2) {
                            if(bullets[index*8+SUBTYPE]<14) {
                                bullets[index*8+X]+=4;
                            } else if(bullets[index*8+SUBTYPE]==14) {
                                fight=true;
                            } else if(bullets[index*8+SUBTYPE]>=18) {
                                if(bullets[index*8+SUBTYPE]<22) {
                                    if(bullets[index*8+PHASE]<2) {
                                        bullets[index*8+X]+=4;
                                    } else {
                                        bullets[index*8+X]-=4;
                                    }
                                } else if(bullets[index*8+SUBTYPE]==22) {
                                    fight=true;
                                } else if(bullets[index*8+SUBTYPE]>=26) {
                                    if(bullets[index*8+PHASE]<2) {
                                        bullets[index*8+X]+=4;
                                        if(bullets[index*8+X]>164) {
                                            removeBullet(index);
                                            break;
                                        }
                                    } else {
                                        bullets[index*8+X]-=4;
                                        if(bullets[index*8+X]<76) {
                                            removeBullet(index);
                                            break;
                                        }
                                    }
                                }
                            }
                            bullets[index*8+SUBTYPE]++;
                            if(hitShotsAt(bullets[index*8+X]-6,bullets[index*8+Y]-12,12,24,true)>=0) {
                                score+=100;
                                addBullet(13,orgDrawX,drawY,0,0,0);
                                removeBullet(index);
                                break;
                            }
                        } else if(bullets[index*8+ANGLE]==3) {
                            if(bullets[index*8+SUBTYPE]<6) {
                                bullets[index*8+X]+=4;
                                bullets[index*8+SUBTYPE]++;
                            } else {
                                if(bullets[index*8+SUBTYPE]==6) {
                                    if(playerX>11*bullets[index*8+X]/4-210) {
                                        bullets[index*8+X]+=4;
                                    } else {
                                        bullets[index*8+X]-=4;
                                    }
                                } else if(bullets[index*8+SUBTYPE]==8
                                        && 11*bullets[index*8+X]/4-210>playerX-24
                                        && 11*bullets[index*8+X]/4-210<playerX+24
                                        && bossShotCount<2
                                        && (playerState<6 || playerState==8) && shootReady==30) {
                                    addBullet(31,drawX,112,drawX,112,0);
                                    ++bossShotCount;
                                }
                                // 6+(s-6+1)%4 loops through 6, 7, 8, 9 and back to 6.
                                bullets[index*8+SUBTYPE]=6+(bullets[index*8+SUBTYPE]-6+1)%4;
                            }
                            if(hitShotsAt(bullets[index*8+X]-6,bullets[index*8+Y]-12,12,24,true)>=0) {
                                score+=500;
                                addBullet(13,orgDrawX,drawY,0,0,0);
                                removeBullet(index);
                                cutsceneActive=true;
                                break;
                            }
                        }
                    } else {
                        // Behaviours 0 and 4: walk in PHASE's direction until past 164 or below
                        // 76, stepping SUBTYPE through 0 to 7. At each wrap to 0, behaviour 0
                        // fires an aimed shot, and behaviour 4 lobs a grenade if fewer than two
                        // are in the air and the player can be hit.
                        if(bullets[index*8+PHASE]==0) {
                            bullets[index*8+X]+=4;
                            if(bullets[index*8+X]>164) {
                                removeBullet(index);
                                break;
                            }
                        } else if(bullets[index*8+PHASE]==1) {
                            bullets[index*8+X]-=4;
                            if(bullets[index*8+X]<76) {
                                removeBullet(index);
                                break;
                            }
                        }
                        bullets[index*8+SUBTYPE]=(bullets[index*8+SUBTYPE]+1)%8;

                        if(bullets[index*8+SUBTYPE]==0) {
                            if(bullets[index*8+ANGLE]==0) {
                                fight=true;
                            } else if(bullets[index*8+ANGLE]==4 && bossShotCount < 2 && (playerState<6 || playerState==8) && shootReady==30) {
                                addBullet(31,drawX,112,drawX,112,0);
                                ++bossShotCount;
                            }
                        }
                        if(hitShotsAt(bullets[index*8+X]-6,bullets[index*8+Y]-12,12,24,true)>=0) {
                            score+=100;
                            addBullet(13,orgDrawX,drawY,0,0,0);
                            removeBullet(index);
                            break;
                        }
                    }
                } else {
                    // Pop-up branch, an 8-step cycle. Steps 0 to 4 show it at y 100 (92 for steps
                    // 1 to 3) with a wide 24 by 12 target, and it moves only during these steps.
                    // Steps 5 to 7 show it at y 108 with a tall target. Worth 100, or 200 for id
                    // 18, which also drops a pickup, id 11, at y 112.
                    bullets[index*8+SUBTYPE]=(bullets[index*8+SUBTYPE]+1)%8;
                    if(bullets[index*8+SUBTYPE]<5) {
                        bullets[index*8+Y]=100;
                        if(bullets[index*8+SUBTYPE]>0 && bullets[index*8+SUBTYPE]<4) {
                            bullets[index*8+Y]=92;
                        }
                        if(hitShotsAt(bullets[index*8+X]-12,bullets[index*8+Y]-6,24,12,true)>=0) {
                            score+=100;
                            if(bullets[index*8+ID]==18) {
                                score+=100;
                                addBullet(11,orgDrawX,112,orgDrawX,bullets[index*8+ANGLE],0);
                            }
                            addBullet(13,orgDrawX,drawY,0,0,0);
                            removeBullet(index);
                            break;
                        }
                    } else {
                        bullets[index*8+Y]=108;
                        if(hitShotsAt(bullets[index*8+X]-6,bullets[index*8+Y]-12,12,24,true)>=0) {
                            score+=100;
                            if(bullets[index*8+ID]==18) {
                                score+=100;
                                addBullet(11,orgDrawX,112,orgDrawX,bullets[index*8+ANGLE],0);
                            }
                            addBullet(13,orgDrawX,drawY,0,0,0);
                            removeBullet(index);
                            break;
                        }
                    }
                    // Id 17 fires at step 5 of the cycle.
                    if(bullets[index*8+SUBTYPE]==5 && bullets[index*8+ID]==17) {
                        fight=true;
                    }
                    if(bullets[index*8+PHASE]==0) {
                        if(bullets[index*8+SUBTYPE]<5) {
                            bullets[index*8+X]+=4;
                        }
                        if(bullets[index*8+X]>164) {
                            removeBullet(index);
                            break;
                        }
                    } else if(bullets[index*8+PHASE]==1) {
                        if(bullets[index*8+SUBTYPE]<5) {
                            bullets[index*8+X]-=4;
                        }
                        if(bullets[index*8+X]<76) {
                            removeBullet(index);
                            break;
                        }
                    }
                }
                // The aimed shot needs the player hittable or in state 8, and the grace period
                // over. (angle+48)%64/4 turns computeAngle's 64ths into a sineTable direction, so
                // 20 becomes 1, and 32, straight up, becomes 4.
                if(fight && (playerState<6 || playerState==8) && shootReady==30) {
                    int angle=(aimAngle(drawX,drawY)+48)%64/4;
                    addBullet(15,bullets[index*8+X],bullets[index*8+Y],angle,0,0);
                }
                break;
            }
            // Waits 20 updates, then fires at the player every 30. Each update with any shot
            // landing on its 12 by 12 box counts as one hit; the eighth leaves an explosion mark
            // and a marker and gives 500.
            case 20:
                if(bullets[index*8+ANGLE]<20) {
                    bullets[index*8+ANGLE]++;
                    break;
                }
                bullets[index*8+PHASE]=(bullets[index*8+PHASE]+1)%30;
                if(bullets[index*8+PHASE]==29 && (playerState<6 || playerState==8) && shootReady==30) {
                    addBullet(15,drawX,drawY,(aimAngle(drawX,drawY)+48)%64/4,0,0);
                }
                if(hitShotsAt(orgDrawX-6,drawY-6,12,12,true)>=0) {
                    bullets[index*8+SUBTYPE]++;
                    if(bullets[index*8+SUBTYPE]>=8) {
                        explosions[explosionCount*2]=drawX;
                        explosions[explosionCount*2+1]=drawY;
                        explosionCount++;
                        addBullet(14,orgDrawX,drawY,0,0,0);
                        removeBullet(index);
                        score+=500;
                    }
                }
                break;
            // Waits 50 updates, then fires every 20 once bossSpawned is set. The eighth hit gives
            // 300 and lowers enemiesLeft; reaching 0 advances stage, which at stage 1 starts the
            // board clear of stage 2.
            case 21:
            case 23:
                if(bullets[index*8+ANGLE]<50) {
                    bullets[index*8+ANGLE]++;
                    break;
                }
                bullets[index*8+PHASE]=(bullets[index*8+PHASE]+1)%20;
                if(bullets[index*8+PHASE]==0 && bossSpawned && (playerState<6 || playerState==8) && shootReady==30) {
                    addBullet(15,drawX,drawY,(aimAngle(drawX,drawY)+48)%64/4,0,0);
                }
                if(hitShotsAt(orgDrawX-6,drawY-6,12,12,true)>=0) {
                    bullets[index*8+SUBTYPE]++;
                    if(bullets[index*8+SUBTYPE]>=8) {
                        explosions[explosionCount*2]=drawX;
                        explosions[explosionCount*2+1]=drawY;
                        explosionCount++;
                        addBullet(14,orgDrawX,drawY,0,0,0);
                        enemiesLeft--;
                        if(enemiesLeft==0) {
                            stage++;
                        }
                        score+=300;
                        removeBullet(index);
                    }
                }
                break;
            // Spawner: removed from stage 5 on. In stage 1 it emits seven rollers, id 30, across x
            // 90 to 150 every 60 updates. PHASE rotates three patterns of starting counts: all 0,
            // the middle held back most (down to -12), or the outer ones held back most. A roller
            // with a negative count is not drawn until it climbs to 0.
            case 22:
                if(stage>=5) {
                    removeBullet(index);
                    break;
                }
                if(stage==1) {
                    bullets[index*8+ANGLE]++;
                    if(bullets[index*8+ANGLE]==60) {
                        if(bullets[index*8+PHASE]==0) {
                            addBullet(30,90,120,0,90,120);
                            addBullet(30,100,120,0,100,120);
                            addBullet(30,110,120,0,110,120);
                            addBullet(30,120,120,0,120,120);
                            addBullet(30,130,120,0,130,120);
                            addBullet(30,140,120,0,140,120);
                            addBullet(30,150,120,0,150,120);
                        } else if(bullets[index*8+PHASE]==1) {
                            addBullet(30,90,120,0,90,120);
                            addBullet(30,100,120,-4,100,120);
                            addBullet(30,110,120,-8,110,120);
                            addBullet(30,120,120,-12,120,120);
                            addBullet(30,130,120,-8,130,120);
                            addBullet(30,140,120,-4,140,120);
                            addBullet(30,150,120,0,150,120);
                        } else if(bullets[index*8+PHASE]==2) {
                            addBullet(30,90,120,-12,90,120);
                            addBullet(30,100,120,-8,100,120);
                            addBullet(30,110,120,-4,110,120);
                            addBullet(30,120,120,0,120,120);
                            addBullet(30,130,120,-4,130,120);
                            addBullet(30,140,120,-8,140,120);
                            addBullet(30,150,120,-12,150,120);
                        }
                        bullets[index*8+PHASE]=(bullets[index*8+PHASE]+1)%3;
                        bullets[index*8+ANGLE]=0;
                    }
                }
                break;
            // Level-5 target: for its first 50 updates it soaks up shots without taking damage.
            // After that, ten hit updates destroy it for 1000, and when enemiesLeft reaches 0 the
            // final enemy, id 26, appears at (80, 72).
            case 24:
                if(bullets[index*8+ANGLE]<50) {
                    hitShotsWithin(orgDrawX-12,drawY-12,24,24,true);
                    bullets[index*8+ANGLE]++;
                    break;
                }
                if(hitShotsWithin(orgDrawX-12,drawY-12,24,24,true)>=0) {
                    bullets[index*8+SUBTYPE]++;
                    if(bullets[index*8+SUBTYPE]>=10) {
                        addBullet(14,orgDrawX,drawY,0,0,0);
                        enemiesLeft--;
                        score+=1000;
                        if(enemiesLeft==0) {
                            addBullet(26,80,72,0,0,0);
                        }
                        removeBullet(index);
                    }
                }
                break;
            // Cycles ANGLE through 40 steps and takes damage only in steps 28 to 37.
            // hitShotsWithin is called first, so shots are used up even while that window is
            // closed. Eight hits give 2000. At step 28 it fires three shots in directions 11, 12
            // and 13: straight down, and 22.5 degrees to either side.
            case 25:
                bullets[index*8+ANGLE]=(bullets[index*8+ANGLE]+1)%40;
                if(hitShotsWithin(orgDrawX-12,drawY-12,24,24,true)>=0
                        && bullets[index*8+ANGLE]>=28
                        && bullets[index*8+ANGLE]<38) {
                    ++bullets[index*8+SUBTYPE];
                    if(bullets[index*8+SUBTYPE]>=8) {
                        score+=2000;
                        addBullet(14,orgDrawX,drawY,0,0,0);
                        removeBullet(index);
                        break;
                    }
                }
                if(bullets[index*8+ANGLE]==28 && playerState<6 && shootReady==30) {
                    addBullet(28,orgDrawX-10,drawY+5,11,0,0);
                    addBullet(28,orgDrawX,drawY+5,12,0,0);
                    addBullet(28,orgDrawX+10,drawY+5,13,0,0);
                }
                break;
            // Final enemy: PHASE rises to 50 while it enters. ANGLE's last two digits time an
            // aimed shot, id 29, fired when they reach 30, and it paces between x 72 and 168. Hits
            // count only while PHASE is 50, and each hit lowers PHASE by 8, so the next 8 updates
            // ignore shots. The sixteenth hit sets bossDown and gives 2000.
            case 26:
                if(bullets[index*8+PHASE]<50) {
                    bullets[index*8+PHASE]++;
                }
                bullets[index*8+ANGLE]++;
                // Resets the two-digit timer to 0 while keeping the direction in the hundreds: 130
                // becomes 100.
                if(bullets[index*8+ANGLE]%100==30) {
                    if(playerState<6 && shootReady==30) {
                        addBullet(29,drawX,drawY,(aimAngle(drawX,drawY)+48)%64/4,0,0);
                    }
                    bullets[index*8+ANGLE]=bullets[index*8+ANGLE]/100*100;
                } 
                // hundreds digit of slot 3 holds the walking direction
                if(bullets[index*8+ANGLE]/100==0) {
                    bullets[index*8+X]+=4;
                    if(bullets[index*8+X]>=168) {
                        bullets[index*8+ANGLE]+=100;
                    }
                } else if(bullets[index*8+ANGLE]/100==1) {
                    bullets[index*8+X]-=4;
                    if(bullets[index*8+X]<=72) {
                        bullets[index*8+ANGLE]-=100;
                    }
                }
                if(hitShotsWithin(orgDrawX-12,drawY-12,24,24,true)>=0
                        && bullets[index*8+PHASE]==50) {
                    bullets[index*8+SUBTYPE]++;
                    bullets[index*8+PHASE]-=8;
                    if(bullets[index*8+SUBTYPE]>=16) {
                        bossDown=true;
                        deathPhase=0;
                        addBullet(14,orgDrawX,drawY,0,0,0);
                        removeBullet(index);
                        score+=2000;
                    }
                }
                break;
            // Straight shot, 8 units per update in direction ANGLE; freed when it leaves a 0 to
            // 240 square or when a 4 by 4 area around it hits the player.
            case 28:
                bullets[index*8+X]+=8*sineTable[(4+bullets[index*8+ANGLE])%16]/256;
                bullets[index*8+Y]+=8*sineTable[(8+bullets[index*8+ANGLE])%16]/256;
                if(drawX<0 || drawX > 240 || drawY<0 || drawY>240) {
                    removeBullet(index);
                }
                if(hitsPlayerRect(drawX-2,drawY-2,4,4,true)) {
                    removeBullet(index);
                }
                break;
            // Large shot from the final enemy. For its first three updates it is small, and a hit
            // on an 8 by 8 box counts. After that it uses 24 by 24 boxes, both for hitting the
            // player and for being shot. Two hits destroy it, scoring 100 only once it has grown.
            case 29:
                bullets[index*8+X]+=8*sineTable[(4+bullets[index*8+ANGLE])%16]/256;
                bullets[index*8+Y]+=8*sineTable[(8+bullets[index*8+ANGLE])%16]/256;
                if(drawX<0 || drawX > 240 || drawY<0 || drawY>240) {
                    removeBullet(index);
                }
                if(hitsPlayerRect(drawX-12,drawY-12,24,24,true)) {
                    removeBullet(index);
                }
                // A freed entry is left alone: a hit marker added below would take it at once.
                if(bullets[index*8+PREV]==-1) {
                    break;
                }
                if(bullets[index*8+PHASE]<3) {
                    if(hitShotsWithin(orgDrawX-4,drawY-4,8,8,true)>=0) {
                        bullets[index*8+SUBTYPE]++;
                        if(bullets[index*8+SUBTYPE]>=2) {
                            addBullet(14,orgDrawX,drawY,0,0,0);
                            removeBullet(index);
                        }
                    }
                    bullets[index*8+PHASE]++;
                    break;
                }
                if(hitShotsWithin(orgDrawX-12,drawY-12,24,24,true)>=0) {
                    bullets[index*8+SUBTYPE]++;
                    if(bullets[index*8+SUBTYPE]>=2) {
                        addBullet(14,orgDrawX,drawY,0,0,0);
                        removeBullet(index);
                        score+=100;
                    }
                }
                break;
            // Roller: ANGLE counts up and sets both coordinates. x follows the pickup's outward
            // arc from start x PHASE, and y = 120 + 80*ANGLE/24; from x 90 at count 12 it is at x
            // 60, y 160. Its target box grows by a third of ANGLE. It can hit the player at counts
            // 19 and 20 and is freed at 20, or by a third hit for 300.
            case 30: {
                bullets[index*8+ANGLE]++;
                int jumpSize=24;
                bullets[index*8+X]=bullets[index*8+PHASE]+
                        (bullets[index*8+PHASE]*2*bullets[index*8+ANGLE]/jumpSize)-240*bullets[index*8+ANGLE]/jumpSize;
                bullets[index*8+Y]=120+80*bullets[index*8+ANGLE]/jumpSize;
                if(hitShotsBelow(orgDrawX-(16+bullets[index*8+ANGLE]/3)/2,drawY-(8+bullets[index*8+ANGLE]/3),16+bullets[index*8+ANGLE]/3,8+bullets[index*8+ANGLE]/3,true)>=0) {
                    ++bullets[index*8+SUBTYPE];
                    if(bullets[index*8+SUBTYPE]>=3) {
                        addBullet(14,orgDrawX,drawY,0,0,0);
                        removeBullet(index);
                        score+=300;
                        break;
                    }
                }
                if(bullets[index*8+ANGLE]>18) {
                    hitsPlayerRect(drawX-8,drawY-8,16,8,true);
                }
                if(bullets[index*8+ANGLE]>=20) {
                    removeBullet(index);
                }
                break;
            }
            // Grenade: ANGLE holds the launch x and SUBTYPE the step. For 21 steps it follows the
            // pickup's arc, rising six steps and falling fifteen. On the next update it bursts: it
            // tests a 16 by 16 area against the player, leaves a marker and frees its place in
            // bossShotCount.
            case 31: {
                int jumpSize=24;
                bullets[index*8+X]=bullets[index*8+ANGLE]+
                        (bullets[index*8+ANGLE]*2*bullets[index*8+SUBTYPE]/jumpSize)-240*bullets[index*8+SUBTYPE]/jumpSize;
                if(bullets[index*8+SUBTYPE]<21) {
                    if(bullets[index*8+SUBTYPE]<6) {
                        bullets[index*8+Y]-=8;
                    } else {
                        bullets[index*8+Y]+=8;
                    }
                    bullets[index*8+SUBTYPE]++;
                    break;
                }
                hitsPlayerRect(drawX-8,drawY-8,16,16,true);
                addBullet(13,orgDrawX,drawY,0,0,0);
                removeBullet(index);
                --bossShotCount;
                break;
            }
            }
        }

        /**
         * Canvas size taken in the constructor; drawSprite and the border fill use it.
         */
        int screenWidth,screenHeight;
        /**
         * Draws one record by id at half its game position, with frames chosen from its counters
         * and frameCounter; it changes no state.
         */
        void drawBullet(int index) {
            int drawX=bullets[index*8+X]-scrollX;
            int drawY=bullets[index*8+Y];
            switch(bullets[index*8+ID]) {
            case 11:
                drawSprite(25,(drawX-12)/2,(drawY-8)/2,(160+bullets[index*8+PHASE]%3*24)/2,(16+bullets[index*8+PHASE]/3*16)/2,12,8);
                break;
            case 12:
                drawSprite(25,(drawX-8)/2,(drawY-8)/2,80,0,8,8);
                break;
            case 13:
                // Explosion frames step every two updates: id 13 shows frames 0 to 2 over its six
                // updates, and id 14 frames 3 and 4 over its four.
                drawSprite(25,(drawX-16)/2,(drawY-16)/2,32*(bullets[index*8+ANGLE]/2)/2,0,16,16);
                break;
            case 14:
                drawSprite(25,(drawX-16)/2,(drawY-16)/2,32*(3+bullets[index*8+ANGLE]/2)/2,0,16,16);
                break;
            case 15:
                drawSprite(25,(drawX-8)/2,(drawY-8)/2,0,16,8,8);
                break;
            case 17:
            case 18: {
                // Default frame: a three-frame walk cycle, advancing every two game frames and
                // offset by 4 per PHASE. The branches below pick poses matching updateBullet's
                // steps.
                int frame=(frameCounter/2)%3+(4*bullets[index*8+PHASE]);
                if(bullets[index*8+ANGLE]!=1 && bullets[index*8+ID]!=18) {
                    if(bullets[index*8+ANGLE]==2) {
                        if(bullets[index*8+SUBTYPE]<14) {
                            frame=(frameCounter/2)%3;
                        } else if(bullets[index*8+SUBTYPE]<18) {
                            frame=3;
                        } else if(bullets[index*8+SUBTYPE]<22) {
                            if(bullets[index*8+PHASE]<2) {
                                frame=(frameCounter/2)%3;
                            } else {
                                frame=4+(frameCounter/2)%3;
                            }
                        } else if(bullets[index*8+SUBTYPE]<26) {
                            frame=3;
                        } else if(bullets[index*8+PHASE]<2) {
                            frame=(frameCounter/2)%3;
                        } else {
                            frame=4+(frameCounter/2)%3;
                        }
                    } else if(bullets[index*8+ANGLE]==3) {
                        if(bullets[index*8+SUBTYPE]<6) {
                            frame=(frameCounter/2)%3;
                        } else if(bullets[index*8+SUBTYPE]==6) {
                            if(playerX<=11*bullets[index*8+X]/4-210) {
                                frame=4+(frameCounter/2)%3;
                            } else {
                                frame=(frameCounter/2)%3;
                            }
                        } else {
                            frame=3;
                        }
                    }
                } else if(bullets[index*8+SUBTYPE]<5) {
                    frame=8-bullets[index*8+PHASE];
                } else {
                    frame=9;
                }
                int drawX2=drawX-12;
                int next=24*(frame%10);
                int drawW=24;
                // clip the sprite to the area between x 100 and 140
                if(drawX>140) {
                    drawX2=drawX-12;
                    next=24*(frame%10);
                    drawW=24-(drawX-140);
                } else if(drawX<100) {
                    drawX2=drawX-12+(100-drawX);
                    next=24*(frame%10)+(100-drawX);
                    drawW=24-(100-drawX);
                }
                // Id 17 uses the top row of image 24, and id 18 the row 12 pixels below.
                if(bullets[index*8+ID]==17) {
                    drawSprite(24,drawX2/2,(drawY-12)/2,next/2,0,drawW/2,12);
                } else if(bullets[index*8+ID]==18) {
                    drawSprite(24,drawX2/2,(drawY-12)/2,next/2,12,drawW/2,12);
                }
                break;
            }
            // Counts below 20 show the appearing frames; at 20 a three-frame loop plays.
            case 20:
                if(bullets[index*8+ANGLE]==20) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,(2+(frameCounter/2)%3)%5*16/2,(2+(frameCounter/2)%3)/5*16/2,8,8);
                } else if(bullets[index*8+ANGLE]<16) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,0,0,8,8);
                } else if(bullets[index*8+ANGLE]<18) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,0,8,8,8);
                } else if(bullets[index*8+ANGLE]<20) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,8,0,8,8);
                }
                break;
            case 21:
                if(bullets[index*8+ANGLE]==50) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,(7+(frameCounter/2)%3)%5*16/2,(7+(frameCounter/2)%3)/5*16/2,8,8);
                } else if(bullets[index*8+ANGLE]<46) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,0,0,8,8);
                } else if(bullets[index*8+ANGLE]<48) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,0,8,8,8);
                } else if(bullets[index*8+ANGLE]<50) {
                    drawSprite(26,(drawX-8)/2,(drawY-8)/2,8,8,8,8);
                }
                break;
            case 22:
                drawSprite(26,(drawX-32)/2,drawY/2,0,20,32,4);
                break;
            case 23:
                drawSprite(26,(drawX-12)/2,(drawY-12)/2,(frameCounter/2)%3*24/2,24,12,12);
                break;
            case 24:
                if(bullets[index*8+ANGLE]<50) {
                    drawSprite(29,(drawX-16)/2,(drawY-16)/2,(0+(frameCounter/2)%3)%3*32/2,(0+(frameCounter/2)%3)/3*32/2,16,16);
                } else {
                    drawSprite(29,(drawX-16)/2,(drawY-16)/2,(9+(frameCounter/2)%3)%3*32/2,(9+(frameCounter/2)%3)/3*32/2,16,16);
                }
                break;
            case 25:
                if(bullets[index*8+ANGLE]<26) {
                    drawSprite(29,(drawX-16)/2,(drawY-16)/2,(0+(frameCounter/2)%3)%3*32/2,(0+(frameCounter/2)%3)/3*32/2,16,16);
                } else if(bullets[index*8+ANGLE]<28) {
                    drawSprite(29,(drawX-16)/2,(drawY-16)/2,(3+(frameCounter/2)%3)%3*32/2,(3+(frameCounter/2)%3)/3*32/2,16,16);
                } else if(bullets[index*8+ANGLE]<38) {
                    drawSprite(29,(drawX-16)/2,(drawY-16)/2,(6+(frameCounter/2)%3)%3*32/2,(6+(frameCounter/2)%3)/3*32/2,16,16);
                } else if(bullets[index*8+ANGLE]<40) {
                    drawSprite(29,(drawX-16)/2,(drawY-16)/2,(3+(frameCounter/2)%3)%3*32/2,(3+(frameCounter/2)%3)/3*32/2,16,16);
                }
                break;
            // At timer step 29 a firing pose is shown; drawing comes before updating, so this is
            // the update in which it fires. Otherwise one walk cycle plays while entering, and
            // another two-frame walk once PHASE reaches 50.
            case 26:
                if(bullets[index*8+ANGLE]%100!=29) {
                    if(bullets[index*8+PHASE]<50) {
                        drawSprite(28,(drawX-12)/2,(drawY-16)/2,(frameCounter/2)%4%4*24/2,(frameCounter/2)%4/4*32/2,12,16);
                    } else {
                        drawSprite(28,(drawX-12)/2,(drawY-16)/2,((frameCounter/2)%2*2+1)%4*24/2,((frameCounter/2)%2*2+1)/4*32/2,12,16);
                    }
                } else {
                    drawSprite(28,(drawX-12)/2,(drawY-16)/2,0,16,12,16);
                }
                break;
            case 28:
                drawSprite(25,(drawX-8)/2,(drawY-8)/2,8,16,8,8);
                break;
            // Small frames for the first three updates, matching the small hit box in
            // updateBullet, then large ones.
            case 29:
                if(bullets[index*8+PHASE]<3) {
                    drawSprite(28,(drawX-8)/2,(drawY-8)/2,(64+(frameCounter/2)%4%2*8)/2,(64+(frameCounter/2)%4/2*8)/2,4,4);
                } else {
                    drawSprite(28,(drawX-16)/2,(drawY-16)/2,((frameCounter/2)%4%2*32+((frameCounter/2)%4<2?24:0))/2,((frameCounter/2)%4/2*32+32)/2,16,16);
                }
                break;
            case 30:
                if(bullets[index*8+ANGLE]>=0) {
                    drawSprite(27,(drawX-12)/2,(drawY-16)/2,(16+bullets[index*8+ANGLE]/5%4*24)/2,16,12,8);
                }
                break;
            // Grenade frames follow its step: fifteen along the arc, then two alternating ones.
            case 31:
                if(bullets[index*8+SUBTYPE]<15) {
                    drawSprite(27,(drawX-8)/2,(drawY-8)/2,bullets[index*8+SUBTYPE]%7*16/2,bullets[index*8+SUBTYPE]/7*16/2,8,8);
                } else {
                    drawSprite(27,(drawX-8)/2,(drawY-8)/2,(13+bullets[index*8+SUBTYPE]%2)%7*16/2,(13+bullets[index*8+SUBTYPE]%2)/7*16/2,8,8);
                }
                break;
            }
        }
        /**
         * Set when the full code is entered on the menu; starting a game clears it again.
         */
        boolean cheatActivated=false;
        // compared both with key codes and with game actions
        int[] cheatCode=new int[]{Canvas.UP,Canvas.UP,
                Canvas.DOWN,Canvas.DOWN,
                Canvas.LEFT,Canvas.RIGHT,
                Canvas.LEFT,Canvas.RIGHT,
                Canvas.KEY_STAR,Canvas.KEY_POUND,Canvas.KEY_STAR,Canvas.KEY_POUND};
        /**
         * Position reached so far in cheatCode.
         */
        int cheatIndex=0;
        /**
         * Counts play frames from 0 to animPeriod-1; updateCutscene acts only when it is 0, so
         * waves come every animPeriod frames.
         */
        int animTick=0;
        /**
         * Frames between waves: 36-8*difficulty, but at least 24, so 36, then 28, then 24 from the
         * second boss win on. At 100 ms a frame, 36 frames is 3.6 seconds.
         */
        int animPeriod=36;
        /**
         * Waves spawned so far in this level.
         */
        int cutsceneTick=0;
        /**
         * Enables wave spawning; updateCutscene turns it off after a level's last wave.
         */
        boolean cutsceneActive=true;
        /**
         * Grenades in flight, id 31. Throwers check that it is below 2, each grenade lowers it
         * when it bursts, and clearBullets zeroes it.
         */
        int bossShotCount=0;
        /**
         * Boss wins in this run; the menu resets it, and play set-up uses it for animPeriod.
         */
        int difficulty=0;

        /**
         * Spawns the next wave of foot enemies in stage 1 of levels 0 to 4. Each level cycles wave
         * patterns by cutsceneTick modulo a period of 2, 4, 2, 3 or 5. Most levels swap one early
         * tick for a single id 18, whose ANGLE becomes the pickup kind. Spawning stops after seven
         * full periods. Example, level 0: ticks 0 to 13 alternate patterns 0 and 1, and tick 2
         * sends id 18 instead; after tick 13, cutsceneTick is 14, spawning ends and bossSpawned is
         * set.
         */
        void updateCutscene() {
            if(animTick!=0) {
                return;
            }
            int anim=0;
            if(stage==1 && cutsceneActive==true) {
                if(level==0) {
                    if((cutsceneTick)%2==0) {
                        anim=0;
                    } else {
                        anim=1;
                    }
                    if(cutsceneTick==2) {
                        ++cutsceneTick;
                        addBullet(18,164,108,1,1,0);
                        return;
                    }
                    ++cutsceneTick;
                    if(((cutsceneTick)/2)==7) {
                        cutsceneActive=false;
                        bossSpawned=true;
                    }
                } else if(level==1) {
                    if((cutsceneTick)%4==0) {
                        anim=0;
                    } else if((cutsceneTick)%4==1) {
                        anim=2;
                    } else {
                        anim=1;
                    }
                    if(cutsceneTick==4) {
                        ++cutsceneTick;
                        addBullet(18,164,108,0,1,0);
                        return;
                    }
                    ++cutsceneTick;
                    if(((cutsceneTick)/4)==7) {
                        cutsceneActive=false;
                        bossSpawned=true;
                    }
                } else if(level==2) {
                    // Level 2 sets no bossSpawned, and its pattern 4 switches spawning off by
                    // itself, so it ends after tick 1; killing that behaviour-3 enemy turns
                    // spawning back on for the next pair.
                    if((cutsceneTick)%2==0) {
                        anim=3;
                    } else {
                        anim=4;
                    }
                    ++cutsceneTick;
                    if(((cutsceneTick)/2)==7) {
                        cutsceneActive=false;
                    }
                } else if(level==3) {
                    if((cutsceneTick)%3==0) {
                        anim=0;
                    } else if((cutsceneTick)%3==1) {
                        anim=2;
                    } else {
                        anim=4;
                    }
                    if(cutsceneTick==6) {
                        ++cutsceneTick;
                        addBullet(18,164,108,0,1,0);
                        return;
                    }
                    ++cutsceneTick;
                    if(((cutsceneTick)/3)==7) {
                        cutsceneActive=false;
                        bossSpawned=true;
                    }
                } else if(level==4) {
                    if((cutsceneTick)%5==0) {
                        anim=0;
                    } else if((cutsceneTick)%5==1) {
                        anim=2;
                    } else if((cutsceneTick)%5==2) {
                        anim=5;
                    } else if((cutsceneTick)%5==3) {
                        anim=5;
                    } else {
                        anim=6;
                    }
                    if(cutsceneTick==5) {
                        ++cutsceneTick;
                        addBullet(18,164,108,3,1,0);
                        return;
                    }
                    ++cutsceneTick;
                    if(((cutsceneTick)/5)==7) {
                        cutsceneActive=false;
                        bossSpawned=true;
                    }
                }
                // Patterns: 0 is one pop-up starting at the right; 1 is two walkers from both
                // sides; 2 is four behaviour-2 enemies 6 units apart from x 76, in lanes 0 to 3; 3
                // is one walker from the right; 4 is one behaviour-3 enemy, which also stops
                // spawning; 5 is two grenade throwers; 6 is two pop-ups.
                if(level<5) {
                    if(anim==0) {
                        addBullet(17,164,108,1,1,0);
                    } else if(anim==1) {
                        addBullet(17,76,108,0,0,0);
                        addBullet(17,164,108,0,1,0);
                    } else if(anim==2) {
                        addBullet(17,76,108,2,0,0);
                        addBullet(17,70,108,2,1,0);
                        addBullet(17,64,108,2,2,0);
                        addBullet(17,58,108,2,3,0);
                    } else if(anim==3) {
                        addBullet(17,164,108,0,1,0);
                    } else if(anim==4) {
                        addBullet(17,76,108,3,0,0);
                        cutsceneActive=false;
                    } else if(anim==5) {
                        addBullet(17,76,108,4,0,0);
                        addBullet(17,164,108,4,1,0);
                    } else if(anim==6) {
                        addBullet(17,76,108,1,0,0);
                        addBullet(17,164,108,1,1,0);
                    }
                }
            }
        }

        /**
         * Centres the 120 by 120 area: a 176 by 208 screen gives offsets 28 and 44, and a side
         * shorter than 120 gets 0. Drawing waits for the first paint, which needs needInit set.
         */
        public GameCanvas() {
            screenWidth=getWidth();
            screenHeight=getHeight();
            if(screenWidth>=120) {
                offsetX=(screenWidth-120)/2;
            } else {
                offsetX=0;
            }
            if(screenHeight>=120) {
                offsetY=(screenHeight-120)/2;
            } else {
                offsetY=0;
            }
            needInit=true;

            random=new Random(seedTime);
        }
        /**
         * startApp calls this when the MIDlet comes back; the loop thread is still running, so
         * nothing needs restarting.
         */
        public void resume() {
        }
        /**
         * Stores the start time in seedTime and resets the clip to the whole screen.
         */
        private void resetTimer() {
            seedTime=System.currentTimeMillis();
            graphics.setClip(0,0,screenWidth,screenHeight);
        }
        /**
         * Set when the canvas is hidden, when the app is paused, or when sound is turned off.
         * While it is set, confirm on the menu and game-over screens acts at once. Otherwise the
         * pending press acts only after stateTimer, which counts frames while it waits, passes
         * 100.
         */
        public boolean quitRequested=true;
        /**
         * Set by the menu's exit entry; the loop thread sees it at the next frame, calls
         * notifyDestroyed and ends.
         */
        public boolean exitFlag=false;

        /**
         * Frame loop on its own thread: it waits out frameDelay, then repaint and serviceRepaints
         * make paint run before the next wait, so paint runs once per frame. The sleep loops
         * because Thread.sleep can wake early; an interrupt just ends the wait.
         */
        public void run() {
            while(true) {
                synchronized(this) {
                    try {
                        now= System.currentTimeMillis();
                        while(now<lastFrameTime+frameDelay) {
                            Thread.sleep((lastFrameTime+frameDelay)-now);
                            now= System.currentTimeMillis();
                        }
                        lastFrameTime=System.currentTimeMillis();
                    } catch(InterruptedException e) {
                    }
                    // Checked after the wait, so no frame is painted after the one that chose
                    // exit.
                    if(exitFlag) {
                        contra2.this.notifyDestroyed();
                        return;
                    }
                    repaint();
                    serviceRepaints();
                }
            }
        }

        
        public void showNotify() {
        }
        
        /**
         * Called when the canvas loses the screen. It stops music and requests a pause while a
         * game is in progress (lives left or not yet hit, boss not down). It also clears held
         * keys, since their releases may never arrive, and forces a full redraw.
         */
        public void hideNotify() {
            
            stopMusicIfPlaying();
            quitRequested=true;
            if(state==2 && (lives>0 || playerState<6) && bossDown==false) {
                pausePending=true;
            }
            keyState=0;
            redrawAll=true;
            System.out.println("HIDEN");
        }

        // bits of pressedActions
        static final int KEY_LEFT=1;
        static final int KEY_UP=2;
        static final int KEY_RIGHT=4;
        static final int KEY_DOWN=8;
        static final int KEY_FIRE=16;
        
        
        /**
         * Records the key in keyState, then acts on it for the current state. The menu moves the
         * cursor, takes confirm and follows the cheat code. The text and game-over screens take
         * confirm. Play takes confirm or 5 to jump and soft key 1 to pause. The pause screen takes
         * soft key 1 to resume and soft key 2 to go to the menu. Options takes confirm and up or
         * down.
         */
        protected void keyPressed(int keyCode){
            // number keys 1 to 9 set bits 0x2 to 0x200, game actions set 0x1000 and up
            if(keyCode==Canvas.KEY_NUM1) {
                keyState |=0x2;
            }
            if(keyCode==Canvas.KEY_NUM2) {
                keyState |=0x4;
            }
            if(keyCode==Canvas.KEY_NUM3) {
                keyState |=0x8;
            }
            if(keyCode==Canvas.KEY_NUM4) {
                keyState |=0x10;
            }
            if(keyCode==Canvas.KEY_NUM5) {
                keyState |=0x20;
            }
            if(keyCode==Canvas.KEY_NUM6) {
                keyState |=0x40;
            }
            if(keyCode==Canvas.KEY_NUM7) {
                keyState |=0x80;
            }
            if(keyCode==Canvas.KEY_NUM8) {
                keyState |=0x100;
            }
            if(keyCode==Canvas.KEY_NUM9) {
                keyState |=0x200;
            }
            // getGameAction maps the device's own keys, so on some devices a number key also sets
            // its game action bit.
            if(getGameAction(keyCode)==Canvas.UP) {
                keyState |=0x1000;
            }
            if(getGameAction(keyCode)==Canvas.LEFT) {
                keyState |=0x2000;
            }
            if(getGameAction(keyCode)==Canvas.DOWN) {
                keyState |=0x8000;
            } 
            if(getGameAction(keyCode)==Canvas.RIGHT) {
                keyState |=0x4000;
            }
            if(getGameAction(keyCode)==Canvas.FIRE) {
                keyState |=0x10000;
            }
            // Once confirm is pressed on the menu, other keys are ignored until the choice is
            // acted on.
            if(state==1 && !stateChanged) {
                if(getGameAction(keyCode)==Canvas.FIRE) {
                    actionPressed=true;
                } else if(!actionPressed) {
                    if(keyCode==Canvas.KEY_NUM2|| getGameAction(keyCode)==Canvas.UP) {
                        // Adding 3 modulo 4 moves up one entry with wrap, from 0 to 3.
                        menuCursor=(menuCursor+3)%4;
                    } else if(keyCode==Canvas.KEY_NUM8|| getGameAction(keyCode)==Canvas.DOWN) {
                        menuCursor=(menuCursor+1)%4;
                    }
                    // A key that breaks the sequence restarts it and is then checked as a possible
                    // first element, so a third UP leaves the sequence at step 1.
                    if(cheatActivated==false) {
                        if(keyCode==cheatCode[cheatIndex] || getGameAction(keyCode)==cheatCode[cheatIndex]) {
                            ++cheatIndex;
                            System.out.println("BBB"+cheatIndex);
                            if(cheatIndex==12) {
                                cheatActivated=true;
                                System.out.println("AAAA");
                                cheatIndex=0;
                            }
                        } else {
                            cheatIndex=0;
                            if(keyCode==cheatCode[cheatIndex] || getGameAction(keyCode)==cheatCode[cheatIndex]) {
                                ++cheatIndex;
                                System.out.println("BBB"+cheatIndex);
                            }
                        }
                    }
                }
            } else if(state==3) {
                if(getGameAction(keyCode)==Canvas.FIRE) {
                    actionPressed=true;
                }
            } else if(state==2 && !stateChanged) {
                if(getGameAction(keyCode)==Canvas.FIRE ||
                        keyCode==Canvas.KEY_NUM5) {
                    actionPressed=true;
                } else if(keyCode==Canvas.KEY_NUM0) {
                    cheatPending=true;
                }
                // Pause is offered only while the game can continue.
                if(keyCode==KEY_SOFTKEY1 && (lives>0 || playerState<6) && bossDown==false) {
                    pausePending=true;
                }
            } else if(state==6 && !stateChanged) {
                // Soft key 1 resumes through pausePending; soft key 2 leaves for the menu at once.
                if(keyCode==KEY_SOFTKEY1) {
                    pausePending=true;
                } else if(keyCode==KEY_SOFTKEY2) {
                    paused=false;
                    state=1;
                    stateChanged=true;
                }
            } else if(state==7 && !stateChanged) {
                if(getGameAction(keyCode)==Canvas.FIRE ||
                        keyCode==Canvas.KEY_NUM5) {
                    actionPressed=true;
                } else if(keyCode==Canvas.KEY_NUM2|| getGameAction(keyCode)==Canvas.UP) {
                    // With two entries, up and down both just flip the cursor.
                    menuCursor=(menuCursor+1)%2;
                } else if(keyCode==Canvas.KEY_NUM8|| getGameAction(keyCode)==Canvas.DOWN) {
                    menuCursor=(menuCursor+1)%2;
                }
            } else if(state==5 && !stateChanged) {
                if(getGameAction(keyCode)==Canvas.FIRE ||
                        keyCode==Canvas.KEY_NUM5) {
                    actionPressed=true;
                }
            }

        }
        /**
         * Clears the same bits keyPressed set, so keyState tracks the keys still held.
         */
        protected void keyReleased(int keyCode){
            if(keyCode==Canvas.KEY_NUM1) {
                keyState &=~0x2;
            }  
            if(keyCode==Canvas.KEY_NUM2) {
                keyState &=~0x4;
            }
            if(keyCode==Canvas.KEY_NUM3) {
                keyState &=~0x8;
            }
            if(keyCode==Canvas.KEY_NUM4) {
                keyState &=~0x10;
            }
            if(keyCode==Canvas.KEY_NUM5) {
                keyState &=~0x20;
            }
            if(keyCode==Canvas.KEY_NUM6) {
                keyState &=~0x40;
            }
            if(keyCode==Canvas.KEY_NUM7) {
                keyState &=~0x80;
            }
            if(keyCode==Canvas.KEY_NUM8) {
                keyState &=~0x100;
            }
            if(keyCode==Canvas.KEY_NUM9) {
                keyState &=~0x200;
            }
            if(getGameAction(keyCode)==Canvas.UP) {
                keyState &=~0x1000;
            }
            if(getGameAction(keyCode)==Canvas.LEFT) {
                keyState &=~0x2000;
            }
            if(getGameAction(keyCode)==Canvas.DOWN) {
                keyState &=~0x8000;
            } 
            if(getGameAction(keyCode)==Canvas.RIGHT) {
                keyState &=~0x4000;
            }
            if(getGameAction(keyCode)==Canvas.FIRE) {
                keyState &=~0x10000;
            }
        }
        Random random;
        /**
         * Writes size bytes of data as record 1 of the named store, creating the store if needed:
         * an empty store gets a new record, otherwise record 1 is overwritten. Returns false if
         * anything throws, including the close, and closes the store whenever it was opened.
         */
        private final boolean saveRecord(String recordStore,byte[] data,int size) {
            boolean returnValue=false;
            RecordStore rs=null;
            try {
                RecordStore.listRecordStores();
                rs=RecordStore.openRecordStore(recordStore,true);
                if(rs.getNumRecords()==0) {
                    rs.addRecord(data,0,size);
                } else {
                    rs.setRecord(1,data,0,size);
                }
                returnValue=true;
            } catch(Exception e) {
                returnValue=false;
            } finally {
                try {
                    if(rs!=null) {
                        rs.closeRecordStore();
                    }
                } catch(Exception e) {
                    returnValue=false;
                }
            }
            return returnValue;
        }
        /**
         * Returns record 1 of the named store, creating the store if absent, or null when anything
         * throws, for example when an empty store has no record 1.
         */
        private final byte[] loadRecord(String recordStore) {
            byte[] data=null;
            RecordStore rs=null;
            try {
                rs=RecordStore.openRecordStore(recordStore,true);
                data=rs.getRecord(1);
            } catch(Exception e) {
                data=null;
            } finally {
                try {
                    if(rs!=null) {
                        rs.closeRecordStore();
                    }
                } catch(Exception e) {
                }
            }
            return data;
        }
        
        // reads a table of big-endian offsets followed by the PNG data of each image
        public void loadImages(String prefix,int start,int len) {
            // The offsets serve only through the differences between neighbours, as lengths for
            // sequential reads: offsets 0, 1200 and 1850 mean 1200 bytes for the first image and
            // 650 for the second. Slots that are already filled are skipped with skipBytes so
            // later images stay aligned. Failures are printed and leave the slot null.
            try {
                DataInputStream is=new DataInputStream(getClass().getResourceAsStream(prefix));
                System.out.println("CI"+len+","+start);
                byte[] offsets=new byte[(len+1)*2];
                is.readFully(offsets);
                for(int i=0; i<len; i++) {
                    int from=((0xFF&offsets[i*2]) <<8)|(0xFF&offsets[i*2+1]);
                    int to=((0xFF&offsets[i*2+2]) <<8)|(0xFF&offsets[i*2+3]);
                    if(images[start+i]==null) {
                        byte[] data=new byte[to-from];
                        try {
                            is.readFully(data);
                        } catch(Throwable t) {
                            System.out.println("Load Data Eror3");
                        }
                        try {
                            images[start+i]=Image.createImage(data,0,to-from);
                        } catch(Throwable t) {
                            System.out.println("Load Data Eror2"+t.toString());
                        }
                    } else {
                        is.skipBytes(to-from);
                    }
                }
                is.close();
            } catch(Exception e) {
                System.out.println("A"+e.toString());
            }
        }

        /**
         * When true, the next play frame clears the screen and draws every map tile; otherwise
         * only inner tiles are redrawn over the last frame. Level 5 keeps it true, so each of its
         * frames is drawn in full.
         */
        boolean redrawAll=true;
        /**
         * Milliseconds per frame for run: 70 in menus and level 5, 100 in levels 0 to 4.
         */
        int frameDelay=70;
        /**
         * stage steps through a level from 0 to 12, and 13 starts the next level. level runs from
         * 0 to 5; level 5 uses straight shots, its own map screen and different enemies.
         */
        int stage=0,level=0;
        /**
         * Enemies still to be destroyed before the level goes on: 1 in levels 0 to 4 and 4 in
         * level 5.
         */
        int enemiesLeft=0;
        /**
         * One frame of the whole game: it sets up on the first call, starts any pending sound and
         * clears the screen if needed. It then runs the branch for state and paints black borders
         * around the play area.
         */
        public void paint(Graphics g) {
            if(needInit) {
                graphics=g;
                needInit=false;
                resetTimer();
                state=0;
                stateChanged=true;
                currentSound=-1;
                pendingSound=-1;
                stateTimer=0;
            }
            graphics.setFont(font);
            // Sound requests made from anywhere are started here on the loop thread, stopping what
            // was playing first.
            if(pendingSound>=0) {
                stopMusicIfPlaying();
                playSound(pendingSound);
            }

            // While paused the screen is not cleared, so the pause overlay is drawn over the last
            // play frame.
            if(paused==false) {
                if(redrawAll) {
                    graphics.setColor(0,0,0);
                    graphics.fillRect(0,0,120+offsetX*2,120+offsetY*2);
                    graphics.setColor(255,255,255);
                }
            }
            
            switch(state) {
            case 0://Loading
                // Loading does one step per frame so the loading animation keeps moving. The
                // frames load at steps 0, 10 and 20, bundle c at 50, sounds at 100, stage data at
                // 101 and the high score at 106, then the menu starts. A failed stage-data read
                // leaves stateTimer at 101, so the read is retried each frame.
                if(stateTimer==0) {
                    try {
                        images[233]=Image.createImage("/load0.png");
                    } catch(Exception e) {
                        System.out.println("Load Error "+e.toString());
                    }
                    frameCounter=0;
                    stateTimer=10;
                } else if(stateTimer==10) {
                    try {
                        images[233+1]=Image.createImage("/load1.png");
                    } catch(Exception e) {
                        System.out.println("Load Error "+e.toString());
                    }
                    stateTimer=20;
                } else if(stateTimer==20) {
                    try {
                        images[233+2]=Image.createImage("/load2.png");
                    } catch(Exception e) {
                        System.out.println("Load Error "+e.toString());
                    }
                    stateTimer=50;
                } else if(stateTimer==50) {
                    try {
                        loadImages("c",4,19);
                    } catch(Exception e) {
                        System.out.println("Png Error "+e.toString());
                    }
                    frameCounter=0;
                    stateTimer=100;
                } else if(stateTimer==100) {
                    try {
                        for(int i=0; i<5; ++i) {
                            sounds[i]=new Sound(soundData[i],Sound.FORMAT_TONE);
                        }
                    } catch(Exception e) {
                        System.out.println("SOUND LOAD ERROR "+e.toString());
                    }
                    stateTimer=101;
                } else if(stateTimer==101) {
                    try {
                        DataInputStream  inStream = new DataInputStream(this.getClass().getResourceAsStream("st02.bin"));
                        // 30*30*3*2 = 5400 bytes: six screens of 30 by 30 tiles, the last starting
                        // at scrollPos 1200.
                        stageMap=new byte[30*30*3*2];
                        inStream.readFully(stageMap);
                        inStream.close();
                        inStream=null;
                        System.gc();

                        DataInputStream  eventStream = new DataInputStream(this.getClass().getResourceAsStream("st02e.bin"));
                        // Nineteen four-byte spawn records.
                        stageEvents=new byte[19*4];
                        eventStream.readFully(stageEvents);
                        eventStream.close();
                        eventStream=null;
                        System.gc();
                        stateTimer=106;
                    } catch(Exception e) {
                        System.out.println("DATA "+e.toString());
                    }

                } else if(stateTimer==106) {
                    // Stored in hundreds; 0, from a first run or a failed read, becomes the
                    // default of 20000.
                    highScore=storeInt(true,"CONTRA1",0);
                    highScore*=100;
                    if(highScore==0) {
                        highScore=20000;
                    }
                    state=1;
                    stateChanged=true;
                }
                // Each loading frame is loaded in the same frame that first draws it: frameCounter
                // is 0, 1 and 2 while stateTimer is 0, 10 and 20.
                graphics.drawImage(images[233+(frameCounter%3)],offsetX,offsetY+80, Graphics.TOP|Graphics.LEFT);
                ++frameCounter;
                break;
            case 1://Menu
                // Menu set-up: frees the gameplay and loading images and collects garbage before
                // loading the title bundle. It resets the run (lives 3, score 0, difficulty 0,
                // cheat state) and saves the high score.
                if(stateChanged) {
                    images[233]=null;
                    images[234]=null;
                    images[235]=null;
                    for(int i=0; i<203; i++) {
                        images[i+30]=null;
                    }
                    System.gc();
                    for(int i=0; i<7; i++) {
                        images[i+23]=null;
                    }
                    System.gc();
                    try {
                        if(images[0]==null) {
                            loadImages("t",0,4);
                        }
                    } catch(Exception e) {
                        System.out.println("PNG Error "+e.toString());
                    }
                    menuCursor=0;
                    difficulty=0;
                    lives=3;
                    score=0;
                    retainWeapon=false;
                    cheatActivated=false;
                    cheatIndex=0;
                    // Divided to hundreds for storeInt's 16 bits, then multiplied back. Scores
                    // move only in hundreds and stop at 999900, so nothing is lost and the stored
                    // value stays at most 9999.
                    highScore/=100;
                    storeInt(false,"CONTRA1",highScore);
                    highScore*=100;
                    frameCounter=0;
                    frameDelay=70;
                    stateTimer=0;
                    redrawAll=true;
                    setPendingSound(0);
                    actionPressed=false;
                    stateChanged=false;
                }
                graphics.drawImage(images[0],offsetX+61,offsetY+57, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[1],offsetX+25,offsetY+16, Graphics.TOP|Graphics.LEFT);
                // After confirm, the first entry's image blinks, hidden for two frames out of
                // four.
                if(actionPressed==false || (frameCounter/2)%2==0) {
                    graphics.drawImage(images[5],offsetX+25,offsetY+54, Graphics.TOP|Graphics.LEFT);
                }
                graphics.drawImage(images[6],offsetX+25,offsetY+54+12, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[7],offsetX+25,offsetY+54+12*2, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[8],offsetX+25,offsetY+54+12*3, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[20],offsetX+13,offsetY+3+54+12*menuCursor, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[3],offsetX+21,offsetY+110, Graphics.TOP|Graphics.LEFT);
                if(actionPressed) {
                    // The entries are 0 start, 1 options, 2 text screen and 3 exit. Start needs
                    // quitRequested or a wait of over 100 frames. Starting frees the title images,
                    // which the menu loads again when it returns.
                    if(menuCursor==0 && (quitRequested||stateTimer>100)) {
                        for(int i=0; i<4; i++) {
                            images[i]=null;
                        }
                        System.gc();                        
                        if(cheatActivated) {
                            cheatIndex=0;
                            cheatActivated=false;
                        }
                        state=4;
                        stateChanged=true;
                        actionPressed=false;
                    } else if(menuCursor==1) {
                        state=7;
                        stateChanged=true;
                        actionPressed=false;
                    } else if(menuCursor==2) {
                        state=3;
                        stateChanged=true;
                        actionPressed=false;
                    } else if(menuCursor==3) {
                        stopMusicIfPlaying();
                        System.out.println("BB");
                        exitFlag=true;
                        actionPressed=false;
                        System.out.println("AA");
                    }
                    // Counts frames while a confirm waits, for the 100-frame fallback.
                    ++stateTimer;
                }
                frameCounter=(frameCounter+1)%8;
                break;
            case 2://Gameplay
            {
                // Play set-up, run on every entry to state 2 from the ready screen. It loads map
                // tiles and sprite sheets, respawns the player (using a life), frees all shots and
                // pool records, and restarts from level 0, stage 0. Score, lives and difficulty
                // carry over, and after a boss win the weapon does too, so the levels repeat with
                // shorter gaps between waves.
                if(stateChanged) {
                    try {
                        loadImages("bg",30,203);
                        loadImages("g",23,7);
                    } catch(Exception e) {
                        System.out.println("Png Error "+e.toString());
                    }
                    playerX=40;
                    facing=0;
                    aimDir=0;
                    scrollX=0;
                    eventIndex=0;
                    spawnTimer=0;
                    loseLife();
                    shotCount=0;
                    for(int i=0; i<15; i++) {
                        shots[i*5+ACTIVE]=0;
                    }
                    // Every record is marked free before anything is added, as addBullet requires.
                    for(int i=0; i<60; i++) {
                        bullets[(i*8)+PREV]=-1;
                    }
                    bulletCount=0;
                    listHead=-1;
                    tail=-1;
                    bossShotCount=0;
                    cutsceneActive=true;
                    animTick=0;
                    animPeriod=36-8*difficulty;
                    if(animPeriod<24) {
                        animPeriod=24;
                    }
                    cutsceneTick=0;
                    bossDown=false;
                    deathPhase=0;
                    setPendingSound(4);

                    stage=0;
                    level=0;
                    enemiesLeft=1;
                    explosionCount=0;
                    bossSpawned=false;
                    frameCounter=0;
                    actionPressed=false;
                    pausePending=false;
                    stateChanged=false;
                    cheatPending=false;
                    frameDelay=100;
                    paused=false;
                }
                // Stage steps: 0 spawns the level's records, and 1 runs waves until enemiesLeft
                // reaches 0. 2 clears the board, 3 and 4 pass one frame each, 5 adds four
                // explosions, and 6 to 8 pass. From 9 on, each use of up advances one stage
                // through state 9, until 13 starts the next level.
                if(stage==0) {
                    processEvents();
                    ++stage;
                } else if(stage==2) {
                    explosionCount=0;
                    clearBullets();
                    ++stage;
                } else if(stage==5) {
                    addBullet(14,104,84,0,0,0);
                    addBullet(14,104,108,0,0,0);
                    addBullet(14,136,84,0,0,0);
                    addBullet(14,136,108,0,0,0);
                    ++stage; 
                } else if(stage>2 && stage<9) {
                    ++stage;
                }
                // Turns held keys into direction and fire bits. 2, 4, 6, 8 or the arrows give one
                // direction, 1, 3, 7 and 9 give two, and 5 or fire gives fire.
                pressedActions=0;
                keyStateCopy=keyState;

                if((keyStateCopy&0x4)!=0 || (keyStateCopy&0x1000)!=0) {
                    pressedActions |= KEY_UP;
                }
                if((keyStateCopy&0x10)!=0 || (keyStateCopy&0x2000)!=0) {
                    pressedActions |= KEY_LEFT;
                }
                if((keyStateCopy&0x40)!=0 || (keyStateCopy&0x4000)!=0) {
                    pressedActions |= KEY_RIGHT;
                }
                if((keyStateCopy&0x100)!=0 || (keyStateCopy&0x8000)!=0) {
                    pressedActions |= KEY_DOWN;
                }
                if((keyStateCopy&0x2)!=0) {
                    pressedActions |= KEY_UP;
                    pressedActions |= KEY_LEFT;
                }
                if((keyStateCopy&0x8)!=0) {
                    pressedActions |= KEY_UP;
                    pressedActions |= KEY_RIGHT;
                }
                if((keyStateCopy&0x80)!=0) {
                    pressedActions |= KEY_DOWN;
                    pressedActions |= KEY_LEFT;
                }
                if((keyStateCopy&0x200)!=0) {
                    pressedActions |= KEY_DOWN;
                    pressedActions |= KEY_RIGHT;
                }
                if((keyStateCopy&0x20)!=0 || (keyStateCopy&0x10000)!=0) {
                    pressedActions |= KEY_FIRE;
                }
                // Opposite directions held together cancel out, so neither is acted on.
                if((pressedActions&KEY_UP)!=0 && (pressedActions&KEY_DOWN)!=0 ) {
                    pressedActions&=~KEY_UP;
                    pressedActions&=~KEY_DOWN;
                } 
                if((pressedActions&KEY_LEFT)!=0 && (pressedActions&KEY_RIGHT)!=0 ) {
                    pressedActions&=~KEY_LEFT;
                    pressedActions&=~KEY_RIGHT;
                } 

                // Levels 0 to 4 first paint their background panels, and the lower one shrinks as
                // stage moves from 10 to 12.
                if(level<5) {
                    graphics.setColor(0,0,0);
                    graphics.fillRect(offsetX+12,offsetY+20,96,80);
                    if(stage<5) {
                        graphics.setColor(167,0,0);
                        graphics.fillRect(offsetX+44,offsetY+36,32,23);
                    }
                    graphics.setColor(27,63,95);
                    if(stage<10) {
                        graphics.fillRect(offsetX+12,offsetY+60,96,40);
                        graphics.setColor(255,255,255);
                        graphics.fillRect(offsetX+40+4,offsetY+60+3,32+1,1);
                    } else if(stage==10) {
                        graphics.fillRect(offsetX+12,offsetY+64,96,36);
                    } else if(stage==11) {
                        graphics.fillRect(offsetX+12,offsetY+68,96,32);
                    } else if(stage==12) {
                        graphics.fillRect(offsetX+12,offsetY+80,96,20);
                    }
                }
                // scrollPos picks the map screen, at 240 units per screen of 30 columns. Screen 0
                // is used before stage 5, screen 1 up to stage 9, screens 2 to 4 for stages 10 to
                // 12, and screen 5 for level 5. Each 240 is an offset of 30*30 = 900 bytes into
                // stageMap.
                if(stage<5 && level<5) {
                    scrollPos=0;
                } else if(stage<10 && level<5) {
                    scrollPos=240;
                } else if(stage==10) {
                    scrollPos=480;
                } else if(stage==11) {
                    scrollPos=720;
                } else if(stage==12) {
                    scrollPos=960;
                } else if(level==5) {
                    scrollPos=1200;
                }
                if(redrawAll) {
                    for(int i=0; i<30; i++) {
                        for(int j=0; j<30; j++) {
                            // The byte is signed. A few values mean nothing is drawn and 10 means
                            // a grey square; others are read as unsigned and offset by 30 to reach
                            // the tile images.
                            if(stageMap[i*30+j+scrollPos/8*30]!=-1 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=-10 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=8 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=9 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=10 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=13) {
                                graphics.drawImage(images[(stageMap[i*30+j+scrollPos/8*30]&0xFF)+30],offsetX+(i*8-scrollPos%8)/2,offsetY+j*8/2, Graphics.TOP|Graphics.LEFT);
                            } else if(stageMap[i*30+j+scrollPos/8*30]==10) {
                                graphics.setColor(117,117,117);
                                graphics.fillRect(offsetX+(i*8-scrollPos%8)/2,offsetY+j*8/2,4,4);
                            }
                        }
                    }
                    // Below level 5 the full draw happens once; later frames redraw only the inner
                    // tiles.
                    if(level<5) {
                        redrawAll=false;
                    }
                } else {
                    // Only columns 3 to 26 and rows 5 to 24 are redrawn, over whatever the last
                    // frame left.
                    for(int i=3; i<27; i++) {
                        for(int j=5; j<25; j++) {
                            if(stageMap[i*30+j+scrollPos/8*30]!=-1 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=-10 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=8 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=9 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=10 &&
                                    stageMap[i*30+j+scrollPos/8*30]!=13) {
                                graphics.drawImage(images[(stageMap[i*30+j+scrollPos/8*30]&0xFF)+30],offsetX+(i*8-scrollPos%8)/2,offsetY+j*8/2, Graphics.TOP|Graphics.LEFT);
                            } else if(stageMap[i*30+j+scrollPos/8*30]==10) {
                                graphics.setColor(117,117,117);
                                graphics.fillRect(offsetX+(i*8-scrollPos%8)/2,offsetY+j*8/2,4,4);
                            }
                        }
                    }
                }

                // Fixed decorations, drawn while stage is below 5 in levels 0 to 3.
                if(stage<5 && level<4) {
                    drawSprite(26,52,40,0,16,8,4);
                    drawSprite(26,52,44,12,16,4,4);
                    drawSprite(26,52,48,12,16,4,4);
                    drawSprite(26,52,52,12,16,4,4);
                    drawSprite(26,52,56,20,16,4,4);
                    drawSprite(26,60,40,4,16,8,4);
                    drawSprite(26,64,44,16,16,4,4);
                    drawSprite(26,64,48,16,16,4,4);
                    drawSprite(26,64,52,16,16,4,4);
                    drawSprite(26,64,56,24,16,4,4);
                }

                // Two animated rows of 18 tiles whose pattern alternates every frame.
                if(stage<5 && level<5) {
                    for(int j=0; j<18; j++) {
                        drawSprite(26,(48+j*8)/2,72,36,(48+((j+frameCounter)%2)*8)/2,4,4);
                        drawSprite(26,(48+j*8)/2,72+8,36,(48+((j+1+frameCounter)%2)*8)/2,4,4);
                    }
                }

                // Jump: rises 8 units a frame until stateFrames reaches 6, hovers until 8, then
                // falls to the floor, y 190 below level 5 or 228 in level 5. A jump from y 190
                // starts at 182, rises to 142, hovers three frames and lands six frames later.
                if(playerState==3) {
                    if(stateFrames<=8) {
                        if(stateFrames<6) {
                            playerY-=8;
                        }
                        ++stateFrames;
                    } else {
                        playerY+=8;
                        if(level<5) {
                            if(playerY>=190) {
                                playerState=0;
                                stateFrames=0;
                            }
                        } else if(playerY>=228) {
                            playerState=0;
                            stateFrames=0;
                        }
                    }
                } else if(playerState==6) {
                    if(stateFrames==1 && lives==0) {
                        pausePending=false;
                    }
                    if(stateFrames<=4) {
                        if(stateFrames<3) {
                            playerY-=8;
                        }
                        ++stateFrames;
                    } else {
                        playerY+=8;
                        if(level<5) {
                            if(playerY>=190) {
                                playerState=7;
                                stateFrames=0;
                                playerY+=32;
                            }
                        } else if(playerY>=228) {
                            playerState=7;
                            stateFrames=0;
                            playerY+=32;
                        }
                    }
                } else if(playerState==7) {
                    ++stateFrames;
                    if(stateFrames>20) {
                        loseLife();
                    }
                } else if(playerState==8) {
                    ++stateFrames;
                    if(stateFrames>10) {
                        playerState=0;
                        stateFrames=0;
                    }
                } else if(playerState==9) {
                    ++stateFrames;
                    if(stateFrames>=12) {
                        playerState=0;
                        if(stage==9) {
                            removePickups();
                        }
                        ++stage;
                        stateFrames=0;
                        if(stage==13) {
                            stage=0;
                            bossSpawned=false;
                            cutsceneActive=true;
                            cutsceneTick=0;
                            ++level;
                            playerState=3;
                            playerY-=24;
                            stateFrames=2;
                            if(level<5) {
                                enemiesLeft=1;
                            } else {
                                redrawAll=true;
                                frameDelay=70;
                                enemiesLeft=4;
                            }
                        }
                    }
                }
                int walking=0;
                // aimDir resets to 2, straight up, each frame; only walking changes it.
                aimDir=2;
                // Marks of destroyed enemies stay drawn until stage 2 or play set-up resets the
                // count.
                for(int i=0; i<explosionCount; i++) {
                    drawSprite(26,(explosions[i*2]-8)/2,(explosions[i*2+1]-8)/2,32,16,8,8);
                }
                // The player can act unless hit, dead, in state 8 or 9, or after the boss falls.
                if(!(playerState==6 || playerState==7 || bossDown==true || playerState==8 || playerState==9)) {
                    int enterTurret=1;
                    // Confirm makes a standing player jump; updateShots fires shots automatically,
                    // not through this key.
                    if(actionPressed && stateFrames==0 && playerState==0) {
                        playerState=3;
                        stateFrames=1;
                        playerY-=8;
                    }
                    actionPressed=false;

                    // State 1 lasts one frame, so down has to be held to keep it.
                    if(playerState==1) {
                        playerState=0;
                    }
                    fireLocked=true;
                    // Left and right clear fireLocked and set aimDir, with up giving the diagonal.
                    // Movement stops at x 40 to 200, or 36 to 204 in level 5.
                    if((pressedActions&KEY_LEFT)!=0 ) {
                        facing=1;
                        aimDir=4;
                        walking=1;
                        enterTurret=0;
                        fireLocked=false;
                        if(level<5) {
                            if(playerX>40) {
                                playerX-=4;
                            }
                        } else {
                            if(playerX>36) {
                                playerX-=4;
                            }
                        }
                        if((pressedActions&KEY_UP)!=0 ) {
                            aimDir=3;
                        }
                    } else if((pressedActions&KEY_RIGHT)!=0 ) {
                        facing=0;
                        aimDir=0;
                        walking=1;
                        enterTurret=0;
                        fireLocked=false;
                        if(level<5) {
                            if(playerX<200) {
                                playerX+=4;
                            }
                        } else {
                            if(playerX<204) {
                                playerX+=4;
                            }
                        }
                        if((pressedActions&KEY_UP)!=0 ) {
                            aimDir=1;
                        }
                    }
                    // Down while standing still enters state 1. Up while standing still enters
                    // state 8 before stage 5, or state 9 from stage 9 on. Neither applies in level
                    // 5.
                    if((pressedActions&KEY_DOWN)!=0 && enterTurret==1 && level<5) {
                        if(playerState==0) {
                            playerState=1;
                        }
                    } else if((pressedActions&KEY_UP)!=0 && enterTurret==1 && level<5) {
                        if(playerState==0 && stage<5) {
                            playerState=8;
                            stateFrames=1;
                        } else if(playerState==0 && stage>=9) {
                            playerState=9;
                            stateFrames=1;
                        }
                    }
                }
                // The draw order gives the layering: shots first, then records behind the player,
                // the player, and enemy shots on top. Level 5 draws and updates all records before
                // the player.
                updateShots();
                updateCutscene();
                if(level<5) {
                    drawBulletsBehindPlayer();
                } else {
                    updateBullets();
                }
                // The player is drawn every frame once the grace period ends, and on alternate
                // pairs of frames before that.
                if(shootReady==30 || (frameCounter/2)%2==0) {
                    if(deathPhase<10) {
                        if(playerState==3) {
                            drawSprite(23,(playerX-16)/2,(playerY-24)/2,(facing*4+(frameCounter/2)%4)%6*32/2,(176+(facing*4+(frameCounter/2)%4)/6*24)/2,16,12);
                        } else if(playerState==1) {
                            drawSprite(23,(playerX-12)/2,(playerY-48)/2,84,0,12,24);
                        } else if(playerState==6) {
                            drawSprite(23,(playerX-12)/2,(playerY-48)/2,84,24,12,24);
                        } else if(playerState==7) {
                            drawSprite(23,(playerX-12)/2,(playerY-48)/2,32,100,12,12);
                        } else if(playerState==8) {
                            drawSprite(23,(playerX-12)/2,(playerY-48)/2,(10+frameCounter%3)%8*24/2,(10+frameCounter%3)/8*48/2,12,24);
                        } else if(playerState==9) {
                            // State 9 slides the sprite along the shots' arc toward 75+3x/8 at
                            // 1/35 of the way per frame, while moving it up 2 units per frame.
                            int shiftX=playerX+(75-playerX*5/8)*stateFrames/35;
                            int shiftY=playerY-stateFrames*2;
                            drawSprite(23,(shiftX-12)/2,(shiftY-48)/2,(8+(frameCounter/2)%2)%8*24/2,(8+(frameCounter/2)%2)/8*48/2,12,24);
                        } else if(level==5 && aimDir==0) {
                            drawSprite(23,(playerX-16)/2,(playerY-40)/2,(0+(frameCounter/2)%3)%6*32/2,(96+(0+(frameCounter/2)%3)/6*40)/2,16,20);
                        } else if(level==5 && aimDir==4) {
                            drawSprite(23,(playerX-16)/2,(playerY-40)/2,(3+(frameCounter/2)%3)%6*32/2,(96+(3+(frameCounter/2)%3)/6*40)/2,16,20);
                        } else if(level==5 && aimDir==1) {
                            drawSprite(23,(playerX-16)/2,(playerY-40)/2,(6+(frameCounter/2)%3)%6*32/2,(96+(6+(frameCounter/2)%3)/6*40)/2,16,20);
                        } else if(level==5 && aimDir==3) {
                            drawSprite(23,(playerX-16)/2,(playerY-40)/2,(9+(frameCounter/2)%3)%6*32/2,(96+(9+(frameCounter/2)%3)/6*40)/2,16,20);
                        } else if(walking!=0) {
                            drawSprite(23,(playerX-12)/2,(playerY-48)/2,(facing*3+(frameCounter/2)%3)%8*24/2,(facing*3+(frameCounter/2)%3)/8*48/2,12,24);
                        } else {
                            drawSprite(23,(playerX-12)/2,(playerY-48)/2,72,0,12,24);
                        }
                    } else if(deathPhase==10) {
                        drawSprite(23,(playerX-16)/2,(playerY-40)/2,(3+(frameCounter/2)%3)%6*32/2,(96+(3+(frameCounter/2)%3)/6*40)/2,16,20);
                    } else if(deathPhase==11) {
                        drawSprite(23,(playerX-16)/2,(playerY-40)/2,0,48,16,20);
                    }
                }


                if(level<5) {
                    drawEnemyBullets();
                }
                // Boss sequence: step 0 cancels any pause, plays sound 3 and clears the board.
                // Steps 1 to 9 wait, and reaching 10 plays sound 2. At 10 the player walks left 4
                // a frame to x 16. At 11 the player rises 4 a frame to -8, then the ready screen
                // follows with one more life, a kept weapon and a higher difficulty.
                if(bossDown==true) {
                    if(deathPhase==0) {
                        pausePending=false;
                        setPendingSound(3);
                        clearBullets();
                        deathPhase++;
                    } else if(deathPhase<10) {
                        deathPhase++;
                        if(deathPhase==10) {
                            setPendingSound(2);
                        }
                    } else if(deathPhase==10) {
                        playerX-=4;
                        if(playerX==16) {
                            ++deathPhase;
                        }
                    } else if(deathPhase==11) {
                        drawSprite(28,(playerX-16)/2,playerY/2,88/2,32/2,8/2,4/2);
                        drawSprite(28,(playerX-8)/2,playerY/2,88/2,32/2,8/2,4/2);
                        drawSprite(28,(playerX)/2,playerY/2,88/2,32/2,8/2,4/2);
                        playerY-=4;
                        if(playerY<=-8) {
                            state=4;
                            retainWeapon=true;
                            stateChanged=true;
                            ++lives;
                            ++difficulty;
                        }
                    }
                }

                // Wraps so updateCutscene spawns a wave every animPeriod frames.
                animTick=(1+animTick)%(animPeriod);
                // Outside the timed states, stateFrames returns to 0, which starting a jump
                // requires.
                if(!(playerState==3)) {
                    if(stateFrames!=0) {
                        if(!(playerState==6 || playerState==7 || playerState==8 || playerState==9)) {
                            stateFrames=0;
                        }
                    }
                }

                // Grace period after a respawn: 30 frames, 3 seconds at 100 ms.
                if(shootReady<30) {
                    shootReady++;
                }
                if(score>highScore) {
                    highScore=score;
                }
                // At most four life icons are shown.
                int showLives=4;
                if(lives<4) {
                    showLives=lives;
                }
                for(int i=0; i<showLives; i++) {
                    graphics.drawImage(images[22],offsetX+8+i*12,offsetY+4, Graphics.TOP|Graphics.LEFT);
                }

                // 24 is a multiple of every period used on frameCounter during play (2, 3, 4, 6
                // and 8 frames), so wrapping causes no jump in any animation. It also keeps
                // 24-frameCounter+i positive in the shot wobble index.
                frameCounter=(frameCounter+1)%24;
                // Capped at 999900 so the score fits the six digits drawn through padLeft and
                // drawDigits.
                if(score>999900) {
                    score=999900;
                }
                // Pause takes effect at the end of the frame, after play has drawn.
                if(pausePending) {
                    stopMusicIfPlaying();
                    state=6;
                    paused=true;
                    pausePending=false;
                }
            }
            break;
            // Text screen: up and down scroll image 2 by 2 units a frame between offsets -120 and
            // 0, and pressing both does nothing. Confirm returns to the menu.
            case 3://Scrolling text
                if(stateChanged) {
                    stateTimer=0;
                    stateChanged=false;
                }
                keyStateCopy=keyState;
                if((keyStateCopy&0x1000)!=0 && (keyStateCopy&0x8000)==0) {
                    if(stateTimer<0) {
                        stateTimer+=2;
                    }
                } else if((keyStateCopy&0x1000)==0 && (keyStateCopy&0x8000)!=0 && stateTimer>-120) {
                    stateTimer-=2;
                }

                if(actionPressed) {
                    state=1;
                    stateChanged=true;
                    actionPressed=false;
                }
                graphics.drawImage(images[2],offsetX,offsetY+stateTimer, Graphics.TOP|Graphics.LEFT);
                break;

            // Ready screen for 32 frames, then play; the scores blink every four frames.
            case 4://Ready
                if(stateChanged) {
                    stateTimer=0;
                    stateChanged=false;
                }
                ++stateTimer;
                if(stateTimer>=32) {
                    state=2;
                    stateChanged=true;
                }
                graphics.drawImage(images[14],offsetX+13,offsetY+19, Graphics.TOP|Graphics.LEFT);

                for(int i=0; i<lives; i++) {
                    graphics.drawImage(images[22],offsetX+13+16*i,offsetY+32, Graphics.TOP|Graphics.LEFT);
                }
                graphics.drawImage(images[13],offsetX+13,offsetY+51, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[18],offsetX+13,offsetY+66, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[15],offsetX+13,offsetY+82, Graphics.TOP|Graphics.LEFT);
                if((stateTimer/4)%2==0) {
                    drawDigits(padLeft(""+score,6),62,20);
                    drawDigits(padLeft(""+highScore,6),62,52);
                }
                break;
            // Game over: plays sound 1 once, then waits for confirm as the menu does.
            case 5://Game Over
                if(stateChanged) {
                    frameCounter=0;
                    setPendingSound(1);
                    frameDelay=70;
                    stateTimer=0;
                    redrawAll=true;
                    actionPressed=false;
                    stateChanged=false;
                }
                graphics.drawImage(images[14],offsetX+13,offsetY+19, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[13],offsetX+13,offsetY+51, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[19],offsetX+13,offsetY+82, Graphics.TOP|Graphics.LEFT);
                if((frameCounter/4)%2==0) {
                    drawDigits(padLeft(""+score,6),62,20);
                    drawDigits(padLeft(""+highScore,6),62,52);
                }
                if(actionPressed) {
                    if(quitRequested||stateTimer>100) {
                        state=1;
                        stateChanged=true;
                        actionPressed=false;
                    }
                    ++stateTimer;
                }
                frameCounter=(frameCounter+1)%8;
                break;
            // Pause overlay on top of the frozen play frame. redrawAll makes play repaint in full
            // on return, and pausePending brings back the play music and state 2 without running
            // set-up.
            case 6://Paused
                redrawAll=true;
                graphics.drawImage(images[17],offsetX+47,offsetY+55, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[12],offsetX+2,offsetY+110, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[8],offsetX+75+16,offsetY+110, Graphics.TOP|Graphics.LEFT);
                if(pausePending) {
                    setPendingSound(4);
                    state=2;
                    paused=false;
                    pausePending=false;
                }
                break;
            // Options: entry 0 toggles sound, and entry 1 returns to the menu.
            case 7://Options
                if(stateChanged){
                    menuCursor=0;
                    stateChanged=false;
                }
                graphics.drawImage(images[16],offsetX+22*2+2,offsetY+16, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[9],offsetX+11*2,offsetY+49, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[10+soundOn],offsetX+81,offsetY+49, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[21],offsetX+11*2,offsetY+49+40, Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(images[20],offsetX+10,offsetY+1+51+40*menuCursor, Graphics.TOP|Graphics.LEFT);
                if(actionPressed) {
                    if(menuCursor==0) {
                        // Turning sound off stops the music; turning it on plays nothing until the
                        // next sound request.
                        soundOn=(1+soundOn)%2;
                        if(soundOn==0) {
                            stopMusicIfPlaying();
                            quitRequested=true;
                        }
                    } else {
                        state=1;
                        stateChanged=true;
                    }
                    actionPressed=false;
                }
                break;
            }
            // Black bands cover everything outside the 120 by 120 area, hiding sprite parts drawn
            // past its edge.
            graphics.setColor(0,0,0);
            graphics.fillRect(0,0,offsetX,screenHeight);
            graphics.fillRect(offsetX+120,0,offsetX,screenHeight);
            graphics.fillRect(0,0,screenWidth,offsetY);
            graphics.fillRect(0,offsetY+120,screenWidth,offsetY+1);
        }
        /**
         * Tone players built from soundData while loading, one per sound index.
         */
        Sound[] sounds=new Sound[5];
        /**
         * currentSound is the index playing, or -1; pendingSound is the index to start on the next
         * paint, or -1.
         */
        int currentSound,pendingSound;
        /**
         * True while the pause screen is up; paint then skips clearing the screen.
         */
        boolean paused=false;
        /**
         * Only records the request; paint starts the sound on the loop thread.
         */
        public void setPendingSound(int index) {
            pendingSound=index;
        }
        public void stopMusicIfPlaying() {
            if(currentSound>=0) {
                stopMusic();
            }
        }
        /**
         * Stops the current sound and forgets it; a failure is printed and leaves currentSound as
         * it was.
         */
        public void stopMusic() {
            try {
                if(currentSound>=0) {
                    sounds[currentSound].stop();
                }
                currentSound=-1;
            } catch(Exception me) {
                System.out.println("STOP MUSIC Error "+me.toString());
            }
        }
        /**
         * Starts a sound when sound is on: index 4 with play(0), which the Nokia Sound API loops
         * without end, and the others once. pendingSound is cleared unless play throws, so a
         * request made while sound is off is dropped.
         */
        public void playSound(int index) {
            try {
                if(soundOn>0) {
                    if(index==4) {
                        sounds[index].play(0);
                    } else {
                        sounds[index].play(1);
                    }
                    // paint passes pendingSound as the index, so this records the sound just
                    // started.
                    currentSound=pendingSound;
                    System.out.println("PlaySOund"+index);
                }
                pendingSound=-1;
            } catch(Exception me) {
                System.out.println("Play Music Error "+index+","+me.toString());
            }
        }

        /**
         * Tone data in the Nokia FORMAT_TONE encoding, one entry per sound index: 0 for the menu,
         * 1 for game over, 2 and 3 during the boss sequence, and 4 for play.
         */
        byte[][] soundData={
            {2, 74, 58, 64, 4, 0, 23, 20, 77, 4, -102, 66, 8, 52, -46, 16, 56, -108, -107, -119, 114,
                    0, 0},
            {2, 74, 58, 64, 4, 0, 43, 28, 78, 36, -24, 65, 4, 32, 66, -124, -22, 78, -92, 32, 70, -92, 24, -125,
                    109, 32, 66, 16, 73, 26, -112, 97, 42, -112, 97, 50, -128, 0},
            {2, 74, 58, 64, 4, 0, 49, 28, 86, 5, 96, 86, 5, 104, 86, -124, 24, 94, 5, -32, 94, 5, -22, 78, 4,
                    -32, 78, 4, -24, 78, -124, 40, 66, -120, 53, 83, -107, 73, 58, -107, 0, 0},
            {2, 74, 58, 64, 4, 0, -105, 40, 110, -122, 40, 74, -120, 51, 68, -103, -95, 74, 32, -35, 18, 110,
                    -123, -88, 70, -120, 49, 68, -106, -95, 26, 32, -59, 18, 110, -123, -88, 70, -120, 49, 68, -106,
                    -95, 42, 32, -59, 18, 110, -123, -88, 74, -120, 49, 68, -101, -95, 106, 17, -94, 12, 81, 38, -24,
                    90, -124, 104, -125, 20, 73, -70, 22, -95, 26, 32, -59, 18, 98, -123, 40, -125, 116, 45, 68, -104,
                    -95, 42, 32, -51, 11, 81, 38, 40, 82, -120, 55, 66, -44, 0},
            {2, 74, 58, 64, 4, 0, -7, 30, -125, 85, 33, 3, 85, 33, 4, -111, -118, 13, 69, 37, 26, 77, -92, 88,
                    -125, 85, 33, 3, 85, 33, 4, -111, -118, 13, 69, 37, 26, 77, -92, 88, -125, 85, 33, 3, 85, 33, 4,
                    -111, -118, 13, 69, 37, 26, 77, -92, 88, -125, 85, 33, 3, 85, 33, 4, -111, -118, 13, 69, 36, -38,
                    81, -91, 98, -125, -107, 33, 3, -107, 33, 4, -109, -118, 14, 69, 37, -102, 85, -92, -40, -125, -107,
                    33, 3, -107, 33, 4, -109, -118, 14, 69, 37, -102, 85, -92, -40, -125, -107, 33, 3, -107, 33, 4,
                    -109, -118, 14, 69, 37, -102, 85, -92, -40, -125, -107, 33, 3, -107, 33, 4, -109, -118, 14, 69, 37,
                    90, 89, -91, -40, 90, -91, -86, 66, 5, 74, 66, 4, -22, 78, -92, 32, 84, -92, 32, 90, -91, -86, 66,
                    5, 74, 66, 4, -22, 78, -92, 32, 84, -96, 0}
        };
    }

    
    /**
     * Builds the canvas once; it reads its size here, before it is shown.
     */
    public contra2() {
        display = Display.getDisplay(this);
        canvas=new GameCanvas();
    }
    
    /**
     * Starts the loop on the first start; later starts only show the canvas again, since the
     * thread keeps running while the app is paused.
     */
    public void startApp() {
        if(firstStart) {
            firstStart=false;
            display.setCurrent(canvas);
            Thread thread=new Thread(canvas);
            thread.start();
        } else {
            display.setCurrent(canvas);
            canvas.resume();
        }
    }
    
    /**
     * Same steps as hideNotify: stop music, request a pause if a game is running, clear keys and
     * force a full redraw.
     */
    public void pauseApp() {
        canvas.stopMusicIfPlaying();
        canvas.quitRequested=true;
        canvas.redrawAll=true;
        if(canvas.state==2 && (canvas.lives>0 || canvas.playerState<6) && canvas.bossDown==false) {
            canvas.pausePending=true;
        }
        canvas.keyState=0;
        
    }
    
    /**
     * Stops any music; the loop thread ends only through exitFlag.
     */
    public void destroyApp(boolean unconditional) {
        System.out.println("AAA2");
        canvas.stopMusicIfPlaying();
    }
    
}
