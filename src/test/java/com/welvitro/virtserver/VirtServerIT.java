/*
 * Starts the packaged jar from target as separate java processes, each with user.home set to a
 * JUnit temporary folder, and checks command-line jobs and a running server from outside. Each
 * test writes its own YAML config with free HTTP ports and an H2 file database in that folder, so
 * runs share no state. Helpers build the command line and run a job to its end with a time limit
 * and exit-code check. They also wait for the server port before requests go out with Basic
 * credentials.
 */
package com.welvitro.virtserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged jar the way its users run it, on a temporary user home.
 */
class VirtServerIT {
    /**
     * Relative to the working directory, so the tests expect to run from the project root after
     * the jar is packaged.
     */
    private static final String JAR = Path.of("target", "virt-server.jar").toAbsolutePath().toString();
    /**
     * The default user's credentials, also posted as JSON in the login check.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder()
            .encodeToString("defaultUser:svp4ever".getBytes(StandardCharsets.UTF_8));

    @Test
    void addsThenListsUsersInTheHomeThatMinusBNames(@TempDir Path home) throws Exception {
        // No config file is named: -b makes <home>/.readyapi/virt-server/virt-server.yml the one found.
        Path configDir = Files.createDirectories(home.resolve(".readyapi/virt-server"));
        // The jobs' user.home is elsewhere, so only -b can lead them to this config under home.
        writeConfig(configDir, freePort(), freePort());
        Path elsewhere = Files.createDirectories(home.resolve("elsewhere"));

        // -a adds login:password; exit code 0 is the only sign of success here.
        assertEquals(0, runJob(elsewhere, "-b", home.toString(), "-a", "alice:Secret1").waitFor());
        Process list = runJob(elsewhere, "-b", home.toString(), "-u");
        // Output is read to its end before waitFor, so a full pipe cannot block the job.
        String output = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, list.waitFor());
        // The listing shows each user as name - [roles], and a user added with -a gets
        // DEFAULT_USER.
        assertTrue(output.contains("alice - [DEFAULT_USER]"), output);

        // -d deletes the user, after which the listing no longer contains it.
        assertEquals(0, runJob(elsewhere, "-b", home.toString(), "-d", "alice").waitFor());
        assertFalse(runToEnd(elsewhere, 0, "-b", home.toString(), "-u").contains("alice"));
    }

    @Test
    void helpUnknownAndLicenceOptionsExitAsTheServerSays(@TempDir Path home) throws Exception {
        Path config = writeConfig(home, freePort(), freePort());

        // Both -h and an unknown option print the usage text and exit 0.
        assertTrue(runToEnd(home, 0, "-h", config.toString()).contains("usage: virtserver.sh"));
        assertTrue(runToEnd(home, 0, "--no-such-option", config.toString()).contains("usage: virtserver.sh"));
        // -x with no licence activated reports there is nothing to deactivate and exits 0.
        assertTrue(runToEnd(home, 0, "-x", config.toString()).contains("nothing to deactivate"));
        // Without -DrequireHttps=false, an http-only config is refused with exit code 255.
        assertTrue(runToEnd(home, 255, config.toString()).contains("only https connector is supported"));
        // No licence allows a virtual service here, so a start that asks for one ends.
        runToEnd(home, 255, "-DrequireHttps=false", "-licenseprompt", config.toString());
    }

        /**
         * The job's user.home is root/opt/app/bin while -w names root; the vmoptions.txt directly
         * under root is the one expected to change.
         */
        @Test
    void minusWRewritesTheUserHomeInTheVmOptions(@TempDir Path root) throws Exception {
        Path home = Files.createDirectories(root.resolve("opt/app/bin"));
        Path vmOptions = root.resolve("vmoptions.txt");
        Files.writeString(vmOptions, "-Xmx1g\n-Duser.home=/old\n");
        Path config = writeConfig(home, freePort(), freePort());

        assertEquals(0, runJob(home, "-w", root.toString(), config.toString()).waitFor());

        // Only the -Duser.home line changes, to the -w root; -Xmx1g stays as it was.
        assertEquals(List.of("-Xmx1g", "-Duser.home=" + root), Files.readAllLines(vmOptions));
        // The previous contents are expected to survive in a .bak file beside it.
        assertTrue(Files.exists(root.resolve("vmoptions.txt.bak")));
    }

    @Test
    void plainStartServesTheApiAndTheWebsocket(@TempDir Path home) throws Exception {
        // The same port is reused for the restart at the end, so base stays valid for both
        // servers.
        int port = freePort();
        Path config = writeConfig(home, port, freePort());
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://localhost:" + port;
        Process server = startServer(home, config, port);
        try {
            // A JSON login must return a loginTicket; every later call uses Basic auth instead.
            HttpResponse<String> login = send(client, HttpRequest.newBuilder(URI.create(base + "/api/v3/users/login"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"login\":\"defaultUser\",\"password\":\"svp4ever\"}")));
            assertEquals(200, login.statusCode(), login.body());
            assertTrue(login.body().contains("loginTicket"), login.body());

            assertEquals(200, send(client, authorized(base + "/api/v3/info/about")).statusCode());
            assertEquals(200, send(client, authorized(base + "/api/v1.2/deployments")).statusCode());
            // Starting a deployment gets 403 here, while reads and settings changes answer 200.
            assertEquals(403, send(client, authorized(base + "/api/v3/deployments/1/start")
                    .POST(HttpRequest.BodyPublishers.noBody())).statusCode());
            // This change and the server name are read back after the restart below.
            assertEquals(200, send(client, authorized(base + "/api/v3/config?maxTransactionLog=50")
                    .PUT(HttpRequest.BodyPublishers.noBody())).statusCode());
            assertEquals(200, send(client, authorized(base + "/api/v3/info/servername")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"friendlyName\":\"lab server\"}"))).statusCode());

            // Completed by the first text frame the socket receives.
            CompletableFuture<String> frame = new CompletableFuture<>();
            WebSocket socket = client.newWebSocketBuilder().subprotocols("v1.2")
                    .buildAsync(URI.create("ws://localhost:" + port + "/api/socket"), new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                            frame.complete(data.toString());
                            return null;
                        }
                    }).get(20, TimeUnit.SECONDS);
            // The server must accept and echo the requested v1.2 subprotocol.
            assertEquals("v1.2", socket.getSubprotocol());

            HttpResponse<String> tag = send(client, authorized(base + "/api/v3/tags")
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"blue\"}")));
            // Creating a tag answers 201 and should push a frame naming the tag to the open
            // socket.
            assertEquals(201, tag.statusCode(), tag.body());
            assertTrue(frame.get(20, TimeUnit.SECONDS).contains("blue"));
            // abort closes the socket at once without a closing handshake.
            socket.abort();

            // A second instance on the same home, with its own ports and database, is refused.
            Path other = writeConfig(Files.createDirectories(home.resolve("other")), freePort(), freePort());
            // Output goes to a file rather than a pipe, so nothing has to drain it while waiting.
            Path secondLog = home.resolve("second.log");
            Process second = new ProcessBuilder(command(home, "-DrequireHttps=false", other.toString()))
                    .redirectErrorStream(true).redirectOutput(secondLog.toFile()).start();
            boolean exited = second.waitFor(120, TimeUnit.SECONDS);
            // Only matters if the 120-second wait timed out; the log is read and asserted
            // afterwards.
            second.destroyForcibly();
            String output = Files.readString(secondLog);
            assertTrue(exited, output);
            // 255 is the exit code of a refused start, as for the http-only config.
            assertEquals(255, second.exitValue(), output);
            assertTrue(output.contains("Another instance of Virt-Server already running"), output);
        } finally {
            // The first server must be gone before a new one can use the same home and port below;
            // finally also stops it when an assertion fails.
            stop(server);
        }

        // The configuration change and the server name survive a restart.
        server = startServer(home, config, port);
        try {
            // Checks the values written before the restart: maxTransactionLog 50 and the friendly
            // name.
            assertTrue(send(client, authorized(base + "/api/v3/config")).body().contains("\"maxTransactionLog\":50"));
            assertTrue(send(client, authorized(base + "/api/v3/info/servername")).body().contains("\"friendlyName\":\"lab server\""));
        } finally {
            stop(server);
        }
    }

    /**
     * Appends to server.log in the home so both runs of a test keep their output. It returns once
     * the port accepts connections and fails if the process dies first.
     */
    private static Process startServer(Path home, Path config, int port) throws Exception {
        Process server = new ProcessBuilder(command(home, "-DrequireHttps=false", config.toString()))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("server.log").toFile()))
                .start();
        waitForPort(port, server);
        return server;
    }

    private static void stop(Process server) throws InterruptedException {
        // destroy asks for a normal end; the wait gives the process up to 30 seconds, and its
        // result is not checked.
        server.destroy();
        server.waitFor(30, TimeUnit.SECONDS);
    }

    private static HttpRequest.Builder authorized(String uri) {
        return HttpRequest.newBuilder(URI.create(uri)).header("Authorization", BASIC);
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Minimal Dropwizard config at home/virt-server.yml: one plain http application connector, one
     * admin connector, and an H2 file database svp-db in the same folder with user sa and an empty
     * password.
     */
    private static Path writeConfig(Path home, int port, int adminPort) throws IOException {
        Path config = home.resolve("virt-server.yml");
        Files.writeString(config, String.join("\n",
                "server:",
                "  type: default",
                "  applicationConnectors:",
                "    - type: http",
                "      port: " + port,
                "  adminConnectors:",
                "    - type: http",
                "      port: " + adminPort,
                "database:",
                "  driverClass: org.h2.Driver",
                "  url: jdbc:h2:file:" + home.resolve("svp-db"),
                "  user: sa",
                "  password: \"\"",
                ""));
        return config;
    }

    /**
     * Only a leading -D argument goes before -jar, where it becomes a JVM system property; the
     * rest follow the jar as program arguments. For example, ("-DrequireHttps=false", cfg) gives
     * java -Duser.home=<home> -DrequireHttps=false -jar <jar> cfg.
     */
    private static List<String> command(Path home, String... args) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home));
        if (args.length > 0 && args[0].startsWith("-D")) {
            command.add(args[0]);
            args = java.util.Arrays.copyOfRange(args, 1, args.length);
        }
        command.add("-jar");
        command.add(JAR);
        command.addAll(List.of(args));
        return command;
    }

    /**
     * Logs to a temporary file under home and waits at most 120 seconds, killing the job if it is
     * still running. It then asserts the job exited with exitCode and returns the log text.
     */
    private static String runToEnd(Path home, int exitCode, String... args) throws Exception {
        Path log = Files.createTempFile(home, "job", ".log");
        Process job = new ProcessBuilder(command(home, args)).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean exited = job.waitFor(120, TimeUnit.SECONDS);
        job.destroyForcibly();
        String output = Files.readString(log);
        assertTrue(exited, output);
        assertEquals(exitCode, job.exitValue(), output);
        return output;
    }

    /**
     * Starts without waiting; output stays on the pipe for the caller to read or ignore.
     */
    private static Process runJob(Path home, String... args) throws IOException {
        return new ProcessBuilder(command(home, args)).redirectErrorStream(true).start();
    }

    /**
     * Binds port 0 so the OS picks an unused port, then closes it at once; the port is only
     * likely, not certain, to be free when the server binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 500 ms for up to 120 seconds until a TCP connect succeeds. It fails at once if
     * the server process has exited, since that process can no longer open the port.
     */
    private static void waitForPort(int port, Process server) throws Exception {
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            assertTrue(server.isAlive(), "the server exited");
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("the server did not open port " + port);
    }
}
