/*
 * Downloads one file with the same 2100 and 2102 exchange as FileDownLoadSzt but opens a new
 * socket for every request. The static socket and stream fields hold the current connection;
 * connectServer replaces them and disConnectServer closes them, so a disconnect must come before
 * each reconnect. The 2100 request uses the first connection, and before each 2102 request the
 * loop closes the previous connection and opens another. An existing temp file is kept, so the
 * first offset sent is its length and the download resumes there.
 */
package lanvavik.tools.transfile.szt;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import lanvavik.tools.util.FileUtil;
import lanvavik.tools.util.StringUtil;

public class FileDownLoadSztPublicNet {
	/**
	 * Shared by every call: each connectServer overwrites them and disConnectServer closes them
	 * without clearing, so the finally block closes whatever the last connection left.
	 */
	private static Socket socket=null;
	private static  OutputStream out = null;
	private static  InputStream in = null;
	
	//传程序的参数依次为：主机ip，主机端口，本机存放文件的路径，本机临时文件存放路径，所要下载文件的报文头
	public static void DownLoadFile(String ip,int port, String filePath,String tempFilePath, String sourceFileName,String password) throws Exception {
		
		RandomAccessFile raf = null;
		try {
			//新建目录
			FileUtil.getInstant().createDir(tempFilePath);
			FileUtil.getInstant().createDir(filePath);
			
			//连接
			connectServer(ip,port);
			
			String bizId = "2100";
			String FileID = "0300";
			String customerID = sourceFileName;
			customerID = StringUtil.addLeftZero(customerID, 12);
			String serialNo = "00000000";
			String headInfo = bizId + FileID + customerID + serialNo;
			String messageEnd = "46464646";
			//查询文件名头
			headInfo += messageEnd;
			
			long startTime = System.currentTimeMillis();
			
			// The reply is read on the same connection, which stays open until the first
			// disconnect in the loop.
			out.write(CommToolSzt.builtDatagram(headInfo));
			
			String retStr2101 = StringUtil.bytesToHexString(CommToolSzt.readDatagram(in));
			System.out.println("retStr2101:"+retStr2101);
			
			File locafile= null;
			String fileName = "";
			
			// Any status other than 05 skips the download and ends normally with no file moved.
			if(retStr2101.substring(34, 36).equals("05")){
				String fileCode = retStr2101.substring(36,106);
				fileName = new String(StringUtil.hexStringToBytes(removeLastTwoZero(fileCode)), "GBK");
				if(!isPlainFileName(fileName)){
					throw new Exception("invalid file name: " + fileName);
				}
				locafile = new File(tempFilePath,fileName);
				
				// The old partial file is not deleted, so a 4096-byte leftover makes the first
				// 2102 request ask for offset 0000004096, and seek places new data after it.
				if(!locafile.exists()){
					FileUtil.getInstant().CreateFile(tempFilePath, fileName);
				}
				long filePos = locafile.length();
				
				bizId = "2102";
				FileID = "0300";
				String headInfo2 = bizId + FileID + customerID + serialNo;
				headInfo2 += fileCode;
				
				headInfo2 +=StringUtil.addLeftZero(""+filePos, 10)+messageEnd;
				byte [] writeHead2 = CommToolSzt.builtDatagram(headInfo2);
				
				raf = new RandomAccessFile(locafile,"rw");
				raf.seek(filePos);
				
				// Each pass closes the current connection and opens a new one before sending, so
				// every 2102 request and its reply use their own socket; the first pass also
				// closes the 2100 connection.
				while(true){
					//断开连接
					disConnectServer();
					//重新连接
					connectServer(ip,port);
					
					out.write(writeHead2);

					String retStr2103 = StringUtil.bytesToHexString(CommToolSzt.readDatagram(in));
					
					System.out.println("retStr2103:"+retStr2103);
					
					// "07" means more packets follow and "00" marks the last one. Any other code
					// fails the download and leaves the partial file in tempFilePath to resume.
					String errorCode =retStr2103.substring(104, 106);
					
					if(errorCode.equals("00") || errorCode.equals("07")){
						//成功处理
						//写文件
						String data = retStr2103.substring(106,retStr2103.length() - 8);
						
						System.out.println("content:"+data);
						raf.write(StringUtil.hexStringToBytes(data));
						
						// Advances by bytes, half the number of hex characters written.
						filePos += data.length()/2;
						
						//按新的文件位置请求下一包
						headInfo2 = bizId + FileID + customerID + serialNo;
						headInfo2 += fileCode;
						headInfo2 += StringUtil.addLeftZero(""+filePos, 10) + messageEnd;
						writeHead2 = CommToolSzt.builtDatagram(headInfo2);
					}else{
						throw new Exception("2103 error code:" + errorCode);
					}
					// Only 07 asks for another packet; 00 ends the loop.
					if(!"07".equals(errorCode)){
						break ;
					}
				}
			}
			
			// Closed before the move; the finally block closes it again if raf is still set.
			if(raf != null){
				raf.close();
			}
			FileUtil.getInstant().createDir(filePath);
			// locafile stays null unless the status was 05, so nothing is moved otherwise.
			if(locafile != null){
				FileUtil.MoveFile(tempFilePath, filePath, fileName);
			}
			System.out.println("\u8017\u65f6:" + (System.currentTimeMillis() - startTime) + "ms");
			
		} catch (Exception e) {
			// Errors are printed here and rethrown to the caller.
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (socket != null) {
				socket.close();
			}
			if(raf != null){
				raf.close();
			}
		}
	}

	/**
	 * 功能：连接服务器
	 * @param ip
	 * @param port
	 * @throws Exception
	 */
	private static void connectServer(String ip, int port) throws Exception {
		// Opens a new socket into the shared fields without closing the previous one, so callers
		// close it first through disConnectServer. Connect waits up to 5 s and each read up to 20
		// s.
		socket = new Socket();
			InetAddress inetAddress = InetAddress.getByName(ip);
			InetSocketAddress inetSocketAddress = new InetSocketAddress(
					inetAddress, port);
			// 连接网络
			
			socket.connect(inetSocketAddress, 5000);
			socket.setSoTimeout(20000);
			out = socket.getOutputStream();
			in = socket.getInputStream();
	}
	
	/**
	 * 功能：断开连接
	 * @throws Exception
	 */
	private static void disConnectServer() throws Exception {
		// Closes the streams and socket but leaves the fields pointing at them until the next
		// connectServer.
		if (in != null) {
			in.close();
		}
		if (out != null) {
			out.close();
		}
		if (socket != null) {
			socket.close();
		}
		
	}

	/**
	 * Same name check as in FileDownLoadSzt: one path component only, so writes stay in
	 * tempFilePath.
	 */
	private static boolean isPlainFileName(String name) {
		return name.length() > 0 && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}

	/**
	 * Strips trailing 00 pairs; a code made only of 00 pairs ends in
	 * StringIndexOutOfBoundsException.
	 */
	private static String removeLastTwoZero(String fileCode) {
		while(true){
			if(fileCode.substring(fileCode.length()-2, fileCode.length()).equals("00")){
				fileCode = fileCode.substring(0, fileCode.length()-2);
			}else{
				break;
			}
		}
		return fileCode;
	}
	
	/**
	 * Runs one download with fixed arguments and prints any failure instead of rethrowing it.
	 */
	public static void main(String[] args) throws Exception {
		try {
			FileDownLoadSztPublicNet.DownLoadFile("203.0.113.10",8000, "E:\\XXXERROR\\recv","E:\\XXXERROR\\recvTemp", "990001", "<password>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
