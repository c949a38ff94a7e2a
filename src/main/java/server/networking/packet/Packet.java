/*
 * Wraps one incoming buffer from a client session and dispatches its contents. ConnectionHandler
 * builds a Packet, whose constructor consumes the first byte as the message type, and queues it on
 * PlayerManager. process later runs with the matching Player and hands the packet to one handler
 * class per type. Handlers read their fields through the get methods, which consume the shared
 * buffer in order. Each handler must therefore read exactly its own fields, so that the next
 * message's type byte lines up.
 */
package server.networking.packet;

import java.nio.BufferUnderflowException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

import server.model.players.Player;
import server.model.players.PlayerManager;
import server.networking.packet.impl.ButtonClickPacket;
import server.networking.packet.impl.ChatPacket;
import server.networking.packet.impl.ClickItemPacket;
import server.networking.packet.impl.ClickObjectPacket;
import server.networking.packet.impl.CollectFractionalCrypto;
import server.networking.packet.impl.DropItemPacket;
import server.networking.packet.impl.ForgeWeaponTrackerPacket;
import server.networking.packet.impl.LoginPacket;
import server.networking.packet.impl.LogoutPacket;
import server.networking.packet.impl.MeleePacket;
import server.networking.packet.impl.MineRock;
import server.networking.packet.impl.MoveItemPacket;
import server.networking.packet.impl.NPCAttack;
import server.networking.packet.impl.PickupItemPacket;
import server.networking.packet.impl.PingPacket;
import server.networking.packet.impl.PlaceItem;
import server.networking.packet.impl.PlayerUpdatePacket;
import server.networking.packet.impl.ProjectileHit;
import server.networking.packet.impl.ShootPacket;
import server.networking.packet.impl.ThrowItemPacket;
import server.networking.packet.impl.ThrowableExplosionPacket;
import server.networking.packet.impl.UnequipItemPacket;
import server.networking.packet.impl.VoiceIDPacket;
import server.networking.packet.impl.WithdrawBankItem;

/**
 * Packet
 * 
 * Recieve the packet, Create new instance and transmit into playermanager queue
 *
 */
public class Packet {

	/**
	 * Shared read cursor for the type byte and for every handler's reads.
	 */
	public IoBuffer data;
	private IoSession session;
	private int packetType;
	public String[] args;
	/**
	 * Set as soon as process starts, even if a handler later throws.
	 */
	public boolean processed = false;
	
	public Packet(IoSession session, IoBuffer payload) {
		this.data = payload;
		this.session = session;
		// Read as a signed byte, so type values run from -128 to 127.
		this.packetType = data.get();
	}

	/**
	 * Add packet to playermanager queue
	 */
	public void addToPacketQueue() {
		PlayerManager.getInstance().addPacket(this);
	}

	// Getters
	public int getPacketType() {
		return packetType;
	}

	public IoSession getSession() {
		return session;
	}
	
	public IoBuffer getData() {
		return data;
	}

	public int getLength() {
		// The limit covers the whole buffer, including the type byte and any further messages in
		// it, not just this message.
		return data.limit();
	}



	// Read different data types.
	public byte get() {
		return data.get();
	}

	public String getString(int size) {
		// Zero or negative sizes return an empty string without consuming anything.
		if (size <= 0)
			return "";

		// Checked up front, so a short buffer throws before any byte is consumed and the position
		// stays unchanged.
		if (size > data.remaining())
			throw new BufferUnderflowException();

		byte[] bytes = new byte[size];
		
		for (int i = 0; i < size; i++) {
			bytes[i] = this.get();
		}
		
		StringBuilder bldr = new StringBuilder();
		for (int i = 0; i < size; i++) {
			// Each byte becomes one char on its own, with no charset decoding.
			bldr.append((char) bytes[i]);
		}
		return bldr.toString();
	}

	public short getShort() {
		return data.getShort();
	}

	public int getInt() {
		return data.getInt();
	}

	public long getLong() {
		return data.getLong();
	}
	
	public float getFloat() {
		// Floats travel as int hundredths, the same scaling Stream.writeFloat uses, so 1250 reads
		// as 12.5.
		return getInt() / 100.0f;
	}

	public void process(Player p) {
		/* Reset update count */
		p.lastUpdateCount = 0;

		// Only the first message's type is logged, because logging happens once before the loop.
		processed = true;

		/* Write log */
		p.getLogging().writePacketReceived(packetType + "");

		/*
		 * Iterate over a packet being processed
		 */
		// A message without fields, such as a logout, is handled too.
		boolean more = true;
		while (more) {
			// One buffer can carry several messages back to back. After each handler, the next
			// byte is read as the following message's type. A throwing handler is logged, and
			// the rest of the buffer is dropped, as its next message's start is unknown.
			try {
				// A type with no case matches nothing and consumes no fields, so the loop reads
				// the following byte as the next type.
				switch (packetType) {
					/**
					 * Handle Login
					 */
					case 5:
						// Each message gets a new handler instance, so no handler state carries
						// over between messages.
						new LoginPacket().processPacket(p, this);
						break;
					/**
					 * Handle Player Update
					 */
					case 43:
						new PlayerUpdatePacket().processPacket(p, this);
						break;
						
					case 3:
						new ChatPacket().processPacket(p, this);
						break;
						
					case 2:
						new LogoutPacket().processPacket(p, this);
						break;
						
					case 41:
						new ClickObjectPacket().processPacket(p, this);
						break;
						
					case 42:
						new DropItemPacket().processPacket(p, this);
						break;
						
					case 44:
						new MoveItemPacket().processPacket(p, this);
						break;
						
					case 45:
						new ClickItemPacket().processPacket(p, this);
						break;
						
					case 46:
						new PickupItemPacket().processPacket(p, this);
						break;
						
					case 47:
						new UnequipItemPacket().processPacket(p, this);
						break;
						
					case 6:
						new ButtonClickPacket().processPacket(p, this);
						break;
						
					case 48:
						new PingPacket().processPacket(p, this);
						break;
					
					case 49:
						new MeleePacket().processPacket(p, this);
						break;
						
					case 50:
						new ThrowItemPacket().processPacket(p, this);
						break;
						
					case 19:
						new VoiceIDPacket().processPacket(p, this);
						break;
						
					case 20:
						new CollectFractionalCrypto().processPacket(p,  this);
						break;
						
					case 51:
						new ThrowableExplosionPacket().processPacket(p,  this);
						break;
						
					case 21:
						new ForgeWeaponTrackerPacket().processPacket(p, this);
						break;
					
					case 22:
						new ProjectileHit().processPacket(p, this);
						break;
						
					case 52:
						new PlaceItem().processPacket(p, this);
						break;
					
					case 53:
						new MineRock().processPacket(p, this);
						break;
						
					case 54:
						new ShootPacket().processPacket(p, this);
						break;
						
					case 23:
						new NPCAttack().processPacket(p, this);
						break;
						
					case 18:
						new WithdrawBankItem().processPacket(p, this);
						break;

				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// A handler that leaves bytes of its message unread makes them parse as another
			// message type.
			more = data.hasRemaining();
			if(more) {
				packetType = data.get();
			}
		}
	}
}
