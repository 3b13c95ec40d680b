// Stand-in for Fabric API's client command builders, the 26.x name: the same literal and argument.
package net.fabricmc.fabric.api.client.command.v2;

public final class ClientCommands extends ClientCommandManager {

    private ClientCommands() {
    }
}
