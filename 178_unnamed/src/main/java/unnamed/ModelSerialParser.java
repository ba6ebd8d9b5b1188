/*
 * Reads the model serial number from a line through one integer column shared by every call.
 */
package unnamed;

public class ModelSerialParser {
    private static final IntColumn modelSerialColumn = new IntColumn("model serial number", 11, 14);

    public static int parseModelSerial(String line) {
        return modelSerialColumn.parse(line);
    }
}
