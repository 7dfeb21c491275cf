/*
 * Makes sure a local server answers for the app's hosts before tests run. ensureRunning takes the
 * address from stubs/hosts and probes port 80 there; if nothing answers, it starts the server
 * script and waits for its ready line. The static flag and the synchronized method keep later
 * calls from probing or starting it again.
 */
package com.ralleno.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the stand-in server of stubs/server once, on the address that stubs/hosts gives the app's
 * hosts, unless one already answers there on port 80.
 */
public final class StubServer {

	private static boolean checked;

	public static synchronized void ensureRunning() {
		String addr = "127.0.0.1";
		try {
			for (String l : Files.readAllLines(Paths.get("stubs/hosts"))) {
				if (!l.startsWith("#") && l.trim().length() > 0) {
					addr = l.trim().split("\\s+")[0];
					break;
				}
			}
		} catch (Exception e) {
		}
		if (checked || isUp(addr)) {
			checked = true;
			return;
		}
		try {
			ProcessBuilder pb = new ProcessBuilder("python3", "stubs/server/server.py", addr);
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
			final Process p = pb.start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Blocks until the server prints a line containing "listening", echoing the lines
			// before it; if the output ends first, the loop stops as well.
			while ((line = rd.readLine()) != null && !line.contains("listening")) {
				System.out.println("[server] " + line);
			}
			// Keeps reading the rest of the output so the child never stalls on a full pipe.
			new Thread(() -> {
				try {
					while (rd.readLine() != null) {
					}
				} catch (Exception e) {
				}
			}).start();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
		checked = true;
	}

	private static boolean isUp(String addr) {
		try (Socket s = new Socket()) {
			// A connection made within 500 ms counts as up; a refusal or a timeout counts as down.
			s.connect(new InetSocketAddress(addr, 80), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
