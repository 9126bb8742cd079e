/*
 * STAND-IN for the app's web bridge (https://api.bridge.example/appBridge3.php), which can't be had
 * here. A small HTTP server on this machine (JDK HttpServer on the loopback interface, on a free
 * port) that does the commands the app posts, in the app's envelope ("|||GOOD|||<payload>" or
 * "|||FAIL|||<message>|||<message>") with an exact Content-Length. start() points the app at it
 * through the system property "appBridge.url" (WebDataModel reads it; the app's own URL stays the
 * default).
 * - Accounts live in memory. Sign-in is a plain stand-in: any registered user name with its
 *   password. Codes and reminders that the real server would e-mail are printed and kept in
 *   lastMail().
 * - Uploaded logs, sublogs, groups and friends are stored in memory and returned when asked.
 * - Files (requestFile, getDBFile, imageFileData; appLiveTunePack: LiveTunes/<packID>.xml) are read from the folder given to the
 *   constructor, with the CRC32 and 50-byte headers the app checks.
 * - Licence and activation commands always refuse: nothing passes a licence or activation check. The live reflashes
 *   offered for a VIN are the files in LiveReflashes/<vin>/ (downloading one is refused); ECU info uploads are kept
 *   as ecuInfo/<n>.txt in the folder.
 * - The tool updater (requestUpdater, requestWebConnect) is served from the folder too: firmware
 *   packages firmwares/<id>.gfr, each with its description firmwares/<id>.gfi, and the files of
 *   account uid in userFiles/<uid>/.
 */
package com.valvirex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

public class WebBridgeServer {
    public static final String URL_PROPERTY = "appBridge.url";
    private static final String MISMATCH = "The e-mail addresses differ.";

    private static class User {
        int uid;
        String username, password, email, firstName, lastName, country, code;
        boolean confirmed;
        Set<Integer> friends = new HashSet<>();

        String fullName() { return firstName + " " + lastName; }
    }

    private static class Log {
        int id, uid, time, duration, owner;
        String name, vin, sharingCode;
        byte[] zip;
    }

    private static class SubLog {
        int id, logId, start, end;
        String name, sharingCode;
    }

    private static class Group {
        int id, owner;
        String name, description;
        boolean open;
        Map<Integer, Integer> members = new LinkedHashMap<>();
    }

    /** A tool bound to an account; locked tools need their owner's sign-in (validToolAuth). */
    private static class Binding {
        int uid;
        boolean locked;
    }

    private final File filesDir;
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, String> resetCodes = new HashMap<>();
    private final Map<Integer, Log> logs = new LinkedHashMap<>();
    private final Map<Integer, SubLog> sublogs = new LinkedHashMap<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<String, Binding> bindings = new HashMap<>();
    private int nextId = 1;
    private String lastMail = "";

    /** @param filesDir folder of the files the app downloads (may be empty) */
    public WebBridgeServer(File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appBridge3.php", this::handle);
    }

    /** Starts the server and points the app's bridge URL at it; returns that URL. */
    public String start() {
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/appBridge3.php";
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    public void stop() {
        System.clearProperty(URL_PROPERTY);
        server.stop(0);
    }

    /** The last message the real server would have e-mailed (confirmation and reset codes). */
    public synchronized String lastMail() {
        return lastMail;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> p = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] file = type != null && type.startsWith("multipart/form-data")
                ? parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p)
                : parseForm(new String(body, StandardCharsets.UTF_8), p);
        byte[] reply;
        try {
            reply = answer(p.getOrDefault("command", ""), p, file);
        } catch (RuntimeException e) {
            reply = fail("Bad request: " + e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] parseForm(String body, Map<String, String> p) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return null;
    }

    /** Fills p with the text parts and returns the bytes of the file part, exactly as sent. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> p) {
        byte[] file = null;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (head < 0 || nameAt < 0 || nameAt > head)
                continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, head).contains("filename="))
                file = value;
            else
                p.put(name, new String(value, StandardCharsets.UTF_8));
        }
        return file;
    }

    private byte[] answer(String command, Map<String, String> p, byte[] file) {
        switch (command) {
            // ----- account -----
            case "login":
            case "loginMulti":
                return good(String.valueOf(signIn(p.get("username"), p.get("password"))));
            case "requestUserAndToolInfo":
                return good(userAndToolXml(intOf(p, "uid"), intOf(p, "carSerial"), intOf(p, "devSerial")));
            case "appRegistration":
                return good(register(p));
            case "appForgotUsername":
                for (User u : users.values())
                    if (u.email.equalsIgnoreCase(p.getOrDefault("email", "")))
                        return good("SUCCESS|" + u.username);
                return good("ERROR|No account uses this e-mail address.");
            case "appForgotPassword": {
                User u = byName(p.get("username"));
                if (u == null)
                    return good("ERROR|Unknown user name.");
                resetCodes.put(u.uid, newCode());
                mail(u.email, "password reset code " + resetCodes.get(u.uid));
                return good("SUCCESS|" + u.email + "|" + u.uid);
            }
            case "appResetPassword": {
                User u = users.get(intOf(p, "uid"));
                if (u == null || !p.getOrDefault("code", "").equals(resetCodes.get(u.uid)))
                    return good("ERROR|The code is not valid.");
                String error = passwordError(p.get("pass1"), p.get("pass2"));
                if (!error.isEmpty())
                    return good("ERROR|" + error);
                u.password = p.get("pass1");
                resetCodes.remove(u.uid);
                return good("SUCCESS");
            }
            case "appValidateConfirmationCode": {
                User u = users.get(intOf(p, "uid"));
                if (u == null || !u.code.equals(p.getOrDefault("code", "")))
                    return good("ERROR");
                u.confirmed = true;
                return good("SUCCESS");
            }
            case "appChangeEmail": {
                User u = users.get(intOf(p, "uid"));
                String error = u == null ? "Unknown user." : emailError(p.get("email1"), p.get("email2"));
                if (!error.isEmpty())
                    return good("ERROR|" + error);
                u.email = p.get("email1");
                u.confirmed = false;
                u.code = newCode();
                mail(u.email, "confirmation code " + u.code);
                return good("SUCCESS");
            }
            case "appResendCode": {
                User u = users.get(intOf(p, "uid"));
                if (u == null)
                    return good("ERROR");
                mail(u.email, "confirmation code " + u.code);
                return good("SUCCESS|" + u.email);
            }
            case "appUserSetSettings":
                return good(userSettings(p));
            case "onlineCheck":
                return good("1");
            case "appMobileDeviceUpdate":
                return good("<updateData><vehicles/><dbs/><appNotifications/></updateData>");
            case "bindTool":
            case "validToolAuth":
                return good(bindTool(p, command.equals("bindTool")) ? "YES" : "NO");

            // ----- files -----
            case "requestFile": {
                byte[] data = readFile(p.get("filename"));
                return data == null ? fail("File not found") : concat(("|||GOOD|||" + crc(data) + "|||").getBytes(StandardCharsets.UTF_8), data);
            }
            case "getDBFile": {
                byte[] data = readFile(p.get("version") + ".data");
                return data == null ? fail("File not found") : concat(header("|||GOOD|||" + crc(data) + "|||"), data);
            }
            case "appLiveTunePack": {
                byte[] data = readFile("LiveTunes/" + p.get("packID") + ".xml");
                return data == null ? fail("No such tune pack") : concat(good(""), data);
            }
            case "imageFileData": {
                byte[] data = readFile(p.get("name"));
                return data == null ? fail("File not found") : concat(header("|||GOOD|||"), data);
            }

            // ----- online logs -----
            case "cloudLogUpload": {
                Log log = new Log();
                log.id = nextId++;
                log.uid = intOf(p, "uid");
                log.time = intOf(p, "time");
                log.duration = intOf(p, "duration");
                log.owner = intOf(p, "owner");
                log.name = p.get("logName");
                log.vin = p.get("vin");
                log.sharingCode = p.getOrDefault("sharingCode", "");
                log.zip = file;
                logs.put(log.id, log);
                return good(String.valueOf(log.id));
            }
            case "cloudProcessUpload":
                return good("1");
            case "appLogDownload": {
                Log log = logs.get(intOf(p, "id"));
                return log == null || log.zip == null ? fail("Log not found") : concat(header("|||GOOD|||"), log.zip);
            }
            case "sublogUpload": {
                SubLog s = new SubLog();
                s.id = nextId++;
                s.logId = intOf(p, "logId");
                s.start = intOf(p, "startTime");
                s.end = intOf(p, "endTime");
                s.name = p.get("name");
                s.sharingCode = p.getOrDefault("sharingCode", "");
                sublogs.put(s.id, s);
                return good(String.valueOf(s.id));
            }
            case "appOnlineLogsUserList": {
                StringBuilder sb = new StringBuilder("1");
                for (User u : users.values())
                    if (!visibleLogs(u.uid, intOf(p, "uid")).isEmpty())
                        sb.append("$$$").append(u.uid).append("||").append(u.fullName());
                return good(sb.toString());
            }
            case "appOnlineLogsList": {
                StringBuilder sb = new StringBuilder("1");
                for (Log l : visibleLogs(intOf(p, "uid"), intOf(p, "myUid")))
                    sb.append("$$$").append(String.join("||", String.valueOf(l.id), String.valueOf(l.uid), l.name,
                            String.valueOf(l.time), String.valueOf(l.duration), l.vin));
                return good(sb.toString());
            }
            case "appOnlineSublogsList": {
                StringBuilder sb = new StringBuilder("1");
                for (Log l : visibleLogs(intOf(p, "uid"), intOf(p, "myUid")))
                    for (SubLog s : sublogs.values())
                        if (s.logId == l.id)
                            sb.append("$$$").append(String.join("||", String.valueOf(s.id), String.valueOf(s.logId),
                                    String.valueOf(s.start), String.valueOf(s.end), s.name));
                return good(sb.toString());
            }
            case "appOnlineLogsUpdateName": {
                Log log = logs.get(intOf(p, "id"));
                if (log == null)
                    return fail("Log not found");
                log.name = p.get("name");
                return good(log.name);
            }
            case "appOnlineSubLogsUpdateName": {
                SubLog s = sublogs.get(intOf(p, "id"));
                if (s == null)
                    return fail("Sublog not found");
                s.name = p.get("name");
                return good(s.name);
            }
            case "appSubLogNewSharing": {
                SubLog s = sublogs.get(intOf(p, "id"));
                if (s == null)
                    return fail("Sublog not found");
                s.sharingCode = p.getOrDefault("sharingCode", "");
                return good("1");
            }

            // ----- groups and friends -----
            case "appGroupList": {
                StringBuilder sb = new StringBuilder("1");
                for (Group g : groups.values())
                    if (g.members.containsKey(intOf(p, "uid")))
                        sb.append("$$$").append(g.id).append("||").append(g.name).append("||").append(g.description)
                                .append("||").append(g.members.get(intOf(p, "uid")));
                return good(sb.toString());
            }
            case "appGroupInfo": {
                Group g = groups.get(intOf(p, "groupId"));
                if (g == null)
                    return fail("Group not found");
                StringBuilder sb = new StringBuilder(g.name + "|||" + g.description + "|||" + (g.open ? 1 : 0) + "|||1");
                for (Map.Entry<Integer, Integer> m : g.members.entrySet()) {
                    User u = users.get(m.getKey());
                    if (u != null)
                        sb.append("$$$").append(u.username).append("||").append(u.fullName()).append("||")
                                .append(u.uid).append("||").append(m.getValue());
                }
                return good(sb.toString());
            }
            case "appGroupJoin": {
                Group g = groups.get(intOf(p, "groupId"));
                if (g == null)
                    return fail("Group not found");
                int choice = intOf(p, "choice");
                if (choice == -1)
                    g.members.remove(intOf(p, "uid"));
                else
                    g.members.put(intOf(p, "uid"), choice);
                return good(String.valueOf(choice));
            }
            case "appGroupEdit": {
                Group g = groups.get(intOf(p, "id"));
                if (g == null) {
                    g = new Group();
                    g.id = nextId++;
                    g.owner = intOf(p, "owner");
                    groups.put(g.id, g);
                }
                g.name = p.get("name");
                g.description = p.getOrDefault("description", "");
                g.open = "YES".equals(p.get("isOpen"));
                g.members.clear();
                // members is "1||uid,flag||uid,flag..."
                String[] members = p.getOrDefault("members", "1").split("\\|\\|");
                for (int i = 1; i < members.length; i++) {
                    String[] m = members[i].split(",");
                    g.members.put(Integer.parseInt(m[0]), Integer.parseInt(m[1]));
                }
                return good(String.valueOf(g.id));
            }
            case "appGroupMemberCheck": {
                User u = byName(p.get("name"));
                User me = users.get(intOf(p, "uid"));
                if (u == null || me == null || u == me)
                    return good("");
                if ("YES".equals(p.get("addFriend"))) {
                    me.friends.add(u.uid);
                    u.friends.add(me.uid);
                }
                return good(u.username + "||" + u.uid + "||" + u.fullName());
            }
            case "appFriendList": {
                // "filter" names the app's share filter ("ownerFiltered"); the app greys out friends by owner itself.
                User me = users.get(intOf(p, "uid"));
                StringBuilder sb = new StringBuilder("1");
                if (me != null)
                    for (int f : me.friends) {
                        User u = users.get(f);
                        sb.append("$$$").append(u.uid).append("||").append(u.username).append("||")
                                .append(u.fullName()).append("||1||0");
                    }
                return good(sb.toString());
            }
            case "appTunerList":
                // The stand-in has no tuner accounts.
                return good("1");
            case "appFriendDelete": {
                User me = users.get(intOf(p, "uid"));
                User u = users.get(intOf(p, "friendUid"));
                if (me != null && u != null) {
                    me.friends.remove(u.uid);
                    u.friends.remove(me.uid);
                }
                return good("1");
            }

            // ----- tool firmware updater -----
            case "requestUpdater":
                return updater(p.getOrDefault("data", "").split("\\|"));
            case "requestWebConnect":
                return good(userFiles(p.getOrDefault("data", "")));

            // ----- licences and activation: always refused -----
            case "appUserCanBeLicensed":
                return good("");
            case "appUserLicenses":
            case "appLicenseUpgradesList":
                return good("<licenses></licenses>");
            case "appLicenseInfo":
                return good("<licenseOptions></licenseOptions>");
            case "appLiveReflashFilesAvailable": {
                // the files in LiveReflashes/<vin>/, each a plain reflash (type 1, no licence); downloading one is refused
                File[] files = new File(filesDir, "LiveReflashes/" + p.get("vin")).listFiles();
                files = files == null ? new File[0] : files;
                Arrays.sort(files);
                StringBuilder sb = new StringBuilder("1");
                for (int i = 0; i < files.length; i++)
                    sb.append("$$$").append(i + 1).append("||").append(files[i].getName().replaceFirst("\\.[^.]*$", ""))
                            .append("||").append(files[i].getName()).append("||1||0||0||0");
                return good(sb.toString());
            }
            case "appEcuInfoUpload": {
                // kept in the files folder, ecuInfo/<n>.txt: the data, the comment and the sharing code, a line each
                File upload = new File(filesDir, "ecuInfo/" + nextId++ + ".txt");
                upload.getParentFile().mkdirs();
                try {
                    Files.write(upload.toPath(), String.join("\n", p.get("data"), p.get("comment"), p.get("sharingCode"), "").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return fail("Upload not stored: " + e);
                }
                return good("1");
            }
            case "appUpgradeLicense":
            case "appActivateLicense":
            case "appLiveReflashGetFile":
            case "appInAppActivation":
                return fail("Licences and activations are not available.");
            case "requestVendors":
                return good("Example vendor|1");
            default:
                return fail("Unknown command " + command);
        }
    }

    /**
     * data "download|<path>": "download|SUCCESS|<CRC32>|<file>|SUCCESS|"; "valid|<carSerial>|<devSerial>|<version>|<flashing id>|...":
     * "valid|SUCCESS|<user>|<status>|<platform>|<year>|<uid>|<vehicle>|<packages>|<first year>" with the tool's
     * account and the firmware packages other than the one it runs, "<short name>:<id>:CURRENT:<description>#...".
     */
    private byte[] updater(String[] d) {
        if (d[0].equals("download") && d.length > 1) {
            byte[] data = readFile(d[1]);
            return data == null ? fail("File not found") : concat(concat(
                    ("|||GOOD|||download|SUCCESS|" + crc(data) + "|").getBytes(StandardCharsets.US_ASCII), data), "|SUCCESS|".getBytes(StandardCharsets.US_ASCII));
        }
        if (!d[0].equals("valid") || d.length < 5)
            return fail("Unknown updater request " + d[0]);
        Binding b = bindings.get(d[1] + ":" + d[2]);
        User u = b == null ? null : users.get(b.uid);
        StringBuilder packages = new StringBuilder();
        String[] names = new File(filesDir, "firmwares").list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        for (String name : names) {
            String id = name.replace(".gfr", "");
            byte[] gfi = readFile("firmwares/" + id + ".gfi");
            if (name.endsWith(".gfr") && !id.equals(d[4]) && gfi != null)
                packages.append(gfiLine(gfi, "FSN")).append(':').append(id).append(":CURRENT:").append(gfiLine(gfi, "DES")).append('#');
        }
        return good("valid|SUCCESS|" + (u == null ? "" : u.username) + "|" + (u == null ? "NEW" : "REG") + "||0|"
                + (u == null ? -1 : u.uid) + "||" + packages + "|0");
    }

    /** The value of a "KEY:value" line of a firmware description. */
    private static String gfiLine(byte[] gfi, String key) {
        for (String line : new String(gfi, StandardCharsets.ISO_8859_1).split("\r\n"))
            if (line.startsWith(key + ":"))
                return line.substring(key.length() + 1);
        return "";
    }

    /** data "fileList|<uid>...": the account's files as a table, "<data>|||SUCCESS|||<rows>|||<columns>|||,<column>...|||$$##<value>...$$...". */
    private String userFiles(String data) {
        String uid = data.split("\\|")[1];
        File[] files = new File(filesDir, "userFiles/" + uid).listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        StringBuilder rows = new StringBuilder();
        int n = 0;
        for (File f : files)
            rows.append("$$##").append(++n).append("##").append(uid).append('/').append(f.getName()).append("##")
                    .append(f.getName()).append("##").append(f.length()).append("##1");
        return data + "|||SUCCESS|||" + n + "|||5|||,id,filename,name,filesize,active|||" + (n == 0 ? "$$" : rows);
    }

    private int signIn(String username, String password) {
        User u = byName(username);
        if (u == null)
            return -1;
        return u.password.equals(password) ? u.uid : -2;
    }

    private boolean bindTool(Map<String, String> p, boolean bind) {
        int uid = signIn(p.get("username"), p.get("password"));
        if (uid < 0)
            return false;
        String key = p.get("carSerial") + ":" + p.get("devSerial");
        Binding b = bindings.get(key);
        if (b != null && b.locked && b.uid != uid)
            return false;
        if (bind || b == null) {
            b = new Binding();
            b.uid = uid;
            b.locked = "1".equals(p.get("wantsLock"));
            bindings.put(key, b);
        }
        return true;
    }

    private String userAndToolXml(int uid, int carSerial, int devSerial) {
        StringBuilder sb = new StringBuilder("<userData>");
        User u = users.get(uid);
        if (u != null)
            sb.append("<user uid=\"").append(u.uid).append("\" username=\"").append(xml(u.username))
                    .append("\" screenname=\"").append(xml(u.username)).append("\" owner=\"0\" email=\"").append(xml(u.email))
                    .append("\" firstName=\"").append(xml(u.firstName)).append("\" lastName=\"").append(xml(u.lastName))
                    .append("\"><licenses></licenses><userFlags></userFlags></user>");
        sb.append("<devices>");
        String asked = carSerial + ":" + devSerial;
        for (Map.Entry<String, Binding> e : bindings.entrySet())
            if (e.getValue().uid == uid || e.getKey().equals(asked))
                sb.append(device(e.getKey(), e.getValue()));
        if (carSerial != -1 && !bindings.containsKey(asked))
            sb.append(device(asked, null));
        return sb.append("</devices></userData>").toString();
    }

    private static String device(String key, Binding b) {
        String[] serials = key.split(":");
        return "<device carSerial=\"" + serials[0] + "\" devSerial=\"" + serials[1] + "\""
                + (b == null ? " bound=\"0\"" : " uid=\"" + b.uid + "\" bound=\"" + (b.locked ? 1 : 0) + "\"") + "/>";
    }

    /** "SUCCESS|uid", or one message per field: username|pass1|pass2|email1|email2|first_name|last_name|country[|privacy]. */
    private String register(Map<String, String> p) {
        String username = p.getOrDefault("username", "");
        String[] errors = {
                username.isEmpty() ? "Required" : byName(username) != null ? "This user name is taken." : "",
                required(p, "pass1"), required(p, "pass1").isEmpty() ? passwordError(p.get("pass1"), p.get("pass2")) : "",
                emailError(p.get("email1"), p.get("email1")), emailError(p.get("email1"), p.get("email2")).equals(MISMATCH) ? MISMATCH : "",
                required(p, "first_name"), required(p, "last_name"), required(p, "country"),
                "YES".equals(p.get("privacy")) ? "" : "Please accept the privacy policy."};
        if (String.join("", errors).isEmpty()) {
            User u = new User();
            u.uid = nextId++;
            u.username = username;
            u.password = p.get("pass1");
            u.email = p.get("email1");
            u.firstName = p.get("first_name");
            u.lastName = p.get("last_name");
            u.country = p.get("country");
            u.code = newCode();
            users.put(u.uid, u);
            mail(u.email, "confirmation code " + u.code);
            return "SUCCESS|" + u.uid;
        }
        String reply = String.join("|", Arrays.copyOf(errors, 8));
        return errors[8].isEmpty() ? reply : reply + "|" + errors[8];
    }

    /** "good", or "errors||<field key>$$<message>||..." */
    private String userSettings(Map<String, String> p) {
        User u = users.get(intOf(p, "uid"));
        if (u == null)
            return "errors||user_email1$$Unknown user.";
        StringBuilder errors = new StringBuilder();
        String emailError = emailError(p.get("user_email1"), p.get("user_email2"));
        if (!emailError.isEmpty())
            errors.append(emailError.equals(MISMATCH) ? "||user_email2$$" : "||user_email1$$").append(emailError);
        String pass1 = p.getOrDefault("user_pass1", "");
        if (!pass1.isEmpty() || !p.getOrDefault("user_pass2", "").isEmpty()) {
            String passError = passwordError(pass1, p.get("user_pass2"));
            if (!passError.isEmpty())
                errors.append("||user_pass2$$").append(passError);
            else if (!u.password.equals(p.get("oldpass")))
                errors.append("||user_pass1$$The current password is wrong.");
        }
        if (errors.length() > 0)
            return "errors" + errors;
        u.firstName = p.getOrDefault("user_firstName", u.firstName);
        u.lastName = p.getOrDefault("user_lastName", u.lastName);
        u.email = p.get("user_email1");
        if (!pass1.isEmpty())
            u.password = pass1;
        return "good";
    }

    /** The logs of owner that viewer may see: their own, or shared with them by a sharing code. */
    private List<Log> visibleLogs(int owner, int viewer) {
        List<Log> list = new ArrayList<>();
        for (Log l : logs.values()) {
            if (l.uid != owner)
                continue;
            boolean shared = owner == viewer || sharedWith(l.sharingCode, owner, viewer);
            for (SubLog s : sublogs.values())
                shared |= s.logId == l.id && sharedWith(s.sharingCode, owner, viewer);
            if (shared)
                list.add(l);
        }
        return list;
    }

    /** Codes: <f0> all friends, <fN> friend N, <g0> all groups of the owner, <gN> group N, <tN> tuner N. */
    private boolean sharedWith(String code, int owner, int viewer) {
        User o = users.get(owner);
        if (code == null || o == null)
            return false;
        if (code.contains("<f" + viewer + ">") || code.contains("<t" + viewer + ">")
                || (code.contains("<f0>") && o.friends.contains(viewer)))
            return true;
        for (Group g : groups.values())
            if (g.members.containsKey(viewer) && (code.contains("<g" + g.id + ">")
                    || (code.contains("<g0>") && g.members.containsKey(owner))))
                return true;
        return false;
    }

    private User byName(String username) {
        for (User u : users.values())
            if (u.username.equalsIgnoreCase(username == null ? "" : username.trim()))
                return u;
        return null;
    }

    private static String required(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim().isEmpty() ? "Required" : "";
    }

    private static String passwordError(String pass1, String pass2) {
        if (pass1 == null || pass1.isEmpty())
            return "Required";
        return pass1.equals(pass2) ? "" : "The passwords differ.";
    }

    private static String emailError(String email1, String email2) {
        if (email1 == null || email1.isEmpty())
            return "Required";
        if (!email1.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return "This e-mail address is not valid.";
        return email1.equalsIgnoreCase(email2) ? "" : MISMATCH;
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private void mail(String to, String text) {
        lastMail = "To " + to + ": " + text;
        System.out.println("[web stand-in] mail " + lastMail);
    }

    private byte[] readFile(String name) {
        File f = new File(filesDir, name == null ? "" : name);
        try {
            return name != null && f.isFile() && f.getCanonicalPath().startsWith(filesDir.getCanonicalPath())
                    ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static int intOf(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /** The app reads binary bodies from byte 50: the header is padded with spaces to 50 bytes. */
    private static byte[] header(String text) {
        return String.format("%-50s", text).getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }

    private static byte[] good(String payload) {
        return ("|||GOOD|||" + payload).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] fail(String message) {
        return ("|||FAIL|||" + message + "|||" + message).getBytes(StandardCharsets.UTF_8);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
