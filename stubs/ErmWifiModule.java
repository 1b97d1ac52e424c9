// STAND-IN: not the real ERM WIFI module nor its scale (a device, not rebuilt here).
// A small TCP peer that speaks the module's frames (ESC, type letter, text, EOT) on 127.0.0.1 so
// that CabControl can be run and tried. Run: java stubs/ErmWifiModule.java [port]   (default 5527)
// Standard input: d TEXT (display), a DIGITS (36 annunciator flags), l DIGITS (alarm frame),
// r TEXT (load record), quiet (stop display frames), talk (resume them).

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ErmWifiModule {

    static final char ESC = 27;
    static final char EOT = 4;

    static volatile String display = "     0";
    // lb steady (lb_5_Pos and lb_5_Neg), motion blinking (motion_up_1_Pos only)
    static volatile String annunciators = "100000000000000100" + "000000000000000100";
    static volatile boolean talking = true;
    static volatile String mac = "00:1E:C0:12:34:56";
    static volatile String version = "1.0";
    static volatile String country = "UNITED STATES";
    static volatile String channel = "6";
    static volatile String ssid = "ERMWIFI";
    static final List<Socket> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5527;
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        System.out.println("ERM WIFI stand-in listening on 127.0.0.1:" + port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    System.out.println("connected: " + client.getRemoteSocketAddress());
                    clients.add(client);
                    sendInfo(client);
                    new Thread(() -> readFrames(client)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start(); // not a daemon: it keeps serving after standard input ends
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }).scheduleAtFixedRate(() -> {
            if (talking) {
                broadcast('D', display);
            }
            broadcast('A', annunciators);
        }, 250, 250, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String arg = line.length() > 2 ? line.substring(2) : "";
            if (line.startsWith("d ")) {
                display = String.format("%" + (arg.length() <= 6 ? 6 : 8) + "s", arg);
            } else if (line.startsWith("a ")) {
                annunciators = arg;
            } else if (line.startsWith("l ")) {
                broadcast('L', arg);
            } else if (line.startsWith("r ")) {
                broadcast('R', arg);
            } else if (line.equals("quiet")) {
                talking = false;
            } else if (line.equals("talk")) {
                talking = true;
            } else if (!line.isEmpty()) {
                System.out.println("commands: d TEXT | a DIGITS | l DIGITS | r TEXT | quiet | talk");
            }
        }
    }

    static void readFrames(Socket client) {
        try (InputStream in = client.getInputStream()) {
            StringBuilder frame = null;
            int b;
            while ((b = in.read()) != -1) {
                if (b == ESC) {
                    frame = new StringBuilder();
                } else if (b == EOT && frame != null && frame.length() > 0) {
                    received(client, frame.charAt(0), frame.substring(1));
                    frame = null;
                } else if (frame != null) {
                    frame.append((char) b);
                }
            }
        } catch (IOException ignored) {
        }
        clients.remove(client);
        System.out.println("disconnected: " + client.getRemoteSocketAddress());
    }

    static void received(Socket client, char type, String text) {
        System.out.println("received " + type + " " + text);
        if (type == 'S') {
            String[] parts = text.split("\\|", -1);
            ssid = parts[0];
            System.out.println("SSID is now " + ssid + (parts.length > 1 ? ", passphrase " + parts[1] : ""));
        } else if (type == 'N') {
            country = text;
        } else if (type == 'H') {
            channel = text;
        } else {
            return;
        }
        sendInfo(client);
    }

    static void sendInfo(Socket client) {
        send(client, 'I', mac + "|" + version + "|" + country + "|" + channel + "|" + ssid);
    }

    static void broadcast(char type, String text) {
        for (Socket client : clients) {
            send(client, type, text);
        }
    }

    static void send(Socket client, char type, String text) {
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write((ESC + (type + text) + EOT).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            clients.remove(client);
        }
    }
}
