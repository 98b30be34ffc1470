/*
 * Runs one HTTP request and keeps the whole response body in memory as responseBytes. The
 * constructors choose host, path, mode and an optional XML body. run opens the URL, sets the
 * headers, posts the body if there is one, then reads the response with one of two loops,
 * depending on whether the server gave a length. The phase field records how far run got, so
 * reportError can pick a connect, send or read message. cancel closes the open connection on a
 * separate ConnectionCloser thread.
 */
package com.garnotra.net;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.picture.NetworkTask;
import com.garnotra.xml.XmlNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequestTask extends NetworkTask
{
	public final static short MODE_REMOTE = 0;
	public final static short MODE_LOCAL = 1;
	
	public final static String SERVER_HOST = "service.example";
	public final static String SERVICE_PATH = "/MCServiceEntry"; 
	public final static String PROXY_PATH = "/motoproxy";
	
	public final static String REMOTE_URL_PREFIX = 
		"http://proxy.example/878/";

	public final static String SEARCH_PAGE = "search.aspx";
	public final static String SMS_CHAT_PAGE = "smsChat.aspx";
	public final static String DOWN_AVATAR_PAGE = "DownAvatar.aspx";
	 
	public final static String UPDATE_AVATAR_PAGE = "UpdateAvatar.aspx";
	public final static String DOWN_PIC_PAGE = "DownPic.aspx";
	public final static String RESTORE_PAGE = "restore.aspx";
	
	public final static String GET_MAGIC_LIST_PAGE = "GetMagicList.aspx";
	
	public final static String USE_MAGIC_PAGE = "UseMagic.aspx";
	
	public final static String BACKGROUND_LIST_PAGE = "backgroundlist.aspx";
	public final static String TAKE_PHOTO_PAGE = "TakePhoto.aspx";
	public final static String CLOTH_LIST_PAGE = "ClothList.aspx";
	public final static String GET_ITEM_PAGE = "GetItem.aspx";
	
	
	/**
	 * Static, so it is shared by every instance: it is replaced whenever a response carries
	 * Set-Cookie, and it is sent as Cookie on each later request.
	 */
	private static String sessionCookie = null;
	private HttpConnection connection = null;
	
	private String host;
	private String path;

	private String page;
	
	private short mode;

	protected byte []responseBytes;

	protected XmlNode requestBody = null;
	
	/**
	 * Set to 0 while connecting, 1 while writing the body and 2 from reading on; reportError maps
	 * it to a message.
	 */
	private int phase = 0;
	
	public int positionX;
	public int positionY;
	public int motoCityStatus;
	
    public final static String MSG_CONNECTING = "正在连接网络......";
    public final static String MSG_CONNECT_ERROR = "连接网络时出错，请稍侯再试！";
    public final static String MSG_SEND_ERROR = "发送请求时出错，请稍侯再试！";
    public final static String MSG_READ_ERROR = "读取信息时出错，请稍侯再试！";
    public final static String MSG_DOWNLOADING_INFO = "正从服务器下载信息......";
    
	/**
	 * A null page targets SERVICE_PATH. Any other page targets PROXY_PATH, and run sends the page
	 * in the X-Viafriend-Url header. page is assigned after this(...) because the delegated
	 * constructor has no page parameter.
	 */
	public HttpRequestTask(String page, XmlNode requestBody)
	{
        this(SERVER_HOST,
             (null == page) ? SERVICE_PATH : PROXY_PATH,
             MODE_LOCAL, requestBody);

		this.page = page;
	}

	public HttpRequestTask(String host, String path, short mode, XmlNode requestBody)
	{
		this.host = host;
		this.path = path;
		this.mode = mode;

		this.requestBody = requestBody;

        setMessage(MSG_CONNECTING);
	}

	/**
	 * If run has a connection open, a ConnectionCloser thread closes it, so cancel itself does not
	 * wait on the close.
	 */
	public synchronized void cancel()
	{
        super.cancel();
		if(null !=connection ){
			new ConnectionCloser(connection).start();
		}
	}

	public HttpRequestTask(String host,String path, short mode)
	{
		this(host,path,mode,null);
	}

	public HttpRequestTask(String host,String path)
	{
		this(host,path,MODE_LOCAL,null);
	}

	public byte[] getResponseBytes()
	{
		return responseBytes;
	}

	public XmlNode getRequestBody()
	{
		return requestBody;
	}

	/**
	 * Sets status 4 and picks the text from phase; for example, phase 1 (body being written) gives
	 * MSG_SEND_ERROR.
	 */
	public void reportError()
	{
		setStatus(4);

        if(0 == phase){

            setMessage(MSG_CONNECT_ERROR);
            
        }else if(1 == phase){
            setMessage(MSG_SEND_ERROR);
        }else{
            setMessage(MSG_READ_ERROR);
        }
	}

	public void run()
	{
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        int contentLength = 0;
        int responseCode = 0;
        
		try{

			// Local mode connects through the midlet's gateway and names the real host in
			// X-Online-Host; remote mode connects to host directly.
			String urlString = (MODE_LOCAL == mode) ? (MCMidlet.instance.getGateway() + path) : ("http://" + host + path);
            
            phase = 0;
            connection =
                (HttpConnection) Connector.open(urlString);
			
			// POST is used only when there is a request body; otherwise the request is a GET.
			connection.setRequestMethod(
				(null == requestBody)? 
				HttpConnection.GET : HttpConnection.POST);
			
			if(MODE_LOCAL == mode){

				connection.setRequestProperty( "X-Online-Host", host);

			}else{

				connection.setRequestProperty("X-Up-Calling-Line-ID", "13800000000");
			}

			if(page != null){
				connection.setRequestProperty
					( "X-Viafriend-Url",
						 REMOTE_URL_PREFIX + page);
			}

			if(null != sessionCookie){
				connection.setRequestProperty("Cookie", sessionCookie);
			}
			
			connection.setRequestProperty("Accept", "*");
			connection.setRequestProperty("User-Agent", 
                        "MotoCity-1.0/"+MCMidlet.instance.getUserAgent() );
			
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("Connection","Close");
			
			// The body is not sent if status is already 3. The XML declaration is written before
			// the node's own bytes.
			if(null != requestBody  && (3 != status)){
                phase = 1;
				outputStream = connection.openOutputStream();
				outputStream.write("<?xml version='1.0' encoding='UTF-8'?>".getBytes());
				outputStream.write(requestBody.toBytes());				
			}
            phase = 2;
            // When status is 3, the response code, length, stream and cookie are not read, and
            // responseCode stays 0.
            if(3 != status){
                responseCode = connection.getResponseCode();

                contentLength = (int) connection.getLength();

                inputStream = connection.openInputStream();

                String sessionCookieTemp = connection.getHeaderField("Set-Cookie");
                if(null != sessionCookieTemp ){
                    sessionCookie = sessionCookieTemp;
                }
            }
            // MOTOCITY defaults to -1 when the header is absent; X and Y default to 0.
            motoCityStatus = connection.getHeaderFieldInt("MOTOCITY", -1);
            positionX = connection.getHeaderFieldInt("X", 0);
            positionY = connection.getHeaderFieldInt("Y", 0);
            
			// Any code other than 200 sets status 4, which skips both read loops below.
			if(HttpConnection.HTTP_OK != responseCode){
				reportError();
			}
			if( (4 != status) && (3 != status) ){
	            setMessage(MSG_DOWNLOADING_INFO);
	            setStatus(2);

				// getLength gives -1 when the length is unknown. Chunks of 128 bytes are then read
				// until read returns -1. The first write has length 0 and adds nothing, and
				// progress is the byte total divided by 10.
				if(contentLength <= 0){
	                // No content length given: read until end of stream

					byteArrayOutputStream = new ByteArrayOutputStream(1024);

					byte []buffer = new byte[128];

					int bufferLength = 0;
					int totalLenght = 0;
					while(bufferLength>=0){

						byteArrayOutputStream.write(buffer,0,bufferLength);
						bufferLength = inputStream.read(buffer);
						totalLenght += bufferLength;
						setProgress(totalLenght/10);
					}
					
					responseBytes = byteArrayOutputStream.toByteArray();

					
				}else{
					int bufferLength = 0;
					int totalLenght = 0;

					byteArrayOutputStream = new ByteArrayOutputStream(1024);

					byte []buffer = new byte[128];

					// Each read asks for at most the remaining bytes. The loop stops at the
					// declared length, at end of stream, or once status is 3. Progress is a
					// percentage: 640 of 1280 bytes gives 50.
					while( (totalLenght != contentLength) && (bufferLength != -1) && (3 != status)){
						bufferLength = inputStream.read(buffer, 0,
							Math.min(buffer.length, contentLength - totalLenght));

						if(bufferLength > 0){
							byteArrayOutputStream.write(buffer, 0, bufferLength);
							totalLenght += bufferLength;
						}
						progress = ((totalLenght * 100) / contentLength);
					}

					responseBytes = byteArrayOutputStream.toByteArray();

					// A body shorter than the declared length is reported as an error, though
					// responseBytes still holds what arrived.
					if(totalLenght != contentLength){

						reportError();

					}

				}
			}

		}catch (Exception ex) {

			reportError();

		}finally{
            
            if(null != byteArrayOutputStream){
                try{
                    byteArrayOutputStream.close();
                }catch(IOException ex){
                }
            }
            
            if(null != outputStream){
                try{
                    outputStream.close();
                }catch(IOException ex){
                }
            }

            if(null != inputStream){
                try{
                    inputStream.close();
                }catch(IOException ex){
                }
            }
            
            // Nulling the field means a later cancel finds no connection and starts no closer.
            if (null != connection){
                try{
                    connection.close();
                    connection = null;
                }catch(IOException ex){
                }
            }
        }

        
        // Status 2 (read finished without error) becomes 0; statuses 3 and 4 are left as they are.
        if(2 == status){
            setStatus(0);
        }
		taskThread = null;
	}
}
