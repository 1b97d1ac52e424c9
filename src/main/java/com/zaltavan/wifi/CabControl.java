/*
 * Keeps one TCP link to the module and turns its byte stream into listener events. connect()
 * starts a link thread that runs runLink. runLink opens the socket and hands its input to read(),
 * which cuts out each ESC…EOT frame and passes it to dispatch(). When the link is lost, runLink
 * retries every two seconds while autoReconnect is set. linkThread and socket are shared under
 * this object's lock, and a link thread whose entry was cleared stops without touching a newer
 * socket. Outgoing frames go through write(), either queued on the writer thread by sendCommand or
 * on the caller's thread by the setters; post() delivers events on the main looper.
 */
package com.zaltavan.wifi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The TCP link to the scale's ERM WIFI module. A frame, either way, is ESC, a type letter, its
 * text, then EOT. The socket is opened and read on a thread of its own, commands are written on
 * another, and every event is delivered on the main thread.
 */
public class CabControl {

    private static final char ESC = 27;
    private static final char EOT = 4;
    private static final String TAG = "CabControl";
    /**
     * Bounds the TCP connect; an unreachable address fails after two seconds with an IOException,
     * which is raised as ERROR_EXCEPTION_ON_COMM_INIT.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    /**
     * The pause between one failed or ended link and the next attempt; it is taken only while the
     * thread is still current.
     */
    private static final int RECONNECT_DELAY_MS = 2000;

    /** The indicators in the order that ScaleAnnunciators declares them. */
    private static final String[] ANNUNCIATORS = {"motion_up_1", "net_down_1", "period_1", "PrintRight_1",
            "test_2", "down_2", "ID_2", "period_2", "colon_23", "period_3", "Right_arrow3", "up_arrow_34",
            "load_down_4", "colon_45", "CAL_45", "lb_5", "kg_5", "GrossDown_6"};

    /**
     * The flags in the frame's order, the 18 _Pos, then the 18 _Neg, named here so that the order rests on no
     * runtime's order of getDeclaredFields().
     */
    private static final List<Field> ANNUNCIATOR_FLAGS = new ArrayList<Field>();
    static {
        try {
            for (String half : new String[] {"_Pos", "_Neg"}) {
                for (String name : ANNUNCIATORS) {
                    // Fills positions 0 to 17 with the _Pos flags and 18 to 35 with the _Neg
                    // flags, so digit 0 of an A frame sets motion_up_1_Pos and digit 18 sets
                    // motion_up_1_Neg.
                    ANNUNCIATOR_FLAGS.add(ScaleAnnunciators.class.getField(name + half));
                }
            }
        } catch (NoSuchFieldException e) {
            // getField finds only public fields; a name with no such field stops the class from
            // loading here rather than failing on the first A frame.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Bound to the main looper, so every listener call runs on the main thread whichever thread
     * raised it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Iteration works on a snapshot, so a listener may add or remove listeners during a delivery;
     * addIfAbsent keeps one entry per listener.
     */
    private final CopyOnWriteArrayList<CabControlEvents> listeners = new CopyOnWriteArrayList<CabControlEvents>();
    /**
     * One daemon thread runs the queued sendCommand writes one at a time, in the order they were
     * queued, and does not keep the process alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CabControl writer");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean debug = false;
    private volatile boolean autoReconnect = false;
    private volatile String ipAddress = "";
    private volatile int portNumber;
    /** The thread of the current link; null once disconnect() is called. */
    private Thread linkThread;
    /**
     * Set only by runLink once a connect succeeds and cleared by closeSocket; it and linkThread
     * are read and written under this object's lock.
     */
    private Socket socket;

    /**
     * These fields are written by the link thread as frames arrive and read by the getters from
     * any thread, hence volatile; each keeps its last value until a valid frame replaces it.
     */
    private volatile String sixChar = "";
    private volatile String[] threeLine = new String[0];
    private volatile String mac = "";
    private volatile String version = "";
    private volatile String country = "";
    private volatile String ssid = "";
    private volatile int channel = 0;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean getAutoReconnect() {
        return autoReconnect;
    }

    public void addCabControlEventListener(CabControlEvents listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeCabControlEventListener(CabControlEvents listener) {
        listeners.remove(listener);
    }

    /**
     * Starts the link on its own thread and returns at once; does nothing while a link is running.
     */
    public synchronized void connect() {
        // A call while a link thread exists is ignored. Once disconnect(), or a link that ends
        // without autoReconnect, clears linkThread, a new call starts a fresh thread.
        if (linkThread != null) {
            return;
        }
        linkThread = new Thread(this::runLink, "CabControl link");
        linkThread.setDaemon(true);
        linkThread.start();
    }

    /**
     * Closes the link and stops the retries.
     */
    public void disconnect() {
        Thread thread;
        // Clearing linkThread first makes the running link thread see it is no longer current, so
        // it neither reports the coming read failure nor retries.
        synchronized (this) {
            thread = linkThread;
            linkThread = null;
        }
        if (thread != null) {
            // The interrupt ends the reconnect sleep; a blocked socket read is ended by the close
            // below instead.
            thread.interrupt();
        }
        // Closes whatever socket is open, which makes the link thread's blocked read throw and
        // leave read().
        closeSocket(null);
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    private synchronized boolean isCurrent(Thread thread) {
        return linkThread == thread;
    }

    private void runLink() {
        Thread me = Thread.currentThread();
        // Each pass is one connection attempt; the loop ends once linkThread no longer names this
        // thread.
        while (isCurrent(me)) {
            Socket candidate = new Socket();
            try {
                candidate.connect(new InetSocketAddress(ipAddress, portNumber), CONNECT_TIMEOUT_MS);
                synchronized (this) {
                    // disconnect() may have run during the connect, so the new socket is closed
                    // without ever being published.
                    if (linkThread != me) {
                        candidate.close();
                        return;
                    }
                    socket = candidate;
                }
                raise(Messages.WARNING_SOCKET_CONNECTED);
                // Blocks here for the life of the link; a clean end of stream returns and falls
                // through to the same cleanup as a failure.
                read(new BufferedInputStream(candidate.getInputStream()));
            } catch (IOException e) {
                // A failure caused by disconnect() closing the socket goes unreported, since
                // linkThread was already cleared.
                if (isCurrent(me)) {
                    log("link", e.toString());
                    // isConnected() tells the two cases apart: true means the connect succeeded
                    // and a later read failed, false means the connect itself failed.
                    raise(candidate.isConnected() ? Messages.ERROR_EXCEPTION_ON_SOCKET_READ
                            : Messages.ERROR_EXCEPTION_ON_COMM_INIT);
                }
            }
            // Passing candidate closes and reports only if it is still the published socket, so a
            // stale thread cannot close a newer link.
            closeSocket(candidate);
            try {
                candidate.close(); // a link that never came up
            } catch (IOException ignored) {
            }
            synchronized (this) {
                // Without autoReconnect the thread gives up its slot, so the loop ends and
                // connect() can start again; the flag is read afresh after every link.
                if (linkThread == me && !autoReconnect) {
                    linkThread = null;
                }
            }
            try {
                if (isCurrent(me)) {
                    Thread.sleep(RECONNECT_DELAY_MS);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Closes the given socket, or whichever is open when it is null, and raises the disconnect.
     */
    private void closeSocket(Socket which) {
        Socket closing;
        synchronized (this) {
            closing = socket;
            // With null, whatever is open gets closed; a given socket that is no longer current is
            // left alone and no event is raised.
            if (closing == null || (which != null && which != closing)) {
                return;
            }
            socket = null;
        }
        try {
            closing.close();
        } catch (IOException e) {
            raise(Messages.ERROR_EXCEPTION_ON_SOCKET_CLOSE);
        }
        // Raised even when the close failed, after the close error.
        raise(Messages.WARNING_SOCKET_DISCONNECTED);
    }

    private void read(InputStream in) throws IOException {
        StringBuilder frame = null;
        int b;
        // Each byte becomes one char, matching the ISO-8859-1 bytes that write() sends. Bytes
        // before the first ESC are dropped, and an ESC inside a frame starts it again, discarding
        // what was gathered.
        while ((b = in.read()) != -1) {
            if (b == ESC) {
                frame = new StringBuilder();
            } else if (b == EOT && frame != null && frame.length() > 0) {
                log("in", frame.toString());
                // The first char is the type letter and the rest is its text, so the bytes ESC
                // D123456 EOT become dispatch('D', "123456").
                dispatch(frame.charAt(0), frame.substring(1));
                frame = null;
            } else if (frame != null) {
                frame.append((char) b);
            }
        }
    }

    private void dispatch(char type, String text) {
        switch (type) {
            case 'D':
                // Only six- or eight-character texts update the display; any other length is
                // dropped without an event.
                if (text.length() == 6 || text.length() == 8) {
                    sixChar = text;
                    post(listener -> listener.onSixCharUpdate(text));
                }
                break;
            case 'A':
                ScaleAnnunciators annunciators = toAnnunciators(text);
                if (annunciators != null) {
                    post(listener -> listener.onAnnunciatorUpdate(annunciators));
                }
                break;
            case 'L':
                // Three 0/1 digits, then one decimal digit that must index ScaleAlarms.Rate. For
                // 1013 the relay and horn are on, the lamp is off and the rate is
                // Rate.values()[3]; an index past the last Rate drops the frame.
                if (text.matches("[01]{3}[0-9]") && text.charAt(3) - '0' < ScaleAlarms.Rate.values().length) {
                    ScaleAlarms alarms = new ScaleAlarms();
                    alarms.Relay = text.charAt(0) == '1';
                    alarms.Lamp = text.charAt(1) == '1';
                    alarms.Horn = text.charAt(2) == '1';
                    alarms.Oscillation = ScaleAlarms.Rate.values()[text.charAt(3) - '0'];
                    post(listener -> listener.onAlarmUpdate(alarms));
                }
                break;
            case 'T':
                // The -1 limit keeps trailing empty lines, so A\rB\r yields three lines, the last
                // one empty.
                String[] lines = text.split("\r", -1);
                threeLine = lines;
                post(listener -> listener.onThreeLineUpdate(lines));
                break;
            case 'R':
                post(listener -> listener.onLoadRecordUpdate(text));
                break;
            case 'Q':
                post(listener -> listener.on560LoadRecordUpdate(text));
                break;
            case 'I':
                // Exactly five |-separated fields fill mac, version, country, channel and ssid. No
                // event is raised, so the values show only through the getters. A channel that is
                // not a number keeps the previous channel while the other four fields still
                // change.
                String[] info = text.split("\\|", -1);
                if (info.length == 5) {
                    mac = info[0];
                    version = info[1];
                    country = info[2];
                    try {
                        channel = Integer.parseInt(info[3]);
                    } catch (NumberFormatException ignored) {
                    }
                    ssid = info[4];
                }
                break;
            // Unknown type letters are ignored.
            default:
                break;
        }
    }

    /**
     * Maps the 36 digits onto ScaleAnnunciators' flags in the frame's order.
     */
    private static ScaleAnnunciators toAnnunciators(String digits) {
        // Accepts only 0 and 1 and exactly 36 digits, the size of ANNUNCIATOR_FLAGS; anything else
        // makes dispatch drop the frame.
        if (!digits.matches("[01]*") || digits.length() != ANNUNCIATOR_FLAGS.size()) {
            return null;
        }
        ScaleAnnunciators annunciators = new ScaleAnnunciators();
        try {
            for (int i = 0; i < ANNUNCIATOR_FLAGS.size(); i++) {
                ANNUNCIATOR_FLAGS.get(i).setBoolean(annunciators, digits.charAt(i) == '1');
            }
        } catch (IllegalAccessException e) {
            return null;
        }
        return annunciators;
    }

    private interface Delivery {
        void to(CabControlEvents listener);
    }

    /**
     * Each event becomes one Runnable on the main looper; the listeners are read when it runs, so
     * a listener removed in between is not called.
     */
    private void post(final Delivery delivery) {
        mainHandler.post(() -> {
            for (CabControlEvents listener : listeners) {
                delivery.to(listener);
            }
        });
    }

    private void raise(Messages message) {
        post(listener -> listener.onSystemEventRaised(message));
    }

    private void log(String direction, String frame) {
        if (debug) {
            // ESC and EOT are shown as ^ and $, so an outgoing frame prints as ^H11$.
            Log.d(TAG, direction + " " + frame.replace(ESC, '^').replace(EOT, '$'));
        }
    }

    /**
     * Writes one frame on the caller's thread.
     */
    private Messages write(String frame) {
        OutputStream out;
        try {
            // Only the stream lookup holds the object lock, so a slow write does not block
            // connect(), disconnect() or isConnected().
            synchronized (this) {
                // With no open link the error is returned without raising an event.
                if (socket == null) {
                    return Messages.ERROR_EXCEPTION_ON_SOCKET_WRITE;
                }
                out = socket.getOutputStream();
            }
            log("out", frame);
            // Locking the stream keeps frames from the writer thread and from setter callers on
            // other threads from interleaving their bytes.
            synchronized (out) {
                out.write(frame.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            return Messages.NONE;
        } catch (IOException e) {
            // A failed write is both raised to the listeners and returned to the caller.
            raise(Messages.ERROR_EXCEPTION_ON_SOCKET_WRITE);
            return Messages.ERROR_EXCEPTION_ON_SOCKET_WRITE;
        }
    }

    private static String frame(char type, String text) {
        // The parentheses make type + text a String first; without them ESC + type would add two
        // char codes as an int. frame('H', "11") gives ESC H11 EOT.
        return ESC + (type + text) + EOT;
    }

    public void sendCommand(ScaleCommands.CC command) {
        // The constant's name() is the text, so renaming a constant changes what goes on the wire.
        sendCommand(frame('C', command.name()));
    }

    public void sendCommand(ScaleCommands.GT460 key) {
        sendCommand(frame('K', key.name()));
    }

    /**
     * Queues the text to be written as given, off the caller's thread.
     */
    public void sendCommand(final String raw) {
        // Returns at once and drops write()'s result, so a failure shows only as an
        // ERROR_EXCEPTION_ON_SOCKET_WRITE event. The text is not framed here; the two overloads
        // above pass complete frames.
        writer.execute(() -> write(raw));
    }

    public String getSixChar() {
        return sixChar;
    }

    /**
     * Returns the same array that dispatch stored and posted to the listeners.
     */
    public String[] getThreeLine() {
        return threeLine;
    }

    public String getMac() {
        return mac;
    }

    public String getVersion() {
        return version;
    }

    public String getCountry() {
        return country;
    }

    public String getSSID() {
        return ssid;
    }

    public int getChannel() {
        return channel;
    }

    public Messages setSSID(String ssid) {
        return setSSID(ssid, "");
    }

    public Messages setSSID(String ssid, String passphrase) {
        // An SSID must be 1 to 32 characters; a passphrase may be empty or 8 to 63. When both are
        // bad the combined error is returned: ("", "1234567") gives ERROR_INVALID_SSID_PASSWORD.
        boolean badSsid = ssid == null || ssid.isEmpty() || ssid.length() > 32;
        boolean badPassphrase = passphrase == null
                || (!passphrase.isEmpty() && (passphrase.length() < 8 || passphrase.length() > 63));
        if (badSsid && badPassphrase) {
            return Messages.ERROR_INVALID_SSID_PASSWORD;
        } else if (badSsid) {
            return Messages.ERROR_INVALID_SSID;
        } else if (badPassphrase) {
            return Messages.ERROR_INVALID_PASSWORD;
        }
        // Writes on the caller's thread, unlike sendCommand. ("Gate", "passphrase") goes out as
        // ESC SGate|passphrase EOT; the one-argument form leaves the part after the | empty.
        return write(frame('S', ssid + "|" + passphrase));
    }

    public Messages setCountry(Countries country) {
        if (country == null) {
            return Messages.ERROR_INVALID_COUNTRY;
        }
        return write(frame('N', country.toString()));
    }

    public Messages setChannel(WLANChannels channel) {
        if (channel == null) {
            return Messages.ERROR_INVALID_CHANNEL;
        }
        // WLANChannels.toString gives the bare number, so CHANNEL_11 goes out as ESC H11 EOT.
        return write(frame('H', channel.toString()));
    }
}
