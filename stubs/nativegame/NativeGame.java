/*
 * Stand-in for the native game (C++ built on Cocos2d-x), which is not part of this project. The
 * shadows beside this class implement every Java `native` method: each records its call here,
 * where tests and the start example read it, and prints one line.
 */
package nativegame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeGame {
    /** One call from Java into the native game. */
    public static final class Call {
        public final String className;
        public final String method;
        public final Object[] args;
        public final String thread;

        Call(String className, String method, Object[] args) {
            this.className = className;
            this.method = method;
            // Java may reuse an array it hands over (HttpRequest reuses its read buffer).
            this.args = args.clone();
            for (int i = 0; i < args.length; i++)
                if (args[i] instanceof byte[])
                    this.args[i] = ((byte[]) args[i]).clone();
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString() {
            Object[] shown = args.clone();
            for (int i = 0; i < shown.length; i++)
                if (shown[i] instanceof byte[])
                    shown[i] = "byte[" + ((byte[]) shown[i]).length + "]";
            return className + "." + method + Arrays.deepToString(shown);
        }
    }

    public static final List<Call> calls = new CopyOnWriteArrayList<>();

    private NativeGame() {}

    public static void record(String className, String method, Object... args) {
        Call call = new Call(className, method, args);
        calls.add(call);
        System.out.println("[native game] " + call + " on " + call.thread);
    }

    /** Calls of the named method, in order. */
    public static List<Call> callsTo(String method) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls)
            if (call.method.equals(method))
                found.add(call);
        return found;
    }
}
