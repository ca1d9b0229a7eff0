// Stand-in for the game engine: receives the exceptions the engine reports.
package net.asantee.gs2d;

public interface ExceptionLogger {
	void logException(Throwable e);
}
