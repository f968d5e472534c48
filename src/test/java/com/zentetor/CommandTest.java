/*
 * Checks that the plugin loads from plugin.yml and logs its enable line, that the status and usage
 * replies read as expected under both the command name and its alias, that a non-op player is
 * refused until made op, and that stopping the server logs the disable line.
 */
package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    @Test
    void loadsFromPluginYmlAndAnswersByNameOrAliasToPermittedSendersOnly() {
        assertTrue(logged("Mythical AC enabled"));
        String status = console("mac");
        assertTrue(status.contains("checks off: none"), status);
        assertTrue(status.contains("cloaking: fakeores=on hide=on"), status);
        assertTrue(status.contains("/mac info <player> | history <player> | top"), status);
        assertTrue(console("zentetor top").contains("(nobody flagged)"));
        assertEquals("/mac info <player>", console("mac info"));

        Player guest = server.join("Guest");
        server.dispatch(guest, "mac top");
        assertEquals(1, said(guest).size());
        assertTrue(said(guest).get(0).contains("may not use"));
        guest.op = true;
        server.dispatch(guest, "mac top");
        assertTrue(said(guest).get(2).contains("(nobody flagged)"));

        stopServer();
        assertTrue(logged("Mythical AC disabled."));
    }
}
