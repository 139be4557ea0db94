// Stand-in for the maker's more-games server, which can't be had here: a small HTTP server on this machine
// that serves json.php, store.php and exit.php for both stores ("android", "amazon") from the plain files
// beside this one. AVAppStore keeps its URLs; Java's http.proxyHost and http.proxyPort send its requests here.
package moregames;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MoreGamesServer
{
	public static HttpServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a/websites/moregames/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String[] path = exchange.getRequestURI().getPath().split("/");
				String store = path[path.length - 2];
				String page = path[path.length - 1];
				File file = new File("stubs/moregames", page.equals("json.php") ? store + ".json" : page.replace(".php", ".html"));
				if(file.isFile())
				{
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				else
					exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
