// Stand-in for the results service https://results.tournaments.example/: HTTPS on the loopback's port 443
// (see start.sh) answering /<cup>,service/mobile.GetAppDataService with the app data stubs/data/<cup>.xml,
// and /rest,<cup>,<edition>,<language>/myteam/getinfo?state=S with the edition's teams whose codes S names.
import com.sun.net.httpserver.*;

import java.io.File;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringJoiner;
import java.util.regex.*;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

public class ResultsStub {

	private static final Pattern APP_DATA = Pattern.compile("/([^,/]+),service/mobile\\.GetAppDataService");
	private static final Pattern MY_TEAM = Pattern.compile("/rest,([^,/]+),([^,/]+),[^,/]+/myteam/getinfo");

	public static void main(String[] args) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", ResultsStub::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException {
		Matcher appData = APP_DATA.matcher(exchange.getRequestURI().getPath());
		Matcher myTeam = MY_TEAM.matcher(exchange.getRequestURI().getPath());
		byte[] body = null;
		try {
			if (appData.matches()) {
				body = Files.readAllBytes(new File("stubs/data", appData.group(1) + ".xml").toPath());
			} else if (myTeam.matches()) {
				body = teams(myTeam.group(1), myTeam.group(2), exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private static String teams(String cup, String edition, String query) throws Exception {
		String state = URLDecoder.decode(query.replaceFirst("^state=", ""), StandardCharsets.UTF_8);
		StringJoiner teams = new StringJoiner(",", "{\"teams\":[", "]}");
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("stubs/data", cup + ".xml")).getElementsByTagName("team");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element team = (Element) nodes.item(i);
			if (((Element) team.getParentNode()).getAttribute("id").equals(edition)
					&& state.contains("\"" + team.getAttribute("code") + "\"")) {
				teams.add(String.format("{\"name\":\"%s\",\"id\":\"%s\",\"code\":\"%s\"}",
						team.getAttribute("name"), team.getAttribute("id"), team.getAttribute("code")));
			}
		}
		return teams.toString();
	}
}
