import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.*;

/**
 * Runs a MIDlet in MicroEmulator without a window: a 240x320 device, record stores in memory.
 * The MIDlet's classes come from the emulator's MIDlet class loader (as in the window), so a test
 * reads and writes their static fields through get and set.
 */
public class Emulator implements EmulatorContext {
    /** URLs the MIDlet passed to platformRequest. */
    public final List<String> requests = new ArrayList<>();
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final J2SEInputMethod input = new J2SEInputMethod();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();
    private final ClassLoader loader;

    public Emulator(String midletClass) {
        System.setProperty("java.awt.headless", "true");
        Common common = new Common(this);
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory",
                "--resizableDevice", "240", "320", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        loader = midlet().getClass().getClassLoader();
    }

    public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    /** Boots WuLin and starts a new game on the first slot; returns once play (scene 38) runs. */
    public static Emulator inNewGame() {
        Emulator emu = new Emulator("WuLin");
        if (!emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 2, 20000)) throw new AssertionError("no main menu");
        emu.tap(-5);
        emu.tap(-5);
        if (!emu.waitUntil(() -> emu.getInt("GameEngine", "state") == 38, 20000)) throw new AssertionError("no level");
        return emu;
    }

    /** A static field of one of the MIDlet's classes, such as get("GameEngine", "state"). */
    public Object get(String className, String field) {
        try {
            return staticField(className, field).get(null);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    public int getInt(String className, String field) { return ((Number) get(className, field)).intValue(); }

    public void set(String className, String field, Object value) {
        try {
            staticField(className, field).set(null, value);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    private Field staticField(String className, String field) throws ReflectiveOperationException {
        Field f = Class.forName(className, true, loader).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    public Displayable current() { return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent(); }

    /** Presses a key for 100 ms, then waits 100 ms. Key codes: -1 up, -2 down, -3 left, -4 right,
     *  -5 fire, -6 left soft, -7 right soft, '0'..'9', '*', '#'. */
    public void press(int keyCode) { keyDown(keyCode); sleep(100); keyUp(keyCode); sleep(100); }

    /** As the emulator's keypad: keyPressed (keyRepeated if already down) on the event thread. */
    public void keyDown(int keyCode) { input.buttonPressed(button(keyCode), '\0'); }

    /** keyReleased reaches the canvas 50 ms later, as in the emulator's window. */
    public void keyUp(int keyCode) { input.buttonReleased(button(keyCode), '\0'); }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        throw new IllegalArgumentException("no key " + keyCode);
    }

    /** Holds a key until the condition holds (at most 6 s), then releases it. */
    public void walk(int keyCode, BooleanSupplier until) {
        keyDown(keyCode);
        boolean reached = waitUntil(until, 6000);
        keyUp(keyCode);
        frames(3);
        if (!reached) throw new AssertionError("walk did not get there");
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Waits until the condition holds; false if it still does not after timeoutMs. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
        return true;
    }

    /** A copy of the screen as last painted, 240x320 (null before the first paint). */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        if (image == null) return null;
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        return copy;
    }

    public void saveScreen(String pngFile) throws IOException { ImageIO.write(screen(), "png", new File(pngFile)); }

    public DisplayComponent getDisplayComponent() { return screen; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    public InputStream getResourceAsStream(String name) { return midlet().getClass().getResourceAsStream(name); }
    public boolean platformRequest(String url) { requests.add(url); return false; }

    /** Holds a key for 3 painted frames, releases it and waits 3 more: a press() can fall between
     *  two slow frames (gc) and be lost, a tap cannot. */
    public void tap(int keyCode) { keyDown(keyCode); frames(3); keyUp(keyCode); sleep(60); frames(3); }

    /** Waits until GameEngine.frameCounter (one step per painted frame) has moved n times. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            int f = getInt("GameEngine", "frameCounter");
            waitUntil(() -> getInt("GameEngine", "frameCounter") != f, 2000);
        }
    }

    /** An instance field of a game object, e.g. field(get("SceneManager", "player"), "posX"). */
    public static Object field(Object o, String name) {
        try { return instanceField(o, name).get(o); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    public static void setField(Object o, String name, Object value) {
        try { instanceField(o, name).set(o, value); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    private static Field instanceField(Object o, String name) throws NoSuchFieldException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { /* look in the superclass */ }
        }
        throw new NoSuchFieldException(name);
    }

    /** A script variable of GameEngine by name, Integer.MIN_VALUE when it is not declared. */
    public int variable(String name) {
        List<String> names = Arrays.asList(Arrays.copyOf((String[]) get("GameEngine", "variableNames"), getInt("GameEngine", "variableCount")));
        return names.contains(name) ? ((int[]) get("GameEngine", "variableValues"))[names.indexOf(name)] : Integer.MIN_VALUE;
    }

    /** Runs script commands as a level script would (ops are the command letters' codes). */
    public void script(byte[] ops, String[]... params) {
        set("GameEngine", "commandOps", ops);
        set("GameEngine", "commandParams", params);
        set("GameEngine", "commandCount", ops.length);
        set("GameEngine", "commandIndex", 0);
        set("GameEngine", "commandState", 3);
        if (!waitUntil(() -> getInt("GameEngine", "commandIndex") == ops.length, 2000)) throw new AssertionError("the list stopped at " + getInt("GameEngine", "commandIndex"));
    }

    /** The NPC the hero touches while its talk prompt shows (prompt action 5), else null. */
    public Object promptingNpc() {
        Object npc = get("Player", "touchedNpc");
        return npc != null && (Integer) field(field(npc, "promptSprite"), "action") == 5 ? npc : null;
    }

    /** A touch at x, y as the emulator's screen gives it: pointerPressed on the event thread. */
    public void pointerDown(int x, int y) { input.pointerPressed(x, y); sleep(100); }

    public void pointerUp(int x, int y) { input.pointerReleased(x, y); sleep(100); }
}
