/*
 * Stand-in for the JavaStruct library, which no package registry serves: thrown when an object
 * can't be packed or unpacked.
 */
package struct;

public class StructException extends Exception {
    public StructException(String message) {
        super(message);
    }

    public StructException(Throwable cause) {
        super(cause);
    }
}
