// Stand-in for the app's content service (XBoxService4SO), which can't be had here. It speaks the
// same protocol over plain HTTP and computes every answer from a feed folder:
//   feed.xml        faces, translations and roots, each root with its issues; an issue names the
//                   node at the top of its tree (<node>)
//   nodes/<id>.xml  one node: <node ID faceID> with its content, and <n ID/> for each child
//   files/          the resources, each named cache<ID>.<ext>
// status lists each root's newest issue (highest ID) per language. Installations are the ones it
// issued since it started. Run it with: port feed-folder.
package appservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

public class ContentService {
    public static final String PATH = "/cgi-bin/XBoxService4SO";
    private static final String XML = "text/xml; charset=utf-8";
    private static final Pattern RESOURCE = Pattern.compile("cache(\\d+)\\.");
    private static final Pattern LINK = Pattern.compile("x:(\\d+)");

    /** A refused request: answered 400 with an error body. */
    static class ServiceError extends Exception {
        final int id;
        final String name;

        ServiceError(int id, String name, String message) {
            super(message);
            this.id = id;
            this.name = name;
        }
    }

    private final File feed;
    private final HttpServer server;
    /** Each installation issued, with what it last told (version, issueID, token). */
    private final Map<String, Map<String, String>> installations = new ConcurrentHashMap<>();

    public ContentService(int port, File feed) throws IOException {
        this.feed = feed;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(PATH, this::handle);
    }

    public static void main(String[] args) throws IOException {
        ContentService service = new ContentService(Integer.parseInt(args[0]), new File(args[1]));
        service.start();
        System.out.println("Content service at " + service.url() + PATH + " on " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The address for IBoxConfig.serviceUrl, e.g. "http://127.0.0.1:8080". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What an installation last told the service, or null for one it never issued. */
    public Map<String, String> installation(String id) {
        return installations.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = XML;
        byte[] body;
        try {
            String method = exchange.getRequestHeaders().getFirst("XE_METHOD");
            if (!"POST".equals(exchange.getRequestMethod()) || method == null || !method.startsWith("app:")) {
                throw new ServiceError(1, "EBoxInvalidRequest", "Expected a POST with XE_METHOD app:<name>");
            }
            Element request = parse(exchange.getRequestBody()).getDocumentElement();
            String name = method.substring(4);
            if (!name.equals(request.getTagName())) {
                throw new ServiceError(2, "EBoxInvalidRequest", "The body is not a " + name + " request");
            }
            if (name.equals("resource")) {
                File file = resourceFile(Integer.parseInt(text(request, "cacheID")));
                type = URLConnection.guessContentTypeFromName(file.getName());
                body = Files.readAllBytes(file.toPath());
            } else {
                body = answer(name, request).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ServiceError e) {
            status = 400;
            body = ("<error><ID>" + e.id + "</ID><exception>" + e.name + "</exception><message>"
                    + escape(e.getMessage()) + "</message></error>").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = ("<error><ID>0</ID><exception>EBoxError</exception><message>" + escape(String.valueOf(e))
                    + "</message></error>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private String answer(String name, Element request) throws Exception {
        if (name.equals("register")) {
            String id = UUID.randomUUID().toString();
            Map<String, String> installation = new ConcurrentHashMap<>();
            installation.put("version", text(request, "version"));
            installations.put(id, installation);
            return "<register><installation>" + id + "</installation></register>";
        }
        Map<String, String> installation = installations.get(text(request, "installation"));
        if (installation == null) {
            throw new ServiceError(3, "EBoxInvalidInstallation", "Unknown installation");
        }
        Element feedXml = parse(new File(feed, "feed.xml")).getDocumentElement();
        switch (name) {
            case "status":
                return status(feedXml);
            case "index":
                return index(feedXml, text(request, "issueID"));
            case "node":
                return serialize(node(Integer.parseInt(text(request, "nodeID")), false));
            case "nodes":
                StringBuilder nodes = new StringBuilder("<nodes>");
                for (Element id : children(request, "ID")) {
                    nodes.append(serialize(node(Integer.parseInt(id.getTextContent().trim()), false)));
                }
                return nodes.append("</nodes>").toString();
            case "updateVersion":
            case "updateIssue":
            case "updateToken":
                String key = name.equals("updateVersion") ? "version" : name.equals("updateIssue") ? "issueID" : "token";
                installation.put(key, text(request, key));
                return "<OK/>";
            default:
                throw new ServiceError(4, "EBoxUnknownMethod", "Unknown method " + name);
        }
    }

    private String status(Element feedXml) {
        StringBuilder out = new StringBuilder("<status>");
        for (Element root : children(feedXml, "root")) {
            out.append("<root><ID>").append(text(root, "ID")).append("</ID><title>").append(escape(text(root, "title")))
                    .append("</title><issues>");
            for (Element issue : children(root, "issue")) {
                if (newest(root, issue) == issue) {
                    out.append(issue(root, issue));
                }
            }
            out.append("</issues></root>");
        }
        return out.append("</status>").toString();
    }

    private String issue(Element root, Element issue) {
        Element language = children(issue, "language").get(0);
        return "<issue><ID>" + text(issue, "ID") + "</ID><description>" + escape(text(issue, "description"))
                + "</description><rootID>" + text(root, "ID") + "</rootID>" + serialize(language)
                + "<feedID>" + text(issue, "feedID") + "</feedID></issue>";
    }

    /**
     * The index of the newest issue with the root and language of the one asked for, or of the
     * first root when none is asked for.
     */
    private String index(Element feedXml, String issueId) throws Exception {
        Element root = null, issue = null;
        for (Element r : children(feedXml, "root")) {
            for (Element i : children(r, "issue")) {
                if (issueId.isEmpty() ? root == null || r == root : text(i, "ID").equals(issueId)) {
                    root = r;
                    issue = i;
                }
            }
        }
        if (issue == null) {
            throw new ServiceError(5, "EBoxInvalidIssue", "Unknown issue " + issueId);
        }
        issue = newest(root, issue);
        int top = Integer.parseInt(text(issue, "node"));
        StringBuilder out = new StringBuilder("<app>").append(issue(root, issue)).append("<index>");
        out.append(serialize(children(feedXml, "faces").get(0)));
        tree(top, out, new LinkedHashSet<Integer>());
        out.append("<resources>");
        File[] files = new File(feed, "files").listFiles();
        if (files != null) {
            for (File file : files) {
                Matcher m = RESOURCE.matcher(file.getName());
                if (m.lookingAt()) {
                    byte[] data = Files.readAllBytes(file.toPath());
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    out.append("<resource ID=\"").append(m.group(1)).append("\" crc=\"").append((int) crc.getValue())
                            .append("\" size=\"").append(data.length).append("\" scale=\"1\" mode=\"\" filename=\"")
                            .append(escape(file.getName())).append("\" title=\"").append(escape(file.getName()))
                            .append("\" type=\"").append(contentType != null ? contentType : "").append("\"/>");
                }
            }
        }
        out.append("</resources>");
        List<Element> translations = children(feedXml, "translations");
        if (!translations.isEmpty()) {
            out.append(serialize(translations.get(0)));
        }
        return out.append("</index>").append(serialize(node(top, false))).append("</app>").toString();
    }

    /** The issue with the highest ID among the root's issues in the language of the one given. */
    private static Element newest(Element root, Element issue) {
        String language = text(children(issue, "language").get(0), "ID");
        for (Element i : children(root, "issue")) {
            if (text(children(i, "language").get(0), "ID").equals(language)
                    && Integer.parseInt(text(i, "ID")) > Integer.parseInt(text(issue, "ID"))) {
                issue = i;
            }
        }
        return issue;
    }

    /** Writes one index entry: &lt;n ID size faceID&gt; with its resources, links and children. */
    private void tree(int id, StringBuilder out, Set<Integer> seen) throws Exception {
        if (!seen.add(id)) {
            throw new ServiceError(6, "EBoxInvalidFeed", "Node " + id + " stands twice in the tree");
        }
        File file = nodeFile(id);
        Element node = node(id, true);
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        out.append("<n ID=\"").append(id).append("\" size=\"").append(file.length()).append("\"");
        if (node.hasAttribute("faceID")) {
            out.append(" faceID=\"").append(node.getAttribute("faceID")).append("\"");
        }
        out.append(">");
        Set<String> resources = new LinkedHashSet<>();
        Matcher m = RESOURCE.matcher(content);
        while (m.find()) {
            if (resources.add(m.group(1))) {
                out.append("<r ID=\"").append(m.group(1)).append("\"/>");
            }
        }
        Set<String> links = new LinkedHashSet<>();
        m = LINK.matcher(content);
        while (m.find()) {
            if (links.add(m.group(1))) {
                out.append("<x ID=\"").append(m.group(1)).append("\"/>");
            }
        }
        for (Element child : children(node, "n")) {
            tree(Integer.parseInt(child.getAttribute("ID")), out, seen);
        }
        out.append("</n>");
    }

    /** A node's file; with its tree it keeps faceID and its &lt;n&gt; children, which the app is not sent. */
    private Element node(int id, boolean withTree) throws Exception {
        Element node = parse(nodeFile(id)).getDocumentElement();
        if (!withTree) {
            node.removeAttribute("faceID");
            for (Element child : children(node, "n")) {
                node.removeChild(child);
            }
        }
        return node;
    }

    private File nodeFile(int id) throws ServiceError {
        File file = new File(feed, "nodes/" + id + ".xml");
        if (!file.isFile()) {
            throw new ServiceError(7, "EBoxInvalidNode", "Unknown node " + id);
        }
        return file;
    }

    private File resourceFile(int id) throws ServiceError {
        File[] files = new File(feed, "files").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith("cache" + id + ".")) {
                    return file;
                }
            }
        }
        throw new ServiceError(8, "EBoxInvalidResource", "Unknown resource " + id);
    }

    private static Document parse(Object source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        if (source instanceof File) {
            return factory.newDocumentBuilder().parse((File) source);
        }
        byte[] data = ((InputStream) source).readAllBytes();
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /** The text of the first child element of that name, trimmed; "" without one. */
    private static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private static String serialize(Node node) {
        if (node instanceof Element) {
            Element element = (Element) node;
            StringBuilder out = new StringBuilder("<").append(element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                out.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
                        .append(escape(attributes.item(i).getNodeValue())).append('"');
            }
            out.append('>');
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                out.append(serialize(nodes.item(i)));
            }
            return out.append("</").append(element.getTagName()).append('>').toString();
        }
        return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE
                ? escape(node.getNodeValue()) : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
