/*
 * Runs two copies of the game in one JVM and makes them play each other over BlueCove's emulated
 * Bluetooth, which this class hosts through an RMI server. PhoneLoader drives one copy entirely by
 * reflection: static methods and fields by class name, public methods on objects it returned, and
 * polling until a deadline. The tests run in name order and build on each other's screens and
 * connection: advertise, discover, join, play and pause in sync, end a round, quit, reconnect,
 * lose the link, time out and back out. The only state shared between tests is the two static
 * phones and the running emulator server.
 */
package cc.jmap.btgames.jump;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.rmi.Server;

/**
 * Two unmodified phones in one JVM, each in its own class loader (own emulator, own game
 * statics, own Bluetooth device), meeting over the emulated radio that this test hosts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {
    /**
     * Port of the emulator's RMI registry; the same string goes to the system property and to
     * Server.start, so both copies reach one emulated radio.
     */
    static final String PORT = "18090";
    /**
     * Created once in twoPhones and never reset, so each test starts on whatever screen the
     * previous test left.
     */
    static PhoneLoader host;
    static PhoneLoader guest;

    /** One phone: calls into its own copy of Phone and the game by reflection. */
    static final class PhoneLoader {
        final ClassLoader loader;

        PhoneLoader(URL[] classpath) {
            // The parent is the system loader's parent, so the game, Phone and BlueCove are
            // defined again by each loader with separate statics, while JDK classes such as
            // String, Double and BufferedImage stay shared and can be compared or cast across
            // phones.
            loader = new URLClassLoader(classpath, ClassLoader.getSystemClassLoader().getParent());
        }

        <T> T in(Callable<T> work) throws Exception {
            // The context loader is switched only for the duration of the work and restored in
            // finally even when it throws, so code that resolves classes through the context
            // loader sees this phone's copy.
            Thread t = Thread.currentThread();
            ClassLoader before = t.getContextClassLoader();
            t.setContextClassLoader(loader);
            try {
                return work.call();
            } finally {
                t.setContextClassLoader(before);
            }
        }

        Object call(String cls, String method, Object... args) throws Exception {
            // Matches on name and argument count only, so among overloads of equal arity the first
            // one reflection lists wins; invoke with a null target means only static methods work,
            // and int arguments are boxed and unboxed again by reflection.
            for (Method m : loader.loadClass(qualified(cls)).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return in(() -> m.invoke(null, args));
                }
            }
            throw new NoSuchMethodException(cls + "." + method);
        }

        Field field(String cls, String name) throws Exception {
            // Any declared static, private ones included, of the named class in this phone's
            // loader; get and set below pass null as the instance, so they only reach statics.
            Field f = loader.loadClass(qualified(cls)).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }

        Object get(String cls, String name) throws Exception {
            return field(cls, name).get(null);
        }

        void set(String cls, String name, Object value) throws Exception {
            field(cls, name).set(null, value);
        }

        /** Calls a public method of one of this phone's objects. */
        Object of(Object target, String method, Object... args) throws Exception {
            // Unlike call, getMethods finds only public methods, inherited ones included, of the
            // object's runtime class.
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return in(() -> m.invoke(target, args));
                }
            }
            throw new NoSuchMethodException(method);
        }

        /** Element i of a static array, such as MasterPlayer.balls. */
        Object item(String cls, String array, int i) throws Exception {
            // Array.get boxes primitive elements; here the elements are this phone's game objects.
            return java.lang.reflect.Array.get(get(cls, array), i);
        }

        void tap(int x, int y) throws Exception {
            call("Phone", "tap", x, y);
        }

        int screen() throws Exception {
            return (Integer) call("Phone", "screen");
        }

        int state() throws Exception {
            return (Integer) call("Phone", "state");
        }

        boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
            // Polls every 20 ms and returns true once the condition holds, false only after the
            // deadline has passed; the condition is checked at least once even with zero millis,
            // and its exceptions propagate.
            long end = System.currentTimeMillis() + millis;
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
            return true;
        }

        static String qualified(String cls) {
            // A name with a dot is loaded as given, so javax.bluetooth.LocalDevice or
            // unnamed.BluetoothClient stay unchanged, while Phone becomes
            // cc.jmap.btgames.jump.Phone.
            return cls.contains(".") ? cls : "cc.jmap.btgames.jump." + cls;
        }
    }

    @BeforeClass
    public static void twoPhones() throws Exception {
        // Both properties are set before the server starts and before either phone loads any
        // class, so each copy's BlueCove picks the emulator stack on this port.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", PORT);
        Server.start(PORT);
        // Under Surefire the test classpath comes from its own property; otherwise the JVM
        // classpath is used, and both loaders receive the same URL array.
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<URL> urls = new ArrayList<URL>();
        for (String entry : path.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        URL[] classpath = urls.toArray(new URL[0]);
        host = new PhoneLoader(classpath);
        guest = new PhoneLoader(classpath);
        host.call("Phone", "startIn", 0);
        guest.call("Phone", "startIn", 0);
    }

    @Test
    public void a_hostAdvertisesInFullVersionOnly() throws Exception {
        host.tap(540, 190);
        assertEquals(4, host.screen());
        host.tap(320, 70); // host row, lite: purchase screen
        assertEquals(30, host.screen());
        host.tap(600, 340);
        // Only the host's copy of the flag changes, because each loader holds its own
        // BallJumpMidlet statics.
        host.set("BallJumpMidlet", "jmapDefineEnabled", false);
        host.tap(540, 190);
        host.tap(320, 70);
        assertEquals("waiting for guest", 5, host.screen());
    }

    /** Other discoverable phones on the radio, so that the guest's list needs two pages. */
    static void otherDevices(int count) throws Exception {
        // Each device is made on its own thread with a thread-local stack, giving it a separate
        // emulated LocalDevice; join finishes one before the next starts. With count 6 and the
        // host, discovery sees at least seven devices, more than one page of five.
        for (int i = 0; i < count; i++) {
            Thread t = new Thread(() -> {
                try {
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            t.start();
            t.join();
        }
    }

    static List<?> devices() throws Exception {
        // The guest's live static list, so its size grows while discovery runs.
        return (List<?>) guest.get("unnamed.BluetoothClient", "devices");
    }

    static int hostIndex() throws Exception {
        // The host's address is read through the host's own LocalDevice and compared as a String,
        // which both loaders share, so equals works; -1 means the guest has not found the host.
        Object local = host.call("javax.bluetooth.LocalDevice", "getLocalDevice");
        Object address = host.of(local, "getBluetoothAddress");
        List<?> found = devices();
        for (int i = 0; i < found.size(); i++) {
            if (guest.of(found.get(i), "getBluetoothAddress").equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps device i of the guest's list, turning pages with the sixth slot as needed. */
    static void tapDevice(int i) throws Exception {
        // The parity of animFrame serves as the page number and i / 5 as the wanted page, so only
        // indices below ten are reachable. Example: i = 7 needs page 1, then slot 2 taps x 190, y
        // 110 + 110 + 20 = 240; i = 3 stays on page 0 and taps x 440, y 130.
        while ((Integer) guest.get("BallJumpCanvas", "animFrame") % 2 != i / 5) {
            guest.tap(440, 230);
        }
        int slot = i % 5;
        guest.tap(slot < 3 ? 190 : 440, 110 + 55 * (slot % 3) + 20);
    }

    @Test
    public void b_guestFindsDevicesFivePerPage() throws Exception {
        // Six extra devices plus the host make at least seven, forcing a second page.
        otherDevices(6);
        guest.tap(540, 190);
        guest.tap(320, 165); // search row
        assertEquals(7, guest.screen());
        assertTrue(guest.waitFor(() -> devices().size() >= 7, 15000));
        assertTrue(hostIndex() >= 0);
        guest.tap(320, 240); // continue: shown once devices were found
        assertEquals("device list", 8, guest.screen());
        // A fresh list opens on page 0; one tap on the sixth slot moves it to page 1.
        assertEquals(0, guest.get("BallJumpCanvas", "animFrame"));
        guest.tap(440, 230); // the sixth slot turns the page
        assertEquals(1, guest.get("BallJumpCanvas", "animFrame"));
        assertEquals(8, guest.screen());
    }

    @Test
    public void c_guestJoinsAndSavesTheHost() throws Exception {
        tapDevice(hostIndex());
        assertTrue(guest.waitFor(() -> guest.screen() == 10, 20000));
        assertTrue("host: connected, start match", host.waitFor(() -> host.screen() == 6, 5000));
        String url = (String) guest.get("unnamed.BluetoothClient", "url");
        assertTrue(url, url.startsWith("btspp://"));
        String name = (String) guest.get("unnamed.BluetoothClient", "friendlyName");
        assertFalse(name.isEmpty());
        // Opened in the guest's loader with create false, so the store must already exist; record
        // 1 holds the host's name and record 2 its URL.
        Object store = guest.call("javax.microedition.rms.RecordStore", "openRecordStore", "bt", false);
        assertEquals(name, new String((byte[]) guest.of(store, "getRecord", 1)));
        assertEquals(url, new String((byte[]) guest.of(store, "getRecord", 2)));
        guest.of(store, "closeRecordStore");
    }

    /** The guest mirrors the host: balls within one frame's move, beds and objects equal. */
    static void assertGuestMirrorsHost() throws Exception {
        // Each side has three balls and three beds; ball positions may differ by up to 12 on x and
        // 25 on y, while bed endpoints must match exactly. Inactive balls and objects are only
        // compared for their active flag.
        for (String side : new String[] {"MasterPlayer", "SlaveBallManager"}) {
            for (int i = 0; i < 3; i++) {
                Object h = host.item(side, "balls", i);
                Object g = guest.item(side, "balls", i);
                assertEquals(side + " ball " + i, host.of(h, "isActive"), guest.of(g, "isActive"));
                if ((Boolean) host.of(h, "isActive")) {
                    assertEquals((Double) host.of(h, "getX"), (Double) guest.of(g, "getX"), 12.0);
                    assertEquals((Double) host.of(h, "getY"), (Double) guest.of(g, "getY"), 25.0);
                }
                h = host.item(side, "beds", i);
                g = guest.item(side, "beds", i);
                assertEquals(side + " bed " + i, host.of(h, "isVisible"), guest.of(g, "isVisible"));
                for (String end : new String[] {"getX1", "getY1", "getX2", "getY2"}) {
                    assertEquals(host.of(h, end), guest.of(g, end));
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            Object h = host.item("GameLogic", "objects", i);
            Object g = guest.item("GameLogic", "objects", i);
            assertEquals("object " + i, host.of(h, "isActive"), guest.of(g, "isActive"));
            if ((Boolean) host.of(h, "isActive")) {
                for (String member : new String[] {"getType", "getX", "getY", "getImageIndex"}) {
                    assertEquals(member, host.of(h, member), guest.of(g, member));
                }
            }
        }
    }

    static Object swipe(PhoneLoader phone, int x1, int y1, int x2, int y2) throws Exception {
        return phone.call("Phone", "swipe", x1, y1, x2, y2);
    }

    @Test
    public void d_bothPlayInSync() throws Exception {
        host.tap(250, 240); // start match (command 101)
        assertTrue(host.waitFor(() -> host.state() == 1 && guest.state() == 1, 5000));
        // Swipes are sent only after the host's first ball is live, so the match is really
        // running.
        assertTrue(host.waitFor(() -> (Boolean) host.of(host.item("MasterPlayer", "balls", 0), "isActive"), 10000));
        swipe(guest, 100, 250, 220, 260); // the guest's bed goes to the host (type 6)
        assertTrue("the guest's swipe is a bed on the host's guest side",
                host.waitFor(() -> (Boolean) host.of(host.item("SlaveBallManager", "beds", 0), "isVisible"), 3000));
        swipe(host, 300, 200, 420, 210);
        // The object is spawned and activated on the host only; the later check on the guest shows
        // that objects travel over the link.
        Object bomb = host.item("GameLogic", "objects", 2);
        host.of(bomb, "spawn", 450, 120, 3);
        host.of(bomb, "activate");
        // The host's timestamp must move within 2 s, showing that the guest keeps sending while
        // nothing else happens.
        long heard = (Long) host.get("unnamed.BluetoothServer", "lastActivity");
        Thread.sleep(2000);
        assertTrue("the guest's sync ticks", (Long) host.get("unnamed.BluetoothServer", "lastActivity") > heard);
        host.tap(35, 35); // pause (103): the guest waits for resume
        assertEquals(2, host.state());
        assertTrue(guest.waitFor(() -> guest.state() == 3, 3000));
        // Lets packets still in flight arrive before comparing both games.
        Thread.sleep(300);
        assertGuestMirrorsHost();
        assertTrue((Boolean) guest.of(guest.item("GameLogic", "objects", 2), "isActive"));
        // Resumes the guest by a raw packet while the host stays paused; the host then resumes
        // itself by tapping.
        sendInTwoParts(host, 104); // resume, arriving in two reads
        assertTrue(guest.waitFor(() -> guest.state() == 1, 3000));
        host.tap(320, 150); // resume (104)
        assertEquals(1, host.state());
        guest.tap(35, 35); // the guest pauses (103): the host waits
        assertTrue(host.waitFor(() -> host.state() == 3, 3000));
        Thread.sleep(300);
        sendInTwoParts(guest, 104);
        assertTrue(host.waitFor(() -> host.state() == 1, 3000));
        guest.tap(320, 150);
        assertEquals(1, guest.state());
    }

    /** The server of the host, the client of the guest. */
    static Object linkOf(PhoneLoader phone) throws Exception {
        // GameLogic.instance, then its public session field, then the private btConnection, then
        // server on the host or client on the guest, all through the helper at the end of the
        // class.
        Object handler = phone.get("GameLogic", "instance");
        Object connection = field(handler.getClass().getField("session").get(handler), "btConnection");
        return field(connection, phone == host ? "server" : "client");
    }

    /** A command written to the peer as the link would, but as two writes 300 ms apart. */
    static void sendInTwoParts(PhoneLoader phone, int command) throws Exception {
        // Writes straight to the link's stream, bypassing the game's own send path.
        OutputStream out = (OutputStream) field(linkOf(phone), "outputStream");
        Object packet = phone.call("unnamed.Packet", "create");
        phone.of(packet, "setTypeAndValue", 1, command);
        byte[] bytes = (byte[]) phone.of(packet, "toBytes");
        // For a packet of length n this sends bytes 0 to 4, waits 300 ms, then n - 5 bytes from
        // offset 5, so the reader on the other phone must assemble a packet from two reads.
        out.write(bytes, 0, 5);
        out.flush();
        Thread.sleep(300);
        out.write(bytes, 5, (Integer) phone.of(packet, "getLength") - 5);
        out.flush();
    }

    static int pixel(PhoneLoader phone, int x, int y) throws Exception {
        // The mask drops the alpha byte, so colours compare as plain RGB; the cast works because
        // BufferedImage is a JDK class shared by both loaders.
        return ((java.awt.image.BufferedImage) phone.call("Phone", "frame")).getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void e_fivePassesEndTheRoundOnBothAndRetryRestartsBoth() throws Exception {
        for (int i = 0; i < 5; i++) { // what a pass does on the host: count it and send the scores
            host.call("MasterPlayer", "addGoal");
            host.call("Ball", "reportResult");
        }
        assertTrue(host.waitFor(() -> host.state() == 6 && guest.state() == 6, 5000));
        // The guest's own copy of goals reaches 5 only through the scores the host sent.
        assertEquals("the guest shows the host's passes", 5, guest.get("MasterPlayer", "goals"));
        assertTrue("host: win banner", host.waitFor(() -> pixel(host, 320, 100) == 0x3CB43C, 3000));
        assertTrue("guest: lose banner", guest.waitFor(() -> pixel(guest, 320, 100) == 0xC83C3C, 3000));
        host.tap(100, 330); // retry (102)
        assertTrue(host.waitFor(() -> host.state() == 1 && guest.state() == 1, 5000));
        // Retry resets the host's count to zero.
        assertEquals(0, host.get("MasterPlayer", "goals"));
    }

    @Test
    public void f_quittingReturnsBothToTheMenu() throws Exception {
        // The guest's client thread is taken before quitting, so its end can still be checked
        // afterwards.
        Thread search = (Thread) field(linkOf(guest), "thread");
        host.tap(35, 35);
        assertTrue(guest.waitFor(() -> guest.state() == 3, 3000));
        host.tap(320, 300); // quit (106)
        assertEquals(1, host.screen());
        assertTrue(guest.waitFor(() -> guest.screen() == 1, 5000));
        assertTrue("the guest's search thread ends", guest.waitFor(() -> !search.isAlive(), 3000));
    }

    static void hostAgain() throws Exception {
        // The same taps as at the end of the first test; the full-version flag set there is still
        // false.
        host.tap(540, 190);
        host.tap(320, 70);
        assertEquals(5, host.screen());
    }

    @Test
    public void g_reconnectRowJoinsTheSavedHostDirectly() throws Exception {
        hostAgain();
        String saved = (String) guest.get("unnamed.BluetoothClient", "friendlyName");
        // With the pending name cleared, the reconnect row can only rely on the saved name and
        // URL.
        guest.set("unnamed.BluetoothClient", "pendingName", ""); // as after a restart
        guest.tap(540, 190);
        guest.tap(320, 250); // reconnect row, showing the saved name
        assertEquals(9, guest.screen());
        assertTrue(guest.waitFor(() -> guest.screen() == 10, 10000));
        assertEquals("the name stays saved", saved, guest.get("unnamed.BluetoothClient", "friendlyName"));
        assertTrue(host.waitFor(() -> host.screen() == 6, 5000));
    }

    @Test
    public void h_linkLossShowsConnectionLostOnBoth() throws Exception {
        host.tap(250, 240);
        assertTrue(host.waitFor(() -> host.state() == 1 && guest.state() == 1, 5000));
        // A zero timestamp makes the host's last contact look long past without any waiting.
        host.set("unnamed.BluetoothServer", "lastActivity", 0L); // nothing heard for 20 s
        assertTrue(host.waitFor(() -> host.state() == 4, 3000));
        host.tap(320, 300);
        assertEquals(1, host.screen());
        // The guest has no timestamp set, so it must notice the silence by itself, hence the 25 s
        // wait.
        assertTrue("the guest hears nothing for 20 s", guest.waitFor(() -> guest.state() == 4, 25000));
        guest.tap(320, 300);
        assertEquals(1, guest.screen());
    }

    @Test
    public void i_hostWithoutGuestGivesUpAndBackClosesTheService() throws Exception {
        hostAgain();
        Object server = linkOf(host);
        // State 1 on the host's server is awaited before the timer's handler is invoked directly,
        // inside the host's context loader, instead of waiting for it.
        assertTrue(host.waitFor(() -> (Integer) field(server, "state") == 1, 5000));
        Method timeout = server.getClass().getDeclaredMethod("onServiceTimeout"); // the 120 s timer
        timeout.setAccessible(true);
        host.in(() -> timeout.invoke(server));
        assertEquals("no device screen", 11, host.screen());
        host.tap(600, 340);
        assertEquals(1, host.screen());
        assertTrue((Boolean) field(server, "stopped"));
    }

    @Test
    public void j_hostBacksOutOfTheStartScreen() throws Exception {
        hostAgain();
        guest.tap(540, 190);
        guest.tap(320, 250); // reconnect row
        // The guest rejoins through the saved host, and the host then leaves the screen it reached
        // without starting a match.
        assertTrue(host.waitFor(() -> host.screen() == 6, 15000));
        host.tap(600, 340); // back, bottom right
        assertEquals(1, host.screen());
    }

    static Object field(Object target, String name) throws Exception {
        // Only fields declared by the object's runtime class are found, not inherited ones; an
        // absent name throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
