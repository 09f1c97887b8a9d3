package testkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a folder's MIDlet inside the test JVM with MicroEmulator's Headless host, as BUILD.md lays out,
 * and drives the screen it shows: keys, commands, paint. Record stores are files under
 * target/home: each test method starts with none, and a second start in the same test method is a restart
 * that finds what the first one saved.
 */
public final class Phone {

    private static String lastCaller;

    private Phone() {
    }

    /** Starts the MIDlet class with any extra emulator options and waits for its first screen. */
    public static MIDlet start(String midletClass, String... options) {
        String caller = caller();
        if (!caller.equals(lastCaller)) {
            end(MIDletBridge.getCurrentMIDlet());
            File home = new File("target/home");
            System.setProperty("user.home", home.getAbsolutePath());
            delete(new File(home, ".microemulator"));
            lastCaller = caller;
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[options.length + 5];
        args[0] = "--rms";
        args[1] = "file";
        args[2] = "--appclassloader";
        args[3] = "system";
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = midletClass;
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before
                || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(midletClass + " showed no screen");
            }
            sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Ends an earlier test's MIDlet before its record stores go, so that it writes none into the next test's. */
    private static void end(MIDlet old) {
        if (old == null) {
            return;
        }
        final MIDletAccess access = MIDletBridge.getMIDletAccess(old);
        Thread destroy = new Thread() {
            public void run() {
                try {
                    access.destroyApp(true);
                } catch (Throwable e) {
                    // a MIDlet may refuse or fail; it is ended all the same
                }
            }
        };
        destroy.setDaemon(true);
        destroy.start();
        try {
            // a destroyApp that waits on a repaint no longer served must not hold the next test
            destroy.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (MIDletBridge.getCurrentMIDlet() == old) {
            MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext(old));
        }
    }

    /** The test method that starts the MIDlet: the frame that reflection called. */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 1; i < stack.length; i++) {
            String c = stack[i].getClassName();
            if (c.startsWith("jdk.internal.reflect.") || c.startsWith("sun.reflect.") || c.equals("java.lang.reflect.Method")) {
                return stack[i - 1].getClassName() + "." + stack[i - 1].getMethodName();
            }
        }
        return "";
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        f.delete();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Waits until the current screen is of the given class and returns it. */
    public static <T> T waitFor(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected a " + type.getName() + " on screen, found " + current());
            }
            sleep(20);
        }
        return type.cast(current());
    }

    /** Presses and releases a key on the current canvas, as the event thread would. */
    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void press(int code) {
        invoke(current(), "keyPressed", code);
    }

    public static void release(int code) {
        invoke(current(), "keyReleased", code);
    }

    /** Picks the command with this label on the current screen through its listener. */
    public static void command(String label) {
        Displayable d = current();
        Vector commands = (Vector) invoke(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                ((CommandListener) invoke(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Paints the canvas into an image of its size and returns the ARGB pixels. */
    public static int[] paint(final Canvas canvas) {
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // on the event thread, as the display paints, so that it never runs beside the game's own paint
        onEventThread(new Callable<Object>() {
            public Object call() {
                return invoke(canvas, "paint", image.getGraphics());
            }
        }, "paint " + canvas);
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return rgb;
    }

    /** Runs the task on the event thread, after what is queued there, and waits for it; what names the work, for the error. */
    public static Object onEventThread(Callable<Object> task, String what) {
        FutureTask<Object> running = new FutureTask<Object>(task);
        Display.getDisplay(midlet()).callSerially(running);
        try {
            return running.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // call() throws no checked exception: the cause is an Error (such as invoke's AssertionError) or unchecked
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (RuntimeException) e.getCause();
        } catch (Exception e) {
            throw new AssertionError("the event thread did not " + what);
        }
    }

    /** Calls a method, whatever its access, found on the object's class or a superclass. */
    public static Object invoke(Object target, String name, Object... args) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    try {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " on " + target);
    }

    /** Reads a field, whatever its access, of the object's class or a superclass. */
    public static Object field(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name + " on " + target);
    }

    /** Writes a field, whatever its access, of the object's class or a superclass. */
    public static void set(Object target, String name, Object value) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name + " on " + target);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
