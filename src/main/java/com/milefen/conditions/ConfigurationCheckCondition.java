package com.milefen.conditions;

import com.milefen.model.MilefenConfig;

import org.springframework.boot.autoconfigure.condition.ConditionOutcome;
import org.springframework.boot.autoconfigure.condition.SpringBootCondition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Gates beans on the milefen useFilter setting. It runs the loader first because only that loader
 * fills the singleton, and repeated calls return early once loading has completed.
 */
public class ConfigurationCheckCondition extends SpringBootCondition {

    private final LoadMilefenConfigurationCondition milefenConfigurationCondition
            = new LoadMilefenConfigurationCondition();

    @Override
    public ConditionOutcome getMatchOutcome(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Load configuration
        milefenConfigurationCondition.getMatchOutcome(context, metadata);

        // Check if filter should be enabled
        MilefenConfig milefenConfig = MilefenConfig.getInstance();
        // Only useFilter decides the outcome; authorize routes play no part here.
        boolean enabled = milefenConfig.getConfiguration().isUseFilter();

        return enabled
                ? ConditionOutcome.match("Security enabled")
                : ConditionOutcome.noMatch("Security disabled");
    }

}
