package lanvavik.tools.transfile;

/**
 * Shared helper of the file-transfer clients.
 */
public class FileTransHelper {

    /** Adds line to the transfer log, one line per entry. */
    public static StringBuffer assembleLog(StringBuffer log, String line) {
        if (log.length() > 0) {
            log.append("\r\n");
        }
        return log.append(line);
    }
}
