package standin.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in host once per test JVM (Surefire forks one JVM per test class) and runs typed lines
 * through it, as a player types them at the start command. Also runs the start command itself as a separate
 * process, for what needs a fresh server (restarts, files present before the start).
 */
public final class HostHarness {
    private static Host host;
    private static Path directory;

    private HostHarness() {}

    /** The host with Mega Showdown installed; started on first use. */
    public static synchronized Host host() {
        return host(true);
    }

    public static synchronized Host host(boolean megaShowdown) {
        if (host == null) {
            try {
                directory = Files.createTempDirectory("cobblecoop-host");
                host = Host.start(directory, megaShowdown, new PrintStream(OutputStream.nullOutputStream(), true, StandardCharsets.UTF_8));
            } catch (Exception failure) {
                throw new IllegalStateException("The host did not start", failure);
            }
        }
        return host;
    }

    /** The folder holding the server's and the players' game folders. */
    public static Path directory() {
        host();
        return directory;
    }

    /** Runs the lines in order and returns everything they printed. */
    public static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(host().run(line));
        return out.toString();
    }

    /** Runs the start command (java with the agent, standin.host.Host) on the lines; returns its standard output. */
    public static String runProcess(Path dir, List<String> options, String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("agent.jar"), "-XX:-OmitStackTraceInFastThrow", "-cp", System.getProperty("java.class.path"),
                "standin.host.Host", "--dir", dir.toString()));
        command.addAll(options);
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (var input = process.getOutputStream()) {
            input.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        process.getInputStream().transferTo(out);
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return out.toString(StandardCharsets.UTF_8);
    }
}
