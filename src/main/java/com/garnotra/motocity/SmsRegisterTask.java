/*
 * Background task that sends a registration request by SMS. run reads username, password,
 * vfusername and vfpassword from the XML request and joins their bytes with single spaces into one
 * binary payload. It sends that payload, then sends a short text message to a second number over
 * the same connection. The status is set to 0 on success or 4 on any exception. cancel closes the
 * connection from another thread if one is open.
 */
package com.garnotra.motocity;

import com.garnotra.picture.NetworkTask;
import com.garnotra.xml.XmlNode;
import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsRegisterTask extends NetworkTask {
    public static final String SENDING_MESSAGE = "正在发送开通服务的请求......";

    // 发送的请求内容，XmlNode格式。
	XmlNode request = null;
    
	private static final String ADDRESS = "sms://900000200";
    private MessageConnection connection;

    // 构造函数。
    public SmsRegisterTask(XmlNode request) {
    	connection = null;
        setMessage(SENDING_MESSAGE);
        this.request = request;
    }

    // 获取请求内容。
    public XmlNode getRequest() {
        return request;
    }
    
    // 实现了当前线程的执行函数。
    public void run() {
    	// 发送短信。
        String destination = ADDRESS;
		byte username[], password[], vfusername[], vfpassword[], pdata[];
		username = request.getChild("username").getContent();
		password = request.getChild("password").getContent();
		// When vfusername is absent, both it and vfpassword are added with the value @. This
		// changes the request itself, and lets the getChild calls below find both fields.
		if (null == request.getChild("vfusername")) {
			request.appendChild(new XmlNode("vfusername", "@"));
			request.appendChild(new XmlNode("vfpassword", "@"));
		}
		vfusername = request.getChild("vfusername").getContent();
		vfpassword = request.getChild("vfpassword").getContent();

		// 分配内存空间。
		pdata = new byte[username.length + password.length + vfusername.length
				+ vfpassword.length + 3];

		// 初始化二进制字节数据，各字段以空格分隔。
		int offset = 0;
		// offset marks the next free byte. With fields of 2, 2, 1 and 1 bytes the array holds 9
		// bytes, and the spaces land at 2, 5 and 7.
		System.arraycopy(username, 0, pdata, offset, username.length);
		offset += username.length;
		// getBytes uses the platform default encoding, and only its first byte is copied as the
		// separator.
		System.arraycopy(" ".getBytes(), 0, pdata, offset, 1);
		offset += 1;
		System.arraycopy(password, 0, pdata, offset, password.length);
		offset += password.length;
		System.arraycopy(" ".getBytes(), 0, pdata, offset, 1);
		offset += 1;
		System.arraycopy(vfusername, 0, pdata, offset, vfusername.length);
		offset += vfusername.length;
		System.arraycopy(" ".getBytes(), 0, pdata, offset, 1);
		offset += 1;
		System.arraycopy(vfpassword, 0, pdata, offset, vfpassword.length);

        // 记录发送的结果。
        try {
        	// 打开短信连接。
        	connection = (MessageConnection) Connector.open(destination);
        	BinaryMessage msg = (BinaryMessage)connection.
        	newMessage(MessageConnection.BINARY_MESSAGE);
        
        	// 赋值。
        	msg.setPayloadData(pdata);
        	msg.setAddress(destination);
        	connection.send(msg);
        	
        	// 生成文本短信。
        	TextMessage msg_confirm = (TextMessage)connection.
        	newMessage(MessageConnection.TEXT_MESSAGE);
        	msg_confirm.setAddress("sms://900000");
        	msg_confirm.setPayloadText("moto");

        	// 发送文本短信。
        	connection.send(msg_confirm);
        	
        	// Reached only after both messages are sent without an exception.
        	setStatus(0);
        } catch (Exception e) {
            setStatus(4);
        } finally {
        	// Runs on every exit from run, so the connection is closed and cleared whether sending
        	// worked or not; errors while closing are ignored.
        	try {
				if (null != connection) {
        	       	connection.close();
        	    }
				connection = null;
        	} catch (Exception ex) {}
        }
    }
    
    // 实现了当前线程的停止函数。
    public synchronized void cancel(){
    	// After the base cancel, closes any connection run still holds and drops any exception
    	// from close.
    	super.cancel();
    	try{
    		if (null != connection){
    			connection.close();
    		}
    	}catch (Exception ex){
    		
    	}
    }
}
