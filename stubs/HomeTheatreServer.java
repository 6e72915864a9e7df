/*
 * Stand-in for the home theatre PC's server, which can't be had here. It plays nothing: it lists the
 * files of two folders and keeps which one "runs" and whether it is paused. Start it with
 *   java stubs/HomeTheatreServer.java MOVIES_DIR SERIES_DIR [PORT] [PASSWORD]
 * It answers the form POSTs of the app's Connector and prints each command it gets.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Each request body is split on & and =, URL-decoded into a map and handed to the synchronized
 * answer, which picks the command by its numeric id, checks the password only when one was given
 * at start, and builds the JSON reply by hand. Run's Position is the file's index in the sorted
 * list of relative paths, and PlayPause gives an error until a Run has succeeded, since it toggles
 * the state Run sets.
 */
public class HomeTheatreServer {
    /** Indexed by the app's Command ids. */
    static final String[] COMMANDS = {"", "MoviesList", "SeriesList", "Run", "PlayPause"};
    static Path movies, series;
    static String password;
    static String runningFile, runningType;
    static boolean paused;

    public static void main(String[] args) throws IOException {
        movies = Paths.get(args[0]);
        series = Paths.get(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 4444;
        password = args.length > 3 ? args[3] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer(form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on port " + port);
    }

    static synchronized String answer(Map<String, String> form) throws IOException {
        int id = Integer.parseInt(form.getOrDefault("command", "0"));
        String command = id > 0 && id < COMMANDS.length ? COMMANDS[id] : "unknown";
        System.out.println(command + " " + form);
        if (password != null && !password.equals(form.get("password"))) {
            return error("Неверный пароль");
        }
        boolean recursively = "true".equals(form.get("recursively"));
        switch (command) {
            case "MoviesList":
                return fileNames(list(movies, recursively));
            case "SeriesList":
                return fileNames(list(series, recursively));
            case "Run":
                String type = form.get("type");
                int position = list("series".equals(type) ? series : movies, recursively).indexOf(form.get("fileName"));
                if (position < 0) {
                    return error("Файл не найден: " + form.get("fileName"));
                }
                runningFile = form.get("fileName");
                runningType = type;
                paused = false;
                return "{\"status\":\"OK\",\"Position\":" + position + ",\"Info\":" + info() + "}";
            case "PlayPause":
                if (runningFile == null) {
                    return error("Ничего не запущено");
                }
                paused = !paused;
                return "{\"status\":\"OK\",\"Info\":" + info() + "}";
            default:
                return error("Неизвестная команда");
        }
    }

    static List<String> list(Path folder, boolean recursively) throws IOException {
        try (Stream<Path> files = Files.walk(folder, recursively ? Integer.MAX_VALUE : 1)) {
            return files.filter(Files::isRegularFile).map(file -> folder.relativize(file).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    static String fileNames(List<String> names) {
        return "{\"status\":\"OK\",\"fileNames\":["
                + names.stream().map(HomeTheatreServer::quote).collect(Collectors.joining(",")) + "]}";
    }

    static String info() {
        return "{\"fileName\":" + quote(runningFile) + ",\"type\":" + quote(runningType)
                + ",\"state\":" + quote(paused ? "paused" : "playing") + "}";
    }

    static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    static String quote(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
