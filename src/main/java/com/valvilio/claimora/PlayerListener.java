/*
 * Join and quit work for every service that keeps per-player state. Before a login completes, the
 * claim-block balance is warmed off the main thread. On join the balance is adopted, the Bedrock
 * check runs, a player new to the server gets the wand when the setting is on, and then the join
 * hooks run (the update notice). On quit the balance is saved and evicted, the wand session,
 * borders, protection notices, Bedrock flag, naming prompt and teleport warm-up are dropped, and
 * then the quit hooks run, which other services add for their own state.
 */
package com.valvilio.claimora;

import com.valvilio.claimora.claim.ClaimBlockService;
import com.valvilio.claimora.claim.ClaimNaming;
import com.valvilio.claimora.config.Messages;
import com.valvilio.claimora.config.Settings;
import com.valvilio.claimora.protect.ProtectionService;
import com.valvilio.claimora.teleport.TeleportService;
import com.valvilio.claimora.visual.BedrockDetector;
import com.valvilio.claimora.visual.VisualService;
import com.valvilio.claimora.wand.WandItem;
import com.valvilio.claimora.wand.WandService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Starts and ends each player's session across the services.
 *
 * <p>Services built after this listener attach their own join and quit work through
 * {@link #addJoinHook} and {@link #addQuitHook}, so one quit event clears every per-player map.
 */
public final class PlayerListener implements Listener {

    private final ClaimBlockService blocks;
    private final WandItem wand;
    private final WandService wandService;
    private final VisualService visuals;
    private final ProtectionService protection;
    private final BedrockDetector bedrock;
    /** Read at each join, so a reload that turns the first-join wand off applies at once. */
    private final Supplier<Settings> settings;

    /** Null until setNaming; a quit skips it while unset. */
    private ClaimNaming naming;
    /** Null until setTeleport; a quit skips it while unset. */
    private TeleportService teleport;

    /** Run in the order added, after the listener's own work. */
    private final List<Consumer<Player>> joinHooks = new CopyOnWriteArrayList<>();
    private final List<Consumer<UUID>> quitHooks = new CopyOnWriteArrayList<>();

    /** The messages are not needed here; the wand item speaks for itself. */
    public PlayerListener(ClaimBlockService blocks, WandItem wand, WandService wandService, VisualService visuals,
                          ProtectionService protection, BedrockDetector bedrock, Messages messages,
                          Supplier<Settings> settings) {
        this.blocks = blocks;
        this.wand = wand;
        this.wandService = wandService;
        this.visuals = visuals;
        this.protection = protection;
        this.bedrock = bedrock;
        this.settings = settings;
    }

    /** Wired after construction. */
    public void setNaming(ClaimNaming naming) {
        this.naming = naming;
    }

    /** Wired after construction. */
    public void setTeleport(TeleportService teleport) {
        this.teleport = teleport;
    }

    /** Adds work to run for every quitting player, after the listener's own clean-up. */
    public void addQuitHook(Consumer<UUID> hook) {
        quitHooks.add(hook);
    }

    /** Adds work to run for every joining player, after the listener's own join work. */
    public void addJoinHook(Consumer<Player> hook) {
        joinHooks.add(hook);
    }

    /**
     * Warms the balance on the login thread, so the join on the main thread usually finds it
     * ready. A login refused later leaves a row that the block service's sweep drops.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        blocks.preload(event.getUniqueId());
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        blocks.onJoin(player);
        bedrock.onJoin(player);
        // hasPlayedBefore is false only on a player's very first join, so the wand comes once.
        if (!player.hasPlayedBefore() && settings.get().giveWandOnFirstJoin()) {
            wand.giveWithFeedback(player);
        }
        for (Consumer<Player> hook : joinHooks) hook.accept(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        blocks.onQuit(player);
        wandService.forget(id);
        visuals.forget(id);
        protection.forget(id);
        bedrock.forget(id);
        if (naming != null) naming.forget(id);
        if (teleport != null) teleport.forget(id);
        for (Consumer<UUID> hook : quitHooks) hook.accept(id);
    }
}
