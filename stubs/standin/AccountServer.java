// Stand-in for the account and storage server: answers /api/<Name> in the app's <P>KEY=VALUE</P> format from real state, and its plain web pages.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AccountServer implements HttpHandler {
    final State state;

    AccountServer(State state) {
        this.state = state;
    }

    /** Ordered reply lines; a key repeated per list item. */
    static class Reply {
        final StringBuilder sb = new StringBuilder();

        Reply add(String key, Object value) {
            String v = value == null ? "" : String.valueOf(value).replace("</P>", "").replace("</p>", "");
            sb.append("<P>").append(key).append('=').append(v).append("</P>\r\n");
            return this;
        }
    }

    static Reply ok() {
        return new Reply().add("RETURN_STATUS", 0);
    }

    static Reply fail(int status, String descr) {
        return new Reply().add("RETURN_STATUS", status).add("RETURN_STATUSDESCR", descr);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/api/secure/auth/apple")) {
                page(ex, "Apple sign-in", applePage(p), null);
            } else if (path.equalsIgnoreCase("/file/df.aspx")) {
                download(ex, p);
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring(5), p);
            } else if (path.equals("/") || path.isEmpty()) {
                page(ex, "Account server stand-in", "<p>" + state.accounts.size() + " accounts.</p>", null);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            ex.close();
        }
    }

    void api(HttpExchange ex, String name, Map<String, String> p) throws IOException {
        Reply r;
        switch (name.toLowerCase()) {
            case "redirect":
                r = ok().add("RETURN_WEBAPPURL", "http://" + host(ex));
                break;
            case "logon":
                r = logon(p);
                break;
            case "signup":
                r = signup(p);
                break;
            case "logviathirdapp":
                r = thirdParty(p);
                break;
            case "getverifycode":
                captcha(ex, p);
                return;
            case "headicon":
                headIcon(ex, p);
                return;
            case "download":
                download(ex, p);
                return;
            case "autologon": case "managesub": case "managesub2": case "account_delete": case "deposit":
            case "subscribe": case "forgetpassword": case "videoforuser": case "terms": case "privacy":
            case "smsverify": case "share": case "onlinecameraviewer": case "softwarecameraviewer":
            case "onlinedownload": case "vidoepresentation": case "dropbox":
                webPage(ex, name.toLowerCase(), p);
                return;
            default:
                Account a = state.session(p.get("sesID"));
                if (a == null) {
                    r = fail(1, "Your session has expired, please log on again.");
                } else {
                    synchronized (a) {
                        r = sessionCall(ex, name.toLowerCase(), a, p);
                    }
                    state.save();
                }
        }
        if (r == null) {
            send(ex, 404, "text/plain", ("no such call: " + name).getBytes());
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", r.sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    Reply sessionCall(HttpExchange ex, String name, Account a, Map<String, String> p) throws IOException {
        switch (name) {
            case "customerinfo":
                return ok().add("RETURN_SESID", p.get("sesID")).add("RETURN_CUSTOMERID", a.id).add("RETURN_EMAIL", a.email)
                        .add("RETURN_PARENTID", 0).add("RETURN_ADDRESSLINE1", "").add("RETURN_ADDRESSLINE2", "")
                        .add("RETURN_CELLPHONENUMBER", "").add("RETURN_CITY", "").add("RETURN_COUNTRYID", "")
                        .add("RETURN_FIRSTNAME", a.firstName).add("RETURN_LASTNAME", a.lastName).add("RETURN_HOMEPHONENUMBER", "")
                        .add("RETURN_PASSWORD", a.password).add("RETURN_REFERALID", "").add("RETURN_SITE", 0)
                        .add("RETURN_USERNAME", a.username).add("RETURN_USERTYPE", a.isPaid() ? "P" : "F")
                        .add("RETURN_STATED", "").add("RETURN_ZIP", "")
                        .add("RETURN_HEADICON", "http://" + host(ex) + "/api/HeadIcon?id=" + a.id);
            case "accountbalance":
                return ok().add("RETURN_CASHBALANCE", cash(a.cash)).add("RETURN_MAXSPACE", a.maxSpace)
                        .add("RETURN_FILESPACEUSED", used(a.home())).add("RETURN_MAXDOWNLOADBYTES", a.maxSpace * 10)
                        .add("RETURN_USEDDOWNLOADBYTES", a.downloadedBytes);
            case "camerabalanceinfo":
                return cameraBalance(a, p);
            case "getcamerasettings":
                return ok().add("RETURN_RENEWEXTENDDAYS", State.RENEW_DAYS).add("RETURN_FREEDAYS", State.FREE_DAYS);
            case "getcameralicenses":
                return licences(a, p.get("cameraName"), p.get("tempFreeType"));
            case "allocatelicense": {
                a.planLicences();
                Account.Licence l = a.licence(p.get("licenseKey"));
                String cam = p.get("cameraName");
                if (l == null) return fail(2, "The licence key was not found in your account.");
                if (cam == null || cam.isEmpty()) return fail(2, "A camera name is required.");
                if (l.camera != null && !l.camera.equalsIgnoreCase(cam))
                    return fail(2, "The licence is in use by camera " + l.camera + ".");
                for (Account.Licence o : a.licences) if (o != l && cam.equalsIgnoreCase(o.camera)) o.camera = null;
                l.camera = cam;
                l.modified = System.currentTimeMillis();
                return ok().add("RETURN_LICENSEKEY", l.key).add("RETURN_BINDCAMERANAME", l.camera);
            }
            case "deallocatelicense": {
                a.planLicences();
                Account.Licence l = a.licence(p.get("licenseKey"));
                String cam = p.get("cameraName");
                if (l == null) return fail(2, "The licence key was not found in your account.");
                if (l.camera == null) return ok().add("RETURN_LICENSEKEY", l.key);   // already free
                if (cam != null && !cam.isEmpty() && !l.camera.equalsIgnoreCase(cam))
                    return fail(2, "The licence is not bound to camera " + cam + ".");
                l.camera = null;
                l.modified = System.currentTimeMillis();
                return ok().add("RETURN_LICENSEKEY", l.key);
            }
            case "accountrenew": {
                String code = p.get("verifyCode");
                String want = state.captchas.remove(p.get("sesID"));
                if (want == null || code == null || !want.equalsIgnoreCase(code.trim()))
                    return fail(2, "The verification code is incorrect.");
                if (a.isPaid()) return fail(2, "A paid account needs no renewal.");
                a.expiry = Math.max(a.expiry, System.currentTimeMillis()) + State.RENEW_DAYS * Account.DAY;
                return ok().add("RETURN_EXPIRATIONDATE", dateTT(a.expiry)).add("RETURN_USERTYPEWITHTRIAL", a.userTypeWithTrial());
            }
            case "purchasefinishednotifyserver":
                state.purchases.add(new String[]{a.username, p.get("packageName"), p.get("productId"), p.get("purchaseToken")});
                return fail(2, "The purchase could not be verified with the store.");
            case "editcam": {
                String cam = p.get("cameraName");
                if (cam == null || cam.isEmpty()) return fail(2, "A camera name is required.");
                a.cameras.put(cam, new String[]{p.get("ip"), p.get("mac"), p.get("liveUrl")});
                return ok().add("RETURN_CAMERANAME", cam);
            }
            case "checkstorecomments": {
                String v = p.get("version");
                a.lastCheckedVersion = v;
                return ok().add("RETURN_SHOULDCOMMENT", v != null && !a.ratedVersions.contains(v));
            }
            case "postcomments": case "donestorecomments": {
                String v = p.get("version") != null ? p.get("version") : a.lastCheckedVersion;
                String stars = p.get("rate");
                if ("postcomments".equals(name)) {
                    if (stars == null) return fail(2, "A rating is required.");
                    state.ratings.add(new String[]{a.username, stars, p.get("alias"), p.get("website"), p.get("published"), p.get("content")});
                }
                a.ratedVersions.add(v == null ? "*" : v);
                return ok();
            }
            case "logtoserver": {
                String c = p.get("content");
                if (c == null) return fail(2, "No log content.");
                state.logs.add(a.username + ": " + c);
                return ok();
            }
            case "sendemail": {
                String to = p.get("to");
                if (to == null || !to.contains("@")) return fail(2, "A valid address is required.");
                state.mails.add(new String[]{to, p.get("subject"), p.get("body")});
                return ok();
            }
            case "uptodropbox": {
                Upload up = multipart(ex);
                if (up == null || up.name == null || up.name.isEmpty()) return fail(2, "No file was sent.");
                String folder = p.get("folder");
                String relDir = "logs-u" + a.id + (folder == null || folder.isEmpty() ? "" : "/" + safe(folder));
                File dir = new File(state.dataDir, relDir);
                File f = new File(dir, safe(up.name));
                if (f.exists() && !"true".equalsIgnoreCase(p.get("overwrite"))) return fail(8, "The file already exists.");
                dir.mkdirs();
                Files.write(f.toPath(), up.data);
                return ok().add("RETURN_FILEID", state.idOf(relDir + "/" + f.getName()));
            }
            case "neweditfolder":
                return newEditFolder(a, p);
            case "folderdetail": {
                if (p.get("folderPath") == null && p.get("fileID") != null) {
                    String rp = state.pathOf(num(p.get("fileID")));
                    File f = rp == null || !rp.startsWith("u" + a.id + "/") ? null : new File(state.dataDir, rp);
                    if (f == null || !f.isFile()) return fail(2, "The file does not exist.");
                    return ok().add("RETURN_FILEID", state.idOf(rel(a, f))).add("RETURN_FILENAME", f.getName())
                            .add("RETURN_FILEPATH", appPath(a, f)).add("RETURN_FILESIZE", f.length())
                            .add("RETURN_MODIFYTIME", date(f.lastModified())).add("RETURN_CREATETIME", date(created(f)))
                            .add("RETURN_SHAREID", 0).add("RETURN_MD5CODE", md5(f));
                }
                File f = resolve(a, p.get("folderPath"));
                if (f == null || !f.isDirectory()) return fail(2, "The folder does not exist.");
                File[] kids = f.listFiles();
                int files = 0, folders = 0;
                for (File k : kids == null ? new File[0] : kids) if (k.isFile()) files++; else folders++;
                return ok().add("RETURN_FOLDERID", state.idOf(rel(a, f))).add("RETURN_FOLDERNAME", f.equals(a.home()) ? "" : f.getName())
                        .add("RETURN_FOLDERSIZE", used(f)).add("RETURN_SUBFILESCOUNT", files).add("RETURN_SUBFOLDERSCOUNT", folders)
                        .add("RETURN_MODIFYTIME", date(f.lastModified())).add("RETURN_CREATORID", a.id)
                        .add("RETURN_CREATETIME", date(created(f)));
            }
            case "getfilefolderlist": {
                String parent = p.get("parentpath");
                File f = resolve(a, parent);
                if (f == null || !f.isDirectory()) return fail(2, "The folder does not exist.");
                Reply r = ok();
                File[] kids = f.listFiles();
                if (kids != null) {
                    java.util.Arrays.sort(kids);
                    String base = parent == null ? "" : parent.replaceAll("[\\\\/]+$", "");
                    for (File k : kids) item(r, a, k, base + "\\" + k.getName());
                }
                return r;
            }
            case "editfile": {
                File f = resolve(a, p.get("filePath"));
                if (f == null || !f.exists()) return fail(2, "The file does not exist.");
                String n = p.get("fileName");
                if (n != null && !n.isEmpty() && !n.equals(f.getName())) {
                    File to = new File(f.getParentFile(), safe(n));
                    if (to.exists()) return fail(2, "A file named " + n + " already exists.");
                    move(a, f, to);
                    f = to;
                }
                state.fileNotes.put(rel(a, f), new String[]{p.get("fileDescr"), p.get("fileCaption")});
                return ok();
            }
            case "delete": {
                String sep = p.getOrDefault("separator", "|");
                for (String key : new String[]{"folderpath", "filepath"}) {
                    for (String s : split(p.get(key), sep)) {
                        File f = resolve(a, s);
                        if (f == null || f.equals(a.home()) || !f.exists()) return fail(2, "Not found: " + s);
                        deleteTree(f);
                    }
                }
                return ok();
            }
            case "copy": {
                String sep = p.getOrDefault("separator", "|");
                File dest = resolve(a, p.get("destFolderPath"));
                if (dest == null || !dest.isDirectory()) return fail(2, "The destination folder does not exist.");
                boolean move = "move".equalsIgnoreCase(p.get("action"));
                for (String key : new String[]{"folderpath", "filepath"}) {
                    for (String s : split(p.get(key), sep)) {
                        File f = resolve(a, s);
                        if (f == null || f.equals(a.home()) || !f.exists()) return fail(2, "Not found: " + s);
                        File to = new File(dest, f.getName());
                        if (to.getAbsolutePath().startsWith(f.getAbsolutePath() + File.separator) || to.equals(f))
                            return fail(2, "A folder can't be copied into itself.");
                        if (!move && used(a.home()) + used(f) > a.maxSpace) return fail(9, "Not enough storage space.");
                        if (move) move(a, f, to);
                        else copyTree(f, to);
                    }
                }
                return ok();
            }
            case "upload":
                return upload(ex, a, p);
            default:
                return null;
        }
    }

    // ---- log-on, sign-up, third-party sign-in ----

    Reply logon(Map<String, String> p) {
        if ("true".equalsIgnoreCase(p.get("logoff"))) {
            String s = p.get("sesID");
            if (s != null) state.sessions.remove(s);
            return ok();
        }
        Account a = state.account(p.get("username"));
        if (a == null || !a.password.equals(p.get("password")))
            return fail(2, "The user name or password is incorrect.");
        return loggedOn(a, p);
    }

    Reply loggedOn(Account a, Map<String, String> p) {
        String ses = state.newSession(a);
        Reply r = ok().add("RETURN_SESSIONID", ses).add("RETURN_CUSTOMERID", a.id).add("RETURN_PARENTID", 0)
                .add("RETURN_USERNAME", a.username).add("RETURN_PASSWORD", a.password);
        String dev = p.get("DeviceID");
        if (a.twoFactor && (dev == null ? a.verifiedDevices.isEmpty() : !a.verifiedDevices.contains(dev)))
            r.add("RETURN_NEEDTWOFACTOR", true);
        return r;
    }

    Reply signup(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String user = p.getOrDefault("username", "").trim();
        String pwd = p.getOrDefault("password", "");
        if (user.isEmpty()) user = email;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(2, "Please enter a valid email address.");
        if (pwd.length() < 6) return fail(2, "The password must have at least 6 characters.");
        if (!user.matches("[A-Za-z0-9@._\\-]{3,64}")) return fail(2, "The user name may only have letters, digits and @._-");
        synchronized (state) {
            if (state.account(user) != null || state.account(email) != null)
                return fail(2, "An account with this user name or email already exists.");
            Account a = state.create(user, pwd, email);
            return ok().add("RETURN_NEEDCONFIRM", false).add("RETURN_SESSIONID", state.newSession(a))
                    .add("RETURN_USERTYPE", "F").add("RETURN_CUSTOMERID", a.id);
        }
    }

    Reply thirdParty(Map<String, String> p) {
        String token = p.get("idToken");
        String provider = p.get("supplyType");
        if (token == null || token.isEmpty()) return fail(2, "No sign-in token was sent.");
        String email = null;
        String[] parts = token.split("\\.");
        if (parts.length >= 2) {
            try {
                String json = new String(Base64.getUrlDecoder().decode(parts[1].replace("=", "")), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                if (m.find()) email = m.group(1);
            } catch (IllegalArgumentException ignored) {
            }
        } else if (token.contains("@")) {
            email = token;
        }
        if (email == null) return fail(2, "The " + (provider == null ? "" : provider + " ") + "sign-in token has no email.");
        Account a;
        synchronized (state) {
            a = state.account(email);
            if (a == null) {
                String c = p.get("confirmCreate");
                if (!"true".equalsIgnoreCase(c) && !"1".equals(c))
                    return fail(3, "No account uses " + email + " yet. Create one?");
                a = state.create(email, State.token(8), email);
            }
        }
        return loggedOn(a, p);
    }

    // ---- plan, balance and licences ----

    /** The plan's picture (or video) size and interval in ms: full for paid or running trial, limited once ended. */
    static String planResolution(boolean full, boolean expired, boolean video) {
        return video ? (full ? "1280x720" : expired ? "320x240" : "640x480") : (full ? "1920x1080" : expired ? "640x480" : "1280x720");
    }

    static int planRate(boolean full, boolean expired, boolean video) {
        return video ? (full ? 66 : expired ? 1000 : 200) : (full ? 1000 : expired ? 60000 : 5000);
    }

    Reply cameraBalance(Account a, Map<String, String> p) {
        boolean video = "video".equalsIgnoreCase(p.get("cameraType"));
        boolean full = a.isPaid() || ("trial".equals(a.plan) && "1".equals(a.userTypeWithTrial()));
        boolean expired = "2".equals(a.userTypeWithTrial());
        Account.Licence img = null, vid = null;
        for (Account.Licence l : a.licences) if (l.enabled && l.plan == null) { if (l.video) vid = l; else img = l; }
        Account.Licence own = video ? vid : img;
        int freqImg = img != null ? img.frameRate : planRate(full, expired, false);
        int freq = own != null ? own.frameRate : planRate(full, expired, video);
        return ok().add("RETURN_CASHBALANCE", cash(a.cash))
                .add("RETURN_MAXINUMCAMERALICENCES", a.boughtLicences() + 1).add("RETURN_USEDCAMERALICENSES", a.usedLicences() + 1)
                .add("RETURN_FREQUENCY", freq).add("RETURN_FREQUENCYII", freqImg)
                .add("RETURN_RESOLUTION", own != null ? own.resolution : planResolution(full, expired, video))
                .add("RETURN_USERTYPEWITHTRIAL", a.userTypeWithTrial()).add("RETURN_EXPIRATIONDATE", dateTT(a.expiry))
                .add("RETURN_ISFREEPLAN", !full && own == null)
                .add("RETURN_ISMOTIONDETECTED", own != null ? own.motion : full)
                .add("RETURN_VIDEOUPLOADFREQUENCY", full || vid != null ? 60 : 120)
                .add("RETURN_ISACCOUNTISSUES", a.cash < 0 || expired);
    }

    /**
     * Every licence of the account, bought ones first, then the plan licences (free, then trial); each item repeats every key.
     * A camera that holds no licence and names the type it records ("image" or "video", chosen on its settings screen)
     * is bound to an unbound bought licence of that type first.
     */
    Reply licences(Account a, String camera, String type) {
        Reply r = ok();
        List<Account.Licence> plan = a.planLicences();
        if (camera != null && !camera.isEmpty() && ("image".equalsIgnoreCase(type) || "video".equalsIgnoreCase(type))) {
            Account.Licence unbound = null;
            boolean held = false;
            for (Account.Licence l : a.licences) {
                held |= camera.equalsIgnoreCase(l.camera);
                if (unbound == null && l.plan == null && l.enabled && l.camera == null && l.video == "video".equalsIgnoreCase(type)) unbound = l;
            }
            if (!held && unbound != null) {
                unbound.camera = camera;
                unbound.modified = System.currentTimeMillis();
            }
        }
        boolean expired = "2".equals(a.userTypeWithTrial());
        for (Account.Licence l : a.licences) {
            if (l.plan == null) licenceItem(r, l, l.resolution, l.frameRate, l.motion);
        }
        for (Account.Licence l : plan) {
            boolean full = "trial".equals(l.plan) && !expired;
            licenceItem(r, l, planResolution(full, expired, l.video), planRate(full, expired, l.video), full);
        }
        return r;
    }

    static void licenceItem(Reply r, Account.Licence l, String res, int rate, boolean motion) {
        boolean free = "free".equals(l.plan);
        r.add("RETURN_LICENSEKEY", l.key).add("RETURN_LICENSETYPE", l.video ? 1 : 0)
                .add("RETURN_CAMERANAME", l.camera == null ? "" : l.camera)
                .add("RETURN_FTPNAME", l.ftpName == null ? "" : l.ftpName).add("RETURN_FTPPWD", l.ftpPwd == null ? "" : l.ftpPwd)
                .add("RETURN_RESOLUTIONIMG", l.video ? "" : res).add("RETURN_FRAMERATEIMG", l.video ? 0 : rate)
                .add("RETURN_MOTIONIMG", !l.video && motion).add("RETURN_FREEPLANIMG", free && !l.video)
                .add("RETURN_RESOLUTIONVIDEO", l.video ? res : "").add("RETURN_FRAMERATEVIDEO", l.video ? rate : 0)
                .add("RETURN_MOTIONVIDEO", l.video && motion).add("RETURN_FREEPLANVIDEO", free && l.video)
                .add("RETURN_TEMPPLAN", "trial".equals(l.plan)).add("RETURN_FREEPLAN", free)
                .add("RETURN_RETENTION", l.plan == null ? l.retentionDays : "trial".equals(l.plan) ? 30 : 7)
                .add("RETURN_CLIPDURATION", l.video ? l.clipSeconds : 0);
    }

    // ---- storage ----

    File resolve(Account a, String appPath) {
        if (appPath == null) return null;
        File f = a.home();
        for (String part : appPath.split("[\\\\/]+")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) return null;
            f = new File(f, part);
        }
        return f;
    }

    String rel(Account a, File f) {
        String base = a.home().getAbsolutePath();
        String s = f.getAbsolutePath();
        return "u" + a.id + (s.length() > base.length() ? s.substring(base.length()).replace(File.separatorChar, '/') : "");
    }

    String appPath(Account a, File f) {
        return rel(a, f).substring(("u" + a.id).length()).replace('/', '\\');
    }

    Reply item(Reply r, Account a, File f, String objPath) {
        int files = 0, folders = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) if (k.isDirectory()) folders++; else files++;
        return r.add("RETURN_OBJNAME", f.getName()).add("RETURN_OBJPATH", objPath).add("RETURN_OBJID", state.idOf(rel(a, f)))
                .add("RETURN_OBJTYPE", f.isDirectory() ? 0 : 1).add("RETURN_OBJSIZE", f.isDirectory() ? used(f) : f.length())
                .add("RETURN_SUBFILESCOUNT", files).add("RETURN_SUBFOLDERSCOUNT", folders)
                .add("RETURN_MODIFYTIME", date(f.lastModified())).add("RETURN_SHAREID", 0).add("RETURN_PERMISSIONID", 7)
                .add("RETURN_MD5CODE", f.isFile() ? md5(f) : "").add("RETURN_CREATEID", a.id)
                .add("RETURN_CREATETIME", date(created(f)));
    }

    Reply newEditFolder(Account a, Map<String, String> p) throws IOException {
        File from = resolve(a, p.get("folderPath"));
        String newName = p.getOrDefault("newFolderName", "");
        if (from == null || newName.contains("\\") || newName.contains("/") || newName.equals(".."))
            return fail(2, "The folder name is not valid.");
        File target = newName.isEmpty() ? from : new File(from.equals(a.home()) ? a.home() : from.getParentFile(), newName);
        if (target.equals(a.home())) return fail(2, "The folder name is not valid.");
        if (from.isDirectory() && !from.equals(target) && !from.equals(a.home())) {
            if (target.exists()) return fail(2, "A folder named " + newName + " already exists.");
            move(a, from, target);
        } else if (!target.isDirectory()) {
            if (target.exists()) return fail(2, "A file with that name exists.");
            target.mkdirs();
        }
        Date t = utc(p.get("modifytime"));
        if (t != null) target.setLastModified(t.getTime());
        return ok().add("RETURN_FOLDERID", state.idOf(rel(a, target)));
    }

    Reply upload(HttpExchange ex, Account a, Map<String, String> p) throws IOException {
        File dir = resolve(a, p.get("folderpath"));
        if (dir == null || dir.equals(a.home()) && p.get("folderpath") == null) return fail(2, "No folder was given.");
        Upload up = multipart(ex);
        if (up == null || up.name == null || up.name.isEmpty()) return fail(2, "No file was sent.");
        File f = new File(dir, safe(up.name));
        long old = f.isFile() ? f.length() : 0;
        if (f.exists() && !"true".equalsIgnoreCase(p.get("overwrite"))) return fail(8, "The file already exists.");
        if (used(a.home()) - old + up.data.length > a.maxSpace) return fail(9, "Not enough storage space.");
        dir.mkdirs();
        Files.write(f.toPath(), up.data);
        Date t = utc(p.get("modifytime"));
        if (t != null) f.setLastModified(t.getTime());
        return ok().add("RETURN_FILEID", state.idOf(rel(a, f)));
    }

    void download(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = state.session(p.get("sesID"));
        if (a == null) {
            send(ex, 200, "text/html", fail(1, "Your session has expired, please log on again.").sb.toString().getBytes());
            return;
        }
        long id = num(p.get("fileID"));
        String rp = state.pathOf(id);
        File f = rp != null && rp.startsWith("u" + a.id + "/") ? new File(state.dataDir, rp) : null;
        if ((f == null || !f.isFile()) && p.get("filepath") != null) f = resolve(a, p.get("filepath"));
        if (f == null || !f.isFile()) {
            send(ex, 200, "text/html", fail(2, "The file does not exist.").sb.toString().getBytes());
            return;
        }
        if ("true".equalsIgnoreCase(p.get("forcedDownload")))
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
        synchronized (a) {
            a.downloadedBytes += f.length();
        }
    }

    static class Upload {
        String name;
        byte[] data;
    }

    static Upload multipart(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || !ct.contains("boundary=")) return null;
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] body = (byte[]) ex.getAttribute("body");
        String head = new String(body, 0, Math.min(body.length, 4096), StandardCharsets.ISO_8859_1);
        int start = head.indexOf("--" + boundary);
        int hEnd = head.indexOf("\r\n\r\n", start);
        if (start < 0 || hEnd < 0) return null;
        Upload u = new Upload();
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head.substring(start, hEnd));
        if (m.find()) u.name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int from = hEnd + 4, to = body.length;
        outer:
        for (int i = body.length - end.length; i >= from; i--) {
            for (int j = 0; j < end.length; j++) if (body[i + j] != end[j]) continue outer;
            to = i;
            break;
        }
        u.data = java.util.Arrays.copyOfRange(body, from, to);
        return u;
    }

    void move(Account a, File from, File to) throws IOException {
        String fr = rel(a, from), tr = rel(a, to);
        Files.move(from.toPath(), to.toPath());
        state.moved(fr, tr);
    }

    static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] kids = from.listFiles();
            if (kids != null) for (File k : kids) copyTree(k, new File(to, k.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    static long used(File f) {
        if (f.isFile()) return f.length();
        long n = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) n += used(k);
        return n;
    }

    static long created(File f) {
        try {
            return Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis();
        } catch (IOException e) {
            return f.lastModified();
        }
    }

    static String md5(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static String safe(String name) {
        String n = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return n.equals("..") || n.equals(".") || n.isEmpty() ? "_" : n;
    }

    static List<String> split(String v, String sep) {
        List<String> l = new ArrayList<>();
        if (v != null) for (String s : v.split(Pattern.quote(sep))) if (!s.isEmpty()) l.add(s);
        return l;
    }

    // ---- images ----

    void captcha(HttpExchange ex, Map<String, String> p) throws IOException {
        String ses = p.get("sesID");
        if (state.session(ses) == null) {
            send(ex, 403, "text/plain", "session expired".getBytes());
            return;
        }
        String code = State.code(5);
        state.captchas.put(ses, code);
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEF2F7));
        g.fillRect(0, 0, 120, 40);
        g.setColor(new Color(0x9AA5B1));
        for (int i = 0; i < 6; i++) g.drawLine(i * 23, 0, 120 - i * 17, 40);
        g.setColor(new Color(0x1F3A5F));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(code, 14, 29);
        g.dispose();
        png(ex, img);
    }

    void headIcon(HttpExchange ex, Map<String, String> p) throws IOException {
        Account a = state.accountById(num(p.get("id")));
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        g.drawString(a == null ? "?" : a.username.substring(0, 1).toUpperCase(), 20, 45);
        g.dispose();
        png(ex, img);
    }

    static void png(HttpExchange ex, BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        send(ex, 200, "image/png", bo.toByteArray());
    }

    // ---- web pages ----

    void webPage(HttpExchange ex, String name, Map<String, String> p) throws IOException {
        Account a = state.session(p.get("sesID"));
        String who = a == null ? "<p>You are not logged on.</p>" : "<p>Account: " + esc(a.username) + "</p>";
        String q = "?sesID=" + enc(p.get("sesID")) + "&lang=" + enc(p.getOrDefault("lang", "en"));
        switch (name) {
            case "autologon": {
                String go = p.get("gotoURL");
                if (a != null && go != null && ((go + "/").startsWith("http://" + host(ex) + "/") || (go + "/").startsWith("https://" + host(ex) + "/"))) {
                    ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + p.get("sesID") + "; Path=/");
                    ex.getResponseHeaders().add("Location", go);
                    send(ex, 302, "text/plain", new byte[0]);
                } else {
                    page(ex, "Log on", a == null ? "<p>Your session has expired, please log on again.</p>" : "<p>Logged on as " + esc(a.username) + ".</p>", null);
                }
                return;
            }
            case "managesub": case "managesub2": case "subscribe": {
                String body = who;
                if (a != null) body += "<p>Plan: " + a.plan + (a.isPaid() ? "" : ", until " + dateTT(a.expiry) + " UTC") + "</p>"
                        + "<p>Licences: " + a.licences.size() + "</p>";
                page(ex, "Plans", body + "<ul><li>Free: 1 camera, 1280x720 pictures every 5 s</li><li>Paid: full resolution, motion detection</li></ul>"
                        + "<p>Plans are bought in the app's store; none can be bought on this page.</p>", null);
                return;
            }
            case "deposit":
                page(ex, "Deposit", who + (a == null ? "" : "<p>Cash balance: $" + cash(a.cash) + "</p>")
                        + "<p>Payments can't be taken on this page.</p>", null);
                return;
            case "account_delete":
                if (a != null && "POST".equals(ex.getRequestMethod())) {
                    if (a.password.equals(p.get("password"))) {
                        state.delete(a);
                        page(ex, "Account deleted", "<p>The account " + esc(a.username) + " has been deleted.</p>", null);
                    } else {
                        page(ex, "Delete account", "<p>The password is incorrect.</p>", null);
                    }
                    return;
                }
                page(ex, "Delete account", who + (a == null ? "" : "<form method=post action='account_delete" + q + "'>Password: "
                        + "<input type=password name=password> <button>Delete my account</button></form>"), null);
                return;
            case "forgetpassword": {
                String email = p.get("email");
                Account t = email == null ? null : state.account(email);
                if (t != null) state.mails.add(new String[]{t.email, "Password reminder", "Your user name is " + t.username + "."});
                page(ex, "Forgot password", (email == null ? "" : t == null ? "<p>No account uses that address.</p>" : "<p>A mail was sent to " + esc(t.email) + ".</p>")
                        + "<form method=post>Email: <input name=email> <button>Send</button></form>", null);
                return;
            }
            case "smsverify": {
                if (a == null) {
                    page(ex, "Verify", "<p>Your session has expired, please log on again.</p>", null);
                    return;
                }
                String dev = p.getOrDefault("DeviceID", "");
                String code = p.get("code");
                if (code != null && a.twoFactorCode != null && code.trim().equalsIgnoreCase(a.twoFactorCode)) {
                    a.verifiedDevices.add(dev);
                    a.twoFactorCode = null;
                    state.save();
                    page(ex, "Verified", "<p>This device is verified.</p>", "if(window.Android)Android.NativeCallback('0','verified','smsverify');");
                    return;
                }
                if (a.twoFactorCode == null || code == null) {
                    a.twoFactorCode = State.code(6);
                    state.mails.add(new String[]{a.email, "Verification code", "Your code is " + a.twoFactorCode});
                }
                page(ex, "Two-step verification", (code == null ? "" : "<p>The code is incorrect.</p>")
                        + "<p>A code was sent to " + esc(a.email) + ".</p><form method=post action='smsverify" + q
                        + "&DeviceID=" + enc(dev) + "'>Code: <input name=code> <button>Verify</button></form>", null);
                return;
            }
            case "videoforuser":
                page(ex, "Tutorial", "<ol><li>Log on with your account.</li><li>Choose picture or video mode in Settings.</li>"
                        + "<li>Press record: pictures and clips are uploaded to your account.</li><li>Watch them from the viewer.</li></ol>", null);
                return;
            case "terms":
                page(ex, "Terms of service", "<p>Stand-in terms page of the local test server.</p>", null);
                return;
            case "privacy":
                page(ex, "Privacy", "<p>Stand-in privacy page: this local server keeps data only on this machine.</p>", null);
                return;
            default:
                page(ex, name, who + (a == null ? "" : "<p>Cameras: " + esc(String.join(", ", a.cameras.keySet())) + "</p>"), null);
        }
    }

    String applePage(Map<String, String> p) {
        return "<p>Apple sign-in stand-in: enter the Apple ID email.</p><input id=e type=email> <button onclick=\"var e=document.getElementById('e').value;"
                + "var b=function(o){return btoa(JSON.stringify(o)).replace(/=+$/,'').replace(/\\+/g,'-').replace(/\\//g,'_');};"
                + "var t=b({alg:'none'})+'.'+b({iss:'https://appleid.apple.com',sub:e,email:e,iat:Math.floor(Date.now()/1000)})+'.';"
                + "if(window.Android)Android.NativeCallback('0',t,'apple');\">Continue</button>";
    }

    static void page(HttpExchange ex, String title, String body, String script) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width'><title>" + esc(title)
                + "</title></head><body><h2>" + esc(title) + "</h2>" + body + (script == null ? "" : "<script>" + script + "</script>") + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        form(ex.getRequestURI().getRawQuery(), m);
        byte[] body = ex.getRequestBody().readAllBytes();
        ex.setAttribute("body", body);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), m);
        return m;
    }

    static void form(String s, Map<String, String> m) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            String k = URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8);
            String v;
            try {
                v = URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                v = kv.substring(i + 1);
            }
            m.putIfAbsent(k, v);
        }
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "localhost:" + ex.getLocalAddress().getPort();
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static String cash(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    static String date(long t) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    static String dateTT(long t) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    static Date utc(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
