package com.lanvirio.adview;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.os.Looper;
import org.robolectric.shadows.ShadowLooper;

/**
 * An in-JVM HTTP server for the tests. The code keeps its own ad server URL: http.proxyHost and
 * http.proxyPort point the JVM at this server, which answers each request with the next queued
 * answer (200 and an empty body when none is queued) and records what it received as
 * "METHOD URI BODY".
 */
public class TestAdServer implements AutoCloseable {
	private final HttpServer server;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final BlockingQueue<String[]> answers = new LinkedBlockingQueue<>();
	/** While set, each answer waits until it is counted down, two seconds at most. */
	public volatile CountDownLatch hold;

	public TestAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ body.toString(StandardCharsets.UTF_8));
			CountDownLatch wait = hold;
			try {
				if (wait != null) wait.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			String[] answer = answers.poll();
			int status = answer == null ? 200 : Integer.parseInt(answer[0]);
			byte[] out = (answer == null ? "" : answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** A URL on this server, reached directly. */
	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public void answer(int status, String body) {
		answers.add(new String[] { String.valueOf(status), body });
	}

	/** The next request received, waiting up to five seconds; null when none came. */
	public String take() throws InterruptedException {
		return received.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Runs the UI thread's tasks, its clock going on 100 ms a round, while the request threads
	 * work, until the condition holds or five seconds have passed; returns the condition.
	 */
	public static boolean runUiUntil(BooleanSupplier condition) throws InterruptedException {
		ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			looper.idleFor(java.time.Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return condition.getAsBoolean();
	}

	/**
	 * Puts the view into the activity's content, as an app's layout would, and records what its
	 * OnAdDownload hears ("begin", "end", "noad", "error MESSAGE").
	 */
	public static List<String> attachAndListen(android.app.Activity activity, AdViewCore view) {
		android.widget.FrameLayout content = new android.widget.FrameLayout(activity);
		activity.setContentView(content);
		content.addView(view);
		final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
		view.setOnAdDownload(new AdViewCore.OnAdDownload() {
			public void begin(AdViewCore sender) { events.add("begin"); }
			public void noad(AdViewCore sender) { events.add("noad"); }
			public void error(AdViewCore sender, String message) { events.add("error " + message); }
			public void end(AdViewCore sender) { events.add("end"); }
		});
		return events;
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
