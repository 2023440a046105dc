/*
 * Part of the stand-in server (not the real server): another plugin known by name only, so that
 * lookups by name find it present and enabled.
 */
package standin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A present, enabled plugin with nothing behind it but its name. */
public final class OutsidePlugin implements Plugin {

    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final Logger logger;

    OutsidePlugin(StandInServer server, String name) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, "stand-in", "");
        this.logger = new StandInLogger(name);
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return new File(new File(server.folder(), "plugins"), getName());
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
