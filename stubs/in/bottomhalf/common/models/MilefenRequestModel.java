/*
 * Stand-in: replaces MilefenRequestModel of the maker's own library in.bottomhalf.common.models,
 * which no registry serves. Only the members milefen calls.
 */
package in.bottomhalf.common.models;

/**
 * The body posted to the configuration hub, sent as JSON with token and fileName.
 */
public class MilefenRequestModel {
    private String token;
    private String fileName;

    public static MilefenRequestModel Create(String token, String fileName) {
        MilefenRequestModel model = new MilefenRequestModel();
        model.token = token;
        model.fileName = fileName;
        return model;
    }

    public String getToken() {
        return token;
    }

    public String getFileName() {
        return fileName;
    }
}
