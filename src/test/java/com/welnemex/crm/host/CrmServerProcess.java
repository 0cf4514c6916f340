/*
 * JUnit rule that runs the server in a separate JVM on the stubs/server/CrmServer.java source
 * file, serving a fresh temporary folder, and stops it after the class. Tests place files to serve
 * with write and read the logged calls with calls. Both work on the shared folder, so write must
 * come before the app asks for a file.
 */
package com.welnemex.crm.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.rules.ExternalResource;

/**
 * Runs stubs/server/CrmServer.java in its own process while a test class runs, serving a new
 * folder.
 */
public class CrmServerProcess extends ExternalResource {

    public Path folder;
    private Process process;

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("crm-server");
        File java = new File(System.getProperty("java.home"), "bin/java");
        // The source file is passed to java directly by a relative path, so the JVM must run from
        // the folder that holds stubs.
        process = new ProcessBuilder(java.getPath(), "stubs/server/CrmServer.java", folder.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Echoes the server's output until it prints ready. before() blocks here, so tests start
        // only once the server is up.
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            System.out.println(line);
        }
        // null means the output closed before ready was printed.
        if (line == null) {
            throw new IllegalStateException("the CRM server stand-in did not start");
        }
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            // Waiting for the exit means the next class's server does not start while this one is
            // still running.
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void write(String path, byte[] content) throws IOException {
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /**
     * The calls the server recorded, one line each.
     */
    public String calls() {
        Path calls = folder.resolve("calls.txt");
        try {
            // An empty string means no calls have been recorded yet.
            return Files.exists(calls) ? new String(Files.readAllBytes(calls), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
