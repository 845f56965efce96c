/*
 * Stand-in for the native Lua engine, the host that calls the static methods of the helpers and
 * receives results through their native methods. Under Robolectric (robolectric.properties lists
 * these shadows, with org.norvanex.lib and org.norvanex.lua instrumented) each native call is
 * recorded and printed with its arguments, so that a caller can read what the Java side sent
 * back. It runs no Lua and kills no process.
 */
package org.norvanex.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.norvanex.lib.EasyuiCanvasHelper;
import org.norvanex.lib.EasyuiExoPlayerHelper;
import org.norvanex.lib.LuaBridge;
import org.norvanex.lua.PlatformHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each shadowed native method in the four nested classes goes through record, which appends a Call
 * to one static list under that list's lock, prints it, and returns 0 whatever the arguments.
 * calls hands back a copy in arrival order, and clear empties the shared list.
 */
public final class EngineStandIn {
    /** One native call: the class that declares it, the method and the arguments. */
    public static final class Call {
        public final String target;
        public final String method;
        public final Object[] args;

        Call(String target, String method, Object... args) {
            this.target = target;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return target + "." + method + Arrays.toString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private EngineStandIn() {
    }

    private static int record(String target, String method, Object... args) {
        Call call = new Call(target, method, args);
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("[engine] " + call);
        return 0;
    }

    /** A copy of the calls received so far, oldest first. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    @Implements(EasyuiExoPlayerHelper.class)
    public static class Video {
        @Implementation
        protected static int nativeOnEvent(int index, int code, int param1, int param2) {
            return record("video", "nativeOnEvent", index, code, param1, param2);
        }

        @Implementation
        protected static int nativeOnEvent(int index, int code, int param1, int param2, String param3) {
            return record("video", "nativeOnEvent", index, code, param1, param2, param3);
        }

        @Implementation
        protected static int nativeOnCallback(int index, int code, int param1, int param2) {
            return record("video", "nativeOnCallback", index, code, param1, param2);
        }

        @Implementation
        protected static int nativeOnCallback(int index, int code, int param1, int param2, String param3) {
            return record("video", "nativeOnCallback", index, code, param1, param2, param3);
        }
    }

    @Implements(EasyuiCanvasHelper.class)
    public static class Canvas {
        @Implementation
        protected static int nativeOnEvent(int player, int eventId, int arg1, int arg2) {
            return record("canvas", "nativeOnEvent", player, eventId, arg1, arg2);
        }

        @Implementation
        protected static int nativeOnEvent(int player, int eventId, int arg1, int arg2, String obj) {
            return record("canvas", "nativeOnEvent", player, eventId, arg1, arg2, obj);
        }

        @Implementation
        protected static int nativeOnCallback(int player, int eventId, int arg1, int arg2, int arg3, int arg4) {
            return record("canvas", "nativeOnCallback", player, eventId, arg1, arg2, arg3, arg4);
        }

        @Implementation
        protected static int nativeOnCallback(int player, int eventId, int arg1, int arg2, String obj) {
            return record("canvas", "nativeOnCallback", player, eventId, arg1, arg2, obj);
        }

        @Implementation
        protected static int nativeOnPath(int player, int id, float x, float y, float pressure) {
            return record("canvas", "nativeOnPath", player, id, x, y, pressure);
        }
    }

    @Implements(PlatformHelper.class)
    public static class Platform {
        @Implementation
        protected static int nativeKillCurrentProcess(int pid) {
            return record("platform", "nativeKillCurrentProcess", pid);
        }
    }

    @Implements(LuaBridge.class)
    public static class Lua {
        @Implementation
        protected static int callLuaFunctionWithString(int luaFunctionId, String value) {
            return record("lua", "callLuaFunctionWithString", luaFunctionId, value);
        }

        @Implementation
        protected static int releaseLuaFunction(int luaFunctionId) {
            return record("lua", "releaseLuaFunction", luaFunctionId);
        }
    }
}
