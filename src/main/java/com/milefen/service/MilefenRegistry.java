/*
 * At startup, fetches database settings and a JWT secret from a remote configuration hub over HTTP
 * POST, and stores them in the static MilefenConfig instance. It then copies the results into the
 * injected Spring bean. Each fetch goes through httpRequestToMilefen, which sends the configured
 * token with a file name and parses the JSON reply. Any failed fetch or parse throws, which stops
 * bean creation.
 */
package com.milefen.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.milefen.model.MilefenConfig;
import com.milefen.model.MilefenConstant;

import in.bottomhalf.common.models.DatabaseProperties;
import in.bottomhalf.common.models.MilefenRequestModel;
import in.bottomhalf.common.models.MilefenResponse;
import in.bottomhalf.common.models.JwtSecret;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;

/**
 * With proxyBeanMethods false, calling milefenInitializer() directly runs it again rather than
 * returning the registered bean.
 */
@Configuration(proxyBeanMethods = false)
public class MilefenRegistry {
    @Autowired
    private MilefenConfig milefenConfig;
    @Autowired
    ObjectMapper mapper;

    /**
     * Runs once at startup, whatever useFilter says. The returned Object is only a placeholder;
     * the real effect is filling the injected config. The static instance must already hold a
     * configuration (ConfigurationCheckCondition loads it while MilefenSecurityConfig is scanned),
     * or the file-name check below throws. configurationCompleted is set last so
     * that code checking it sees the copied fields.
     */
    @Bean
    public Object milefenInitializer() throws Exception {
        // Hub results go into the static instance; the bean is only filled at the end.
        MilefenConfig milefenConfigInstance = MilefenConfig.getInstance();
        if (milefenConfigInstance.getDatasource() != null) {
            // Files are fetched one at a time in list order. Example: with files a then b, a is
            // added with order 1, then b's call renumbers a to 2 and adds b as 1, so the last file
            // read becomes the default.
            List<MilefenConfig.DatasourceModel> dataSources = milefenConfigInstance.getDatasource().stream().filter(x -> x.getFile() != null && !x.getFile().isEmpty()).toList();
            for (MilefenConfig.DatasourceModel datasource : dataSources) {
                readDataSource(datasource);
            }
        }
        if (milefenConfigInstance.getConfiguration().getFileName() != null && !milefenConfigInstance.getConfiguration().getFileName().isEmpty()) {
            readJwtSecret(milefenConfigInstance.getConfiguration().getFileName());
        }

        // An empty list instead of null makes getDefaultConnection throw "No default connection
        // found" rather than return null when nothing was loaded.
        if (milefenConfigInstance.getConnections() == null) {
            milefenConfig.setConnections(new ArrayList<>());
        } else {
            milefenConfig.setConnections(milefenConfigInstance.getConnections());
        }

        // Copies references, not contents, so the bean and the static instance share these lists
        // and objects afterwards.
        milefenConfig.setDatasource(milefenConfigInstance.getDatasource());
        milefenConfig.setConfiguration(milefenConfigInstance.getConfiguration());
        milefenConfig.setAuthorize(milefenConfigInstance.getAuthorize());
        milefenConfig.setSecrets(milefenConfigInstance.getSecrets());
        milefenConfig.setRecords(milefenConfigInstance.getRecords());
        milefenConfig.setConfigurationCompleted(true);
        return new Object();
    }

    /**
     * Success is judged by the statusCode field inside the parsed reply; the HTTP status line is
     * never checked, so a non-JSON error body fails in readValue instead.
     */
    private MilefenResponse httpRequestToMilefen(String fileName) throws Exception {
        MilefenConfig milefenConfigInstance = MilefenConfig.getInstance();
        MilefenRequestModel milefenRequestModel = MilefenRequestModel.Create(milefenConfigInstance.getConfiguration().getToken(), fileName);
        String requestBody = mapper.writeValueAsString(milefenRequestModel);
        String resultContent = postRequest(requestBody, milefenConfigInstance.getConfiguration().getUrl());
        MilefenResponse milefenResponse = mapper.readValue(resultContent, MilefenResponse.class);
        if (milefenResponse.statusCode != HttpStatus.OK.value()) {
            throw new Exception("Fail to get the Milefen token repository detail. Please check your configuration.");
        }
        return milefenResponse;
    }

    /**
     * Sets properties on the passed entry, which belongs to the static instance's datasource list,
     * before merging it into connections.
     */
    private void readDataSource(MilefenConfig.DatasourceModel datasource) throws Exception {
        MilefenConfig milefenConfigInstance = MilefenConfig.getInstance();
        MilefenResponse milefenResponse = httpRequestToMilefen(datasource.getFile());
        DatabaseProperties properties = mapper.readValue(milefenResponse.responseBody, DatabaseProperties.class);
        if (properties == null) {
            throw new Exception("No database configuration found in your milefen account.");
        }
        properties.validate();
        datasource.setProperties(properties);
        milefenConfigInstance.updateDatabaseProperties(datasource);
    }

    /**
     * Whether the new secret ends up primary is decided by addSecret's count-based rule.
     */
    private void readJwtSecret(String fileName) throws Exception {
        MilefenConfig milefenConfigInstance = MilefenConfig.getInstance();
        MilefenResponse milefenResponse = httpRequestToMilefen(fileName);
        JwtSecret secret = mapper.readValue(milefenResponse.responseBody, JwtSecret.class);
        if (secret == null) {
            throw new Exception("No database configuration found in your milefen account.");
        }

        milefenConfigInstance.addSecret(secret);
    }

    /**
     * Creates a new client for each call and sets no timeout. Each body line is appended with
     * "\n", so the result always ends in a newline when the body is not empty.
     */
    private String postRequest(String requestBody, String filePath) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(filePath)).header("Content-Type", MilefenConstant.ApplicationJson).POST(HttpRequest.BodyPublishers.ofString(requestBody)).build();

        try {
            // Blocks until the response headers arrive; the body is then read as a stream in the
            // platform's default charset.
            HttpResponse<InputStream> responseAsStream = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseAsStream.body()))) {
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }

                return content.toString();
            }
        } catch (Exception e) {
            // Rethrows as a plain Exception with only the message, so the original exception type
            // and cause are not kept.
            throw new Exception(e.getMessage());
        }
    }
}
