/*
 * Sends one provisioning or balance packet over a TCP socket as an HTTP-style exchange and passes
 * the unwrapped reply to an IncomingInformation instance. The constructor sorts each request into
 * one of three paths in run: balance polls repeated on a timed schedule, a single direct
 * provisioning attempt, or a limited series of provisioning attempts through a proxy or resolved
 * address. Each attempt may Base64-encode the packet, wraps it with HttpWrapUnwrap, writes it,
 * reads up to a delimiter with receiveHttpMsg, then unwraps and decodes. Static flags in
 * Transport_Type and IncomingInformation, plus MainActivity preferences, steer the retries.
 * Failures either hand the packet to another sender or post a message to MainActivity.handler_.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.fine_call.MainActivity;
import com.app.fine_call.StartProv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.codec.binary.Base64;

/**
 * Each instance serves one request; run performs the whole exchange on whatever thread executes
 * it, and the connection fields below are reused for each attempt.
 */
public class Send_Http implements Runnable 
{
	String ip;
	/**
	 * tcpTimeout is in milliseconds and bounds both the connect call and each blocking read.
	 */
	int port,tcpTimeout;
	/**
	 * info is the outgoing packet, a private copy that createRandomProv may replace;
	 * message_received holds the latest unwrapped reply, and each reply replaces the initial
	 * 4096-byte array.
	 */
	byte[] info,message_received;
	Socket clientSocket;
	InputStream input;
	OutputStream outToServer;
	IncomingInformation incInfo;
	/**
	 * Together these measure one balance round trip, so the next wait can be shortened by that
	 * amount.
	 */
	long timeBalanceStart, timeBalanceEnd;
	boolean isBalance=false,isBsRequest=false;
	Transport_Type type;
	ConfigurationConstants.RequestType rqst;
	ConfigurationConstants.ExceptionType exp;
	/**
	 * Number of bytes per line in printHexDump.
	 */
	private static final int WIDTH = 20;
	/**
	 * Static, so it is shared by every instance: it records proxy IPs already tried, and a repeat
	 * IP ends the proxy round with handler message 14. It is cleared at the start of the non-proxy
	 * path and after a proxy attempt that completes.
	 */
	static HashSet<String> triedProxyIps = new HashSet<String>();
	
	public static final String HTTP_REQUEST_HEADER="GET /clientCGI HTTP/1.1\r\n";
	
	public static final String HTTP_REQUEST_START_DELIMITER = "xxxxx";
	
	/**
	 * 0 sends raw bytes; 1 Base64-encodes the payload before wrapping and decodes it after
	 * unwrapping. The value is also passed to HttpWrapUnwrap and receiveHttpMsg. run sets it to 1
	 * when the stored start delimiter is "&&&&", and nothing shown sets it back to 0.
	 */
	private int encodingVal = 0;
	
	public int getEncodingVal()
	{
		return encodingVal;
	}
	
	public void setEncodingVal(int encodingVal)
	{
		this.encodingVal = encodingVal;
	}
	
	/**
	 * A PROV request with one of the five listed exception types becomes isBsRequest and takes the
	 * proxy path. A PROV request with any other type, such as DNS_EX or HARD_CODED_EX, leaves both
	 * flags false and takes the direct path. Every other request type is a balance poll.
	 */
	public Send_Http(byte[] info,String ip,int port, ConfigurationConstants.RequestType rqst, ConfigurationConstants.ExceptionType exp)
	{
		this.ip=ip;
		this.port=port;
		tcpTimeout = 10000;
		// Cloned so that later changes to the caller's array do not alter the packet. A null info
		// throws NullPointerException here.
		this.info=info.clone();
		message_received=new byte[4096];
		incInfo = new IncomingInformation();
		this.rqst = rqst;
		this.exp = exp;
		if(rqst==ConfigurationConstants.RequestType.PROV)
		{
			if((exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX)||(exp == ConfigurationConstants.ExceptionType.GOOGLE_DNS_EX)||
			(exp == ConfigurationConstants.ExceptionType.NEW_DOMAIN_EX)||(exp == ConfigurationConstants.ExceptionType.SAVED_DNS_EX) ||
			 (exp == ConfigurationConstants.ExceptionType.NONE))
			{
				isBsRequest = true;
			}
		}
		else 
			isBalance = true;
	}
	
	// Re-encrypts the unchanged provisioning packet into info
	public void createRandomProv() {
		
		Log.d("ng","Error 1");
		// The stored original is copied because encryption works in place on msg. Bytes 2 and 3
		// are read as a two-byte length for encrypt, and its return value trims the result. A zero
		// return leaves info empty, and a negative one makes copyOfRange throw
		// IllegalArgumentException.
		byte[] msg = Arrays.copyOfRange(Information.infoWithoutChange, 0 , Information.infoWithoutChange.length);
		Log.d("ng","New Packet  " +msg[0]+" "+msg[1]);
		int final_length = ContinuousEncryption.encrypt(msg, new PacketStructure().twoByteToInt(msg, 2));
		if(final_length <= 0) Log.d("ng", "Encryption failed because of insufficient memory");
		info = Arrays.copyOfRange(msg, 0, final_length);
	}
	
	@Override
	public void run()
	{
		// The start delimiter is stored as hex and defaults to an empty string. It only selects
		// Base64 encoding here; it is never sent by this class.
		String startDelim=MainActivity.sharedpreferences.getString("storeStartDelim", "");
		startDelim=IncomingInformation.hexToString(startDelim);

		if(startDelim.equalsIgnoreCase("&&&&"))
		{
			setEncodingVal(1);
		}
		
		// i counts balance or direct attempts from 0, ctr counts proxy attempts from 1, and
		// timeDiff carries the last balance round-trip time.
		int i=0, ctr=1;
		long timeDiff = 0;
		// A provisioning request does nothing once IncomingInformation.ignoreMoreReq is set;
		// balance requests always run.
		if(rqst == ConfigurationConstants.RequestType.BALANCE || !IncomingInformation.ignoreMoreReq)
		{
		if(!isBsRequest)
		{
			Log.d("ng","Inside dum http");
		if(Transport_Type.provInfo == null)
		{
			Transport_Type.showInit  =true;
		}
		try
		{
			if(!triedProxyIps.isEmpty())
				triedProxyIps.removeAll(triedProxyIps);
		}catch(Exception ex){}
		// There are at most three passes. A direct request breaks after its first success, while
		// balance keeps polling; a balanceSlotRestart resets i, so balance can run more than three
		// passes.
		for(;i<3;i++)
		{
			try
			{
				if(isBalance)
		        {
					 Transport_Type.balanceThreadRunning = 1;
					 long waitSeconds;
		        	// The wait grows 2, 3, then 5 seconds, minus the previous round trip. Example:
		        	// if pass 0 took 400 ms, pass 1 sleeps |3000 - 400| = 2600 ms. Math.abs turns
		        	// a 3500 ms round trip into a 500 ms sleep, because Thread.sleep throws on
		        	// negative values.
		        	if(i==0)
		        		waitSeconds = 2;
		        	else if(i==1)
		        		waitSeconds = 3;
		        	else
		        		waitSeconds = 5;
		        	
		        	Thread.sleep(Math.abs(1000*waitSeconds - timeDiff));
		        	// Checked after the sleep, so a stop request takes effect at the next pass.
		        	if(IncomingInformation.stopBalanceRequest)
		        		break;
		        	else
					{
	             		Log.d("ng","[TIMER-HTTP] : Balance");
	             		Timer timer = new Timer(clientSocket, this, 4);
	     				Thread t = new Thread(timer);
	     				t.start();
	        			clientSocket = new Socket(ip, port);
	        			clientSocket.setSoTimeout(tcpTimeout);
	        			outToServer = clientSocket.getOutputStream();
	        			input=clientSocket.getInputStream();
	        			timeBalanceStart = System.currentTimeMillis();
	        			byte[] temp;
	        			// Proxy mode (flag 1) applies when either balance flag is set, and only
	        			// then is Base64 applied. With neither flag the packet goes raw with flag
	        			// 0, even if encodingVal is 1.
	        			if(IncomingInformation.BalProxyFlag || IncomingInformation.balSipFlag)
	        			{
	        				if(encodingVal == 1)
	        				{
	        					Base64 base64 = new Base64();
	        				    byte[] infoEncoded = base64.encode(info);
	        				    Log.d("ng","Encoded Http Packet Length: "+infoEncoded.length);
	        				    temp = HttpWrapUnwrap.httpWrapClientSide(infoEncoded , infoEncoded.length,1, getEncodingVal());
	        				}
	        				else
	        				{
	        					//send request to proxy
	        					temp= HttpWrapUnwrap.httpWrapClientSide(info , info.length,1, getEncodingVal());
	        				}
	        			}
	        			else
	        			{
	        				 temp= HttpWrapUnwrap.httpWrapClientSide(info , info.length,0, getEncodingVal());	
	        			}
	        			
	        			Log.d("ng","length of http wrapper: "+ temp.length);
	        			Log.d("ng", "Balance HTTP Packet : "+printHexDump(temp, temp.length));
	        			outToServer.write(temp, 0, temp.length);
	        			outToServer.flush();
	        			
	        			Log.d("ng","Http msg sent to server successfull");
	        			byte[] recvMsg;
	        			
	        			if(IncomingInformation.BalProxyFlag || IncomingInformation.balSipFlag)
	        			{
	        				recvMsg = receiveHttpMsg(input,1, getEncodingVal());
	        			}
	        			else
	        			{
	        				recvMsg = receiveHttpMsg(input,0, getEncodingVal());
	        			}
	        			if(recvMsg == null || recvMsg.length <= 0)
	        			{
	        				Log.d("ng","Http msg -> no rcvMsg rcvd");
	        			}

	        			if(IncomingInformation.BalProxyFlag || IncomingInformation.balSipFlag)
	        			{
	        				message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg,1, getEncodingVal());
	        				if(encodingVal==1)
	        				{
	        					Base64 base64 = new Base64();
	        					message_received = base64.decode(message_received);
	        				}
	        				
	        				// A SIP-routed reply is processed as it is; a proxied one first goes
	        				// through BalanceProxy.getProxyPacket.
	        				if(IncomingInformation.balSipFlag)
	        				{
	        					incInfo.processBalanceInformation(message_received, message_received.length);
	        				}
	        				else
	        				{
	        					byte[] recv_data = BalanceProxy.getProxyPacket(message_received, message_received.length);
	        					System.out.println("Inside Balance proxy HTTP."+recv_data.length);
	        					incInfo.processBalanceInformation(recv_data, recv_data.length);
	        				}
	        				
	        			}
	        			else
	        			{
		        			 message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg,0, getEncodingVal());
		        			 System.out.println("Outside Balance proxy HTTP."+message_received.length);
		        			 incInfo.processBalanceInformation(message_received, message_received.length);
	        			}
	        			Log.d("ng","Index= "+i);
	        		  	timeBalanceEnd = System.currentTimeMillis();
	        			timeDiff = timeBalanceEnd - timeBalanceStart; //recalibrate time according to server response delay
	        			clientSocket.close();
	        			// i is set to 0 and the loop's i++ then makes it 1, so the next wait is
	        			// the full 3 s, because timeDiff is also cleared.
	        			if(Transport_Type.balanceSlotRestart == 1)
	        			{
	        				Transport_Type.balanceSlotRestart = 0;
	        				i = 0;
	        				timeDiff = 0;
	        			}
		        	}
		        }
			else
			{
				
         		// The socket is created unconnected and handed to Timer before connect, which is
         		// bounded by tcpTimeout.
         		clientSocket = new Socket();
         		Log.d("ng","[TIMER-HTTP] : HardCoded");
     			Timer timer = new Timer(clientSocket, this, 4);
     			Thread t = new Thread(timer);
     			t.start();
     			clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);
     			clientSocket.setSoTimeout(tcpTimeout);
     			outToServer = clientSocket.getOutputStream();
     			input=clientSocket.getInputStream();
     			byte[] temp;
     			if(getEncodingVal() == 1)
     			{
     				Base64 base64 = new Base64();
				    	byte[] infoEncoded = base64.encode(info);
				    	Log.d("ng","Encoded Http Packet Length: "+infoEncoded.length);
				    	temp = HttpWrapUnwrap.httpWrapClientSide(infoEncoded , infoEncoded.length,0, getEncodingVal());
     			}
     			else
     			{
     				temp= HttpWrapUnwrap.httpWrapClientSide(info , info.length,0, getEncodingVal());		
     			}
     			
     			
     			Log.d("ng","length of http wrapper: "+ temp.length);
     			outToServer.write(temp, 0, temp.length);
     			outToServer.flush();
     			Log.d("ng","Http msg sent to server successfull");
     			byte[] recvMsg = receiveHttpMsg(input,0, getEncodingVal());
     			if(recvMsg == null || recvMsg.length <= 0)
    			{
    				Log.d("ng","Http msg -> no rcvMsg rcvd");
    			}
     			message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg,0, getEncodingVal());
			    if(encodingVal==1)
			    {
					Base64 base64 = new Base64();
					message_received = base64.decode(message_received);
				}
     			Transport_Type.showInit = false;
     			
     			// The reply is stored in Transport_Type.provInfo and processed only if no other
     			// reply has already set ignoreMoreReq. The false argument marks the direct path;
     			// the proxy path passes true.
     			if(!IncomingInformation.ignoreMoreReq)
     			{
     				Log.d("ng","Http once success");	
     				Transport_Type.provInfo = incInfo;
     				incInfo.processInformation(message_received, message_received.length, false);
     			}
     			
     			if(clientSocket!=null)
	    		{	
	    			try
	    			{
		    			clientSocket.close();
	    			}catch(IOException e)
	    			{
	    				Log.e("ng","Socket closing"+Log.getStackTraceString(e));
	    			}
	    		}
     			break;
			}	
		}
		catch(Exception e)
		{
			// Exceptions without a message skip the permission check but are otherwise handled
			// like those below. Provisioning clears provInfo, re-encrypts, hands the fresh packet
			// to the DNS or hard-coded sender according to exp, and leaves the loop. Balance
			// continues with its next pass.
			if(e.getMessage() == null)
			{	
				if(clientSocket!=null)
		    		{
						try
						{
							clientSocket.close();
						}
						catch(IOException ex)
						{
							ex.printStackTrace();
						}
		    		}
				if((!isBalance) && (!Transport_Type.networkOff))
				{
					if(!IncomingInformation.ignoreMoreReq)
						Transport_Type.provInfo = null;
					createRandomProv();
					if(exp == ConfigurationConstants.ExceptionType.DNS_EX)
					{
						
						new Transport_Type().sendDnsRequest(info);
						break;
					}
					if(exp == ConfigurationConstants.ExceptionType.HARD_CODED_EX)
					{
						// updateDetails chooses which Transport_Type provisioning sender receives
						// the re-encrypted packet.
						if(Transport_Type.updateDetails == true)
						{
							new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
							break;
						}
						else
						{
							new Transport_Type().sendProvisioningRequest(info);
							break;
						}
					}
					
					break;
				}
				else //balance
					continue;	
			}
			else
			{
				// A permission failure marks the network off and posts message 0 to the handler.
				// It stops retries for balance and provisioning alike.
				if(e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES"))
				{
					Transport_Type.networkOff = true;
					Transport_Type.networReasonSet = "Permission Denied. Please check your permission settings";
					Message m = Message.obtain(MainActivity.handler_, 0);
	               	m.sendToTarget();
	               	break;
				}
				if(clientSocket!=null)
	    			{
						try
						{
							clientSocket.close();
						}
						catch(IOException ex)
						{
							ex.printStackTrace();
						}
	    			}
	    			// if ended with balance then start again
	    			if((!isBalance) && (!Transport_Type.networkOff))
	    			{
	    				if(!IncomingInformation.ignoreMoreReq)
							Transport_Type.provInfo = null;
					createRandomProv();
					if(exp == ConfigurationConstants.ExceptionType.DNS_EX)
					{
						new Transport_Type().sendDnsRequest(info);
						break;
					}
					if(exp == ConfigurationConstants.ExceptionType.HARD_CODED_EX)
					{
						if(Transport_Type.updateDetails == true)
						{
							new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
							break;
						}
						else
						{
							new Transport_Type().sendProvisioningRequest(info);
							break;
						}
					}
					break;
	    			}
	    			else
	    				continue;
	    			
				}
				
			}
			}
			// Balance cleanup marks the balance thread as no longer running and clears any pending
			// slot restart. Direct provisioning simply falls through and run ends.
			if(isBalance)
			{
				Transport_Type.balanceThreadRunning = 0;
				if(Transport_Type.balanceSlotRestart == 1)
				{
					Transport_Type.balanceSlotRestart = 0;
				}
				if(clientSocket != null)
				{
					try 
					{
						clientSocket.close();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				return;
			}
			
		}
		else
		{
			//Number of connection attempts
						int attempts;
	            		// The stored attempt count defaults to 1 when it is 0 and is capped at 2
	            		// below. For example, 5 becomes 2; a negative stored value skips the loop
	            		// entirely.
	            		if(MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0) != 0)
	            			attempts = MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);
	            		else
	            			attempts = 1;
						
	            		// Set.add returns false for an IP already recorded, so a repeat proxy IP
	            		// posts message 14 and returns; a new IP is recorded by the same call.
	            		if((exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX) && triedProxyIps.add(ip) == false)
	            		{
	            			Message m1 = Message.obtain(MainActivity.handler_,14);	// Repeated proxy IP: send a quit message
	        				m1.sendToTarget();
	        				return;	
	            		}
	            			
		               	Log.d("ng","[PROV-PROXY]-HTTP :: ["+ip+" : "+port+"]");
	               	  	
			            	if(attempts>2)
			            		attempts=2;
	               	
			            	// Example with attempts = 2 and PROV_PROXY_EX: the first failure makes
			            	// ctr 2 and retries. The second makes ctr 3, posts message 14, and the
			            	// continue then exits the loop. Each resolver-based type hands off to
			            	// its fallback after its first failure.
			            	while(ctr<=attempts)
			            	{
		            		
			            		try
			            		{
				            		clientSocket = new Socket();
				            		if(exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX)
				            		{
				            			Log.d("ng","[TIMER-HTTP] : Provisioning Proxy");
				            			Timer timer = new Timer(clientSocket, this, 4);
				            			Thread t = new Thread(timer);
				            			t.start();
				            		}
				            		clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), tcpTimeout);
				     				clientSocket.setSoTimeout(tcpTimeout);
				     				outToServer = clientSocket.getOutputStream();
				     				input=clientSocket.getInputStream();
				     				byte[] temp;
				     				if(getEncodingVal() == 1)
				     				{
				     					Base64 base64 = new Base64();
							    		byte[] infoEncoded = base64.encode(info);
							    		Log.d("ng","Encoded Http Packet Length: "+infoEncoded.length);
							    		temp = HttpWrapUnwrap.httpWrapClientSide(infoEncoded , infoEncoded.length,1, getEncodingVal());
				     				}
				     				else
				     				{
				     					//send request to proxy
				     					temp= HttpWrapUnwrap.httpWrapClientSide(info , info.length,1, getEncodingVal());
				     				}
				     			
				     			Log.d("ng","length of http wrapper: "+ temp.length);
				     			outToServer.write(temp, 0, temp.length);
				     			outToServer.flush();
				     			Log.d("ng","Http msg sent to server successfull");
				     			byte[] recvMsg = receiveHttpMsg(input,1, getEncodingVal());
				     			// An empty reply on the proxy type closes the socket, posts
				     			// message 14 and leaves the loop. Other types go on to unwrap it.
				     			if(recvMsg == null || recvMsg.length <= 0)
				    			{
				    				Log.d("ng","Http msg -> no rcvMsg rcvd");
				    				if(clientSocket!=null)
				    		    		{	
				    		    			try
				    		    			{
				    			    			clientSocket.close();
				    		    			}catch(IOException e)
				    		    			{
				    		    				Log.e("ng","Socket closing"+Log.getStackTraceString(e));
				    		    			}
				    		    		}
				    				
				    				if(exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX)
				    				{
				    					Message m1 = Message.obtain(MainActivity.handler_,14);
				    					m1.sendToTarget();
				    					break;
				    				}
				    			}
		            		
		            			message_received = HttpWrapUnwrap.httpUnwrapClientSide(recvMsg,1, getEncodingVal());
		            			if(encodingVal==1)
		            			{
		            				Base64 base64 = new Base64();
		            				message_received = base64.decode(message_received);
		            			}
	            		
		            			if(!IncomingInformation.ignoreMoreReq)
		            			{
			     					Log.d("ng","Http once success 2");
			     					Transport_Type.showInit = false;
			     					Transport_Type.provInfo = incInfo;
			     					incInfo.processInformation(message_received, message_received.length, true);
			     				}
		            			
				             	if(clientSocket!=null)
				        		{	
				        			try
				        			{
				    			    	clientSocket.close();
				        			}catch(IOException e)
				        			{
				        				Log.e("ng","Socket closing"+Log.getStackTraceString(e));
				        			}
				     			}
			            	}
			            	catch(Exception e)
			            	{
			            		if(clientSocket!=null)
			    				{
			    					try
			    					{
			    		    			clientSocket.close();
			    					}catch(IOException ex){}
			    				}
			            		// ctr advances only on failure, so a success never consumes a
			            		// further attempt.
			            		ctr++;
			            		if(!IncomingInformation.ignoreMoreReq)
			            			Transport_Type.provInfo = null;
			            		if(ctr > attempts && exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX)
			    				{
			            			Message m1 = Message.obtain(MainActivity.handler_,14);
			    					m1.sendToTarget();
			    					continue;
			    				}
	
			            		// Each of these three types hands the packet to its matching
			            		// resolver sender and ends the loop, so it gets only one attempt
			            		// here.
			            		if(exp == ConfigurationConstants.ExceptionType.GOOGLE_DNS_EX)
			            		{
			            			DnsResolverAPI.sendFromApi(info,ip);
			            			break;
			            		}
			            		else if(exp == ConfigurationConstants.ExceptionType.NEW_DOMAIN_EX)
			            		{
			            			DnsResolverAPI.sendFromNewDomain(info,ip);
			            			break;
			            			}
			            		else if(exp == ConfigurationConstants.ExceptionType.SAVED_DNS_EX)
			            		{
			            			StartProv.sendFromSavedDns(info,ip);
			            			break;
			            		}
			            		else 
			            			continue;
	            		}
						// Reached only when the try block finishes without an exception: the
						// tried-IP set is cleared and the loop ends.
						try {
							if(!triedProxyIps.isEmpty())
								triedProxyIps.removeAll(triedProxyIps);
						}catch(Exception ex){}
						break;
						
				}
				if((attempts == 0) && (exp == ConfigurationConstants.ExceptionType.PROV_PROXY_EX))
				{
					Message m1 = Message.obtain(MainActivity.handler_,14);
	            	m1.sendToTarget();
				}
			}
		  
		}
		}
		
		/**
		 * Renders len bytes as lowercase two-digit hex, starting a new line every WIDTH bytes.
		 * Example: {0x01, 0xAB, 0xFF} gives "\n01 ab ff ". Any exception, such as len exceeding
		 * the array, returns the fallback text instead.
		 */
		public static String printHexDump(byte[] bytes, int len)
        {
                String s = "failed to print hexdump";
                try {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < len; i++) {
                                if((i % WIDTH) == 0)
                                {
                                        sb.append("\n");
                                }
                                sb.append(String.format("%02x ", bytes[i] & 0xFF));
                       }
                        s = sb.toString();
                }catch(Exception e){}

                return s;
        }
		
    	// Reads one response from the stream; it must end with the expected delimiter,
    	// otherwise null is returned.
		public static byte[] receiveHttpMsg(InputStream inStream,int isProxyON, int encodingVal)
		{
			Log.d("ng","inside rcvhttpMSgs()");
		int bytesRead=0;
		int byteOffset=0;
		byte result[]= null;
		boolean readComplete=false;
		int searchLen = 4;
		// Without a proxy, the terminator is CR LF CR LF, the blank line that ends an HTTP header
		// block.
		byte[] searchArr = {0x0D,0x0A,0x0D,0x0A};
		String endDelim = "";
		byte rcvBuff[]=new byte[8192];
		// In proxy mode the terminator comes from hex in preferences. When empty, it falls back to
		// "\r\n" for Base64 traffic or "####" otherwise.
		if(isProxyON == 1)
		{
			endDelim = MainActivity.sharedpreferences.getString("storeEndDelim", "");
			endDelim = IncomingInformation.hexToString(endDelim);
			if(endDelim == null || endDelim.equalsIgnoreCase(""))
			{
				if(encodingVal == 1)
					endDelim = "\r\n";
				else
					endDelim = "####";
			}
			searchArr = endDelim.getBytes();
			searchLen = searchArr.length;	
		}		
		Log.d("ng",new String(searchArr)+" : "+searchLen);
		int i=0;
		try
		{
			Log.d("ng","Going to search: "+new String(searchArr));
			byte readBuff[]=new byte[8192];
			while(readComplete==false){
				// A read returning -1 at end of stream, or a total beyond 8192 bytes, makes
				// arraycopy throw IndexOutOfBoundsException, and that catch returns null.
				bytesRead=inStream.read(readBuff);
				Log.d("ng","Bytes Read: "+bytesRead);
				System.arraycopy(readBuff, 0, rcvBuff, byteOffset, bytesRead);
				
				for(i=0;i<searchLen;i++)
				{
					// Only the tail of all data received so far is compared, and the length guard
					// prevents a negative index. Example: with searchLen 4, byteOffset 100 and
					// bytesRead 50, bytes 146 to 149 are checked. A delimiter split across reads
					// still matches once its last byte arrives.
					if(byteOffset+bytesRead < searchLen || searchArr[i]!= rcvBuff[byteOffset+bytesRead-searchLen+i])
					{
						Log.d("ng","Delimeter Removal Failed.");
						break;
					}
				}
				
				if(i==searchLen)
				{
					Log.d("ng","Complete packet received");
					readComplete=true;
				}
				else
				{
					Log.d("ng","Incomplete packet received");				
				}
				byteOffset+=bytesRead;
			}
		
		// The result is trimmed to the bytes actually received and still includes the delimiter.
		result=new byte[byteOffset];
		System.arraycopy(rcvBuff, 0, result, 0, byteOffset);	
		return result;
		}
		catch(SocketTimeoutException e)
		{
			
			// The timeout comes from the caller's socket setting. Each catch below ends at the
			// final return null.
			System.out.println("HTTP: READ/ACCEPT-CONNECTION TIMEOUT");
		}
		catch(IndexOutOfBoundsException e)
		{
			Log.e("ng","Provisioning init exception:"+Log.getStackTraceString(e));
			Log.e("ng", "Error", e);
		}
		catch(SocketException se)
		{
			Log.e("ng","HTTP: CONNECTION RESET"+Log.getStackTraceString(se));
		}
		catch(Exception e)
		{
			Log.d("ng","Exception in rcvMsg() --> " + " "+e);
			e.printStackTrace();
		}
		return null;
		
		}			

	}
