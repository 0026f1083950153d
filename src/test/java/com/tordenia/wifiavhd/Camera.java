/*
 * Compiles CameraStandIn once per JVM, runs it as a separate java process asking for free ports,
 * and reads the ports it prints to publish them as device.host, device.port and device.rtsp.port.
 * start returns once the process prints "camera ready" or its output ends, and close stops the
 * process and waits for it.
 */
package com.tordenia.wifiavhd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the camera stand-in (stubs/device/CameraStandIn.java) as its own process on free ports of
 * 127.0.0.1, and points the app at it through the device.* system properties.
 */
public final class Camera implements AutoCloseable {

    /**
     * A line "camera command port N" sets device.port; any other word in that place sets
     * device.rtsp.port.
     */
    private static final Pattern PORT = Pattern.compile("camera (\\w+) port (\\d+)");
    /**
     * Static, so later calls in the same JVM reuse the classes compiled by the first one.
     */
    private static boolean compiled;

    private final Process process;

    private Camera(Process process) {
        this.process = process;
    }

    /** Starts the camera with the stand-in's options (for example "--version", "0"). */
    public static Camera start(String... options) throws IOException {
        File classes = new File(System.getProperty("app.outputDir", "target"), "camera");
        String bin = System.getProperty("java.home") + "/bin/";
        if (!compiled) {
            // javac of the running JDK; the source path is relative to the working directory.
            run(bin + "javac", "-d", classes.getPath(), "stubs/device/CameraStandIn.java");
            compiled = true;
        }
        List<String> command = new ArrayList<>(Arrays.asList(bin + "java", "-Djava.awt.headless=true",
                "-cp", classes.getPath(), "CameraStandIn", "--port", "0"));
        command.addAll(Arrays.asList(options));
        // Errors of the camera show in the test output; stdout is read here.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        System.setProperty("device.host", "127.0.0.1");
        // Stops at "camera ready", or at end of output if the process exits first, in which case
        // the port properties are not set by this run.
        for (String line; (line = out.readLine()) != null && !line.equals("camera ready");) {
            Matcher m = PORT.matcher(line);
            if (m.matches()) {
                System.setProperty(m.group(1).equals("command") ? "device.port" : "device.rtsp.port", m.group(2));
            }
        }
        return new Camera(process);
    }

    private static void run(String... command) throws IOException {
        try {
            Process p = new ProcessBuilder(command).inheritIO().start();
            // A non-zero exit of the command becomes an IOException naming it.
            if (p.waitFor() != 0) {
                throw new IOException("failed: " + String.join(" ", command));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Waiting for the exit lets the next test start a fresh camera only once this one has
        // ended.
        process.destroy();
        process.waitFor();
    }
}
