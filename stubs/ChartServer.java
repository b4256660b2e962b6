/*
 * Stand-in for the Google Charts graphviz service, drawn with the local graphviz (`dot`).
 * Run: java stubs/ChartServer.java <port>
 * GET /chart?cht=gv:<layout>&chl=<DOT text>&chof=png|json answers the PNG, or the JSON list of the
 * shapes (one per node and edge) that line up with that PNG; graphviz's refusals answer 400.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chart splits the raw query, keeping the first value of a repeated name, and checks that cht
 * starts with gv:. It then feeds chl to a dot process that uses the layout after gv: and sets
 * URL=node and URL=edge as defaults, so nodes and edges get map areas. Shapes and unescape turn
 * the cmapx output into chartshape entries, naming each edge unlabeled plus its area index, and
 * answer writes every reply.
 */
public class ChartServer {

    private static final Pattern AREA = Pattern.compile("<area ([^>]*)/>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|lt|gt|quot|amp);");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/chart", ChartServer::chart);
        server.start();
        System.out.println("Chart server on http://localhost:" + args[0] + "/chart");
    }

    private static void chart(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            // A parameter given twice, as the app's chof=png is, counts the first time.
            params.putIfAbsent(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
        }
        String cht = params.getOrDefault("cht", "");
        boolean json = "json".equals(params.get("chof"));
        if (!cht.startsWith("gv:")) {
            answer(exchange, 400, "text/plain", "cht must be gv:<layout>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Process dot = new ProcessBuilder("dot", "-K" + cht.substring(3), json ? "-Tcmapx" : "-Tpng",
                "-NURL=node", "-EURL=edge").start();
        try (OutputStream in = dot.getOutputStream()) {
            in.write(params.getOrDefault("chl", "").getBytes(StandardCharsets.UTF_8));
        }
        byte[] out = dot.getInputStream().readAllBytes();
        byte[] err = dot.getErrorStream().readAllBytes();
        try {
            if (dot.waitFor() != 0) {
                answer(exchange, 400, "text/plain", err);
            } else if (json) {
                answer(exchange, 200, "application/json", shapes(new String(out, StandardCharsets.UTF_8)));
            } else {
                answer(exchange, 200, "image/png", out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Turns graphviz's image map into {"chartshape":[{"name":...,"type":...,"coords":[...]},...]}. */
    private static byte[] shapes(String cmapx) {
        StringBuilder json = new StringBuilder("{\"chartshape\":[");
        Matcher area = AREA.matcher(cmapx);
        for (int i = 0; area.find(); i++) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(area.group(1));
            while (attribute.find()) {
                attributes.put(attribute.group(1), unescape(attribute.group(2)));
            }
            String name = "edge".equals(attributes.get("href")) ? "unlabeled" + i : attributes.get("title");
            json.append(i == 0 ? "" : ",").append("{\"name\":\"")
                    .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"type\":\"")
                    .append(attributes.get("shape").toUpperCase()).append("\",\"coords\":[")
                    .append(attributes.get("coords")).append("]}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String unescape(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (entity.find()) {
            String name = entity.group(1);
            String c = name.startsWith("#") ? String.valueOf((char) Integer.parseInt(name.substring(1)))
                    : name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("quot") ? "\"" : "&";
            entity.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return entity.appendTail(sb).toString();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
