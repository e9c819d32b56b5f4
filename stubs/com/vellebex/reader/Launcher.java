// Stand-in launcher for the phone's home screen: starts the app under Robolectric with the desktop
// and training station stand-ins on the LAN of stubs/lan/bin/java, then reads typed lines (see the
// README) and plays the phone's screen, camera and user through Phone.
package com.vellebex.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        Phone phone = new Phone(System.out).start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // Input ended.
            }
            lines.add("quit");
        }, "launcher input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // The main looper runs while the user is idle, so late replies still reach the page.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                phone.pump();
                continue;
            }
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "post": phone.post(words[1], words.length > 2 ? words[2] : "{}"); break;
                    case "pair": phone.pair(); break;
                    case "cancel": phone.cancel(); break;
                    case "scan": phone.scan(words.length > 1 ? line.trim().substring(5).trim() : null); break;
                    case "dialog": phone.dialog(Integer.parseInt(words[1])); break;
                    case "allow-installs": phone.allowInstalls(); break;
                    case "back": phone.back(); break;
                    case "pause": phone.pause(); break;
                    case "resume": phone.resume(); break;
                    case "station": System.out.println("istasyon: " + (phone.stationReadsShownQr() ? "şoför QR’ı okundu" : "QR tanınmadı")); break;
                    case "quit": return;
                    default: System.out.println("? post ACTION JSON | pair | cancel | scan [TEXT] | dialog N | allow-installs | back | pause | resume | station | quit");
                }
            } catch (Exception | AssertionError failed) {
                System.out.println("hata: " + failed);
            }
        }
    }
}
