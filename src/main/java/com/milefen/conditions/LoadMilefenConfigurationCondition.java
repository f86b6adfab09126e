package com.milefen.conditions;

import com.milefen.model.MilefenConfig;

import in.bottomhalf.common.models.DatabaseProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class LoadMilefenConfigurationCondition  {

    /**
     * Binds milefen.* and spring.datasource.* into the MilefenConfig singleton once. Later calls
     * return immediately after the completed flag is set.
     */
    public void getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        MilefenConfig milefenConfigInstance = MilefenConfig.getInstance();
        if (milefenConfigInstance.isConfigurationCompleted()) {
            return;
        }

        Environment env = context.getEnvironment();
        Binder binder = Binder.get(env);

        try {
            // Bind properties
            BindResult<MilefenConfig> milefenResult = binder.bind("milefen", MilefenConfig.class);
            MilefenConfig milefenConfig = milefenResult.orElse(null);

            BindResult<DatabaseProperties> datasourceProperties = binder.bind("spring.datasource", DatabaseProperties.class);
            DatabaseProperties databaseProperties = datasourceProperties.orElse(null);

            if (milefenConfig == null) {
                throw new Exception("⚠️ No milefen configuration found in application.yml");
            }

            // Default datasource setup
            if (databaseProperties != null) {
                List<MilefenConfig.DatasourceModel> connections = new ArrayList<>();
                MilefenConfig.DatasourceModel datasource = new MilefenConfig.DatasourceModel();
                datasource.setProperties(databaseProperties);
                datasource.setOrder(1);
                datasource.setName("default");
                connections.add(datasource);
                // When spring.datasource is present, the milefen connections list is replaced by a
                // single connection named default with order 1.
                milefenConfig.setConnections(connections);
            }

            // Apply configuration to singleton
            milefenConfigInstance.initialize(milefenConfig);
            // Set only after initialize succeeds, so a failed attempt leaves the flag false and
            // the next call binds again.
            milefenConfigInstance.setConfigurationCompleted(true);

            System.out.println("✅ MileFen configuration successfully loaded");

        } catch (Exception e) {
            // Any failure, including a missing milefen section, is only logged and is not
            // rethrown.
            System.err.println("❌ Failed to bind MileFen configuration: " + e.getMessage());
        }
    }

}
