/*
 * Lists local video files in pages of up to three rows and passes the chosen path to the onChoose
 * callback. Thumbnails are loaded lazily while drawing. preview() either turns an existing image
 * file into a registered texture kept in previewTextures, or starts a background job that
 * generates the image. The job hands its result back through field_22787.execute rather than
 * writing the sets from the worker thread. Before the layout is rebuilt or the screen is left,
 * every registered texture is released.
 */
package io.github.dravelia.floating;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class VideoLibraryScreen extends class_437 {

	/**
	 * Shared by every instance with one permit, so at most one thumbnail is generated at a time;
	 * further jobs wait in acquire.
	 */
	private static final Semaphore THUMBNAIL_WORKERS = new Semaphore(1);
	private final class_437 parent;
	private final Consumer<Path> onChoose;
	/**
	 * Each id here is registered with the texture manager and must be unregistered through
	 * releasePreviews before the map is cleared.
	 */
	private final Map<Path, class_2960> previewTextures = new HashMap<>();
	/**
	 * Videos whose generation job is still running; they draw as "…" and are not requested again.
	 */
	private final Set<Path> pending = new HashSet<>();
	/**
	 * Videos that are not retried until the "Actualizar" button clears this set.
	 */
	private final Set<Path> failed = new HashSet<>();
	private List<Path> videos = List.of();
	private int page;
	private String status;

	VideoLibraryScreen(class_437 parent, Consumer<Path> onChoose) {
		super(class_2561.method_43470("Biblioteca de videos locales"));
		this.parent = parent;
		this.onChoose = onChoose;
	}

	@Override
	protected void method_25426() {
		// A listing error leaves an empty list plus a status message, so the rest of the layout
		// still runs.
		try { videos = VideoLibrary.list(); } catch (IOException ex) {
			videos = List.of();
			status = "No se pudo abrir la carpeta: " + ex.getMessage();
		}

		int rows = rows();
		// Clamps page to the last page. With 7 videos and 3 rows that is (7-1)/3 = 2. With no
		// videos, -1/3 truncates to 0.
		page = Math.max(0, Math.min(page, Math.max(0, (videos.size() - 1) / rows)));
		// Centred column at most 300 wide with an 8 px margin; at a width of 200 this gives left 8
		// and width 184.
		int left = Math.max(8, field_22789 / 2 - 150), width = Math.min(300, field_22789 - 16);
		for (int i = 0; i < rows && page * rows + i < videos.size(); i++) {
			Path video = videos.get(page * rows + i);
			int y = 48 + i * 52;
			// A text-less 84x48 entry; the drawing method paints the thumbnail or placeholder
			// inside it, at left+3, y+2.
			method_37063(class_4185.method_46430(class_2561.method_43473(), button -> choose(video))
				.method_46434(left, y, 84, 48).method_46431());
			String label = field_22793.method_27523(video.getFileName().toString(), width - 100);
			method_37063(class_4185.method_46430(class_2561.method_43470(label), button -> choose(video))
				.method_46434(left + 88, y, width - 88, 48).method_46431());
		}

		method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> { page--; rebuild(); })
			.method_46434(left, 24, 24, 20).method_46431()).field_22763 = page > 0;
		method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> { page++; rebuild(); })
			.method_46434(left + width - 24, 24, 24, 20).method_46431()).field_22763 = (page + 1) * rows < videos.size();

		// Two 4 px gaps are taken from the width before splitting into thirds; at width 300, third
		// is 97 and the buttons start at 0, 101 and 202.
		int footer = field_22790 - 28, third = (width - 8) / 3;
		method_37063(class_4185.method_46430(class_2561.method_43470("Abrir carpeta"), button -> openFolder())
			.method_46434(left, footer, third, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Actualizar"), button -> {
			// Clearing failed lets every thumbnail be retried on the next draw; clearing status
			// brings back the count/page subtitle.
			failed.clear();
			status = null;
			rebuild();
		}).method_46434(left + third + 4, footer, third, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), button -> method_25419())
			.method_46434(left + (third + 4) * 2, footer, third, 20).method_46431());
	}

	private int rows() {
		// Fits 52 px rows after 72 px of chrome, clamped to 1..3; a height of 240 gives 168/52 =
		// 3, and 150 gives 1.
		return Math.max(1, Math.min(3, (field_22790 - 72) / 52));
	}

	private void rebuild() {
		// Textures are unregistered before the layout is redone, so thumbnails reload from disk on
		// the next draw.
		releasePreviews();
		method_37067();
		method_25426();
	}

	private void choose(Path video) {
		// The path is handed over absolute and normalized, and method_25419 then releases the
		// textures.
		onChoose.accept(video.toAbsolutePath().normalize());
		method_25419();
	}

	private void openFolder() {
		// Runs on a virtual thread so creating the folder and launching a file browser do not
		// stall the caller; the folder is created first so a fresh setup still has something to
		// open.
		Thread.ofVirtual().name("pantallas-abrir-biblioteca").start(() -> {
			try {
				Path folder = VideoLibrary.videosFolder().toAbsolutePath().normalize();
				Files.createDirectories(folder);
				if (WindowSources.isWindows()) new ProcessBuilder("explorer.exe", folder.toString()).start();
				else if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(folder.toFile());
				else throw new IOException("No hay explorador de archivos disponible. Carpeta: " + folder);
			} catch (Exception ex) {
				// The error text reaches status through execute, not directly from the virtual
				// thread.
				field_22787.execute(() -> status = "No se pudo abrir: " + ex.getMessage());
			}
		});
	}

	/**
	 * Returns null to mean "draw the placeholder". Pending and failed videos return null without
	 * touching disk, so each frame costs only lookups until the image file exists.
	 */
	private class_2960 preview(Path video) {
		class_2960 loaded = previewTextures.get(video);
		if (loaded != null) return loaded;
		if (pending.contains(video) || failed.contains(video)) return null;
		try {
			Path image = VideoLibrary.preview(video);
			if (!Files.isRegularFile(image)) {
				requestPreview(video);
				return null;
			}
			try (InputStream input = Files.newInputStream(image)) {
				class_1011 pixels = class_1011.method_4309(input);
				class_1043 texture = MinecraftCompat.createTexture(pixels);
				// A random UUID path keeps ids distinct, even from ids released by an earlier
				// rebuild.
				class_2960 id = class_2960.method_60655("pantallasflotantes", "vista-previa/" + UUID.randomUUID());
				field_22787.method_1531().method_4616(id, texture);
				previewTextures.put(video, id);
				return id;
			}
		} catch (Exception ex) {
			// Any read or decode error marks the video failed and deletes the image, so a retry
			// after "Actualizar" regenerates it instead of rereading the same bytes.
			failed.add(video);
			status = "Miniatura dañada: " + video.getFileName();
			try { Files.deleteIfExists(VideoLibrary.preview(video)); } catch (IOException ignored) {}
			return null;
		}
	}

	private void requestPreview(Path video) {
		// Marked before the thread starts, so the next frame does not launch a second job for the
		// same video.
		pending.add(video);
		Thread.ofVirtual().name("pantallas-miniatura").start(() -> {
			String error = null;
			boolean acquired = false;
			try {
				// acquired records whether a permit is held, so an interrupted acquire never
				// releases a permit it did not get.
				THUMBNAIL_WORKERS.acquire();
				acquired = true;
				VideoLibrary.generatePreview(video);
			} catch (Exception ex) {
				error = ex.getMessage();
			} finally {
				if (acquired) THUMBNAIL_WORKERS.release();
			}
			String finalError = error;
			// On success only pending is cleared, and the next draw finds the generated file and
			// loads it; on error the video moves to failed.
			field_22787.execute(() -> {
				pending.remove(video);
				if (finalError != null) {
					failed.add(video);
					// The message is shown only while this screen is still field_22787.field_1755.
					if (field_22787.field_1755 == this) status = finalError;
				}
			});
		});
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		int left = Math.max(8, field_22789 / 2 - 150), width = Math.min(300, field_22789 - 16);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 7, 0xFFFFFF);
		// Page is shown 1-based; a set status replaces the subtitle and is drawn in orange.
		String subtitle = status == null ? videos.size() + " videos · página " + (page + 1) : status;
		context.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(subtitle, width - 55)), field_22789 / 2, 29, status == null ? 0xAAAAAA : 0xFFAA55);
		if (videos.isEmpty()) context.method_27534(field_22793, class_2561.method_43470("Coloca archivos de video en la carpeta y pulsa Actualizar"), field_22789 / 2, field_22790 / 2, 0xCCCCCC);

		// Uses the same row arithmetic as the layout, so each thumbnail lands over its entry at
		// the same y.
		for (int i = 0; i < rows() && page * rows() + i < videos.size(); i++) {
			Path video = videos.get(page * rows() + i);
			int y = 48 + i * 52;
			// Drawing can register textures or start generation jobs as a side effect.
			class_2960 image = preview(video);
			if (image != null) MinecraftCompat.drawPreview(context, image, left + 3, y + 2);
			else {
				context.method_25294(left + 3, y + 2, left + 81, y + 46, 0xFF222222);
				// "…" while a job runs, "▶" once the video has failed.
				context.method_27534(field_22793, class_2561.method_43470(pending.contains(video) ? "…" : "▶"), left + 42, y + 20, 0xFFFFFF);
			}
		}
	}

	@Override
	public void method_25419() {
		// Releasing first means no texture registered by this screen outlives it on this path.
		releasePreviews();
		field_22787.method_1507(parent);
	}

	private void releasePreviews() {
		for (class_2960 id : previewTextures.values()) field_22787.method_1531().method_4615(id);
		previewTextures.clear();
	}
}
