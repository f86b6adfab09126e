/*
 * Checks that Main.main prints exactly Hello world! followed by the platform line separator, by
 * swapping System.out for an in-memory stream.
 */
package com.milefen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void printsHelloWorld() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            Main.main(new String[0]);
        } finally {
            // Restoring in finally keeps System.out intact for later tests even if main throws.
            System.setOut(original);
        }
        assertEquals("Hello world!" + System.lineSeparator(), out.toString());
    }
}
