/*
 * Connects the MINA session lifecycle to the game. Each new session gets a WebSocket codec, each
 * decoded message becomes a Packet queued on PlayerManager for later processing, and a closed
 * session flags its player as disconnected. Exceptions and idle events are ignored.
 */
package server.networking;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;

import server.Server;
import server.model.players.Player;
import server.model.players.PlayerManager;
import server.networking.packet.Packet;
import server.networking.websocket.WebSocketCodecFactory;

/**
 * ConnectionHandler
 * 
 * Handles Connections & Disconnections with the Server also calls
 * Clients/Packets
 *
 */
public class ConnectionHandler extends IoHandlerAdapter {

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandlerAdapter#exceptionCaught(org.apache.mina.core.session.IoSession, java.lang.Throwable)
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable throwable)
			throws Exception {
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandlerAdapter#messageReceived(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// The codec added in sessionOpened delivers messages here; anything that is not an
		// IoBuffer would throw ClassCastException.
		IoBuffer msg = (IoBuffer) message;
		
		//Here we drop the packet if it's invalid instead of trying to parse it
		if (msg.position() > msg.capacity())
			return;
		
		// An empty buffer has no type byte for the Packet constructor to read.
		if (msg.capacity() < 1)
			return;
		
		Packet p = new Packet(session, msg);
		// The packet waits in PlayerManager's queue until it is processed against a player.
		p.addToPacketQueue();
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandlerAdapter#sessionClosed(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// Every player slot is scanned and null ones are skipped. The player is only marked, not
		// removed, so cleanup is left to code that reads isConnected.
		for (Player p : PlayerManager.getInstance().players) {
			if(p != null) {
				if(session.getId() == p.getSession().getId()) {
					p.isConnected = false;
					Server.logger.info("Player "+p.name+" has disconnected.");
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandlerAdapter#sessionIdle(org.apache.mina.core.session.IoSession, org.apache.mina.core.session.IdleStatus)
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandlerAdapter#sessionOpened(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		session.setAttribute("remote", session.getRemoteAddress());
		
		// Added per session at the end of the chain, so frames are decoded before messageReceived
		// sees them.
		session.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new WebSocketCodecFactory()));
		
		Server.logger.info("Session opened "+session.getRemoteAddress()+" id: "+session.getId());
	}

}
