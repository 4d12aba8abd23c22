package com.cyvolin.yalong.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's own data: the nickname and avatar PersonageMessage edits and the real-name (ID card)
 * records of RealNameList and RealNameTestify (ConfirmOrderPost reads the default one); and the
 * app package the About page (Upadta) downloads. The user paths answer 400 when the token sent is
 * not the user's current one.
 */
final class ProfileApi {
    private static final String ID_CARD = "[0-9]{17}[0-9Xx]";

    private ProfileApi() {
    }

    static void register(BackendServer s) {
        // 1: empty or longer than 16 characters.
        s.on("POST", "/user/update", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            String nickname = req.str("nickname") == null ? "" : req.str("nickname").trim();
            if (nickname.isEmpty() || nickname.length() > 16) {
                return BackendServer.result(1, "暱稱須為1-16個字");
            }
            u.nickname = nickname;
            return BackendServer.ok().put("user", u.toJson());
        });

        // The body is the picked picture; a PNG or JPEG becomes the avatar, served below under a
        // new name each time. 1: not a picture.
        s.on("POST", "/user/image", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            byte[] data = req.body();
            String ext = imageType(data);
            if (ext == null) {
                return BackendServer.result(1, "圖片格式不正確");
            }
            Profiles p = Profiles.of(req.state());
            String name = u.id + "-" + (p.avatars.size() + 1) + "." + ext;
            p.avatars.put(name, new BackendServer.FileAnswer("image/" + (ext.equals("png") ? "png" : "jpeg"), data));
            u.image = BackendServer.BASE_URL + "/user/image/" + name;
            return BackendServer.ok().put("user", u.toJson());
        });

        s.onFile("GET", "/user/image/{name}", req -> Profiles.of(req.state()).avatars.get(req.pathVar("name")));

        // ConfirmOrderPost: {userIDcard: null | {id, realname, idcard}}, the default record.
        s.on("GET", "/user/auth/default", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            for (Profiles.RealName r : Profiles.of(req.state()).realNames(u)) {
                if (r.isDefault) {
                    return BackendServer.ok().put("userIDcard", r.toJson());
                }
            }
            return BackendServer.ok().put("userIDcard", JSONObject.NULL);
        });

        s.on("GET", "/user/auth/list", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            JSONArray list = new JSONArray();
            for (Profiles.RealName r : Profiles.of(req.state()).realNames(u)) {
                list.put(r.toJson());
            }
            return BackendServer.ok().put("list", list);
        });

        // Add (no id) or change (id) a record: 1 bad name or ID number, 2 this ID number is in
        // another record of the user, 3 no such record.
        s.on("POST", "/user/auth/add", req -> saveRealName(req, null));
        s.on("POST", "/user/auth/update", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            Profiles.RealName r = Profiles.of(req.state()).realName(u, req.intParam("id", -1));
            return r == null ? BackendServer.result(3, "實名信息不存在") : saveRealName(req, r);
        });

        s.on("POST", "/user/auth/setdefault", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            Profiles p = Profiles.of(req.state());
            Profiles.RealName r = p.realName(u, req.intParam("id", -1));
            if (r == null) {
                return BackendServer.result(3, "實名信息不存在");
            }
            p.makeDefault(r);
            return BackendServer.ok();
        });

        s.on("DELETE", "/user/auth/delete", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            Profiles p = Profiles.of(req.state());
            Profiles.RealName r = p.realName(u, req.intParam("id", -1));
            if (r == null) {
                return BackendServer.result(3, "實名信息不存在");
            }
            p.remove(r);
            return BackendServer.ok();
        });

        // appinfo.downloadUrl names /app/<file>; the files are in backend/app/.
        s.onFile("GET", "/app/{name}", req -> {
            String name = req.pathVar("name");
            InputStream in = name.contains("..") ? null
                    : ProfileApi.class.getClassLoader().getResourceAsStream("backend/app/" + name);
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new BackendServer.FileAnswer("application/vnd.android.package-archive", out.toByteArray());
            } finally {
                in.close();
            }
        });
    }

    private static JSONObject saveRealName(Request req, Profiles.RealName r) throws Exception {
        User u = req.user();
        if (u == null) {
            return BackendServer.result(400);
        }
        String realname = req.str("realname") == null ? "" : req.str("realname").trim();
        String idcard = req.str("idcard") == null ? "" : req.str("idcard").trim().toUpperCase();
        if (realname.isEmpty() || !idcard.matches(ID_CARD)) {
            return BackendServer.result(1, "姓名或身份證號碼格式錯誤");
        }
        Profiles p = Profiles.of(req.state());
        for (Profiles.RealName other : p.realNames(u)) {
            if (other != r && other.idcard.equals(idcard)) {
                return BackendServer.result(2, "該身份證號碼已添加");
            }
        }
        if (r == null) {
            r = p.addRealName(u);
        }
        r.realname = realname;
        r.idcard = idcard;
        return BackendServer.ok().put("userIDcard", r.toJson());
    }

    /** "png" or "jpg" by the file's first bytes, else null. */
    private static String imageType(byte[] d) {
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
            return "jpg";
        }
        return null;
    }
}
