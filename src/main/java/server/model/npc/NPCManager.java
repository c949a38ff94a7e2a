/*
 * Holds up to 2000 NPC slots for one game instance and runs them every tick. update() advances
 * each NPC and frees the slot of any that reaches STATE_DEAD. It then sends each remaining NPC's
 * state to every player in the same instance and recounts the live NPCs. init() allocates the slot
 * array, so it must run before addNPC or update. A slot index also serves as the NPC's uuid.
 */
package server.model.npc;

import server.model.GameObject;
import server.model.content.gamemode.GameInstanceManager;
import server.model.players.Player;
import server.model.players.PlayerManager;

public class NPCManager implements GameObject {
	
	public static final int MAX_NPCS = 2000;
	
	public NPC[] npcs;
	private int npcCount;
	public int gameInstanceId;
	
	public NPCManager(int gameInstanceId) {
		this.gameInstanceId = gameInstanceId;
	}
	
	@Override
	public void init() {
		npcs = new NPC[MAX_NPCS];
	}

	@Override
	public void update() {
		for(int i=0;i<npcs.length;i++) {
			if(npcs[i] != null) {
				npcs[i].update();
				// STATE_DEAD frees the slot in the same pass, so a removed NPC never gets broadcast.
				if(npcs[i].getState() == NPC.STATE_DEAD) {
					npcs[i] = null;
				}
			}
		}
		for(NPC npc: npcs) {
			if(npc == null) continue;
			for(int j=0;j<PlayerManager.getInstance().players.length;j++) {
				Player p = PlayerManager.getInstance().players[j];
				if(p == null || p.gameInstanceId != npc.gameInstanceId) continue;

				// Health is sent as a fraction, so 90 of 180 hit points goes out as 0.5.
				float normalizedHealth = (float)npc.hitPoints / npc.maxHitPoints;
				p.getPP().sendNPCUpdate(npc.id, npc.flags, npc.npcType, npc.x, npc.z, npc.movementSpeed, npc.rotationY, normalizedHealth);
				// Setup data is sent only while tickCount is 3 or less, which covers the NPC's
				// first few updates.
				if(npc.tickCount <= 3) {
					p.getPP().sendInitializeNPC(npc.id, npc.weaponId, npc.fMoveSpeed, npc.scale, npc.h, npc.s, npc.v);
				}
			}
			npc.updateRequired = false;
		}
		
		// The count is rebuilt after this tick's deaths, so getNpcCount matches what was just
		// broadcast.
		npcCount = 0;
		for(int i=0;i<npcs.length;i++) {
			if(npcs[i] != null) {
				npcCount++;
			}
		}
	}

	@Override
	public void destruct() {
		
	}

	/**
	 * Fills the first free slot and returns its index, or -1 when all 2000 are taken. init() runs
	 * before uuid and gameInstanceId are set, so init cannot rely on either.
	 */
	public int addNPC(NPC n) {
		for(int i=0;i<npcs.length;i++) {
			if(npcs[i] == null) {
				npcs[i] = n;
				npcs[i].init();
				npcs[i].uuid = i;
				npcs[i].gameInstanceId = gameInstanceId;
				return i;
			}
		}
		return -1;
	}
	
	public void removeAllNPCS() {
		for(int i=0;i<npcs.length;i++) {
			npcs[i] = null;
		}
	}
	
	public void broadcastAnimation(int npcId, String animation) {
		// Walks the instance's list of player ids and looks each one up; ids that match no player
		// are skipped.
		for(int i=0;i<GameInstanceManager.getInstance(gameInstanceId).players.length;i++) {		
			Player p = PlayerManager.getInstance().getPlayerWithId(GameInstanceManager.getInstance(gameInstanceId).players[i]);
			if(p != null) {
				p.getPP().sendNpcAnimation(npcId, animation);
			}
		}
	}
	
	public int getNpcCount() {
		return npcCount;
	}
}
