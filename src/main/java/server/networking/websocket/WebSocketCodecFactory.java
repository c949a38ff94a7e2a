package server.networking.websocket;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Server side of the WebSocket protocol (RFC 6455).
 * 
 * The decoder answers the HTTP upgrade handshake, then hands each binary or text message to the
 * handler as an IoBuffer holding just its payload. Every IoBuffer the server writes afterwards is
 * sent as one binary frame.
 * 
 * MINA's ProtocolCodecFilter passes IoBuffer writes straight through without calling the encoder.
 * That lets the handshake reply go out raw, and it is why a small filter is added at the end of the
 * chain once the handshake is done: it wraps each written IoBuffer in a {@link Frame}, which the
 * encoder then frames.
 */
public class WebSocketCodecFactory implements ProtocolCodecFactory {

	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
	private static final String HANDSHAKE_DONE = WebSocketCodecFactory.class.getName() + ".handshakeDone";
	private static final String FRAGMENTS = WebSocketCodecFactory.class.getName() + ".fragments";
	private static final int CONTINUATION = 0x0, TEXT = 0x1, BINARY = 0x2, CLOSE = 0x8, PING = 0x9, PONG = 0xA;

	/** A frame to send: opcode and payload (the payload's remaining bytes). */
	private record Frame(int opcode, IoBuffer payload) {}

	private final ProtocolDecoder decoder = new Decoder();
	private final ProtocolEncoder encoder = new Encoder();

	public WebSocketCodecFactory() {
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}

	/** Added at the end of the chain after the handshake: makes each written IoBuffer a binary frame. */
	private static class BinaryFrames extends IoFilterAdapter {
		@Override
		public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
			if (request.getMessage() instanceof IoBuffer buffer)
				request.setMessage(new Frame(BINARY, buffer));
			next.filterWrite(session, request);
		}
	}

	private static class Decoder extends CumulativeProtocolDecoder {

		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			if (session.containsAttribute(HANDSHAKE_DONE))
				return decodeFrame(session, in, out);
			return handshake(session, in);
		}

		private boolean handshake(IoSession session, IoBuffer in) throws Exception {
			int end = -1;
			for (int i = in.position(); i + 3 < in.limit() && end < 0; i++)
				if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
					end = i + 4;
			if (end < 0)
				return false;
			byte[] request = new byte[end - in.position()];
			in.get(request);
			String key = null;
			for (String line : new String(request, StandardCharsets.ISO_8859_1).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key"))
					key = line.substring(colon + 1).trim();
			}
			if (key == null) {
				in.position(in.limit());
				session.closeNow();
				return false;
			}
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
			String reply = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n";
			// Written as a plain IoBuffer before BinaryFrames is added, so it goes out unframed.
			session.write(IoBuffer.wrap(reply.getBytes(StandardCharsets.ISO_8859_1)));
			session.getFilterChain().addLast("webSocketFrames", new BinaryFrames());
			session.setAttribute(HANDSHAKE_DONE, true);
			return true;
		}

		private boolean decodeFrame(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
			int start = in.position();
			if (in.remaining() < 2)
				return false;
			int b0 = in.get() & 0xFF, b1 = in.get() & 0xFF;
			boolean fin = (b0 & 0x80) != 0, masked = (b1 & 0x80) != 0;
			int opcode = b0 & 0x0F;
			long length = b1 & 0x7F;
			int header = (length == 126 ? 2 : length == 127 ? 8 : 0) + (masked ? 4 : 0);
			if (in.remaining() < header) {
				in.position(start);
				return false;
			}
			if (length == 126)
				length = in.getUnsignedShort();
			else if (length == 127)
				length = in.getLong();
			if (length < 0 || length > Integer.MAX_VALUE) {
				in.position(in.limit());
				session.closeNow();
				return false;
			}
			byte[] mask = new byte[4];
			if (masked)
				in.get(mask);
			if (in.remaining() < length) {
				in.position(start);
				return false;
			}
			byte[] payload = new byte[(int) length];
			in.get(payload);
			if (masked)
				for (int i = 0; i < payload.length; i++)
					payload[i] ^= mask[i & 3];

			switch (opcode) {
			case PING -> session.write(new Frame(PONG, IoBuffer.wrap(payload)));
			case PONG -> {
			}
			case CLOSE -> {
				session.write(new Frame(CLOSE, IoBuffer.wrap(payload)));
				session.closeOnFlush();
			}
			case CONTINUATION, TEXT, BINARY -> message(session, opcode, fin, payload, out);
			default -> {
			}
			}
			return true;
		}

		/** Text, binary and continuation frames: passes on each message once its last fragment is in. */
		private void message(IoSession session, int opcode, boolean fin, byte[] payload, ProtocolDecoderOutput out) {
			ByteArrayOutputStream parts = (ByteArrayOutputStream) session.getAttribute(FRAGMENTS);
			if (opcode != CONTINUATION) {
				if (fin) {
					out.write(IoBuffer.wrap(payload));
					return;
				}
				parts = new ByteArrayOutputStream();
				session.setAttribute(FRAGMENTS, parts);
			} else if (parts == null) {
				return; // continuation without a started message
			}
			parts.writeBytes(payload);
			if (fin) {
				session.removeAttribute(FRAGMENTS);
				out.write(IoBuffer.wrap(parts.toByteArray()));
			}
		}
	}

	private static class Encoder extends ProtocolEncoderAdapter {

		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			Frame frame = (Frame) message;
			IoBuffer payload = frame.payload();
			int length = payload.remaining();
			IoBuffer buffer = IoBuffer.allocate(10 + length);
			buffer.put((byte) (0x80 | frame.opcode()));
			if (length < 126) {
				buffer.put((byte) length);
			} else if (length <= 0xFFFF) {
				buffer.put((byte) 126);
				buffer.putShort((short) length);
			} else {
				buffer.put((byte) 127);
				buffer.putLong(length);
			}
			buffer.put(payload.duplicate());
			out.write(buffer.flip());
		}
	}
}
