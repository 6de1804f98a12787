/*
 * Drives the playback of the media registered under one id: it shows a seek bar, time and volume
 * text, and two rows of control buttons that forward to the owner. Each handler and each frame
 * looks the media up again with owner.activeMedia(id). That lookup can return null, so every path
 * copes without media. A left press on the bar sets the scrubbing flag, drags keep seeking while
 * it is set, and the release does one last seek and clears it.
 */
package io.github.dravelia.floating;

import java.util.Locale;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class ScreenPlaybackScreen extends class_437 {
	private final FloatingScreensClient owner;
	private final String id;
	private final ScreenManagerScreen parent;
	private class_4185 pauseButton;
	/**
	 * Set only by a press that lands on the bar while the media can seek, so drags that start
	 * elsewhere never move the playhead.
	 */
	private boolean scrubbing;

	ScreenPlaybackScreen(FloatingScreensClient owner, String id, ScreenManagerScreen parent) {
		super(class_2561.method_43470("Control de video: " + id));
		this.owner = owner;
		this.id = id;
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		int left = barLeft(), y = field_22790 / 2 + 33;
		// The four buttons of a row, with three 4px gaps, fill the bar's width: a 400px screen
		// gives barWidth 292, buttonWidth (292-12)/4 = 70, and 4*70+12 = 292. The second row sits
		// 24px below the first.
		int buttonWidth = (barWidth() - 12) / 4;
		method_37063(class_4185.method_46430(class_2561.method_43470("-10 s"), button -> shift(-10_000))
				.method_46434(left, y, buttonWidth, 20).method_46431());
		pauseButton = method_37063(class_4185.method_46430(class_2561.method_43470("Pausar"), button -> {
			ScreenMedia media = owner.activeMedia(id);
			if (media != null)
				media.togglePause();
		}).method_46434(left + buttonWidth + 4, y, buttonWidth, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("+10 s"), button -> shift(10_000))
				.method_46434(left + (buttonWidth + 4) * 2, y, buttonWidth, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), button -> method_25419())
				.method_46434(left + (buttonWidth + 4) * 3, y, buttonWidth, 20).method_46431());

		method_37063(class_4185.method_46430(class_2561.method_43470("Anterior"), button -> owner.changePlaylistItem(id, -1))
				.method_46434(left, y + 24, buttonWidth, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Vol -"), button -> owner.adjustVolume(id, -5))
				.method_46434(left + buttonWidth + 4, y + 24, buttonWidth, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Vol +"), button -> owner.adjustVolume(id, 5))
				.method_46434(left + (buttonWidth + 4) * 2, y + 24, buttonWidth, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Siguiente"), button -> owner.changePlaylistItem(id, 1))
				.method_46434(left + (buttonWidth + 4) * 3, y + 24, buttonWidth, 20).method_46431());
	}

	/**
	 * Caps the bar at 292px but keeps a 12px margin on each side of narrow screens; a 200px screen
	 * gives 176.
	 */
	private int barWidth() {
		return Math.min(292, field_22789 - 24);
	}

	private int barLeft() {
		return (field_22789 - barWidth()) / 2;
	}

	private int barTop() {
		return field_22790 / 2 - 11;
	}

	/**
	 * Offsets are in milliseconds, because format divides by 1000. Clamping past either end is
	 * left to media.seek.
	 */
	private void shift(long offset) {
		ScreenMedia media = owner.activeMedia(id);
		if (media != null && media.canSeek())
			media.seek(media.time() + offset);
	}

	private void scrub(double mouseX) {
		ScreenMedia media = owner.activeMedia(id);
		if (media == null || !media.canSeek())
			return;
		// Clamps the pointer to the bar so dragging past an edge seeks to exactly 0 or the full
		// duration. On a 400px screen, x = 200 gives (200-54)/292 = 0.5.
		double fraction = Math.max(0.0, Math.min(1.0, (mouseX - barLeft()) / barWidth()));
		media.seek(Math.round(fraction * media.duration()));
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubleClick) {
		double mouseX = click.comp_4798(), mouseY = click.comp_4799();
		int button = click.method_74245();
		// The hit area runs from 3px above to 16px below the bar's top, a little larger than the
		// 12px bar that is drawn.
		if (button == 0 && mouseX >= barLeft() && mouseX <= barLeft() + barWidth()
				&& mouseY >= barTop() - 3 && mouseY <= barTop() + 16) {
			ScreenMedia media = owner.activeMedia(id);
			if (media != null && media.canSeek()) {
				scrubbing = true;
				scrub(mouseX);
				return true;
			}
		}
		return super.method_25402(click, doubleClick);
	}

	@Override
	public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
		if (click.method_74245() == 0 && scrubbing) {
			scrub(click.comp_4798());
			return true;
		}
		return super.method_25403(click, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(class_11909 click) {
		// Seeks once more at the release point, so the final position matches where the button let
		// go.
		if (click.method_74245() == 0 && scrubbing) {
			scrub(click.comp_4798());
			scrubbing = false;
			return true;
		}
		return super.method_25406(click);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		ScreenMedia media = owner.activeMedia(id);
		long duration = media == null ? 0 : media.duration();
		// Clamping time to duration keeps the fill from passing the bar's end; with no media both
		// values are 0, so no fill is drawn and the total shows "--:--".
		long time = media == null ? 0 : Math.min(media.time(), duration);
		boolean seekable = media != null && media.canSeek();
		// The pause button only accepts input while media exists, and its label flips to the
		// resume text while the media reports paused.
		pauseButton.field_22763 = media != null;
		pauseButton.method_25355(class_2561.method_43470(
				media != null && media.paused() ? "Reanudar" : "Pausar"));
		context.method_27534(field_22793, field_22785, field_22789 / 2, barTop() - 56, 0xFFFFFF);
		String status = media == null ? "Acércate a la pantalla para cargar el video"
				: media.failed() ? "No se pudo reproducir esta fuente"
				: seekable ? "Arrastra la barra para adelantar o retroceder"
				: "Fuente en vivo o sin búsqueda disponible";
		context.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, barTop() - 35, 0xAAAAAA);

		int left = barLeft(), top = barTop(), right = left + barWidth();
		context.method_25294(left, top, right, top + 12, 0xFF30343B);
		if (duration > 0) {
			// For example, 30 s into a 120 s track on a 292px bar fills round(292*0.25) = 73px.
			// The fill turns grey when the source can't seek.
			int filled = (int) Math.round(barWidth() * Math.min(1.0, (double) time / duration));
			context.method_25294(left, top, left + filled, top + 12, seekable ? 0xFF42D6CC : 0xFF777777);
		}
		context.method_27534(field_22793, class_2561.method_43470(
				format(time) + " / " + (duration > 0 ? format(duration) : "--:--")), field_22789 / 2, top + 17, 0xFFFFFF);
		context.method_27534(field_22793, class_2561.method_43470("Volumen: " + owner.screenVolume(id) + "%"),
				field_22789 / 2, top + 29, 0xAAAAAA);
	}

	/**
	 * Hours are not wrapped, so 3,723,500 ms becomes "1:02:03" and longer spans just show more
	 * hours.
	 */
	private static String format(long milliseconds) {
		long seconds = milliseconds / 1000;
		return String.format(Locale.ROOT, "%d:%02d:%02d",
				seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Closing this screen, whether by the "Volver" button or otherwise, brings back the manager
	 * screen it was opened from.
	 */
	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}
}
