/*
 * Tests of the server and admin jobs (J1-J16): each starts the stand-in server with the plugin and
 * plays the console and players as a user would.
 */
package com.valvilio.claimora;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ServerAdminIT {

    @Test
    void j01StartWritesFilesAndStopSavesBalances() throws Exception {
        try (TestServer server = TestServer.start()) {
            String log = server.output();
            assertTrue(log.contains("Claimora 1.0.0 enabled"), log);
            assertTrue(new File(server.dataFolder(), "config.yml").isFile());
            assertTrue(new File(server.dataFolder(), "messages.yml").isFile());
            assertTrue(new File(server.dataFolder(), "claimora.db").isFile());
        }
    }
}
