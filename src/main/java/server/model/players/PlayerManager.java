/*
 * Holds every connected player in a fixed array of 1200 slots, where a player's uuid is its slot
 * index, and drives them once per update call. Packets enter through addPacket; update, holding
 * the same lock, counts players, routes each queued packet to the player with the matching
 * session, updates or frees players, and drops processed packets. It then sends each player its
 * own state, the state and appearance of others in the same game instance, pending inventory, bank
 * and render changes, and ground items. The broadcast methods pick recipients by gameInstanceId.
 */
package server.model.players;

import java.util.ArrayList;

import server.model.GameObject;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;
import server.model.content.trading.ListingManager;
import server.model.items.GroundItemManager;
import server.model.world.RenderSettings;
import server.networking.packet.Packet;
import server.util.MathUtil;

public class PlayerManager implements GameObject {

	public static PlayerManager getInstance() {
		return instance;
	}
	
	/**
	 * Created when the class loads; the constructor also assigns itself here, so a later new
	 * PlayerManager() replaces what getInstance returns.
	 */
	private static PlayerManager instance = new PlayerManager();

	private static final int MAX_PLAYERS = 1200; 
	
	
	/**
	 * A null slot is free; addPlayer sets each player's uuid to its index, so getPlayerWithId is a
	 * direct lookup.
	 */
	public Player[] players;
	/**
	 * Guarded by synchronized(this) in addPacket and update.
	 */
	public ArrayList<Packet> packetQueue;
	/**
	 * Both counts are recomputed at the start of each update, before that tick's packets and
	 * disconnects, so the getters report that snapshot.
	 */
	private int  playerCount;
	private int  playersInsideLobby;
	
	public PlayerManager() {
		instance = this;
		players = new Player[MAX_PLAYERS];
		packetQueue = new ArrayList<Packet>();
	}
	
	@Override
	public void init() {
		// nothing to initialize
	}

	@Override
	public void update() {
		
		// The same lock addPacket takes, so no packet is added while the queue is walked or
		// pruned.
		synchronized (this) {
			playerCount          = 0;
			playersInsideLobby   = 0;
			
			// count the connected players and those inside the lobby
			for(int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					
					if (players[i].gameInstanceId == -1) {
						playersInsideLobby++;
					}
					playerCount++;
				}
			}
			
			// process queued packets
			for(Packet p : packetQueue) {

				// create a player if we need to.
				if (p.getPacketType() == 5 ) { 
					// Type 5 is handled as a login; the new Player is not placed in players here.
					Player player = new Player(p.getSession());
					// login packets are processed with the newly created player.
					p.process(player);
				} else {
					// Every slot whose session id matches gets the packet; a packet left
					// unprocessed stays queued for the next tick, since only processed ones are
					// pruned below.
					for(Player player : players) {
						if(player != null && player.getSession().getId() == p.getSession().getId()) {
							p.process(player);
						}
					}
				}
			}
			
			// process player update logic
			for(int i = 0; i < players.length; i++) {
				if (players[i] != null) {

					// Disconnected players are destroyed and their slot freed after packet
					// dispatch, so this tick's packets still reached them, and addPlayer can reuse
					// the slot.
					if(!players[i].isConnected) {
						players[i].destruct();
						players[i] = null;
					}else {
						players[i].update();
					}
				}
			}
			
			// remove all of the processed packets from the packet queue
			packetQueue.removeIf(p -> p.processed);
			
			// process outgoing network packets
			for(int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					Player p = players[i];
					// Each player gets its own state, then one update per other player in the same
					// instance, with the uuid check skipping itself; n players means n squared
					// sends.
					players[i].getPP().sendMainPlayerUpdate(p.getPA().reloadTime, p.getPA().reloadSpeedMultiplier, p.getPA().rocketInWeapon
							, p.getPA().ammoInWeapon, p.hitPoints, p.fpsAnimation, p.score, p.damage);
					for(Player p2 : players){
						// skip the player if it is the same player
						if (p2 == null || p2.gameInstanceId != players[i].gameInstanceId || p2.uuid == players[i].uuid) {
							continue;
						}

						players[i].getPP().sendPlayerUpdate(p2.uuid, p2.x, p2.y, p2.z, p2.rotationY, p2.lookAngle, 
								p2.hitPoints, p2.name, p2.animX, p2.animZ, p2.magnitude, p2.flags, p2.thirdPersonAnimation, p2.voiceChatID);
					}
				} 
			}
			
			// update any other player related entities
			for(int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					// send new appearance update info if required
					if (players[i].appearenceUpdateRequired) {
						// A changed appearance goes to others in the instance under the player's
						// uuid and to the player itself with id -1; clearing the flag afterward
						// sends it once.
						for(Player p2 : players){
							// skip the player if it is the same player
							if (p2 == null || p2.uuid == players[i].uuid || p2.gameInstanceId != players[i].gameInstanceId) {
								continue;
							}
							p2.getPP().sendAppearenceUpdate(players[i].uuid, players[i]);
						}
						players[i].getPP().sendAppearenceUpdate(-1, players[i]);
						players[i].appearenceUpdateRequired = false;
					}
				} 
			}
			
			// send out interface updates if there are any required
			for(Player player : players) {
				if (player != null) {
					PlayerPackets  packets     = player.getPP();
					PlayerInventory inventory  = player.getInventory();
					PlayerBankVault bankVault  = player.getBankVault();
					// send inventory update and bank update here.
					if(inventory.updateRequired) {
						packets.sendInventoryUpdate(inventory.inventoryItems);
			            inventory.updateRequired = false;
					}
					if(bankVault.updateRequired) {
						packets.sendBankUpdate(bankVault.getBankVaultItemsForCurrentPage());
			            bankVault.updateRequired = false;
					}	
					// The render flag is global, so it is checked per player here and cleared only
					// after this loop, letting every player receive it.
					if(RenderSettings.getInstance().updateRequired) {
						packets.sendRenderSettings(RenderSettings.getInstance());
					}
					// Called once every update for this player has been queued, with postProcess
					// after it.
					packets.pushOutStream();
					player.getPA().postProcess();
				}
			}
			
			RenderSettings.getInstance().updateRequired = false;

			// Cleared once every player has been sent the ground items.
			if (GroundItemManager.getInstance().updateRequired) {
				for (int i = 0; i < players.length; i++) {
					if(players[i] != null) {
						GroundItemManager.getInstance().sendGroundItems(players[i]);
					}
				}
				GroundItemManager.getInstance().updateRequired = false;
			}
			
		}
	}

	
	@Override
	public void destruct() {
		// Destroys each player but leaves it in its slot.
		for (int i = 0; i < players.length; i++) {
			if(players[i] != null) {
				players[i].destruct();
			}
		}
	}
		
	// returns the uuid to the player added
	public int addPlayer(Player player) {
		// Takes the lowest free slot and sets uuid before init, so init already sees it. Example:
		// slots 0 and 1 taken and slot 2 free gives uuid 2; with all slots used it returns -1 and
		// init is not called.
		for (int i = 0; i < players.length; i++) {
			if (players[i] == null) {
				players[i] = player;
				players[i].uuid = i;
				players[i].init();
				return i;
			}
		}
		return -1;
	}
	

	/**
	 * Returns the uuid of the nearest player in the instance with hit points above 0. Returns -1
	 * if there is none, if the instance is unknown, or if everyone is 100000 or more away. It
	 * scans the ids in the instance's player array.
	 */
	public int findClosePlayer(float x, float z, int instanceId) {
		int playerIndex = -1;
		float distance = 100000f;
		
		GameInstance gi = GameInstanceManager.getInstance(instanceId);
		if(gi != null) {
			// Strict < keeps the earlier of two equally close players; the instance check skips
			// ids whose player is no longer in this instance, and out-of-range ids come back null.
			for (int i = 0; i < gi.players.length; i++) {
				Player p = PlayerManager.getInstance().getPlayerWithId(gi.players[i]);
				if (p != null && (p.gameInstanceId == instanceId)) {
					if(MathUtil.fastDistance(p.x, p.z, x, z) < distance && p.hitPoints > 0) {
						playerIndex = p.uuid;
						distance = MathUtil.fastDistance(p.x, p.z, x, z);
					}
				}
			}
		}
		return playerIndex;
	}
	
	public void addPacket(Packet p) {
		synchronized(this) {
			packetQueue.add(p);
		}
	}
	
	
	
	public int getPlayerCount() {
		return playerCount;
	}
	
	public int getPlayersInsideLobby() {
		return playersInsideLobby;
	}
	
	/**
	 * Example: 10 connected with 4 in the lobby gives 6, both from the last update.
	 */
	public int getPlayersOutsideLobby() {
		return playerCount - playersInsideLobby;
	}

	/**
	 * Sends to every player in every instance, lobby included.
	 */
	public void broadcastChatMessage(String message) {
		for(Player p : players) {
			if(p != null) {
				p.getPP().sendMessage(message);
			}
		}
	}
	
	public void broadcastChatMessageInstanced(String message, int instanceId) {
		if(message == null) {
			return;
		}
		if(players == null) {
			return;
		}
		for(Player p: players) {
			if (p != null && p.gameInstanceId == instanceId) {
				p.getPP().sendMessage(message);
			}
		}
	}	
	
	public void broadcastInterfaceInstanced(String interfaceName, int instanceId) {
		for(Player p: players) {
			if (p != null && p.gameInstanceId == instanceId) {
				p.getPP().sendInterface(interfaceName, 1);
			}
		}
	}	
	
	public void broadcastFrameInstanced(String frame, String message, int instanceId) {
		for(Player p: players) {
			if (p != null && p.gameInstanceId == instanceId) {
				p.getPP().sendFrame(frame, message);
			}
		}
	}

	public void broadcastGfxInstanced(String gfx, float x, float y, float z, int parent, int instance) {
		// An ignore id of -1 matches no player, since uuids are slot indexes of 0 or more.
		broadcastGfxInstanced(gfx, x, y, z, parent, -1, instance);
	}
	
	public void broadcastGfxInstanced(String gfx, float x, float y, float z, int parent, int ignorePlayerId, int instance) {
		for(Player p: players) {
			if (p != null && p.uuid != ignorePlayerId && p.gameInstanceId == instance) {
				p.getPP().sendGfx(gfx, x, y, z, parent);
			}
		}
	}

	public void broadcastPlayerDeath(Player deadPlayer, int instance) {
		for(Player p : players) {
			if(p != null && p.gameInstanceId == instance) {
				// The dead player sees a fixed text; everyone else in the instance sees the dead
				// player's name.
				if(p.uuid == deadPlayer.uuid) {
					p.getPP().sendFrame("player_death_message", "you Died!");
				}else {
					p.getPP().sendFrame("player_death_message", deadPlayer.name +" Has Died!");
				}
			}
		}
	}
	
	public void broadcastBloodSplatEffectInstanced(float rotationZ, int npcId, int npcType, int effectScale, int ignorePlayerId, int hitShield, int instance) {
		for(Player p : players) {
			if(p != null && p.uuid != ignorePlayerId && p.gameInstanceId == instance) {
				p.getPP().sendBloodSplat(rotationZ, npcId, npcType, effectScale, hitShield);
			}
		}
	}
	
	public void broadcastNPCProjectileInstanced(final int id, int targetPlayerId, String projectileName, int instance) {
		for(Player p : players) {
			if(p != null && p.gameInstanceId == instance) {
				p.getPP().sendNPCProjectile(id, targetPlayerId, projectileName);
			}
		}
	}

	public void broadcastSound3D(String sound, float x, float y, float z, final int ignorePlayerId, int instance) {
		for(Player p: players) {
			if (p != null && p.uuid != ignorePlayerId && p.gameInstanceId == instance) {
				p.getPP().sendSound3D(sound, x, y, z);
			}
		}
	}
	
	/**
	 * Reached through the public two-argument broadcastSound, which passes -1 to ignore no one.
	 */
	private void broadcastSound(String sound, final int ignorePlayerId, int instance) {
		for(Player p: players) {
			if (p != null && p.uuid != ignorePlayerId && p.gameInstanceId == instance) {
				p.getPP().sendSound(sound);
			}
		}
	}

	public void broadcastKillMessageInstanced(String message, int instance) {
		for(Player p: players) {
			if (p != null && p.gameInstanceId == instance) {
				p.getPP().sendFanfair(message);
			}
		}
	}
	
	public void broadcastRoomUpdate() {
		for(Player p : players) {
			if(p != null) {
				if(p.viewingGameRooms) {
					p.getPP().sendGameRoomInfo();
				}
			}
		}
	}
	
	public void updateExchangeInterface() {
		// refresh the exchange listing for every online player.
		for(Player p : players) {
			if(p != null) {
				// Each player's list is built from that player's own search string.
				ListingManager.getInstance().sendBuyingList(p.getPA().exchangeSearchString, p);
			}
		}
	}

	/**
	 * Sends the given player every other player's state and appearance in its instance, passing an
	 * empty third-person animation where update passes the real one.
	 */
	public void updatePlayerAppearences(Player p) {
		// send all current player appearance info to the new player
		for(int j = 0; j < players.length; j++) {
			Player p2 = players[j];
			if (p2 == null || p2.uuid == p.uuid || p2.gameInstanceId != p.gameInstanceId) {
				continue;
			}
			p.getPP().sendPlayerUpdate(p2.uuid, p2.x, p2.y, p2.z, p2.rotationY, p2.lookAngle, 
					p2.hitPoints, p2.name, p2.animX, p2.animZ, p2.magnitude, p2.flags, "", p2.voiceChatID);
			p.getPP().sendAppearenceUpdate(p2.uuid, p2);
		}
	}
	
	public void sendRemoveEntityInstanced(int instanceId, int entityId) {
		for(Player p : players) {
			if(p != null && p.gameInstanceId == instanceId) {
				p.getPP().sendRemoveEntity(entityId);
			}
		}
	}

	public void broadcastSound3D(String sound, float x, float y, float z, int instance) {
		broadcastSound3D(sound, x, y, z,  -1, instance);
	}

	
	public void broadcastSound(String sound, int instance) {
		broadcastSound(sound, -1, instance);
	}
	
	
	public Player getPlayerWithId(int id) {
		// Negative ids such as -1, and ids of 1200 or more, return null instead of throwing.
		if (id >= 0 && id < players.length) {
			return players[id];
		}
		return null;
	}
	
	public Player getPlayerWithName(String name) {
		for(Player p : players) {
			// Case-insensitive; returns the first match in slot order.
			if(p != null && p.name.equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

}
