package mesc.dvt.SCE;

public interface SCEJsonInterface {

    void connect() throws SCEInterfaceException;                                        // Connect to SCE
    void disconnect() throws SCEInterfaceException;                                     // Disconnect from SCE

    void storeVar(String var, String message) throws SCEInterfaceException;             // Store Varible
    void storeRawVar(String var, String message) throws SCEInterfaceException;          // Stores a variable without processing to parse the contents

    String evaluateWithArgumentPreProcessing(String function, int returnCount, String message, String var) throws SCEInterfaceException;     // Do teh function from json to json with argument processing
    String evaluateWithoutArgumentPreProcessing(String function, int returnCount, String message, String var) throws SCEInterfaceException;  // Do teh function from json to json with out argument processing (i.e. json args)

}
