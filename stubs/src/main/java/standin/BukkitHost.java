// The Bukkit side of the hybrid stand-in server: a running Bukkit server whose players are the Minecraft
// players (same UUID), a console sender, permissions set by "perm" lines (where none is set, operators have
// the node and others don't), and items that cross between Bukkit and the Minecraft inventory as a hybrid
// server converts them.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class BukkitHost extends org.bukkit.Server {
    private final MinecraftServer server;
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final CommandSender console = new ConsoleSender();

    public BukkitHost(MinecraftServer server) {
        this.server = server;
        Bukkit.setServer(this);
    }

    /**
     * Builds a new HybridPlayer for every player on each call, where a Bukkit server hands out one
     * lasting Player object per online player; equals and hashCode go by UUID, so these fresh
     * views still compare equal.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return server.m_6846_().m_11314_().stream().map(this::player).toList();
    }

    public HybridPlayer player(ServerPlayer player) {
        return new HybridPlayer(player);
    }

    public void setPermission(UUID id, String node, boolean value) {
        permissions.computeIfAbsent(id, ignored -> new ConcurrentHashMap<>()).put(node, value);
    }

    /** Runs a command line if its label is in Bukkit's command map. */
    public boolean dispatch(ServerPlayer player, String commandLine) {
        return getCommandMap().dispatch(player == null ? console : player(player), commandLine);
    }

    /** Bukkit's completions, or null when the label is not Bukkit's. */
    public List<String> complete(ServerPlayer player, String commandLine) {
        return getCommandMap().tabComplete(player == null ? console : player(player), commandLine);
    }

    public void addPlugin(String name, String version) {
        getPluginManager().addPlugin(new SimplePlugin(new PluginDescriptionFile(name, version)));
    }

    public String pluginNames() {
        return String.join(", ", java.util.Arrays.stream(getPluginManager().getPlugins()).map(Plugin::getName).toList());
    }

    public record SimplePlugin(PluginDescriptionFile getDescription) implements Plugin {
        @Override
        public boolean isEnabled() {
            // Always true here; a Bukkit plugin reports false until it is enabled and after it is
            // disabled.
            return true;
        }
    }

    public static final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            Console.out("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Grants every node here; on Bukkit the console is an operator but still lacks nodes
            // declared with a false default.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    /** The Bukkit view of a Minecraft player. */
    public final class HybridPlayer implements Player {
        private final ServerPlayer player;

        HybridPlayer(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public UUID getUniqueId() {
            return player.m_20148_();
        }

        @Override
        public String getName() {
            return player.m_36316_().getName();
        }

        @Override
        public void sendMessage(String message) {
            player.m_213846_(Component.m_237113_(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only the exact node is looked up here, with no child permissions, and an unset node
            // follows operator status whatever default a plugin declared, where Bukkit uses that
            // declared default.
            Boolean set = permissions.getOrDefault(getUniqueId(), Map.of()).get(permission);
            return set != null ? set : isOp();
        }

        @Override
        public boolean isOp() {
            return player.m_20310_(4);
        }

        @Override
        public PlayerInventory getInventory() {
            // A new view on each call; Bukkit returns the same inventory object for a player.
            return new HybridInventory(player);
        }

        @Override
        public void updateInventory() {
            player.f_36095_.m_38946_();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof HybridPlayer hybrid && hybrid.getUniqueId().equals(getUniqueId());
        }

        @Override
        public int hashCode() {
            return getUniqueId().hashCode();
        }
    }

    /** The Bukkit view of a Minecraft inventory. */
    public static final class HybridInventory implements PlayerInventory {
        private final ServerPlayer player;

        HybridInventory(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> leftOver = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                if (!player.m_150109_().m_36054_(toMinecraft(items[i]))) {
                    // The whole original item is reported here, where Bukkit's addItem reports a
                    // stack cut down to the amount that did not fit.
                    leftOver.put(i, items[i]);
                }
            }
            return leftOver;
        }

        @Override
        public ItemStack[] getContents() {
            return player.m_150109_().f_35974_.stream().map(stack -> stack.m_41619_() ? null : toBukkit(stack)).toArray(ItemStack[]::new);
        }
    }

    /** Material to item id; display name, lore, custom model data and persistent data into the NBT. */
    public static net.minecraft.world.item.ItemStack toMinecraft(ItemStack item) {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.m_135820_(item.getType().key())).orElse(Items.f_41852_));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return stack;
        }
        if (meta.hasDisplayName()) {
            stack.m_41714_(Component.m_237113_(meta.getDisplayName()));
        }
        if (meta.getLore() != null) {
            ListTag lore = new ListTag();
            meta.getLore().forEach(line -> lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line)))));
            stack.m_41698_("display").m_128365_("Lore", lore);
        }
        if (meta.hasCustomModelData()) {
            stack.m_41784_().m_128405_("CustomModelData", meta.getCustomModelData());
        }
        meta.getPersistentDataContainer().values().forEach((key, value) -> stack.m_41698_("PublicBukkitValues").m_128365_(key.toString(),
                value instanceof Byte b ? new NumericTag(b, "b") : value instanceof Integer n ? new NumericTag(n, "") : StringTag.m_129297_(String.valueOf(value))));
        return stack;
    }

    /** The reverse of toMinecraft. */
    public static ItemStack toBukkit(net.minecraft.world.item.ItemStack stack) {
        ItemStack item = new ItemStack(Material.matchMaterial(stack.getItem().toString()));
        ItemMeta meta = item.getItemMeta();
        CompoundTag tag = stack.m_41783_();
        if (meta == null || tag == null) {
            return item;
        }
        if (tag.get("display") instanceof CompoundTag display) {
            if (display.get("Name") instanceof StringTag) {
                meta.setDisplayName(stack.m_41786_().getString());
            }
            if (display.get("Lore") instanceof ListTag lore) {
                List<String> lines = new ArrayList<>();
                lore.forEach(line -> lines.add(Component.Serializer.fromJson(((StringTag) line).value()).getString()));
                meta.setLore(lines);
            }
        }
        if (tag.m_128441_("CustomModelData")) {
            meta.setCustomModelData(tag.m_128451_("CustomModelData"));
        }
        if (tag.get("PublicBukkitValues") instanceof CompoundTag values) {
            for (Map.Entry<String, Tag> entry : values.entries().entrySet()) {
                String[] key = entry.getKey().split(":", 2);
                Object value = entry.getValue() instanceof StringTag string ? string.value() : null;
                if (entry.getValue() instanceof NumericTag number && number.suffix().equals("b")) {
                    value = (byte) number.value();
                } else if (entry.getValue() instanceof NumericTag number) {
                    value = number.value();
                }
                meta.getPersistentDataContainer().values().put(new NamespacedKey(key[0], key[1]), value);
            }
        }
        item.setItemMeta(meta);
        return item;
    }
}
