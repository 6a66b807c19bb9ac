/*
 * Stand-in for the JDK's applet viewer (sun.applet.AppletViewer), gone since Java 11. Named in an
 * applet launch configuration's applet viewer class and put on its class path, it reads the HTML
 * page that the launch writes, shows the applet it names in a window and runs init and start on the
 * main thread; stop and destroy run on exit, when the window is closed or the JVM is ended.
 */
package appletviewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletViewer {

    private static String attribute(String tag, String name, String otherwise) {
        Matcher matcher = Pattern.compile(name + "\\s*=\\s*\"?([^\"\\s>]*)", Pattern.CASE_INSENSITIVE).matcher(tag);
        return matcher.find() ? matcher.group(1) : otherwise;
    }

    public static void main(String[] args) throws Exception {
        File page = new File(args[0]).getAbsoluteFile();
        String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
        Matcher tag = Pattern.compile("<applet([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!tag.find()) {
            throw new IllegalArgumentException("no <applet> in " + page);
        }
        Map<String, String> parameters = new HashMap<>();
        Matcher param = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
        while (param.find()) {
            parameters.put(attribute(param.group(1), "name", "").toLowerCase(), attribute(param.group(1), "value", ""));
        }
        String code = attribute(tag.group(1), "code", "").replaceAll("\\.class$", "");
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        URL documentBase = page.toURI().toURL();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }
            public URL getDocumentBase() {
                return documentBase;
            }
            // Returns the page's own URL and ignores the tag's codebase attribute, which the JDK
            // viewer honours.
            public URL getCodeBase() {
                return documentBase;
            }
            public String getParameter(String name) {
                return parameters.get(name.toLowerCase());
            }
            // Null here, unlike the JDK viewer, which supplies an AppletContext.
            public AppletContext getAppletContext() {
                return null;
            }
            public void appletResize(int width, int height) {
            }
        });
        Frame frame = new Frame("Applet Viewer: " + code);
        frame.add(applet);
        frame.setSize(Integer.parseInt(attribute(tag.group(1), "width", "200")), Integer.parseInt(attribute(tag.group(1), "height", "200")));
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                System.exit(0);
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            applet.stop();
            applet.destroy();
        }));
        frame.setVisible(true);
        applet.init();
        applet.start();
    }
}
