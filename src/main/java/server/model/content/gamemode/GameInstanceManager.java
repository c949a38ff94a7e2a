/*
 * Owns a table of up to 200 live game instances, in which an instance's id is its slot index, and
 * moves players into and out of them. Joining creates an instance of the requested mode and
 * registers each player. It then resets their per-game state, loadout, position and voice channel
 * and removes them from their game room. Leaving clears the player's instance id and destroys the
 * instance when its last player goes, unless the instance is static. The static update and
 * destruct methods pass through to every live instance.
 */
package server.model.content.gamemode;

import server.model.content.GameRoomManager;
import server.model.content.gamemode.impl.DawnUndeadGame;
import server.model.content.gamemode.impl.FarmyardInvasionGame;
import server.model.content.gamemode.impl.OpenWorld;
import server.model.content.gamemode.impl.SiegeWorldsGame;
import server.model.items.GroundItemManager;
import server.model.players.Player;
import server.model.players.PlayerAssistant;
import server.model.players.PlayerManager;
import server.util.Misc;

public class GameInstanceManager {

	// Game Modes
	public static final int GAME_MODE_FARMYARD_INVASION = 0;
	public static final int GAME_MODE_SIEGEWORLDS = 1;
	public static final int GAME_MODE_OPENWORLD = 2;
	public static final int GAME_MODE_DAWN_UNDEAD = 3;

	public static final int MAX_INSTANCE_COUNT = 200;

	public static GameInstance[] gameInstances = new GameInstance[MAX_INSTANCE_COUNT];

	/**
	 * Game Room Initialization
	 **/

	public static void joinSoloGame(Player p, int gameMode) {
		// Solo games use maxPlayers 1, so no voice channel is set up; nothing happens when all 200
		// slots are taken.
		GameInstance newInstance = createInstance(gameMode, 1);
		if (newInstance != null) {
			System.out.println("new instance created " + newInstance.instanceId);
			p.gameInstanceId = newInstance.instanceId;
			p.appearenceUpdateRequired = true;
			GroundItemManager.getInstance().sendGroundItems(p);
			newInstance.addPlayer(p.uuid);
			// inform players of appearence update
			PlayerManager.getInstance().updatePlayerAppearences(p);
			// refresh other players that this player has left the lobby
			PlayerManager.getInstance().sendRemoveEntityInstanced(-1, p.uuid);
			// Initialize player
			InitPlayer(p, 1);
		}
	}

	/**
	 * Always builds a SiegeWorlds instance sized to the id array; ids that resolve to no player
	 * are skipped but still count toward maxPlayers.
	 */
	public static void InitializeInstance(int[] players) {
		GameInstance newInstance = createInstance(GAME_MODE_SIEGEWORLDS, players.length);
		if (newInstance != null) {
			System.out.println("new instance created " + newInstance.instanceId);
			for (int i = 0; i < players.length; i++) {
				Player p = PlayerManager.getInstance().getPlayerWithId(players[i]);
				if (p == null) {
					continue;
				}
				p.gameInstanceId = newInstance.instanceId;
				p.appearenceUpdateRequired = true;
				GroundItemManager.getInstance().sendGroundItems(p);
				newInstance.addPlayer(p.uuid);
				// inform players of appearence update
				PlayerManager.getInstance().updatePlayerAppearences(p);
				// refresh other players that this player has left the lobby
				PlayerManager.getInstance().sendRemoveEntityInstanced(-1, p.uuid);
				// update the instance finder interface
				p.getPP().sendInterface("InstanceFinderCanvas", 0);
				// Initialize player
				InitPlayer(p, players.length);
				p.getPP().sendPlayerUpdate(-1, p.x, p.y, p.z, p.rotationY, p.lookAngle, p.hitPoints, p.name, 0.0f,
						0.0f, 0.0f, p.flags, "", p.voiceChatID);
			}
		}
	}

	private static void InitPlayer(Player p, int maxPlayers) {
		p.getPGD().resetPerGameStats(); // for recording highscores
		PlayerAssistant playerAssistant = p.getPA();
		// grant appropriate grenades based upon player character
		playerAssistant.AddGrenadesBasedOnCharacter(2, 23);
		playerAssistant.AddGrenadesBasedOnCharacter(1, 1);
		// add ammo
		playerAssistant.ammoStored = 0;
		// ammoStored is rebuilt from zero as the two AddReserveAmmo results plus a flat 100.
		playerAssistant.ammoStored += playerAssistant.AddReserveAmmo(100, 25);
		playerAssistant.ammoStored += playerAssistant.AddReserveAmmo(50, 7);
		playerAssistant.ammoStored += 100;
		playerAssistant.refreshAmmoInterface();
		// Reset session based attributes
		p.score = 0;
		p.overallScore = 0;
		p.damage = 0;
		p.hitPoints = (int) p.getPA().maxHP;
		// teleport player to a random spot in the spawn area
		p.x = 488 + Misc.random(20);
		// y is sent as -5000, after x and z have been placed at random within about 20 units of
		// 488 and 744.
		p.y = -5000f;
		p.z = 744 + Misc.random(20);

		// reset divi collection map
		p.fractionalDiviDroppedThisInstance = 0;
		p.fractionalDiviCollectedThisInstance = 0;
		p.fractionalCoreCollectedThisInstance = 0;
		p.fractionalCoreDroppedThisInstance = 0;

		// update configuration
		p.getPP().sendPlayerUpdate(-1, p.x, p.y, p.z, p.rotationY, p.lookAngle, p.hitPoints, p.name, 0.0f, 0.0f, 0.0f,
				p.flags, "", p.voiceChatID);
		p.getPP().sendSound("teleport");

		// give player starting weapon
		int playerWeapon = p.getEquipment().getPlayerWeapon();
		// The starting weapon, item 15, is given only when nothing is equipped, every inventory
		// slot is free and the bank vault is empty, so returning players keep their gear.
		if (playerWeapon == -1 && p.getInventory().hasSpace(p.getInventory().inventoryItems.length)
				&& p.getBankVault().isEmpty()) {
			// Player has nothing on their person or in their inventory AND player
			// has not generated an inventory yet!
			p.getEquipment().wearItem(15, 1, 0);
		}

		// if we are in a multiplayer voice chat
		if (maxPlayers > 1) {
			// Each multiplayer instance gets its own channel; for example, instance 7 uses room_7.
			String chatRoomName = "room_" + p.gameInstanceId;
			p.getPP().sendVoiceChannel(1, chatRoomName);
		}

		// finally publically display that we have left the game room
		GameRoomManager.getInstance().leaveGameRoom(p.uuid);
		PlayerManager.getInstance().broadcastRoomUpdate();
		p.viewingGameRooms = false;
		p.getPP().sendJoinedGameInstance(1);
	}

	/**
	 * Joining and Leaving player
	 **/

	public static void leaveInstance(Player p) {
		// The instance id is read before gameInstanceId is reset to -1, so the emptied instance
		// can still be found and destroyed.
		int instanceId = p.gameInstanceId;
		if (p.gameInstanceId == -1) {
			return;
		}
		if (gameInstances[instanceId] == null) {
			return;
		}
		// Remove Voice Chat Connection
		p.getPP().sendVoiceChannel(0, "");
		// remove player from the instance list
		gameInstances[instanceId].removePlayer(p.uuid);
		p.gameInstanceId = -1;
		p.appearenceUpdateRequired = true;
		GroundItemManager.getInstance().sendGroundItems(p);
		PlayerManager.getInstance().updatePlayerAppearences(p);
		// send Joined Instance
		p.getPP().sendJoinedGameInstance(0);
		System.out.println("Player: " + p.name + " Has left their instance!");
		// Static instances outlive their players and stay in the table for later joins.
		if (gameInstances[instanceId].getPlayerCount() == 0) {
			if (gameInstances[instanceId].isStatic) {
				System.out.println("Instance: " + gameInstances[instanceId] + " is a static instance, not destroying.");
			} else {
				System.out.println(
						"There are no players left in: " + gameInstances[instanceId] + " Destroying Instance.");
				GameInstanceManager.destroyInstance(instanceId);
			}
		}
	}
	
	/**
	 * Takes the first null slot, so ids are reused after destroyInstance, and returns null when
	 * all 200 slots are in use. init runs here so that player slots hold -1 before anyone is
	 * added.
	 */
	public static GameInstance createInstance(int gameMode, int maxPlayers) {
		for (int i = 0; i < gameInstances.length; i++) {
			if (gameInstances[i] == null) {
				switch (gameMode) {
					case GAME_MODE_FARMYARD_INVASION:
						gameInstances[i] = new FarmyardInvasionGame(i, maxPlayers, gameMode);
						break;
					case GAME_MODE_SIEGEWORLDS:
						// Every listed size, and any other size, yields requiresPayment false.
						boolean requiresPayment = false;
						if (maxPlayers == 1) {
							requiresPayment = false;
						} else if (maxPlayers == 2) {
							requiresPayment = false;
						} else if (maxPlayers == 4) {
							requiresPayment = false;
						}
						gameInstances[i] = new SiegeWorldsGame(i, maxPlayers, gameMode, requiresPayment);
						break;
					case GAME_MODE_OPENWORLD:
						gameInstances[i] = new OpenWorld(i, maxPlayers, gameMode, false);
						break;
					case GAME_MODE_DAWN_UNDEAD:
						gameInstances[i] = new DawnUndeadGame(i, maxPlayers, gameMode, false);
						break;
				}
				gameInstances[i].init();
				return gameInstances[i];
			}
		}
		return null;
	}

	/**
	 * Calls destruct before clearing the slot, so the instance's events, NPCs and ground items are
	 * removed before its id can be reused.
	 */
	public static void destroyInstance(int id) {
		if (id == -1) {
			return;
		}
		if (gameInstances[id] == null) {
			return;
		}
		gameInstances[id].destruct();
		gameInstances[id] = null;
	}

	/**
	 * -1 means the player is not in an instance and gives null; any other id indexes the table
	 * directly.
	 */
	public static GameInstance getInstance(int id) {
		if (id == -1) {
			return null;
		}
		return gameInstances[id];
	}

	public static void init() {
	}

	/**
	 * Each non-null instance is ticked in slot order.
	 */
	public static void update() {
		// update instances
		for (GameInstance gi : gameInstances) {
			if (gi == null) {
				continue;
			}
			gi.update();
		}
	}

	public static void destruct() {
		// destruct instances
		for (GameInstance gi : gameInstances) {
			if (gi == null) {
				continue;
			}
			gi.destruct();
		}
	}

}
