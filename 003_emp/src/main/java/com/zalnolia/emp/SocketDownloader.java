/*
 * Downloads offline resources over a TCP socket to the host of baseUrl at the given port. open()
 * must succeed first, because send and receive use the socket and streams it sets. fetch then
 * stores the request, sends one framed packet through request() and reads one response: a version
 * byte, a 4-byte big-endian length and that many body bytes. When send or receive fails it calls
 * reconnect, which probes the link with urgent data and reopens it while retries remain.
 * Subclasses override buildPacket, buildRequestJson and receive to change the wire format.
 */
package com.zalnolia.emp;

import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class SocketDownloader extends OfflineFetcher{
	
	

	/**
	 * Shared by every reconnect over the object's life. The post-decrement test passes for 2 and
	 * 1, so at most two reopen attempts are made in total.
	 */
	private int retryCount = 2;
	
	protected int port; 
	
	protected Socket socket = null;
	
	protected InputStream inputStream = null;
	
	protected OutputStream outputStream = null;
	
	/**
	 * Read from EMPConfig once at construction; TlsSocketDownloader sends it as its protocol
	 * version bytes.
	 */
	protected float offlineVersion;
		
	
	protected void connect() throws Exception {
		URL url = new URL(this.baseUrl);	
		// Only the host of baseUrl is used; its scheme, port and path are ignored in favour of
		// this.port. A malformed baseUrl throws here, and open() then returns null.
		socket = new Socket(url.getHost(), this.port);
		outputStream = socket.getOutputStream();
		inputStream = socket.getInputStream();
		
	}
	
	public SocketDownloader(OfflineResourceManager manager, String baseUrl, int port) {	
		this.settings = manager;
		this.baseUrl = baseUrl;
		this.port = port;
		offlineVersion = EMPConfig.newInstance().getOfflineVersion();
	}
	
	

	public OfflineFetcher open() {
		try {
			connect();
			return this;
		} catch (Exception e) {
			Utils.printLog("Offline==",
					"Socket下载对象创建失败，可能为提供的IP 或 端口有误！");
			Utils.printException(e);
			return null;
		}
	}

	/**
	 * Clears urlBuffer first so each call starts fresh. Url "res/news" and key "a.png" give
	 * {"path":"res/news/a.png"}, and a url that already ends in "/" gets no second slash.
	 */
	protected String buildRequestJson() {
		this.urlBuffer.setLength(0);
		this.urlBuffer.append("{\"path\":\"");
		if (!Utils.isEmpty(request.getUrl())) {
			this.urlBuffer.append(request.getUrl());
			if (!request.getUrl().endsWith("/")) {
				this.urlBuffer.append("/");
			}
		}
		this.urlBuffer.append(request.getKey());
		this.urlBuffer.append("\"}");
		return this.urlBuffer.toString();
	}

	@Override
	public byte[] fetch(RetryableRequest req) throws Exception {
		// Both key and url must be non-empty; otherwise null is returned without touching the
		// socket.
		if (req == null || Utils.isEmpty(req.getKey()) || Utils.isEmpty(req.getUrl())) {
			return null;
		}
		request = req;
		return request();
	}
	
	// packet: 1-byte type, 4-byte big-endian length, JSON body
	protected byte[] buildPacket() {
			
			// The length counts bytes, not chars. A 20-byte JSON gives a 25-byte packet: 0x01,
			// then 00 00 00 14, then the JSON.
			String requestJson = buildRequestJson();
			int jsonSz = requestJson.getBytes().length;
			byte[] result = new byte[jsonSz+5];			
			byte[] jsonLen = Utils.intToByteArrayInNBO(jsonSz);
			result[0] = 0x01;
			System.arraycopy(jsonLen, 0, result, 1, jsonLen.length);
			System.arraycopy(requestJson.getBytes(), 0, result, 5, jsonSz);
			return result;
	}

	protected byte[] request() {		
		byte[] result = null;
		if (send(buildPacket()) )  {
			result = receive();
		}
		return result;
	}

	protected boolean send(byte[] bytes) {
		boolean success = false;
		try {
			// Returns false without writing when the socket is not connected or its output is
			// shut. After a write error it reconnects but does not resend, and request() then
			// skips receive.
			if(socket.isConnected() && !socket.isOutputShutdown()) {
				this.outputStream.write(bytes);
				this.outputStream.flush();	
				success = true;
			} 
		}catch(Exception ex){			
				reconnect();				
		}
		return success;
	}

	protected byte[] receive() {
		byte[] data = null;
		int rspCode = -2;
		if(socket.isInputShutdown()) {			
			return data;
		}
		try {
			// The version byte is only logged, never checked.
			int offlineProtocolVersion = (this.inputStream.read() & 0x000000FF);		
			
			// read() returns -1 at end of stream, which masks to 255. Four such bytes sum to
			// 0xFFFFFFFF, which overflows to -1, so a closed stream reads as a negative length and
			// gives null.
			rspCode = ((this.inputStream.read() & 0x000000FF) << 24) +
					((this.inputStream.read() & 0x000000FF) << 16) +
					((this.inputStream.read() & 0x000000FF) << 8) +
					((this.inputStream.read() & 0x000000FF) << 0);
			
				Utils.printLog("Offline==", "Version : "+offlineProtocolVersion+"  file : "+request.getUrl() +"/"+ request.getKey()+
						" size :"+rspCode);
						
			if(rspCode>=0){
				// A length of 0 still reaches readBytes, which returns a one-byte array rather
				// than an empty one.
				data = readBytes(rspCode);
			}
		}catch(Exception ex){
			data = null;
			Utils.printException(ex);
			reconnect();
		}
		return data;
	}
	
	/**
	 * Returns null if the stream ends early or an IOException occurs.
	 */
	protected byte[] readBytes(int rspCode) {
		if (rspCode <= 0) {
			return new byte[1];
		}
		// grow the buffer with the bytes actually received instead of trusting the announced length
		int chunkSize = Math.min(rspCode, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		try{
			byte[] buffer = new byte[chunkSize];
			int e = 0;
			int len;
	        // Each read asks for at most the remaining count, so bytes of a following response are
	        // never consumed. For example, 20000 bytes arrive in reads of up to 8192, 8192 and
	        // 3616.
	        while ( e < rspCode && (len = this.inputStream.read(buffer, 0, Math.min(buffer.length, rspCode - e))) != -1 ) {    	
	        	out.write(buffer, 0, len);
	        	e += len;
	        }
	        if (e < rspCode) {
	        	return null;
	        }
		}catch(IOException e) {	
			Utils.printException(e);
			return null;
		}
		return out.toByteArray();
	}
	
	protected void reconnect() {
			try {
				// If the urgent byte can be sent, the link counts as alive and nothing else
				// happens; only a failed probe leads to a reopen.
				socket.sendUrgentData(0xFF);
			}catch(Exception e){					
				Utils.printLog("Offline==", "服务器已断开连接!  "+e.getMessage() + " 开始重新连接服务器...");
				
				if(retryCount-- > 0) {
					if(open() != null) {
						Utils.printLog("Offline==", "已重新连接服务器!");
					}else {
						// finished is set only when a reopen fails. Once retries are used up, a
						// failed probe only logs.
						finished = true;
						Utils.printLog("Offline==", "重新连接服务器失败!");
					}
				}
			}
	}
	
	@Override
	public void reset()  {
		try {
			this.outputStream.close();
		}catch(IOException e){
			Utils.printException(e);
		}
		
		try {
			this.inputStream.close();
		} catch (IOException e) {
			Utils.printException(e);
		}
		
		try {
			socket.close();
		}catch(IOException e) {	
			Utils.printException(e);
		}
	}
	
	
	/**
	 * Codes 0 to 3 are logged with a description; any other code logs nothing.
	 */
	public void reportServerError(String tag,int code) {
		
		String errResult = "===Socket下载...服务器返回的错误信息=== "+request.getUrl()+"/"+request.getKey()+
							" errorCode : "+code;
		if(code == 0){
			Utils.printLog(tag, errResult + " = 未知错误");
		}else if(code == 1){
			Utils.printLog(tag, errResult + " = 资源读取失败");
		}
		else if(code == 2){
			Utils.printLog(tag, errResult + " = 服务器解析错误");
		}
		else if(code == 3){
			Utils.printLog(tag, errResult + " = 安全认证失败");
		}
	}		
}
