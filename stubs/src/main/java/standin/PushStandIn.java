/*
 * Stand-in for the help-desk service's push server: a WebSocket server over TLS on localhost
 * (key pair in stubs/localhost.p12). It authenticates the API key, acknowledges with uid and sid,
 * accepts a resume for a sid it gave out, sends the messages it is given to the open sockets and
 * keeps the seq acknowledgements that come back.
 */
package standin;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class PushStandIn extends WebSocketServer
{
	private static PushStandIn server;
	private final Properties settings;
	private final CountDownLatch started = new CountDownLatch(1);
	private final AtomicInteger counter = new AtomicInteger();
	private final Set<String> sids = ConcurrentHashMap.newKeySet();
	private final List<String> resumes = new CopyOnWriteArrayList<>();
	private final List<String> acks = new CopyOnWriteArrayList<>();

	private PushStandIn(Properties settings)
	{
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("push.port"))));
		this.settings = settings;
	}

	public static synchronized PushStandIn start(Properties settings) throws Exception
	{
		if (server == null)
		{
			char[] pass = settings.getProperty("push.storepass").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(settings.getProperty("push.keystore")))
			{
				keys.load(in, pass);
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, pass);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			server = new PushStandIn(settings);
			server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(context));
			server.setReuseAddr(true);
			server.start();
			server.started.await();
			System.out.println("Push stand-in on wss://localhost:" + settings.getProperty("push.port"));
		}
		return server;
	}

	@Override
	public void onStart()
	{
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake)
	{
		String descriptor = handshake.getResourceDescriptor();
		Hashtable<String, String> params = ServiceStandIn.params(descriptor.substring(descriptor.indexOf('?') + 1));
		if (!settings.getProperty("zapikey").equals(params.get("key")))
		{
			conn.send("[{\"mtype\":\"-5\"}]");
			return;
		}
		String sid = params.get("i");
		if (sid != null && sids.contains(sid))
		{
			resumes.add(sid);
		}
		else
		{
			sid = "sid-" + counter.incrementAndGet();
			sids.add(sid);
		}
		conn.send("[{\"mtype\":\"0\",\"msg\":{\"uid\":\"" + settings.getProperty("push.uid") + "\",\"sid\":\"" + sid + "\"}}]");
	}

	@Override
	public void onMessage(WebSocket conn, String message)
	{
		acks.add(new JSONObject(message).getString("s"));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote)
	{
	}

	@Override
	public void onError(WebSocket conn, Exception exp)
	{
		System.out.println("Push stand-in: " + exp);
	}

	/**
	 * Gives the message a new seq and sends it, as a one-item list, to every open socket; answers
	 * the seq.
	 */
	public String push(Hashtable message)
	{
		String seq = String.valueOf(counter.incrementAndGet());
		message.put("seq", seq);
		broadcast(HttpDataWraper.getString(List.of(message)));
		return seq;
	}

	public void dropAll()
	{
		for (WebSocket conn : getConnections())
		{
			conn.close();
		}
	}

	/**
	 * The sids of the accepted resumes, in order.
	 */
	public List<String> getResumes()
	{
		return resumes;
	}

	public List<String> getAcks()
	{
		return acks;
	}
}
