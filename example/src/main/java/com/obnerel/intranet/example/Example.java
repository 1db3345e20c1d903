/*
 * Reads commands from standard input and hands each one to a Host, one line at a time. It prints
 * the login output first, then echoes every line with "> " in front, followed by what that command
 * produced. At end of input it stops the host.
 */
package com.obnerel.intranet.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The example: the host's part in a stand-in world. It loads the mod, logs the player in, then runs
 * one command per line from standard input until its end, printing what each one gives back.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        // Set before the Host is built, so a value given on the command line wins and the default
        // list applies only when none was given.
        System.setProperty("intranet.mods", System.getProperty("intranet.mods",
                "money,tycooncalendar,mekanism,ae2,create,modern_industrialization,solarflux"));
        Host host = new Host();
        host.login.forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            try {
                host.run(line).forEach(System.out::println);
            } catch (RuntimeException e) {
                // A failing command, such as a bad number, is reported and the loop goes on with
                // the next line; an IOException from reading ends main without stop.
                System.out.println("error: " + e);
            }
        }
        host.stop();
    }
}
