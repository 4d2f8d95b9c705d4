/*
 * Exceptions for SCE interface failures, created only through the Reason constants since both
 * constructors are private.
 */
package mesc.dvt.SCE;

public class SCEInterfaceException extends Exception{

    /**
     * Each reason's text has any "SCE" replaced by the given name, so CONNECTION_FAILED with
     * "Matlab" reads "Connection to Matlab failed", while the other two texts contain no "SCE" and
     * stay as written.
     */
    enum Reason {
        INVOKATION_FAILED ("Method invokation failed"),
        VARIABLE_STORE_FAILED ("Variable store failed"),
        CONNECTION_FAILED ("Connection to SCE failed");

        private final String _message;

        Reason(String message) {
            _message = message;
        }

        SCEInterfaceException asException(String sce) {
            return new SCEInterfaceException(_message.replaceAll("SCE", sce));
        }

        SCEInterfaceException asException(String sce, Throwable cause) {
            return new SCEInterfaceException(_message.replaceAll("SCE", sce), cause);
        }

        /**
         * The detail follows a colon, e.g. "Variable store failed: x".
         */
        SCEInterfaceException asException(String sce, String detail) {
            return new SCEInterfaceException(_message.replaceAll("SCE", sce) + ": " + detail);
        }

        SCEInterfaceException asException(String sce, String detail, Throwable cause) {
            return new SCEInterfaceException(_message.replaceAll("SCE", sce) + ": " + detail, cause);
        }
    }

    private SCEInterfaceException(String message) {
        super(message);
    }

    private SCEInterfaceException(String message, Throwable cause) {
        super(message, cause);
    }

}
