import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.nokia.mid.ui.FullCanvas;

/**
 * Test helper: the MIDlet in MicroEmulator's default device without a window, as the Headless
 * launcher sets it up, driven one painted frame at a time.
 */
public class Game {
    static boolean booted;
    final MIDlet midlet;
    final Canvas canvas;
    final Graphics g;

    /** A new MIDlet of the class game; the record store starts empty unless keepStore is set. */
    Game(boolean keepStore,Class game) throws Exception {
        // The emulator is set up once per JVM, and every later Game reuses it.
        if(!booted) {
            Common common=(Common)field(Headless.class,"emulator").get(new Headless());
            // With "--rms memory" the record stores live only in this JVM's memory, so a Game made
            // with keepStore can read what an earlier Game in the same run saved.
            common.initParams(new ArrayList(Arrays.asList("--rms","memory")),
                    new DeviceEntry("Default device",null,"org/microemu/device/default/device.xml",true,false),
                    J2SEDevice.class);
            booted=true;
        }
        // Set before the MIDlet is built, so that the new instance is tied to this fresh context
        // rather than to an earlier test's.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        if(!keepStore) {
            // Deleting a store that does not exist throws; the exception is dropped because an
            // empty store is what is wanted either way.
            try {
                RecordStore.deleteRecordStore("CONTRA1");
            } catch(Exception e) {
            }
        }
        // Frames are painted into this off-screen 176 by 220 image and never shown.
        g=Image.createImage(176,220).getGraphics();
        midlet=(MIDlet)game.newInstance();
        // The game's startApp is not called here, so its own frame loop is not running and only
        // frame() moves play on.
        canvas=(Canvas)field(game,"canvas").get(midlet);
    }

    Game(boolean keepStore) throws Exception {
        this(keepStore,contra2.class);
    }

    Game() throws Exception {
        this(false);
    }

    /**
     * Searches the class, then each superclass, and returns the first declaration found, so a
     * subclass field hides one of the same name further up. Throws NoSuchFieldException when no
     * class declares it.
     */
    static Field field(Class c,String name) throws Exception {
        for(; c!=null; c=c.getSuperclass()) {
            try {
                Field f=c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch(NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object get(String name) throws Exception {
        return field(canvas.getClass(),name).get(canvas);
    }

    int i(String name) throws Exception {
        return ((Integer)get(name)).intValue();
    }

    boolean b(String name) throws Exception {
        return ((Boolean)get(name)).booleanValue();
    }

    int[] ints(String name) throws Exception {
        return (int[])get(name);
    }

    void set(String name,Object value) throws Exception {
        field(canvas.getClass(),name).set(canvas,value);
    }

    /** Calls a method of the canvas (or of the MIDlet, where the canvas has none) by name. */
    Object call(String name,Object... args) throws Exception {
        // The canvas is searched before the MIDlet. A method is matched by name and argument count
        // only, so two overloads with the same count cannot be told apart. Primitive arguments
        // arrive boxed and invoke unboxes them; a void method returns null.
        for(Object target : new Object[] {canvas,midlet}) {
            for(Class c=target.getClass(); c!=null; c=c.getSuperclass()) {
                for(Method m : c.getDeclaredMethods()) {
                    if(m.getName().equals(name) && m.getParameterTypes().length==args.length) {
                        m.setAccessible(true);
                        return m.invoke(target,args);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * One frame is one direct paint call on the test thread, with no repaint going through the
     * emulator.
     */
    void frame() throws Exception {
        call("paint",g);
    }

    void frames(int n) throws Exception {
        for(int k=0; k<n; k++) {
            frame();
        }
    }

    /** Paints frames until the state is reached, failing after limit frames. */
    void until(int state,int limit) throws Exception {
        // The state is checked before each frame, so nothing is painted when the state has already
        // been reached.
        for(int k=0; i("state")!=state; k++) {
            if(k>=limit) {
                throw new AssertionError("state "+i("state")+" after "+limit+" frames, wanted "+state);
            }
            frame();
        }
    }

    int code(int action) {
        return canvas.getKeyCode(action);
    }

    void press(int keyCode) throws Exception {
        call("keyPressed",keyCode);
    }

    void release(int keyCode) throws Exception {
        call("keyReleased",keyCode);
    }

    /**
     * Press and release both fall between two frames. Only a key handler that records the press
     * itself will see it; holding a key needs press, some frames, then release.
     */
    void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
    }

    void action(int gameAction) throws Exception {
        key(code(gameAction));
    }

    /** From a new MIDlet: loading, then the menu's first frame. */
    Game menu() throws Exception {
        // The extra frame is the menu's first.
        until(1,20);
        frame();
        return this;
    }

    /** From the menu: Start, the Ready screen, and the first frame of play. */
    Game play() throws Exception {
        // The menu cursor starts on Start, entry 0.
        action(Canvas.FIRE);
        until(2,40);
        frame();
        return this;
    }

    /**
     * Frames of play with the respawn protection held on: enemy shots and shells then miss the
     * player and enemies hold their fire, so a scripted walk isn't cut short by a knock-down.
     */
    void safeFrames(int n) throws Exception {
        for(int k=0; k<n; k++) {
            set("shootReady",0);
            frame();
        }
    }

    /** Holds LEFT or RIGHT, one safe frame at a time, until the player stands at x. */
    void walkTo(int x) throws Exception {
        for(int k=0; i("playerX")!=x; k++) {
            if(k>=60) {
                throw new AssertionError("player at "+i("playerX")+", wanted "+x);
            }
            // The direction is chosen again each frame, so an overshoot turns the player back. A
            // step that keeps jumping past x fails after 60 frames.
            int c=code(i("playerX")<x ? Canvas.RIGHT : Canvas.LEFT);
            press(c);
            safeFrames(1);
            release(c);
        }
    }

    /** Safe frames until the field has the value, failing after limit frames. */
    void safeUntil(String name,int value,int limit) throws Exception {
        for(int k=0; i(name)!=value; k++) {
            if(k>=limit) {
                throw new AssertionError(name+" is "+i(name)+" after "+limit+" frames, wanted "+value);
            }
            safeFrames(1);
        }
    }

    /** The used bullet entries, in list order. */
    java.util.List<Integer> entries() throws Exception {
        java.util.List<Integer> entries=new ArrayList<Integer>();
        int[] b=ints("bullets");
        // Each entry is 8 ints, with the next entry's index at offset 7. For example, entry 3's
        // next is b[31]. Exactly bulletCount entries are followed from listHead, so the end marker
        // in the last entry is never used as an index.
        for(int e=i("listHead"),n=i("bulletCount"); n>0; n--,e=b[e*8+7]) {
            entries.add(e);
        }
        return entries;
    }

    /** Ids of the used bullet entries, in list order. */
    java.util.List<Integer> bulletIds() throws Exception {
        java.util.List<Integer> ids=new ArrayList<Integer>();
        for(int e : entries()) {
            ids.add(ints("bullets")[e*8]);
        }
        return ids;
    }

    /**
     * Loads the game's classes anew, with resource streams that hand out at most 7 bytes a read,
     * as a phone's may.
     */
    static class Trickle extends ClassLoader {
        Trickle() {
            super(Game.class.getClassLoader());
        }

        protected Class loadClass(String name,boolean resolve) throws ClassNotFoundException {
            // Only classes named from "contra2" are loaded here, inner classes included, so that
            // their resource reads go through this loader's slow streams. All other classes come
            // from the parent.
            if(!name.startsWith("contra2")) {
                return super.loadClass(name,resolve);
            }
            Class c=findLoadedClass(name);
            if(c==null) {
                try {
                    InputStream in=getParent().getResourceAsStream(name+".class");
                    ByteArrayOutputStream code=new ByteArrayOutputStream();
                    for(int b; (b=in.read())>=0; ) {
                        code.write(b);
                    }
                    c=defineClass(name,code.toByteArray(),0,code.size());
                } catch(IOException e) {
                    throw new ClassNotFoundException(name,e);
                }
            }
            return c;
        }

        public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
                public int read(byte[] b,int off,int len) throws IOException {
                    // FilterInputStream's read(byte[]) goes through this method, so it is capped
                    // too. The single-byte read() is left as it is.
                    return super.read(b,off,Math.min(len,7));
                }
            };
        }
    }

    static final int SOFT1=FullCanvas.KEY_SOFTKEY1,SOFT2=FullCanvas.KEY_SOFTKEY2;
}
