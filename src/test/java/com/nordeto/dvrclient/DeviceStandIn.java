package com.nordeto.dvrclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the camera device and P2P server stand-in (dvrdevice, beside the native libraries) on free loopback ports and
 * points the SDK stand-in at it through its system properties. Devices as dvrdevice takes them:
 * NAME:NICKNAME:WxH[,WxH...][:pubdemo|:battery|:unconfigured|:offline|:records=DIR].
 */
public class DeviceStandIn {
	private final Process process;
	private final BufferedReader out;
	private final Map<String, Integer> ports = new HashMap<String, Integer>();

	public DeviceStandIn(String... devices) throws IOException {
		File program = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], "dvrdevice");
		List<String> command = new ArrayList<String>(Arrays.asList(program.getPath(), "-s", "127.0.0.1:0", "-u", "127.0.0.1:0"));
		command.addAll(Arrays.asList(devices));
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String ready = out.readLine();
		if (ready == null || !ready.startsWith("ready"))
			throw new IOException("dvrdevice did not start: " + ready);
		for (String field : ready.split(" "))
			if (field.contains("="))
				ports.put(field.split("=")[0], Integer.valueOf(field.split("=")[1]));
		System.setProperty("rsdk.p2p.server", "127.0.0.1:" + port("server"));
		System.setProperty("rsdk.lan.addr", "127.0.0.1:" + port("udp"));
	}

	/** The TCP port of a device, or of "server" (the P2P server) or "udp" (LAN search and smart config). */
	public int port(String name) {
		return ports.get(name);
	}

	/** Makes the device answer at the access point address 192.168.0.1:5191 the app dials. */
	public void accessPoint(String device) {
		System.setProperty("rsdk.host.map", "192.168.0.1:5191=127.0.0.1:" + port(device));
	}

	/** Sends a control line ("drop DEVICE") and returns the answer. */
	public String command(String line) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
		return out.readLine();
	}

	public void stop() throws InterruptedException {
		try {
			process.getOutputStream().close();
		} catch (IOException e) {
		}
		process.waitFor();
	}
}
