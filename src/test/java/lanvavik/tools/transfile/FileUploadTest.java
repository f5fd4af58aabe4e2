/*
 * Runs the JKCORE and JTB upload clients against a FileServer in the same process. Each protocol
 * gets its own folder under the temporary root, with server, upload, back and error subfolders, so
 * one test can loop over both protocols without clashes. upload() sends the named files from the
 * upload folder. The tests expect each sent file to move to back, each failed file to move to
 * error, and the server's copy to match. The server is stopped inside upload(), so a test must
 * start a new server for each protocol.
 */
package lanvavik.tools.transfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lanvavik.tools.transfile.basejkcore.FileUpLoadBaseJkCore;
import lanvavik.tools.transfile.basejtb.FileUpLoadBaseJTB;
import lanvavik.tools.transfile.standin.FileServer;
import lanvavik.tools.transfile.standin.FileServer.Protocol;

public class FileUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final Protocol[] BOTH = {Protocol.JKCORE, Protocol.JTB};
    /**
     * Each start() refills this with the same seed, so every protocol uploads the same 2500 bytes.
     */
    private final byte[] content = new byte[2500];

    /** The upload dir holds CD0001.dat (three chunks); the server knows HELLEO / 111111. */
    private FileServer start(Protocol protocol) throws Exception {
        // newFolder fails on a name that already exists, hence only one start() per protocol in
        // each test.
        File root = tmp.newFolder(protocol.name());
        new File(root, "server").mkdir();
        new File(root, "upload").mkdir();
        new Random(7).nextBytes(content);
        Files.write(new File(root, "upload/CD0001.dat").toPath(), content);
        FileServer server = new FileServer(new File(root, "server"), protocol);
        server.users.put("HELLEO", "111111");
        return server;
    }

    private String upload(FileServer server, Protocol protocol, String... names) throws Exception {
        String root = new File(tmp.getRoot(), protocol.name()).getPath();
        try {
            // Both clients take the same arguments: address, port, file names, then the upload,
            // finished (back) and error folders, then password and user. The back and error
            // folders are not created here.
            return protocol == Protocol.JKCORE
                    ? FileUpLoadBaseJkCore.UpLoadFile("127.0.0.1", server.port(), Arrays.asList(names),
                            root + "/upload", root + "/back", root + "/error", "111111", "HELLEO")
                    : FileUpLoadBaseJTB.UpLoadFile("127.0.0.1", server.port(), Arrays.asList(names),
                            root + "/upload", root + "/back", root + "/error", "111111", "HELLEO");
        } finally {
            // Stopping in finally frees the port even when the upload throws.
            // aRefusedConnectionLeavesTheFilesInPlace calls upload on a server that is already
            // stopped, so stop() runs twice there.
            server.stop();
        }
    }

    private File file(Protocol protocol, String path) {
        return new File(tmp.getRoot(), protocol.name() + "/" + path);
    }

    /**
     * onServer is what the server's copy must hold, and it differs from content only when the
     * upload resumed. The local file must have moved whole to back and be gone from upload.
     */
    private void assertUploaded(Protocol protocol, byte[] onServer) throws Exception {
        assertArrayEquals(onServer, Files.readAllBytes(file(protocol, "server/CD0001.dat").toPath()));
        assertArrayEquals(content, Files.readAllBytes(file(protocol, "back/CD0001.dat").toPath()));
        assertFalse(file(protocol, "upload/CD0001.dat").exists());
    }

    @Test
    public void jkCoreUploadLandsOnTheServerAndMovesToFinished() throws Exception {
        String log = upload(start(Protocol.JKCORE), Protocol.JKCORE, "CD0001.dat");
        assertUploaded(Protocol.JKCORE, content);
        assertTrue(log, log.contains("CD0001.dat上传完成"));
    }

    @Test
    public void jtbUploadLandsOnTheServerAndMovesToFinished() throws Exception {
        String log = upload(start(Protocol.JTB), Protocol.JTB, "CD0001.dat");
        assertUploaded(Protocol.JTB, content);
        assertTrue(log, log.contains("CD0001.dat上传完成"));
    }

    @Test
    public void uploadResumesFromTheServersOffset() throws Exception {
        for (Protocol protocol : BOTH) {
            FileServer server = start(protocol);
            // The server already holds 1000 zero bytes of CD0001.dat, and the client is expected
            // to send from that offset. The server therefore ends with 1000 zeros followed by
            // content[1000..2499], while back still gets the full local file.
            Files.write(file(protocol, "server/CD0001.dat").toPath(), new byte[1000]);
            upload(server, protocol, "CD0001.dat");
            byte[] expected = content.clone();
            Arrays.fill(expected, 0, 1000, (byte) 0);
            assertUploaded(protocol, expected);
        }
    }

    @Test
    public void aFileThatFailsGoesToTheErrorFolderAndTheRestIsSent() throws Exception {
        for (Protocol protocol : BOTH) {
            FileServer server = start(protocol);
            // A zero-byte file listed before CD0001.dat must land in error with a failure line in
            // the log, and the upload must still go on to CD0001.dat.
            file(protocol, "upload/empty.dat").createNewFile();
            String log = upload(server, protocol, "empty.dat", "CD0001.dat");
            assertTrue(file(protocol, "error/empty.dat").exists());
            assertUploaded(protocol, content);
            assertTrue(log, log.contains("empty.dat传输失败"));
        }
    }

    @Test
    public void aRefusedLoginMovesEveryFileToTheErrorFolder() throws Exception {
        for (Protocol protocol : BOTH) {
            FileServer server = start(protocol);
            // With no users the login is refused, so every named file goes to error and nothing is
            // written on the server.
            server.users.clear();
            upload(server, protocol, "CD0001.dat");
            assertTrue(file(protocol, "error/CD0001.dat").exists());
            assertFalse(file(protocol, "server/CD0001.dat").exists());
        }
    }

    @Test
    public void aRefusedConnectionLeavesTheFilesInPlace() throws Exception {
        for (Protocol protocol : BOTH) {
            FileServer server = start(protocol);
            // The server is stopped before the upload, so the connection fails. The file must stay
            // in upload, and the log must name the address and port, which port() still returns
            // after stop().
            server.stop();
            String log = upload(server, protocol, "CD0001.dat");
            assertTrue(file(protocol, "upload/CD0001.dat").exists());
            assertTrue(log, log.contains("连接服务器127.0.0.1:" + server.port() + "失败"));
        }
    }
}
