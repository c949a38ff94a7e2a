// STAND-IN for the game client (the real one is a WebSocket game client that is not in this repo).
// Not the real client: a command-line WebSocket client that logs in, sends what you type and prints
// what the server sends (wire format: README.md).
//
// Usage: Client [<host> <port>] <username> <password>   (default 127.0.0.1 and $SERVER_PORT or 5555)
// stdin lines:
//   !<type> <field> ...  a typed message; fields: i:<int> b:<byte> f:<float, sent as int hundredths>
//                        s:<text, 1-byte length> S:<text, 4-byte length>. Text fields cannot contain
//                        spaces. E.g. "!41 s:vault_trigger i:0 i:0", "!6 S:FindInstances_Button", "!2".
//   anything else        a chat message (type 3), so "/players" runs a command.
// MAIN_PLAYER, PLAYER_UPDATE and NPC_UPDATE (every tick) are printed only if STANDIN_VERBOSE is set.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

public class Client {

    static final String[] NAMES = {"?", "LOGIN_RESPONSE", "MESSAGE", "FRAME", "INTERFACE", "SOUND",
        "SOUND_3D", "GFX", "MAIN_PLAYER", "PLAYER_UPDATE", "APPEARANCE", "INVENTORY", "BANK",
        "JOINED_LOBBY", "JOINED_INSTANCE", "REMOVE_ENTITY", "NPC_UPDATE", "NPC_INIT", "NPC_ANIMATION",
        "NPC_PROJECTILE", "BLOOD_SPLAT", "PROJECTILE_FIRE", "CAMERA_SHAKE", "UNDER_WATER", "NO_CLIP",
        "SPECTATE", "VICTORY_SCREEN", "FANFARE", "VOICE_CHANNEL", "GAME_ROOMS", "BUY_LIST",
        "SELLING_LIST", "GAME_STATS", "PRIZE_CHEST", "GROUND_ITEMS", "RENDER_SETTINGS"};
    static final int MAIN_PLAYER = 8, PLAYER_UPDATE = 9, NPC_UPDATE = 16;

    /** One line per server message of a frame; the per-tick updates only when verbose. */
    static List<String> decode(ByteBuffer frame, boolean verbose) {
        List<String> lines = new ArrayList<>();
        while (frame.remaining() >= 2) {
            int length = frame.getShort(frame.position()) & 0xFFFF;
            if (length < 3 || length > frame.remaining()) {
                lines.add("bad message length " + length + " (" + frame.remaining() + " bytes left)");
                break;
            }
            ByteBuffer m = frame.slice(frame.position() + 2, length - 2);
            frame.position(frame.position() + length);
            int op = m.get() & 0xFF;
            String name = op < NAMES.length ? NAMES[op] : "UNKNOWN_" + op;
            if (!verbose && (op == MAIN_PLAYER || op == PLAYER_UPDATE || op == NPC_UPDATE)) continue;
            try {
                lines.add(switch (op) {
                    case 1 -> "login status=" + m.get() + " uuid=" + m.getShort() + " rights=" + m.getInt()
                            + " x=" + f(m) + " y=" + f(m) + " z=" + f(m);
                    case 2 -> "message: " + s(m);
                    case 3 -> "frame " + s(m) + ": " + s(m);
                    case 4 -> "interface " + s(m) + (m.get() == 1 ? " open" : " close");
                    case 8 -> "MAIN_PLAYER hp=" + m.getInt(17);
                    case 10 -> "APPEARANCE uuid=" + m.getInt() + " skin=" + s(m) + " character=" + m.getInt();
                    case 16 -> "NPC_UPDATE id=" + m.getInt() + " type=" + m.getInt(9) + " health=" + m.getInt(29) / 100f;
                    case 17 -> "NPC_INIT id=" + m.getInt();
                    case 21 -> "PROJECTILE_FIRE uuid=" + m.getInt() + " projectile=" + s(m.position(17));
                    default -> name + " (" + length + " bytes)";
                });
            } catch (RuntimeException e) {
                lines.add(name + " (malformed, " + length + " bytes)");
            }
        }
        return lines;
    }

    static float f(ByteBuffer b) {
        return b.getInt() / 100f;
    }

    static String s(ByteBuffer b) {
        byte[] bytes = new byte[b.get() & 0xFF];
        b.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** "!<type> <field> ..." or a chat line, as one client message. */
    public static byte[] encode(String line) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (!line.startsWith("!")) {
            out.writeByte(3);
            writeText(out, line, true);
            return bytes.toByteArray();
        }
        String[] parts = line.substring(1).trim().split("\\s+");
        out.writeByte(Integer.parseInt(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            String field = parts[i], v = field.substring(2);
            switch (field.substring(0, 2)) {
                case "i:" -> out.writeInt(Integer.parseInt(v));
                case "b:" -> out.writeByte(Byte.parseByte(v));
                case "f:" -> out.writeInt((int) (Float.parseFloat(v) * 100));
                case "s:" -> writeText(out, v, false);
                case "S:" -> writeText(out, v, true);
                default -> throw new IllegalArgumentException("bad field " + field + " (use i: b: f: s: S:)");
            }
        }
        return bytes.toByteArray();
    }

    static void writeText(DataOutputStream out, String text, boolean intLength) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        if (intLength) out.writeInt(b.length); else out.writeByte(b.length);
        out.write(b);
    }

    /** One message at a time: the keep-alive and the typed lines share the socket. */
    static synchronized void send(WebSocket ws, byte[] message) {
        ws.sendBinary(ByteBuffer.wrap(message), true).join();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: Client [<host> <port>] <username> <password>");
            System.exit(2);
        }
        String host = args.length == 4 ? args[0] : "127.0.0.1";
        String port = args.length == 4 ? args[1] : StandIns.env("SERVER_PORT", "5555");
        String user = args[args.length - 2], password = args[args.length - 1];
        boolean verbose = System.getenv("STANDIN_VERBOSE") != null;
        URI uri = URI.create("ws://" + host + ":" + port + "/");

        WebSocket.Listener listener = new WebSocket.Listener() {
            ByteArrayOutputStream partial = new ByteArrayOutputStream();

            @Override
            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                byte[] chunk = new byte[data.remaining()];
                data.get(chunk);
                partial.writeBytes(chunk);
                if (last) {
                    decode(ByteBuffer.wrap(partial.toByteArray()), verbose).forEach(System.out::println);
                    partial.reset();
                }
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                System.out.println("text: " + data);
                ws.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
                System.out.println("closed");
                System.exit(0);
                return null;
            }

            @Override
            public void onError(WebSocket ws, Throwable error) {
                System.out.println("error: " + error);
                System.out.println("closed");
                System.exit(1);
            }
        };

        WebSocket ws;
        try {
            ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, listener).join();
        } catch (Exception e) {
            System.out.println("error: cannot connect to " + uri + ": " + (e.getCause() != null ? e.getCause() : e));
            System.exit(1);
            return;
        }
        System.out.println("connected to " + uri);

        ByteArrayOutputStream login = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(login);
        out.writeByte(5);
        out.writeInt(1);
        writeText(out, "standin", false);
        writeText(out, user, false);
        writeText(out, password, false);
        send(ws, login.toByteArray());

        // The server drops a player it has heard nothing from for 50 ticks; the real client sends
        // every frame, so this one sends a ping (type 48) every second.
        Thread keepAlive = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(1000);
                    send(ws, new byte[] {48});
                }
            } catch (Exception e) { // the connection is gone, even if its end of stream was missed
                System.out.println("closed");
                System.exit(0);
            }
        });
        keepAlive.setDaemon(true);
        keepAlive.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                send(ws, encode(line.strip()));
            } catch (RuntimeException e) { // a malformed line, or the connection is gone
                System.out.println("not sent: " + e);
            }
        }
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null).join();
        System.out.println("closed");
        System.exit(0);
    }
}
