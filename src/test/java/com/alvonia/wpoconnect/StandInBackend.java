package com.alvonia.wpoconnect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Runs the backend stand-in (stubs/backend) as a process of its own, once per test JVM, and waits
 * for the app's answers from it on the main looper.
 */
final class StandInBackend {

    private StandInBackend() {
    }

    static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        String dir = System.getProperty("backend.dir");
        String source = System.getProperty("backend.source");
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", dir + "/json.jar", source + "/Backend.java",
                dir + "/backend.jks", System.getProperty("javax.net.ssl.trustStorePassword"),
                source + "/data.json")
                .redirectErrorStream(true)
                .redirectOutput(new File(dir, "backend.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            if (!process.isAlive()) {
                throw new IllegalStateException("backend stand-in stopped; see " + dir + "/backend.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Everything the stand-in has stored from the app's requests. */
    static JSONObject state() throws Exception {
        try (Scanner in = new Scanner(new URL("https://backend.example/_state").openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Idles the main looper, where Volley delivers, until the condition holds or 15 s pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
