/*
 * Exposes the SCE backend over HTTP: the commandType parameter selects either storing a variable
 * or evaluating a command. Every outcome goes back to the client as an SCEEvalJsonMessage, with
 * type 0 for success and type 1 for failure. All requests share one static SCEJsonInterface, so
 * setSCE and connectSCE must run before any request is handled.
 */
package mesc.dvt.servlets;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mesc.dvt.SCE.MatlabJsonInterface;
import mesc.dvt.SCE.SCEInterfaceException;
import mesc.dvt.SCE.SCEJsonInterface;
import mesc.dvt.messaging.JSON.SCEEvalJsonMessage;

public class DVTSCEJsonServlet extends HttpServlet {
	/**
	 * The constant names are the accepted commandType values, and valueOf matches them
	 * case-sensitively.
	 */
	private enum CommandType {store, storeRaw, evaluatePre, evaluateNoPre};
	/**
	 * Shared by all requests; incrementAndGet gives each evaluation a distinct number for its
	 * default temp variable name.
	 */
	private static AtomicInteger requestId = new AtomicInteger(0);
	private static SCEJsonInterface sceJsonInterface;
	/**
	 * Chooses which interface connectSCE creates; only "matlab" is recognised.
	 */
	private static String sceName = "";
	
	public static void setSCE(String sceType){
		sceName = sceType;
	}
	
	public static void connectSCE(){
		try{
			if ( "matlab".equals(sceName) ){
				sceJsonInterface = new MatlabJsonInterface();
			}
			// Only SCEInterfaceException is caught here: a failed connection is reported on stderr
			// and leaves the interface unconnected.
			sceJsonInterface.connect();
		}catch( SCEInterfaceException e ){
			System.err.println("Cannot establish connection");
		}
	}
	
	public static void disconnectSCE(){
		try{
			// Errors on disconnect are ignored.
			sceJsonInterface.disconnect();
		}catch(SCEInterfaceException e){
		}
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		//set the reponse message type
           	response.setContentType("application/json");
          	response.setStatus(HttpServletResponse.SC_OK); 
          	
          	//allow cross application control
          	response.setHeader("Access-Control-Allow-Origin","*");
          	
          	//get the command type for the request
          	String commandType = request.getParameter("commandType");
          	
          	//invoke the correct method handler 
          	if ( commandType != null ) {
          		try{
		          	// An unknown commandType makes valueOf throw IllegalArgumentException, which
		          	// the catch below reports as a type-1 message carrying the exception text.
		          	switch(CommandType.valueOf(commandType)){
		          		case evaluatePre: handleEvaluateRequest(request, true, response); break;
		          		case evaluateNoPre: handleEvaluateRequest(request, false, response); break;
		          		case store: handleStoreRequest(request, false, response); break;
		          		case storeRaw: handleStoreRequest(request, true, response); break;
		          	}
          		}catch(IllegalArgumentException e){
          			new SCEEvalJsonMessage(1, e.getMessage()).writeMessage(response.getWriter());
          		}
          	}else{
          		new SCEEvalJsonMessage(1, "no commandType").writeMessage(response.getWriter());
          	}

		// Sends whatever the handler wrote to the client at this point.
		response.flushBuffer();
	}
         
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public static void handleStoreRequest(HttpServletRequest request, boolean storeRaw, HttpServletResponse response) throws IOException  {
        	String varName = request.getParameter("varName");
        	String jsonData = request.getParameter("data");
          	
          	//check if all params are set
          	if ( varName != null && jsonData != null ){
          		try{
          			// With storeRaw true the data goes to storeRawVar, otherwise to storeVar; both
          			// calls report the same success or error messages.
          			if(storeRaw){
          				sceJsonInterface.storeRawVar(varName, jsonData);
          			}else{
          				sceJsonInterface.storeVar(varName, jsonData);
          			}	
          			new SCEEvalJsonMessage(0, "Store Successful").writeMessage(response.getWriter());
          		}catch(SCEInterfaceException sce) {
          			new SCEEvalJsonMessage(1, sce.getMessage()).writeMessage(response.getWriter());
          		}
          	}
          	else {
          		new SCEEvalJsonMessage(1, "no params").writeMessage(response.getWriter());
          	}
       }
	
	/**
	 * Builds one evaluation from sceCommand, args, an optional tempVarName and retParamCount.
	 * preProcess chooses between the interface's two evaluate methods, and the returned string
	 * becomes the data of a type-0 message.
	 */
	public static void handleEvaluateRequest(HttpServletRequest request, boolean preProcess, HttpServletResponse response) throws IOException  {
          	//get the parameters for the evaluate method
          	String sceCommand = request.getParameter("sceCommand");
          	String jsonArg = request.getParameter("args");
          	String tempVarName = request.getParameter("tempVarName");
          	String returnParamCount = request.getParameter("retParamCount");
          	
          	//increment the requestId to make sure all variables are unique temp variables
          	int uniqueId = requestId.incrementAndGet();
          	
          	//if no variable has been set create one to use
          	if(tempVarName == null){
          		// Example: the fifth evaluation since startup that lacks tempVarName uses
          		// TEMPDVTVAR___5, because the counter starts at 0, is incremented first, and
          		// advances for every evaluation.
          		tempVarName="TEMPDVTVAR___" + uniqueId;
          	}
          	
          	// A missing or non-numeric retParamCount throws NumberFormatException, which is caught
          	// at the end and reported as a type-1 message.
          	try{
				//parse the number of return parameters
				int returnCount = Integer.parseInt(returnParamCount);
			
				//ensure all params are set and valid
				if ( sceCommand != null && returnCount > -1 && jsonArg != null){
					// A return count of zero passes the check; only negative counts are rejected.
					try{
						String res = "";
						if( preProcess ){
							res = sceJsonInterface.evaluateWithArgumentPreProcessing(sceCommand, returnCount, jsonArg, tempVarName);
						}else {
							res = sceJsonInterface.evaluateWithoutArgumentPreProcessing(sceCommand, returnCount, jsonArg, tempVarName);
						}

						new SCEEvalJsonMessage(0, res).writeMessage(response.getWriter());
					}catch(SCEInterfaceException sce) {
					          //on fail report the error
						new SCEEvalJsonMessage(1, sce.getMessage()).writeMessage(response.getWriter());
					}
				}
				else {
					//anything missing: report an error message
					new SCEEvalJsonMessage(1, "no params").writeMessage(response.getWriter());
				}
          	}catch (NumberFormatException e) {
          			new SCEEvalJsonMessage(1, e.getMessage()).writeMessage(response.getWriter());
          	}
	}
	
	/**
	 * Turns a Java string into a JSON string literal, adding quotes and escapes; for example, hi
	 * becomes "hi".
	 */
	public static String convertStringToJSON(String input){		
		return (new Gson()).toJson(input, new TypeToken<String>(){}.getType());
	}

}
