/*
 * Stand-in for the outside API type org.bukkit.event.vehicle.VehicleEvent, written from the plugin's calls; not the real library.
 */
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** An event about a vehicle (boat, minecart). */
public abstract class VehicleEvent extends Event {

    protected Vehicle vehicle;

    protected VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    /** The vehicle. */
    public final Vehicle getVehicle() {
        return vehicle;
    }
}
