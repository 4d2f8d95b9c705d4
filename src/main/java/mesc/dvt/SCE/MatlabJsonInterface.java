/*
 * Drives a Matlab session through a matlabcontrol proxy, moving JSON text in and out of Matlab
 * variables. connect must run before the other methods, since each of them uses the proxy it
 * obtains. The evaluate methods store the message under the given variable name, decode it in
 * Matlab, call the named function with the decoded cell's elements as arguments, encode any
 * outputs back to JSON and clear the variables they made. Matlab invocation errors are rethrown as
 * SCEInterfaceException with a message naming Matlab.
 */
package mesc.dvt.SCE;

import matlabcontrol.MatlabConnectionException;
import matlabcontrol.MatlabInvocationException;
import matlabcontrol.MatlabProxy;
import matlabcontrol.MatlabProxyFactory;

public class MatlabJsonInterface implements SCEJsonInterface {

    MatlabProxyFactory factory;
    MatlabProxy proxy;

    public MatlabJsonInterface() {
        factory = new MatlabProxyFactory();
    }

    public void connect() throws SCEInterfaceException {
        try {
            // Obtains the proxy that all later calls use; a connection failure becomes
            // CONNECTION_FAILED, reading "Connection to Matlab failed".
            proxy = factory.getProxy();
        } catch (MatlabConnectionException exception) {
            throw SCEInterfaceException.Reason.CONNECTION_FAILED.asException("Matlab");
        }
    }

    public void storeVar(String name, String message) throws SCEInterfaceException {
        try {
            // The text is first placed in Matlab as a string, then overwritten in place by its
            // decoded value, so the variable ends up holding the parsed structure.
            proxy.setVariable(name, message);
            proxy.eval(name + "= loadjson(" + name + ");");
        } catch (MatlabInvocationException exception) {
            throw SCEInterfaceException.Reason.VARIABLE_STORE_FAILED.asException("Matlab");
        }
    }

    public void storeRawVar(String name, String message) throws SCEInterfaceException {
        try {
            // Unlike storeVar, the text stays a Matlab string with no decoding.
            proxy.setVariable(name, message);
        } catch (MatlabInvocationException exception) {
            throw SCEInterfaceException.Reason.VARIABLE_STORE_FAILED.asException("Matlab");
        }
    }

    public String evaluateWithArgumentPreProcessing(String functionCall, int returnCount, String message, String inputvarname) throws SCEInterfaceException {
        try {
            proxy.setVariable(inputvarname, message);
            proxy.eval(inputvarname + "= loadjson(" + inputvarname + ");");
            // Each element of the decoded cell that is a character string is passed to eval and
            // replaced by the result, so string arguments act as Matlab expressions; other
            // elements pass through unchanged.
            proxy.eval(inputvarname + "(find(cellfun(@ischar," + inputvarname + "))) = cellfun(@eval,{" + inputvarname + "{find(cellfun(@ischar," + inputvarname + "))}},'UniformOutput',false);");

            if (returnCount > 0) {
                String outputVar = "[";
                for (int loopvar = 0; loopvar < returnCount; loopvar++) {
                    outputVar = outputVar + inputvarname + loopvar + ",";
                }
                outputVar = outputVar + "]";
                // Names the outputs after the input variable: for inputvarname "in" and
                // returnCount 2 the loop gives "[in0,in1,]", and deleting the character before the
                // closing bracket leaves "[in0,in1]".
                outputVar = new StringBuilder(outputVar).deleteCharAt(outputVar.length() - 2).toString();

                // Spreads the decoded cell as separate arguments and assigns the function's
                // outputs to the numbered variables.
                proxy.eval(outputVar + " = " + functionCall + "(" + inputvarname + "{:});");
                // Swapping brackets for braces turns the list into a cell such as {in0,in1},
                // encoded as one JSON string; one return value is requested and read back as
                // element 0.
                Object[] jsonOutputEval = proxy.returningEval("savejson('',"
                                + outputVar.replaceAll("\\[", "{").replaceAll("\\]", "}")
                                + ");",
                        1);

                // Clears the input and every numbered output so repeated calls leave none of these
                // variables in the Matlab workspace.
                proxy.eval("clear " + inputvarname);
                for (int loopvar = 0; loopvar < returnCount; loopvar++) {
                    proxy.eval("clear " + inputvarname + loopvar);
                }

                return (String) jsonOutputEval[0];
            } else {
                // With no outputs requested the function is called only for its effects, and an
                // empty string is returned instead of JSON.
                proxy.eval(functionCall + "(" + inputvarname + "{:});");
                proxy.eval("clear " + inputvarname);
                return "";
            }

        } catch (MatlabInvocationException exception) {
            throw SCEInterfaceException.Reason.INVOKATION_FAILED.asException("Matlab");
        }
    }

    /**
     * Same flow as the method above but without the eval step, so string elements reach the
     * function as plain strings.
     */
    public String evaluateWithoutArgumentPreProcessing(String functionCall, int returnCount, String message, String inputvarname) throws SCEInterfaceException {
        try {
            proxy.setVariable(inputvarname, message);
            proxy.eval(inputvarname + "= loadjson(" + inputvarname + ");");

            if (returnCount > 0) {
                String outputVar = "[";
                for (int loopvar = 0; loopvar < returnCount; loopvar++) {
                    outputVar = outputVar + inputvarname + loopvar + ",";
                }
                outputVar = outputVar + "]";
                outputVar = new StringBuilder(outputVar).deleteCharAt(outputVar.length() - 2).toString();

                proxy.eval(outputVar + " = " + functionCall + "(" + inputvarname + "{:});");
                Object[] jsonOutputEval = proxy.returningEval("savejson('',"
                                + outputVar.replaceAll("\\[", "{").replaceAll("\\]", "}")
                                + ");",
                        1);

                proxy.eval("clear " + inputvarname);
                for (int loopvar = 0; loopvar < returnCount; loopvar++) {
                    proxy.eval("clear " + inputvarname + loopvar);
                }

                return (String) jsonOutputEval[0];
            } else {
                proxy.eval(functionCall + "(" + inputvarname + "{:});");
                proxy.eval("clear " + inputvarname);
                return "";
            }

        } catch (MatlabInvocationException exception) {
            throw SCEInterfaceException.Reason.INVOKATION_FAILED.asException("Matlab");
        }
    }

    public void disconnect() throws SCEInterfaceException {
        proxy.disconnect();
    }
}
