/*
 * MongoDB stand-in, not MongoDB: the in-memory server of de.bwaldvogel mongo-java-server, plus what the beehive
 * code needs and it lacks: SCRAM-SHA-1 authentication (saslStart/saslContinue) and the group and mapReduce
 * commands (see ScriptCommands), and a regular expression as the value of $regex. Start: main(port, user:password...), or start(0, ...) in a test.
 */
package com.dalnefen.stubs.mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.BsonRegularExpression;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn extends MemoryBackend {
	private static final int ITERATIONS = 10000;
	private final Map<String, String> users = new HashMap<>();
	/** Open SCRAM conversations per connection: user, client-first-bare, server-first, and then done. */
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public MongoStandIn(String... userPasswords) {
		for (String up : userPasswords) {
			int i = up.indexOf(':');
			users.put(up.substring(0, i), up.substring(i + 1));
		}
	}

	/** Listens on 127.0.0.1; port 0 takes a free port (see getLocalAddress). */
	public static MongoServer start(int port, String... userPasswords) {
		MongoServer server = new MongoServer(new MongoStandIn(userPasswords));
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) {
		String[] users = new String[args.length - 1];
		System.arraycopy(args, 1, users, 0, users.length);
		MongoServer server = start(Integer.parseInt(args[0]), users);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		regexOperands(query);
		switch (command.toLowerCase()) {
		case "saslstart":
			return saslStart(channel, query);
		case "saslcontinue":
			return saslContinue(channel, query);
		case "group":
			return ScriptCommands.group(resolveDatabase(databaseName), (Document) query.get("group"));
		case "mapreduce":
			return ScriptCommands.mapReduce(resolveDatabase(databaseName), query);
		default:
			return super.handleCommand(channel, databaseName, command, query);
		}
	}

	/**
	 * MongoDB takes { $regex: /pattern/options } as well as { $regex: "pattern", $options: "..." }; the backend only
	 * the second, so a regular expression under $regex is turned into its pattern and options.
	 */
	private static void regexOperands(Object value) {
		if (value instanceof Document) {
			Document doc = (Document) value;
			if (doc.get("$regex") instanceof BsonRegularExpression) {
				BsonRegularExpression regex = (BsonRegularExpression) doc.get("$regex");
				doc.put("$regex", regex.getPattern());
				if (regex.getOptions() != null && !regex.getOptions().isEmpty() && !doc.containsKey("$options")) {
					doc.put("$options", regex.getOptions());
				}
			}
			doc.values().forEach(MongoStandIn::regexOperands);
		} else if (value instanceof Collection) {
			((Collection<?>) value).forEach(MongoStandIn::regexOperands);
		}
	}

	@Override
	public void handleClose(Channel channel) {
		conversations.remove(channel);
		super.handleClose(channel);
	}

	private Document saslStart(Channel channel, Document query) {
		if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
			return error(2, "BadValue", "mechanism not supported: " + query.get("mechanism"));
		}
		String clientFirst = payload(query);
		String bare = clientFirst.substring(clientFirst.indexOf(",", clientFirst.indexOf(",") + 1) + 1);
		String user = attribute(bare, 'n');
		byte[] nonce = new byte[24];
		random.nextBytes(nonce);
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String serverFirst = "r=" + attribute(bare, 'r') + Base64.getEncoder().encodeToString(nonce) + ",s="
				+ Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		conversations.put(channel, new String[] { user, bare, serverFirst });
		return reply(false, serverFirst);
	}

	private Document saslContinue(Channel channel, Document query) {
		String[] conv = conversations.remove(channel);
		if (conv == null) {
			return authFailed();
		}
		if (conv.length == 1) {
			return reply(true, "");
		}
		String clientFinal = payload(query);
		String withoutProof = clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
		String password = users.get(conv[0]);
		if (password == null || !attribute(clientFinal, 'r').equals(attribute(conv[2], 'r'))) {
			return authFailed();
		}
		try {
			byte[] salt = Base64.getDecoder().decode(attribute(conv[2], 's'));
			String hashed = hex(MessageDigest.getInstance("MD5").digest((conv[0] + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
			byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(hashed.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
			String authMessage = conv[1] + "," + conv[2] + "," + withoutProof;
			byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(salted, "Client Key"));
			byte[] clientKey = Base64.getDecoder().decode(attribute(clientFinal, 'p'));
			byte[] signature = hmac(storedKey, authMessage);
			for (int i = 0; i < clientKey.length; i++) {
				clientKey[i] ^= signature[i % signature.length];
			}
			if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(clientKey))) {
				return authFailed();
			}
			conversations.put(channel, new String[] { conv[0] });
			return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An error reply; the handshake comes as OP_QUERY, where the backend would close the connection on a thrown error. */
	private static Document error(int code, String codeName, String message) {
		return new Document("ok", 0.0).append("errmsg", message).append("code", code).append("codeName", codeName);
	}

	private static Document authFailed() {
		return error(18, "AuthenticationFailed", "Authentication failed.");
	}

	private static Document reply(boolean done, String payload) {
		return new Document("conversationId", 1).append("done", done)
				.append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	/** The value of "x=" in a comma-separated SCRAM message. */
	private static String attribute(String message, char name) {
		for (String part : message.split(",")) {
			if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=') {
				return part.substring(2);
			}
		}
		return "";
	}

	private static byte[] hmac(byte[] key, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
