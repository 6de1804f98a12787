/*
 * Prepares window capture on Wayland by running a bundled Python script through python3 with an
 * optional restore token. requireAvailable probes beforehand that Python GI, GStreamer with
 * pipewiresrc, and the desktop portal's ScreenCast window source all respond. Both entry points
 * throw IOException when there is no Wayland session. Each call reads the script from the
 * classpath again.
 */
package io.github.dravelia.floating;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class WaylandPortalCapture {

	private WaylandPortalCapture() {}

	static List<String> command(String restoreToken) throws IOException {
		if (!WindowSources.hasWayland()) throw new IOException("No hay sesión Wayland disponible");
		// The script is passed inline with -c, and -u keeps its output unbuffered. A null token
		// becomes an empty argument, so the argument count stays fixed.
		return List.of(python(), "-u", "-c", script(), restoreToken == null ? "" : restoreToken);
	}

	static void requireAvailable() throws IOException {
		if (!WindowSources.hasWayland()) throw new IOException("No hay sesión Wayland disponible");
		// The check imports the bindings, asserts that pipewiresrc exists, and reads the portal's
		// AvailableSourceTypes with a 3000 ms timeout, asserting the window bit (2). Any failed
		// import or assert gives a non-zero exit.
		String check = "import gi; [gi.require_version(n,v) for n,v in " +
			"[('Gio','2.0'),('Gst','1.0'),('GstApp','1.0'),('GstVideo','1.0')]]; " +
			"from gi.repository import Gio,GLib,Gst,GstApp,GstVideo; " +
			"Gst.init(None); assert Gst.ElementFactory.find('pipewiresrc'); " +
			"b=Gio.bus_get_sync(Gio.BusType.SESSION,None); r=b.call_sync(" +
			"'org.freedesktop.portal.Desktop','/org/freedesktop/portal/desktop'," +
			"'org.freedesktop.DBus.Properties','Get'," +
			"GLib.Variant('(ss)',('org.freedesktop.portal.ScreenCast','AvailableSourceTypes'))," +
			"GLib.VariantType('(v)'),Gio.DBusCallFlags.NONE,3000,None); assert r.unpack()[0] & 2";
		Process process = new ProcessBuilder(python(), "-c", check).redirectErrorStream(true).start();
		try {
			// A 5 s limit covers the whole probe, including the 3 s portal call.
			if (!process.waitFor(5, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException("Python/GStreamer no respondió");
			}
			if (process.exitValue() != 0)
				throw new IOException("Falta soporte de captura de ventanas en Python GI, GStreamer, PipeWire o el portal Wayland");
		} catch (InterruptedException ex) {
			// Restores the interrupt flag and kills the child so it does not linger.
			Thread.currentThread().interrupt();
			process.destroyForcibly();
			throw new IOException("Verificación de Wayland interrumpida", ex);
		}
	}

	private static String python() throws IOException {
		// Prefers /usr/bin/python3, then the PATH entries in order; blank entries are skipped so
		// no relative lookup happens.
		Path system = Path.of("/usr/bin/python3");
		if (Files.isExecutable(system)) return system.toString();
		String path = System.getenv("PATH");
		if (path != null)
			for (String directory : path.split(File.pathSeparator)) {
				if (directory.isBlank()) continue;
				Path candidate = Path.of(directory, "python3");
				if (Files.isExecutable(candidate)) return candidate.toString();
			}
		throw new IOException("No se encontró python3 para capturar Wayland");
	}

	private static String script() throws IOException {
		// The resource is read from the classpath root, and a missing resource raises IOException
		// instead of returning null.
		try (InputStream input = WaylandPortalCapture.class.getResourceAsStream("/wayland_capture.py")) {
			if (input == null) throw new IOException("Falta el módulo de captura Wayland en el JAR");
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
