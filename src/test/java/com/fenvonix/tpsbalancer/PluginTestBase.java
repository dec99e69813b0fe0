package com.fenvonix.tpsbalancer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test helper: each test starts its own fixture in a fresh folder; the server is stopped after it.
 */
abstract class PluginTestBase {

    @TempDir
    Path dir;
    PluginFixture fixture;

    @AfterEach
    void stopServer() {
        if (fixture != null) {
            fixture.stop();
        }
    }
}
