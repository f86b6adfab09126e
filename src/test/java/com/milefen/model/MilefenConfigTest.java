/*
 * Unit-tests how MilefenConfig picks its default secret and default connection, on plain instances
 * without a Spring context. The helpers build a JwtSecret from a key and a DatasourceModel from a
 * name, file and URL. The tests pin down how addSecret sets the primary flag, and that
 * getDefaultSecret and getDefaultConnection fall back to the first entry and throw on an empty
 * list. They also pin down how updateDatabaseProperties matches by file, appends when nothing
 * matches, and reorders so that the updated connection becomes the default.
 */
package com.milefen.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.bottomhalf.common.models.DatabaseProperties;
import in.bottomhalf.common.models.JwtSecret;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MilefenConfigTest {

    private JwtSecret secret(String key) {
        JwtSecret secret = new JwtSecret();
        secret.setKey(key);
        return secret;
    }

    private MilefenConfig.DatasourceModel connection(String name, String file, String url) {
        MilefenConfig.DatasourceModel connection = new MilefenConfig.DatasourceModel();
        connection.setName(name);
        connection.setFile(file);
        DatabaseProperties properties = new DatabaseProperties();
        properties.setUrl(url);
        connection.setProperties(properties);
        return connection;
    }

    @Test
    void addSecretMarksPrimaryByHowManyAreHeld() throws Exception {
        MilefenConfig config = new MilefenConfig();
        assertNull(config.getDefaultSecret());

        // With an empty list, the first secret added is marked primary.
        config.addSecret(secret("first"));
        assertTrue(config.getSecrets().get(0).isPrimary());

        config.getSecrets().get(0).setPrimary(false);
        // Even though the first secret was unmarked beforehand, adding a second makes the first
        // primary again and leaves the second unmarked.
        config.addSecret(secret("second"));
        assertTrue(config.getSecrets().get(0).isPrimary());
        assertFalse(config.getSecrets().get(1).isPrimary());
        assertEquals("first", config.getDefaultSecret().getKey());

        config.getSecrets().get(0).setPrimary(false);
        // With three held, the newest one becomes primary and is returned as the default.
        config.addSecret(secret("third"));
        assertTrue(config.getSecrets().get(2).isPrimary());
        assertEquals("third", config.getDefaultSecret().getKey());
    }

    @Test
    void defaultSecretFallsBackToTheFirstAndThrowsOnEmpty() throws Exception {
        MilefenConfig config = new MilefenConfig();
        // None of these is marked primary, so the default falls back to the first in the list.
        config.setSecrets(new ArrayList<>(List.of(secret("first"), secret("second"))));
        assertEquals("first", config.getDefaultSecret().getKey());

        config.setSecrets(new ArrayList<>());
        // Unlike a fresh config, whose default is null, an empty list throws.
        assertThrows(Exception.class, config::getDefaultSecret);
    }

    @Test
    void updateDatabasePropertiesMakesTheMatchedOrAddedEntryTheDefault() throws Exception {
        MilefenConfig config = new MilefenConfig();
        MilefenConfig.DatasourceModel matched = connection("main", "db.json", "jdbc:old/");
        MilefenConfig.DatasourceModel other = connection("other", null, "jdbc:other/");
        // Wrapped in an ArrayList because updateDatabaseProperties may append a connection, which
        // a List.of list would refuse.
        config.setConnections(new ArrayList<>(List.of(matched, other)));
        DatabaseProperties kept = matched.getProperties();

        // The update finds main by its file db.json, not its name. main gets order 1 and other
        // order 3, and main keeps its own properties object, with the new URL copied into it.
        config.updateDatabaseProperties(connection("db.json", "db.json", "jdbc:new/"));
        assertEquals(1, matched.getOrder());
        assertEquals(3, other.getOrder());
        assertSame(kept, matched.getProperties());
        assertEquals("jdbc:new/", kept.getUrl());
        assertSame(matched, config.getDefaultConnection());

        // A file that matches nothing is appended as a new connection; it becomes the default and
        // pushes main down to order 2.
        config.updateDatabaseProperties(connection("hub.json", "hub.json", "jdbc:hub/"));
        assertEquals(3, config.getConnections().size());
        assertEquals(2, matched.getOrder());
        assertEquals("jdbc:hub/", config.getDefaultConnection().getProperties().getUrl());

        // A matched connection whose properties are null still becomes the default after the
        // update.
        MilefenConfig.DatasourceModel empty = connection("late", "late.json", null);
        empty.setProperties(null);
        config.getConnections().add(empty);
        config.updateDatabaseProperties(connection("late.json", "late.json", "jdbc:late/"));
        assertSame(empty, config.getDefaultConnection());
    }

    @Test
    void defaultConnectionWithoutSecretsIsOrderOneOrTheFirstAndThrowsOnEmpty() throws Exception {
        MilefenConfig config = new MilefenConfig();
        MilefenConfig.DatasourceModel first = connection("first", null, "jdbc:first/");
        first.setOrder(2);
        MilefenConfig.DatasourceModel second = connection("second", null, "jdbc:second/");
        config.setConnections(new ArrayList<>(List.of(first, second)));
        // No connection holds order 1 yet, so the first in the list is chosen despite its order of
        // 2.
        assertSame(first, config.getDefaultConnection());

        second.setOrder(1);
        // Once second holds order 1, it wins over its place in the list.
        assertSame(second, config.getDefaultConnection());

        config.setConnections(new ArrayList<>());
        assertThrows(Exception.class, config::getDefaultConnection);
    }
}
