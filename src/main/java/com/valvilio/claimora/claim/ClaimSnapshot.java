/*
 * Captures a claim and its whole subclaim tree as plain fields that Gson can write and read, with
 * world and owner as UUID strings and home as a number array. of() walks a live Claim and its
 * children recursively, and fromJson() parses the stored text back. build() then turns a parsed
 * snapshot into a new live Claim tree, either keeping the stored subclaim ids or drawing new ones
 * from a supplier.
 */
package com.valvilio.claimora.claim;

import com.google.gson.Gson;
import com.valvilio.claimora.api.TrustLevel;
import com.valvilio.claimora.model.Claim;
import com.valvilio.claimora.model.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * JSON-serialisable capture of a claim and its subclaims. Trust is stored as {@code "uuid:rank"},
 * bans as {@code "uuid:time"}.
 */
public final class ClaimSnapshot {

    private static final Gson GSON = new Gson();

    long id;
    String world;
    int minX;
    int minZ;
    int maxX;
    int maxZ;
    String owner;
    long created;
    /**
     * Gson creates this class through the implicit no-argument constructor, so a document that
     * omits parent or the lists keeps these defaults. An explicit JSON null still replaces them,
     * which is why subclaims() and build() check for null.
     */
    long parent = Claim.NO_PARENT;
    String name;
    int options;
    /**
     * Holds x, y, z, yaw and pitch in that order, or null when the claim has no home; build()
     * restores it only when all five entries are present.
     */
    double[] home;
    List<String> trusted = new ArrayList<>();
    List<String> banned = new ArrayList<>();
    List<ClaimSnapshot> subclaims = new ArrayList<>();

    public static String toJson(Claim c) {
        return GSON.toJson(of(c));
    }

    /**
     * Copies every field, then recurses into each child, so the returned snapshot nests the full
     * subtree at any depth.
     */
    private static ClaimSnapshot of(Claim c) {
        ClaimSnapshot s = new ClaimSnapshot();
        s.id = c.id();
        s.world = c.worldId().toString();
        Rect r = c.rect();
        s.minX = r.minX();
        s.minZ = r.minZ();
        s.maxX = r.maxX();
        s.maxZ = r.maxZ();
        s.owner = c.owner() == null ? null : c.owner().toString();
        s.created = c.createdAt();
        s.parent = c.parentId();
        s.name = c.name();
        s.options = c.options();
        Claim.Home h = c.home();
        if (h != null) {
            s.home = new double[]{h.x(), h.y(), h.z(), h.yaw(), h.pitch()};
        }
        // A claim trusting a player at a level of rank 2 is stored as that player's UUID followed
        // by ":2".
        c.trust().forEach((t, level) -> s.trusted.add(t + ":" + level.rank()));
        c.bans().forEach((b, at) -> s.banned.add(b + ":" + at));
        for (Claim sub : c.children()) {
            s.subclaims.add(of(sub));
        }
        return s;
    }

    public static ClaimSnapshot fromJson(String json) {
        return GSON.fromJson(json, ClaimSnapshot.class);
    }

    public long id() {
        return id;
    }

    public long parent() {
        return parent;
    }

    public UUID worldId() {
        return UUID.fromString(world);
    }

    public Rect rect() {
        return new Rect(minX, minZ, maxX, maxZ);
    }

    public List<ClaimSnapshot> subclaims() {
        // Returns an immutable empty list for a null field, so callers can iterate without
        // checking.
        return subclaims == null ? List.of() : subclaims;
    }

    /** This snapshot's id followed by the ids of its direct subclaims. */
    public List<Long> ids() {
        List<Long> out = new ArrayList<>();
        out.add(id);
        for (ClaimSnapshot s : subclaims()) {
            out.add(s.id);
        }
        return out;
    }

    /**
     * Build a live {@link Claim} (keeping subclaims) with the given parent; subclaim ids are
     * reassigned only when {@code reassign} is true.
     */
    Claim build(long newId, long parentId, String newName, LongSupplier ids, boolean reassign) {
        // The id, parent and name come from the arguments rather than the stored fields, while the
        // creation time and owner are kept; a null owner stays null.
        Claim c = new Claim(newId, worldId(), rect(), owner == null ? null : UUID.fromString(owner), created,
                parentId, newName);
        if (home != null && home.length == 5) {
            c.setHome(new Claim.Home(home[0], home[1], home[2], (float) home[3], (float) home[4]));
        }
        if (trusted != null) {
            for (String t : trusted) {
                // A string with no colon is read as a bare UUID; otherwise the part before the
                // first colon is the UUID and the rest must be an integer, or Integer.parseInt
                // throws NumberFormatException.
                int colon = t.indexOf(':');
                if (colon < 0) {
                    c.addTrusted(UUID.fromString(t)); // entry without a rank: flat trust
                    continue;
                }
                c.setTrust(UUID.fromString(t.substring(0, colon)),
                        TrustLevel.ofRank(Integer.parseInt(t.substring(colon + 1))));
            }
        }
        if (banned != null) {
            for (String b : banned) {
                int colon = b.indexOf(':');
                // Requiring the colon past index 0 drops entries with no colon or an empty UUID
                // part, unlike trust entries where a missing colon still grants flat trust.
                if (colon > 0) {
                    c.addBan(UUID.fromString(b.substring(0, colon)), Long.parseLong(b.substring(colon + 1)));
                }
            }
        }
        c.setOptions(options);
        for (ClaimSnapshot sub : subclaims()) {
            // With reassign set, each subclaim takes its id before its own children do, so ids are
            // drawn depth-first. Every child gets newId as its parent, so parent links follow the
            // rebuilt tree either way.
            long subId = reassign ? ids.getAsLong() : sub.id;
            // Subclaims keep their stored names; only the top-level claim takes newName.
            c.children().add(sub.build(subId, newId, sub.name, ids, reassign));
        }
        return c;
    }

    public String name() {
        return name;
    }
}
