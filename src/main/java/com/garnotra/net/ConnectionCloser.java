/*
 * Closes an HTTP connection on its own thread, yielding first and ignoring any exception the close
 * throws.
 */
package com.garnotra.net;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

class ConnectionCloser extends Thread
{
	private HttpConnection connection = null;
	
	public ConnectionCloser(HttpConnection conn)
	{
		connection = conn;
	}
	
	public void run()
	{
		Thread.yield();

		try{
			connection.close();
			connection = null;
		}catch(IOException ex){
		}catch(java.lang.Exception ex){
		}
	}
}
