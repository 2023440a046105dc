/*
 * Stand-in server part (not the real library): an online player. What the plugin sends to the player
 * (messages, action bars, titles, sounds, dialogs, particles) is printed through
 * StandInServer.print as "[alice] ...", "[alice actionbar] ...", and so on.
 */
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.jetbrains.annotations.Nullable;

/** An online player of the stand-in server. */
public final class StandInPlayer extends StandInEntity implements Player {

    private final String name;
    private final boolean bedrock;
    private volatile boolean op;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile float fallDistance;
    private volatile double health = 20.0;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private volatile @Nullable Block target;
    private volatile @Nullable Location respawn;
    private volatile @Nullable DialogLike lastDialog;
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    /** A player; a Bedrock player's UUID is given by the server. Starts at the world's spawn. */
    public StandInPlayer(String name, UUID uuid, boolean bedrock) {
        super("player", uuid, null);
        this.name = name;
        this.bedrock = bedrock;
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Prints text under a tag such as "alice" or "alice actionbar", one line per text line. */
    private void print(String tag, String text) {
        for (String line : text.split("\n", -1)) StandInServer.get().print("[" + tag + "] " + line);
    }

    // --- identity --------------------------------------------------------------

    @Override
    public String getName() { return name; }

    /** Whether this is a Bedrock player. */
    public boolean isBedrock() { return bedrock; }

    /** Online while the server lists this very player object under its name. */
    @Override
    public boolean isOnline() { return StandInServer.get().player(name) == this; }

    @Override
    public @Nullable Player getPlayer() { return isOnline() ? this : null; }

    @Override
    public boolean hasPlayedBefore() { return StandInServer.get().playedBefore(getUniqueId()); }

    @Override
    public long getLastSeen() { return System.currentTimeMillis(); }

    @Override
    public boolean isValid() { return isOnline() && super.isValid(); }

    // --- permissions -----------------------------------------------------------

    @Override
    public boolean isOp() { return op; }

    /** Makes the player an operator or not. */
    public void setOp(boolean op) { this.op = op; }

    /** Sets a permission node explicitly. */
    public void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }

    /** Drops an explicit permission node, so its default applies again. */
    public void unsetPermission(String node) { permissions.remove(node.toLowerCase(Locale.ROOT)); }

    /**
     * The explicit value of a node, else the value a node set on the player gives it as a child,
     * else its plugin.yml default ("true", "false", "op", "not op").
     */
    @Override
    public boolean hasPermission(String node) {
        Boolean v = permissions.get(node.toLowerCase(Locale.ROOT));
        if (v == null) v = StandInServer.get().fromParents(permissions, node);
        if (v != null) return v;
        String def = StandInServer.get().permissionDefault(node);
        return switch (def == null ? "false" : def.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "op" -> op;
            case "not op", "notop", "!op" -> !op;
            default -> false;
        };
    }

    /** The nodes set explicitly on the player, with their values. */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> set = new LinkedHashSet<>();
        permissions.forEach((node, value) -> set.add(new PermissionAttachmentInfo(node, value)));
        return set;
    }

    // --- state -----------------------------------------------------------------

    @Override
    public GameMode getGameMode() { return gameMode; }

    /** Creative and spectator allow flight (spectators fly); survival and adventure take it away. */
    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        switch (mode) {
            case CREATIVE -> allowFlight = true;
            case SPECTATOR -> {
                allowFlight = true;
                flying = true;
            }
            default -> {
                allowFlight = false;
                flying = false;
            }
        }
    }

    @Override
    public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }

    @Override
    public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    /** Standing on a solid block, and not flying. */
    @Override
    public boolean isOnGround() {
        if (flying) return false;
        Location l = getLocation();
        return l.getWorld().getType(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).isSolid();
    }

    public float getFallDistance() { return fallDistance; }

    public void setFallDistance(float distance) { fallDistance = distance; }

    public double getHealth() { return health; }

    public void setHealth(double value) { health = value; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    /** Sets the block the player looks at (null: none). */
    public void setTarget(@Nullable Block block) { target = block; }

    /** The looked-at block when it is not air and its centre is within the distance of the eyes. */
    @Override
    public @Nullable Block getTargetBlockExact(int maxDistance) {
        Block b = target;
        if (b == null || b.getType().isAir()) return null;
        Location eye = getLocation().add(0, 1.62, 0);
        if (!b.getWorld().equals(eye.getWorld())) return null;
        Location centre = b.getLocation().add(0.5, 0.5, 0.5);
        return eye.distance(centre) <= maxDistance ? b : null;
    }

    @Override
    public @Nullable Location getRespawnLocation() {
        Location r = respawn;
        return r == null ? null : r.clone();
    }

    /** Sets the bed or anchor spawn (null: none). */
    public void setRespawnLocation(@Nullable Location location) { respawn = location == null ? null : location.clone(); }

    // --- location --------------------------------------------------------------

    /** Where the player is; the world's spawn until set. */
    @Override
    public Location getLocation() {
        if (!hasLocation()) setLocation(StandInServer.get().world().getSpawnLocation());
        return super.getLocation();
    }

    /**
     * Teleports: fires PlayerTeleportEvent; when not cancelled the player gets off any vehicle and
     * moves to the event's destination at once.
     */
    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (!isOnline()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        StandInServer.get().callEvent(event);
        if (event.isCancelled()) return false;
        leaveVehicle();
        setLocation(event.getTo());
        return true;
    }

    // --- output ----------------------------------------------------------------

    @Override
    public void sendMessage(Component message) { print(name, plain(message)); }

    @Override
    public void sendActionBar(Component message) { print(name + " actionbar", plain(message)); }

    @Override
    public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        print(name + " title", plain(title.title()) + (sub.isEmpty() ? "" : " / " + sub));
    }

    @Override
    public void playSound(Sound sound) { print(name + " sound", sound.name().asString()); }

    @Override
    public void playSound(Sound sound, double x, double y, double z) { playSound(sound); }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) { playSound(sound); }

    @Override
    public void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch) {
        print(name + " sound", sound.key().asString());
    }

    @Override
    public void showDialog(DialogLike dialog) {
        lastDialog = dialog;
        for (String line : Dialogs.render(name, dialog)) StandInServer.get().print(line);
    }

    @Override
    public void closeDialog() { lastDialog = null; }

    /** The dialog shown last and not closed, or null. */
    public @Nullable DialogLike lastDialog() { return lastDialog; }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, @Nullable T data) {
        synchronized (particles) {
            particles.merge(particle, Math.max(count, 1), Integer::sum);
        }
    }

    /** Prints the particles this player got during the tick as one line, then forgets them. */
    public void endOfTick() {
        List<String> parts = new ArrayList<>();
        synchronized (particles) {
            particles.forEach((p, n) -> parts.add(n + " " + p.name().toLowerCase(Locale.ROOT)));
            particles.clear();
        }
        if (!parts.isEmpty()) StandInServer.get().print("[" + name + " particles] " + String.join(", ", parts));
    }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
