/*
 * Lists capturable windows as paged buttons and hands the clicked window's title to
 * ScreenEditorScreen.chooseWindow. Extra buttons offer the first window whose title looks like
 * OBS. When a Wayland session is present, another offers the WAYLAND_PORTAL sentinel. The list is
 * re-enumerated on every rebuild, so "Actualizar" and paging both pick up newly opened windows.
 */
package io.github.dravelia.floating;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class WindowPickerScreen extends class_437 {

	private final ScreenEditorScreen parent;
	private List<WindowSources.Window> windows = List.of();
	private int page;

	WindowPickerScreen(ScreenEditorScreen parent) {
		super(class_2561.method_43470("Elegir ventana"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		windows = WindowSources.available();
		int count = pageSize();
		// Clamps page the same way as the video library does; an empty list truncates to page 0.
		page = Math.max(0, Math.min(page, Math.max(0, (windows.size() - 1) / count)));
		int left = Math.max(8, field_22789 / 2 - 144), width = Math.min(288, field_22789 - 16);

		for (int i = 0; i < count && page * count + i < windows.size(); i++) {
			WindowSources.Window window = windows.get(page * count + i);
			// Only the title is handed on, not the handle or bounds.
			method_37063(class_4185.method_46430(class_2561.method_43470(window.title()), button -> parent.chooseWindow(window.title()))
				.method_46434(left, 38 + i * 24, width, 20).method_46431());
		}

		int bottom = field_22790 - 28;
		// The arrow's field_22763 is true only when an earlier or later page exists.
		method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> { page--; refresh(); })
			.method_46434(left, bottom, 25, 20).method_46431()).field_22763 = page > 0;
		method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> { page++; refresh(); })
			.method_46434(left + 29, bottom, 25, 20).method_46431()).field_22763 = (page + 1) * count < windows.size();
		method_37063(class_4185.method_46430(class_2561.method_43470("Actualizar"), button -> refresh())
			.method_46434(left + width - 140, bottom, 68, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Volver"), button -> method_25419())
			.method_46434(left + width - 68, bottom, 68, 20).method_46431());

		// Case-insensitive substring match, so any title merely containing "obs" also qualifies;
		// only the first such window is offered.
		WindowSources.Window obs = windows.stream().filter(window -> {
			String title = window.title().toLowerCase(Locale.ROOT);
			return title.contains("obs") || title.contains("projector") || title.contains("proyector");
		}).findFirst().orElse(null);
		if (obs != null)
			method_37063(class_4185.method_46430(class_2561.method_43470("Usar ventana/proyector de OBS"), button -> parent.chooseWindow(obs.title()))
				.method_46434(left, bottom - 27, width, 20).method_46431());

		if (WindowSources.hasWayland())
			method_37063(class_4185.method_46430(class_2561.method_43470("Elegir ventana Wayland (Firefox, etc.)"), button -> parent.chooseWindow(WindowSources.WAYLAND_PORTAL))
				.method_46434(left, bottom - 27, width, 20).method_46431());
	}

	private int pageSize() {
		// Reserves 25 px more of chrome under Wayland; at a height of 240 that gives 115/24 = 4
		// rows instead of 140/24 = 5.
		return Math.max(1, (field_22790 - (WindowSources.hasWayland() ? 125 : 100)) / 24);
	}

	private void refresh() {
		method_37067();
		method_25426();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFFFFF);
		// The hint is chosen in order: Wayland session, Linux without DISPLAY, Linux with no
		// windows, then any other system.
		if (windows.isEmpty())
			context.method_27534(field_22793, class_2561.method_43470(
				WindowSources.hasWayland() ? "Para Firefox usa el selector Wayland abajo" :
				WindowSources.isLinux() && System.getenv("DISPLAY") == null ?
				"Se necesita una sesión X11/XWayland" :
				WindowSources.isLinux() ? "No hay ventanas X11/XWayland abiertas" :
				"No hay ventanas compatibles abiertas"), field_22789 / 2, 65, 0xFFAA55);
	}

	@Override
	public void method_25419() {
		// Returns to the editor without choosing anything.
		field_22787.method_1507(parent);
	}
}
