package server.model.content;

import java.util.ArrayList;
import java.util.List;

import server.model.GameRoom;
import server.model.content.gamemode.GameInstanceManager;
import server.model.players.PlayerManager;

/**
 * The open duo and squad rooms, each known by its owner's name. A room that fills up starts its
 * game and closes.
 */
public class GameRoomManager {

	private static GameRoomManager instance = new GameRoomManager();

	public static GameRoomManager getInstance() {
		return instance;
	}

	private final List<GameRoom> rooms = new ArrayList<>();

	public List<GameRoom> getRooms() {
		return rooms;
	}

	public void createNewGameRoom(int gameType, int ownerId) {
		leaveGameRoom(ownerId);
		rooms.add(new GameRoom(gameType, ownerId));
		PlayerManager.getInstance().broadcastRoomUpdate();
	}

	public void joinGameRoom(int playerId, String ownerName) {
		GameRoom room = null;
		for (GameRoom r : rooms) {
			if (r.getOwnerName().equalsIgnoreCase(ownerName)) {
				room = r;
			}
		}
		if (room == null || room.containsPlayer(playerId)) {
			return;
		}
		leaveGameRoom(playerId);
		room.addPlayer(playerId);
		if (room.isFull()) {
			rooms.remove(room);
			GameInstanceManager.InitializeInstance(room.getPlayers());
		}
		PlayerManager.getInstance().broadcastRoomUpdate();
	}

	/**
	 * The room closes when its owner leaves.
	 */
	public void leaveGameRoom(int playerId) {
		for (GameRoom room : new ArrayList<>(rooms)) {
			if (room.getOwner() == playerId) {
				rooms.remove(room);
			} else {
				room.removePlayer(playerId);
			}
		}
	}
}
