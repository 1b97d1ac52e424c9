package com.zaltavan.cabcontrol;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A module's side of the link for tests: a ServerSocket on a loopback address that keeps what it receives. */
public class ModulePeer implements Closeable {

    public static final char ESC = 27;
    public static final char EOT = 4;

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    /**
     * StringBuffer is synchronized because each link's reader thread appends to it.
     */
    private final StringBuffer received = new StringBuffer();
    private volatile int accepted;

    public ModulePeer(String address) throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName(address));
        Thread acceptor = new Thread(() -> {
            try {
                // This loops until close() makes accept throw.
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    // Only the acceptor thread writes this, so the non-atomic increment cannot
                    // lose counts.
                    accepted++;
                    Thread reader = new Thread(() -> read(client));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException closed) {
                // the peer was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public ModulePeer() throws IOException {
        this("127.0.0.1");
    }

    private void read(Socket client) {
        try (InputStream in = client.getInputStream()) {
            int b;
            while ((b = in.read()) != -1) {
                // Each byte is kept as one char, which matches frames built with ISO-8859-1.
                received.append((char) b);
            }
        } catch (IOException dropped) {
            // the link was dropped
        }
        // linked() turns false once the app closes its end.
        clients.remove(client);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** How many links the peer has taken so far. */
    public int accepted() {
        return accepted;
    }

    public boolean linked() {
        return !clients.isEmpty();
    }

    /** Forgets what was received so far. */
    public void forget() {
        received.setLength(0);
    }

    /** The frames received so far, as sent. */
    public String received() {
        return received.toString();
    }

    public static String frame(String typeAndText) {
        return ESC + typeAndText + EOT;
    }

    /** Sends one frame, type letter and text, to every open link. */
    public void send(String typeAndText) throws IOException {
        for (Socket client : clients) {
            client.getOutputStream().write(frame(typeAndText).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Drops the open links; the peer goes on taking new ones. */
    public void drop() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        // The server closes first so no new link is accepted while the open ones are dropped.
        server.close();
        drop();
    }
}
