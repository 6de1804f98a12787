// The game's part for the stand-ins: loads the mod as Fabric does, then runs commands, one a line, from standard input.
package net.minecraft;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class GameHost {
    static final int GUI_WIDTH = 640;
    static final int GUI_HEIGHT = 360;
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();
    private static final StringBuilder OUT = new StringBuilder();
    private static final List<Injection> INJECTIONS = new ArrayList<>();
    private final class_310 client = new class_310();
    private long nextTick = System.currentTimeMillis();

    private record Injection(Class<?> target, String method, Method handler, Object mixin) {}

    public static void main(String[] args) throws Exception {
        GameHost host = boot();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
            System.out.print(host.run(line));
            System.out.flush();
        }
        System.out.print(host.run("quit"));
        System.exit(0);
    }

    /** Loads fabric.mod.json, applies the mod's mixins and calls its client entrypoint. */
    public static GameHost boot() throws Exception {
        HELD.clear();
        INJECTIONS.clear();
        KeyBindingHelper.registered().clear();
        ClientTickEvents.END_CLIENT_TICK.listeners().clear();
        ClientLifecycleEvents.CLIENT_STOPPING.listeners().clear();
        WorldRenderEvents.AFTER_ENTITIES.listeners().clear();
        GameHost host = new GameHost();
        JsonObject mod = json("/fabric.mod.json");
        // Each entry is read as a plain config name; Fabric also accepts objects naming a config
        // and an environment, which make getAsString throw here.
        for (var config : mod.getAsJsonArray("mixins")) {
            JsonObject mixins = json("/" + config.getAsString());
            List<String> names = new ArrayList<>();
            for (String side : List.of("mixins", "client"))
                if (mixins.has(side)) mixins.getAsJsonArray(side).forEach(name -> names.add(name.getAsString()));
            for (String name : names) applyMixin(Class.forName(mixins.get("package").getAsString() + "." + name));
        }
        // Only client entrypoints run in this stub, whereas Fabric runs main entrypoints before
        // them.
        for (var entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Object initializer = Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) initializer).onInitializeClient();
        }
        print("loaded " + mod.get("name").getAsString() + " " + mod.get("version").getAsString());
        String lang = "/assets/" + mod.get("id").getAsString() + "/lang/en_us.json";
        JsonObject names = GameHost.class.getResource(lang) == null ? new JsonObject() : json(lang);
        for (class_304 key : KeyBindingHelper.registered()) {
            String category = "key.category." + key.category.id().namespace() + "." + key.category.id().path();
            print("key " + key.code + " " + named(names, key.name) + " (" + named(names, category) + ")");
        }
        return host;
    }

    /** A name as the game's Controls screen shows it: translated, or the raw key where the language has none. */
    private static String named(JsonObject names, String key) {
        return names.has(key) ? names.get(key).getAsString() : key;
    }

    private static JsonObject json(String resource) throws Exception {
        var stream = GameHost.class.getResourceAsStream(resource);
        if (stream == null) throw new IllegalStateException("Missing " + resource);
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void applyMixin(Class<?> mixin) throws Exception {
        var constructor = mixin.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();
        // Only classes given in the Mixin annotation's value are targeted; the string targets form
        // is ignored, unlike Mixin.
        for (Class<?> target : mixin.getAnnotation(Mixin.class).value()) {
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only @Inject handlers at HEAD are kept, and they are invoked by reflection when
                // inject is called. Mixin itself also applies other injection points, such as
                // RETURN and TAIL, and other annotations, which this stub silently skips.
                if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) continue;
                handler.setAccessible(true);
                for (String method : inject.method()) INJECTIONS.add(new Injection(target, method, handler, instance));
            }
        }
    }

    /** Called by a stand-in method before it runs: the mixin handlers injected at its head. */
    static CallbackInfo inject(Object target, String method, Object... args) {
        CallbackInfo info = new CallbackInfo();
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        withInfo[args.length] = info;
        for (Injection injection : INJECTIONS) {
            if (!injection.target.isInstance(target) || !injection.method.equals(method)) continue;
            try {
                injection.handler.invoke(injection.mixin, withInfo);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception.getCause() == null ? exception : exception.getCause());
            }
            if (info.isCancelled()) break;
        }
        return info;
    }

    public static boolean isHeld(int key) {
        return HELD.contains(key);
    }

    static void print(String line) {
        synchronized (OUT) {
            OUT.append(line).append('\n');
        }
    }

    /** Runs one command and returns what the game printed meanwhile. */
    public String run(String line) {
        String command = line.trim();
        if (!command.isEmpty() && !command.startsWith("#")) {
            print("> " + command);
            try {
                execute(command.split("\\s+", 2)[0], command.contains(" ") ? command.substring(command.indexOf(' ') + 1).trim() : "");
            } catch (RuntimeException exception) {
                print("error: " + exception);
            }
        }
        synchronized (OUT) {
            String printed = OUT.toString();
            OUT.setLength(0);
            return printed;
        }
    }

    private void execute(String name, String rest) {
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (name) {
            case "join" -> {
                client.serverEntry = words[0].equals("server") ? new class_642(words[1]) : null;
                client.server = words[0].equals("world") ? new class_1132(rest.substring(6)) : null;
                client.field_1687 = new class_638("minecraft:overworld");
                client.field_1724 = new class_746();
                client.field_1724.place(0.0, 64.0, 0.0, 0f, 0f);
            }
            case "leave" -> {
                client.method_1507(null);
                client.field_1687 = null;
                client.field_1724 = null;
                client.serverEntry = null;
                client.server = null;
            }
            case "dimension" -> client.field_1687 = new class_638(words[0]);
            case "player" -> client.field_1724.place(number(words[0]), number(words[1]), number(words[2]),
                words.length > 3 ? (float) number(words[3]) : client.field_1724.yaw,
                words.length > 4 ? (float) number(words[4]) : client.field_1724.pitch);
            case "block" -> {
                int[] a = new int[6];
                for (int i = 0; i < 6; i++) a[i] = (int) Math.floor(number(words[words.length == 3 ? i % 3 : i]));
                for (int x = Math.min(a[0], a[3]); x <= Math.max(a[0], a[3]); x++)
                    for (int y = Math.min(a[1], a[4]); y <= Math.max(a[1], a[4]); y++)
                        for (int z = Math.min(a[2], a[5]); z <= Math.max(a[2], a[5]); z++) client.field_1687.setSolid(x, y, z);
            }
            case "key" -> {
                int code = Integer.parseInt(words[0]);
                class_304 binding = KeyBindingHelper.registered().stream().filter(key -> key.code == code).findFirst().orElse(null);
                if (binding == null) {
                    print("no key bound to " + code);
                    return;
                }
                binding.press();
                tick();
            }
            case "hold" -> HELD.add(Integer.parseInt(words[0]));
            case "release" -> HELD.remove(Integer.parseInt(words[0]));
            case "mouse" -> client.field_1729.method_1601(client.method_22683().method_4490(),
                new class_11910(words[0].equals("left") ? 0 : 1, modifiers()), words[1].equals("press") ? 1 : 0);
            case "scroll" -> client.field_1729.method_1598(client.method_22683().method_4490(), 0.0, number(words[0]));
            case "tick" -> {
                for (int i = words.length == 0 ? 1 : Integer.parseInt(words[0]); i > 0; i--) tick();
            }
            case "frame" -> frame();
            case "click" -> {
                List<class_4185> buttons = widgets(class_4185.class).stream().filter(button -> button.field_22763).toList();
                buttons.stream().filter(button -> button.method_25369().getString().equals(rest)).findFirst()
                    .or(() -> buttons.stream().filter(button -> button.method_25369().getString().contains(rest)).findFirst())
                    .ifPresentOrElse(class_4185::method_25306, () -> print("no active button: " + rest));
            }
            case "field" -> widgets(class_342.class).get(Integer.parseInt(words[0]) - 1)
                .method_1852(rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : "");
            case "slide" -> widgets(class_357.class).get(0).setValue(number(words[0]));
            case "point" -> {
                class_11909 click = new class_11909(number(words[0]), number(words[1]), 0);
                client.field_1755.method_25402(click, false);
                if (client.field_1755 != null) client.field_1755.method_25406(click);
            }
            case "esc" -> {
                if (client.field_1755 != null) client.field_1755.method_25419();
            }
            case "quit" -> ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
            default -> print("unknown command: " + name);
        }
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private static int modifiers() {
        return (isHeld(340) || isHeld(344) ? 1 : 0) | (isHeld(341) || isHeld(345) ? 2 : 0) | (isHeld(342) || isHeld(346) ? 4 : 0);
    }

    private <T> List<T> widgets(Class<T> type) {
        if (client.field_1755 == null) throw new IllegalStateException("no screen open");
        return client.field_1755.children.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** One client tick, 50 ms after the last one. */
    private void tick() {
        long wait = nextTick - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        nextTick = Math.max(nextTick, System.currentTimeMillis()) + 50L;
        client.runTasks();
        class_746 player = client.field_1724;
        if (player != null) player.place(player.x, player.y, player.z, player.yaw, player.pitch);
        if (client.field_1755 != null) client.field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
    }

    private void frame() {
        client.runTasks();
        if (client.field_1687 != null) {
            WorldRenderContext context = new WorldRenderContext(client.field_1773, new class_4587());
            WorldRenderEvents.AFTER_ENTITIES.listeners().forEach(listener -> listener.afterEntities(context));
            client.method_22940().method_23000().takeDrawn().forEach(GameHost::print);
        }
        class_437 screen = client.field_1755;
        if (screen == null) return;
        print("screen \"" + screen.field_22785.getString() + "\"");
        int fields = 0;
        for (class_339 widget : screen.children)
            print("  " + (widget instanceof class_342 ? "[" + ++fields + "] " : "") + widget.describe());
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 1f);
        context.drawn.forEach(line -> print("  " + line));
    }
}
