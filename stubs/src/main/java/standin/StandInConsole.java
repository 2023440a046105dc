/*
 * Part of the stand-in server (not the real server): the console as a command sender. It holds every
 * permission and prints what it is sent as "[console] text".
 */
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

/** The server console. */
public final class StandInConsole implements ConsoleCommandSender {

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        StandInServer.get().print("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
