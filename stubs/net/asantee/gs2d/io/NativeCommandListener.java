// Stand-in for the game engine: a receiver of the command lines the game's scripts send.
package net.asantee.gs2d.io;

public interface NativeCommandListener {
	boolean execute(String commandLine, String[] tokens);
}
