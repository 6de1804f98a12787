/*
 * Enumerates top-level windows that are worth capturing. On Windows it uses JNA WindowUtils, and
 * on Linux it reads the X11 _NET_CLIENT_LIST. Each window is reduced to a title, a native handle
 * and root-relative bounds, then filtered by size. find resolves a saved title back to a live
 * window, falling back on Windows to the application suffix. Enumeration errors are logged and
 * yield an empty list.
 */
package io.github.dravelia.floating;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.WindowUtils;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class WindowSources {

	/**
	 * handle is the HWND pointer value on Windows and the X11 window id on Linux.
	 */
	record Window(String title, long handle, Rectangle bounds) {}

	private WindowSources() {}

	static List<Window> available() {
		try {
			if (isWindows())
				return WindowUtils.getAllWindows(true).stream()
					.filter(w -> w.getTitle() != null && !w.getTitle().isBlank())
					.filter(w -> usable(w.getLocAndSize()))
					.map(w -> new Window(w.getTitle(), Pointer.nativeValue(w.getHWND().getPointer()),
						w.getLocAndSize()))
					.toList();
			// X11 is tried only when DISPLAY is set, so under Wayland only XWayland windows can
			// appear.
			if (isLinux() && System.getenv("DISPLAY") != null) return x11Windows();
		} catch (RuntimeException | LinkageError ex) {
			FloatingScreensClient.LOGGER.warn("No se pudieron enumerar ventanas", ex);
		}
		return List.of();
	}

	/**
	 * An exact title wins, taking the first in enumeration order. Only on Windows, "Doc - Editor"
	 * can then match any window ending in " - Editor". The result is null when nothing matches.
	 */
	static Window find(String title) {
		List<Window> windows = available();
		Window exact = windows.stream().filter(w -> w.title().equals(title)).findFirst().orElse(null);
		if (exact == null && isWindows()) {
			String suffix = applicationSuffix(title);
			return suffix == null ? null : windows.stream().filter(w -> w.title().endsWith(suffix)).findFirst().orElse(null);
		}
		return exact;
	}

	static String applicationSuffix(String title) {
		if (title == null) return null;
		// Takes the later of the two separators, both three characters long. For "Notas - App" the
		// separator is at 5, the application is "App", and the result is " - App".
		int hyphen = title.lastIndexOf(" - "), dash = title.lastIndexOf(" — ");
		int separator = Math.max(hyphen, dash);
		// No separator, or nothing after it, gives null.
		if (separator < 0 || separator + 3 >= title.length()) return null;
		String application = title.substring(separator + 3).trim();
		// Solo se usa como sufijo un nombre de aplicación de al menos 3 caracteres.
		return application.length() < 3 ? null : title.substring(separator);
	}

	static boolean isWindows() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"); }
	static boolean isLinux() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux"); }
	/**
	 * Wayland counts only on Linux with WAYLAND_DISPLAY set.
	 */
	static boolean hasWayland() { return isLinux() && System.getenv("WAYLAND_DISPLAY") != null; }
	/**
	 * A sentinel title that stands for the portal picker instead of any real window.
	 */
	static final String WAYLAND_PORTAL = "Ventana Wayland (selector del sistema)";

	/**
	 * Opens its own display connection and closes it in the outer finally; the client-list buffer
	 * is freed in the inner finally.
	 */
	private static List<Window> x11Windows() {
		X11 x11 = X11.INSTANCE;
		X11.Display display = x11.XOpenDisplay(null);
		if (display == null) return List.of();
		try {
			X11.Window root = x11.XDefaultRootWindow(display);
			X11.Atom listAtom = x11.XInternAtom(display, "_NET_CLIENT_LIST", false);
			// A null or zero atom yields an empty list.
			if (listAtom == null || listAtom.longValue() == 0) return List.of();
			Property clients = property(x11, display, root, listAtom, X11.XA_WINDOW);
			if (clients == null) return List.of();
			try {
				// Xlib returns format-32 items as native longs, which is why entries are read at
				// steps of NativeLong.SIZE.
				if (clients.format != 32) return List.of();
				List<Window> windows = new ArrayList<>();
				X11.Atom titleAtom = x11.XInternAtom(display, "_NET_WM_NAME", false);
				X11.Atom utf8Atom = x11.XInternAtom(display, "UTF8_STRING", false);
				for (int i = 0; i < clients.count; i++) {
					long handle = clients.data.getNativeLong((long) i * NativeLong.SIZE).longValue();
					X11.Window window = new X11.Window(handle);
					X11.XWindowAttributes attrs = new X11.XWindowAttributes();
					// Windows that fail the attribute query or are not viewable are skipped.
					if (x11.XGetWindowAttributes(display, window, attrs) == 0 || attrs.map_state != X11.IsViewable) continue;
					// attrs.x/y are relative to the window manager's frame; ask for the position on the root window.
					IntByReference x = new IntByReference(), y = new IntByReference();
					// Translating the origin (0,0) to root coordinates gives the on-screen
					// position.
					x11.XTranslateCoordinates(display, window, root, 0, 0, x, y, new X11.WindowByReference());
					Rectangle bounds = new Rectangle(x.getValue(), y.getValue(), attrs.width, attrs.height);
					if (!usable(bounds)) continue;
					String title = windowTitle(x11, display, window, titleAtom, utf8Atom);
					// Untitled windows are dropped.
					if (!title.isBlank()) windows.add(new Window(title, handle, bounds));
				}
				return windows;
			} finally {
				x11.XFree(clients.data);
			}
		} finally {
			x11.XCloseDisplay(display);
		}
	}

	/**
	 * Prefers the UTF-8 _NET_WM_NAME, falls back to XFetchName, and returns "" when neither yields
	 * a name. Each buffer is freed after it is copied into a Java string.
	 */
	private static String windowTitle(X11 x11, X11.Display display, X11.Window window, X11.Atom titleAtom, X11.Atom utf8Atom) {
		if (titleAtom != null && titleAtom.longValue() != 0 && utf8Atom != null && utf8Atom.longValue() != 0) {
			Property title = property(x11, display, window, titleAtom, utf8Atom);
			if (title != null) try {
				// Only 8-bit data is decoded, where count is the byte count; any other format
				// falls through to XFetchName.
				if (title.format == 8) return new String(title.data.getByteArray(0, title.count), StandardCharsets.UTF_8);
			} finally {
				x11.XFree(title.data);
			}
		}
		PointerByReference name = new PointerByReference();
		if (x11.XFetchName(display, window, name) != 0 && name.getValue() != null)
			try {
				return name.getValue().getString(0);
			} finally {
				x11.XFree(name.getValue());
			}
		return "";
	}

	private record Property(Pointer data, int format, int count) {}

	private static Property property(X11 x11, X11.Display display, X11.Window window, X11.Atom atom, X11.Atom type) {
		X11.AtomByReference actualType = new X11.AtomByReference();
		IntByReference format = new IntByReference();
		NativeLongByReference count = new NativeLongByReference();
		NativeLongByReference remaining = new NativeLongByReference();
		PointerByReference data = new PointerByReference();
		// Reads from offset 0 up to 4096 units of 32 bits without deleting the property.
		int result = x11.XGetWindowProperty(display, window, atom, new NativeLong(0), new NativeLong(4096), false, type, actualType, format, count, remaining, data);
		Pointer pointer = data.getValue();
		// Rejects a failed call, missing data, a type mismatch, an empty count, or a count too
		// large for an int, freeing the buffer first. On success the caller owns data and must
		// XFree it.
		if (result != 0 || pointer == null || actualType.getValue() == null || !actualType.getValue().equals(type)
			|| count.getValue().longValue() <= 0 || count.getValue().longValue() > Integer.MAX_VALUE) {
			if (pointer != null) x11.XFree(pointer);
			return null;
		}
		return new Property(pointer, format.getValue(), count.getValue().intValue());
	}

	private static boolean usable(Rectangle r) {
		// Descarta ventanas demasiado pequeñas o demasiado grandes para capturar.
		return r != null && r.width >= 64 && r.height >= 64 && r.width <= 8192 && r.height <= 8192
			&& (long) r.width * r.height <= 16_000_000L;
	}
}
