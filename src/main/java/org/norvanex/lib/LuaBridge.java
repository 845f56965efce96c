/*
 * Java face of the engine's Lua functions, held as integer handles; the engine implements them.
 */
package org.norvanex.lib;

public class LuaBridge {
    public static native int callLuaFunctionWithString(int luaFunctionId, String value);

    public static native int releaseLuaFunction(int luaFunctionId);
}
