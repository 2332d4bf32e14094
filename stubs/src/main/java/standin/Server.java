// The stand-in server: starts as Forge and a hybrid server do (see the README), then runs the console
// lines read from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Server implements SimpleChannel.Transport {
    private static final int KEY_V = 86;
    private static final int KEY_B = 66;

    private final Flags flags;
    private final MinecraftServer server = new MinecraftServer();
    private final List<Class<?>> modClasses = new ArrayList<>();
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();
    private ServerPlayer localPlayer;
    private Hosts hosts;

    private Server(Flags flags) {
        this.flags = flags;
    }

    public static void run(String[] args) throws Exception {
        Console.installLog();
        new Server(new Flags(args)).start().console();
    }

    private Server start() throws Exception {
        // The distribution is fixed to the client, so the mod's client-only subscribers, key
        // mappings and overlays are registered in the same process that plays the server, as on an
        // integrated server rather than a dedicated one.
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.get().add("minecraft");
        ModList.get().add("forge");
        SimpleChannel.transport = this;
        hosts = new Hosts(flags, server);
        hosts.beforeMods(this);
        scanMods();
        for (Class<?> type : modClasses) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getConstructor().newInstance();
            }
        }
        EventBus modBus = new EventBus();
        for (Class<?> type : modClasses) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        modBus.post(new RegisterKeyMappingsEvent(keyMappings));
        modBus.post(new RegisterGuiOverlaysEvent(overlays, "genesisradiovoice"));
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
        hosts.serverStarting();
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.runTasks();
        hosts.voiceStart(modClasses);
        Console.out("* Server started");
        return this;
    }

    /** Finds the mod's classes as Forge does: every class under a class path root that carries META-INF/mods.toml. */
    private void scanMods() throws IOException {
        ClassLoader loader = Server.class.getClassLoader();
        Set<String> names = new LinkedHashSet<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Matcher modId;
            try (java.io.InputStream toml = url.openStream()) {
                modId = Pattern.compile("modId=\"([^\"]+)\"").matcher(new String(toml.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (modId.find()) {
                ModList.get().add(modId.group(1));
            }
            String text = url.toString();
            if (text.startsWith("jar:")) {
                try (FileSystem jar = FileSystems.newFileSystem(Path.of(URI.create(text.substring(4, text.indexOf("!/")))))) {
                    collect(jar.getPath("/"), names);
                }
            } else {
                collect(Path.of(URI.create(text)).getParent().getParent(), names);
            }
        }
        for (String name : names) {
            try {
                modClasses.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException | LinkageError absent) {
                // Links against a program that is not installed.
            }
        }
    }

    private static void collect(Path root, Set<String> names) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            files.map(root::relativize).map(Path::toString).filter(file -> file.endsWith(".class"))
                    .forEach(file -> names.add(file.substring(0, file.length() - 6).replace('/', '.').replace('\\', '.')));
        }
    }

    private void console() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // A completion request keeps its trailing space: it asks for the next word.
            line = line.matches("\\S+ tab .*") ? line.stripLeading() : line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Console.out("> " + line);
            if (line.equals("stop")) {
                break;
            }
            try {
                handle(line);
            } catch (Exception | LinkageError exception) {
                Console.out("* error: " + exception);
            }
            server.runTasks();
        }
        stop();
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" +");
        if (line.startsWith("/")) {
            command(null, line.substring(1));
        } else if (words[0].equals("join") && words.length >= 2) {
            join(words[1], line.contains(" op"), line.contains(" novoice"));
        } else if (words[0].equals("tick")) {
            tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
        } else if (words[0].equals("hud")) {
            hud();
        } else if (words[0].equals("api") && words.length == 2) {
            api(player(words[1]));
        } else if (hosts.console(words)) {
            return;
        } else if (words.length >= 2) {
            playerLine(player(words[0]), words, line);
        } else {
            Console.out("* unknown console line");
        }
    }

    private void playerLine(ServerPlayer player, String[] words, String line) throws Exception {
        String rest = line.substring(words[0].length()).stripLeading();
        switch (words[1]) {
            case "quit" -> quit(player);
            case "die" -> {
                Console.out("* " + name(player) + " died");
                MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player));
            }
            case "dimension" -> {
                player.level = server.level(words[2]);
                Console.out("* " + name(player) + " is now in " + words[2]);
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
            }
            case "move" -> {
                player.x = Double.parseDouble(words[2]);
                player.y = Double.parseDouble(words[3]);
                player.z = Double.parseDouble(words[4]);
                Console.out("* " + name(player) + " is now at " + player.m_20183_());
            }
            case "clear" -> {
                player.m_150109_().clearContent();
                Console.out("* Cleared the inventory of " + name(player));
            }
            case "inventory" -> inventory(player);
            case "tab" -> Console.out("[" + name(player) + "] completions: " + String.join(", ", hosts.complete(player, rest.substring(5))));
            case "key" -> key(player, words[2], words[3].equals("down"));
            case "speak" -> hosts.speak(player);
            default -> {
                if (rest.startsWith("/")) {
                    command(player, rest.substring(1));
                } else {
                    Console.out("* unknown console line");
                }
            }
        }
    }

    private void command(ServerPlayer player, String command) {
        if (hosts.bukkitCommand(player, command)) {
            return;
        }
        CommandSourceStack source = new CommandSourceStack(server, player);
        try {
            server.getCommands().execute(command, source);
        } catch (CommandSyntaxException exception) {
            for (String text : exception.getMessage().split("\n")) {
                source.m_81352_(net.minecraft.network.chat.Component.m_237113_(text));
            }
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            source.m_81352_(net.minecraft.network.chat.Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
    }

    public List<String> brigadierCompletions(ServerPlayer player, String partial) {
        return server.getCommands().suggest(partial, new CommandSourceStack(server, player));
    }

    private void join(String name, boolean op, boolean noVoice) {
        if (server.m_6846_().getPlayerByName(name) != null) {
            Console.out("* " + name + " is already online");
            return;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(new GameProfile(id, name), server.level("minecraft:overworld"), op ? 4 : 0);
        server.m_6846_().m_11314_().add(player);
        if (localPlayer == null) {
            localPlayer = player;
        }
        Console.out("* " + name + " joined the game" + (player == localPlayer ? " on this machine's client" : ""));
        hosts.join(player, !noVoice);
    }

    private void quit(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        if (player == localPlayer) {
            localPlayer = null;
        }
        Console.out("* " + name(player) + " left the game");
        hosts.quit(player);
    }

    /** Runs ticks at the server's rate of 20 a second. */
    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // Each tick sleeps a flat 50 ms before its work instead of timing the work, so a run
            // of ticks takes at least count times 50 ms, whereas a real server shortens its wait
            // by the time the tick took and catches up when behind.
            Thread.sleep(50);
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                player.f_19797_++;
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            clientTick();
            server.runTasks();
        }
    }

    private void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void key(ServerPlayer player, String key, boolean down) {
        if (player != localPlayer) {
            Console.out("* only the client on this machine has keys; it plays " + (localPlayer == null ? "nobody" : name(localPlayer)));
            return;
        }
        KeyMapping.set(key.equals("group") ? KEY_B : KEY_V, down);
        clientTick();
    }

    private void hud() {
        GuiGraphics graphics = new GuiGraphics();
        // Every overlay is drawn once with a partial tick of 0 on a fixed 427 by 240 screen, not
        // the window's scaled size the Forge client passes, and the drawing calls are only
        // recorded for printing.
        overlays.values().forEach(overlay -> overlay.render(new ForgeGui(), graphics, 0.0F, 427, 240));
        if (graphics.calls.isEmpty()) {
            Console.out("* hud: nothing drawn");
        }
        graphics.calls.forEach(call -> Console.out("* hud: " + call));
    }

    private void inventory(ServerPlayer player) {
        List<ItemStack> items = player.m_150109_().f_35974_;
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).m_41619_()) {
                Console.out("* " + name(player) + " slot " + slot + ": " + items.get(slot));
            }
        }
        if (!player.m_21206_().m_41619_()) {
            Console.out("* " + name(player) + " offhand: " + player.m_21206_());
        }
        Console.out("* " + name(player) + " tags: " + player.getTags());
    }

    /** Another mod's calls of GenesisRadioVoiceApi, made as that mod makes them: by reflection on the loaded mod. */
    private void api(ServerPlayer player) throws ReflectiveOperationException {
        ClassLoader loader = Server.class.getClassLoader();
        Class<?> mod = loader.loadClass("com.dravonix.genesisradiovoice.GenesisRadioVoice");
        Object api = mod.getMethod("voiceManager").invoke(mod.getMethod("instance").invoke(null));
        Class<?> type = loader.loadClass("com.dravonix.genesisradiovoice.api.GenesisRadioVoiceApi");
        @SuppressWarnings({"unchecked", "rawtypes"})
        Class<Enum> modes = (Class<Enum>) loader.loadClass("com.dravonix.genesisradiovoice.api.RadioTransmissionMode");
        UUID id = player.m_20148_();
        Object profile = type.getMethod("getProfile", UUID.class).invoke(api, id);
        Console.out("* api getProfile: " + profile);
        Console.out("* api getGroup: " + type.getMethod("getGroup", UUID.class).invoke(api, id));
        Console.out("* api getChannel: " + type.getMethod("getChannel", UUID.class).invoke(api, id));
        Console.out("* api hasRadio: " + type.getMethod("hasRadio", UUID.class).invoke(api, id));
        for (Object mode : modes.getEnumConstants()) {
            Console.out("* api canTransmit " + mode + ": " + type.getMethod("canTransmit", UUID.class, modes).invoke(api, id, mode));
        }
        if (profile instanceof java.util.Optional<?> optional && optional.isPresent()) {
            Method group = optional.get().getClass().getMethod("group");
            Method channel = optional.get().getClass().getMethod("channel");
            Object groupId = group.invoke(optional.get());
            Object channelId = channel.invoke(optional.get());
            Console.out("* api getPlayersInChannel " + groupId + " " + channelId + ": "
                    + names(type.getMethod("getPlayersInChannel", String.class, String.class).invoke(api, groupId, channelId)));
            Console.out("* api getPlayersInGroup " + groupId + ": " + names(type.getMethod("getPlayersInGroup", String.class).invoke(api, groupId)));
        }
    }

    private String names(Object ids) {
        List<String> names = new ArrayList<>();
        for (Object id : (Iterable<?>) ids) {
            ServerPlayer player = server.m_6846_().m_11259_((UUID) id);
            names.add(player == null ? id.toString() : name(player));
        }
        return names.toString();
    }

    private void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
            quit(player);
        }
        hosts.stop();
        server.runTasks();
        ServerLifecycleHooks.setCurrentServer(null);
        Console.out("* Server stopped");
    }

    ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    @Override
    public void toServer(SimpleChannel channel, byte[] data) {
        // There is no network here: every packet to the server is taken as sent by the local
        // player, the first player to join while no local player was online, and is dropped when
        // there is none, whereas Forge hands the handler the player of the connection that sent
        // it.
        if (localPlayer == null) {
            return;
        }
        ServerPlayer sender = localPlayer;
        Object packet = channel.receive(data, new NetworkEvent.Context(sender, server::execute));
        Console.out("* packet to the server from " + name(sender) + ": " + packet);
    }

    @Override
    public void toClient(SimpleChannel channel, ServerPlayer player, byte[] data) {
        // Only this machine's client runs the handler; a remote player's packet is decoded to show it.
        NetworkEvent.Context context = player == localPlayer ? new NetworkEvent.Context(null, Runnable::run) : null;
        Console.out("* packet to " + name(player) + ": " + channel.receive(data, context));
    }
}
