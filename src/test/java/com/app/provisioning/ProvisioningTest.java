/*
 * Runs the provisioning chain against a loopback server inside Robolectric, then checks the packet
 * cipher and the HTTP and proxy framing on their own. Chain tests start the app with settings
 * pointing at serve()'s port, wait with until() for the screen or for the app to quit, and check
 * what requests recorded, using open() to read a packet's type and user.
 */
package com.app.provisioning;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.fine_call.Launch;
import com.app.fine_call.MainActivity;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest
{
	ServerSocket server;
	String[] answers;
	List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void reset()
	{
		// Static flags outlive a test, so each test starts with them false and triedProxyIps
		// empty.
		IncomingInformation.ignoreMoreReq = IncomingInformation.BalProxyFlag = IncomingInformation.balSipFlag = false;
		Transport_Type.networkOff = false;
		Send_Http.triedProxyIps.clear();
	}

	@After
	public void stop() throws IOException
	{
		if(server != null)
			server.close();
	}

	// A loopback server on IPv4: keeps each request behind the address it came to, and answers the n-th with answers[n],
	// or the last answer, in two reads
	int serve() throws IOException
	{
		// Bound to every local address, so requests to the 127.0.0.x addresses the settings name
		// reach it, and getLocalAddress records which one was dialled.
		server = new ServerSocket(0, 50, InetAddress.getByName("0.0.0.0"));
		new Thread(() ->
		{
			while(!server.isClosed())
			{
				try(Socket socket = server.accept())
				{
					byte[] buf = new byte[8192];
					int n = socket.getInputStream().read(buf);
					requests.add(socket.getLocalAddress().getHostAddress() + " " + new String(buf, 0, n, ISO_8859_1));
					byte[] answer = answers[Math.min(requests.size(), answers.length) - 1].getBytes(ISO_8859_1);
					// Two halves 100 ms apart make the client keep reading to get the whole
					// answer.
					socket.getOutputStream().write(answer, 0, answer.length / 2);
					Thread.sleep(100);
					socket.getOutputStream().write(answer, answer.length / 2, answer.length - answer.length / 2);
				}
				catch(IOException | InterruptedException e) {}
			}
		}).start();
		return server.getLocalPort();
	}

	static String http(String body)
	{
		return "HTTP/1.1 200 OK\r\n\r\n" + body + "\r\n\r\n";
	}

	// The server's side of the encryption: p = c ^ k, k = c; gives the type and the user
	static String open(byte[] packet)
	{
		for(int i = 4, k = packet[1]; i < packet.length; i++)
		{
			// The next key is this cipher byte, so it is kept before the byte is opened: with key
			// 5, p1 = c1 ^ 5, then p2 = c2 ^ c1.
			int c = packet[i];
			packet[i] ^= k;
			k = c;
		}
		return packet[0] + " " + new String(packet, 4, packet.length - 4, ISO_8859_1);
	}

	static MainActivity start(String settings) throws IOException
	{
		Properties properties = new Properties();
		properties.load(new StringReader(settings));
		return Launch.start(properties);
	}

	static void until(BooleanSupplier done) throws InterruptedException
	{
		// About 15 s at most; idling the main looper lets queued handler messages reach the
		// screen, and the assert fails the test on timeout.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void provisionsFromTheNextServerAndShowsTheBalance() throws Exception
	{
		// A closed port refuses the connection, so the request must move on to the second
		// provServers entry.
		ServerSocket refusing = new ServerSocket(0);
		refusing.close();
		int port = serve();
		answers = new String[] {http("balanceServer=127.0.0.1:" + port + "\nsigAttempt=2"), http("12.50 USD")};
		MainActivity app = start("user=alice\nprovServers=127.0.0.1:" + refusing.getLocalPort() + ",127.0.0.1:" + port);
		until(() -> Launch.screen(app).equals("Provisioned"));
		assertEquals(2, MainActivity.sharedpreferences.getInt("sigAttempt", 0));
		until(() -> Launch.screen(app).equals("Balance: 12.50 USD"));
		// After the header block comes the encrypted packet: type 1 for provisioning, type 2 for
		// the balance.
		assertEquals("1 alice", open(requests.get(0).split("\r\n\r\n")[1].getBytes(ISO_8859_1)));
		assertEquals("2 alice", open(requests.get(1).split("\r\n\r\n")[1].getBytes(ISO_8859_1)));
	}

	@Test
	public void aFailedRequestGoesDownTheChainUntilTheAppQuits() throws Exception
	{
		int port = serve();
		// no answer ends with a delimiter; the DNS API finds 127.0.0.2
		answers = new String[] {"HTTP/1.1 200 OK\r\n\r\n{\"data\":\"127.0.0.2\"}"};
		MainActivity app = start("servers=127.0.0.6:" + port + "\nprovServers=127.0.0.5:" + port + "\nprovDomain=localhost\nprovPort=" + port
			+ "\ndnsApi=http://127.0.0.1:" + port + "/resolve?name=\nnewDomain=127.0.0.3\nproxy=127.0.0.4:" + port);
		until(app::isFinishing);
		String[] stages = {"127.0.0.6 GET /clientCGI", "127.0.0.5 GET /clientCGI", "127.0.0.1 GET /clientCGI", "127.0.0.1 GET /resolve?name=localhost ",
			"127.0.0.2 xxxxx", "127.0.0.1 GET /resolve", "127.0.0.3 xxxxx", "127.0.0.1 xxxxx", "127.0.0.4 xxxxx"};
		assertEquals(stages.length, requests.size());
		for(int i = 0; i < stages.length; i++)
			assertTrue(requests.get(i), requests.get(i).startsWith(stages[i]));
	}

	@Test
	public void theProxyTakesTheStoredDelimitersBase64AndTriesAgain() throws Exception
	{
		int port = serve();
		Base64.Encoder base64 = Base64.getEncoder();
		// The first answer is just "%%", an empty body, and provisioning is asked again; the third
		// is a balance packet of length 0, an empty balance, so the balance is asked again.
		answers = new String[] {"%%", base64.encodeToString(("balanceServer=127.0.0.1:" + port).getBytes()) + "%%",
			base64.encodeToString(new byte[] {2, 0, 0, 0}) + "%%", base64.encodeToString("\2\0\0\0053 EUR".getBytes()) + "%%"};
		MainActivity app = start("user=bob\nproxy=127.0.0.1:" + port + "\nsigAttempt=2\nstoreStartDelim=26262626\nstoreEndDelim=2525");
		// The last answer decodes to 2, 0, 0, 5 and "3 EUR", since \005 takes three octal digits;
		// getProxyPacket then copies bytes 4 to 9.
		until(() -> Launch.screen(app).equals("Balance: 3 EUR"));
		assertEquals(4, requests.size());
		for(String request : requests)
			assertTrue(request.startsWith("127.0.0.1 &&&&") && request.endsWith("%%"));
		assertEquals("1 bob", open(Base64.getDecoder().decode(requests.get(1).substring(14, requests.get(1).length() - 2))));
		assertEquals("2 bob", open(Base64.getDecoder().decode(requests.get(3).substring(14, requests.get(3).length() - 2))));
	}

	@Test
	public void theBalanceComesThroughTheSipServer() throws Exception
	{
		int port = serve();
		// balSip=1 sends the balance request with proxy framing, and its answer is the bare
		// balance ended by the default "####", not a packet.
		answers = new String[] {http("balanceServer=127.0.0.1:" + port + "\nbalSip=1"), "7 GBP####"};
		MainActivity app = start("user=carol\nprovServers=127.0.0.1:" + port);
		until(() -> Launch.screen(app).equals("Balance: 7 GBP"));
		assertTrue(requests.get(1).startsWith("127.0.0.1 xxxxx"));
	}

	@Test
	public void aDeniedNetworkStopsTheChain() throws Exception
	{
		int port = serve();
		// the lookup of this host fails with EACCES in its message, as a socket does on a device without the permission
		MainActivity app = start("provServers=[EACCES]:1,127.0.0.1:" + port);
		// The 500 ms wait lets any further request arrive before the check that none did.
		until(() -> Launch.screen(app).equals(Transport_Type.networReasonSet));
		Thread.sleep(500);
		assertEquals(0, requests.size());
	}

	@Test
	public void thePacketIsEncryptedSoTheServerCanOpenIt()
	{
		byte[] msg = Information.createPacket(1, "alice");
		// The length field reads 5, so encrypt returns 4 + 5 = 9; 5 bytes cannot hold 4 + 2, hence
		// -1.
		assertEquals(9, ContinuousEncryption.encrypt(msg, new PacketStructure().twoByteToInt(msg, 2)));
		assertNotEquals("alice", new String(msg, 4, 5, ISO_8859_1));
		assertEquals("1 alice", open(msg));
		assertEquals(-1, ContinuousEncryption.encrypt(new byte[5], 2));
	}

	@Test
	public void framesBothWaysWithTheStoredDelimiters()
	{
		MainActivity.sharedpreferences = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
		byte[] body = "ab".getBytes();
		assertEquals(Send_Http.HTTP_REQUEST_HEADER + "Content-Length: 2\r\n\r\nab", new String(HttpWrapUnwrap.httpWrapClientSide(body, 2, 0, 0)));
		assertEquals("ab", new String(HttpWrapUnwrap.httpUnwrapClientSide(http("ab").getBytes(), 0, 0)));
		// Without stored delimiters the proxy framing is "xxxxx" and "####", or \r\n at the end
		// when encodingVal is 1.
		assertEquals("xxxxxab####", new String(HttpWrapUnwrap.httpWrapClientSide(body, 2, 1, 0)));
		assertEquals("xxxxxab\r\n", new String(HttpWrapUnwrap.httpWrapClientSide(body, 2, 1, 1)));
		MainActivity.sharedpreferences.edit().putString("storeStartDelim", "2a2a").putString("storeEndDelim", "2525").commit();
		assertEquals("**ab%%", new String(HttpWrapUnwrap.httpWrapClientSide(body, 2, 1, 0)));
		assertEquals("ab", new String(HttpWrapUnwrap.httpUnwrapClientSide("ab%%".getBytes(), 1, 0)));
		assertEquals("", IncomingInformation.hexToString(null));
	}
}
