/*
 * Stand-in for MATLAB's own class, for tests and the start only (never in the jar).
 * It holds the members that matlabcontrol calls when it runs inside MATLAB, and hands
 * every evaluation to one GNU Octave process with JSONlab loaded (packages octave and
 * octave-jsonlab), one call at a time, on its own "MATLAB thread".
 */
package com.mathworks.jmi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Matlab {

	private static final String FRAME = "__MATLAB_STANDIN_FRAME__";

	// Octave side: feval fn with its args, then one frame: "FRAME ok length" and the answer's bytes
	private static final String FEVAL_FUNCTION =
			"function matlab_standin_feval(fn, nargs, varargin)\n"
			+ "  try\n"
			+ "    r = '';\n"
			+ "    if nargs > 0\n"
			+ "      r = feval(fn, varargin{:});\n"
			+ "      if ~ischar(r), r = disp(r); end\n"
			+ "    else\n"
			+ "      feval(fn, varargin{:});\n"
			+ "    end\n"
			+ "    ok = 1;\n"
			+ "  catch err\n"
			+ "    r = err.message; ok = 0;\n"
			+ "  end\n"
			+ "  printf('\\n" + FRAME + " %d %d\\n', ok, numel(r)); fwrite(stdout, r); fflush(stdout);\n"
			+ "end\n";

	static volatile Thread matlabThread;
	private static final ExecutorService MATLAB_THREAD = Executors.newSingleThreadExecutor(runnable -> {
		matlabThread = new Thread(runnable, "MATLAB stand-in");
		matlabThread.setDaemon(true);
		return matlabThread;
	});

	private static Process octave;

	public static boolean isMatlabAvailable() {
		return true;
	}

	public static void whenMatlabIdle(Runnable runnable) {
		MATLAB_THREAD.execute(runnable);
	}

	public static synchronized Object mtFevalConsoleOutput(String function, Object[] args, int nargout) throws Exception {
		StringBuilder call = new StringBuilder("matlab_standin_feval(" + quote(function) + ", " + nargout);
		for (Object arg : args == null ? new Object[0] : args) {
			call.append(", ").append(quote(String.valueOf(arg)));
		}
		OutputStream in = octave().getOutputStream();
		in.write(call.append(");\n").toString().getBytes(StandardCharsets.UTF_8));
		in.flush();

		InputStream out = octave.getInputStream();
		String line;
		while (!(line = readLine(out)).startsWith(FRAME)) {
			if (!line.isEmpty()) {
				System.out.println(line);		// MATLAB's console output
			}
		}
		String[] frame = line.split(" ");
		byte[] answer = new byte[Integer.parseInt(frame[2])];
		for (int read = 0; read < answer.length; ) {
			int count = out.read(answer, read, answer.length - read);
			if (count < 0) {
				throw new IOException("Octave ended");
			}
			read += count;
		}
		String result = new String(answer, StandardCharsets.UTF_8);
		if (!"1".equals(frame[1])) {
			throw new Exception(result);
		}
		return nargout > 0 ? result : null;
	}

	private static Process octave() throws IOException {
		if (octave == null || !octave.isAlive()) {
			Path functions = Files.createTempDirectory("matlab-standin");
			Path function = Files.write(functions.resolve("matlab_standin_feval.m"), FEVAL_FUNCTION.getBytes(StandardCharsets.UTF_8));
			functions.toFile().deleteOnExit();
			function.toFile().deleteOnExit();
			octave = new ProcessBuilder("octave", "--no-gui", "--quiet", "--norc")
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			OutputStream in = octave.getOutputStream();
			in.write(("pkg load jsonlab\naddpath(" + quote(functions.toString()) + ");\n").getBytes(StandardCharsets.UTF_8));
			in.flush();
		}
		return octave;
	}

	// an Octave string of the given text's UTF-8 bytes
	private static String quote(String text) {
		StringBuilder codes = new StringBuilder("char([");
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			codes.append(b & 0xff).append(' ');
		}
		return codes.append("])").toString();
	}

	private static String readLine(InputStream out) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = out.read(); b != '\n'; b = out.read()) {
			if (b < 0) {
				throw new IOException("Octave ended");
			}
			line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
