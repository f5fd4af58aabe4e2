/*
 * Runs each download client against a FileServer in the same process; the server speaks the SZT,
 * JKCORE, JTB or PRODUCT protocol and serves files from a temporary folder. start() seeds 2500
 * fixed bytes into CD0001.dat, queues that file for download, registers one user and returns the
 * port. Each test then calls a client's DownLoadFile with the address, port, receive folder
 * (saved) and download folder (temp), and compares what lands in saved. The last test checks the
 * datagram readers directly against input split into 100-byte reads. stop() runs after every test
 * so that no server stays bound.
 */
package lanvavik.tools.transfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lanvavik.tools.transfile.basejkcore.CommToolBaseJkCore;
import lanvavik.tools.transfile.basejkcore.FileDownLoadBaseJkCore;
import lanvavik.tools.transfile.basejtb.CommToolBaseJTB;
import lanvavik.tools.transfile.basejtb.FileDownLoadBaseJTB;
import lanvavik.tools.transfile.productV1.FileDownLoadProductV1;
import lanvavik.tools.transfile.productV1_1.FileDownLoadProductV1_1;
import lanvavik.tools.transfile.standin.FileServer;
import lanvavik.tools.transfile.standin.FileServer.Protocol;
import lanvavik.tools.transfile.szt.CommToolSzt;
import lanvavik.tools.transfile.szt.FileDownLoadSzt;
import lanvavik.tools.transfile.szt.FileDownLoadSztPublicNet;

public class FileDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by start(). It stays null if a test never starts a server, and stop() allows for that.
     */
    private FileServer server;
    /**
     * start() fills this with the same seeded bytes it writes to the server, so it holds exactly
     * the content the server serves.
     */
    private final byte[] content = new byte[2500];
    /**
     * saved is the client's receive folder and temp is its download folder. start() names both
     * under the temporary root but creates neither, so the clients must create them.
     */
    private String saved;
    private String temp;

    /** A server holding CD0001.dat (three packets) for the user HELLEO / 111111. */
    private int start(Protocol protocol) throws Exception {
        // newFolder throws if the folder already exists, so start() can be called only once per
        // test.
        File folder = tmp.newFolder("server");
        // A fixed seed gives the same 2500 bytes on every run, so a failure repeats.
        new Random(7).nextBytes(content);
        Files.write(new File(folder, "CD0001.dat").toPath(), content);
        server = new FileServer(folder, protocol);
        server.downloads.add("CD0001.dat");
        server.users.put("HELLEO", "111111");
        saved = new File(tmp.getRoot(), "recv").getPath();
        temp = new File(tmp.getRoot(), "temp").getPath();
        return server.port();
    }

    @After
    public void stop() throws Exception {
        // Runs even when a test fails, which frees the server's port for the next test.
        if (server != null) {
            server.stop();
        }
    }

    private byte[] read(String dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void sztDownloadStoresTheServersFile() throws Exception {
        FileDownLoadSzt.DownLoadFile("127.0.0.1", start(Protocol.SZT), saved, temp, "320021", "");
        assertArrayEquals(content, read(saved, "CD0001.dat"));
    }

    @Test
    public void sztPublicNetDownloadStoresTheServersFile() throws Exception {
        FileDownLoadSztPublicNet.DownLoadFile("127.0.0.1", start(Protocol.SZT), saved, temp, "990001", "");
        assertArrayEquals(content, read(saved, "CD0001.dat"));
    }

    @Test
    public void jkCoreDownloadStoresTheServersFile() throws Exception {
        // The JKCORE and JTB clients return a log, and the test requires the completion line for
        // CD0001.dat in it.
        String log = FileDownLoadBaseJkCore.DownLoadFile("127.0.0.1", start(Protocol.JKCORE), saved, temp, "111111", "HELLEO");
        assertArrayEquals(content, read(saved, "CD0001.dat"));
        assertTrue(log, log.contains("CD0001.dat下载完成"));
    }

    @Test
    public void jtbDownloadStoresTheServersFile() throws Exception {
        int port = start(Protocol.JTB);
        // System.out is swapped for a buffer during the download and restored in finally, so a
        // download that throws does not leave later tests printing into the buffer. The buffer is
        // then searched for the password 111111.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String log;
        try {
            log = FileDownLoadBaseJTB.DownLoadFile("127.0.0.1", port, saved, temp, "111111", "HELLEO");
        } finally {
            System.setOut(out);
        }
        assertArrayEquals(content, read(saved, "CD0001.dat"));
        assertTrue(log, log.contains("CD0001.dat下载完成"));
        assertFalse("the password is printed", printed.toString().contains("111111"));
    }

    @Test
    public void productV1DownloadStoresTheServersFile() throws Exception {
        FileDownLoadProductV1.DownLoadFile("127.0.0.1", start(Protocol.PRODUCT), saved, temp, "111111", "HELLEO");
        assertArrayEquals(content, read(saved, "CD0001.dat"));
    }

    @Test
    public void productV1_1DownloadStoresTheServersFile() throws Exception {
        FileDownLoadProductV1_1.DownLoadFile("127.0.0.1", start(Protocol.PRODUCT), saved, temp, "111111", "HELLEO", "0519", "商户");
        assertArrayEquals(content, read(saved, "CD0001.dat"));
    }

    @Test
    public void sztWithNoFileWaitingStoresNothing() throws Exception {
        int port = start(Protocol.SZT);
        // With the download list empty the server has nothing to send. Both SZT clients must still
        // create the download folder and an empty receive folder, since list() on a missing folder
        // gives null and the length check would then throw.
        server.downloads.clear();
        FileDownLoadSzt.DownLoadFile("127.0.0.1", port, saved, temp, "320021", "");
        FileDownLoadSztPublicNet.DownLoadFile("127.0.0.1", port, saved, temp, "320021", "");
        assertTrue(new File(temp).isDirectory());
        assertEquals(0, new File(saved).list().length);
    }

    @Test
    public void sztPublicNetResumesFromTheTempFile() throws Exception {
        int port = start(Protocol.SZT);
        new File(temp).mkdirs();
        // 1000 zero bytes in the download folder act as a half-received file. The client is
        // expected to fetch only from offset 1000 onward, so the result is 1000 zeros followed by
        // content[1000..2499]. A fresh download would give content unchanged.
        Files.write(new File(temp, "CD0001.dat").toPath(), new byte[1000]);
        FileDownLoadSztPublicNet.DownLoadFile("127.0.0.1", port, saved, temp, "990001", "");
        byte[] expected = content.clone();
        Arrays.fill(expected, 0, 1000, (byte) 0);
        assertArrayEquals(expected, read(saved, "CD0001.dat"));
    }

    @Test
    public void sztServerFailingPartwayFailsTheDownloadAndKeepsThePartInTemp() throws Exception {
        int port = start(Protocol.SZT);
        // With failFrom at 1024, both clients must throw, the receive folder must stay empty, and
        // exactly 1024 bytes must remain in the download folder. The second client starts from the
        // 1024 bytes the first one left, and the file is still 1024 bytes long after it runs.
        server.failFrom = 1024;
        assertThrows(Exception.class, () -> FileDownLoadSzt.DownLoadFile("127.0.0.1", port, saved, temp, "320021", ""));
        assertThrows(Exception.class, () -> FileDownLoadSztPublicNet.DownLoadFile("127.0.0.1", port, saved, temp, "990001", ""));
        assertEquals(0, new File(saved).list().length);
        assertEquals(1024, new File(temp, "CD0001.dat").length());
    }

    @Test
    public void jkCoreFileAlreadyReceivedIsMovedWithoutFetching() throws Exception {
        int port = start(Protocol.JKCORE);
        new File(temp).mkdirs();
        // A download-folder file of 2500 bytes, the server file's full length, is moved to the
        // receive folder as it is. The result is all zeros rather than content, which shows that
        // nothing was fetched.
        Files.write(new File(temp, "CD0001.dat").toPath(), new byte[2500]);
        String log = FileDownLoadBaseJkCore.DownLoadFile("127.0.0.1", port, saved, temp, "111111", "HELLEO");
        assertArrayEquals(new byte[2500], read(saved, "CD0001.dat"));
        assertTrue(log, log.contains("CD0001.dat文件已传输结束"));
    }

    @Test
    public void productV1ErrorAnswers() throws Exception {
        int port = start(Protocol.PRODUCT);
        // 4008: the file is missing; the partial file is dropped and the download stops
        server.downloads.add(0, "gone.dat");
        FileDownLoadProductV1.DownLoadFile("127.0.0.1", port, saved, temp, "111111", "HELLEO");
        // After the refused name, the download folder must exist but be empty, and the receive
        // folder must not exist at all.
        assertEquals(0, new File(temp).list().length);
        assertFalse(new File(saved).exists());
        // 4007: the local file is longer than the server's; it is handed on as it is
        server.downloads.remove(0);
        // This write relies on the first call having created the download folder. 3000 bytes is
        // longer than the 2500 the server holds.
        Files.write(new File(temp, "CD0001.dat").toPath(), new byte[3000]);
        FileDownLoadProductV1.DownLoadFile("127.0.0.1", port, saved, temp, "111111", "HELLEO");
        assertArrayEquals(new byte[3000], read(saved, "CD0001.dat"));
    }

    @Test
    public void productV1AndV1_1RefuseANameThatLeavesTheDownloadFolder() throws Exception {
        int port = start(Protocol.PRODUCT);
        // from the working folder this name stays inside it; from the download folder it leaves it
        String here = new File(".").getCanonicalFile().getName();
        // The server resolves the name from its own folder, tmp/server, to tmp/<here>/escaped.dat,
        // which the next lines write so that it can be served. The client would resolve it from
        // client/temp to client/<here>/escaped.dat, which is outside its download folder.
        server.downloads.set(0, "../" + here + "/escaped.dat");
        tmp.newFolder(here);
        Files.write(new File(tmp.getRoot(), here + "/escaped.dat").toPath(), content);
        // newFolder creates client/<here>, so the escape target's folder exists and a write there
        // could succeed. client is that folder's parent, tmp/client.
        File client = tmp.newFolder("client", here).getParentFile();
        // Both clients must refuse with IOException, and no file may appear at
        // client/<here>/escaped.dat.
        assertThrows(IOException.class, () -> FileDownLoadProductV1.DownLoadFile("127.0.0.1", port, client + "/recv", client + "/temp", "111111", "HELLEO"));
        assertThrows(IOException.class, () -> FileDownLoadProductV1_1.DownLoadFile("127.0.0.1", port, client + "/recv", client + "/temp", "111111", "HELLEO", "0519", "商户"));
        assertFalse(new File(client, here + "/escaped.dat").exists());
    }

    @Test
    public void productV1AndV1_1RefuseANameThatLeavesTheReceiveFolder() throws Exception {
        int port = start(Protocol.PRODUCT);
        // from the download folder this name stays inside it; from the receive folder, a level deeper, it leaves it
        server.downloads.set(0, "../temp/moved.dat");
        Files.write(new File(tmp.newFolder("temp"), "moved.dat").toPath(), content);
        // Creates client/in/temp so the move target's folder exists; the two getParentFile calls
        // lead back to tmp/client.
        File client = tmp.newFolder("client", "in", "temp").getParentFile().getParentFile();
        assertThrows(IOException.class, () -> FileDownLoadProductV1.DownLoadFile("127.0.0.1", port, client + "/in/recv", client + "/temp", "111111", "HELLEO"));
        assertThrows(IOException.class, () -> FileDownLoadProductV1_1.DownLoadFile("127.0.0.1", port, client + "/in/recv", client + "/temp", "111111", "HELLEO", "0519", "商户"));
        assertFalse(new File(client, "in/temp/moved.dat").exists());
    }

    /** The bytes as a socket hands on a reply that came in several segments: 100 bytes a read. */
    private static InputStream inSegments(byte[] b) {
        // Caps every read at 100 bytes, so a reader that expects the whole reply from a single
        // read gets no more than 100 bytes.
        return new ByteArrayInputStream(b) {
            @Override
            public synchronized int read(byte[] to, int off, int len) {
                return super.read(to, off, Math.min(len, 100));
            }
        };
    }

    @Test
    public void aDatagramInManySegmentsIsReadWhole() throws Exception {
        byte[] body = Arrays.copyOf(content, 1000);
        // A 1000-byte body must come back as 1014 bytes, the whole datagram with its framing,
        // which takes eleven reads of at most 100 bytes each.
        assertEquals(1014, CommToolBaseJTB.readDatagram(inSegments(CommToolBaseJTB.builtDatagram(body))).length);
        assertEquals(1014, CommToolBaseJkCore.readDatagram(inSegments(CommToolBaseJkCore.builtDatagram(body))).length);
        // String.format("%02000d", 0) gives 2000 '0' characters, and the SZT datagram built from
        // them must be read back as 1003 bytes.
        assertEquals(1003, CommToolSzt.readDatagram(inSegments(CommToolSzt.builtDatagram(String.format("%02000d", 0)))).length);
        // the connection ends after the length: no datagram
        assertNull(CommToolBaseJTB.readDatagram(inSegments("0014".getBytes())));
        assertNull(CommToolBaseJkCore.readDatagram(inSegments("0014".getBytes())));
        // SZT is given two raw bytes as its length, whereas the other two readers are given the
        // ASCII text "0014".
        assertNull(CommToolSzt.readDatagram(inSegments(new byte[] {14, 0})));
    }
}
