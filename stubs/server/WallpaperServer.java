// Stand-in for the wallpaper server, which cannot be had here. A POST of theme=N to
// /wallpaper/getWallpaperUrl.php gets the address of the image N.* in the given folder
// (empty when there is none); /wallpaper/NAME serves that image.
// Run: java stubs/server/WallpaperServer.java PORT FOLDER
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WallpaperServer {
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wallpaper/getWallpaperUrl.php", exchange -> {
			String theme = "";
			for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
				if(pair.startsWith("theme="))
					theme = pair.substring(6);
			String prefix = theme + ".";
			File[] images = folder.listFiles((dir, name) -> name.startsWith(prefix));
			String url = "";
			if(images != null && images.length > 0) //the address on the host that was asked
				url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/wallpaper/" + images[0].getName();
			send(exchange, 200, url.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/wallpaper/", exchange -> {
			File image = new File(folder, exchange.getRequestURI().getPath().substring(11));
			if(image.isFile())
				send(exchange, 200, Files.readAllBytes(image.toPath()));
			else
				send(exchange, 404, new byte[0]);
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
