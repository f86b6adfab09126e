/*
 * Holds the application's settings: datasource entries, the chosen gateway or service
 * configuration, database connections and JWT secrets, plus a nested model class for each.
 * Connections carry an order number and secrets a primary flag. getDefaultConnection and
 * getDefaultSecret use these to pick one default, and fall back to the first list element.
 * updateDatabaseProperties and addSecret grow these lists as remote files are read, and initialize
 * copies another instance's settings into this one. The static instance and the Spring bean are
 * separate objects, and their fields can end up pointing at the same lists.
 */
package com.milefen.model;

import in.bottomhalf.common.models.DatabaseProperties;
import in.bottomhalf.common.models.JwtSecret;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Spring creates this bean, and getInstance() keeps a separate static instance. MilefenRegistry
 * fills the static one first and then copies its fields into the bean.
 */
@Component
public class MilefenConfig {
    /**
     * Single secret read from configuration; initSecrets appends it to secrets, and nothing here
     * reads it directly.
     */
    private JwtSecret jwtSecret;
    /**
     * Entries whose file is set name a remote file to fetch; MilefenRegistry reads these before
     * copying the list into the bean.
     */
    private List<DatasourceModel> datasource;
    private AuthorizeModel authorize;
    private ConfigurationModel configurationGateway;
    private ConfigurationModel configurationService;
    /**
     * Filled from configurationGateway or configurationService by initConfiguration, with the
     * gateway winning when both are set.
     */
    private ConfigurationModel configuration;
    /**
     * The entry with order 1 is the default; other entries keep whatever order they were given.
     */
    private List<DatasourceModel> connections;
    /**
     * The first entry flagged primary is the default secret.
     */
    private List<JwtSecret> secrets;
    private List<String> appSettingFiles;
    private Map<String, KeyValueRecord> records;
    private boolean useDbConfigFromMilefen;
    private boolean useTokenSecretFromMilefen;
    private boolean isMilefenDataLoadingCompleted;
    private boolean configuredFromMilefen;
    private boolean configurationCompleted;

    /**
     * MilefenRegistry sets this to true only after it has copied every other field into the bean.
     */
    public boolean isConfigurationCompleted() {
        return configurationCompleted;
    }

    public void setConfigurationCompleted(boolean configurationCompleted) {
        this.configurationCompleted = configurationCompleted;
    }

    /**
     * Lazily creates the static instance; the lock and second null check stop two threads that
     * both saw null from each creating one.
     */
    public static MilefenConfig getInstance() {
        if (INSTANCE == null) {
            synchronized (MilefenConfig.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MilefenConfig();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * With exactly one secret already held, that one is marked primary and the new one is left as
     * it came; with zero or two or more, the new one is marked primary. Either way the new secret
     * goes to the end of the list.
     */
    public void addSecret(JwtSecret secret) {
        if (this.secrets == null){
            this.secrets = new ArrayList<>();
        }

        if(secrets.size() == 1){
            secrets.stream().findFirst().get().setPrimary(true);
        }
        else{
            secret.setPrimary(true);
        }
        this.secrets.add(secret);
    }

    /**
     * Renumbers every existing connection to 2, 3, 4… so that order 1 is free for the entry
     * matched or added below. getDefaultConnection treats order 1 as the default. A null
     * connections list starts empty, and the match compares each connection's file with the
     * datasource's name.
     */
    public void updateDatabaseProperties(DatasourceModel datasource) {
        if (this.getConnections() == null) {
            this.setConnections(new ArrayList<>());
        }
        // Works on the live list, so both the renumbering and the append below change the stored
        // connections directly.
        List<DatasourceModel> connections = this.getConnections();
        int count = 1;
        for(DatasourceModel con : connections){
            count++;
            con.setOrder(count);
        }

        count = connections.size() + 1;
        // Only connections with a non-null file can match, and the first match in list order is
        // used.
        Optional<DatasourceModel> record = connections.stream().filter(x -> x.getFile() != null && x.getFile().equals(datasource.getName())).findFirst();
        if(record.isPresent()){
            if(record.get().getProperties() == null){
                record.get().setProperties(datasource.getProperties());
                record.get().setOrder(1);
            }
            else {
                // Copies five fields into the existing properties object in place, so anything
                // else holding that object sees the new values.
                DatabaseProperties property = record.get().getProperties();
                record.get().setOrder(1);
                property.setDatabase(datasource.getProperties().getDatabase());
                property.setUrl(datasource.getProperties().getUrl());
                property.setPassword(datasource.getProperties().getPassword());
                property.setUserId(datasource.getProperties().getUserId());
                property.setDriverClassName(datasource.getProperties().getDriverClassName());
            }
        }
        else{
            // The new entry takes the datasource's name but no file, and it goes to the end of the
            // list with order 1. Example: with connections A and B, A becomes 2, B becomes 3, and
            // the new entry is 1.
            DatasourceModel propertyModel = new DatasourceModel();
            propertyModel.setProperties(datasource.getProperties());
            propertyModel.setName(datasource.getName());
            propertyModel.setOrder(1);
            connections.add(propertyModel);
        }
    }

    /**
     * Either configurationGateway or configurationService must be set, or initialization fails
     * with an exception.
     */
    private void initConfiguration(MilefenConfig source) throws Exception {
        if (source.configurationGateway != null) {
            this.configuration = source.configurationGateway;
        } else if (source.configurationService != null) {
            this.configuration = source.configurationService;
        } else {
            throw new Exception("Gateway or Service configuration is mandatory.");
        }
    }

    /**
     * The appended secret keeps its own primary flag; if none in the list is primary,
     * getDefaultSecret still falls back to the first one.
     */
    private void initSecrets(MilefenConfig source) {
        if (source.jwtSecret != null) {
            if(this.secrets == null){
                this.secrets = new ArrayList<>();
            }
            this.secrets.add(source.jwtSecret);
        }
    }

    /**
     * A null list returns null; a list with a primary returns the first primary; a non-empty list
     * without one returns element 0; an empty list throws. Example: secrets [S1, S2 primary]
     * returns S2.
     */
    public JwtSecret getDefaultSecret() throws Exception {
        JwtSecret secret = null;
            if(this.getSecrets() != null) {
                Optional<JwtSecret> secretValue = this.getSecrets().stream().filter(JwtSecret::isPrimary).findFirst();
                if(secretValue.isPresent()){
                    secret = secretValue.get();
                }
                else {
                    if(this.getSecrets().isEmpty()){
                        throw new Exception("No default secret found");
                    }
                    secret = this.getSecrets().get(0);
                }
            }
        return secret;
    }
    /**
     * Same fallback as getDefaultSecret, keyed on order 1. A null list returns null, and an empty
     * list throws. Example: orders [2, 1, 3] return the second entry, and [2, 3] return the first.
     */
    public DatasourceModel getDefaultConnection() throws Exception {
        DatasourceModel datasourceModel = null;
        if(this.getConnections() != null) {
            Optional<DatasourceModel> datasourceValue = this.getConnections().stream().filter(x -> x.getOrder() == 1).findFirst();
            if(datasourceValue.isPresent()){
                datasourceModel = datasourceValue.get();
            }
            else {
                if(this.getConnections().isEmpty()){
                    throw new Exception("No default connection found");
                }
                datasourceModel = this.getConnections().get(0);
            }
        }
        return datasourceModel;
    }

    private void initConnections(MilefenConfig source) {
        if(source.connections != null){
            this.connections = source.connections;
        }
        source.connections = new ArrayList<DatasourceModel>();
    }

    /**
     * datasource and authorize are assigned before initConfiguration, so if it throws they stay
     * set while configuration does not. connections takes the source's list itself, so both
     * instances share it.
     */
    public void initialize(MilefenConfig source) throws Exception {
        this.datasource = source.datasource;
        this.authorize = source.authorize;
        this.initConfiguration(source);
        this.connections = source.connections;
        this.initSecrets(source);
    }

    public JwtSecret getJwtSecret() {
        return jwtSecret;
    }

    public void setJwtSecret(JwtSecret jwtSecret) {
        this.jwtSecret = jwtSecret;
    }

    public List<DatasourceModel> getDatasource() {
        return datasource;
    }

    public void setDatasource(List<DatasourceModel> datasource) {
        this.datasource = datasource;
    }

    public AuthorizeModel getAuthorize() {
        return authorize;
    }

    public void setAuthorize(AuthorizeModel authorize) {
        this.authorize = authorize;
    }

    public ConfigurationModel getConfigurationGateway() {
        return configurationGateway;
    }

    public void setConfigurationGateway(ConfigurationModel configurationGateway) {
        this.configurationGateway = configurationGateway;
    }

    public ConfigurationModel getConfigurationService() {
        return configurationService;
    }

    public void setConfigurationService(ConfigurationModel configurationService) {
        this.configurationService = configurationService;
    }

    public ConfigurationModel getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ConfigurationModel configuration) {
        this.configuration = configuration;
    }

    public List<DatasourceModel> getConnections() {
        return connections;
    }

    public void setConnections(List<DatasourceModel> connections) {
        this.connections = connections;
    }

    public List<JwtSecret> getSecrets() {
        return secrets;
    }

    public void setSecrets(List<JwtSecret> secrets) {
        this.secrets = secrets;
    }

    public List<String> getAppSettingFiles() {
        return appSettingFiles;
    }

    public void setAppSettingFiles(List<String> appSettingFiles) {
        this.appSettingFiles = appSettingFiles;
    }

    public Map<String, KeyValueRecord> getRecords() {
        return records;
    }

    public void setRecords(Map<String, KeyValueRecord> records) {
        this.records = records;
    }

    public boolean isUseDbConfigFromMilefen() {
        return useDbConfigFromMilefen;
    }

    public void setUseDbConfigFromMilefen(boolean useDbConfigFromMilefen) {
        this.useDbConfigFromMilefen = useDbConfigFromMilefen;
    }

    public boolean isUseTokenSecretFromMilefen() {
        return useTokenSecretFromMilefen;
    }

    public void setUseTokenSecretFromMilefen(boolean useTokenSecretFromMilefen) {
        this.useTokenSecretFromMilefen = useTokenSecretFromMilefen;
    }

    public boolean isMilefenDataLoadingCompleted() {
        return isMilefenDataLoadingCompleted;
    }

    public void setMilefenDataLoadingCompleted(boolean milefenDataLoadingCompleted) {
        isMilefenDataLoadingCompleted = milefenDataLoadingCompleted;
    }

    public boolean isConfiguredFromMilefen() {
        return configuredFromMilefen;
    }

    public void setConfiguredFromMilefen(boolean configuredFromMilefen) {
        this.configuredFromMilefen = configuredFromMilefen;
    }

    /**
     * Separate from the Spring-managed bean; getInstance never returns the bean.
     */
    private static MilefenConfig INSTANCE;

    /**
     * Settings for talking to the remote configuration hub: the token goes into each request,
     * fileName names the JWT secret file, and url is the endpoint.
     */
    public static class ConfigurationModel {
        private boolean isGatewayService;
        private String token;
        private String fileName;
        private String url;

        private boolean useFilter;

        public boolean isUseFilter() {
            return useFilter;
        }

        public void setUseFilter(boolean useFilter) {
            this.useFilter = useFilter;
        }

        public boolean isGatewayService() {
            return isGatewayService;
        }

        public void setGatewayService(boolean gatewayService) {
            isGatewayService = gatewayService;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * The hub endpoint to post to: the url setting when set, else the fixed public endpoint.
         */
        public String getUrl() {
            return url != null ? url : "https://www.config-hub.example/api/fileContent/readFile";
        }
    }

    /**
     * Plain key/value pair held in the records map.
     */
    public static class KeyValueRecord {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Holds a list of route strings.
     */
    public static class AuthorizeModel {
        private List<String> routes;

        public List<String> getRoutes() {
            return routes;
        }

        public void setRoutes(List<String> routes) {
            this.routes = routes;
        }
    }

    /**
     * order 1 marks the default connection; file names the remote file to fetch, and
     * updateDatabaseProperties matches it against a datasource's name.
     */
    public static class DatasourceModel {
        private int order;
        private String name;
        private String file;
        private DatabaseProperties properties;

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public DatabaseProperties getProperties() {
            return properties;
        }

        public void setProperties(DatabaseProperties properties) {
            this.properties = properties;
        }
    }
}
