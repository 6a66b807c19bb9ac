/*
 * Stand-in for the ZendeNo profiler application, which no registry serves. "--query <java home>"
 * prints the agent options template for that JVM; "--connect <port>" connects to the IDE on this
 * machine and, for each profiling request, attaches to the stand-in agent of the launched JVM,
 * samples its main thread and asks the IDE to navigate to the innermost frame that is not the JDK's,
 * passing over classes the IDE answered it could not show, until one is shown. Everything it receives and sends is appended to zendeno.log in its base directory.
 */
package zendeno;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ZendeNo {

    private static final long ATTACH_TIMEOUT = 120000;

    private static PrintWriter log;
    private static PrintWriter ide;
    private static Map<String, BlockingQueue<Boolean>> answers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        File base = new File(ZendeNo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        log = new PrintWriter(new FileWriter(new File(base, "zendeno.log"), true), true);
        if (args.length == 2 && args[0].equals("--query")) {
            log("query " + args[1]);
            if (!new File(args[1], "bin/java").isFile()) {
                log("no bin/java in " + args[1]);
                System.exit(1);
            }
            String template = "-javaagent:" + new File(base, "agent.jar") + "=${PARAM}";
            log("answer " + template);
            System.out.println(template);
        } else if (args.length == 2 && args[0].equals("--connect")) {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1]));
            ide = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                log("< " + line);
                final String[] fields = line.split("\t", -1);
                if (fields[0].equals("request") && fields.length == 9) {
                    new Thread(() -> profile(fields[1], fields[7], Integer.parseInt(fields[8]))).start();
                } else if (fields[0].equals("navigated") && fields.length == 3) {
                    answers(fields[1]).offer(Boolean.valueOf(fields[2]));
                }
            }
            log("IDE disconnected");
            System.exit(0);
        } else {
            System.err.println("usage: zendeno --query <java home> | --connect <port>");
            System.exit(2);
        }
    }

    /**
     * Waits for the agent of the launched JVM, then samples the main thread and navigates until
     * the IDE shows a frame. Sends an error and a cancel when that fails.
     */
    private static void profile(String id, String host, int port) {
        long deadline = System.currentTimeMillis() + ATTACH_TIMEOUT;
        try {
            Socket agent = null;
            while (agent == null) {
                try {
                    agent = new Socket(host, port);
                } catch (Exception e) {
                    if (System.currentTimeMillis() > deadline) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
            log("attached to " + host + ":" + port);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(agent.getOutputStream(), "UTF-8"), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(agent.getInputStream(), "UTF-8"));
            Set<String> notShown = new HashSet<>();
            boolean shown = false;
            while (!shown) {
                out.println("sample");
                String[] found = null;
                String frame;
                while (!(frame = in.readLine()).equals("end")) {
                    if (found == null && !isJdkClass(frame) && !notShown.contains(frame.split("\t")[0])) {
                        found = frame.split("\t", -1);
                    }
                }
                if (found != null) {
                    int dot = found[0].lastIndexOf('.');
                    send("navigate", id, dot < 0 ? "" : found[0].substring(0, dot), found[0].substring(dot + 1),
                            found[2].length() > 0 ? found[1] : "", found[2]);
                    shown = Boolean.TRUE.equals(answers(id).poll(30, TimeUnit.SECONDS));
                    notShown.add(found[0]);
                }
                if (!shown) {
                    if (System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("no frame of the program could be shown");
                    }
                    Thread.sleep(100);
                }
            }
            agent.close();
        } catch (Exception e) {
            send("error", "ZendeNo could not profile " + host + ":" + port + ": " + e);
            send("cancel", id);
        }
    }

    private static BlockingQueue<Boolean> answers(String id) {
        return answers.computeIfAbsent(id, key -> new LinkedBlockingQueue<>());
    }

    private static boolean isJdkClass(String frame) {
        for (String prefix : new String[] {"java.", "javax.", "jdk.", "sun.", "com.sun."}) {
            if (frame.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void send(String... fields) {
        String line = String.join("\t", fields);
        log("> " + line);
        ide.println(line);
    }

    private static void log(String text) {
        log.println(System.currentTimeMillis() + " " + text);
    }
}
