/*
 * Stand-in for the card terminals' file server that the lanvavik.tools.transfile clients talk
 * to (a server of its own, not to be had): a plain ServerSocket on 127.0.0.1 that speaks each
 * datagram protocol as those clients frame it, offers the files named in `downloads` from its
 * folder and stores uploads in that folder.
 * SZT: 2-byte little-endian length, 3 zero bytes, binary fields (2100 query, 2102 packets of
 * 1024 bytes by offset). JkCore: 4-digit length, 12 '0' + "00", 6-char type, then from byte 20
 * a result code ("00" ok) or the data; JTB is the same with a 16-zero trailer on every datagram;
 * Product V1/V1.1 download on the JkCore frame without the reply to 014005 and answer 4008 for
 * a file that is missing.
 */
package lanvavik.tools.transfile.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileServer {
    private static final Charset GBK = Charset.forName("GBK");

    public enum Protocol {
        SZT(0, 0, false), JKCORE(11, 0, true), JTB(11, 16, true), PRODUCT(15, 0, false);

        final int codeWidth;
        final int trailer;
        final boolean answersOffset;

        Protocol(int codeWidth, int trailer, boolean answersOffset) {
            this.codeWidth = codeWidth;
            this.trailer = trailer;
            this.answersOffset = answersOffset;
        }
    }

    /** Names of the files a client is to download, read from the folder when asked (SZT: the first). */
    public final List<String> downloads = new ArrayList<String>();
    /**
     * Who may log in: the 40-character field (JkCore remote folder, JTB user name, Product
     * institution name) to the code that follows it (user code, password, institution code).
     */
    public final Map<String, String> users = new HashMap<String, String>();
    /** SZT: the offset from which it refuses packets (code 01), as a server that fails partway; -1: none. */
    public long failFrom = -1;

    private final File folder;
    private final Protocol protocol;
    private final ServerSocket server;
    private final Thread thread;

    /** Starts on a free port of 127.0.0.1, serving one connection at a time. */
    public FileServer(File folder, Protocol protocol) throws IOException {
        this.folder = folder;
        this.protocol = protocol;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(5000);
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        if (FileServer.this.protocol == Protocol.SZT) {
                            serveSzt(in, socket.getOutputStream());
                        } else {
                            serveJk(in, socket.getOutputStream());
                        }
                    } catch (Exception e) {
                        // the client went away or sent what the protocol has no place for: next one
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes the port and waits for the serving thread, so that the port refuses from then on. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    private void serveSzt(DataInputStream in, OutputStream out) throws IOException {
        byte[] request;
        while ((request = readSzt(in)) != null) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(new byte[3]);
            reply.write(0x21);
            reply.write(request[4] + 1);           // 2100 -> 2101, 2102 -> 2103
            reply.write(request, 5, 12);           // file id, customer id, serial number
            if (request[4] == 0x00) {
                String name = downloads.isEmpty() ? "" : downloads.get(0);
                File f = new File(folder, name);
                reply.write(f.isFile() ? 0x05 : 0x00); // 05: a file is waiting
                reply.write(pad(name.getBytes(GBK), 35, (byte) 0));
                reply.write(bcd(f.length()));
            } else {
                reply.write(request, 17, 35);      // the name field as asked
                String name = new String(request, 17, 35, GBK).replace("\0", "");
                File f = new File(folder, name);
                long offset = Long.parseLong(String.format("%02x%02x%02x%02x%02x", request[52], request[53], request[54], request[55], request[56]));
                if (!f.isFile() || offset > f.length() || failFrom >= 0 && offset >= failFrom) {
                    reply.write(0x01);             // no such file or offset, or failing
                } else {
                    byte[] data = read(f, offset);
                    reply.write(offset + data.length < f.length() ? 0x07 : 0x00); // 07: more follow
                    reply.write(data);
                }
            }
            reply.write(new byte[] {0x46, 0x46, 0x46, 0x46});
            byte[] body = reply.toByteArray();
            out.write(new byte[] {(byte) body.length, (byte) (body.length >> 8)});
            out.write(body);
        }
    }

    private void serveJk(DataInputStream in, OutputStream out) throws IOException {
        byte[] datagram = readJk(in);
        if (datagram == null || !text(datagram, 60, protocol.codeWidth).trim().equals(users.get(text(datagram, 20, 40).trim()))) {
            send(out, "01400801");                 // unknown user
            return;
        }
        if (text(datagram, 14, 6).equals("014002")) {
            download(in, out);
            return;
        }
        send(out, "01400800");
        RandomAccessFile raf = null;
        long size = 0;
        try {
            while ((datagram = readJk(in)) != null) {
                String type = text(datagram, 14, 6);
                if (type.equals("014003")) {       // file offer: name, size; answer the length held
                    if (raf != null) {
                        raf.close();
                    }
                    raf = new RandomAccessFile(new File(folder, text(datagram, 20, 50).trim()), "rw");
                    size = Long.parseLong(text(datagram, 326, 10));
                    raf.seek(raf.length());
                    send(out, "014005" + String.format("%010d", raf.length()));
                } else if (type.equals("014004")) { // chunk: flag 1 must mark the one that ends the file
                    raf.write(datagram, 21, datagram.length - 21 - protocol.trailer);
                    boolean last = raf.length() == size;
                    send(out, (datagram[20] == '1') == last ? "01400800" : "01400801");
                } else if (type.equals("014007")) { // end of file
                    send(out, raf != null && raf.length() == size ? "01400800" : "01400801");
                } else {
                    send(out, "01400800");
                }
            }
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
    }

    private void download(DataInputStream in, OutputStream out) throws IOException {
        send(out, "014006" + String.format("%04d", downloads.size()));
        readJk(in);                                // the client's acknowledgement
        for (String name : downloads) {
            send(out, "014003" + new String(pad(name.getBytes(GBK), 50, (byte) ' '), GBK));
            byte[] datagram = readJk(in);
            if (datagram == null) {
                return;
            }
            long offset = Long.parseLong(text(datagram, 20, 10));
            if (protocol.answersOffset) {
                send(out, "01400800");
            }
            File f = new File(folder, name);
            if (!f.isFile()) {
                send(out, "01400801");             // file missing
                return;
            }
            // 4004 chunks from the offset, each acknowledged, then 4007; nothing left: 4007 at once
            for (long at = offset; at < f.length(); ) {
                byte[] data = read(f, at);
                at += data.length;
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                chunk.write(("014004" + (at == f.length() ? "1" : "0")).getBytes(GBK));
                chunk.write(data);
                send(out, chunk.toByteArray());
                if (readJk(in) == null) {
                    return;
                }
            }
            send(out, "014007**TEOF**");
            if (readJk(in) == null) {
                return;
            }
        }
    }

    private void send(OutputStream out, String payload) throws IOException {
        send(out, payload.getBytes(GBK));
    }

    private void send(OutputStream out, byte[] payload) throws IOException {
        int length = 14 + payload.length + protocol.trailer;
        out.write((String.format("%04d", length) + "00000000000000").getBytes(GBK));
        out.write(payload);
        out.write(pad(new byte[0], protocol.trailer, (byte) '0'));
    }

    private static byte[] readJk(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        try {
            in.readFully(head);
            byte[] body = new byte[Integer.parseInt(new String(head, GBK))];
            in.readFully(body);
            return body;
        } catch (EOFException e) {
            return null;
        }
    }

    private static byte[] readSzt(DataInputStream in) throws IOException {
        try {
            byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
            in.readFully(body);
            return body;
        } catch (EOFException e) {
            return null;
        }
    }

    private static byte[] read(File f, long offset) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] data = new byte[(int) Math.min(1024, f.length() - offset)];
            raf.seek(offset);
            raf.readFully(data);
            return data;
        }
    }

    private static String text(byte[] b, int from, int length) {
        return new String(b, from, length, GBK);
    }

    private static byte[] pad(byte[] b, int width, byte fill) {
        byte[] out = Arrays.copyOf(b, Math.max(width, b.length));
        Arrays.fill(out, b.length, out.length, fill);
        return out;
    }

    /** The length as 10 decimal digits in 5 bytes, two to a byte. */
    private static byte[] bcd(long value) {
        String digits = String.format("%010d", value);
        byte[] out = new byte[5];
        for (int i = 0; i < 5; i++) {
            out[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
