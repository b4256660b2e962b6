package com.example.vaadingraphviz;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Runs stubs/ChartServer.java on the port that the chart.port property names, for the tests. */
final class ChartServerProcess {

    private static Process process;

    static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        int port = Integer.getInteger("chart.port");
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChartServer.java",
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/chart-server.log")).start();
        for (int tries = 0; tries < 300; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the chart server did not start on port " + port);
    }

    static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }
}
