package app.device;

/**
 * A BIN or EEPROM write that the ECU refused before any data was sent (the ECU is unchanged), as
 * opposed to a failure during the transfer, after which UriWriteTask suggests Recover.
 */
public class WriteException extends Exception {
    public WriteException(String message) {
        super(message);
    }
}
