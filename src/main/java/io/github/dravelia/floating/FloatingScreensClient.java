/*
 * Loads a list of floating screen definitions from ScreenStore and shows them in the world as
 * textured quads, each backed by a ScreenMedia. Each end-of-tick callback reads key presses, runs
 * physics for loose screens and starts or closes media by distance. Failed media is retried on a
 * growing delay. Each world render frame draws the quads and subtitles, and moves a screen being
 * dragged. Alt with the mouse buttons or wheel lets the player drag, scale, rotate or change the
 * volume of the screen under the crosshair. Menu-facing methods return null or an error text, and
 * they write the list with ScreenStore.save before replacing the in-memory list.
 */
package io.github.dravelia.floating;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5481;
import net.minecraft.class_7833;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The one instance is kept in the static field instance so the static mouse hooks can reach it.
 * Tick, render and input callbacks all read and change the same fields.
 */
public final class FloatingScreensClient implements ClientModInitializer {
    static final Logger LOGGER = LogManager.getLogger("PantallasFlotantes");
    /**
     * Set in onInitializeClient; until then onMouseButton and onMouseScroll return false and do
     * nothing.
     */
    private static FloatingScreensClient instance;
    /**
     * Open media keyed by screen id. Entries are made in tick and closed when a screen leaves
     * range, is saved, deleted or switched off with its group, and when the world or dimension key
     * changes.
     */
    private final Map<String, ScreenMedia> active = new HashMap<>();
    /**
     * Failures in a row for each id, passed to MediaRetry.delayMillis. Cleared once the media has
     * stayed ready for 10 seconds, or when the screen is saved or deleted.
     */
    private final Map<String, Integer> mediaFailures = new HashMap<>();
    /**
     * Wall-clock millisecond time before which tick will not create media again for that id.
     */
    private final Map<String, Long> retryAfter = new HashMap<>();
    /**
     * Creation time of the current media for each id, used by the 10 second stability check in
     * tick.
     */
    private final Map<String, Long> activeSince = new HashMap<>();
    /**
     * Last problem text for each id. render draws it as a warning at the screen position while no
     * media is open.
     */
    private final Map<String, String> mediaErrors = new HashMap<>();
    /**
     * Physics state for each id, created on demand in tick. Removed when a drag starts, on attach
     * or release and on centering. finishDrag seeds a new one with the drag velocity.
     */
    private final Map<String, ScreenPhysics> motion = new HashMap<>();
    /**
     * saveScreen, deleteScreen and toggleGroup build a new list and assign it only after
     * ScreenStore.save succeeds. Other edits change entries in place and then save this same list.
     */
    private List<ScreenDefinition> screens = new ArrayList<>();
    /**
     * World and dimension key seen on the last tick, in the form world|dimension. When it changes,
     * tick ends any drag and closes all media.
     */
    private String sessionWorld;
    private class_304 managerKey;
    private class_304 lockKey;
    private class_304 hideKey;
    private class_304 pauseKey;
    private class_304 attachKey;
    private boolean hidden;
    /**
     * Non-null from an Alt+right press on a screen until the right button is released, the screen
     * is attached, or the world key changes.
     */
    private Drag drag;
    /**
     * lastDragCenter, dragVelocity and lastDragNanos sample the dragged center each frame.
     * finishDrag uses the resulting velocity to throw a screen that has physics.
     */
    private class_243 lastDragCenter;
    private class_243 dragVelocity = class_243.field_1353;
    private long lastDragNanos;
    /**
     * Set 750 ms after a reload. tick creates no media before this time, whatever the retry state.
     */
    private long mediaResumeAfter;
    private long lastProgressSave;
    /**
     * lastPhysicsSave and physicsDirty limit physics position writes to one every 2 seconds.
     */
    private long lastPhysicsSave;
    private boolean physicsDirty;
    /**
     * Partial tick of the last rendered frame. Input handlers run outside rendering and use it so
     * that ray picking and drag starts match where screens were drawn.
     */
    private float renderTickDelta = 1f;

    @Override
    public void onInitializeClient() {
        // Assigned first so the static mouse hooks work as soon as registration is done.
        instance = this;
        // Loaded before reload, because reload calls closeAll, which flushes PlaybackStore.
        PlaybackStore.load();
        // At startup the list is still empty, so the missing-file guard in reload does not apply.
        // A load error just leaves the list empty and is logged.
        reload();
        // Five bindings with GLFW defaults F6 to F10; tick reads them in the order manager, hide,
        // lock, pause, attach.
        managerKey = KeyBindingHelper.registerKeyBinding(MinecraftCompat.keyBinding("key.pantallasflotantes.manager", GLFW.GLFW_KEY_F8));
        lockKey = KeyBindingHelper.registerKeyBinding(MinecraftCompat.keyBinding("key.pantallasflotantes.lock", GLFW.GLFW_KEY_F9));
        hideKey = KeyBindingHelper.registerKeyBinding(MinecraftCompat.keyBinding("key.pantallasflotantes.hide", GLFW.GLFW_KEY_F10));
        pauseKey = KeyBindingHelper.registerKeyBinding(MinecraftCompat.keyBinding("key.pantallasflotantes.pause", GLFW.GLFW_KEY_F7));
        attachKey = KeyBindingHelper.registerKeyBinding(MinecraftCompat.keyBinding("key.pantallasflotantes.attach", GLFW.GLFW_KEY_F6));
        // All per-tick work runs at the end of each client tick. When the client stops, closeAll
        // saves unsaved physics positions and closes all media.
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> closeAll());
        MinecraftCompat.registerWorldRender(this);
    }

    /**
     * Stores the partial tick before drawing so that later input handling and finishDrag
     * interpolate positions the same way as this frame.
     */
    void renderFromEvent(class_4587 matrices, class_4184 camera, float tickDelta) {
        renderTickDelta = tickDelta;
        render(matrices, camera, tickDelta);
    }

    /**
     * Returns null on success or a message on failure. The file is loaded before closeAll runs, so
     * an IOException leaves the current screens and their media untouched.
     */
    String reload() {
        try {
            // If screens are already loaded and the file has disappeared, the load is refused
            // instead of replacing everything with an empty list.
            if (!screens.isEmpty() && !ScreenStore.exists())
                return "No se recargó: falta " + ScreenStore.path().getFileName() + "; se conservaron las pantallas";
            List<ScreenDefinition> loaded = ScreenStore.load();
            closeAll();
            screens = loaded;
            // A fresh list starts with no failure history, but media creation is held back for 750
            // ms by mediaResumeAfter.
            resetMediaRetries();
            mediaResumeAfter = System.currentTimeMillis() + 750L;
            return null;
        } catch (IOException exception) {
            LOGGER.error("No se pudieron cargar las pantallas; se conserva la configuracion anterior", exception);
            return exception.getMessage();
        }
    }

    /**
     * Returns copies, sorted by id, of the screens that apply to the current world key and
     * dimension. The list is empty when there is no world key or field_1687 is null. Callers get
     * copies, so changing them does not touch the stored list.
     */
    List<ScreenDefinition> screensHere() {
        class_310 client = class_310.method_1551();
        String world = worldKey(client);
        if (world == null || client.field_1687 == null) return List.of();
        String dimension = client.field_1687.method_27983().method_29177().toString();
        return screens.stream().filter(s -> s.appliesTo(world, dimension))
            .sorted(Comparator.comparing(s -> s.id))
            .map(ScreenDefinition::copy)
            .toList();
    }

    ScreenMedia activeMedia(String id) {
        return active.get(id);
    }

    /**
     * Does nothing when the screen has no open media, for example while it is out of range or
     * waiting for a retry.
     */
    void changePlaylistItem(String id, int direction) {
        ScreenMedia media = active.get(id);
        if (media != null) media.changeItem(class_310.method_1551(), direction);
    }

    /**
     * Clamps to 0..100; for example volume 98 with delta +5 gives 100, and 3 with -5 gives 0.
     * Returns -1 when no such screen applies here. A failed save is only logged, and the new
     * volume stays in memory.
     */
    int adjustVolume(String id, int delta) {
        ScreenDefinition screen = mutableScreenHere(id);
        if (screen == null) return -1;
        screen.volume = Math.max(0, Math.min(100, screen.volume + delta));
        try {
            ScreenStore.save(screens);
        } catch (IOException exception) {
            LOGGER.warn("No se pudo guardar el volumen de {}", id, exception);
        }
        return screen.volume;
    }


    /**
     * Sends the text to field_1724 with the flag set to true, and does nothing when field_1724 is
     * null.
     */
    private void showAction(class_310 client, String message) {
        if (client.field_1724 != null)
            client.field_1724.method_7353(class_2561.method_43470(message), true);
    }

    /**
     * Returns 0, not -1 as adjustVolume does, when the screen does not apply here.
     */
    int screenVolume(String id) {
        ScreenDefinition screen = mutableScreenHere(id);
        return screen == null ? 0 : screen.volume;
    }

    /**
     * Static entry point for mouse button events; it returns false while no instance exists.
     */
    public static boolean onMouseButton(int button, int action, int modifiers) {
        return instance != null && instance.handleMouseButton(button, action, modifiers);
    }

    public static boolean onMouseScroll(long window, double vertical) {
        return instance != null && instance.handleMouseScroll(window, vertical);
    }

    /**
     * Alt+left press on a pointed screen that has open media opens the playback screen. While a
     * drag is active, every right-button event is consumed and release ends the drag. An Alt+right
     * press on an unlocked screen starts one. Each path needs field_1687 and field_1724 set,
     * field_1755 null and method_1613 true.
     */
    private boolean handleMouseButton(int button, int action, int modifiers) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (action != GLFW.GLFW_PRESS || (modifiers & GLFW.GLFW_MOD_ALT) == 0) return false;
            class_310 client = class_310.method_1551();
            if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null || !client.field_1729.method_1613()) return false;
            Target target = pointedScreen(client);
            if (target == null || active.get(target.screen.id) == null) return false;
            client.method_1507(MinecraftCompat.playbackScreen(this, target.screen.id, null));
            return true;
        }
        if (button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) return false;
        // Checked before the Alt test so that releasing the button ends the drag even if Alt was
        // let go first.
        if (drag != null) {
            if (action == GLFW.GLFW_RELEASE) finishDrag();
            return true;
        }
        if (action != GLFW.GLFW_PRESS || (modifiers & GLFW.GLFW_MOD_ALT) == 0) return false;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null || !client.field_1729.method_1613()) return false;
        Target target = pointedScreen(client);
        if (target == null) return false;
        ScreenDefinition nearest = target.screen;
        // A locked screen still consumes the click, so it is not passed on; the player gets a
        // message instead.
        if (nearest.isLocked()) {
            client.field_1724.method_7353(class_2561.method_43470("Pantalla bloqueada: " + nearest.id), true);
            return true;
        }
        class_243 center = target.center;
        boolean facePlayerBefore = nearest.facesPlayer();
        boolean followFacePlayerBefore = nearest.followFacesPlayer();
        // Uses the cached frame partial tick so the grab point matches the center drawn on screen.
        class_243 heldOrigin = playerAnchor(client, renderTickDelta);
        class_243 heldDirection = class_243.method_1030(client.field_1724.method_5695(renderTickDelta), client.field_1724.method_5705(renderTickDelta));
        // Distance is the projection of center minus eye onto the look direction, with a floor of
        // 0.5. For example, a center 3 ahead and 1 above the eye gives distance 3, and the offset
        // is what remains, (0,1,0) in world terms. updateDrag adds the offset back, so the screen
        // does not jump when the drag starts.
        double heldDistance = Math.max(0.5, center.method_1020(heldOrigin).method_1026(heldDirection));
        drag = new Drag(nearest, heldDistance, center.method_1020(heldOrigin.method_1019(heldDirection.method_1021(heldDistance))),
            facePlayerBefore, followFacePlayerBefore);
        lastDragCenter = center;
        dragVelocity = class_243.field_1353;
        lastDragNanos = System.nanoTime();
        // Drops the physics state so that neither tick nor render moves the screen while it is
        // held.
        motion.remove(nearest.id);
        // Forces facing during the drag. The earlier flags are kept in Drag and restored by
        // finishDrag.
        nearest.facePlayer = true;
        if (nearest.followsPlayer()) nearest.followFacePlayer = true;
        return true;
    }

    /**
     * Needs Alt held and a nonzero wheel value. With Ctrl it changes the volume. Otherwise it
     * rolls the screen when Shift is held and scales it when not. Only width, height and roll are
     * snapshotted, and they are put back if validate or save throws.
     */
    private boolean handleMouseScroll(long window, double vertical) {
        if (vertical == 0) return false;
        if (!keyDown(window, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT)) return false;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null || !client.field_1729.method_1613()) return false;
        Target target = pointedScreen(client);
        if (target == null) return false;
        ScreenDefinition screen = target.screen;
        if (screen.isLocked()) {
            client.field_1724.method_7353(class_2561.method_43470("Pantalla bloqueada: " + screen.id), true);
            return true;
        }
        if (keyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL)) {
            // Any nonzero wheel value counts as one step of 5, so -2.5 gives -5 and 0.3 gives +5.
            int value = adjustVolume(screen.id, (int) Math.signum(vertical) * 5);
            showAction(client, "Volumen de " + screen.id + ": " + value + "%");
            return true;
        }
        float oldWidth = screen.width;
        float oldHeight = screen.height;
        float oldRoll = screen.roll;
        boolean rotate = keyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT);
        if (rotate) {
            ScreenOperations.rotateRoll(screen, vertical);
        } else {
            ScreenOperations.scale(screen, vertical);
        }
        try {
            // validate runs before the save, so a value it rejects is never written and is rolled
            // back below.
            screen.validate();
            ScreenStore.save(screens);
            String status = rotate ? "Rotación: " + Math.round(screen.roll) + "°"
                : "Tamaño: " + oneDecimal(screen.width) + " × " + oneDecimal(screen.height);
            client.field_1724.method_7353(class_2561.method_43470(status), true);
        } catch (Exception exception) {
            screen.width = oldWidth;
            screen.height = oldHeight;
            screen.roll = oldRoll;
            client.field_1724.method_7353(class_2561.method_43470("No se pudo transformar: " +
                exception.getMessage()), true);
        }
        return true;
    }

    /**
     * Casts a ray from the camera along its yaw and pitch. For each enabled screen here it builds
     * a copy with the drawn center, size and resolved angles, tests it with screenHit up to 16.0,
     * and keeps the closest hit. It reads field_1687 without a null check, so callers check it
     * first.
     */
    private Target pointedScreen(class_310 client) {
        class_4184 camera = client.field_1773.method_19418();
        class_243 origin = MinecraftCompat.cameraPos(camera);
        class_243 direction = class_243.method_1030(camera.method_19329(), camera.method_19330());
        String world = worldKey(client);
        String dimension = client.field_1687.method_27983().method_29177().toString();
        Target nearest = null;
        for (ScreenDefinition screen : screens) {
            if (!screen.appliesTo(world, dimension) || !screen.isEnabled()) continue;
            ScreenMedia media = active.get(screen.id);
            // The hit area matches the drawn size: aspect-fitted to the media source size when the
            // screen keeps its aspect and media is open, otherwise the stored width and height.
            AspectFit.Size size = screen.preservesAspect() && media != null
                ? AspectFit.fit(screen.width, screen.height, media.sourceWidth(), media.sourceHeight())
                : new AspectFit.Size(screen.width, screen.height);
            class_243 center = effectiveCenter(screen, camera, renderTickDelta);
            // Screens that follow the player are drawn with a perspective scale, so the hit area
            // uses the same factor.
            float viewScale = screen.followsPlayer()
                ? ScreenGeometry.perspectiveScale(center, playerAnchor(client, renderTickDelta), origin) : 1f;
            // Works on a copy, so the resolved position and angles never change the stored
            // definition.
            ScreenDefinition geometry = screen.copy();
            geometry.x = center.field_1352;
            geometry.y = center.field_1351;
            geometry.z = center.field_1350;
            // Turns live facing into fixed yaw and pitch toward the eye and clears facePlayer, so
            // screenHit tests the orientation that render draws.
            if (geometry.facesPlayer()) {
                ScreenGeometry.Angles stable = ScreenGeometry.facing(center, playerAnchor(client, renderTickDelta));
                geometry.yaw = stable.yaw();
                geometry.pitch = stable.pitch();
                geometry.facePlayer = false;
            }
            // For following screens, either facing is switched off, or the yaw and pitch are set
            // to point at the player's eye.
            if (screen.followsPlayer()) {
                if (!screen.followFacesPlayer()) {
                    geometry.facePlayer = false;
                } else if (screen.followsWorldDirection() && client.field_1724 != null) {
                    ScreenGeometry.Angles facingPlayer = ScreenGeometry.facing(center,
                        playerAnchor(client, renderTickDelta));
                    geometry.yaw = facingPlayer.yaw();
                    geometry.pitch = facingPlayer.pitch();
                    geometry.facePlayer = false;
                } else {
                    ScreenGeometry.Angles stable = ScreenGeometry.facing(center, playerAnchor(client, renderTickDelta));
                    geometry.yaw = stable.yaw();
                    geometry.pitch = stable.pitch();
                    geometry.facePlayer = false;
                }
            }
            ScreenGeometry.Hit hit = ScreenGeometry.screenHit(geometry, origin, direction, size.width() * viewScale,
                size.height() * viewScale, 16.0);
            if (hit == null) continue;
            // A strictly shorter distance is needed to replace the current best, so on a tie the
            // screen earlier in the list wins.
            if (nearest == null || hit.distance() < nearest.hit.distance()) nearest = new Target(screen, hit, center);
        }
        return nearest;
    }

    /**
     * Clears drag before any work so nothing sees a half-finished drag. Following screens get
     * their face flags back and fixed angles toward the eye. Other screens go through
     * finishDragFacing with the camera position. The result is then checked, saved and, when
     * physics applies, thrown with the drag velocity. If saving fails, the moved position stays in
     * memory and only a message is shown.
     */
    private void finishDrag() {
        Drag finished = drag;
        drag = null;
        if (finished == null) return;
        try {
            if (finished.screen.followsPlayer()) {
                finished.screen.facePlayer = finished.facePlayerBefore;
                class_243 center = effectiveCenter(finished.screen,
                    class_310.method_1551().field_1773.method_19418(), renderTickDelta);
                class_243 target = followFacingTarget(finished.screen, class_310.method_1551().field_1773.method_19418(),
                        renderTickDelta);
                ScreenGeometry.Angles angles = ScreenGeometry.facing(center, target);
                finished.screen.yaw = angles.yaw();
                finished.screen.pitch = angles.pitch();
                finished.screen.followFacePlayer = finished.followFacePlayerBefore;
            } else {
                ScreenGeometry.finishDragFacing(finished.screen,
                    MinecraftCompat.cameraPos(class_310.method_1551().field_1773.method_19418()),
                    finished.facePlayerBefore);
            }
            finished.screen.validate();
            ScreenStore.save(screens);
            // Attached screens get no physics state, so they stay where they were dropped.
            if (finished.screen.hasPhysics() && !finished.screen.isAttached())
                motion.put(finished.screen.id, new ScreenPhysics(finished.screen, dragVelocity));
        } catch (Exception exception) {
            LOGGER.error("No se pudo guardar la nueva posicion de {}", finished.screen.id, exception);
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_43470(
                    "No se pudo guardar la pantalla: " + exception.getMessage()), true);
        } finally {
            lastDragCenter = null;
            dragVelocity = class_243.field_1353;
        }
    }

    /**
     * Toggles between attached and loose. Releasing turns physics on and drops the old physics
     * state. Attaching casts a 12 unit ray from the eye and needs a hit of the type compared
     * below. It then places the screen on the hit face with roll 0 and clears the follow, face and
     * physics flags. If the save fails, the transform and flags come back from the copy taken at
     * the start.
     */
    private String attachOrRelease(ScreenDefinition screen, class_310 client) {
        if (screen.isLocked()) return "Desbloquea la pantalla antes de fijarla";
        ScreenDefinition previous = screen.copy();
        if (screen.isAttached()) {
            screen.attached = false;
            screen.physics = true;
            motion.remove(screen.id);
        } else {
            class_243 origin = playerAnchor(client, 1f);
            class_243 direction = class_243.method_1030(client.field_1724.method_36455(), client.field_1724.method_36454());
            class_3965 hit = client.field_1687.method_17742(new class_3959(origin, origin.method_1019(direction.method_1021(12.0)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
            if (hit.method_17783() != class_239.class_240.field_1332)
                return "Apunta a una pared, techo o suelo para pegar la pantalla";
            class_243 normal = class_243.method_24954(hit.method_17780().method_62675());
            // Slightly off the block face to avoid z-fighting
            class_243 center = hit.method_17784().method_1019(normal.method_1021(0.045));
            // Facing from the center toward center plus normal makes the screen look straight out
            // of the face it sits on.
            ScreenGeometry.Angles angles = ScreenGeometry.facing(center, center.method_1019(normal));
            screen.x = center.field_1352;
            screen.y = center.field_1351;
            screen.z = center.field_1350;
            screen.yaw = angles.yaw();
            screen.pitch = angles.pitch();
            screen.roll = 0f;
            screen.facePlayer = false;
            screen.followPlayer = false;
            screen.followFacePlayer = false;
            screen.physics = false;
            screen.attached = true;
            // The drag is dropped directly instead of through finishDrag, which would reapply
            // facing and overwrite the attached orientation.
            if (drag != null && drag.screen() == screen) {
                drag = null;
                lastDragCenter = null;
            }
            motion.remove(screen.id);
        }
        try {
            screen.validate();
            ScreenStore.save(screens);
            return screen.isAttached() ? "Pantalla pegada: " + screen.id
                : "Pantalla suelta con física: " + screen.id;
        } catch (Exception exception) {
            copyTransform(previous, screen);
            screen.physics = previous.physics;
            screen.attached = previous.attached;
            return "No se pudo guardar: " + exception.getMessage();
        }
    }

    /**
     * Sets the world ("*" when global) and the current dimension, then validates. Edits go on a
     * copy of the list, so any early return or exception leaves screens unchanged. With originalId
     * the old entry must still exist, and the final id must be unused among visible screens. On
     * success the media, physics and retry state for the old id are dropped, so tick starts media
     * again from the new settings.
     */
    String saveScreen(ScreenDefinition definition, String originalId) {
        class_310 client = class_310.method_1551();
        String world = worldKey(client);
        if (world == null || client.field_1687 == null) return "Entra en un mundo primero";
        definition.world = definition.isGlobal() ? "*" : world;
        definition.dimension = client.field_1687.method_27983().method_29177().toString();
        try {
            definition.validate();
            List<ScreenDefinition> updated = new ArrayList<>(screens);
            if (originalId != null) {
                boolean removed = updated.removeIf(s -> s.appliesTo(world, definition.dimension) && s.id.equals(originalId));
                if (!removed) return "La pantalla original ya no existe";
            }
            // Runs after the old entry is removed, so keeping the same id while editing passes the
            // check.
            if (updated.stream().anyMatch(s -> s.appliesTo(world, definition.dimension) && s.id.equals(definition.id)))
                return "Ya existe ese ID visible en este mundo y dimensión";
            // Stores a copy, so later changes to the caller's object do not reach the saved list.
            updated.add(definition.copy());
            ScreenStore.save(updated);
            screens = updated;
            ScreenMedia old = active.remove(originalId == null ? definition.id : originalId);
            if (old != null) old.close();
            motion.remove(originalId == null ? definition.id : originalId);
            PlaybackStore.flush();
            forgetMediaRetry(originalId == null ? definition.id : originalId);
            return null;
        } catch (Exception exception) {
            return "No se guardo: " + exception.getMessage();
        }
    }

    /**
     * Removes every entry with this id that applies here, saves the new list, then closes its
     * media and forgets its physics and retry state. If the save fails, the in-memory list is kept
     * as it was.
     */
    String deleteScreen(String id) {
        class_310 client = class_310.method_1551();
        String world = worldKey(client);
        if (world == null || client.field_1687 == null) return "Entra en un mundo primero";
        String dim = client.field_1687.method_27983().method_29177().toString();
        List<ScreenDefinition> updated = new ArrayList<>(screens);
        boolean changed = updated.removeIf(s -> s.id.equals(id) && s.appliesTo(world, dim));
        if (!changed) return "No existe esa pantalla aqui: " + id;
        try {
            ScreenStore.save(updated);
            screens = updated;
            ScreenMedia old = active.remove(id);
            if (old != null) old.close();
            motion.remove(id);
            PlaybackStore.flush();
            forgetMediaRetry(id);
            return null;
        } catch (IOException exception) {
            return "No se pudo guardar: " + exception.getMessage();
        }
    }

    /**
     * Only screens that apply to the current world and dimension can be exported. The message
     * names the file that ScreenProfileStore.save returns.
     */
    String exportProfile(String id) {
        ScreenDefinition screen = mutableScreenHere(id);
        if (screen == null) return "Selecciona una pantalla para exportar";
        try {
            return "Perfil exportado: " + ScreenProfileStore.save(screen).getFileName();
        } catch (IOException exception) {
            return "No se pudo exportar: " + exception.getMessage();
        }
    }

    String importProfile(String name) {
        class_310 client = class_310.method_1551();
        String world = worldKey(client);
        if (world == null || client.field_1687 == null) return "Entra en un mundo primero";
        try {
            ScreenDefinition imported = ScreenProfileStore.load(name);
            String result = importDefinition(imported);
            // importDefinition returns either the new id or a text starting with "No se", and this
            // prefix check tells the two apart.
            return result.startsWith("No se") ? result : "Perfil importado: " + result;
        } catch (Exception exception) {
            return "No se pudo importar: " + exception.getMessage();
        }
    }

    /**
     * Puts the encoded share code on the AWT system clipboard. Clipboard errors such as
     * HeadlessException and IllegalStateException are unchecked, which is why RuntimeException is
     * caught.
     */
    String copyShareCode(String id) {
        ScreenDefinition screen = mutableScreenHere(id);
        if (screen == null) return "Selecciona una pantalla para compartir";
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new StringSelection(ScreenShareCode.encode(screen)), null);
            return "Código copiado; envíalo a los demás jugadores";
        } catch (RuntimeException exception) {
            return "No se pudo copiar: " + exception.getMessage();
        }
    }

    /**
     * getData can throw UnsupportedFlavorException or IOException when the clipboard holds no
     * text, and both are turned into a message. A null value becomes the text "null" before
     * decoding.
     */
    String pasteShareCode() {
        try {
            Object value = Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor);
            String id = importDefinition(ScreenShareCode.decode(String.valueOf(value)));
            return id.startsWith("No se") ? id : "Pantalla compartida importada: " + id;
        } catch (Exception exception) {
            return "No se pudo pegar: " + exception.getMessage();
        }
    }

    /**
     * Fills in a blank id, sets the current world and dimension, and renames the id with
     * nextCopyId so it does not clash with ids visible here. When field_1724 is set, it places the
     * screen 4 units ahead of the camera. Saving goes through saveScreen with no original id, so
     * it is always added as a new entry.
     */
    private String importDefinition(ScreenDefinition imported) {
        class_310 client = class_310.method_1551();
        String world = worldKey(client);
        if (world == null || client.field_1687 == null) return "No se puede importar fuera de un mundo";
        if (imported.id == null || imported.id.isBlank()) imported.id = "pantalla";
        imported.dimension = client.field_1687.method_27983().method_29177().toString();
        imported.world = imported.isGlobal() ? "*" : world;
        List<String> ids = screensHere().stream().map(s -> s.id).toList();
        imported.id = ScreenOperations.nextCopyId(imported.id, ids);
        if (client.field_1724 != null) {
            class_243 center = MinecraftCompat.cameraPos(client.field_1773.method_19418())
                .method_1019(class_243.method_1030(client.field_1773.method_19418().method_19329(), client.field_1773.method_19418().method_19330()).method_1021(4.0));
            imported.x = center.field_1352;
            imported.y = center.field_1351;
            imported.z = center.field_1350;
        }
        String error = saveScreen(imported, null);
        return error == null ? imported.id : "No se pudo importar: " + error;
    }

    /**
     * Changes the live entry and puts the old lock state back if the save fails, so memory and
     * file stay in step.
     */
    String toggleLocked(String id) {
        ScreenDefinition screen = mutableScreenHere(id);
        if (screen == null) return "La pantalla ya no existe";
        boolean previous = screen.isLocked();
        screen.locked = !previous;
        try {
            ScreenStore.save(screens);
            return null;
        } catch (IOException exception) {
            screen.locked = previous;
            return "No se pudo guardar: " + exception.getMessage();
        }
    }

    /**
     * Clears attached and places the screen 4 units in front of the player. A following screen
     * gets distance 4 and height 0. Its angle comes from followPlacement when it keeps a world
     * direction, and is 0 otherwise. A fixed screen is placed along the full look direction and
     * faced with finishDragFacing. On failure the transform and attached flag come back from the
     * copy.
     */
    String centerScreen(String id) {
        class_310 client = class_310.method_1551();
        ScreenDefinition screen = mutableScreenHere(id);
        if (screen == null) return "La pantalla ya no existe";
        if (screen.isLocked()) return "Desbloquea la pantalla antes de centrarla";
        ScreenDefinition previous = screen.copy();
        screen.attached = false;
        if (screen.followsPlayer()) {
            class_243 anchor = playerAnchor(client, 1f);
            screen.followAngle = screen.followsWorldDirection()
                ? ScreenGeometry.followPlacement(anchor, 180f, anchor.method_1019(
                class_243.method_1030(0f, client.field_1724.method_36454()).method_1021(4.0)), 0f).angle()
                : 0f;
            screen.followDistance = 4f;
            screen.followHeight = 0f;
        } else {
            class_243 center = playerAnchor(client, 1f).method_1019(class_243.method_1030(
                client.field_1724.method_36455(), client.field_1724.method_36454()).method_1021(4.0));
            screen.x = center.field_1352;
            screen.y = center.field_1351;
            screen.z = center.field_1350;
            ScreenGeometry.finishDragFacing(screen, playerAnchor(client, 1f), screen.facesPlayer());
        }
        try {
            screen.validate();
            ScreenStore.save(screens);
            motion.remove(id);
            return null;
        } catch (Exception exception) {
            copyTransform(previous, screen);
            screen.attached = previous.attached;
            return "No se pudo centrar: " + exception.getMessage();
        }
    }

    /**
     * The copy is never attached and gets a unique id and an offset relative to the camera. It is
     * saved as a new entry, so exactly one of id or error is set in the result.
     */
    DuplicateResult duplicateScreen(String id) {
        ScreenDefinition source = mutableScreenHere(id);
        if (source == null) return new DuplicateResult(null, "La pantalla ya no existe");
        ScreenDefinition copy = source.copy();
        copy.attached = false;
        List<String> ids = screensHere().stream().map(s -> s.id).toList();
        copy.id = ScreenOperations.nextCopyId(source.id, ids);
        ScreenOperations.offsetCopy(copy, MinecraftCompat.cameraPos(class_310.method_1551().field_1773.method_19418()));
        String error = saveScreen(copy, null);
        return error == null ? new DuplicateResult(copy.id, null) : new DuplicateResult(null, error);
    }

    /**
     * Group names are compared case-insensitively after trimming. If no member is enabled, all are
     * switched on; otherwise all are switched off. For example, 3 members with 1 enabled are all
     * turned off. Changes go on copied entries and replace the list only after a good save.
     * Members' media is closed either way, and tick reopens it for enabled screens.
     */
    String toggleGroup(String name) {
        if (name == null || name.isBlank()) return "Asigna primero una escena a la pantalla";
        class_310 client = class_310.method_1551();
        String world = worldKey(client);
        if (world == null || client.field_1687 == null) return "Entra en un mundo primero";
        String dimension = client.field_1687.method_27983().method_29177().toString();
        List<ScreenDefinition> members = screens.stream()
            .filter(s -> s.appliesTo(world, dimension) && s.groupName().equalsIgnoreCase(name.trim())).toList();
        if (members.isEmpty()) return "La escena no tiene pantallas";
        boolean activate = members.stream().noneMatch(ScreenDefinition::isEnabled);
        List<ScreenDefinition> updated = screens.stream().map(ScreenDefinition::copy).toList();
        for (ScreenDefinition screen : updated)
            if (screen.appliesTo(world, dimension) && screen.groupName().equalsIgnoreCase(name.trim()))
                screen.enabled = activate;
        try {
            ScreenStore.save(updated);
            screens = updated;
            for (ScreenDefinition member : members) {
                ScreenMedia old = active.remove(member.id);
                if (old != null) old.close();
            }
            PlaybackStore.flush();
            return activate ? "Escena activada: " + name : "Escena apagada: " + name;
        } catch (IOException exception) {
            return "No se pudo guardar la escena: " + exception.getMessage();
        }
    }

    /**
     * Returns the live entry from screens, not a copy, so callers can change it and then save the
     * whole list. Only the first match counts.
     */
    private ScreenDefinition mutableScreenHere(String id) {
        class_310 client = class_310.method_1551();
        String world = worldKey(client);
        if (world == null || client.field_1687 == null) return null;
        String dimension = client.field_1687.method_27983().method_29177().toString();
        return screens.stream()
            .filter(s -> s.id.equals(id) && s.appliesTo(world, dimension))
            .findFirst().orElse(null);
    }


    /**
     * Key for the current world: "server:" plus field_3761 in lower case when method_1558 is set,
     * "singleplayer:" plus method_150 when method_1576 is set, otherwise "unknown". Returns null
     * only when field_1687 is null. Locale.ROOT keeps the lowercasing the same whatever the system
     * locale.
     */
    private String worldKey(class_310 client) {
        if (client.field_1687 == null) return null;
        if (client.method_1558() != null) {
            return "server:" + client.method_1558().field_3761.toLowerCase(Locale.ROOT);
        }
        if (client.method_1576() != null) {
            return "singleplayer:" + client.method_1576().method_27728().method_150();
        }
        return "unknown";
    }

    private void tick(class_310 client) {
        // Each loop runs until method_1436 returns false. Skipped passes use continue, so the
        // check is still called again and the loop ends.
        while (managerKey.method_1436()) {
            if (client.field_1687 == null || client.field_1755 != null) continue;
            client.method_1507(new ScreenManagerScreen(this));
        }
        while (hideKey.method_1436()) {
            hidden = !hidden;
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_43470(
                    hidden ? "Pantallas ocultas (F10 para mostrar)" : "Pantallas visibles"), true);
        }
        while (lockKey.method_1436()) {
            if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null) continue;
            Target target = pointedScreen(client);
            if (target == null) continue;
            boolean wasLocked = target.screen.isLocked();
            String error = toggleLocked(target.screen.id);
            client.field_1724.method_7353(class_2561.method_43470(error == null
                ? (wasLocked ? "Pantalla desbloqueada" : "Pantalla bloqueada") + ": " + target.screen.id : error), true);
        }
        while (pauseKey.method_1436()) {
            if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null) continue;
            Target target = pointedScreen(client);
            if (target == null) continue;
            ScreenMedia media = active.get(target.screen.id);
            if (media == null || !media.canPause()) {
                client.field_1724.method_7353(class_2561.method_43470("Esta fuente no admite pausa"), true);
                continue;
            }
            media.togglePause();
            client.field_1724.method_7353(class_2561.method_43470((media.paused() ? "Pausada: " : "Reanudada: ") + target.screen.id), true);
        }
        while (attachKey.method_1436()) {
            if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null) continue;
            // While dragging, the attach key acts on the held screen, not on whatever the
            // crosshair points at.
            ScreenDefinition target = drag != null ? drag.screen()
                : Optional.ofNullable(pointedScreen(client)).map(Target::screen).orElse(null);
            if (target != null) showAction(client, attachOrRelease(target, client));
        }
        // The dimension is part of the session key, so moving between dimensions also closes media
        // and clears retry state.
        String world = worldKey(client);
        String dimension = client.field_1687 == null ? null : client.field_1687.method_27983().method_29177().toString();
        String key = world == null ? null : world + "|" + dimension;
        if (!Objects.equals(sessionWorld, key)) {
            if (drag != null) finishDrag();
            closeAll();
            resetMediaRetries();
            sessionWorld = key;
        }
        // Everything below needs both a session key and field_1724.
        if (key == null || client.field_1724 == null) return;
        for (ScreenDefinition screen : screens) {
            // Only loose screens with physics that are fixed in the world and not held in a drag
            // are simulated, and only within 96 units of the player (squared distance compared
            // with 9216).
            if (!screen.appliesTo(world, dimension) || !screen.hasPhysics() || screen.isAttached()) continue;
            if (screen.followsPlayer()) continue;
            if (drag != null && drag.screen() == screen) continue;
            if (MinecraftCompat.entityPos(client.field_1724)
                .method_1025(new class_243(screen.x, screen.y, screen.z)) > 96.0 * 96.0) continue;
            if (motion.computeIfAbsent(screen.id, ignored -> new ScreenPhysics(screen)).tick(screen, client))
                physicsDirty = true;
        }
        // Physics moves mark the list dirty, and it is written at most once every 2 seconds. A
        // failed write keeps the flag, so the next tick tries again.
        if (physicsDirty && System.currentTimeMillis() - lastPhysicsSave >= 2000L) {
            try {
                ScreenStore.save(screens);
                physicsDirty = false;
                lastPhysicsSave = System.currentTimeMillis();
            } catch (IOException exception) {
                LOGGER.warn("No se pudieron guardar las posiciones físicas", exception);
            }
        }

        class_243 player = MinecraftCompat.entityPos(client.field_1724);
        long now = System.currentTimeMillis();
        for (ScreenDefinition s : screens) {
            if (!s.appliesTo(world, dimension) || !s.isEnabled()) continue;
            class_243 mediaPosition = effectiveCenter(s, client.field_1773.method_19418(), 1f);
            // Following screens always count as nearby. Others must be within 128 units, compared
            // as a squared distance of 16384.
            boolean nearby = s.followsPlayer() || player.method_1025(mediaPosition) <= 128.0 * 128.0;
            if (nearby) {
                ScreenMedia media = active.get(s.id);
                // Failed media is closed and its problem kept for display. The failure count goes
                // up, and the next attempt is pushed back by MediaRetry.delayMillis of that count.
                if (media != null && media.failed()) {
                    mediaErrors.put(s.id, media.problem());
                    active.remove(s.id);
                    activeSince.remove(s.id);
                    media.close();
                    int failures = mediaFailures.merge(s.id, 1, Integer::sum);
                    long delay = MediaRetry.delayMillis(failures);
                    retryAfter.put(s.id, now + delay);
                    LOGGER.warn("La pantalla {} fallo; se reintentara en {} ms", s.id, delay);
                    media = null;
                }
                // Creation waits for the later of the reload pause and the retry time. For
                // example, a reload at t and a retry set for t+5000 give t+5000.
                long allowedAt = Math.max(mediaResumeAfter, retryAfter.getOrDefault(s.id, 0L));
                if (media == null && now >= allowedAt) {
                    media = new ScreenMedia(s);
                    media.start(client);
                    active.put(s.id, media);
                    activeSince.put(s.id, now);
                }
                if (media != null) {
                    if (media.ready()) mediaErrors.remove(s.id);
                    Long started = activeSince.get(s.id);
                    // Media that stayed up long enough clears its failure backoff
                    if (media.ready() && started != null && now - started >= 10_000L) {
                        mediaFailures.remove(s.id);
                        retryAfter.remove(s.id);
                    }
                    media.tick(client, mediaPosition);
                }
            } else {
                // Leaving range closes the media but keeps the failure count, retry time and
                // error, so the backoff still applies on return.
                ScreenMedia old = active.remove(s.id);
                if (old != null) old.close();
                activeSince.remove(s.id);
            }
        }
        // Every 5 seconds each open media records its position and the store is flushed; closeAll
        // also flushes.
        if (now - lastProgressSave >= 5_000L) {
            for (ScreenMedia media : active.values()) media.rememberPosition();
            PlaybackStore.flush();
            lastProgressSave = now;
        }
    }

    /**
     * Recomputes the held center each frame as eye plus look times the drag distance plus the grab
     * offset. Ctrl+Shift snaps each coordinate with ScreenOperations.snap. Following screens store
     * the result as follow angle, distance and height; others store it as a position. Velocity is
     * estimated from frame-to-frame movement.
     */
    private void updateDrag(class_310 client, float tickDelta) {
        if (drag == null) return;
        class_243 origin = playerAnchor(client, tickDelta);
        class_243 direction = class_243.method_1030(client.field_1724.method_5695(tickDelta), client.field_1724.method_5705(tickDelta));
        class_243 center = origin.method_1019(direction.method_1021(drag.distance())).method_1019(drag.offset());
        long window = client.method_22683().method_4490();
        if (keyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL)
            && keyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT)) {
            center = new class_243(ScreenOperations.snap(center.field_1352), ScreenOperations.snap(center.field_1351), ScreenOperations.snap(center.field_1350));
        }
        if (drag.screen().followsPlayer()) {
            class_243 anchor = drag.screen().followsWorldDirection() && client.field_1724 != null
                ? playerAnchor(client, tickDelta) : origin;
            // Uses the same reference yaw as effectiveCenter (180 for a world direction, otherwise
            // the player's yaw), so the stored values put the screen back at this center.
            ScreenGeometry.FollowPlacement placement = ScreenGeometry.followPlacement(anchor,
                drag.screen().followsWorldDirection() ? 180f : client.field_1724.method_5705(tickDelta), center,
                drag.screen().followAngleValue());
            drag.screen().followAngle = placement.angle();
            drag.screen().followDistance = placement.distance();
            drag.screen().followHeight = placement.height();
        } else {
            drag.screen().x = center.field_1352;
            drag.screen().y = center.field_1351;
            drag.screen().z = center.field_1350;
        }
        long now = System.nanoTime();
        if (lastDragCenter != null && now > lastDragNanos) {
            double seconds = (now - lastDragNanos) / 1_000_000_000.0;
            // Scales movement to a distance per 0.05 seconds. For example, 0.2 units in 0.02 s
            // gives 0.2 × 0.05 / 0.02 = 0.5. Samples outside 5–250 ms are ignored, and the last
            // velocity is kept.
            if (seconds >= 0.005 && seconds <= 0.25)
                dragVelocity = center.method_1020(lastDragCenter).method_1021(0.05 / seconds);
        }
        lastDragCenter = center;
        lastDragNanos = now;
    }

    /**
     * Draws every enabled screen here in one pass and sends the batched buffers once at the end. A
     * hidden state, a null field_1687 or null matrices skip everything, including the drag update.
     */
    private void render(class_4587 matrices, class_4184 renderCamera, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || matrices == null || hidden) return;
        if (drag != null) updateDrag(client, tickDelta);
        class_243 camera = MinecraftCompat.cameraPos(renderCamera);
        String world = worldKey(client);
        String dimension = client.field_1687.method_27983().method_29177().toString();
        class_4597.class_4598 consumers = client.method_22940().method_23000();
        for (ScreenDefinition s : screens) {
            if (!s.appliesTo(world, dimension) || !s.isEnabled()) continue;
            // The physics state gives interpolated position and rotation, except for the screen
            // being dragged, which uses its live values.
            ScreenPhysics physical = s.hasPhysics() && (drag == null || drag.screen() != s) ? motion.get(s.id) : null;
            class_243 center = physical != null ? physical.interpolated(tickDelta) : effectiveCenter(s, renderCamera, tickDelta);
            // Fixed screens over 128 units from the camera are skipped; following screens always
            // draw.
            if (!s.followsPlayer() && camera.method_1025(center) > 128.0 * 128.0) continue;
            ScreenMedia media = active.get(s.id);
            // With no media, only a stored error is drawn. With media but no texture yet, text
            // appears only after the media has failed.
            if (media == null) {
                String problem = mediaErrors.get(s.id);
                if (problem != null) renderWorldMessage(client, matrices, consumers, center, camera, "⚠ " + problem);
                continue;
            }
            class_2960 texture = media.texture();
            if (texture == null) {
                if (media.failed()) renderWorldMessage(client, matrices, consumers, center, camera, "⚠ " + media.problem());
                continue;
            }

            matrices.method_22903();
            // Translates relative to the camera, so the quad is placed in camera-relative
            // coordinates.
            matrices.method_22904(center.field_1352 - camera.field_1352, center.field_1351 - camera.field_1351, center.field_1350 - camera.field_1350);
            class_243 facingTarget = client.field_1724 == null ? camera
                : playerAnchor(client, tickDelta);
            // Stored angles are used unless the screen faces the player, or follows with
            // face-player on; then the yaw and pitch point at the eye. Physics swaps in the
            // interpolated pitch.
            ScreenGeometry.Angles angles = !s.facesPlayer()
                    && (!s.followsPlayer() || !s.followFacesPlayer())
                ? new ScreenGeometry.Angles(s.yaw, physical == null ? s.pitch : physical.interpolatedPitch(tickDelta))
                : ScreenGeometry.facing(center, facingTarget);
            // Single-sided screens seen from behind are skipped, and the matrix push is popped so
            // the stack stays balanced.
            if (!s.doubleSided && !ScreenGeometry.frontFaces(angles, center, camera)) {
                matrices.method_22909();
                continue;
            }
            // Rotation order is yaw, then pitch, then roll, and pointedScreen's hit test uses the
            // same angles.
            matrices.method_22907(class_7833.field_40716.rotationDegrees(angles.yaw()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(angles.pitch()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(physical == null ? s.roll : physical.interpolatedRoll(tickDelta)));
            Matrix4f position = matrices.method_23760().method_23761();
            class_4588 v = consumers.method_73477(MinecraftCompat.entityTranslucent(texture));
            // The same size and perspective scale as in pointedScreen, so what is drawn and what
            // can be clicked match.
            AspectFit.Size size = s.preservesAspect()
                ? AspectFit.fit(s.width, s.height, media.sourceWidth(), media.sourceHeight())
                : new AspectFit.Size(s.width, s.height);
            float viewScale = s.followsPlayer() && client.field_1724 != null
                ? ScreenGeometry.perspectiveScale(center, playerAnchor(client, tickDelta), camera) : 1f;
            AspectFit.Size visibleSize = new AspectFit.Size(size.width() * viewScale, size.height() * viewScale);
            quad(v, position, visibleSize.width(), visibleSize.height(), s);
            renderSubtitle(client, matrices, consumers, s, media, visibleSize);
            matrices.method_22909();
        }
        // Sends the buffers after all screens, so every quad and text is submitted together.
        consumers.method_22993();
    }

    /**
     * Builds a quad centered on the origin in the current matrix, with normal (0,0,1) and light
     * 0xF000F0 at each corner. The bottom corners get v=1 and the top corners v=0, so the texture
     * is drawn the right way up.
     */
    private static void quad(class_4588 v, Matrix4f p, float width, float height, ScreenDefinition screen) {
        float x = width / 2f;
        float y = height / 2f;
        int light = 0xF000F0;
        int overlay = class_4608.field_21444;
        // The tint is parsed as hex, defaulting to FFFFFF. For example, "FF8000" at brightness 50
        // gives factor 0.5 and RGB 128, 64, 0.
        int tint = Integer.parseInt(screen.tintColor == null ? "FFFFFF" : screen.tintColor, 16);
        // Brightness is capped at 100%, so it can darken but never go past the tint. Window
        // screens skip this and are forced to pure white below.
        double factor = screen.isWindow() ? 1.0 : Math.min(1.0, screen.brightness / 100.0);
        int red = (int) Math.round(((tint >> 16) & 255) * factor);
        int green = (int) Math.round(((tint >> 8) & 255) * factor);
        int blue = (int) Math.round((tint & 255) * factor);
        if (screen.isWindow()) {
            red = green = blue = 255;
        }
        v.method_22918(p, -x, -y, 0f).method_1336(red, green, blue, 255).method_22913(0f, 1f).method_22922(overlay).method_60803(light).method_22914(0f, 0f, 1f);
        v.method_22918(p, x, -y, 0f).method_1336(red, green, blue, 255).method_22913(1f, 1f).method_22922(overlay).method_60803(light).method_22914(0f, 0f, 1f);
        v.method_22918(p, x, y, 0f).method_1336(red, green, blue, 255).method_22913(1f, 0f).method_22922(overlay).method_60803(light).method_22914(0f, 0f, 1f);
        v.method_22918(p, -x, y, 0f).method_1336(red, green, blue, 255).method_22913(0f, 0f).method_22922(overlay).method_60803(light).method_22914(0f, 0f, 1f);
    }


    /**
     * Word-wraps the current subtitle to 90% of the screen width and draws it just in front of the
     * quad, with an optional black outline. Blank text or a non-positive scale draws nothing.
     */
    private static void renderSubtitle(class_310 client, class_4587 matrices,
                                       class_4597.class_4598 consumers,
                                       ScreenDefinition screen, ScreenMedia media,
                                       AspectFit.Size size) {
        String caption = media.subtitle();
        if (caption.isBlank()) return;
        // Text scale grows with the screen width. For example, width 3.2 and size 18 give 3.2 × 18
        // / 2880 = 0.02, and the wrap width is 3.2 × 0.9 / 0.02 = 144 text units, with a floor of
        // 20.
        float scale = (size.width() * screen.subtitleSize) / 2880f;
        if (scale <= 0f) return;
        int maxWidth = Math.max(20, (int) ((size.width() * 0.9f) / scale));
        List<class_5481> lines = client.field_1772.method_1728(class_2561.method_43470(caption), maxWidth);
        if (lines.isEmpty()) return;
        int color;
        // Alpha is forced opaque. A color that does not parse as hex falls back to opaque white.
        try {
            color = 0xFF000000 | Integer.parseInt(screen.subtitleColor, 16);
        } catch (NumberFormatException exception) {
            color = 0xFFFFFFFF;
        }
        // The bottom edge is lifted from the quad's lower edge by subtitleOffset × width / 320.
        // The top is found by adding 10 text units per line at the current scale, and text is laid
        // out downward from there.
        float bottom = -size.height() / 2f + screen.subtitleOffset * size.width() / 320f;
        float top = bottom + lines.size() * 10f * scale;
        matrices.method_22903();
        // The 0.012 z shift keeps the text just in front of the quad surface.
        matrices.method_22904(0.0, top, 0.012);
        // A 180 degree turn on the same axis used for pitch flips the text so it reads upright on
        // the quad.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180f));
        matrices.method_22905(scale, scale, scale);
        for (int i = 0; i < lines.size(); i++) {
            class_5481 line = lines.get(i);
            float x = -client.field_1772.method_30880(line) / 2f;
            float y = i * 10f;
            if (screen.subtitleBorder) {
                // Eight black copies shifted by one unit around the line form the outline before
                // the colored line is drawn on top.
                for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    client.field_1772.method_22942(line, x + dx, y + dy, 0xFF000000, false,
                        matrices.method_23760().method_23761(), consumers, class_327.class_6415.field_33993, 0, 15728880);
                }
            }
            client.field_1772.method_22942(line, x, y, color, false, matrices.method_23760().method_23761(),
                consumers, class_327.class_6415.field_33993, 0, 15728880);
        }
        matrices.method_22909();
    }

    /**
     * Draws an error line at the screen position, always turned toward the camera. The text is
     * trimmed to 240 width units and scaled by 0.012, with a translucent dark background.
     */
    private static void renderWorldMessage(class_310 client, class_4587 matrices,
                                           class_4597.class_4598 consumers,
                                           class_243 center, class_243 camera, String message) {
        String trimmed = client.field_1772.method_27523(message, 240);
        float scale = 0.012f;
        matrices.method_22903();
        matrices.method_22904(center.field_1352 - camera.field_1352, center.field_1351 - camera.field_1351, center.field_1350 - camera.field_1350);
        ScreenGeometry.Angles facing = ScreenGeometry.facing(center, camera);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(facing.yaw()));
        // The extra 180 degrees on pitch flips the text so it is not drawn upside down.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(facing.pitch() + 180f));
        matrices.method_22905(scale, scale, scale);
        client.field_1772.method_27522(class_2561.method_43470(trimmed), -client.field_1772.method_1727(trimmed) / 2f,
            0, 0xFFFF7777, false, matrices.method_23760().method_23761(), consumers,
            class_327.class_6415.field_33993, 0x88000000, 15728880);
        matrices.method_22909();
    }

    /**
     * Physics positions are written before motion is cleared, so a loose screen's last position is
     * kept. The failure counts and retry times are left alone; resetMediaRetries clears them.
     */
    private void closeAll() {
        if (physicsDirty) {
            try {
                ScreenStore.save(screens);
                physicsDirty = false;
            } catch (IOException exception) {
                LOGGER.warn("No se pudieron guardar las posiciones físicas", exception);
            }
        }
        for (ScreenMedia media : active.values()) media.close();
        active.clear();
        activeSince.clear();
        mediaErrors.clear();
        motion.clear();
        PlaybackStore.flush();
    }

    /**
     * A null id is ignored, so callers may pass an originalId that was never set.
     */
    private void forgetMediaRetry(String id) {
        if (id == null) return;
        mediaFailures.remove(id);
        retryAfter.remove(id);
        activeSince.remove(id);
        mediaErrors.remove(id);
    }

    private void resetMediaRetries() {
        mediaFailures.clear();
        retryAfter.clear();
        activeSince.clear();
        mediaErrors.clear();
    }


    /**
     * Polls GLFW directly and is true when either the left or the right key is down.
     */
    private static boolean keyDown(long window, int left, int right) {
        return GLFW.glfwGetKey(window, left) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(window, right) == GLFW.GLFW_PRESS;
    }

    /**
     * Locale.ROOT always gives a dot as the decimal mark.
     */
    private static String oneDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Copies position, rotation and the follow and face settings, but not size, physics or
     * attached. Callers that change those put them back separately.
     */
    private static void copyTransform(ScreenDefinition from, ScreenDefinition to) {
        to.x = from.x; to.y = from.y; to.z = from.z;
        to.yaw = from.yaw; to.pitch = from.pitch; to.roll = from.roll;
        to.facePlayer = from.facePlayer;
        to.followAngle = from.followAngle; to.followWorldDirection = from.followWorldDirection;
        to.followFacePlayer = from.followFacePlayer;
        to.followDistance = from.followDistance; to.followHeight = from.followHeight;
        to.followPlayer = from.followPlayer;
    }

    // Interpolated player position raised to eye height
    private static class_243 playerAnchor(class_310 client, float tickDelta) {
        return client.field_1724.method_30950(tickDelta).method_1031(0.0, 1.62, 0.0);
    }

    /**
     * Fixed screens use their stored position. Following screens are placed around the player's
     * eye, or the camera when field_1724 is null, using reference yaw 180 for a world direction
     * and the player's yaw otherwise.
     */
    private static class_243 effectiveCenter(ScreenDefinition screen, class_4184 camera, float tickDelta) {
        if (!screen.followsPlayer()) return new class_243(screen.x, screen.y, screen.z);
        class_310 client = class_310.method_1551();
        class_243 anchor = client.field_1724 != null ? playerAnchor(client, tickDelta)
            : MinecraftCompat.cameraPos(camera);
        return ScreenGeometry.followedCenter(anchor,
            screen.followsWorldDirection() ? 180f : client.field_1724.method_5705(tickDelta),
            screen.followAngleValue(), screen.followDistanceValue(), screen.followHeightValue());
    }

    /**
     * Returns the player's eye, or the camera position when field_1724 is null.
     */
    private static class_243 followFacingTarget(ScreenDefinition screen, class_4184 camera, float tickDelta) {
        class_310 client = class_310.method_1551();
        return client.field_1724 != null ? playerAnchor(client, tickDelta) : MinecraftCompat.cameraPos(camera);
    }

    /**
     * Drag distance along the look direction and grab offset from handleMouseButton, plus the face
     * flags to restore when the drag ends.
     */
    private record Drag(ScreenDefinition screen, double distance, class_243 offset,
                        boolean facePlayerBefore, boolean followFacePlayerBefore) { }

    /**
     * center is the screen's effective center when it was picked, and the drag starts from it.
     */
    private record Target(ScreenDefinition screen, ScreenGeometry.Hit hit, class_243 center) { }

    /**
     * Exactly one field is non-null: the new id on success or the error text on failure.
     */
    record DuplicateResult(String id, String error) { }
}
