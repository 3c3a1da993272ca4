// Stand-in for the Google Drive v3 server (www.googleapis.com): an in-memory Drive on 127.0.0.1 that answers the
// requests the app makes (about, files, changes, permissions, ranged media download, resumable upload).
// Test class path only. Start: SetupActivity.driveUrl = new DriveServer().start();
// The bearer token is the account's e-mail (as the GoogleAuthUtil stand-in makes it); each e-mail is a user.
package com.garralin.folder.server;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.api.services.drive.model.StartPageToken;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final long LIMIT = 15L << 30;
    private static final int FIRST_TOKEN = 100;                 // change page tokens start here, so never "1"
    private static final List<String> RANKS = Arrays.asList("reader", "writer", "owner");
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private static class Node {
        String id, name, mimeType, parent, owner;
        byte[] data = new byte[0];
        long modified = System.currentTimeMillis();
        boolean trashed;
        final Map<String, String> roles = new LinkedHashMap<>();   // e-mail -> role given on this node
    }

    private static class Session {
        String name, mimeType, parent, owner;
        byte[] data = new byte[0];
        File done;
    }

    private static class Entry {
        final String fileId;
        final Set<String> users;                                // who could see the file when it changed

        Entry(String fileId, Set<String> users) {
            this.fileId = fileId;
            this.users = users;
        }
    }

    private static class Err extends RuntimeException {
        final int code;
        final String reason;

        Err(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private final Map<String, String> roots = new HashMap<>();          // e-mail -> root folder id
    private final Map<String, String> permissionIds = new HashMap<>();  // e-mail -> permission id
    private final Map<String, Node> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Entry> log = new ArrayList<>();
    private int nextId = 1000;
    private HttpServer server;
    private String baseUrl;
    /** The next request on this route (e.g. "GET /drive/v3/files") gets the 500 backendError Drive now and then answers. */
    public volatile String failOnce;

    /** Starts on an ephemeral port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:41234/". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readBody(ex);
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null)
                method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] p = path.split("/");
            String route = method + " " + path.replaceFirst("^/drive/v3/files/[^/]+", "/drive/v3/files/ID")
                    .replaceFirst("/permissions/[^/]+$", "/permissions/PID");
            if (route.equals(failOnce)) {
                failOnce = null;
                throw new Err(500, "backendError", "Backend Error");
            }
            if (route.equals("PUT /upload/drive/v3/files")) {
                chunk(ex, q.get("upload_id"), body);
                return;
            }
            String me = user(ex);
            switch (route) {
                case "GET /drive/v3/about": send(ex, 200, about(me)); break;
                case "GET /drive/v3/files": send(ex, 200, list(me, q)); break;
                case "POST /drive/v3/files": send(ex, 200, create(me, parse(body, File.class))); break;
                case "GET /drive/v3/files/ID":
                    if ("media".equals(q.get("alt")))
                        media(ex, find(p[4], me));
                    else
                        send(ex, 200, resource(find(p[4], me), me));
                    break;
                case "PATCH /drive/v3/files/ID": send(ex, 200, update(me, p[4], parse(body, File.class))); break;
                case "DELETE /drive/v3/files/ID": delete(me, p[4]); send(ex, 204, null); break;
                case "GET /drive/v3/changes/startPageToken":
                    send(ex, 200, new StartPageToken().setKind("drive#startPageToken").setStartPageToken(String.valueOf(FIRST_TOKEN + log.size())));
                    break;
                case "GET /drive/v3/changes": send(ex, 200, changes(me, q)); break;
                case "GET /drive/v3/files/ID/permissions": send(ex, 200, permissions(writable(p[4], me))); break;
                case "POST /drive/v3/files/ID/permissions": send(ex, 200, share(me, p[4], null, parse(body, Permission.class))); break;
                case "GET /drive/v3/files/ID/permissions/PID": send(ex, 200, permission(find(p[4], me), p[6])); break;
                case "PATCH /drive/v3/files/ID/permissions/PID": send(ex, 200, share(me, p[4], p[6], parse(body, Permission.class))); break;
                case "DELETE /drive/v3/files/ID/permissions/PID": unshare(me, p[4], p[6]); send(ex, 204, null); break;
                case "POST /upload/drive/v3/files": startUpload(ex, me, parse(body, File.class)); break;
                default: throw new Err(404, "notFound", "Not Found");
            }
        } catch (Err e) {
            error(ex, e.code, e.reason, e.getMessage());
        } catch (IOException e) {                               // e.g. a chunk cut short by a cancelled upload
            ex.close();
        } catch (RuntimeException e) {
            error(ex, 400, "invalid", "Invalid Value");
        }
    }

    // ---- users and access ----

    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty token is accepted as a user's e-mail and given a new My Drive on first
        // sight, where Drive answers 401 to a token it did not issue.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)
            throw new Err(401, "authError", "Invalid Credentials");
        String email = auth.substring(7);
        root(email);
        return email;
    }

    private String root(String email) {
        if (!roots.containsKey(email)) {
            permissionIds.put(email, newId("p"));
            roots.put(email, node("My Drive", FOLDER, null, email).id);
        }
        return roots.get(email);
    }

    /** Effective roles: the node's own, then those inherited from its folders (an inherited owner is a writer). */
    private Map<String, String> roles(Node n) {
        Map<String, String> roles = new LinkedHashMap<>();
        for (Node x = n; x != null; x = files.get(x.parent)) {
            for (Map.Entry<String, String> e : x.roles.entrySet()) {
                String role = x != n && e.getValue().equals("owner") ? "writer" : e.getValue();
                if (RANKS.indexOf(role) > RANKS.indexOf(roles.get(e.getKey())))
                    roles.put(e.getKey(), role);
            }
        }
        return roles;
    }

    private Node find(String id, String me) {
        Node n = files.get("root".equals(id) ? root(me) : id);
        if (n == null || !roles(n).containsKey(me))
            throw new Err(404, "notFound", "File not found: " + id + ".");
        return n;
    }

    private Node writable(String id, String me) {
        Node n = find(id, me);
        if (roles(n).get(me).equals("reader"))
            throw new Err(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
        return n;
    }

    // ---- files ----

    private Node node(String name, String mimeType, String parent, String owner) {
        Node n = new Node();
        n.id = newId("f");
        n.name = name == null ? "Untitled" : name;
        n.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        n.parent = parent;
        n.owner = owner;
        n.roles.put(owner, "owner");
        files.put(n.id, n);
        return n;
    }

    private File create(String me, File in) {
        String parent = in.getParents() == null || in.getParents().isEmpty() ? "root" : in.getParents().get(0);
        Node n = node(in.getName(), in.getMimeType(), writable(parent, me).id, me);
        changed(n, Collections.emptySet());
        return resource(n, me);
    }

    private File update(String me, String id, File in) {
        Node n = writable(id, me);
        // Only name and trashed are applied here, and modified stays as it was; Drive's
        // files.update also takes other metadata and addParents or removeParents.
        if (in.getName() != null)
            n.name = in.getName();
        if (in.getTrashed() != null)
            n.trashed = in.getTrashed();
        changed(n, Collections.emptySet());
        return resource(n, me);
    }

    private void delete(String me, String id) {
        Node n = find(id, me);
        if (!n.owner.equals(me))
            throw new Err(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
        changed(n, Collections.emptySet());
        // Every node under n goes, other owners' files too, where Drive deletes only the
        // descendants the caller owns.
        for (Node x : tree(n))
            files.remove(x.id);
    }

    /**
     * Parameters such as q, orderBy and fields are ignored here, so each visible file but the
     * roots is listed in creation order; Drive filters by the q search.
     */
    private FileList list(String me, Map<String, String> q) {
        List<File> all = new ArrayList<>();
        for (Node n : files.values()) {
            if (n.parent != null && roles(n).containsKey(me))
                all.add(resource(n, me));
        }
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken").substring(1)) : 0;
        int to = Math.min(all.size(), from + (q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 100));
        FileList list = new FileList().setKind("drive#fileList").setFiles(new ArrayList<>(all.subList(from, to)));
        return to < all.size() ? list.setNextPageToken("p" + to) : list;
    }

    /**
     * The fields parameter is ignored, so every field set below is sent, where Drive v3 returns
     * only the requested fields or a small default set.
     */
    private File resource(Node n, String me) {
        Map<String, String> roles = roles(n);
        File f = new File().setKind("drive#file").setId(n.id).setName(n.name).setMimeType(n.mimeType)
                .setModifiedTime(new DateTime(n.modified)).setTrashed(trashed(n)).setExplicitlyTrashed(n.trashed)
                .setOwnedByMe(n.owner.equals(me)).setOwners(Collections.singletonList(user(n.owner, me)))
                .setShared(roles.size() > 1);
        if (!FOLDER.equals(n.mimeType))
            f.setSize((long) n.data.length);
        Node parent = files.get(n.parent);
        if (parent != null && roles(parent).containsKey(me))       // shared-with-me items come without parents
            f.setParents(Collections.singletonList(parent.id));
        if (!"reader".equals(roles.get(me)))                       // readers do not see who else has access
            f.setPermissions(permissions(n).getPermissions());
        return f;
    }

    /** A file is trashed when it or one of its folders was put in the trash. */
    private boolean trashed(Node n) {
        for (Node x = n; x != null; x = files.get(x.parent)) {
            if (x.trashed)
                return true;
        }
        return false;
    }

    private User user(String email, String me) {
        return new User().setKind("drive#user").setEmailAddress(email).setDisplayName(email.split("@")[0])
                .setMe(email.equals(me)).setPermissionId(permissionIds.get(email));
    }

    private About about(String me) {
        long usage = 0, trash = 0;
        for (Node n : files.values()) {
            if (n.owner.equals(me)) {
                usage += n.data.length;
                trash += trashed(n) ? n.data.length : 0;
            }
        }
        return new About().setKind("drive#about").setUser(user(me, me)).setStorageQuota(new About.StorageQuota()
                .setLimit(LIMIT).setUsage(usage).setUsageInDrive(usage).setUsageInDriveTrash(trash));
    }

    private void media(HttpExchange ex, Node n) throws IOException {
        byte[] d = n.data;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && d.length > 0) {
            String[] r = range.substring(6).split("-", 2);
            // A suffix range such as bytes=-500 fails to parse and gets a 400 here, where Drive,
            // as HTTP ranges define, sends the last 500 bytes.
            int start = Integer.parseInt(r[0]);
            int end = r[1].isEmpty() ? d.length - 1 : (int) Math.min(Long.parseLong(r[1]), d.length - 1);
            if (start >= d.length)
                throw new Err(416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
            if (end >= start) {                                    // otherwise the range is invalid and ignored
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + d.length);
                send(ex, 206, n.mimeType, Arrays.copyOfRange(d, start, end + 1));
                return;
            }
        }
        send(ex, 200, n.mimeType, d);
    }

    // ---- changes ----

    /** Logs a change of n and everything under it, seen by whoever can see it now and by the extra users. */
    private void changed(Node n, Set<String> extra) {
        for (Node x : tree(n)) {
            Set<String> users = new HashSet<>(roles(x).keySet());
            users.addAll(extra);
            log.add(new Entry(x.id, users));
        }
    }

    private List<Node> tree(Node n) {
        List<Node> tree = new ArrayList<>(Collections.singletonList(n));
        for (int i = 0; i < tree.size(); i++) {
            for (Node x : files.values()) {
                if (tree.get(i).id.equals(x.parent))
                    tree.add(x);
            }
        }
        return tree;
    }

    private ChangeList changes(String me, Map<String, String> q) {
        int i = Integer.parseInt(q.get("pageToken")) - FIRST_TOKEN;
        if (i < 0 || i > log.size())
            throw new Err(400, "invalid", "Invalid Value");
        int pageSize = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 100;
        List<Change> changes = new ArrayList<>();
        for (; i < log.size() && changes.size() < pageSize; i++) {
            Entry e = log.get(i);
            Node n = files.get(e.fileId);
            boolean visible = n != null && roles(n).containsKey(me);
            if (visible || e.users.contains(me)) {
                // Each change carries the time of this request, where Drive gives the time the
                // change happened.
                changes.add(new Change().setKind("drive#change").setType("file").setFileId(e.fileId)
                        .setRemoved(!visible).setFile(visible ? resource(n, me) : null).setTime(new DateTime(System.currentTimeMillis())));
            }
        }
        ChangeList list = new ChangeList().setKind("drive#changeList").setChanges(changes);
        String token = String.valueOf(FIRST_TOKEN + i);
        return i < log.size() ? list.setNextPageToken(token) : list.setNewStartPageToken(token);
    }

    // ---- permissions ----

    private PermissionList permissions(Node n) {
        List<Permission> list = new ArrayList<>();
        for (Map.Entry<String, String> e : roles(n).entrySet())
            list.add(permission(e.getKey(), e.getValue()));
        return new PermissionList().setKind("drive#permissionList").setPermissions(list);
    }

    private Permission permission(String email, String role) {
        return new Permission().setKind("drive#permission").setId(permissionIds.get(email)).setType("user")
                .setRole(role).setEmailAddress(email).setDisplayName(email.split("@")[0]);
    }

    private Permission permission(Node n, String permissionId) {
        String email = emailOf(permissionId);
        if (email == null || !roles(n).containsKey(email))
            throw new Err(404, "notFound", "Permission not found: " + permissionId + ".");
        return permission(email, roles(n).get(email));
    }

    private String emailOf(String permissionId) {
        for (Map.Entry<String, String> e : permissionIds.entrySet()) {
            if (e.getValue().equals(permissionId))
                return e.getKey();
        }
        return null;
    }

    /** permissions.create (permissionId null, by e-mail) and permissions.update (by id). */
    private Permission share(String me, String id, String permissionId, Permission in) {
        Node n = writable(id, me);
        // Every grant goes to a user by e-mail and the type field is not read; Drive also grants
        // to groups, domains and anyone.
        String email = permissionId == null ? in.getEmailAddress() : emailOf(permissionId);
        if (email == null || (permissionId != null && !n.roles.containsKey(email)))
            throw new Err(404, "notFound", "Permission not found: " + permissionId + ".");
        root(email);
        if (!email.equals(n.owner))
            n.roles.put(email, in.getRole());
        changed(n, Collections.emptySet());
        return permission(email, roles(n).get(email));
    }

    private void unshare(String me, String id, String permissionId) {
        Node n = writable(id, me);
        String email = emailOf(permissionId);
        if (email == null || !n.roles.containsKey(email) || email.equals(n.owner))
            throw new Err(404, "notFound", "Permission not found: " + permissionId + ".");
        n.roles.remove(email);
        changed(n, Collections.singleton(email));
    }

    // ---- resumable upload ----

    private void startUpload(HttpExchange ex, String me, File in) throws IOException {
        Session s = new Session();
        s.name = in.getName();
        s.parent = writable(in.getParents() == null || in.getParents().isEmpty() ? "root" : in.getParents().get(0), me).id;
        s.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
        s.owner = me;
        String uploadId = newId("u");
        sessions.put(uploadId, s);
        // upload_id comes last, as the client takes everything after it as the id.
        ex.getResponseHeaders().set("Location", baseUrl + "upload/drive/v3/files?" + ex.getRequestURI().getRawQuery() + "&upload_id=" + uploadId);
        send(ex, 200, null, null);
    }

    /** A chunk ("Content-Range: bytes a-b/total") or a status query ("bytes *\/total"); the session id authorises it. */
    private void chunk(HttpExchange ex, String uploadId, byte[] body) throws IOException {
        Session s = sessions.get(uploadId);
        if (s == null)
            throw new Err(404, "notFound", "Upload session not found: " + uploadId + ".");
        if (s.done == null) {
            // A PUT without Content-Range ends in a 400 here, where Drive takes such a body as the
            // whole file at once.
            String range = ex.getRequestHeaders().getFirst("Content-Range").substring("bytes ".length());
            long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
            if (!range.startsWith("*")) {
                int start = Integer.parseInt(range.substring(0, range.indexOf('-')));
                if (start > s.data.length)
                    throw new Err(400, "badContent", "Invalid Content-Range: " + range);
                s.data = Arrays.copyOf(s.data, start + body.length);
                System.arraycopy(body, 0, s.data, start, body.length);
            }
            if (s.data.length < total) {
                if (s.data.length > 0)
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (s.data.length - 1));
                send(ex, 308, null, null);
                return;
            }
            Node n = node(s.name, s.mimeType, s.parent, s.owner);
            n.data = s.data;
            changed(n, Collections.emptySet());
            s.done = resource(n, s.owner);
        }
        send(ex, 200, s.done);
    }

    // ---- HTTP ----

    private String newId(String prefix) {
        return prefix + nextId++;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static <T> T parse(byte[] body, Class<T> type) throws IOException {
        return JSON.fromInputStream(new ByteArrayInputStream(body.length == 0 ? "{}".getBytes() : body), StandardCharsets.UTF_8, type);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json == null ? null : JSON.toByteArray(json));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            ex.getResponseBody().write(body);
        ex.close();
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", Collections.singletonList(detail));
        error.put("code", code);
        error.put("message", message);
        send(ex, code, Collections.singletonMap("error", error));
    }
}
