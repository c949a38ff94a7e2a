/*
 * Reads the login fields in order: an int revision, then the client revision, username and
 * password, each with a one-byte length. It then loads the player's save with the remote address.
 */
package server.networking.packet.impl;

import server.model.players.Player;
import server.networking.packet.Packet;
import server.networking.packet.PacketHandler;

public class LoginPacket implements PacketHandler {
    @Override
    public void processPacket(Player player, Packet packet) {

        int revision = packet.getInt();

        int clientLength = packet.get();
        String clientRevision = packet.getString(clientLength);

        int userNameLen = packet.get();
        // The username is lowercased, so names differing only in case load the same account.
        String username = packet.getString(userNameLen).toLowerCase();
        int passwordLen = packet.get();
        String password = packet.getString(passwordLen);
        // The name is set before loading.
        player.name = username;
        player.getSaving().loadPlayer(clientRevision, username, password, player.getSession().getRemoteAddress().toString());
        System.out.println("Client revision: " + clientRevision);
        System.out.println("Username: " + username);
    }
}
