/*
 * Stand-in for the ZendeNo profiling agent (see ZendeNo). Loaded with -javaagent:agent.jar=port=N,
 * it listens on port N of this machine and answers each "sample" line with the frames of the main
 * thread, innermost first, as "class<TAB>method<TAB>descriptor" lines, then "end". The descriptor
 * is that of the first declared method of that name, empty when the class or method is not found.
 */
package zendeno;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

public class Agent {

    public static void premain(String options, Instrumentation instrumentation) throws Exception {
        int port = 8849;
        for (String option : String.valueOf(options).split(",")) {
            if (option.startsWith("port=")) {
                port = Integer.parseInt(option.substring(5));
            }
        }
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> serve(server, instrumentation), "ZendeNo agent");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(ServerSocket server, Instrumentation instrumentation) {
        while (true) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                while ("sample".equals(in.readLine())) {
                    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                        if (entry.getKey().getName().equals("main")) {
                            for (StackTraceElement frame : entry.getValue()) {
                                out.println(frame.getClassName() + "\t" + frame.getMethodName() + "\t"
                                        + descriptor(instrumentation, frame.getClassName(), frame.getMethodName()));
                            }
                        }
                    }
                    out.println("end");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String descriptor(Instrumentation instrumentation, String className, String methodName) {
        for (Class<?> type : instrumentation.getAllLoadedClasses()) {
            if (type.getName().equals(className)) {
                try {
                    if (methodName.equals("<init>")) {
                        Constructor<?> constructor = type.getDeclaredConstructors()[0];
                        return MethodType.methodType(void.class, constructor.getParameterTypes()).toMethodDescriptorString();
                    }
                    for (Method method : type.getDeclaredMethods()) {
                        if (method.getName().equals(methodName)) {
                            return MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString();
                        }
                    }
                } catch (Throwable e) {
                    // a class whose members cannot be loaded
                }
            }
        }
        return "";
    }
}
