// Stand-in for the provisioning servers, the proxies, the balance server and the DNS JSON API that the app reaches;
// not the real servers. Run: java stubs/ProvisioningServer.java PORT FILE, where FILE (properties) holds
// USER.KEY=value, the details it serves USER; USER.balance, USER's balance; dns.DOMAIN=ip,ip, what its DNS API
// answers for DOMAIN; startDelim and endDelim (hex), its proxy delimiters, the app's defaults when unset.
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileReader;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvisioningServer
{
	static Properties file = new Properties();
	static String start, end;
	static boolean base64;

	public static void main(String[] args) throws Exception
	{
		file.load(new FileReader(args[1]));
		start = hex(file.getProperty("startDelim", ""), "xxxxx");
		base64 = start.equals("&&&&");
		end = hex(file.getProperty("endDelim", ""), base64 ? "\r\n" : "####");
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Listening on port " + args[0]);
		while(true)
		{
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static String hex(String value, String otherwise)
	{
		StringBuilder text = new StringBuilder();
		for(int i = 0; i + 1 < value.length(); i += 2)
			text.append((char) Integer.parseInt(value.substring(i, i + 2), 16));
		return value.isEmpty() ? otherwise : text.toString();
	}

	// Reads a request whole: a GET up to its headers' end and Content-Length, anything else up to the end delimiter
	static String read(InputStream in) throws Exception
	{
		StringBuilder request = new StringBuilder();
		byte[] buf = new byte[8192];
		for(int n; (n = in.read(buf)) > 0; )
		{
			String r = request.append(new String(buf, 0, n, ISO_8859_1)).toString();
			int head = r.indexOf("\r\n\r\n");
			Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head < 0 ? "" : r.substring(0, head));
			if(r.startsWith("GET ") ? head >= 0 && r.length() >= head + 4 + (length.find() ? Integer.parseInt(length.group(1)) : 0) : r.endsWith(end))
				break;
		}
		return request.toString();
	}

	static void serve(Socket socket)
	{
		try(socket)
		{
			String request = read(socket.getInputStream()), answer;
			if(request.startsWith("GET /resolve?name="))
			{
				String domain = request.substring(18, request.indexOf(' ', 18)), json = "";
				for(String ip : file.getProperty("dns." + domain, "").split(","))
					json += (json.isEmpty() ? "" : ",") + "{\"type\":1,\"data\":\"" + ip.trim() + "\"}";
				// Each answer carries only type 1 and data. The public DNS JSON API also gives
				// each record's name and TTL, along with a Question and flags.
				answer = "{\"Status\":0,\"Answer\":[" + json + "]}";
				answer = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer;
				System.out.println("DNS API: " + domain);
			}
			else
			{
				boolean proxy = !request.startsWith("GET /clientCGI");
				String body = proxy ? request.substring(start.length(), request.length() - end.length()) : request.split("\r\n\r\n", 2)[1];
				byte[] packet = base64 ? Base64.getDecoder().decode(body) : body.getBytes(ISO_8859_1);
				for(int i = 4, k = packet[1]; i < packet.length; i++)
				{
					int c = packet[i];
					packet[i] ^= k;
					k = c;
				}
				String user = new String(packet, 4, packet.length - 4, UTF_8), reply = "";
				if(packet[0] == 1)
				{
					for(String key : file.stringPropertyNames())
						if(key.startsWith(user + ".") && !key.equals(user + ".balance"))
							reply += key.substring(user.length() + 1) + "=" + file.getProperty(key) + "\n";
				}
				else
					reply = file.getProperty(user + ".balance", "");
				reply = new String(reply.getBytes(UTF_8), ISO_8859_1);
				// a balance asked through the proxy comes in a packet: type 2, key 0, length, the balance
				if(packet[0] == 2 && proxy && !file.getProperty(user + ".balSip", "").equals("1"))
					reply = new String(new byte[] {2, 0, (byte) (reply.length() >> 8), (byte) reply.length()}, ISO_8859_1) + reply;
				if(base64)
					reply = Base64.getEncoder().encodeToString(reply.getBytes(ISO_8859_1));
				answer = proxy ? reply + end : "HTTP/1.1 200 OK\r\nContent-Length: " + (reply.length() + 4) + "\r\n\r\n" + reply + "\r\n\r\n";
				System.out.println((packet[0] == 1 ? "Details" : "Balance") + " for " + user + (proxy ? " through the proxy" : "")
					+ (reply.isEmpty() ? ": none" : ""));
			}
			socket.getOutputStream().write(answer.getBytes(ISO_8859_1));
		}
		catch(Exception e)
		{
			System.out.println("Failed: " + e);
		}
	}
}
