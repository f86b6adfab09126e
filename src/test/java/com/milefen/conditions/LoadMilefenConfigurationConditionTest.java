/*
 * Drives LoadMilefenConfigurationCondition directly with mock environments and checks, through the
 * MilefenConfig singleton, what it binds. The condition's messages go to System.err, which load
 * captures and returns as a string. The single test runs its steps in order against that shared
 * singleton state: incomplete settings leave the configuration unfinished, a full set finishes it,
 * and a later load does not overwrite it.
 */
package com.milefen.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.milefen.model.MilefenConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.mock.env.MockEnvironment;

class LoadMilefenConfigurationConditionTest {

    private final LoadMilefenConfigurationCondition loader = new LoadMilefenConfigurationCondition();

    /**
     * Only getEnvironment is stubbed; any other call on the mock gets Mockito's defaults, such as
     * null.
     */
    private ConditionContext contextOf(MockEnvironment env) {
        ConditionContext context = mock(ConditionContext.class);
        when(context.getEnvironment()).thenReturn(env);
        return context;
    }

    private String load(MockEnvironment env) {
        PrintStream original = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err));
        try {
            // The outcome is dropped and the annotation metadata passed as null; the test judges
            // the call only by its stderr text and the singleton's state.
            loader.getMatchOutcome(contextOf(env), null);
        } finally {
            System.setErr(original);
        }
        return err.toString();
    }

    @Test
    void missingSettingsAreReportedAndFullSettingsAreBoundOnce() {
        // One instance is read throughout, so each step sees what earlier loads left in it, and
        // the order of the steps matters.
        MilefenConfig config = MilefenConfig.getInstance();

        assertTrue(load(new MockEnvironment()).contains("No milefen configuration found"));
        assertFalse(config.isConfigurationCompleted());
        // A secret without a gateway or service section is still refused.
        assertTrue(load(new MockEnvironment().withProperty("milefen.jwt-secret.key", "k"))
                .contains("Gateway or Service configuration is mandatory."));
        assertFalse(config.isConfigurationCompleted());

        // Both sections are given, and the assertions below show that the gateway one is taken.
        // connections[0] gives way to a single connection named default with order 1, built from
        // spring.datasource, and the secret list gets one entry.
        load(new MockEnvironment()
                .withProperty("milefen.configuration-service.token", "service")
                .withProperty("milefen.configuration-gateway.token", "gateway")
                .withProperty("milefen.configuration-gateway.gateway-service", "true")
                .withProperty("milefen.jwt-secret.key", "secret")
                .withProperty("milefen.connections[0].name", "replaced")
                .withProperty("spring.datasource.url", "jdbc:mariadb://localhost:3306/")
                .withProperty("spring.datasource.user-id", "milefen"));
        assertTrue(config.isConfigurationCompleted());
        assertEquals("gateway", config.getConfiguration().getToken());
        assertTrue(config.getConfiguration().isGatewayService());
        assertEquals("secret", config.getSecrets().get(0).getKey());
        assertEquals(1, config.getConnections().size());
        MilefenConfig.DatasourceModel connection = config.getConnections().get(0);
        assertEquals("default", connection.getName());
        assertEquals(1, connection.getOrder());
        assertEquals("milefen", connection.getProperties().getUserId());

        // With the configuration already completed, a second load with a new service token changes
        // neither the token nor the secret count.
        load(new MockEnvironment().withProperty("milefen.configuration-service.token", "again"));
        assertEquals("gateway", config.getConfiguration().getToken());
        assertEquals(1, config.getSecrets().size());
        // use-filter is not set, so the security chain stays off
        assertFalse(new ConfigurationCheckCondition().getMatchOutcome(contextOf(new MockEnvironment()), null).isMatch());
    }
}
