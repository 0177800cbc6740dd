// Stand-in for the report server, which can't be had here: answers 200 to each POST and
// prints its body on one line. Run: java stubs/ReportServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            System.out.println(body.replace('\n', ' '));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }
}
