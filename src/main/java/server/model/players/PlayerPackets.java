/*
 * Builds each outgoing message in the player's shared outStream: begin writes the opcode and
 * returns the stream, the public method writes its fields in the order the client reads them, and
 * end sizes the message, copies it into queued, logs it and resets the stream. A second begin
 * before end would mix two messages in one buffer; the lock keeps another sender in this class
 * from doing so. Most list lengths go out as a single byte, while ground items and game stats
 * write an int.
 */
package server.model.players;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

import server.model.GameRoom;
import server.model.content.GameRoomManager;
import server.model.content.trading.TradeListing;
import server.model.items.GroundItemManager.GroundItem;
import server.model.items.Item;
import server.model.world.RenderSettings;
import server.networking.Stream;

/**
 * Writes the messages sent to the client. Each message is [length short][opcode byte][fields] and
 * waits until pushOutStream sends everything queued as one frame. Sends come from the tick thread
 * and from scheduler threads, so every method holds the lock on this.
 */
public class PlayerPackets {

	/**
	 * Each value is the opcode byte for one message type and must match what the client expects,
	 * so renumbering one changes which message the client reads.
	 */
	public static final int LOGIN_RESPONSE = 1;
	public static final int MESSAGE = 2;
	public static final int FRAME = 3;
	public static final int INTERFACE = 4;
	public static final int SOUND = 5;
	public static final int SOUND_3D = 6;
	public static final int GFX = 7;
	public static final int MAIN_PLAYER = 8;
	public static final int PLAYER_UPDATE = 9;
	public static final int APPEARANCE = 10;
	public static final int INVENTORY = 11;
	public static final int BANK = 12;
	public static final int JOINED_LOBBY = 13;
	public static final int JOINED_INSTANCE = 14;
	public static final int REMOVE_ENTITY = 15;
	public static final int NPC_UPDATE = 16;
	public static final int NPC_INIT = 17;
	public static final int NPC_ANIMATION = 18;
	public static final int NPC_PROJECTILE = 19;
	public static final int BLOOD_SPLAT = 20;
	public static final int PROJECTILE_FIRE = 21;
	public static final int CAMERA_SHAKE = 22;
	public static final int UNDER_WATER = 23;
	public static final int NO_CLIP = 24;
	public static final int SPECTATE = 25;
	public static final int VICTORY_SCREEN = 26;
	public static final int FANFARE = 27;
	public static final int VOICE_CHANNEL = 28;
	public static final int GAME_ROOMS = 29;
	public static final int BUY_LIST = 30;
	public static final int SELLING_LIST = 31;
	public static final int GAME_STATS = 32;
	public static final int PRIZE_CHEST = 33;
	public static final int GROUND_ITEMS = 34;
	public static final int RENDER_SETTINGS = 35;

	/**
	 * Holds outStream, the buffer each message is built in, and the session that pushOutStream
	 * writes to.
	 */
	private Player p;

	/**
	 * Finished messages waiting for the next push.
	 */
	private final ByteArrayOutputStream queued = new ByteArrayOutputStream();

	public PlayerPackets(Player p) {
		this.p = p;
	}

	/**
	 * Private and unlocked: reached only from the synchronized senders, so the lock on this is
	 * held while the stream is written.
	 */
	private Stream begin(int opcode) {
		p.outStream.writeByte((byte) opcode);
		return p.outStream;
	}

	private void end() {
		Stream out = p.outStream;
		out.writeSize();
		// bufferOffset is the number of bytes written, so only the finished message is copied, not
		// the rest of the backing array.
		queued.write(out.getByteBuffer(), 0, out.bufferOffset);
		// Byte 2 is the opcode under the [length short][opcode byte] layout, so the log records
		// the message type.
		p.getLogging().writePacketSent("" + out.getByteBuffer()[2]);
		// Needed before the next begin, or its bytes would follow this message's and the old
		// message would be queued a second time.
		out.resetBuffer();
	}

	/**
	 * Sends everything queued since the last push as one frame.
	 */
	public synchronized void pushOutStream() {
		// With no open session the queued messages are dropped, not kept for a later connection.
		if (queued.size() == 0 || p.getSession() == null || !p.getSession().isConnected()) {
			queued.reset();
			return;
		}
		// toByteArray returns a copy, so resetting queued afterwards leaves the written frame
		// intact.
		p.getSession().write(IoBuffer.wrap(queued.toByteArray()));
		queued.reset();
	}

	public synchronized void sendLoginResponse(byte status, short uuid, int rights, float x, float y, float z) {
		// Fields come to 1 + 2 + 4 + 3 × 4 = 19 bytes after the opcode.
		Stream out = begin(LOGIN_RESPONSE);
		out.writeByte(status);
		out.writeShort(uuid);
		out.writeInt(rights);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
		end();
	}

	public synchronized void sendMessage(String message) {
		// begin returns p.outStream, so a one-field message chains its write onto it.
		begin(MESSAGE).writeString(message);
		end();
	}

	public synchronized void sendFrame(String frame, String text) {
		Stream out = begin(FRAME);
		out.writeString(frame);
		out.writeString(text);
		end();
	}

	public synchronized void sendInterface(String name, int open) {
		Stream out = begin(INTERFACE);
		out.writeString(name);
		out.writeByte((byte) open);
		end();
	}

	public synchronized void sendSound(String sound) {
		begin(SOUND).writeString(sound);
		end();
	}

	public synchronized void sendSound3D(String sound, float x, float y, float z) {
		Stream out = begin(SOUND_3D);
		out.writeString(sound);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
		end();
	}

	public synchronized void sendGfx(String gfx, float x, float y, float z, int parent) {
		Stream out = begin(GFX);
		out.writeString(gfx);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
		out.writeInt(parent);
		end();
	}

	public synchronized void sendMainPlayerUpdate(int reloadTime, float reloadSpeedMultiplier, int rocketInWeapon,
			int ammoInWeapon, int hitPoints, String fpsAnimation, int score, int damage) {
		Stream out = begin(MAIN_PLAYER);
		out.writeInt(reloadTime);
		out.writeFloat(reloadSpeedMultiplier);
		out.writeInt(rocketInWeapon);
		out.writeInt(ammoInWeapon);
		out.writeInt(hitPoints);
		out.writeString(fpsAnimation);
		out.writeInt(score);
		out.writeInt(damage);
		end();
	}

	public synchronized void sendPlayerUpdate(int uuid, float x, float y, float z, float rotationY, float lookAngle,
			int hitPoints, String name, float animX, float animZ, float magnitude, byte flags, String animation,
			String voiceChatID) {
		// Ints, floats, a byte and strings in a fixed order that is the wire format; any reorder
		// must be matched on the client.
		Stream out = begin(PLAYER_UPDATE);
		out.writeInt(uuid);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
		out.writeFloat(rotationY);
		out.writeFloat(lookAngle);
		out.writeInt(hitPoints);
		out.writeString(name);
		out.writeFloat(animX);
		out.writeFloat(animZ);
		out.writeFloat(magnitude);
		out.writeByte(flags);
		out.writeString(animation);
		out.writeString(voiceChatID);
		end();
	}

	public synchronized void sendAppearenceUpdate(int uuid, Player player) {
		Stream out = begin(APPEARANCE);
		out.writeInt(uuid);
		out.writeString(player.skin);
		out.writeInt(player.chosenCharacterIndex);
		int[] equipment = player.getEquipment().equipment;
		// The equipment count is one byte, followed by one int per slot.
		out.writeByte((byte) equipment.length);
		for (int id : equipment) {
			out.writeInt(id);
		}
		end();
	}

	public synchronized void sendInventoryUpdate(Item[] items) {
		// Inventory and bank share one layout and differ only in opcode.
		sendItems(INVENTORY, items);
	}

	public synchronized void sendBankUpdate(Item[] items) {
		sendItems(BANK, items);
	}

	/**
	 * Each item is two ints after a one-byte count, so a 24-slot inventory sends 1 + 24 × 8 = 193
	 * bytes of fields.
	 */
	private void sendItems(int opcode, Item[] items) {
		Stream out = begin(opcode);
		out.writeByte((byte) items.length);
		for (Item item : items) {
			out.writeInt(item.id);
			out.writeInt(item.amount);
		}
		end();
	}

	public synchronized void sendJoinedLobby() {
		// Opcode only; the message has no fields.
		begin(JOINED_LOBBY);
		end();
	}

	public synchronized void sendJoinedGameInstance(int joined) {
		begin(JOINED_INSTANCE).writeByte((byte) joined);
		end();
	}

	public synchronized void sendRemoveEntity(int id) {
		begin(REMOVE_ENTITY).writeInt(id);
		end();
	}

	public synchronized void sendNPCUpdate(int id, int flags, int npcType, float x, float z, int movementSpeed,
			float rotationY, float health) {
		Stream out = begin(NPC_UPDATE);
		out.writeInt(id);
		out.writeInt(flags);
		out.writeInt(npcType);
		out.writeFloat(x);
		out.writeFloat(z);
		out.writeInt(movementSpeed);
		out.writeFloat(rotationY);
		out.writeFloat(health);
		end();
	}

	public synchronized void sendInitializeNPC(int id, int weaponId, float moveSpeed, float scale, float h, float s,
			float v) {
		Stream out = begin(NPC_INIT);
		out.writeInt(id);
		out.writeInt(weaponId);
		out.writeFloat(moveSpeed);
		out.writeFloat(scale);
		out.writeFloat(h);
		out.writeFloat(s);
		out.writeFloat(v);
		end();
	}

	public synchronized void sendNpcAnimation(int id, String animation) {
		Stream out = begin(NPC_ANIMATION);
		out.writeInt(id);
		out.writeString(animation);
		end();
	}

	public synchronized void sendNPCProjectile(int id, int targetPlayerId, String projectile) {
		Stream out = begin(NPC_PROJECTILE);
		out.writeInt(id);
		out.writeInt(targetPlayerId);
		out.writeString(projectile);
		end();
	}

	public synchronized void sendBloodSplat(float rotation, int npcId, int npcType, int effectScale, int hitShield) {
		Stream out = begin(BLOOD_SPLAT);
		out.writeFloat(rotation);
		out.writeInt(npcId);
		out.writeInt(npcType);
		out.writeInt(effectScale);
		out.writeInt(hitShield);
		end();
	}

	public synchronized void sendProjectileFire(int uuid, float dx, float dy, float dz, String projectile) {
		Stream out = begin(PROJECTILE_FIRE);
		out.writeInt(uuid);
		out.writeFloat(dx);
		out.writeFloat(dy);
		out.writeFloat(dz);
		out.writeString(projectile);
		end();
	}

	public synchronized void sendCameraShake(float magnitude, float roughness, float fadeIn, float fadeOut) {
		Stream out = begin(CAMERA_SHAKE);
		out.writeFloat(magnitude);
		out.writeFloat(roughness);
		out.writeFloat(fadeIn);
		out.writeFloat(fadeOut);
		end();
	}

	public synchronized void sendUnderWater(int value) {
		begin(UNDER_WATER).writeInt(value);
		end();
	}

	public synchronized void sendNoClip(int on) {
		begin(NO_CLIP).writeByte((byte) on);
		end();
	}

	public synchronized void sendSpectate(int uuid) {
		begin(SPECTATE).writeInt(uuid);
		end();
	}

	public synchronized void sendVictoryScreen(int screen) {
		begin(VICTORY_SCREEN).writeByte((byte) screen);
		end();
	}

	public synchronized void sendFanfair(String message) {
		begin(FANFARE).writeString(message);
		end();
	}

	public synchronized void sendVoiceChannel(int join, String channel) {
		Stream out = begin(VOICE_CHANNEL);
		out.writeByte((byte) join);
		out.writeString(channel);
		end();
	}

	/**
	 * The open rooms, each known by its owner's name.
	 */
	public synchronized void sendGameRoomInfo() {
		List<GameRoom> rooms = GameRoomManager.getInstance().getRooms();
		Stream out = begin(GAME_ROOMS);
		// Per room: owner name, game type, player count, then getPlayers().length, each number cut
		// to its low 8 bits by the byte cast.
		out.writeByte((byte) rooms.size());
		for (GameRoom room : rooms) {
			out.writeString(room.getOwnerName());
			out.writeByte((byte) room.getGameType());
			out.writeByte((byte) room.getPlayerCount());
			out.writeByte((byte) room.getPlayers().length);
		}
		end();
	}

	public synchronized void sendBuyList(ArrayList<TradeListing> listings) {
		sendListings(BUY_LIST, listings);
	}

	public synchronized void sendSellingList(ArrayList<TradeListing> listings) {
		sendListings(SELLING_LIST, listings);
	}

	private void sendListings(int opcode, ArrayList<TradeListing> listings) {
		Stream out = begin(opcode);
		// Count byte, then per listing the seller name and three ints for item id, amount and
		// price.
		out.writeByte((byte) listings.size());
		for (TradeListing t : listings) {
			out.writeString(t.sellerName);
			out.writeInt(t.itemId);
			out.writeInt(t.amount);
			out.writeInt(t.price);
		}
		end();
	}

	public synchronized void sendInstantiateGameStats(int playerCount, int wave, int remainingLives, String[] names,
			int[] damages, int[] headshots, int[] kills) {
		Stream out = begin(GAME_STATS);
		// playerCount sets how many entries the loop reads from names, damages, headshots and
		// kills, so each array needs at least that many.
		out.writeInt(playerCount);
		out.writeInt(wave);
		out.writeInt(remainingLives);
		for (int i = 0; i < playerCount; i++) {
			out.writeString(names[i]);
			out.writeInt(damages[i]);
			out.writeInt(headshots[i]);
			out.writeInt(kills[i]);
		}
		end();
	}

	public synchronized void openPrizeChest(int[] prizeList) {
		Stream out = begin(PRIZE_CHEST);
		// Prize count as one byte, then one int per prize id.
		out.writeByte((byte) prizeList.length);
		for (int id : prizeList) {
			out.writeInt(id);
		}
		end();
	}

	public synchronized void sendGroundItems(List<GroundItem> items) {
		Stream out = begin(GROUND_ITEMS);
		// An int count, then id, x, z and amount as ints per item.
		out.writeInt(items.size());
		for (GroundItem item : items) {
			out.writeInt(item.id);
			out.writeInt(item.x);
			out.writeInt(item.z);
			out.writeInt(item.amount);
		}
		end();
	}

	public synchronized void sendRenderSettings(RenderSettings settings) {
		Stream out = begin(RENDER_SETTINGS);
		// Twelve floats with no count: the four fog values, then ambient, then directional, the
		// order the client must read them in.
		for (float[] values : new float[][] { settings.fog, settings.ambientLighting, settings.directionalLighting }) {
			for (float value : values) {
				out.writeFloat(value);
			}
		}
		end();
	}
}
