/*
 * Stand-in for the app's push registration server (CommonUtilities.SERVER_URL, which can't be had
 * here). It records each id sent by GET to /reg.php?send_id=ID and forgets it on a DELETE of the
 * same address. The app reaches it as its HTTP proxy (http.proxyHost and http.proxyPort pointed at
 * this machine), so SERVER_URL stays as it is. Run: java stubs/server/pushserver/PushServer.java
 * [port]
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PushServer
{

	private final Set<String> ids = ConcurrentHashMap.newKeySet();

	private final HttpServer server;

	public PushServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/reg.php", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public Set<String> ids()
	{
		return ids;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		String id = query != null && query.startsWith("send_id=")
				? URLDecoder.decode(query.substring(8), StandardCharsets.UTF_8) : "";
		String method = exchange.getRequestMethod();
		int status;
		if (id.isEmpty())
			status = 400;
		else if (method.equals("GET"))
		{
			ids.add(id);
			status = 200;
		}
		else if (method.equals("DELETE"))
			status = ids.remove(id) ? 200 : 404;
		else
			status = 405;
		System.out.println("push server: " + method + " " + id + " -> " + status);
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		PushServer pushServer = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("push server listening on 127.0.0.1:" + pushServer.port());
	}
}
