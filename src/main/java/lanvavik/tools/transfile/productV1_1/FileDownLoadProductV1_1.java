/*
 * Fetches a set of files over a socket and resumes each from the length already stored in a
 * staging directory; finished files move to a receive directory. The request carries institution
 * name and code, POS number, merchant name and an info field, each padded to a fixed width. After
 * sending it, DownLoadFile reads a reply that gives the file count, then loops per file: read the
 * name, send the stored length, append acknowledged chunks until the flag ends the file, then move
 * it. checkFileName confines every name to both directories before any file is touched.
 */
package lanvavik.tools.transfile.productV1_1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import lanvavik.tools.transfile.basejkcore.CommToolBaseJkCore;
import lanvavik.tools.util.FileUtil;
import lanvavik.tools.util.StringUtil;

public class FileDownLoadProductV1_1 {
    
    /**
     * 下载文件
     *
     * @param host ＩＰ地址
     * @param port 端口号
     * @param recvPath 接收文件路径
     * @param downloadPath 下载文件路径
     * @param instCode 机构代码
     * @param InstName 机构名称
     * @param posno 收银机流水号
     * @param mercharNme 商户名称
     * @throws Exception
     */
    public static void DownLoadFile(String host, int port, String recvPath,
            String downloadPath, String instCode, String InstName, String posno,String mercharNme) throws Exception {
        String remarks="";
        // The socket starts unconnected so the connect below can use a 5-second limit; the streams
        // and the file handle start null so the finally block closes only what exists.
        Socket socket = new Socket();
        InetAddress inetAddress = InetAddress.getByName(host);
        InetSocketAddress ipsocket = new InetSocketAddress(inetAddress, port);
        OutputStream outstream = null;
        InputStream instream = null;
        RandomAccessFile scContext = null;
        try {
            // The staging directory has to exist before the loop creates or opens files in it.
            FileUtil.getInstant().createDir(downloadPath);
            socket.connect(ipsocket, 5 * 1000);
            socket.setSoTimeout(20 * 1000);
            outstream = socket.getOutputStream();
            instream = socket.getInputStream();
            // 机构名称--长度--40
            String in = StringUtil.addRightSpace(InstName, 40);
            // 机构代码--长度--15
            String ic = StringUtil.addRightSpace(instCode, 15);
            // POS流水号--长度--15
            String posNo = StringUtil.addRightSpace(posno, 15);
            // 商户名称--长度--200
            String mcn=StringUtil.addRightSpace(mercharNme, 200);
            // 软件信息--长度--256
            String fInfo = StringUtil.addStringAsSomeMultipe(remarks, 0, "F",256);
            // 更新请求包--编码GBK
            String requestMessage = "014002" + in + ic + posNo + mcn + "00000000" + fInfo;
            // The fields are joined in a fixed order and encoded as GBK before builtDatagram wraps
            // them, so each padded width sets where later fields start; a value longer than its
            // width would shift them, depending on how addRightSpace treats it.
            byte[] ansDatagramByte = CommToolBaseJkCore.builtDatagram(requestMessage.getBytes("GBK"));

            System.out.println(new String(ansDatagramByte));

            //文件更新请求包
            outstream.write(ansDatagramByte);

            //收到请求回应包
            ansDatagramByte = CommToolBaseJkCore.readDatagram(instream);
            //发送回应包
            outstream.write("00220000000000000001400800".getBytes("GBK"));
            System.out.println(new String(ansDatagramByte, "GBK"));

            //获得需要更新文件数
            int fileCount = Integer.parseInt(new String(ansDatagramByte, 20, 4, "GBK"));
            System.out.println("文件待下载数:" + fileCount);

            //循环下载文件  
            for (int i = 0; i < fileCount; i++) {
                Long recvlong = 0L;
                Long recvCntL = System.currentTimeMillis();
                //接收文件信息包
                ansDatagramByte = CommToolBaseJkCore.readDatagram(instream);
                // Bytes 20 to 69 carry the name, trimmed of padding before it is checked against
                // both the staging and receive directories.
                String fileName = new String(ansDatagramByte, 20, 50, "GBK").trim();
                checkFileName(downloadPath, fileName);
                checkFileName(recvPath, fileName);

                //文件不存在则创建文件
                File fContext = new File(downloadPath, fileName);
                if (!fContext.exists()) {
                    FileUtil.getInstant().CreateFile(downloadPath, fileName);
                }

                // The length already on disk is the resume point: a new file gives 0, and a file
                // holding 4096 bytes asks the server to continue from 4096.
                recvlong = fContext.length();
                //发送更新包
                outstream.write(CommToolBaseJkCore.builtDatagram(("014005" + StringUtil.addLeftZero(recvlong + "", 10) + "00").getBytes("GBK")));

                scContext = new RandomAccessFile(fContext, "rw");
                // Seeking to the old end makes each chunk append after the kept bytes instead of
                // overwriting them.
                scContext.seek(recvlong);
                System.out.println("开始接收文件:" + fileName + "      上次接收:" + recvlong);

                String fstate = "1";
                do {
                    ansDatagramByte = CommToolBaseJkCore.readDatagram(instream);
                    // The type is read from bytes 16 to 19; a type other than the three tested
                    // leaves the flag unchanged, so the loop reads on.
                    String msgType = new String(ansDatagramByte, 16, 4);
                    if (msgType.equals("4004")) {

                        System.out.println(new String(ansDatagramByte, "GBK"));

                        fstate = new String(ansDatagramByte, 20, 1);
                        // Payload is everything from offset 21 to the end; each chunk is
                        // acknowledged before the next one is read.
                        scContext.write(ansDatagramByte, 21, ansDatagramByte.length - 21);
                        //发送应答包
                        outstream.write("00220000000000000001400800".getBytes("GBK"));
                    } else if (msgType.equals("4008")) {
                        //文件不存在
                        scContext.close();
                        FileUtil.DeleteFile(downloadPath, fileName);
                        // This return ends the whole method, so files later in the count are not
                        // fetched; the connection is still closed by the finally block.
                        return;
                    } else if (msgType.equals("4007")) {
                        //文件大小出错
                        scContext.close();
                        //进行文件的移动操作
                        FileUtil.getInstant().createDir(recvPath);
                        // The staged bytes are moved to the receive directory as they stand, and
                        // the method returns.
                        FileUtil.MoveFile(downloadPath, recvPath, fileName);
                        return;
                    }
                } while ("0".equals(fstate));
                //接收末尾包
                CommToolBaseJkCore.readDatagram(instream);
                // 应答
                outstream.write("00220000000000000001400800".getBytes("GBK"));
                // The handle is closed before the move so that all written bytes are on disk when
                // the file leaves staging.
                scContext.close();
                //进行文件的移动操作
                FileUtil.getInstant().createDir(recvPath);
                FileUtil.MoveFile(downloadPath, recvPath, fileName);

                System.out.println("耗时:" + (System.currentTimeMillis() - recvCntL) + "ms");
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            // Each failure is printed and then rethrown to the caller.
            throw e;
        } finally {
            if (instream != null) {
                instream.close();
            }
            if (outstream != null) {
                outstream.close();
            }
            // The socket is closed after its streams; the file handle is closed last, which covers
            // a failure partway through a chunk.
            socket.close();

            if (scContext != null) {
                scContext.close();
            }
        }
    }

    /**
     * Canonical forms resolve "..", links and relative parts; the loop then climbs from the
     * target's parent and fails on null. For base /in and name "a/../../b", the target is /b,
     * whose only parent / never equals /in, so an IOException is thrown.
     */
    private static void checkFileName(String downloadPath, String fileName) throws IOException {
        File base = new File(downloadPath).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        File parent = target.getParentFile();
        while (parent != null && !parent.equals(base)) {
            parent = parent.getParentFile();
        }
        if (parent == null) {
            throw new IOException("Invalid file name: " + fileName);
        }
    }

    /**
     * @param args the command line arguments
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        try {
            // One download with fixed connection details, directories and identifiers; a failure
            // is printed instead of leaving main.
            FileDownLoadProductV1_1.DownLoadFile("192.168.1.220", 10404,"E:\\XXXERROR\\recv"
                    ,  "E:\\XXXERROR\\download",
                    "88888888","HELLEOINST", "0519", "HELLEOMCHNT");
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
