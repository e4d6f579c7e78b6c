/*
 * Stand-in for the messaging library's WebSocket request: a client that hands the socket work on
 * to the Java-WebSocket package and reports to an HttpRequestEventListener.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketRequest
{
	private final URI base;
	private final HttpRequestEventListener listener;
	private String requestURI = "/";
	private final StringBuilder params = new StringBuilder();
	private boolean pingFrame;
	private boolean notifyEmptyFrame;
	private int pingInterval = 25;
	private long connectExpireTime;
	private InetSocketAddress proxy;
	private String proxyAuth;
	private HttpRequestWrapper wrapper;
	private Client client;
	private final Timer timer = new Timer("WebSocketRequest", true);
	private volatile boolean opened;
	private volatile boolean pongPending;

	/**
	 * The URL's own port, when it names one, wins over the port argument.
	 */
	public WebSocketRequest(String url, int port, HttpRequestEventListener listener) throws Exception
	{
		URI uri = new URI(url);
		this.base = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort() == -1 ? port : uri.getPort(), null, null, null);
		this.listener = listener;
	}

	public void invokePingFrame(boolean ping)
	{
		this.pingFrame = ping;
	}

	public void setNotifyEmptyFrame(boolean notify)
	{
		this.notifyEmptyFrame = notify;
	}

	public void setPingInterval(int seconds)
	{
		this.pingInterval = seconds;
	}

	public void setRequestURI(String requestURI)
	{
		this.requestURI = requestURI;
	}

	public void setProxy(String host, int port, String user, String passwd)
	{
		this.proxy = InetSocketAddress.createUnresolved(host, port);
		this.proxyAuth = user == null ? null : Base64.getEncoder().encodeToString((user + ":" + passwd).getBytes(StandardCharsets.UTF_8));
	}

	public void addParam(String name, String value)
	{
		params.append('&').append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
	}

	public void setConnectExpireTime(long seconds)
	{
		this.connectExpireTime = seconds;
	}

	public void connect() throws Exception
	{
		URI uri = new URI(base + requestURI + (params.length() == 0 ? "" : "?" + params.substring(1)));
		wrapper = new HttpRequestWrapper(uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + uri.getPath());
		client = new Client(uri);
		client.setConnectionLostTimeout(0);
		boolean secure = "wss".equals(uri.getScheme());
		try
		{
			if (secure && !SSLManager.isValidDomain(uri.getHost()))
			{
				throw new IOException("Host not among the valid domains: " + uri.getHost());
			}
			SSLSocketFactory factory = secure ? SSLManager.getSocketFactory() : null;
			if (proxy != null)
			{
				Socket tunnel = tunnel();
				client.setSocket(factory == null ? tunnel : factory.createSocket(tunnel, uri.getHost(), uri.getPort(), true));
			}
			else if (factory != null)
			{
				client.setSocketFactory(factory);
			}
		}
		catch (IOException exp)
		{
			timer.cancel();
			listener.onConnectError(wrapper);
			return;
		}
		client.connect();
	}

	/**
	 * Opens a socket to the HTTP proxy and asks it, with CONNECT, for a tunnel to the host.
	 */
	private Socket tunnel() throws IOException
	{
		Socket socket = new Socket(proxy.getHostString(), proxy.getPort());
		String target = base.getHost() + ":" + base.getPort();
		String ask = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n" + (proxyAuth == null ? "" : "Proxy-Authorization: Basic " + proxyAuth + "\r\n") + "\r\n";
		socket.getOutputStream().write(ask.getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = socket.getInputStream();
		String status = readLine(in);
		while (!readLine(in).isEmpty())
		{
			// the proxy's headers are not needed
		}
		if (!status.matches("HTTP/\\S+ 2\\d\\d.*"))
		{
			socket.close();
			throw new IOException("Proxy refused the tunnel: " + status);
		}
		return socket;
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read())
		{
			if (c == -1)
			{
				throw new IOException("Proxy closed the connection");
			}
			if (c != '\r')
			{
				line.append((char) c);
			}
		}
		return line.toString();
	}

	public void write(String data)
	{
		client.send(data);
	}

	public boolean isClosed()
	{
		return client == null || client.isClosed();
	}

	public void close()
	{
		timer.cancel();
		if (client != null)
		{
			client.close();
		}
	}

	private class Client extends WebSocketClient
	{
		Client(URI uri)
		{
			super(uri);
		}

		@Override
		public void onOpen(ServerHandshake handshake)
		{
			opened = true;
			handshake.iterateHttpFields().forEachRemaining(name -> wrapper.getResponseHeaders().put(name, handshake.getFieldValue(name)));
			listener.onConnect(wrapper);
			listener.onSubmit(wrapper);
			if (pingFrame)
			{
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						ping();
					}
				}, pingInterval * 1000L, pingInterval * 1000L);
			}
			if (connectExpireTime > 0)
			{
				timer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						close();
					}
				}, connectExpireTime * 1000L);
			}
		}

		/**
		 * No pong since the last ping is a read timeout, and pinging stops.
		 */
		private void ping()
		{
			if (pongPending)
			{
				timer.cancel();
				listener.onReadTimeout(wrapper);
				return;
			}
			pongPending = true;
			sendPing();
			listener.onPingSent(wrapper);
		}

		@Override
		public void onWebsocketPong(WebSocket conn, Framedata frame)
		{
			pongPending = false;
			byte[] payload = new byte[frame.getPayloadData().remaining()];
			frame.getPayloadData().get(payload);
			// The listener may take its time over a pong, so it runs off the socket's thread.
			new Thread(() -> listener.onPongReceived(wrapper, payload), "WebSocketRequest-pong").start();
		}

		@Override
		public void onMessage(String message)
		{
			if (message.isEmpty() && !notifyEmptyFrame)
			{
				return;
			}
			wrapper.setResponseString(message);
			listener.onResponse(wrapper);
		}

		@Override
		public void onClose(int code, String reason, boolean remote)
		{
			timer.cancel();
			if (opened)
			{
				listener.onDisconnect(wrapper);
			}
			else
			{
				listener.onConnectError(wrapper);
			}
		}

		@Override
		public void onError(Exception exp)
		{
			if (opened)
			{
				listener.onResponseError(wrapper);
			}
		}
	}
}
