/*
 * Stand-in server part (not the real library): entities of the stand-in world. One base class keeps
 * id, location, riders and validity; a small subclass per kind carries the entity interfaces the
 * plugin tests with instanceof (Monster, Animals, Vehicle, Hanging, ArmorStand, TNTPrimed...).
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Animals;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.jetbrains.annotations.Nullable;

/** An entity: numeric id, unique id, type name, location, riders. */
public class StandInEntity implements Entity {

    /** The type names {@link #create} knows. */
    public static final Set<String> TYPES = Set.of(
            "zombie", "skeleton", "spider", "enderman", "creeper", "slime", "ghast",
            "cow", "pig", "sheep", "chicken", "horse", "rabbit", "villager",
            "armor_stand", "item_frame", "painting", "minecart", "boat", "chest_minecart",
            "item", "tnt", "falling_block", "area_effect_cloud", "arrow", "snowball", "ender_pearl", "potion");

    private final int id;
    private final UUID uuid;
    private final String type;
    private volatile @Nullable Location location;
    private volatile boolean removed;
    private volatile @Nullable Entity vehicle;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();

    /** An entity of a type at a location; it takes the server's next entity id. */
    protected StandInEntity(String type, UUID uuid, @Nullable Location at) {
        this.id = StandInServer.get().nextEntityId();
        this.uuid = uuid;
        this.type = type;
        this.location = at == null ? null : at.clone();
    }

    /** An entity of one of {@link #TYPES} at a location (not yet in a world's list). */
    static StandInEntity create(String type, Location at) {
        String t = type.toLowerCase(Locale.ROOT);
        UUID u = UUID.randomUUID();
        return switch (t) {
            case "zombie", "skeleton", "spider", "enderman" -> new MonsterEntity(t, u, at);
            case "creeper" -> new CreeperEntity(t, u, at);
            case "slime", "ghast" -> new EnemyEntity(t, u, at);
            case "cow", "pig", "sheep", "chicken" -> new AnimalEntity(t, u, at);
            case "horse" -> new RideableAnimalEntity(t, u, at);
            case "rabbit" -> new RabbitEntity(t, u, at);
            case "villager" -> new VillagerEntity(t, u, at);
            case "armor_stand" -> new ArmorStandEntity(t, u, at);
            case "item_frame", "painting" -> new HangingEntity(t, u, at);
            case "minecart", "boat" -> new VehicleEntity(t, u, at);
            case "chest_minecart" -> new StorageVehicleEntity(t, u, at);
            case "item" -> new ItemEntity(t, u, at);
            case "tnt" -> new TntEntity(t, u, at);
            case "falling_block" -> new FallingBlockEntity(t, u, at);
            case "area_effect_cloud" -> new CloudEntity(t, u, at);
            case "arrow", "snowball", "ender_pearl" -> new ProjectileEntity(t, u, at);
            case "potion" -> new PotionEntity(t, u, at);
            default -> throw new IllegalArgumentException("Unknown entity type " + type + "; known: " + TYPES);
        };
    }

    /** The type name, such as {@code cow}. */
    public String type() { return type; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public int getEntityId() { return id; }

    /**
     * Throws NullPointerException for an entity made with no location, while a Bukkit entity
     * always has one; getWorld and remove fail the same way.
     */
    @Override
    public Location getLocation() { return location.clone(); }

    /** Whether a location was ever set. */
    protected boolean hasLocation() { return location != null; }

    /** Moves the entity without any event. */
    public void setLocation(Location to) { location = to.clone(); }

    @Override
    public World getWorld() { return getLocation().getWorld(); }

    /**
     * Only remove makes this false here, while Bukkit also answers false for an entity that has
     * died or was never added to a world, so one from create stays valid before it is listed.
     */
    @Override
    public boolean isValid() { return !removed; }

    @Override
    public void remove() {
        removed = true;
        for (Entity p : passengers) removePassenger(p);
        leaveVehicle();
        if (getWorld() instanceof StandInWorld w) w.removeEntity(this);
    }

    @Override
    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        passenger.leaveVehicle();
        passengers.add(passenger);
        if (passenger instanceof StandInEntity e) {
            e.vehicle = this;
            // Passengers are placed on the vehicle once, when mounted, and do not follow it when
            // it moves; no mount event is fired or can refuse the ride.
            e.location = getLocation();
        }
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) return false;
        if (passenger instanceof StandInEntity e && e.vehicle == this) e.vehicle = null;
        return true;
    }

    @Override
    public @Nullable Entity getVehicle() { return vehicle; }

    @Override
    public boolean leaveVehicle() {
        Entity v = vehicle;
        return v != null && v.removePassenger(this);
    }

    @Override
    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    /** Moves the entity at once; an entity that is gone does not move. */
    @Override
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        // Only a removed entity is refused here, while Bukkit also refuses to teleport an entity
        // that carries passengers and dismounts a rider before moving it; here a rider keeps its
        // vehicle link and a vehicle moves alone.
        if (removed) return false;
        location = to.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        // Completes at once with the result of the plain teleport, with no chunk loading or
        // waiting.
        return CompletableFuture.completedFuture(teleport(to));
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        return CompletableFuture.completedFuture(teleport(to, cause));
    }

    @Override
    public String toString() { return type + "#" + id; }

    // --- kinds -----------------------------------------------------------------

    /** A zombie, skeleton, spider or enderman. */
    static class MonsterEntity extends StandInEntity implements Monster {
        MonsterEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** A creeper. */
    static final class CreeperEntity extends MonsterEntity implements Creeper {
        CreeperEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** A hostile creature that is not a monster (slime, ghast). */
    static final class EnemyEntity extends StandInEntity implements Enemy {
        EnemyEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** A farm animal. */
    static class AnimalEntity extends StandInEntity implements Animals {
        AnimalEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** An animal that can be ridden (horse). */
    static final class RideableAnimalEntity extends AnimalEntity implements Vehicle {
        RideableAnimalEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** A rabbit. */
    static final class RabbitEntity extends AnimalEntity implements Rabbit {
        RabbitEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** A villager. */
    static final class VillagerEntity extends StandInEntity implements AbstractVillager {
        VillagerEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** An armour stand. */
    static final class ArmorStandEntity extends StandInEntity implements ArmorStand {
        ArmorStandEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** An item frame or painting. */
    static final class HangingEntity extends StandInEntity implements Hanging {
        HangingEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** A minecart or boat. */
    static final class VehicleEntity extends StandInEntity implements Vehicle {
        VehicleEntity(String t, UUID u, Location at) { super(t, u, at); }
    }

    /** A minecart with a chest. */
    static final class StorageVehicleEntity extends StandInEntity implements Vehicle, InventoryHolder {
        private final Inventory inventory = new StandInInventory(27, this::getLocation);

        StorageVehicleEntity(String t, UUID u, Location at) { super(t, u, at); }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    /** A dropped item; a stone until set. */
    public static final class ItemEntity extends StandInEntity implements Item {
        private volatile ItemStack stack = new ItemStack(Material.STONE);

        ItemEntity(String t, UUID u, Location at) { super(t, u, at); }

        @Override
        public ItemStack getItemStack() { return stack.clone(); }

        @Override
        public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }

    /** Lit TNT, with who lit it. */
    public static final class TntEntity extends StandInEntity implements TNTPrimed {
        private volatile @Nullable Entity source;

        TntEntity(String t, UUID u, Location at) { super(t, u, at); }

        @Override
        public @Nullable Entity getSource() { return source; }

        @Override
        public void setSource(@Nullable Entity source) { this.source = source; }
    }

    /** A falling block of sand, started where it was made. */
    public static final class FallingBlockEntity extends StandInEntity implements FallingBlock {
        private final Location origin;

        FallingBlockEntity(String t, UUID u, Location at) {
            super(t, u, at);
            origin = at.clone();
        }

        @Override
        public Location getOrigin() { return origin.clone(); }

        /**
         * Always gives fresh sand data, whatever the entity was made from, while Bukkit gives the
         * block data the falling block was spawned with.
         */
        @Override
        public BlockData getBlockData() { return StandInBlockData.of(Material.SAND); }
    }

    /** A lingering potion cloud. */
    public static final class CloudEntity extends StandInEntity implements AreaEffectCloud {
        private volatile @Nullable ProjectileSource source;
        private volatile @Nullable PotionType base;
        private final List<PotionEffect> custom = new CopyOnWriteArrayList<>();

        CloudEntity(String t, UUID u, Location at) { super(t, u, at); }

        @Override
        public @Nullable ProjectileSource getSource() { return source; }

        @Override
        public void setSource(@Nullable ProjectileSource source) { this.source = source; }

        @Override
        public @Nullable PotionType getBasePotionType() { return base; }

        @Override
        public void setBasePotionType(@Nullable PotionType type) { this.base = type; }

        @Override
        public List<PotionEffect> getCustomEffects() { return List.copyOf(custom); }

        /** Adds a custom effect. */
        public void addCustomEffect(PotionEffect effect) { custom.add(effect); }
    }

    /** An arrow, snowball or ender pearl, with its shooter. */
    public static class ProjectileEntity extends StandInEntity implements org.bukkit.entity.Projectile {
        private volatile @Nullable ProjectileSource shooter;

        ProjectileEntity(String t, UUID u, Location at) { super(t, u, at); }

        @Override
        public @Nullable ProjectileSource getShooter() { return shooter; }

        @Override
        public void setShooter(@Nullable ProjectileSource shooter) { this.shooter = shooter; }
    }

    /** A thrown splash potion of a potion type. */
    public static final class PotionEntity extends ProjectileEntity implements ThrownPotion {
        private volatile PotionType potion = PotionType.WATER;

        PotionEntity(String t, UUID u, Location at) { super(t, u, at); }

        /** Sets the potion it holds. */
        public void setPotion(PotionType type) { this.potion = type; }

        @Override
        public Collection<PotionEffect> getEffects() { return potion.getPotionEffects(); }
    }
}
