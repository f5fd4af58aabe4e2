/*
 * Uploads a list of local files over one socket connection, resuming each from the byte count the
 * server says it already holds. After a login and a message announcing how many files follow, each
 * file is described, sent in acknowledged chunks of up to 1024 bytes and closed with an end
 * message, then moved to a backup directory. A file that fails is moved to the error directory,
 * and the loop continues with the next one. Framing and acknowledgement checks go through
 * CommToolBaseJTB, and outcomes are collected in the returned log text.
 */
package lanvavik.tools.transfile.basejtb;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lanvavik.tools.transfile.FileTransHelper;
import lanvavik.tools.util.ByteUtil;
import lanvavik.tools.util.FileUtil;
import lanvavik.tools.util.StringUtil;

public class FileUpLoadBaseJTB {

    /**
     * 上传文件到服务器
     * 
     * @param ip ip地址
     * @param port 连接端口
     * @param uploadList 待上传的文件名列表
     * @param uploadPath 待上传文件所在地址
     * @param backPath 上传成功后文件存放地址
     * @param errorUploadPath 上传失败后文件存放地址
     * @param userPassword 用户密码
     * @param userName 用户名
     * @return 包含了各个文件的上传信息
     * @throws Exception
     */
	@SuppressWarnings("resource")
	public static String UpLoadFile(String ip,int port,List<String> uploadList,String uploadPath,String backPath,String errorUploadPath, String userPassword, String userName) throws Exception {
		Socket socket = new Socket();
		InetAddress inetAddress = InetAddress.getByName(ip);
		InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, port);
		OutputStream os=null;
		InputStream is=null;
		StringBuffer log=new StringBuffer("");
		RandomAccessFile raf=null;
		try {
			//设置连接失败超时5秒
			socket.connect(inetSocketAddress, 5000);
			socket.setSoTimeout(20000);  
			os = socket.getOutputStream();      
			is = socket.getInputStream();
			
			
			/////////////////用户登录验证
			String searchFile="014001";
			String searchFileUser=StringUtil.addRightSpace(userName, 40);
			String searchFilePassword=StringUtil.addRightSpace(userPassword, 11);
			String searchFileData=StringUtil.addStringAsSomeMultipe("", 0, "F", 256);
			// Layout: code 014001, user padded to 40, password padded to 11, 256 F characters and
			// 16 zeros. Unlike the download query, it has no eight-zero field.
			searchFile=searchFile+searchFileUser+searchFilePassword+searchFileData+StringUtil.addLeftZero("", 16);
			byte[] searchData=searchFile.getBytes("GBK");
			searchData=CommToolBaseJTB.builtDatagram(searchData);
			os.write(searchData);

			//登陆响应
			byte[] responseSearchFile = CommToolBaseJTB.readDatagram(is);
			// This throws on a null reply or a code other than "00". The exception reaches the
			// outer catch, which moves every listed file to the error directory.
			CommToolBaseJTB.checkDatagram4008(responseSearchFile);
			
			
			////////////////同步上传文件数量
			int allFileCount=uploadList.size();
			//同步上传文件数量报文
			String sendAllFile="014006";
			// The count travels as 4 digits; for example, three files give "0003".
			String sendAllFileData=StringUtil.addLeftZero(""+allFileCount, 4);
			String sendAllFileVce="00";
			sendAllFile=sendAllFile+sendAllFileData+sendAllFileVce+StringUtil.addLeftZero("", 16);
			byte[] sendAllFileByte=sendAllFile.getBytes("GBK");
			sendAllFileByte=CommToolBaseJTB.builtDatagram(sendAllFileByte);
			os.write(sendAllFileByte);
			//接收服务返回的文件数量确认报文
			byte[] responseSendAllFile = CommToolBaseJTB.readDatagram(is);
			//判断确认报文是否正确
			CommToolBaseJTB.checkDatagram4008(responseSendAllFile);
			
			
			//循环文件列表
			Iterator<String> it = uploadList.iterator();
			File temp;
			while(it.hasNext()) {
				String fileNameUp=it.next();
				try {
					Long start=System.currentTimeMillis();
					
					temp= new File(uploadPath,fileNameUp);
					// 打开文件并校验大小
					long fileSize = temp.length();
					if (fileSize == 0) {
						// 文件无法读取或者文件 大小为 0
						throw new Exception(temp.getName()+ "file not exsists");
					}
					System.out.println("file to send:" + fileNameUp+ "     file length:" + fileSize);
					raf = new RandomAccessFile(temp, "rw");
					String name = StringUtil.addRightSpace(temp.getName(), 50);
					String filesize = StringUtil.addLeftZero("" + fileSize, 10);
					
					// Layout: code 014003, name padded to 50, 256 spaces, size as 10 digits, 256 F
					// characters and 16 zeros.
					String value = "014003" + name + StringUtil.addRightSpace("", 256) + filesize+ StringUtil.addStringAsSomeMultipe("", 0, "F", 256)+ StringUtil.addLeftZero("", 16);
					byte[] tempValue = value.getBytes("GBK");
					tempValue = CommToolBaseJTB.builtDatagram(tempValue);
					os.write(tempValue);
					// 获取数据报 查看服务端是否已有该文件 若有，则以已有文件大小为断点
					byte[] retDatagram = CommToolBaseJTB.readDatagram(is);
					if (retDatagram == null) {
						throw new Exception("4005 exception");
					} else {
						// 从返回的4005报文中获取已存在的文件长度
						String fileuplong = new String(retDatagram, 20, 10,"GBK");
						long size = Long.parseLong(fileuplong);
						// 设置开始位置
						raf.seek(size);
						System.out.println("length to send:" + (fileSize - size));
						// From here on size counts the bytes still to send, so flag 1 marks the last chunk.
						size = fileSize - size;
						//获取文件数据并发送到服务端
						byte[] tempdata = new byte[1024];
						int length = raf.read(tempdata, 0, 1024);
						// For example, with a 2500-byte file and nothing on the server, the chunks
						// are 1024 bytes (1476 left, flag 0), 1024 (452 left, flag 0) and 452 (0
						// left, flag 1). If the server already holds all 2500 bytes, the first
						// read returns -1 and only the end message is sent.
						while (length != -1) {
							size -= length;
							// 数据报                                           是否传输完毕      传输的数据
							byte[] chunk = ByteUtil.connectBytes(ByteUtil.connectBytes(("014004" + (size == 0 ? 1 : 0)).getBytes("GBK"), ByteUtil.subByte(tempdata, 0, length)), StringUtil.addLeftZero("", 16).getBytes("GBK"));
							byte[] datagram = CommToolBaseJTB.builtDatagram(chunk);
							System.out.println(new String(datagram, "GBK"));
							os.write(datagram);
							// Every chunk must be acknowledged with "00" before the next read;
							// otherwise the exception sends this file to the error directory.
							CommToolBaseJTB.checkDatagram4008(CommToolBaseJTB.readDatagram(is));
							length = raf.read(tempdata, 0, 1024);
						}
						// This end-of-file message is acknowledged by the check that follows this
						// block.
						value = "014007**TEOF**" + StringUtil.addLeftZero("", 16);
						byte[] datagram = CommToolBaseJTB.builtDatagram(value.getBytes("GBK"));
						System.out.println(value);
						os.write(datagram);
					}
					CommToolBaseJTB.checkDatagram4008(CommToolBaseJTB.readDatagram(is));
					raf.close();
					FileUtil.getInstant().createDir(backPath);
					// The file leaves uploadPath only after the final acknowledgement has passed.
					FileUtil.MoveFile(uploadPath, backPath, fileNameUp);
					log=FileTransHelper.assembleLog(log, fileNameUp+"上传完成，耗时"+(System.currentTimeMillis()-start)+"毫秒");
					System.out.println("time:"+(System.currentTimeMillis()-start)+"ms");
				} catch (Exception e) {
					log=FileTransHelper.assembleLog(log,fileNameUp+"传输失败，进入error目录");
					if(raf!=null){
						raf.close();
					}
					FileUtil.getInstant().createDir(errorUploadPath);
					FileUtil.MoveFile(uploadPath, errorUploadPath, fileNameUp);
				}
			}
		} catch (Exception e) {
			// If connecting failed, only the log line is returned; the finally block still runs.
			// Otherwise every name in uploadList is passed to MoveFile toward the error directory,
			// whatever its earlier outcome.
			if(!socket.isConnected()){
				log=FileTransHelper.assembleLog(log,"连接服务器"+ip+":"+port+"失败");
				return log.toString();
			}else{
				if(raf!=null){
					raf.close();
				}
				//将所有待上传文件移动到error目录
				for (String name : uploadList) {
					FileUtil.getInstant().createDir(errorUploadPath);
					FileUtil.MoveFile(uploadPath, errorUploadPath, name);
				}
			}
		}
		finally{
			if(is!=null){
				is.close();
			}
			if(os!=null){
				os.close();
			}
			socket.close();
			if(raf!=null){
				raf.close();
			}
		}
		return log.toString();
	}
	
	
	/**
	 * Uploads one sample file with fixed arguments and prints the returned log.
	 */
	public static void main(String[] args) throws Exception{
		List<String> uploadList = new ArrayList<String>();
		uploadList.add("CD150609151425111824200000000001A");
		try {
			String log = FileUpLoadBaseJTB.UpLoadFile("203.0.113.10", 10011, uploadList, "E:\\XXXERROR\\upload", "E:\\XXXERROR\\back","E:\\XXXERROR\\error", "PASSWORD", "USERNAME");
			System.out.println(log);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
