package cz.renlelix.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** The API v1 stand-in (stubs/server/ApiServer.java) as its own process on a free port, fresh data each start. */
final class Server implements AutoCloseable {
    private final Process process;
    private final List<String> output = new ArrayList<>();
    final int port;

    Server() throws IOException {
        this(3600);
    }

    Server(int accessSeconds) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/ApiServer.java", "0", Integer.toString(accessSeconds))
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = reader.readLine();
        if (first == null || !first.startsWith("listening on ")) throw new IOException("Stand-in did not start: " + first);
        port = Integer.parseInt(first.substring("listening on ".length()).trim());
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) synchronized (output) { output.add(line); }
            } catch (IOException ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    String address() {
        return "localhost:" + port;
    }

    /** The last six-digit code printed as "PREFIX to RECIPIENT: CODE" (mail or sms), waiting up to 10 s. */
    String code(String prefix, String recipient) {
        Pattern pattern = Pattern.compile(Pattern.quote(prefix + " to " + recipient + ": ") + "([0-9]{6})");
        return awaitLine(pattern).group(1);
    }

    /** Waits up to 10 s for an output line matching the pattern. */
    Matcher awaitLine(Pattern pattern) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            synchronized (output) {
                for (int i = output.size() - 1; i >= 0; i--) {
                    Matcher matcher = pattern.matcher(output.get(i));
                    if (matcher.find()) return matcher;
                }
            }
            Ui.sleep();
        }
        throw new AssertionError("No output line " + pattern + " in " + output);
    }

    /** A request outside the app, such as the billing control; answers the response body. */
    String post(String path, String json, String bearer) throws IOException {
        return post(path, json, bearer, null);
    }

    /** As post, sent as the given method (X-HTTP-Method-Override) when one is given. */
    String post(String path, String json, String bearer, String method) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (method != null) connection.setRequestProperty("X-HTTP-Method-Override", method);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (var input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sets the billing stand-in (plan, credit, movements, invoices): the test-only control request. */
    void billing(String json) throws IOException {
        post("/test/billing", json, null);
    }

    @Override public void close() {
        process.destroy();
    }
}
