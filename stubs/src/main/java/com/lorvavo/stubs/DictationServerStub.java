/*
 * DictationServerStub: a stand-in for the dictation server (the SOAP web service ".../data.asmx"
 * that WsPPCServer and WsSyncWithServer talk to), which cannot be had here. It does the real work
 * from the app's calls, with no canned answers: it loads users, lookup tables, server settings and
 * jobs from a data file (see stubs/server-data.txt), checks logins and issues tickets that every
 * ticketed call must carry, appends uploaded audio/attachment chunks to temp files, numbers and
 * stores new jobs, and answers searches and job queries from the jobs it holds. A test can take it
 * down (goDownAfter) or keep it silent on one operation (neverAnswer).
 * Protocol as the app uses it: ../shared/server-protocol.md. Only the JDK is used.
 */
package com.lorvavo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DictationServerStub {
    private static final String NS = "http://tempuri.org/";
    private static final String SERVICE_PATH = "/wsppcserver";
    private static final String LOGIN_FAILED = "The userID or password is incorrect.";
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#[0-9]{1,6}|#[xX][0-9a-fA-F]{1,5});");
    private static final DateTimeFormatter DATE_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final Set<String> TICKETED = Set.of("GetUserInfo", "GetScreenTimeoutSettings",
            "GetEnableEmailSettings", "GetDeviceAppSettings", "GetMobilitySettings", "GetLookupTables3",
            "AuthorJobSearch3", "GetJobInfor3", "UploadiPhoneAudioFile", "UploadiPhoneAttachFile",
            "ConvertUploadAudioFileToTempVoxFile", "UploadNewJobRecord3", "UploadNewJobRecord4",
            "UploadNewJobRecord5", "UpdateRequiredByDate");
    /** Request children of UploadNewJobRecord3/4/5, stored under these names. */
    private static final String[] JOB_ARGS = {"AudioFileName", "jobType", "dept", "trans", "status", "j_review",
            "user1", "user2", "user3", "user4", "user5", "priority", "source", "crDate", "clDate", "length",
            "notes", "AttachFileName"};

    /** An uploaded temp file; audio must be converted before a job may use it. */
    private static final class Upload {
        final File file;
        final boolean audio;
        boolean converted;
        Upload(File file, boolean audio) { this.file = file; this.audio = audio; }
    }

    private final Map<String, List<Map<String, String>>> data;
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    private final Map<String, String> tickets = new HashMap<>();          // ticket -> author id
    private final Map<String, Upload> uploads = new HashMap<>();          // temp name -> file
    private final List<Map<String, String>> jobs = new ArrayList<>();     // in the order stored
    private final Map<Integer, File> jobAudio = new HashMap<>();
    private final Map<Integer, File> jobAttachment = new HashMap<>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Path tempDir;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final boolean https;
    private int nextJob = 1;
    private int nextUpload = 1;
    private volatile String downAfterOp;
    private volatile int downAfterCount;
    private volatile String silentOp;

    private DictationServerStub(File dataFile, boolean https) throws IOException {
        this.https = https;
        data = readData(dataFile.toPath());
        for (Map<String, String> row : section("settings")) settings.put(row.get("key"), row.get("value"));
        for (Map<String, String> row : section("users")) users.put(row.get("id"), row);
        for (Map<String, String> row : section("jobs")) {
            Map<String, String> job = new LinkedHashMap<>();
            row.forEach((k, v) -> { if (!v.isEmpty()) job.put(k, v); });
            if (!isInt(job.get("j_jnumber"))) throw new IOException("job without a numeric j_jnumber: " + row);
            jobs.add(job);
        }
        tempDir = Files.createTempDirectory("dictation-stub-");
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
        if (https) {
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(tempDir)));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1 with a free port, loading users, tables, settings and jobs from dataFile. */
    public static DictationServerStub start(File dataFile, boolean https) throws IOException {
        return new DictationServerStub(dataFile, https);
    }

    /** The service URL for setting 103, e.g. http://127.0.0.1:PORT/wsppcserver (the app appends /data.asmx). */
    public String url() {
        return (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + SERVICE_PATH;
    }

    /** Stops the server and removes its temp files. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        try (Stream<Path> paths = Files.walk(tempDir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // best effort
        }
    }

    /** Copies of the stored jobs (file and uploaded ones) in the order stored: j_jnumber, j_author, op, then the upload's fields by their request names. */
    public synchronized List<Map<String, String>> jobs() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> job : jobs) copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(job)));
        return copy;
    }

    /** The uploaded audio file (WAV) of a job, or null. */
    public synchronized byte[] audioOf(int jobNumber) throws IOException {
        File f = jobAudio.get(jobNumber);
        return f == null ? null : Files.readAllBytes(f.toPath());
    }

    /** The uploaded attachment file (zip) of a job, or null. */
    public synchronized byte[] attachmentOf(int jobNumber) throws IOException {
        File f = jobAttachment.get(jobNumber);
        return f == null ? null : Files.readAllBytes(f.toPath());
    }

    /** Changes a stored job as the server's own users would (a typist: status, trdate, job_text, srstatus). */
    public synchronized void updateJob(int jobNumber, String field, String value) {
        findJob(jobNumber).put(field, value);
    }

    /** An outage: once op has been received n times in all, every request fails with HTTP 503 (op null: up again). */
    public void goDownAfter(String op, int n) {
        downAfterCount = n;
        downAfterOp = op;
    }

    /** A server that takes op's requests and never answers them, until stopped (op null: answers again). */
    public void neverAnswer(String op) {
        silentOp = op;
    }

    /** How many requests named this operation (by SOAPAction) were received. */
    public int requests(String op) {
        AtomicInteger n = counts.get(op);
        return n == null ? 0 : n.get();
    }

    // ---------------------------------------------------------------- HTTP / SOAP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equalsIgnoreCase(SERVICE_PATH + "/data.asmx")) {
                status = 404;
                body = fault("soap:Client", "No service at " + path);
            } else if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                status = 405;
                body = fault("soap:Client", "Only POST is supported");
            } else {
                String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String op = opName(ex.getRequestHeaders().getFirst("SOAPAction"), req);
                counts.computeIfAbsent(op, k -> new AtomicInteger()).incrementAndGet();
                if (op.equals(silentOp)) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException stopped) {
                        ex.close();
                        return;
                    }
                }
                String down = downAfterOp;
                String result;
                synchronized (this) {
                    result = down != null && requests(down) > downAfterCount ? "" : dispatch(op, req);
                }
                if (result == null) {
                    status = 500;
                    body = fault("soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + NS + op + ".");
                } else if (result.isEmpty()) {
                    status = 503;
                    body = fault("soap:Server", "Service unavailable");
                } else {
                    body = result;
                }
            }
        } catch (Throwable t) {
            status = 500;
            body = fault("soap:Server", "Server was unable to process request. ---> " + t);
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    /** The operation: SOAPAction "http://tempuri.org/OP" (quotes allowed), else the first element in the body. */
    private static String opName(String soapAction, String req) {
        if (soapAction != null && !soapAction.isBlank()) {
            String a = soapAction.trim().replace("\"", "");
            return a.substring(a.lastIndexOf('/') + 1);
        }
        int b = req.indexOf("Body");
        int lt = b < 0 ? -1 : req.indexOf('<', b);
        if (lt < 0) return "";
        int end = lt + 1;
        while (end < req.length() && " />\t\r\n".indexOf(req.charAt(end)) < 0) end++;
        String name = req.substring(lt + 1, end);
        return name.substring(name.indexOf(':') + 1);
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + content + "</soap:Body></soap:Envelope>";
    }

    /** A normal reply; result and extra are XML already (values escaped). */
    private static String reply(String op, String result, String extra) {
        return envelope("<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + result + "</" + op + "Result>"
                + extra + "</" + op + "Response>");
    }

    private static String fault(String code, String text) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(text)
                + "</faultstring><detail /></soap:Fault>");
    }

    private String dispatch(String op, String req) throws IOException {
        String author = null;
        if (TICKETED.contains(op)) {
            author = tickets.get(nz(arg(req, "ticket")).trim());
            if (author == null) {
                String extra = op.equals("UploadiPhoneAudioFile") ? el("strAudioFileName", nz(arg(req, "strAudioFileName")))
                        : op.equals("UploadiPhoneAttachFile") ? el("strAttachFileName", nz(arg(req, "strAttachFileName"))) : "";
                return reply(op, "-1", extra);
            }
        }
        switch (op) {
            case "GetWebServerVersion": return reply(op, esc(setting("web_server_version")), "");
            case "CheckNetworkConnection": return reply(op, "OK", "");
            case "GetHashString": return reply(op, sha256(nz(arg(req, "str"))), "");
            case "GetAuthorizationTicket4": return login(op, req, true);
            case "GetAndroidAuthorizationTicket3":
            case "GetAndroidAuthorizationTicket2": return login(op, req, false);
            case "GetUserInfo": return reply(op, userInfo(users.get(author)), "");
            case "GetScreenTimeoutSettings": return reply(op, esc(setting("screen_timeout_minutes")), "");
            case "GetEnableEmailSettings":
                return reply(op, esc("RecordingQuality:" + setting("recording_quality") + ";"), "");
            case "GetDeviceAppSettings":
                return reply(op, esc("DisableAttachments:" + flag("disable_attachments")
                        + ";CameraAttachmentsOnly:" + flag("camera_attachments_only") + ";"), "");
            case "GetMobilitySettings":
                return reply(op, "<Table>" + el("SettingID", "UDFMandatory") + el("SettingValue", flag("udf_mandatory"))
                        + "</Table><Table>" + el("SettingID", "AudioRecordingAppendOnly")
                        + el("SettingValue", flag("audio_recording_append_only")) + "</Table>", "");
            case "GetLookupTables3": return reply(op, lookupTables(), "");
            case "CheckUploadingFileLength": {
                Upload u = uploads.get(nz(arg(req, "UploadingFileName")).trim());
                return reply(op, u == null ? "0" : String.valueOf(u.file.length()), "");
            }
            case "UploadiPhoneAudioFile": return upload(op, req, true);
            case "UploadiPhoneAttachFile": return upload(op, req, false);
            case "ConvertUploadAudioFileToTempVoxFile":
                return reply(op, convert(nz(arg(req, "strAudioFileName")).trim()), "");
            case "UploadNewJobRecord3":
            case "UploadNewJobRecord4":
            case "UploadNewJobRecord5": return reply(op, newJob(op, req, author), "");
            case "UpdateRequiredByDate": return reply(op, requiredDate(req), "");
            case "AuthorJobSearch3": return reply(op, search(req, author), "");
            case "GetJobInfor3": {
                Map<String, String> job = findJob(intOr(arg(req, "jobNumber"), -1));
                return reply(op, job == null ? "-2" : jobFields(job), "");
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- operations

    /** Ticket4 carries the SHA-256 hex of the password, Ticket3/2 the password itself. */
    private String login(String op, String req, boolean hashed) {
        String id = nz(arg(req, "UserId")).trim();
        String code = nz(arg(req, "SecurityCode"));
        Map<String, String> user = users.get(id);
        boolean ok = user != null && !id.isEmpty() && (hashed
                ? sha256(user.get("password")).equalsIgnoreCase(code.trim())
                : user.get("password").equals(code));
        if (!ok) return reply(op, esc(LOGIN_FAILED), "");
        byte[] bytes = new byte[64];
        random.nextBytes(bytes);
        String ticket = hex(bytes); // 128 characters of [0-9a-f]
        tickets.put(ticket, id);
        return reply(op, ticket, "");
    }

    private static String userInfo(Map<String, String> u) {
        return el("A_ID", u.get("id")) + el("A_SALUTAT", u.get("salutation")) + el("A_FNAME", u.get("first"))
                + el("A_SURNAME", u.get("surname")) + el("A_DEPT", u.get("dept")) + el("A_JOBTYPE", u.get("jobtype"))
                + el("A_CJTYPE", bool(u.get("cjtype"))) + el("A_CJDEPT", bool(u.get("cjdept")))
                + el("A_PREF_TYPIST", u.get("pref_typist")) + el("A_ALT_TYPIST", u.get("alt_typist"))
                + el("A_TALLOC", u.get("talloc"));
    }

    private String lookupTables() {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> r : section("departments"))
            sb.append("<Dept>").append(el("D_ID", r.get("id"))).append(el("D_DESC", r.get("desc"))).append("</Dept>");
        for (Map<String, String> jt : section("jobtypes")) {
            sb.append("<JobType>").append(el("JT_ID", jt.get("id"))).append(el("JT_DESC", jt.get("desc")))
                    .append(el("JT_REVIEWF", jt.get("reviewf")));
            for (Map<String, String> f : section("jobtype_fields")) {
                if (!jt.get("id").equals(f.get("jobtype"))) continue;
                String n = f.get("n");
                sb.append(el("JT_UTYPE" + n, f.get("type"))).append(el("JT_UDESC" + n, f.get("desc")))
                        .append(el("JT_UMASK" + n, f.get("mask"))).append(el("JT_ULEN" + n, f.get("len")));
            }
            sb.append("</JobType>");
        }
        for (Map<String, String> r : section("typists"))
            sb.append("<Trans>").append(el("t_id", r.get("id"))).append(el("t_name", r.get("name"))).append("</Trans>");
        for (Map<String, String> r : section("dept_jobtypes"))
            sb.append("<DeptType>").append(el("DT_DEPTID", r.get("dept"))).append(el("DT_JOBTYPE", r.get("jobtype")))
                    .append(el("DT_TRANGRP", r.get("trangrp"))).append("</DeptType>");
        for (Map<String, String> r : section("trangrpm"))
            sb.append("<Trangrpm>").append(el("TGM_GROUP", r.get("group"))).append(el("TGM_TRANID", r.get("typist")))
                    .append("</Trangrpm>");
        return sb.toString();
    }

    /** Appends one base64 chunk; an empty name starts a new temp file whose name is answered. */
    private String upload(String op, String req, boolean audio) throws IOException {
        String nameEl = audio ? "strAudioFileName" : "strAttachFileName";
        String name = nz(arg(req, nameEl)).trim();
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(nz(arg(req, "FileData")));
        } catch (IllegalArgumentException e) {
            return reply(op, "-3", el(nameEl, name));
        }
        Upload u;
        if (name.isEmpty()) {
            name = String.format("%s-%04d.%s", audio ? "audio" : "attach", nextUpload++, audio ? "wav" : "zip");
            u = new Upload(tempDir.resolve(name).toFile(), audio);
            uploads.put(name, u);
        } else {
            u = uploads.get(name);
            if (u == null || u.audio != audio) return reply(op, "-2", el(nameEl, name));
        }
        try (FileOutputStream out = new FileOutputStream(u.file, true)) {
            out.write(bytes);
        }
        u.converted = false;
        return reply(op, "0", el(nameEl, name));
    }

    /** Accepts a complete uploaded WAV ("RIFF....WAVE", at least the 44-byte header). */
    private String convert(String name) throws IOException {
        Upload u = uploads.get(name);
        if (u == null || !u.audio) return "-2";
        byte[] head = new byte[12];
        int n;
        try (InputStream in = Files.newInputStream(u.file.toPath())) {
            n = in.readNBytes(head, 0, 12);
        }
        String h = new String(head, StandardCharsets.ISO_8859_1);
        if (n < 12 || u.file.length() < 44 || !h.startsWith("RIFF") || !h.endsWith("WAVE")) return "-3";
        u.converted = true;
        return "0";
    }

    /** Stores a new job (3: audio; 4: audio + attachment; 5: attachment only) and answers its number. */
    private String newJob(String op, String req, String author) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : JOB_ARGS) {
            String v = arg(req, name);
            if (v != null) fields.put(name, v);
        }
        for (String name : new String[] {"jobType", "dept", "status", "priority", "length"})
            if (!isInt(fields.get(name))) return "-3";
        String trans = nz(fields.get("trans")).trim();
        if (!trans.isEmpty() && !isInt(trans)) return "-3";
        Upload audio = null;
        Upload attach = null;
        if (!op.equals("UploadNewJobRecord5")) {
            audio = uploads.get(nz(fields.get("AudioFileName")).trim());
            if (audio == null || !audio.audio) return "-4";
            if (!audio.converted) return "-5";
        }
        String attachName = nz(fields.get("AttachFileName")).trim();
        if (!op.equals("UploadNewJobRecord3") && (!attachName.isEmpty() || op.equals("UploadNewJobRecord5"))) {
            attach = uploads.get(attachName);
            if (attach == null || attach.audio) return "-4";
        }
        while (findJob(nextJob) != null) nextJob++;
        int number = nextJob++;
        Map<String, String> job = new LinkedHashMap<>();
        job.put("j_jnumber", String.valueOf(number));
        job.put("j_author", author);
        job.put("op", op);
        job.putAll(fields);
        jobs.add(job);
        // the temp files now belong to the job: no longer uploadable, their length reads 0
        if (audio != null) {
            uploads.remove(fields.get("AudioFileName").trim());
            jobAudio.put(number, audio.file);
        }
        if (attach != null) {
            uploads.remove(attachName);
            jobAttachment.put(number, attach.file);
        }
        return String.valueOf(number);
    }

    private String requiredDate(String req) {
        Map<String, String> job = findJob(intOr(arg(req, "jobNumber"), -1));
        if (job == null) return "-2";
        String value = nz(arg(req, "strRequiredDate")).trim();
        if (date(value) == null) return "-3";
        job.put("strRequiredDate", value);
        return "0";
    }

    /** Newest first; criteria is the job number or a case-insensitive substring of the notes or a user field; empty = any. */
    private String search(String req, String author) {
        String criteria = nz(arg(req, "SearchCriteria")).trim().toLowerCase(Locale.ROOT);
        int max = intOr(arg(req, "MaxRecords"), 0);
        boolean mine = "TRUE".equalsIgnoreCase(nz(arg(req, "MyJobsOnly")).trim());
        StringBuilder sb = new StringBuilder();
        int found = 0;
        for (int i = jobs.size() - 1; i >= 0 && (max <= 0 || found < max); i--) {
            Map<String, String> job = jobs.get(i);
            if (mine && !author.equals(job.get("j_author"))) continue;
            if (!criteria.isEmpty()) {
                boolean hit = criteria.equals(job.get("j_jnumber"));
                for (String f : new String[] {"notes", "user1", "user2", "user3", "user4", "user5"})
                    hit |= nz(job.get(f)).toLowerCase(Locale.ROOT).contains(criteria);
                if (!hit) continue;
            }
            sb.append("<Table>").append(jobFields(job)).append("</Table>");
            found++;
        }
        return sb.toString();
    }

    /** A job as AuthorJobSearch3/GetJobInfor3 answer it; numbers are numbers, unset ones and dates are left out. */
    private String jobFields(Map<String, String> job) {
        Map<String, String> user = users.get(job.get("j_author"));
        String aName = user == null ? "" : user.get("surname") + ", " + user.get("first");
        StringBuilder sb = new StringBuilder();
        sb.append(el("j_jnumber", job.get("j_jnumber")))
                .append(el("j_status", String.valueOf(intOr(job.get("status"), 0))))
                .append(el("j_author", String.valueOf(intOr(job.get("j_author"), 0))))
                .append(el("a_name", aName));
        if (isInt(job.get("trans"))) sb.append(el("j_trans", job.get("trans").trim()));
        sb.append(el("j_jobtype", String.valueOf(intOr(job.get("jobType"), 0))))
                .append(el("j_dept", String.valueOf(intOr(job.get("dept"), 0))))
                .append(el("j_priority", String.valueOf(intOr(job.get("priority"), 0))))
                .append(el("j_review", job.get("j_review")));
        for (int i = 1; i <= 5; i++) sb.append(el("j_user" + i, job.get("user" + i)));
        sb.append(el("j_notes", job.get("notes")));
        String[][] dates = {{"j_crdate", "crDate"}, {"j_cldate", "clDate"}, {"j_trdate", "trdate"},
                {"j_redate", "redate"}, {"j_codate", "codate"}};
        for (String[] d : dates) {
            String v = date(job.get(d[1]));
            if (v != null) sb.append(el(d[0], v));
        }
        sb.append(el("j_length", String.valueOf(intOr(job.get("length"), 0))))
                .append(el("job_text", job.get("job_text")));
        if (isInt(job.get("srstatus"))) sb.append(el("j_srstatus", job.get("srstatus").trim()));
        return sb.toString();
    }

    private Map<String, String> findJob(int number) {
        for (Map<String, String> job : jobs)
            if (String.valueOf(number).equals(job.get("j_jnumber"))) return job;
        return null;
    }

    // ---------------------------------------------------------------- data file

    /** Sections "[name]"; the first line of a section names the columns; cells separated by '|'. */
    private static Map<String, List<Map<String, String>>> readData(Path file) throws IOException {
        Map<String, List<Map<String, String>>> result = new HashMap<>();
        List<Map<String, String>> rows = null;
        String[] columns = null;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                rows = new ArrayList<>();
                result.put(line.substring(1, line.length() - 1).trim(), rows);
                columns = null;
                continue;
            }
            if (rows == null) throw new IOException("line outside a section: " + line);
            String[] cells = line.split("\\|", -1);
            for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
            if (columns == null) {
                columns = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) row.put(columns[i], i < cells.length ? cells[i] : "");
            rows.add(row);
        }
        return result;
    }

    private List<Map<String, String>> section(String name) {
        return data.getOrDefault(name, List.of());
    }

    private String setting(String key) {
        return nz(settings.get(key));
    }

    private String flag(String key) {
        return bool(settings.get(key));
    }

    // ---------------------------------------------------------------- TLS

    /**
     * A self-signed certificate, made at start by the JDK's keytool, for the server's own name rather than
     * 127.0.0.1: untrusted and a hostname mismatch. The JVM's HttpsURLConnection consults the app's
     * HostnameVerifier only when its own host check fails (Android always consults it).
     */
    private static SSLContext selfSignedContext(Path dir) throws IOException {
        Path store = dir.resolve("stub-tls.p12");
        String pass = "stubpass";
        Path bin = Paths.get(System.getProperty("java.home"), "bin");
        Path keytool = Files.exists(bin.resolve("keytool")) ? bin.resolve("keytool") : bin.resolve("keytool.exe");
        Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=dictation-server",
                "-ext", "SAN=dns:dictation-server", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", pass, "-keypass", pass, "-noprompt")
                .redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
        try {
            if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new IOException("keytool failed: " + Files.readString(dir.resolve("keytool.log")));
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                ks.load(in, pass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("cannot set up TLS: " + e, e);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The unescaped text of the first element &lt;name&gt; / &lt;name attrs&gt; in xml; "" when self-closing, null when absent. */
    private static String arg(String xml, String name) {
        int i = 0;
        while ((i = xml.indexOf("<" + name, i)) >= 0) {
            int after = i + name.length() + 1;
            if (after >= xml.length()) return null;
            char c = xml.charAt(after);
            if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                int gt = xml.indexOf('>', after);
                if (gt < 0) return null;
                if (xml.charAt(gt - 1) == '/') return "";
                int end = xml.indexOf("</" + name, gt);
                return end < 0 ? null : unesc(xml.substring(gt + 1, end));
            }
            i = after;
        }
        return null;
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Expands the five named entities and numeric character references. */
    private static String unesc(String s) {
        if (s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            int code = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16)
                    : e.startsWith("#") ? Integer.parseInt(e.substring(1))
                    : "&<>\"'".charAt(List.of("amp", "lt", "gt", "quot", "apos").indexOf(e));
            m.appendReplacement(b, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        return m.appendTail(b).toString();
    }

    /** A date as the app parses it: yyyy-MM-ddTHH:mm:ss+hh:mm (never "Z"); null when empty or unreadable. */
    private static String date(String v) {
        if (v == null || v.isBlank()) return null;
        try {
            return OffsetDateTime.parse(v.trim()).format(DATE_OUT);
        } catch (RuntimeException e) {
            try {
                return LocalDateTime.parse(v.trim()).atZone(ZoneId.systemDefault()).format(DATE_OUT);
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(nz(s).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String bool(String v) {
        return "true".equalsIgnoreCase(nz(v).trim()) || "1".equals(nz(v).trim()) ? "true" : "false";
    }

    private static boolean isInt(String v) {
        return intOr(v, Integer.MIN_VALUE) != Integer.MIN_VALUE;
    }

    private static int intOr(String v, int dflt) {
        try {
            return Integer.parseInt(nz(v).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
