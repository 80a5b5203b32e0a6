// Part of stubs/server, the stand-in for the app's backend: one handler per area of the app.
package server;

public interface Handler {
	/** The answer to the request, or null when it is not one of this area's endpoints. */
	Response handle(Request request, Data data) throws Exception;
}
