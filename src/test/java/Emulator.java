import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.*;
import org.microemu.device.ui.EventDispatcher; // by name: the MIDlet has an EventDispatcher class of its own

/**
 * Runs a MIDlet in MicroEmulator inside this JVM, headless, and drives it like a user (commands, keys, form
 * fields), reading screens, alerts and what a Displayable paints. One emulator and one in-memory RMS per JVM;
 * not for parallel tests. MIDlet code triggered here runs on the emulator's "event-thread"; what it throws there
 * is rethrown as AssertionError by the next harness call (instead of killing that thread, as the emulator would).
 */
public final class Emulator {
    /** Longest wait for the event thread to finish a harness task (e.g. a blocking commandAction). */
    public static long timeoutMs = 10000;
    /** Device descriptor read when the emulator is first set up (once per JVM), e.g. "org/microemu/device/default/siemens.xml". */
    public static String device = System.getProperty("emulator.device", DeviceImpl.DEFAULT_LOCATION);
    private static Common common;
    private static MIDlet midlet;
    private static volatile Throwable failure;           // first exception MIDlet code threw on an event thread
    private static volatile long events;                 // events run so far by the event threads
    private static volatile RuntimeException startError; // last error the emulator reported
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    private Emulator() {}

    /** The device's Java class (the descriptor gives skin, size, keys): its event dispatcher survives and records exceptions. */
    public static class Device extends J2SEDevice {
        private final UIFactory base = super.getUIFactory(), ui = new UIFactory() {
            public EventDispatcher createEventDispatcher(Display d) { return startDispatcher(); }
            public AlertUI createAlertUI(Alert a) { return base.createAlertUI(a); }
            public CanvasUI createCanvasUI(Canvas c) { return base.createCanvasUI(c); }
            public CommandUI createCommandUI(Command c) { return base.createCommandUI(c); }
            public FormUI createFormUI(Form f) { return base.createFormUI(f); }
            public ListUI createListUI(javax.microedition.lcdui.List l) { return base.createListUI(l); }
            public TextBoxUI createTextBoxUI(TextBox t) { return base.createTextBoxUI(t); }
        };
        @Override public UIFactory getUIFactory() { return ui; }
        private static EventDispatcher startDispatcher() { // as J2SEDevice's, plus the try/catch
            EventDispatcher d = new EventDispatcher() {
                @Override protected void post(Event e) { try { super.post(e); } catch (Throwable t) { record(t); } finally { events++; } }
            };
            Thread t = new Thread(d, EventDispatcher.EVENT_DISPATCHER_NAME); // Display.serviceRepaints checks this name
            t.setDaemon(true); t.start();
            return d;
        }
    }

    // ---- lifecycle ----

    /** Stops any running MIDlet, resets midletClass's statics, runs startApp on this thread, waits for its screens. */
    public static MIDlet start(String midletClass) {
        stop();
        failure = null; startError = null;
        if (common == null) {
            new Headless(); // the emulator core with a no-UI display; it calls System.exit only when given --quit
            common = (Common) MIDletBridge.getMicroEmulator();
            Message.addListener((level, title, text, t) -> { if (level == Message.ERROR) startError = new IllegalStateException(title + ": " + text, t); });
        }
        // parsing again keeps the device and the record store manager made by the first start
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midletClass)),
            new DeviceEntry("Device", null, device, true, false), Device.class);
        try { resetStatics(Class.forName(midletClass)); } catch (ClassNotFoundException e) { throw new IllegalArgumentException(e); }
        common.initMIDlet(true); // new MIDlet, startApp; on failure the emulator logs and starts its Launcher
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            destroyLauncher();
            throw startError != null ? startError : new IllegalStateException("MIDlet not started");
        }
        midlet = m;
        settle();
        return m;
    }

    /** Exits as the emulator does when closed: destroyApp(true) (unless notifyDestroyed ran), Display threads end. RMS kept. */
    public static void stop() {
        if (midlet == null) return;
        try {
            MIDletContext c = MIDletBridge.getMIDletContext(midlet);
            if (c != null) c.getMIDletAccess().destroyApp(true);
            destroyLauncher();
        } catch (Exception e) { throw new RuntimeException(e); }
        finally { midlet = null; MIDletBridge.setCurrentMIDlet(null); stopAppThreads(); }
    }
    /**
     * Ends the threads of the app's own classes (default package), which a phone ends with its VM. A loop with a
     * running flag is let end by itself, and a thread is stopped only while it waits in yield, sleep or wait in the
     * app's own code: stopped inside an HTTP poll it can leave the JDK's shared keep-alive cache locked, and stopped
     * while it exits, the JDK's cleaner ends the JVM. One that comes to no such wait within 5 s is left running.
     */
    private static final Method STOP0;
    static {
        try { STOP0 = Thread.class.getDeclaredMethod("stop0", Object.class); STOP0.setAccessible(true); } // needs --add-opens java.base/java.lang
        catch (NoSuchMethodException e) { throw new ExceptionInInitializerError(e); }
    }
    @SuppressWarnings("deprecation")
    private static void stopAppThreads() {
        List<Thread> app = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t != Thread.currentThread() && t.getClass().getName().indexOf('.') < 0) app.add(t);
        for (Thread t : app) {
            try { Field f = t.getClass().getDeclaredField("running"); f.setAccessible(true); f.setBoolean(t, false); }
            catch (ReflectiveOperationException e) { } // no such flag
        }
        long end = System.currentTimeMillis() + 5000;
        for (Thread t : app) {
            while (t.isAlive() && System.currentTimeMillis() < end) {
                t.suspend();
                boolean waits = waitsInAppCode(t.getStackTrace());
                try {
                    if (waits) STOP0.invoke(t, new ThreadDeath()); // thrown where it waits once resumed (Thread.stop resumes first)
                } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
                finally { t.resume(); }
                try { t.join(waits ? 1000 : 10); } catch (InterruptedException e) { throw new RuntimeException(e); }
                if (waits) break;
            }
        }
    }
    private static boolean waitsInAppCode(StackTraceElement[] stack) {
        int i = 0;
        while (i < stack.length && (stack[i].getClassName().equals("java.lang.Thread") || stack[i].getClassName().equals("java.lang.Object"))
            && Arrays.asList("yield", "sleep", "wait").contains(stack[i].getMethodName())) i++;
        return i > 0 && i < stack.length && stack[i].getClassName().indexOf('.') < 0;
    }
    private static void destroyLauncher() { // the emulator starts its Launcher MIDlet after notifyDestroyed
        MIDletAccess l = MIDletBridge.getMIDletAccess();
        try { if (l != null && l.midlet instanceof Launcher) l.destroyApp(true); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Deletes all record stores (the in-memory RMS lives as long as the JVM, across starts). */
    public static void clearStores() { if (common != null && common.getRecordStoreManager() != null) common.getRecordStoreManager().deleteStores(); }

    /** False once stopped or after the MIDlet called notifyDestroyed. */
    public static boolean running() { return midlet != null && MIDletBridge.getMIDletContext(midlet) != null; }
    public static MIDlet midlet() { return midlet; }

    /** Sets c's static non-final fields back to their values after c's first initialisation (the first call records them). */
    public static void resetStatics(Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            try {
                if (!initialStatics.containsKey(f)) initialStatics.put(f, copy(f.get(null)));
                else f.set(null, copy(initialStatics.get(f)));
            } catch (IllegalAccessException e) { throw new RuntimeException(e); }
        }
    }
    private static Object copy(Object v) { // fresh copies of the mutable containers a MIDlet may keep in statics
        if (v instanceof Hashtable) return ((Hashtable<?, ?>) v).clone();
        if (v instanceof Vector) return ((Vector<?>) v).clone();
        if (v == null || !v.getClass().isArray()) return v;
        Object a = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
        System.arraycopy(v, 0, a, 0, Array.getLength(v));
        return a;
    }

    // ---- threading ----

    public static Display display() { if (!running()) throw new IllegalStateException("MIDlet not running"); return Display.getDisplay(midlet); }
    private static DisplayAccess access() { display(); return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** Runs r on the MIDlet's event thread after the events queued before, waits for it, rethrows failures. */
    public static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> { try { r.run(); } catch (Throwable t) { record(t); } finally { done.countDown(); } });
        try { if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) throw new AssertionError("event thread busy for " + timeoutMs + " ms: " + eventThreadStack()); }
        catch (InterruptedException e) { throw new RuntimeException(e); }
        check();
    }

    /** Waits until the event queue is empty, so queued setCurrent, key and paint events have run. */
    public static void settle() {
        for (int i = 0; i < 100 && running(); i++) {
            long before = events; long[] seen = new long[1];
            onEventThread(() -> seen[0] = events);
            if (seen[0] == before) return; // no other event ran between queueing the marker and running it
        }
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }
    private static void record(Throwable t) { if (failure == null) failure = t; t.printStackTrace(); }
    /** Rethrows, once, what MIDlet code threw on an event thread. */
    public static void check() {
        Throwable t = failure;
        if (t != null) { failure = null; throw new AssertionError("MIDlet code threw on the event thread: " + t, t); }
    }
    private static String eventThreadStack() {
        StringBuilder sb = new StringBuilder();
        Thread.getAllStackTraces().forEach((t, st) -> { if (t.getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME) && st.length > 3) sb.append(Arrays.toString(st)); });
        return sb.toString();
    }

    // ---- screens and commands ----

    /** The Displayable shown once queued events have run. */
    public static Displayable current() { settle(); return display().getCurrent(); }

    /** Polls current() every 20 ms until p holds; else AssertionError telling what is shown. */
    public static Displayable waitFor(Predicate<Displayable> p, long timeout) {
        for (long end = System.currentTimeMillis() + timeout; ; ) {
            Displayable d = current();
            if (p.test(d)) return d;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out, showing " + describe(d));
            sleep(20);
        }
    }
    public static <T extends Displayable> T waitFor(Class<T> type, long timeout) { return type.cast(waitFor(type::isInstance, timeout)); }
    public static Displayable waitForTitle(String title, long timeout) { return waitFor(d -> d != null && title.equals(d.getTitle()), timeout); }

    /** Class, title and command labels of d. */
    public static String describe(Displayable d) {
        if (d == null) return "nothing";
        List<String> labels = new ArrayList<>(); for (Command c : commands(d)) labels.add(c.getLabel());
        return d.getClass().getName() + " '" + d.getTitle() + "' " + labels;
    }

    /** The commands of d if it is shown (those the emulator puts on soft keys and in its menu). */
    public static List<Command> commands(Displayable d) {
        List<Command> r = new ArrayList<>();
        DisplayableUI ui = running() ? access().getCurrentUI() : null;
        if (ui != null && d == display().getCurrent()) for (Object o : ui.getCommandsUI()) r.add(((CommandUI) o).getCommand());
        return r;
    }

    /** Picks the command with this (short or long) label on the current screen, as from the soft keys / menu. */
    public static void command(String label) {
        Displayable d = current();
        for (Command c : commands(d)) if (label.equals(c.getLabel()) || label.equals(c.getLongLabel())) { fire(c, d); return; }
        throw new AssertionError("no command '" + label + "' on " + describe(d));
    }
    /** The emulator's path for a picked command, DisplayAccess.commandAction, run on the event thread; then settles. */
    public static void fire(Command c, Displayable d) { DisplayAccess da = access(); onEventThread(() -> da.commandAction(c, d)); settle(); }

    /** On a List: highlights index and presses FIRE (an IMPLICIT list then fires its select command). */
    public static void select(int index) {
        Choice l = (javax.microedition.lcdui.List) current();
        onEventThread(() -> l.setSelectedIndex(index, true));
        key(keyCode(Canvas.FIRE));
    }
    public static void select(String entry) { select(indexOf((Choice) current(), entry)); }
    private static int indexOf(Choice c, String entry) {
        for (int i = 0; i < c.size(); i++) if (c.getString(i).equals(entry)) return i;
        throw new AssertionError("no entry '" + entry + "' in " + c);
    }

    // ---- keys ----

    /** The device's key code of a game action: UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5 (GAME_A..D: keys 1, 3, 7, 9). */
    public static int keyCode(int gameAction) { return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction); }

    /** keyPressed + keyReleased of a raw key code to the current Displayable through DisplayAccess, as the input method does. */
    public static void key(int keyCode) { DisplayAccess da = access(); da.keyPressed(keyCode); da.keyReleased(keyCode); settle(); }

    /** Holds a key for ms: keyPressed, keyRepeated every 100 ms, keyReleased. */
    public static void keyHeld(int keyCode, long ms) {
        DisplayAccess da = access();
        long end = System.currentTimeMillis() + ms;
        da.keyPressed(keyCode);
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            sleep(Math.min(100, left));
            if (System.currentTimeMillis() < end) da.keyRepeated(keyCode);
        }
        da.keyReleased(keyCode);
        settle();
    }

    // ---- forms and alerts ----

    /** The item with this label on the current Form. */
    public static Item item(String label) {
        Displayable d = current();
        if (!(d instanceof Form)) throw new AssertionError("not a Form: " + describe(d));
        Form f = (Form) d; List<String> labels = new ArrayList<>();
        for (int i = 0; i < f.size(); i++) { if (label.equals(f.get(i).getLabel())) return f.get(i); labels.add(f.get(i).getLabel()); }
        throw new AssertionError("no item '" + label + "' on " + describe(d) + ", items " + labels);
    }

    /** Sets the text of the TextField with this label (notifying the ItemStateListener), or of the current TextBox. */
    public static void setField(String label, String text) {
        Displayable d = current();
        if (d instanceof TextBox) { onEventThread(() -> ((TextBox) d).setString(text)); return; }
        TextField f = (TextField) item(label);
        onEventThread(() -> { f.setString(text); f.notifyStateChanged(); });
    }

    /** Selects entry index of the ChoiceGroup with this label (notifying the ItemStateListener). */
    public static void choose(String label, int index) {
        ChoiceGroup g = (ChoiceGroup) item(label);
        onEventThread(() -> { g.setSelectedIndex(index, true); g.notifyStateChanged(); });
    }
    public static void choose(String label, String entry) { choose(label, indexOf((ChoiceGroup) item(label), entry)); }

    /** What an item shows: TextField/StringItem text, selected ChoiceGroup entry, Gauge value. */
    public static String text(String label) {
        Item i = item(label);
        if (i instanceof TextField) return ((TextField) i).getString();
        if (i instanceof StringItem) return ((StringItem) i).getText();
        if (i instanceof Gauge) return String.valueOf(((Gauge) i).getValue());
        if (!(i instanceof ChoiceGroup)) return String.valueOf(i);
        ChoiceGroup g = (ChoiceGroup) i;
        return g.getSelectedIndex() < 0 ? null : g.getString(g.getSelectedIndex());
    }

    /** The Alert shown, else AssertionError. */
    public static Alert alert() { Displayable d = current(); if (d instanceof Alert) return (Alert) d; throw new AssertionError("no Alert, showing " + describe(d)); }
    /** "title: text" of the Alert shown. */
    public static String alertText() { Alert a = alert(); return a.getTitle() + ": " + a.getString(); }
    /** Fires the shown Alert's first command: the default "OK" shows the screen that was current before (or given as next). */
    public static void dismissAlert() { Alert a = alert(); fire(commands(a).get(0), a); }

    // ---- painting ----

    /** An offscreen rendering: the image, its pixels and the strings drawn. */
    public static final class Shot {
        public final Image image;
        public final List<String> texts = new ArrayList<>();
        Shot(Image image) { this.image = image; }
        /** 0xRRGGBB at (x, y). */
        public int rgb(int x, int y) { return ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(x, y) & 0xffffff; }
        public boolean shows(String s) { return texts.stream().anyMatch(t -> t.contains(s)); }
        @Override public String toString() { return texts.toString(); }
    }

    /** Calls d.paint on the event thread with the Graphics of a mutable Image of d's size; its exceptions are rethrown. */
    public static Shot paint(Displayable d) {
        J2SEMutableImage img = (J2SEMutableImage) Image.createImage(d.getWidth(), d.getHeight());
        Shot shot = new Shot(img);
        Graphics2D g2 = (Graphics2D) img.getImage().getGraphics();
        g2.setClip(0, 0, img.getWidth(), img.getHeight()); // as J2SEMutableImage.getGraphics(): Screens need a clip
        Graphics g = new J2SEDisplayGraphics(g2, img) { // drawChar(s)/drawSubstring end here too
            @Override public void drawString(String s, int x, int y, int anchor) { shot.texts.add(s); super.drawString(s, x, y, anchor); }
        };
        g.setColor(0);
        onEventThread(() -> {
            try {
                Method m = Displayable.class.getDeclaredMethod("paint", Graphics.class); // on a Canvas: the app's paint
                m.setAccessible(true); m.invoke(d, g);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        });
        return shot;
    }
    public static Shot paint() { return paint(current()); }
}
