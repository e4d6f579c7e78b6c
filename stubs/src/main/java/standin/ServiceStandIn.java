/*
 * Stand-in for the cloud help-desk service's HTTP side, on localhost. It knows one API key and
 * answers the organisation id, the extension table and the push-channel domains; the licence is
 * always refused. Every other event it is sent is kept, in order, and printed as one line.
 */
package standin;

import com.adventnet.wms.common.HttpDataWraper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

public class ServiceStandIn
{
	private static Properties settings;
	private static HttpServer server;
	private static final Hashtable<String, String> extensions = new Hashtable<>();
	private static final List<Hashtable> events = Collections.synchronizedList(new ArrayList<>());

	public static void main(String[] args) throws Exception
	{
		start(args.length > 0 ? args[0] : "stubs/standins.properties");
		PushStandIn.start(settings);
	}

	public static synchronized void start(String settingsFile) throws IOException
	{
		if (settings == null)
		{
			settings = new Properties();
			try (FileInputStream in = new FileInputStream(settingsFile))
			{
				settings.load(in);
			}
			for (String key : settings.stringPropertyNames())
			{
				if (key.startsWith("extn."))
				{
					extensions.put(key.substring(5), settings.getProperty(key));
				}
			}
		}
		if (server != null)
		{
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("http.port"))), 0);
		server.createContext("/wms/getOrgZuid.do", exchange -> answer(exchange, () -> settings.getProperty("orgzuid")));
		server.createContext("/wms/newZtilistener.do", exchange -> answer(exchange, () -> listen(query(exchange).get("event"))));
		server.createContext("/wms/getDMSDomain.do", exchange -> answer(exchange, ServiceStandIn::domains));
		server.start();
		System.out.println("Service stand-in on http://localhost:" + settings.getProperty("http.port"));
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	public static Properties getSettings()
	{
		return settings;
	}

	/**
	 * The extension table it answers; a test may change it.
	 */
	public static Hashtable<String, String> getExtensions()
	{
		return extensions;
	}

	/**
	 * The events it was sent, in order, but the licence and extension requests.
	 */
	public static List<Hashtable> getEvents()
	{
		return events;
	}

	private static String listen(String text)
	{
		Hashtable event = (Hashtable) HttpDataWraper.getObject(text);
		if ("verifylicense".equals(event.get("opr")))
		{
			return "false";
		}
		if ("getextensions".equals(event.get("opr")))
		{
			return HttpDataWraper.getString(extensions);
		}
		events.add(event);
		System.out.println("event " + text);
		return "true";
	}

	private static String domains()
	{
		return "{\"domains\":[{\"primarydc\":\"dc1\",\"secondarydc\":\"dc2\",\"dc1\":\"localhost:" + settings.getProperty("push.port")
				+ "\",\"dc2\":\"localhost:" + settings.getProperty("push.port") + "\"}]}";
	}

	private static Hashtable<String, String> query(HttpExchange exchange)
	{
		return params(exchange.getRequestURI().getRawQuery());
	}

	/**
	 * The decoded name=value pairs of a raw query string.
	 */
	static Hashtable<String, String> params(String query)
	{
		Hashtable<String, String> params = new Hashtable<>();
		for (String pair : query == null ? new String[0] : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/**
	 * Answers 401 to an unknown API key, else the body.
	 */
	private static void answer(HttpExchange exchange, Supplier<String> body) throws IOException
	{
		if (!settings.getProperty("zapikey").equals(query(exchange).get("zapikey")))
		{
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
