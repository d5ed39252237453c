// Stand-in for the app's token server (see the README): LiveKit's token endpoint, signing HS256 JWTs.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenServer {
	public static void main(String[] args) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("stw-stream-dev-secret".getBytes(), "HmacSHA256"));
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		HttpServer server = HttpServer.create(new InetSocketAddress(8765), 0);
		server.createContext("/token", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			String room = field(body, "room_name"), identity = field(body, "participant_identity");
			String answer = "{}";
			int status = 400;
			if (!room.isBlank() && !identity.isBlank()) {
				// These claims have no iss, exp or nbf, unlike LiveKit access tokens, which name
				// the API key and expire.
				String claims = "{\"sub\":\"" + identity + "\",\"name\":\"" + field(body, "participant_name")
						+ "\",\"video\":{\"room\":\"" + room + "\",\"roomJoin\":true}}";
				String token = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes()) + "." + base64.encodeToString(claims.getBytes("UTF-8"));
				token += "." + base64.encodeToString(mac.doFinal(token.getBytes()));
				status = 201;
				answer = "{\"server_url\":\"ws://localhost:7880\",\"participant_token\":\"" + token + "\"}";
			}
			exchange.sendResponseHeaders(status, answer.length());
			exchange.getResponseBody().write(answer.getBytes());
			exchange.close();
		});
		server.start();
		System.out.println("Listening on 8765");
	}

	static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((\\\\.|[^\"])*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}
}
