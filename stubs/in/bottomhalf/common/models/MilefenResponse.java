/*
 * Stand-in: replaces MilefenResponse of the maker's own library in.bottomhalf.common.models,
 * which no registry serves. Only the members milefen calls.
 */
package in.bottomhalf.common.models;

/**
 * The configuration hub's reply: its own status code and the text of the file asked for.
 */
public class MilefenResponse {
    public int statusCode;
    public String responseBody;
}
