/*
 * Bukkit command that gives a player the configured radio item and is placed into the server's
 * command map by reflection. tryRegister creates a single instance, registers it under a fallback
 * prefix, then writes it straight into the known-command table under every label and alias.
 * execute checks the syntax, permission and target before building the item. createRadioItem reads
 * each setting from a primary key, then an older key, then a built-in default.
 */
package com.dravonix.genesisradiovoice.bukkit;

import com.dravonix.genesisradiovoice.GenesisRadioVoice;
import com.dravonix.genesisradiovoice.config.ConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class BukkitRadioGiveCommand extends Command {
    /**
     * Read and written only inside synchronized tryRegister; it is set only after every
     * registration step succeeds, so a failed attempt can be retried on the next bootstrap.
     */
    private static boolean registered;

    private final ConfigManager config;

    private BukkitRadioGiveCommand(ConfigManager config) {
        super("radiovoice",
                "GenesisRadioVoice admin command",
                "/radiovoice give radio [jugador]",
                Arrays.asList("radiogive", "grvoicegive"));
        this.config = config;
        // execute checks this node again but also admits operators.
        this.setPermission("genesisradiovoice.admin.give");
    }

    public static synchronized void tryRegister() {
        if (registered || GenesisRadioVoice.instance() == null) {
            return;
        }
        try {
            // A null map returns without setting registered, so a later call tries again.
            CommandMap commandMap = commandMap();
            if (commandMap == null) {
                return;
            }
            BukkitRadioGiveCommand command = new BukkitRadioGiveCommand(GenesisRadioVoice.instance().config());
            // CommandMap.register does not take over a label that is already in use, so the labels
            // are also forced below.
            commandMap.register("genesisradiovoice", command);
            // Direct writes replace whatever command already held each label, including the
            // prefixed form.
            forceKnownCommand(commandMap, "radiovoice", command);
            forceKnownCommand(commandMap, "genesisradiovoice:radiovoice", command);
            forceKnownCommand(commandMap, "radiogive", command);
            forceKnownCommand(commandMap, "grvoicegive", command);
            registered = true;
        } catch (Exception error) {
            // Instance is known to be non-null here because of the check at the top.
            boolean debug = GenesisRadioVoice.instance().config().bool("debug", false)
                    || GenesisRadioVoice.instance().config().bool("settings.debug", false)
                    || GenesisRadioVoice.instance().config().bool("general.debug", false);
            if (debug) {
                GenesisRadioVoice.LOGGER.warning("No se pudo registrar /radiovoice give radio: " + error);
            } else {
                GenesisRadioVoice.LOGGER.warning("No se pudo registrar /radiovoice give radio: " + error.getClass().getSimpleName());
            }
        }
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // For "/radiovoice give radio Steve", args is ["give", "radio", "Steve"]; both keywords
        // are compared case-insensitively and any other shape only prints the usage line.
        if (args.length < 2 || !"give".equalsIgnoreCase(args[0]) || !"radio".equalsIgnoreCase(args[1])) {
            sender.sendMessage(color("&eUso: &f/radiovoice give radio [jugador]"));
            return true;
        }
        // Operators pass even without the node.
        if (!sender.hasPermission("genesisradiovoice.admin.give") && !sender.isOp()) {
            sender.sendMessage(message("no-permission", "&cNo tienes permiso para usar este comando."));
            return true;
        }

        Player target;
        if (args.length >= 3) {
            // With no third argument, the sender must be a player, who then receives the item.
            target = Bukkit.getPlayerExact(args[2]);
            if (target == null) {
                sender.sendMessage(color("&cJugador no encontrado: &f" + args[2]));
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage(color("&cDebes indicar un jugador desde consola."));
            return true;
        }

        target.getInventory().addItem(createRadioItem());
        sender.sendMessage(color("&aRadio Genesis entregada a &f" + target.getName() + "&a."));
        // The target gets a separate notice only when someone else gave the item.
        if (!sender.equals(target)) {
            target.sendMessage(color("&aHas recibido una Radio Genesis."));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 1) {
            // Each tab level is suggested only when the earlier words match.
            return startsWith(List.of("give"), args[0]);
        }
        if (args.length == 2 && "give".equalsIgnoreCase(args[0])) {
            return startsWith(List.of("radio"), args[1]);
        }
        if (args.length == 3 && "give".equalsIgnoreCase(args[0]) && "radio".equalsIgnoreCase(args[1])) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .sorted()
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private ItemStack createRadioItem() {
        // Precedence is radio-item.material, then radio.item-material, then carrot on a stick; the
        // same two-key pattern is used for the name and the model data.
        String materialName = config.string("radio-item.material", config.string("radio.item-material", "minecraft:carrot_on_a_stick"));
        Material material = material(materialName);
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // With no meta available, the bare stack is given without name, lore or mark.
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(color(config.string("radio-item.name", config.string("radio.display-name", "&9&lRadio Genesis"))));
        // Zero, the default, or any negative value leaves the model data unset.
        int customModelData = config.integer("radio-item.custom-model-data", config.integer("radio.custom-model-data", 0));
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
        List<String> lore = new ArrayList<>();
        List<String> configuredLore = config.stringList("radio-item.lore");
        // An empty or missing lore list falls back to two default lines.
        if (configuredLore.isEmpty()) {
            configuredLore = List.of("&7Radio oficial de comunicacion", "&7Necesaria para transmitir");
        }
        for (String line : configuredLore) {
            // The %channel% placeholder is filled with N/A on every line.
            lore.add(color(line.replace("%channel%", "N/A")));
        }
        meta.setLore(lore);
        try {
            // Marks the item with byte 1 under a key in the mod's namespace; NamespacedKey rejects
            // invalid key text with a runtime exception, which is caught below.
            String nbtKey = config.string("radio-item.nbt-key", "genesis_radio_voice");
            meta.getPersistentDataContainer().set(new NamespacedKey(GenesisRadioVoice.MOD_ID, nbtKey), PersistentDataType.BYTE, (byte) 1);
        } catch (RuntimeException ignored) {
            // Clave invalida: el item se entrega sin la marca persistente.
        }
        stack.setItemMeta(meta);
        return stack;
    }

    private Material material(String materialName) {
        // "minecraft:carrot_on_a_stick" becomes "carrot_on_a_stick"; a null name becomes empty and
        // ends at the carrot-on-a-stick default.
        String key = materialName == null ? "" : materialName.trim();
        if (key.contains(":")) {
            key = key.substring(key.indexOf(':') + 1);
        }
        Material material = Material.matchMaterial(key);
        if (material == null) {
            // Second attempt with the upper-cased name when the first lookup fails.
            material = Material.matchMaterial(key.toUpperCase(Locale.ROOT));
        }
        return material == null ? Material.CARROT_ON_A_STICK : material;
    }

    private String message(String key, String fallback) {
        return color(config.string("messages." + key, fallback));
    }

    private static List<String> startsWith(List<String> values, String input) {
        // Only the input is lower-cased, so the candidates must already be lower case to match.
        String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.startsWith(normalized))
                .collect(Collectors.toList());
    }

    private static String color(String value) {
        // Null becomes an empty string, and & codes become Bukkit colour codes.
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    private static CommandMap commandMap() throws ReflectiveOperationException {
        Server server = Bukkit.getServer();
        try {
            // Tries the public getCommandMap on the running server class first, then falls back to
            // the declared commandMap field.
            Method method = server.getClass().getMethod("getCommandMap");
            Object result = method.invoke(server);
            // A result that is not a CommandMap yields null, which tryRegister treats as nothing
            // to register on.
            return result instanceof CommandMap map ? map : null;
        } catch (NoSuchMethodException ignored) {
            Field field = server.getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            Object result = field.get(server);
            return result instanceof CommandMap map ? map : null;
        }
    }

    // Escribe el comando directamente en knownCommands de SimpleCommandMap.
    @SuppressWarnings("unchecked")
    private static void forceKnownCommand(CommandMap commandMap, String name, Command command) throws ReflectiveOperationException {
        // Other map types get only the normal register call.
        if (!(commandMap instanceof SimpleCommandMap)) {
            return;
        }
        Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
        field.setAccessible(true);
        // Keys are lower-cased before insertion, so mixed-case labels and aliases are stored in
        // lower case.
        Object result = field.get(commandMap);
        if (result instanceof Map) {
            ((Map<String, Command>) result).put(name.toLowerCase(Locale.ROOT), command);
        }
    }
}
