package com.zalmetix.manager;

import com.zalmetix.manager.control.service.NativeService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A remote computer for tests: listens on 127.0.0.1 and speaks the core's line protocol. It answers
 * CONNECT with {@link #connectReply}, LOGIN with {@link #loginReply} and, as a gateway, CLIENTS with
 * {@link #clientsReply}; every line it reads is queued for {@link #expect}.
 */
public class Peer implements AutoCloseable
{
	public volatile String connectReply = "READY";
	public volatile String loginReply = "READY";
	public volatile String clientsReply = "BYE";
	private final ServerSocket server;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private volatile PrintWriter out;
	private volatile boolean accepting;
	private final Thread thread;

	public Peer() throws Exception
	{
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this::serve, "peer");
		thread.setDaemon(true);
		thread.start();
	}

	public int port()
	{
		return server.getLocalPort();
	}

	/** Points the running core's default port at this peer. */
	public Peer usedByCore() throws Exception
	{
		NativeService.getCore().setConfigInt("Connectivity", "DefaultPort", port());
		return this;
	}

	private void serve()
	{
		while (!server.isClosed())
		{
			try
			{
				// The flag brackets accept() so close() knows whether this thread is still blocked
				// there.
				accepting = true;
				Socket s = server.accept();
				accepting = false;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				// Auto-flush sends each reply as soon as it is printed; without it the core would
				// wait for an answer still held in the buffer.
				out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
				// Only one connection is served at a time: the next accept() runs only after this
				// stream ends or fails.
				for (String line; (line = in.readLine()) != null; )
				{
					// Every line is queued before any reply, so expect() also sees the lines the
					// peer answers itself.
					lines.add(line);
					if (line.startsWith("CONNECT "))
						out.println(connectReply);
					else if (line.startsWith("LOGIN "))
						out.println(loginReply);
					else if (line.startsWith("CLIENTS "))
						out.println(clientsReply);
				}
			}
			catch (Exception e)
			{
				// closed
			}
		}
	}

	/** Sends a line to the connected core. */
	public void send(String line)
	{
		// This works only after the core has connected, because out is set on the first accepted
		// socket. It writes to the latest connection.
		out.println(line);
	}

	/** The next line read that starts with the prefix, or null after five seconds. */
	public String expect(String prefix) throws InterruptedException
	{
		// The deadline is fixed once, so non-matching lines do not extend the wait. They are taken
		// off the queue and lost. Once the time is used up, poll() returns null at once on an
		// empty queue.
		long end = System.currentTimeMillis() + 5000;
		for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
			if (line.startsWith(prefix))
				return line;
		return null;
	}

	@Override
	public void close() throws Exception
	{
		// Closing the socket makes a blocked accept() throw, which ends the serve loop.
		server.close();
		// A close while accept() waits takes effect when that thread wakes; until then the port
		// may still take a connection.
		if (accepting)
			thread.join(5000);
	}
}
