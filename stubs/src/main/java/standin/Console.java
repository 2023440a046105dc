/*
 * Part of the stand-in server (not the real server): the console of the stand-in. It takes one line
 * at a time, as ../shared/standin.md lists them: console commands, players joining and acting
 * ("as alice right 10 64 10"), blocks and entities set by hand, and the world events that the
 * protection listeners take (explosions, fire, flow, pistons, growth, dispensers, hoppers, natural
 * spawns, mobs changing blocks). Each action fires the event a real server fires for it, in the
 * shape the plugin's listeners read; an event the plugin cancelled prints "(cancelled)" and leaves
 * the world as it was.
 * It is the host's part only: no game logic the plugin does not ask for.
 */
package standin;

import io.papermc.paper.event.player.PlayerCustomClickEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.potion.PotionType;
import org.jetbrains.annotations.Nullable;

/** Runs console lines against a stand-in server. */
public final class Console {

    /** The short usage printed for a line it does not know. */
    private static final List<String> USAGE = List.of(
            "Lines: <command> [args] | join <name> [bedrock] | quit <name> | op|deop <name>"
                    + " | perm <name> <node> [true|false|unset] | gamemode <name> <mode>",
            "  as <name> /<command> [args] | goto|look|step|break|take-book <x> <y> <z> | right|left [<x> <y> <z>]"
                    + " | hold <material>|wand|empty | place <x> <y> <z> <material>",
            "  as <name> bucket empty|fill <x> <y> <z> | click <n> [<input>=<value> ...] | attack|use|mount|pose <entity>"
                    + " | pearl <x> <y> <z> | fall <blocks> | die",
            "  as <name> fly on|off | drop | swap | inventory | throw splash|lingering <x> <y> <z> [<potion>]"
                    + " | shoot <entity>|<x> <y> <z>",
            "  block <x> <y> <z> <material> [age] | spawn <type> <x> <y> <z> | spawn-mob <type> <x> <y> <z>"
                    + " | explode <x> <y> <z> [radius] [tnt [<player>]|creeper|block]",
            "  mob <entity> change <x> <y> <z> [material] | mob <entity> door|trample <x> <y> <z>"
                    + " | spread <x1> <y1> <z1> <x2> <y2> <z2>",
            "  ignite <x> <y> <z> [spread|lava|lightning|flint_and_steel] [<player>] | burn <x> <y> <z>"
                    + " | flow <x1> <y1> <z1> <x2> <y2> <z2>",
            "  piston <x> <y> <z> <face> [retract] | grow <x> <y> <z> | dispense <x> <y> <z> [<face>]"
                    + " | hopper <x1> <y1> <z1> <x2> <y2> <z2>",
            "  region <id> <x1> <z1> <x2> <z2> [claimora-claim=allow|deny] | money <name> <amount> | papi <name> <text>"
                    + " | positions on|off | tick [n] | stop");

    /** The most blocks a piston pushes. */
    private static final int PUSH_LIMIT = 12;

    private final StandInServer server;
    private volatile boolean stopped;

    /** A console for this server. */
    public Console(StandInServer server) {
        this.server = server;
    }

    /** True once a {@code stop} line ran (the server is then stopped). */
    public boolean stopped() {
        return stopped;
    }

    /** A mistake in a line: printed as one line, no trace. */
    private static final class LineError extends RuntimeException {
        LineError(String message) {
            super(message, null, false, false);
        }
    }

    /**
     * Runs one line. Mistakes in the line print one message; an exception thrown by the plugin
     * prints its stack trace to stderr and a one-line note, and the server goes on.
     */
    public void run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            execute(text.split("\\s+"), text);
        } catch (LineError e) {
            print(e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
            print("error: " + e);
        }
    }

    private void execute(String[] a, String text) {
        String word = a[0].toLowerCase(Locale.ROOT);
        switch (word) {
            case "join" -> {
                need(a, 2, "join <name> [bedrock]");
                server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("bedrock"));
            }
            case "quit" -> {
                need(a, 2, "quit <name>");
                StandInPlayer p = online(a[1]);
                server.quit(p.getName());
                Packets.reset(p.getUniqueId());
            }
            case "op", "deop" -> {
                need(a, 2, word + " <name>");
                online(a[1]).setOp(word.equals("op"));
            }
            case "perm" -> perm(a);
            case "gamemode" -> {
                need(a, 3, "gamemode <name> <survival|creative|adventure|spectator>");
                online(a[1]).setGameMode(enumValue(GameMode.class, a[2], "game mode"));
            }
            case "as" -> {
                need(a, 3, "as <name> <action> ...");
                as(online(a[1]), Arrays.copyOfRange(a, 2, a.length), text);
            }
            case "block" -> block(a);
            case "spawn" -> {
                need(a, 5, "spawn <type> <x> <y> <z>");
                StandInEntity e = server.world().spawn(entityType(a[1]), at(a, 2));
                print("spawned " + e.type() + " " + e.getEntityId());
            }
            case "spawn-mob" -> spawnMob(a);
            case "explode" -> explode(a);
            case "mob" -> mob(a);
            case "spread" -> {
                need(a, 7, "spread <x1> <y1> <z1> <x2> <y2> <z2>");
                Block to = block(a, 4);
                BlockState fire = StandInBlockState.of(to, Material.FIRE.createBlockData());
                if (!fire(new BlockSpreadEvent(to, block(a, 1), fire))) {
                    fire.update(true);
                }
            }
            case "ignite" -> ignite(a);
            case "burn" -> {
                need(a, 4, "burn <x> <y> <z>");
                Block b = block(a, 1);
                if (!fire(new BlockBurnEvent(b))) {
                    b.setType(Material.AIR);
                }
            }
            case "flow" -> {
                need(a, 7, "flow <x1> <y1> <z1> <x2> <y2> <z2>");
                Block from = block(a, 1);
                Block to = block(a, 4);
                Material fluid = from.getType() == Material.LAVA ? Material.LAVA : Material.WATER;
                if (!fire(new BlockFromToEvent(from, to))) {
                    to.setType(fluid);
                }
            }
            case "piston" -> piston(a);
            case "grow" -> grow(a);
            case "dispense" -> dispense(a);
            case "hopper" -> hopper(a);
            case "region" -> region(a);
            case "money" -> money(a);
            case "papi" -> papi(a, text);
            case "positions" -> Packets.showPositions = a.length < 2 || a[1].equalsIgnoreCase("on");
            case "tick" -> server.tick(a.length > 1 ? count(a[1], "tick count") : 1);
            case "stop" -> {
                if (!stopped) {
                    stopped = true;
                    server.stop();
                }
            }
            default -> {
                if (server.getCommandMap().getKnownCommands().containsKey(word.startsWith("/") ? word.substring(1) : word)) {
                    server.dispatch(server.getConsoleSender(), text);
                } else {
                    USAGE.forEach(this::print);
                }
            }
        }
    }

    // --- players ------------------------------------------------------------------

    private void perm(String[] a) {
        need(a, 3, "perm <name> <node> [true|false|unset]");
        StandInPlayer p = online(a[1]);
        String value = a.length > 3 ? a[3].toLowerCase(Locale.ROOT) : "true";
        switch (value) {
            case "true", "false" -> p.setPermission(a[2], Boolean.parseBoolean(value));
            case "unset" -> p.unsetPermission(a[2]);
            default -> throw new LineError("perm: the value is true, false or unset, not " + a[3]);
        }
    }

    /** An action of a player: {@code a} holds the words after the player's name. */
    private void as(StandInPlayer p, String[] a, String text) {
        if (a[0].startsWith("/")) {
            String command = text.substring(text.indexOf('/'));
            server.dispatch(p, command);
            return;
        }
        String action = a[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "goto" -> {
                need(a, 4, "as <name> goto <x> <y> <z>");
                walk(p, standAt(a, 1));
            }
            case "look" -> {
                need(a, 4, "as <name> look <x> <y> <z>");
                p.setTarget(block(a, 1));
            }
            case "right", "left" -> click(p, action.equals("right"), a);
            case "step" -> {
                need(a, 4, "as <name> step <x> <y> <z>");
                step(p, block(a, 1));
            }
            case "hold" -> {
                need(a, 2, "as <name> hold <material>|wand|empty");
                hold(p, a[1]);
            }
            case "take-book" -> {
                need(a, 4, "as <name> take-book <x> <y> <z>");
                takeBook(p, block(a, 1));
            }
            case "break" -> {
                need(a, 4, "as <name> break <x> <y> <z>");
                Block b = block(a, 1);
                if (!fire(new BlockBreakEvent(b, p))) {
                    b.setType(Material.AIR);
                }
            }
            case "place" -> {
                need(a, 5, "as <name> place <x> <y> <z> <material>");
                place(p, block(a, 1), material(a[4], true));
            }
            case "bucket" -> bucket(p, a);
            case "click" -> press(p, a);
            case "attack" -> {
                need(a, 2, "as <name> attack <entity id|player>");
                attack(p, entity(a[1]));
            }
            case "use" -> {
                need(a, 2, "as <name> use <entity id|player>");
                Entity e = entity(a[1]);
                fire(e instanceof ArmorStand ? new PlayerInteractAtEntityEvent(p, e) : new PlayerInteractEntityEvent(p, e));
            }
            case "pose" -> {
                need(a, 2, "as <name> pose <entity id>");
                if (!(entity(a[1]) instanceof ArmorStand stand)) {
                    throw new LineError(a[1] + " is not an armour stand");
                }
                fire(new PlayerArmorStandManipulateEvent(p, stand));
            }
            case "mount" -> {
                need(a, 2, "as <name> mount <entity id>");
                Entity e = entity(a[1]);
                if (!e.addPassenger(p)) {
                    throw new LineError(p.getName() + " cannot ride " + e);
                }
            }
            case "pearl" -> {
                need(a, 4, "as <name> pearl <x> <y> <z>");
                pearl(p, standAt(a, 1));
            }
            case "fall" -> {
                need(a, 2, "as <name> fall <blocks>");
                fall(p, count(a[1], "fall height"));
            }
            case "die" -> die(p);
            case "fly" -> {
                need(a, 2, "as <name> fly on|off");
                fly(p, a[1].equalsIgnoreCase("on"));
            }
            case "drop" -> drop(p);
            case "swap" -> {
                PlayerInventory inv = p.getInventory();
                ItemStack main = inv.getItemInMainHand();
                ItemStack off = inv.getItemInOffHand();
                if (!fire(new PlayerSwapHandItemsEvent(p, off, main))) {
                    inv.setItemInMainHand(off);
                    inv.setItemInOffHand(main);
                }
            }
            case "inventory" -> inventory(p);
            case "throw" -> throwPotion(p, a);
            case "shoot" -> shoot(p, a);
            default -> USAGE.forEach(this::print);
        }
    }

    /**
     * Walks in a straight line, one block at a time, firing PlayerMoveEvent for each step. A
     * cancelled step stops the walk where the player stands; a handler that moved the player
     * (a teleport) ends it too.
     */
    private void walk(StandInPlayer p, Location target) {
        Location start = p.getLocation();
        target.setYaw(start.getYaw());
        target.setPitch(start.getPitch());
        double dx = target.getX() - start.getX();
        double dy = target.getY() - start.getY();
        double dz = target.getZ() - start.getZ();
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)))));
        for (int i = 1; i <= steps; i++) {
            Location from = p.getLocation();
            Location to = i == steps ? target.clone()
                    : new Location(start.getWorld(), start.getX() + dx * i / steps, start.getY() + dy * i / steps,
                    start.getZ() + dz * i / steps, start.getYaw(), start.getPitch());
            PlayerMoveEvent move = new PlayerMoveEvent(p, from.clone(), to);
            if (fire(move)) {
                return;
            }
            if (!p.getLocation().equals(from)) {
                return;
            }
            p.setLocation(move.getTo());
        }
    }

    /** A main-hand click at a block (its top face) or at the air. */
    private void click(StandInPlayer p, boolean right, String[] a) {
        Block block = null;
        if (a.length >= 4) {
            block = block(a, 1);
            p.setTarget(block);
        } else if (a.length != 1) {
            throw new LineError("as <name> " + a[0] + " [<x> <y> <z>]");
        }
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, hand.getType().isAir() ? null : hand, block,
                BlockFace.UP, EquipmentSlot.HAND);
        server.callEvent(event);
        // A click at the air has no block to use: only the item's denial counts.
        boolean blockDenied = block != null && event.useInteractedBlock() == Event.Result.DENY;
        boolean itemDenied = event.useItemInHand() == Event.Result.DENY;
        if ((blockDenied || block == null) && itemDenied) {
            print("(cancelled)");
        } else if (blockDenied) {
            print("(block use denied)");
        } else if (itemDenied) {
            print("(item use denied)");
        } else if (block != null && !right) {
            // A punch puts out the fire on the clicked face.
            Block face = block.getRelative(event.getBlockFace());
            if (face.getType() == Material.FIRE || face.getType() == Material.SOUL_FIRE) {
                face.setType(Material.AIR);
            }
        }
    }

    /** Stepping on a block: a PHYSICAL interaction without a hand; farmland not spared turns to dirt. */
    private void step(StandInPlayer p, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.PHYSICAL, null, block, BlockFace.SELF, null);
        if (!fire(event) && block.getType() == Material.FARMLAND) {
            block.setType(Material.DIRT);
        }
    }

    /**
     * Selects a hotbar slot: the one holding the wand (an item with a persistent-data key named
     * "wand"), an empty one, or one holding the material (putting one of it into an empty slot,
     * or the held slot, when none holds it). A change of slot fires PlayerItemHeldEvent.
     */
    private void hold(StandInPlayer p, String what) {
        PlayerInventory inv = p.getInventory();
        String w = what.toLowerCase(Locale.ROOT);
        int slot;
        if (w.equals("wand")) {
            slot = find(inv, Console::isWand, 0, 9);
            if (slot < 0) {
                int stored = find(inv, Console::isWand, 9, inv.getSize());
                if (stored < 0) {
                    throw new LineError(p.getName() + " carries no wand");
                }
                slot = inv.getHeldItemSlot();
                ItemStack wand = inv.getItem(stored);
                inv.setItem(stored, inv.getItem(slot));
                inv.setItem(slot, wand);
            }
        } else if (w.equals("empty")) {
            slot = find(inv, s -> s == null || s.getType().isAir(), 0, 9);
            if (slot < 0) {
                throw new LineError(p.getName() + " has no empty hotbar slot");
            }
        } else {
            Material m = material(what, false);
            slot = find(inv, s -> s != null && s.getType() == m && !isWand(s), 0, 9);
            if (slot < 0) {
                slot = find(inv, s -> s == null || s.getType().isAir(), 0, 9);
                if (slot < 0) {
                    slot = inv.getHeldItemSlot();
                }
                inv.setItem(slot, new ItemStack(m));
            }
        }
        int held = inv.getHeldItemSlot();
        if (slot != held && !fire(new PlayerItemHeldEvent(p, held, slot))) {
            inv.setHeldItemSlot(slot);
        }
    }

    private interface ItemTest {
        boolean test(@Nullable ItemStack item);
    }

    private static int find(PlayerInventory inv, ItemTest test, int from, int to) {
        for (int i = from; i < to; i++) {
            if (test.test(inv.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** An item whose persistent data has a key named "wand", in any namespace. */
    private static boolean isWand(@Nullable ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        for (NamespacedKey key : meta.getPersistentDataContainer().getKeys()) {
            if (key.getKey().equals("wand")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places a block: it is set first, as the server does, and put back when the placement is
     * cancelled. A bed (with its head to the north) and a door (with its top) are multi-block
     * placements.
     */
    private void place(StandInPlayer p, Block block, Material m) {
        String name = m.name();
        Block second = name.endsWith("_BED") ? block.getRelative(BlockFace.NORTH)
                : name.endsWith("_DOOR") ? block.getRelative(BlockFace.UP) : null;
        List<Block> parts = second == null ? List.of(block) : List.of(block, second);
        List<BlockState> replaced = new ArrayList<>();
        for (Block b : parts) {
            replaced.add(StandInBlockState.of(b, b.getBlockData()));
        }
        for (Block b : parts) {
            b.setType(m);
        }
        BlockPlaceEvent event = second == null ? new BlockPlaceEvent(block, p)
                : new BlockMultiPlaceEvent(block, replaced, p);
        if (fire(event)) {
            for (BlockState old : replaced) {
                old.update(true);
            }
        }
    }

    /** Empties a held water or lava bucket into a block, or fills an empty bucket from it. */
    private void bucket(StandInPlayer p, String[] a) {
        need(a, 5, "as <name> bucket empty|fill <x> <y> <z>");
        Block block = block(a, 2);
        Block clicked = block.getRelative(BlockFace.DOWN);
        PlayerInventory inv = p.getInventory();
        Material held = inv.getItemInMainHand().getType();
        switch (a[1].toLowerCase(Locale.ROOT)) {
            case "empty" -> {
                if (!fire(new PlayerBucketEmptyEvent(p, block, clicked))) {
                    block.setType(held == Material.LAVA_BUCKET ? Material.LAVA : Material.WATER);
                    if (held == Material.WATER_BUCKET || held == Material.LAVA_BUCKET) {
                        inv.setItemInMainHand(new ItemStack(Material.BUCKET));
                    }
                }
            }
            case "fill" -> {
                Material liquid = block.getType();
                if (!fire(new PlayerBucketFillEvent(p, block, clicked))) {
                    block.setType(Material.AIR);
                    if (held == Material.BUCKET) {
                        inv.setItemInMainHand(new ItemStack(liquid == Material.LAVA
                                ? Material.LAVA_BUCKET : Material.WATER_BUCKET));
                    }
                }
            }
            default -> throw new LineError("as <name> bucket empty|fill <x> <y> <z>");
        }
    }

    /**
     * Presses button n of the dialog shown last: the dialog closes, and the button's custom click
     * (if it has one) is fired with the inputs. Words after an {@code input=value} word without a
     * '=' belong to that value, so {@code name=My Home} gives "My Home".
     */
    private void press(StandInPlayer p, String[] a) {
        need(a, 2, "as <name> click <n> [<input>=<value> ...]");
        DialogLike dialog = p.lastDialog();
        if (dialog == null) {
            throw new LineError(p.getName() + " has no dialog open");
        }
        int button = count(a[1], "button number");
        Map<String, String> inputs = new LinkedHashMap<>();
        String last = null;
        for (int i = 2; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq > 0) {
                last = a[i].substring(0, eq);
                inputs.put(last, a[i].substring(eq + 1));
            } else if (last != null) {
                inputs.put(last, inputs.get(last) + " " + a[i]);
            } else {
                throw new LineError("click: inputs are given as <input>=<value>, not " + a[i]);
            }
        }
        PlayerCustomClickEvent event;
        try {
            event = Dialogs.press(p, dialog, button, inputs);
        } catch (IllegalArgumentException e) {
            throw new LineError("click: " + e.getMessage());
        }
        p.closeDialog();
        if (event == null) {
            print("[" + p.getName() + " dialog] closed");
        } else {
            server.callEvent(event);
        }
    }

    /**
     * Hits an entity: a vehicle takes VehicleDamageEvent then VehicleDestroyEvent (and is gone),
     * an item frame or painting HangingBreakByEntityEvent (and is gone), anything else
     * EntityDamageByEntityEvent.
     */
    private void attack(StandInPlayer p, Entity e) {
        if (e instanceof Vehicle v && !(e instanceof LivingEntity)) {
            if (!fire(new VehicleDamageEvent(v, p)) && !fire(new VehicleDestroyEvent(v, p))) {
                e.remove();
            }
        } else if (e instanceof Hanging h) {
            if (!fire(new HangingBreakByEntityEvent(h, p, HangingBreakEvent.RemoveCause.ENTITY))) {
                e.remove();
            }
        } else {
            fire(new EntityDamageByEntityEvent(p, e, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0));
        }
    }

    /** Throws an ender pearl (one is used up outside creative) and teleports where it lands. */
    private void pearl(StandInPlayer p, Location to) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        if (hand.getType() == Material.ENDER_PEARL && p.getGameMode() != GameMode.CREATIVE) {
            if (hand.getAmount() > 1) {
                hand.setAmount(hand.getAmount() - 1);
                inv.setItemInMainHand(hand);
            } else {
                inv.setItemInMainHand(null);
            }
        }
        if (!p.teleport(to, PlayerTeleportEvent.TeleportCause.ENDER_PEARL)) {
            print("(cancelled)");
        }
    }

    /** A fall: the fall distance, then fall damage of (blocks - 3) half hearts. */
    private void fall(StandInPlayer p, int blocks) {
        p.setFallDistance(blocks);
        double damage = Math.max(0, blocks - 3);
        EntityDamageEvent event = new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, damage);
        if (!fire(event)) {
            p.setHealth(Math.max(0, p.getHealth() - event.getDamage()));
        }
        p.setFallDistance(0);
    }

    /** Death, then the respawn at the bed spawn or the world's spawn. */
    private void die(StandInPlayer p) {
        server.callEvent(new PlayerDeathEvent(p));
        Location bed = p.getRespawnLocation();
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(p, bed != null ? bed : server.world().getSpawnLocation());
        server.callEvent(respawn);
        p.leaveVehicle();
        p.setLocation(respawn.getRespawnLocation());
        p.setHealth(20.0);
    }

    /**
     * Takes off, which needs flight to be allowed, or stops flying and falls to the first solid
     * block below, taking fall damage as after {@code fall}.
     */
    private void fly(StandInPlayer p, boolean on) {
        if (on) {
            if (!p.getAllowFlight()) {
                throw new LineError(p.getName() + " may not fly here");
            }
            p.setFlying(true);
            return;
        }
        p.setFlying(false);
        Location ground = p.getLocation();
        while (ground.getY() > StandInWorld.MIN_HEIGHT + 1 && !ground.clone().add(0, -1, 0).getBlock().getType().isSolid()) {
            ground.add(0, -1, 0);
        }
        double top = p.getLocation().getY();
        walk(p, ground);
        int fell = (int) (top - p.getLocation().getY());
        if (fell > 0) {
            fall(p, fell);
        }
    }

    /** Drops the held stack as an item on the ground; a cancelled drop stays in the hand. */
    private void drop(StandInPlayer p) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        if (hand.getType().isAir()) {
            throw new LineError(p.getName() + " holds nothing");
        }
        inv.setItemInMainHand(null);
        Item item = server.world().dropItem(p.getLocation(), hand);
        if (fire(new PlayerDropItemEvent(p, item))) {
            item.remove();
            inv.setItemInMainHand(hand);
        }
    }

    /** Prints what the player carries: slot, amount, material and name, then the off hand. */
    private void inventory(StandInPlayer p) {
        PlayerInventory inv = p.getInventory();
        List<String> items = new ArrayList<>();
        for (int i = 0; i <= inv.getSize(); i++) {
            ItemStack s = i < inv.getSize() ? inv.getItem(i) : inv.getItemInOffHand();
            if (s != null && !s.getType().isAir()) {
                Component name = s.getItemMeta() == null ? null : s.getItemMeta().displayName();
                items.add((i < inv.getSize() ? i : "off hand") + ": " + s.getAmount() + " "
                        + s.getType().name().toLowerCase(Locale.ROOT)
                        + (name == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(name) + "\""));
            }
        }
        print("[" + p.getName() + " inventory] " + (items.isEmpty() ? "nothing" : String.join(", ", items)));
    }

    /** Takes the book from a lectern into the inventory. */
    private void takeBook(StandInPlayer p, Block block) {
        if (!(block.getState() instanceof Lectern lectern)) {
            throw new LineError("no lectern at " + block.getX() + " " + block.getY() + " " + block.getZ());
        }
        ItemStack book = lectern.getInventory().getItem(0);
        if (book == null) {
            throw new LineError("the lectern holds no book");
        }
        if (!fire(new PlayerTakeLecternBookEvent(p, lectern))) {
            lectern.getInventory().setItem(0, null);
            p.getInventory().addItem(book);
        }
    }

    /**
     * A potion (poison unless named) thrown at a spot: a splash reaches the living entities within
     * 4 blocks, a lingering one leaves a cloud that applies once to those within 3. Prints how many it
     * reached, or "(cancelled)" when it spared them all.
     */
    private void throwPotion(StandInPlayer p, String[] a) {
        need(a, 5, "as <name> throw splash|lingering <x> <y> <z> [<potion>]");
        Location at = at(a, 2);
        PotionType type = a.length > 5 ? enumValue(PotionType.class, a[5], "potion") : PotionType.POISON;
        boolean splash = a[1].equalsIgnoreCase("splash");
        if (!splash && !a[1].equalsIgnoreCase("lingering")) {
            throw new LineError("as <name> throw splash|lingering <x> <y> <z> [<potion>]");
        }
        List<Entity> all = new ArrayList<>(server.world().entities());
        all.addAll(server.players());
        List<LivingEntity> near = new ArrayList<>();
        for (Entity e : all) {
            if (e instanceof LivingEntity living && e.getLocation().distance(at) <= (splash ? 4 : 3)) {
                near.add(living);
            }
        }
        Collection<LivingEntity> reached;
        if (splash) {
            StandInEntity.PotionEntity potion = (StandInEntity.PotionEntity) server.world().create("potion", at);
            potion.setShooter(p);
            potion.setPotion(type);
            PotionSplashEvent event = new PotionSplashEvent(potion, near.stream().collect(Collectors.toMap(e -> e, e -> 1.0)));
            reached = fire(event) ? null : event.getAffectedEntities();
        } else {
            StandInEntity.CloudEntity cloud = (StandInEntity.CloudEntity) server.world().create("area_effect_cloud", at);
            cloud.setSource(p);
            cloud.setBasePotionType(type);
            AreaEffectCloudApplyEvent event = new AreaEffectCloudApplyEvent(cloud, near);
            reached = fire(event) ? null : event.getAffectedEntities();
        }
        if (reached != null && reached.isEmpty() && !near.isEmpty()) {
            print("(cancelled)");
        } else if (reached != null) {
            print("(reached " + reached.size() + " of " + near.size() + " entities)");
        }
    }

    /**
     * An arrow shot by the player at a block (ProjectileHitEvent) or at an entity
     * (ProjectileHitEvent, then EntityDamageByEntityEvent with the arrow as damager).
     */
    private void shoot(StandInPlayer p, String[] a) {
        need(a, 2, "as <name> shoot <entity>|<x> <y> <z>");
        StandInEntity.ProjectileEntity arrow = (StandInEntity.ProjectileEntity) server.world()
                .create("arrow", p.getLocation().add(0, 1.62, 0));
        arrow.setShooter(p);
        if (a.length >= 4) {
            fire(new ProjectileHitEvent(arrow, block(a, 1)));
        } else {
            Entity target = entity(a[1]);
            if (!fire(new ProjectileHitEvent(arrow, null))) {
                fire(new EntityDamageByEntityEvent(arrow, target, EntityDamageEvent.DamageCause.PROJECTILE, 2.0));
            }
        }
    }

    // --- world events ---------------------------------------------------------------

    /** Sets a block, with an age for a crop; a lectern gets a book on it. */
    private void block(String[] a) {
        need(a, 5, "block <x> <y> <z> <material> [age]");
        StandInBlock b = (StandInBlock) block(a, 1);
        BlockData data = material(a[4], true).createBlockData();
        if (a.length > 5) {
            int age = count(a[5], "age");
            if (!(data instanceof Ageable crop) || age > crop.getMaximumAge()) {
                throw new LineError("block: " + a[4] + " has no age " + a[5]);
            }
            crop.setAge(age);
        }
        b.setBlockData(data);
        if (data.getMaterial() == Material.LECTERN) {
            b.inventory().setItem(0, new ItemStack(Material.WRITTEN_BOOK));
        }
    }

    /**
     * A mob acting on a block: {@code change} (an enderman taking it, a falling block landing: it
     * becomes the material, the falling block's own or air by default), {@code door} (breaking a
     * door) or {@code trample} (farmland turns to dirt).
     */
    private void mob(String[] a) {
        String usage = "mob <entity> change|door|trample <x> <y> <z> [material]";
        need(a, 6, usage);
        Entity e = entity(a[1]);
        Block b = block(a, 3);
        switch (a[2].toLowerCase(Locale.ROOT)) {
            case "change" -> {
                Material to = a.length > 6 ? material(a[6], true)
                        : e instanceof FallingBlock falling ? falling.getBlockData().getMaterial() : Material.AIR;
                if (!fire(new EntityChangeBlockEvent(e, b))) {
                    b.setType(to);
                    if (e instanceof FallingBlock) {
                        e.remove();
                    }
                }
            }
            case "door" -> {
                if (!(e instanceof LivingEntity living)) {
                    throw new LineError(a[1] + " is not a creature");
                }
                if (!fire(new EntityBreakDoorEvent(living, b))) {
                    b.setType(Material.AIR);
                }
            }
            case "trample" -> {
                if (!fire(new EntityInteractEvent(e, b)) && b.getType() == Material.FARMLAND) {
                    b.setType(Material.DIRT);
                }
            }
            default -> throw new LineError("usage: " + usage);
        }
    }

    /** A natural spawn: CreatureSpawnEvent NATURAL, the creature stays when not cancelled. */
    private void spawnMob(String[] a) {
        need(a, 5, "spawn-mob <type> <x> <y> <z>");
        StandInEntity e = server.world().create(entityType(a[1]), at(a, 2));
        if (!(e instanceof LivingEntity living)) {
            throw new LineError(a[1] + " is not a creature");
        }
        if (!fire(new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.NATURAL))) {
            server.world().add(e);
            print("spawned " + e.type() + " " + e.getEntityId());
        }
    }

    /**
     * An explosion of lit TNT (default), a creeper or a block: every block within the radius that
     * is not air or bedrock is in the block list, and those left in it after the event become air.
     * Item frames, paintings, armour stands and creatures within the radius are hit too.
     */
    private void explode(String[] a) {
        need(a, 4, "explode <x> <y> <z> [radius] [tnt [<player>]|creeper|block]");
        Location centre = at(a, 1);
        double radius = 3;
        String kind = "tnt";
        Entity lighter = null;
        for (int i = 4; i < a.length; i++) {
            String w = a[i].toLowerCase(Locale.ROOT);
            if (w.equals("tnt") || w.equals("creeper") || w.equals("block")) {
                kind = w;
            } else if (server.player(w) instanceof StandInPlayer named) {
                lighter = named;
            } else {
                radius = number(a[i], "radius");
            }
        }
        List<Block> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        int cx = centre.getBlockX();
        int cy = centre.getBlockY();
        int cz = centre.getBlockZ();
        for (int x = cx - r; x <= cx + r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    double d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz);
                    Material m = server.world().getType(x, y, z);
                    if (d2 <= radius * radius && !m.isAir() && m != Material.BEDROCK) {
                        blocks.add(server.world().getBlockAt(x, y, z));
                    }
                }
            }
        }
        int total = blocks.size();
        Entity source = kind.equals("block") ? null : server.world().spawn(kind, centre);
        if (source instanceof TNTPrimed tnt) {
            tnt.setSource(lighter);
        }
        Cancellable event = source == null ? new BlockExplodeEvent(centre.getBlock(), blocks)
                : new EntityExplodeEvent(source, blocks);
        List<Block> left = source == null ? ((BlockExplodeEvent) event).blockList() : ((EntityExplodeEvent) event).blockList();
        boolean cancelled = fire((Event) event);
        int spared = 0;
        if (!cancelled) {
            for (Block b : left) {
                b.setType(Material.AIR);
            }
            spared = hitEntities(source, centre, radius);
        }
        if (source != null) {
            source.remove();
        }
        if (!cancelled) {
            print("(destroyed " + left.size() + " of " + total + " blocks" + (spared > 0 ? ", " + spared + " entities spared" : "") + ")");
        }
    }

    /** The entities an explosion reaches; returns how many the plugin spared. */
    private int hitEntities(@Nullable Entity source, Location centre, double radius) {
        int spared = 0;
        for (StandInEntity e : server.world().entities()) {
            if (e == source || e.getLocation().distance(centre) > radius) {
                continue;
            }
            if (e instanceof Hanging h) {
                Event event = source == null ? new HangingBreakEvent(h, HangingBreakEvent.RemoveCause.EXPLOSION)
                        : new HangingBreakByEntityEvent(h, source, HangingBreakEvent.RemoveCause.EXPLOSION);
                server.callEvent(event);
                if (((Cancellable) event).isCancelled()) {
                    spared++;
                } else {
                    e.remove();
                }
            } else if (e instanceof LivingEntity || e instanceof Vehicle) {
                EntityDamageEvent.DamageCause cause = source == null ? EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                        : EntityDamageEvent.DamageCause.ENTITY_EXPLOSION;
                EntityDamageEvent event = source == null ? new EntityDamageEvent(e, cause, 10)
                        : new EntityDamageByEntityEvent(source, e, cause, 10);
                server.callEvent(event);
                if (event.isCancelled()) {
                    spared++;
                } else if (e instanceof ArmorStand) {
                    e.remove();
                }
            }
        }
        for (StandInPlayer p : server.players()) {
            if (p.getLocation().distance(centre) <= radius) {
                server.callEvent(source == null
                        ? new EntityDamageEvent(p, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, 10)
                        : new EntityDamageByEntityEvent(source, p, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, 10));
            }
        }
        return spared;
    }

    /**
     * Fire starting at a block (the one that becomes fire): by spreading (default), lava,
     * lightning or flint and steel; a named player is the one who lit it. The igniting block is
     * the one below.
     */
    private void ignite(String[] a) {
        need(a, 4, "ignite <x> <y> <z> [spread|lava|lightning|flint_and_steel] [<player>]");
        Block block = block(a, 1);
        BlockIgniteEvent.IgniteCause cause = BlockIgniteEvent.IgniteCause.SPREAD;
        Player player = null;
        for (int i = 4; i < a.length; i++) {
            StandInPlayer named = server.player(a[i]);
            if (named != null) {
                player = named;
            } else {
                cause = enumValue(BlockIgniteEvent.IgniteCause.class, a[i], "ignite cause");
            }
        }
        Block igniter = cause == BlockIgniteEvent.IgniteCause.LIGHTNING ? null : block.getRelative(BlockFace.DOWN);
        if (!fire(new BlockIgniteEvent(block, cause, player, igniter))) {
            block.setType(Material.FIRE);
        }
    }

    /**
     * A piston at a block pushing toward a face (the row of blocks in front, up to 12, moves one
     * step) or, with {@code retract}, a sticky piston pulling the block two steps in front one step
     * back. The piston block is put there when the block is not one already.
     */
    private void piston(String[] a) {
        need(a, 5, "piston <x> <y> <z> <face> [retract]");
        Block piston = block(a, 1);
        BlockFace face = enumValue(BlockFace.class, a[4], "face");
        boolean retract = a.length > 5 && a[5].equalsIgnoreCase("retract");
        if (piston.getType() != Material.PISTON && piston.getType() != Material.STICKY_PISTON) {
            BlockData data = (retract ? Material.STICKY_PISTON : Material.PISTON).createBlockData();
            ((Directional) data).setFacing(face);
            piston.setBlockData(data);
        }
        if (retract) {
            Block pulled = piston.getRelative(face).getRelative(face);
            List<Block> blocks = new ArrayList<>();
            if (!pulled.getType().isAir()) {
                blocks.add(pulled);
            }
            if (!fire(new BlockPistonRetractEvent(piston, blocks, face)) && !blocks.isEmpty()) {
                piston.getRelative(face).setBlockData(pulled.getBlockData());
                pulled.setType(Material.AIR);
            }
            return;
        }
        List<Block> blocks = new ArrayList<>();
        Block next = piston.getRelative(face);
        while (!next.getType().isAir() && blocks.size() < PUSH_LIMIT) {
            blocks.add(next);
            next = next.getRelative(face);
        }
        if (!next.getType().isAir()) {
            throw new LineError("piston: more than " + PUSH_LIMIT + " blocks in a row; it does not move");
        }
        if (!fire(new BlockPistonExtendEvent(piston, blocks, face))) {
            for (int i = blocks.size() - 1; i >= 0; i--) {
                blocks.get(i).getRelative(face).setBlockData(blocks.get(i).getBlockData());
            }
            if (!blocks.isEmpty()) {
                blocks.get(0).setType(Material.AIR);
            }
        }
    }

    /**
     * A sapling grows into a small oak: a trunk of five logs and leaves two blocks around the top.
     * The parts left in the event's list are set.
     */
    private void grow(String[] a) {
        need(a, 4, "grow <x> <y> <z>");
        Block base = block(a, 1);
        List<BlockState> states = new ArrayList<>();
        for (int dy = 3; dy <= 5; dy++) {
            int r = dy == 5 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if ((dx != 0 || dz != 0 || dy == 5)) {
                        states.add(StandInBlockState.of(base.getRelative(dx, dy, dz), Material.OAK_LEAVES.createBlockData()));
                    }
                }
            }
        }
        for (int dy = 0; dy < 5; dy++) {
            states.add(StandInBlockState.of(base.getRelative(0, dy, 0), Material.OAK_LOG.createBlockData()));
        }
        int total = states.size();
        StructureGrowEvent event = new StructureGrowEvent(base.getLocation(), states);
        if (!fire(event)) {
            for (BlockState s : event.getBlocks()) {
                s.update(true);
            }
            print("(grew " + event.getBlocks().size() + " of " + total + " blocks)");
        }
    }

    /** A dispenser fires; one is put there (facing the face, north by default) when needed. */
    private void dispense(String[] a) {
        need(a, 4, "dispense <x> <y> <z> [<face>]");
        Block block = block(a, 1);
        if (a.length > 4 || !(block.getBlockData() instanceof Directional)) {
            BlockData data = Material.DISPENSER.createBlockData();
            ((Directional) data).setFacing(a.length > 4 ? enumValue(BlockFace.class, a[4], "face") : BlockFace.NORTH);
            block.setBlockData(data);
        }
        fire(new BlockDispenseEvent(block));
    }

    /**
     * Items move from the container at the first position to the one at the second (a chest and a
     * hopper are put there when they are no containers); one item moves when not cancelled.
     */
    private void hopper(String[] a) {
        need(a, 7, "hopper <x1> <y1> <z1> <x2> <y2> <z2>");
        StandInBlock from = (StandInBlock) block(a, 1);
        StandInBlock to = (StandInBlock) block(a, 4);
        if (!from.getType().hasKind('c')) {
            from.setType(Material.CHEST);
        }
        if (!to.getType().hasKind('c')) {
            to.setType(Material.HOPPER);
        }
        StandInInventory source = from.inventory();
        StandInInventory destination = to.inventory();
        if (!fire(new InventoryMoveItemEvent(source, destination))) {
            for (int i = 0; i < source.getSize(); i++) {
                ItemStack s = source.getItem(i);
                if (s != null) {
                    ItemStack one = s.clone();
                    one.setAmount(1);
                    if (destination.addItem(one).isEmpty()) {
                        s.setAmount(s.getAmount() - 1);
                        source.setItem(i, s.getAmount() > 0 ? s : null);
                    }
                    break;
                }
            }
        }
    }

    // --- other plugins ----------------------------------------------------------------

    private void region(String[] a) {
        need(a, 6, "region <id> <x1> <z1> <x2> <z2> [claimora-claim=allow|deny]");
        present("WorldGuard");
        String flag = null;
        String value = null;
        if (a.length > 6) {
            int eq = a[6].indexOf('=');
            if (eq <= 0) {
                throw new LineError("region: the flag is given as <flag>=allow|deny");
            }
            flag = a[6].substring(0, eq);
            value = a[6].substring(eq + 1);
        }
        try {
            Regions.define(server.world().getName(), a[1], integer(a[2]), integer(a[3]), integer(a[4]),
                    integer(a[5]), flag, value);
        } catch (IllegalArgumentException e) {
            throw new LineError("region: " + e.getMessage());
        }
        print("region " + a[1] + " defined");
    }

    private void money(String[] a) {
        need(a, 3, "money <name> <amount>");
        present("Vault");
        RegisteredServiceProvider<Economy> reg = server.getServicesManager().getRegistration(Economy.class);
        if (reg == null || !(reg.getProvider() instanceof StandInEconomy economy)) {
            throw new LineError("money: no stand-in economy is registered");
        }
        economy.setBalance(known(a[1]).getUniqueId(), number(a[2], "amount"));
        print(a[1] + " has " + economy.format(economy.getBalance(known(a[1]))));
    }

    private void papi(String[] a, String text) {
        need(a, 3, "papi <name> <text>");
        present("PlaceholderAPI");
        String rest = text.substring(text.indexOf(a[1], text.indexOf(a[0]) + a[0].length()) + a[1].length()).strip();
        print(Placeholders.resolve(known(a[1]), rest));
    }

    private void present(String plugin) {
        Plugin p = server.getPluginManager().getPlugin(plugin);
        if (p == null) {
            throw new LineError(plugin + " is not present (start with --with " + plugin + ")");
        }
    }

    // --- helpers ----------------------------------------------------------------------

    /** Fires an event; true (and "(cancelled)" printed) when it ends cancelled. */
    private boolean fire(Event event) {
        server.callEvent(event);
        if (event instanceof Cancellable c && c.isCancelled()) {
            print("(cancelled)");
            return true;
        }
        return false;
    }

    private void print(String line) {
        server.print(line);
    }

    private static void need(String[] a, int words, String usage) {
        if (a.length < words) {
            throw new LineError("usage: " + usage);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = server.player(name);
        if (p == null) {
            throw new LineError(name + " is not online");
        }
        return p;
    }

    /** An online player, or one the server has seen before. */
    private OfflinePlayer known(String name) {
        StandInPlayer p = server.player(name);
        if (p != null) {
            return p;
        }
        StandInServer.User u = server.user(name);
        if (u == null) {
            throw new LineError(name + " has never joined");
        }
        return server.getOfflinePlayer(u.id());
    }

    /** An entity by its numeric id, or an online player by name. */
    private Entity entity(String word) {
        StandInPlayer p = server.player(word);
        if (p != null) {
            return p;
        }
        StandInEntity e;
        try {
            e = server.world().entity(Integer.parseInt(word.startsWith("#") ? word.substring(1) : word));
        } catch (NumberFormatException ex) {
            throw new LineError("no entity or online player " + word);
        }
        if (e == null || !e.isValid()) {
            throw new LineError("no entity " + word);
        }
        return e;
    }

    private static String entityType(String word) {
        String t = word.toLowerCase(Locale.ROOT);
        if (!StandInEntity.TYPES.contains(t)) {
            throw new LineError("unknown entity type " + word + "; known: " + String.join(", ", StandInEntity.TYPES.stream().sorted().toList()));
        }
        return t;
    }

    private static Material material(String word, boolean block) {
        Material m = Material.matchMaterial(word);
        if (m == null) {
            throw new LineError("unknown material " + word);
        }
        if (block && !m.isBlock()) {
            throw new LineError(m.name().toLowerCase(Locale.ROOT) + " is not a block");
        }
        return m;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String word, String what) {
        try {
            return Enum.valueOf(type, word.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new LineError("unknown " + what + " " + word + "; one of "
                    + Arrays.stream(type.getEnumConstants()).map(c -> c.name().toLowerCase(Locale.ROOT)).toList());
        }
    }

    private Block block(String[] a, int i) {
        return server.world().getBlockAt(integer(a[i]), integer(a[i + 1]), integer(a[i + 2]));
    }

    /** The corner of the block at three integer words (or the exact point for decimals). */
    private Location at(String[] a, int i) {
        return new Location(server.world(), number(a[i], "x"), number(a[i + 1], "y"), number(a[i + 2], "z"));
    }

    /** Where a player stands for three words: the middle of the block for whole numbers. */
    private Location standAt(String[] a, int i) {
        double x = number(a[i], "x");
        double y = number(a[i + 1], "y");
        double z = number(a[i + 2], "z");
        return new Location(server.world(), a[i].contains(".") ? x : x + 0.5, y, a[i + 2].contains(".") ? z : z + 0.5);
    }

    private static int integer(String word) {
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new LineError("not a whole number: " + word);
        }
    }

    private static int count(String word, String what) {
        int n = integer(word);
        if (n < 0) {
            throw new LineError(what + " must not be negative: " + word);
        }
        return n;
    }

    private static double number(String word, String what) {
        try {
            double d = Double.parseDouble(word);
            if (!Double.isFinite(d)) {
                throw new NumberFormatException();
            }
            return d;
        } catch (NumberFormatException e) {
            throw new LineError("not a number for " + what + ": " + word);
        }
    }
}
