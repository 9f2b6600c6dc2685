/*
 * IOException subclass whose no-argument constructor always sets a fixed message about an empty
 * key.
 */
package privitec;

import java.io.IOException;

public class PriviTecException extends IOException {
    public PriviTecException() {
        super("empty TM key error");
    }
}
