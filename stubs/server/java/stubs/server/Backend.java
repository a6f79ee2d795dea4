// Stand-in for the app's backend server (data and endpoint logic), written for running and testing the app; it is not the real server.
package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** All data lives in memory: loaded from /seed.json at construction, then changed by the calls. */
final class Backend {
    record Reply(int status, String type, byte[] body) {}

    private static final long DAY = 86_400_000L;
    private static final String[] CODES = new String[28]; // slot codes "0800", "0830", ... "2130"
    private static final DateTimeFormatter DAY_FMT = DateTimeFormatter.ofPattern("y-M-d");

    static {
        for (int k = 0; k < CODES.length; k++) CODES[k] = String.format("%02d%02d", 8 + k / 2, k % 2 * 30);
    }

    private final String base;
    private final JSONObject pages;
    private final List<JSONObject> cities = new ArrayList<>(), services = new ArrayList<>(), engineers = new ArrayList<>(),
            shops = new ArrayList<>(), users = new ArrayList<>(), coupons = new ArrayList<>(), orders = new ArrayList<>(),
            comments = new ArrayList<>(), messages = new ArrayList<>(), cashLogs = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>(), images = new HashMap<>();
    private final Random rnd = new Random();
    private int nextItemId = 1;

    Backend(String base) throws IOException {
        this.base = base;
        JSONObject seed;
        try (InputStream in = Backend.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IOException("/seed.json is not on the classpath");
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now();
        for (JSONObject c : list(seed, "cities")) {
            cities.add(c);
            addAll(services, c, "services");
            addAll(engineers, c, "engineers");
            addAll(shops, c, "shops");
        }
        for (JSONObject c : list(seed, "comments")) {
            c.put("Time", now - i(c, "Ago") * DAY - 3_600_000L * comments.size());
            comments.add(c);
        }
        for (JSONObject u : list(seed, "users")) {
            u.put("Photo", img(s(u, "Photo")));
            users.add(u);
        }
        for (JSONObject c : list(seed, "coupons")) {
            c.put("StartTime", today.minusDays(i(c, "Ago")).toString());
            c.put("Used", false);
            coupons.add(c);
        }
        for (JSONObject o : list(seed, "orders")) {
            JSONObject u = owner(o), pr = project(o), shop = byId(shops, "Id", s(o, "Shop"));
            long created = now - i(o, "Ago") * DAY - 3_600_000L;
            o.put("Created", created);
            o.put("OrderNo", orderNo(i(o, "OrderId"), created));
            o.putIfAbsent("Contact", s(u, "RealName"));
            o.putIfAbsent("Phone", s(u, "Phone"));
            o.putIfAbsent("Address", s(shop != null ? shop : u, "Address"));
            o.putIfAbsent("Star", 0);
            o.putIfAbsent("Comment", "");
            o.put("CommentTime", s(o, "Comment").isEmpty() ? 0L : created + DAY);
            int total = 0;
            for (JSONObject r : list(o, "Rows")) {
                r.put("WorkDay", midnight(today.plusDays(i(r, "Day"))));
                r.put("Slot", slot(s(r, "Time")));
                r.put("Price", i(pr, "Price") + i(r, "Traffic"));
                total += i(r, "Price");
                nextItemId = Math.max(nextItemId, i(r, "ItemId") + 1);
            }
            o.putIfAbsent("Rows", new JSONArray());
            if (i(o, "Type") == 1) total = i(o, "Count") * i(pr, "Price");
            else o.put("Count", o.getJSONArray("Rows").size());
            o.put("TotalPrice", total);
            o.put("Paid", i(o, "State") == 0 ? 0 : total);
            orders.add(o);
        }
        pages = seed.getJSONObject("pages");
    }

    synchronized Reply call(String path, Map<String, String> p) {
        if (path.startsWith("img/") && path.endsWith(".png")) return image(path.substring(4, path.length() - 4));
        if (path.startsWith("upload/")) {
            byte[] b = uploads.get(path.substring(7));
            return b == null ? notFound() : new Reply(200, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
        }
        if (path.startsWith("IBase/ProjectView/")) return projectView(path.substring(18));
        if (path.startsWith("IBase/DetailsView/")) return detailsView(path.substring(18));
        switch (path) {
            case "IBase/SendValidCode": return sendValidCode(p);
            case "IUser/Login": return login(p);
            case "IUser/SetUserName": return setField(p, "username", "UserName");
            case "IUser/SetRealName": return setField(p, "realname", "RealName");
            case "IUser/SetAddress": return setField(p, "address", "Address");
            case "IUser/UploadImg": return uploadImg(p);
            case "IBase/GetCityList": return cityList();
            case "IUser/GetIndexProjectList": return indexProjects(p);
            case "IUser/GetProjectDetail": return projectDetail(p);
            case "IUser/GetProjectList": return page(map(inCity(services, city(p.get("cityid"))), this::projectRow), p);
            case "IEngineer/GetProjectList": return page(map(offered(byId(engineers, "Id", p.get("eid"))), this::projectRow), p);
            case "IShop/GetProjectList": return page(map(offered(byId(shops, "Id", p.get("sid"))), this::projectRow), p);
            case "IUser/GetNearEngineerListByCity": return nearEngineers(p, false);
            case "IUser/GetNearEngineerListByTimeAndCity": return nearEngineers(p, true);
            case "IEngineer/GetTimeListByDate": return timeList(p);
            case "IUser/GetNearShopListByCity": return nearShops(p);
            case "IShop/GetShopDetail": return shopDetail(p);
            case "IEngineer/GetCertifiedData": return engineerCertified(p);
            case "IShop/GetCertifiedData": return shopCertified(p);
            case "IEngineer/GetCommentList": return commentList(p, "E", p.get("eid"));
            case "IShop/GetCommentList": return commentList(p, "S", p.get("sid"));
            case "IUser/GetPayOrderList": return orderList(p, st -> st == 0);
            case "IUser/GetIngOrderList": return orderList(p, st -> st != 0 && st != 30 && st != 40);
            case "IUser/GetFinishOrderList": return orderList(p, st -> st == 30 || st == 40);
            case "IUser/GetOrderDetail": return orderDetail(p);
            case "IUser/GenerateOrderByHome": return orderByHome(p);
            case "IUser/GenerateOrderByShop": return orderByShop(p);
            case "IUser/CancelOrder": return cancelOrder(p);
            case "IUser/FinishOrder": return finishOrder(p);
            case "IUser/CommentOrder": return commentOrder(p);
            case "IUser/PayOrder": return payOrder(p);
            case "IUser/GetLastWithdraw": return lastWithdraw(p);
            case "IUser/Recharge": return recharge(p);
            case "IUser/GetUserCoupon": return userCoupons(p);
            case "IBase/CommitCashLog": return commitCashLog(p);
            case "IBase/CommitMessage": return commitMessage(p);
            case "IBase/UrlEncode": return urlEncode(p);
            default: return notFound();
        }
    }

    // ---- account ----

    private Reply sendValidCode(Map<String, String> p) {
        String phone = arg(p, "phone");
        if (!phone.matches("\\d{11}")) return fail("手机号格式不正确", "");
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        smsCodes.put(phone, code);
        return json(200, "200", "验证码已发送", code);
    }

    /** The code sent to this phone, used once; the app's own check is not trusted. */
    private boolean checkCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) return false;
        smsCodes.remove(phone);
        return true;
    }

    private Reply login(Map<String, String> p) {
        String phone = arg(p, "phone");
        if (phone.isEmpty()) return fail("请输入手机号", null);
        if (!checkCode(phone, arg(p, "code"))) return fail("验证码错误", null);
        JSONObject u = byId(users, "Phone", phone);
        if (u == null) {
            u = obj("UserId", nextId(users, "UserId"), "Phone", phone, "UserName", "用户" + phone.substring(Math.max(0, phone.length() - 4)),
                    "RealName", "", "Address", "", "Balance", 0, "Cashback", 0, "Photo", img("avatar"));
            users.add(u);
        }
        return ok(obj("UserId", i(u, "UserId"), "UserPhoto", s(u, "Photo"), "UserName", s(u, "UserName"),
                "Balance", money(u.getDoubleValue("Balance")), "Address", s(u, "Address")));
    }

    private Reply setField(Map<String, String> p, String param, String field) {
        JSONObject u = user(p);
        String v = arg(p, param);
        if (u == null || v.isEmpty()) return fail(u == null ? "用户不存在" : "内容不能为空", false);
        u.put(field, v);
        return ok(true);
    }

    private Reply uploadImg(Map<String, String> p) {
        JSONObject u = user(p);
        if (u == null) return fail("用户不存在", null);
        byte[] b;
        try { // Base64 with line breaks; '+' turned into ' ' and URL-safe letters are tolerated
            b = Base64.getMimeDecoder().decode(arg(p, "uploadedfile").replace(' ', '+').replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException e) {
            b = new byte[0];
        }
        boolean png = b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        boolean jpg = b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF;
        if (!png && !jpg) return fail("图片数据无效", null);
        String name = arg(p, "filename").replaceAll("[^A-Za-z0-9._-]", "");
        if (name.isEmpty() || name.startsWith(".")) name = System.currentTimeMillis() + (png ? ".png" : ".jpg");
        uploads.put(name, b);
        u.put("Photo", base + "upload/" + name);
        return ok(s(u, "Photo"));
    }

    // ---- catalogue ----

    private Reply cityList() {
        JSONArray a = new JSONArray();
        for (JSONObject c : cities)
            a.add(obj("Id", i(c, "Id"), "IsActive", 1, "Name", s(c, "Name"), "Province", s(c, "Province"), "Code", s(c, "Code"),
                    "CreateTime", date(midnight(LocalDate.parse(s(c, "Since"))))));
        return ok(a);
    }

    private Reply indexProjects(Map<String, String> p) {
        List<JSONObject> l = inCity(services, city(p.get("cityid")));
        l.sort(Comparator.comparing(x -> Boolean.FALSE.equals(x.getBoolean("Hot")))); // hot ones first
        JSONArray a = new JSONArray();
        for (JSONObject x : l.subList(0, Math.min(6, l.size()))) a.add(obj("HotImg", img("service" + i(x, "Id")), "Id", i(x, "Id")));
        return ok(a);
    }

    private Reply projectDetail(Map<String, String> p) {
        JSONObject x = byId(services, "Id", p.get("pid"));
        if (x == null) return fail("服务不存在", null);
        return ok(obj("ImgUrl", img("service" + i(x, "Id")), "Title", s(x, "Title"), "Time", i(x, "Time"), "Count", i(x, "Count"),
                "Price", i(x, "Price")));
    }

    private JSONObject projectRow(JSONObject x) {
        return obj("Id", i(x, "Id"), "Count", i(x, "Count"), "Time", i(x, "Time"), "Price", i(x, "Price"),
                "ImgUrl", img("service" + i(x, "Id")), "Title", s(x, "Title"));
    }

    /** The services an engineer or a shop offers ("Pids"), in that order. */
    private List<JSONObject> offered(JSONObject owner) {
        List<JSONObject> out = new ArrayList<>();
        if (owner != null) for (Object id : owner.getJSONArray("Pids")) {
            JSONObject x = byId(services, "Id", String.valueOf(id));
            if (x != null) out.add(x);
        }
        return out;
    }

    // ---- engineers, shops ----

    private Reply nearEngineers(Map<String, String> p, boolean byTime) {
        JSONObject c = city(p.get("city"));
        double[] at = where(p, c);
        Long day = byTime ? day(p.get("date")) : null;
        int start = byTime ? block(p.get("time")) : -1, pid = num(arg(p, "pid"), -1);
        if (byTime && (day == null || start < 0)) return json(400, "400", "日期或时间不正确", null);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject e : inCity(engineers, c)) {
            int id = i(e, "Id");
            if (byTime && (pid >= 0 && !e.getJSONArray("Pids").contains(pid) || taken(id, day, start, 4))) continue;
            rows.add(obj("UserName", s(e, "Name"), "ImgUrl", img("engineer" + id), "Phone", s(e, "Phone"), "Id", id,
                    "LevelNum", i(e, "Level"), "OrderCount", i(e, "Orders"), "Distance", km(e, at)));
        }
        if (byTime && rows.isEmpty()) return json(400, "400", "未找到符合条件的空闲技师", new JSONArray());
        rows.sort(Comparator.comparingDouble(r -> r.getDoubleValue("Distance")));
        return page(rows, p);
    }

    private Reply timeList(Map<String, String> p) {
        JSONObject e = byId(engineers, "Id", p.get("uid"));
        String[] d = arg(p, "date").split(",");
        Long from = day(d[0]), to = day(d[d.length - 1]);
        if (e == null) return fail("技师不存在", new JSONArray());
        if (from == null || to == null || to < from || to - from > 31 * DAY) return fail("日期不正确", new JSONArray());
        JSONArray out = new JSONArray();
        for (LocalDate x = LocalDate.parse(d[0].trim(), DAY_FMT); midnight(x) <= to; x = x.plusDays(1)) {
            long ms = midnight(x);
            JSONArray t = new JSONArray();
            for (int k = 0; k < CODES.length; k++) t.add(taken(i(e, "Id"), ms, k, 1) ? "0" : "1");
            out.add(obj("Day", date(ms), "Time", t));
        }
        return ok(out);
    }

    private Reply nearShops(Map<String, String> p) {
        JSONObject c = city(p.get("city"));
        double[] at = where(p, c);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject sh : inCity(shops, c))
            rows.add(obj("Id", i(sh, "Id"), "Introduction", s(sh, "Intro"), "ImgUrl", img("shop" + i(sh, "Id")),
                    "OrderCount", i(sh, "Orders"), "Distance", km(sh, at), "Title", s(sh, "Title")));
        rows.sort(Comparator.comparingDouble(r -> r.getDoubleValue("Distance")));
        return page(rows, p);
    }

    private Reply shopDetail(Map<String, String> p) {
        JSONObject sh = byId(shops, "Id", p.get("sid"));
        if (sh == null) return fail("商家不存在", null);
        String n = "shop" + i(sh, "Id") + "_banner";
        return ok(obj("Banner1", img(n + 1), "Banner2", img(n + 2), "Banner3", img(n + 3), "Address", s(sh, "Address"), "Phone", s(sh, "Phone")));
    }

    private Reply engineerCertified(Map<String, String> p) {
        JSONObject e = byId(engineers, "Id", p.get("eid"));
        if (e == null) return fail("技师不存在", null);
        String n = "engineer" + i(e, "Id") + "_cert";
        return ok(obj("IdentityNo", s(e, "IdNo"), "LevelNum", i(e, "Level"), "ServiceArea", s(e, "Area"), "Introduction", s(e, "Intro"),
                "Certified", new JSONArray(List.of(img(n + 1), img(n + 2)))));
    }

    private Reply shopCertified(Map<String, String> p) {
        JSONObject sh = byId(shops, "Id", p.get("sid"));
        if (sh == null) return fail("商家不存在", new JSONArray());
        JSONArray a = new JSONArray();
        for (int k = 1; k <= 3; k++) a.add(img("shop" + i(sh, "Id") + "_photo" + k));
        return ok(a);
    }

    private Reply commentList(Map<String, String> p, String key, String id) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : comments) if (id != null && id.trim().equals(s(c, key))) rows.add(c);
        rows.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("Time")).reversed());
        return page(map(rows, c -> obj("Comment", s(c, "Text"), "CommentTime", date(c.getLongValue("Time")), "StarLevel", i(c, "Star"),
                "UserName", s(c, "User"))), p);
    }

    // ---- orders ----

    private Reply orderList(Map<String, String> p, IntPredicate state) {
        JSONObject u = user(p);
        List<JSONObject> rows = new ArrayList<>();
        if (u != null) for (JSONObject o : orders) if (i(o, "User") == i(u, "UserId") && state.test(i(o, "State"))) rows.add(o);
        rows.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("Created")).thenComparingInt(o -> i(o, "OrderId")).reversed());
        return page(map(rows, o -> {
            JSONObject pr = project(o);
            return obj("CreateTime", date(o.getLongValue("Created")), "ImgUrl", img("service" + i(pr, "Id")), "OrderId", s(o, "OrderId"),
                    "OrderNo", s(o, "OrderNo"), "Title", s(pr, "Title"), "State", i(o, "State"), "TotalPrice", i(o, "TotalPrice"),
                    "OrderType", i(o, "Type"));
        }), p);
    }

    private Reply orderDetail(Map<String, String> p) {
        JSONObject o = byId(orders, "OrderId", p.get("oid"));
        if (o == null) return fail("订单不存在", null);
        JSONObject pr = project(o);
        JSONArray rows = new JSONArray();
        for (JSONObject r : list(o, "Rows")) {
            JSONObject e = byId(engineers, "Id", s(r, "E"));
            rows.add(obj("WorkDay", date(r.getLongValue("WorkDay")), "WorkTime", CODES[i(r, "Slot")], "Traffic", i(r, "Traffic"),
                    "UserName", s(e, "Name"), "Phone", s(e, "Phone"), "EngineerId", i(e, "Id"), "LevelNum", i(e, "Level"),
                    "ItemId", i(r, "ItemId"), "ImgUrl", img("engineer" + i(e, "Id"))));
        }
        long ct = o.getLongValue("CommentTime");
        return ok(obj("Phone", s(o, "Phone"), "Contact", s(o, "Contact"), "Address", s(o, "Address"), "TotalPrice", i(o, "TotalPrice"),
                "Count", i(o, "Count"), "P_Price", i(pr, "Price"), "P_Time", i(pr, "Time"), "P_Count", i(pr, "Count"),
                "P_ImgUrl", img("service" + i(pr, "Id")), "P_Title", s(pr, "Title"), "P_Id", i(pr, "Id"), "StarLevel", i(o, "Star"),
                "CommentTime", ct == 0 ? "" : date(ct), "Comment", s(o, "Comment"), "engineerList", rows));
    }

    private Reply orderByHome(Map<String, String> p) {
        JSONObject u = user(p), pr = byId(services, "Id", p.get("pid"));
        JSONArray ext = parseArray(arg(p, "extInfo"));
        if (u == null || pr == null || ext == null || ext.isEmpty()) return json(400, "400", "订单生成失败", null);
        JSONArray rows = new JSONArray();
        int total = 0;
        for (Object x : ext) {
            JSONObject el = x instanceof JSONObject ? (JSONObject) x : new JSONObject(), e = byId(engineers, "Id", ci(el, "EngineerId"));
            Long day = day(ci(el, "WorkDay"));
            int start = block(ci(el, "WorkTime"));
            if (e == null || day == null || start < 0) return json(400, "400", "订单信息不正确", null);
            int eid = i(e, "Id");
            boolean clash = taken(eid, day, start, 4);
            for (Object r : rows) clash |= overlaps((JSONObject) r, eid, day, start, 4);
            if (clash) return json(400, "400", "技师该时段已被预约", null);
            int traffic = num(ci(el, "Traffic"), 0), price = num(ci(el, "OrderPrice"), i(pr, "Price") + traffic);
            rows.add(obj("E", eid, "WorkDay", day, "Slot", start, "Traffic", traffic, "Price", price));
            total += price;
        }
        for (Object r : rows) ((JSONObject) r).put("ItemId", nextItemId++);
        JSONObject o = newOrder(u, pr, 0, arg(p, "contact"), arg(p, "phone"), arg(p, "address"), rows.size(), total);
        o.put("Rows", rows);
        return ok(s(o, "OrderNo"));
    }

    private Reply orderByShop(Map<String, String> p) {
        JSONObject u = user(p), pr = byId(services, "Id", p.get("pid")), sh = byId(shops, "Id", p.get("sid"));
        int count = num(arg(p, "count"), 0);
        if (u == null || pr == null || sh == null || count < 1) return json(400, "400", "订单生成失败", null);
        String code = String.valueOf(10_000_000 + rnd.nextInt(90_000_000)); // redemption code, shown as the order's Contact
        JSONObject o = newOrder(u, pr, 1, code, s(u, "Phone"), s(sh, "Address"), count, count * i(pr, "Price"));
        o.put("Shop", i(sh, "Id"));
        return ok(s(o, "OrderNo"));
    }

    private JSONObject newOrder(JSONObject u, JSONObject pr, int type, String contact, String phone, String address, int count, int total) {
        int id = nextId(orders, "OrderId");
        long now = System.currentTimeMillis();
        JSONObject o = obj("OrderId", id, "User", i(u, "UserId"), "Pid", i(pr, "Id"), "Type", type, "State", 0, "Created", now,
                "OrderNo", orderNo(id, now), "Contact", contact, "Phone", phone, "Address", address, "Count", count, "TotalPrice", total,
                "Paid", 0, "Star", 0, "Comment", "", "CommentTime", 0L, "Rows", new JSONArray());
        orders.add(o);
        return o;
    }

    private Reply cancelOrder(Map<String, String> p) {
        JSONObject o = byId(orders, "OrderNo", p.get("orderNo"));
        if (o == null) return fail("订单不存在", false);
        int state = i(o, "State");
        if (state != 0 && state != 10) return fail("该订单不能取消", false);
        if (state == 10) owner(o).put("Balance", round(owner(o).getDoubleValue("Balance") + o.getDoubleValue("Paid")));
        o.put("State", 40); // its slots are free again: only orders not cancelled hold slots
        return json(200, "200", "取消成功", true);
    }

    private Reply finishOrder(Map<String, String> p) {
        JSONObject o = byId(orders, "OrderId", p.get("oid"));
        if (o == null || i(o, "State") != 10) return fail("该订单不能确认服务", false);
        o.put("State", 30);
        bump(project(o), "Count", i(o, "Count"));
        for (JSONObject r : list(o, "Rows")) bump(byId(engineers, "Id", s(r, "E")), "Orders", 1);
        bump(byId(shops, "Id", s(o, "Shop")), "Orders", 1);
        return ok(true);
    }

    private Reply commentOrder(Map<String, String> p) {
        JSONObject o = byId(orders, "OrderId", p.get("oid"));
        int star = num(arg(p, "star"), 0);
        String content = arg(p, "content"), ec = arg(p, "engineercomment");
        JSONArray given = ec.isEmpty() ? new JSONArray() : parseArray(ec);
        if (o == null || i(o, "State") != 30 || !s(o, "Comment").isEmpty() || star < 1 || content.isEmpty() || given == null)
            return fail("该订单不能评价", false);
        long now = System.currentTimeMillis();
        String userName = s(owner(o), "UserName");
        List<JSONObject> add = new ArrayList<>();
        for (Object x : given) {
            JSONObject el = x instanceof JSONObject ? (JSONObject) x : new JSONObject(), row = byId(list(o, "Rows"), "ItemId", ci(el, "ItemId"));
            String text = ci(el, "Comment").trim();
            if (row == null || text.isEmpty()) return fail("技师评价不完整", false);
            add.add(obj("E", i(row, "E"), "Star", num(ci(el, "StarLevel"), star), "Text", text, "User", ci(el, "UserName"), "Time", now));
        }
        if (o.containsKey("Shop")) add.add(obj("S", i(o, "Shop"), "Star", star, "Text", content, "User", userName, "Time", now));
        comments.addAll(add);
        o.put("Star", star);
        o.put("Comment", content);
        o.put("CommentTime", now);
        return ok(true);
    }

    /** The pay screen's balance payment: charge = TotalPrice minus the coupon, taken from the balance. */
    private Reply payOrder(Map<String, String> p) {
        JSONObject o = byId(orders, "OrderNo", p.get("orderNo")), u = user(p);
        if (o == null || u != null && i(o, "User") != i(u, "UserId")) return fail("订单不存在", false);
        if (i(o, "State") != 0) return fail("订单不是待支付状态", false);
        u = owner(o);
        String cid = arg(p, "couponid");
        JSONObject c = cid.isEmpty() ? null : byId(coupons, "Id", cid);
        if (!cid.isEmpty() && (c == null || i(c, "User") != i(u, "UserId") || c.getBooleanValue("Used"))) return fail("优惠券不可用", false);
        double charge = Math.max(0, i(o, "TotalPrice") - (c == null ? 0 : c.getDoubleValue("Money"))), balance = u.getDoubleValue("Balance");
        if (balance + 1e-9 < charge) return fail("余额不足，请充值或选择其他支付方式", false);
        u.put("Balance", round(balance - charge));
        if (c != null) c.put("Used", true);
        o.put("State", 10);
        o.put("Paid", round(charge));
        return json(200, "200", "支付成功", money(u.getDoubleValue("Balance")));
    }

    // ---- money, coupons, feedback, share ----

    private Reply lastWithdraw(Map<String, String> p) {
        JSONObject u = user(p);
        return u == null ? fail("用户不存在", 0) : ok(money(u.getDoubleValue("Cashback")));
    }

    private Reply recharge(Map<String, String> p) {
        JSONObject u = user(p);
        Double m = dbl(p.get("money"));
        if (u == null || m == null || m <= 0 || m > u.getDoubleValue("Cashback") + 1e-9) return fail("金额不正确", false);
        u.put("Cashback", round(u.getDoubleValue("Cashback") - m));
        u.put("Balance", round(u.getDoubleValue("Balance") + m));
        return ok(true);
    }

    private Reply userCoupons(Map<String, String> p) {
        JSONObject u = user(p);
        List<JSONObject> rows = new ArrayList<>();
        if (u != null) for (JSONObject c : coupons)
            if (i(c, "User") == i(u, "UserId") && !c.getBooleanValue("Used"))
                rows.add(obj("Id", s(c, "Id"), "Money", String.valueOf(money(c.getDoubleValue("Money"))), "StartTime", s(c, "StartTime"),
                        "Title", s(c, "Title"), "ValidDay", s(c, "ValidDay")));
        return page(rows, p);
    }

    private Reply commitCashLog(Map<String, String> p) {
        JSONObject u = user(p);
        String name = arg(p, "accountname"), bank = arg(p, "bankno");
        Double m = dbl(p.get("money"));
        if (u == null) return fail("用户不存在", false);
        if (!checkCode(s(u, "Phone"), arg(p, "code"))) return fail("验证码错误", false);
        if (name.isEmpty() || bank.isEmpty() || m == null) return fail("请填写完整的提现信息", false);
        if (!bank.matches("\\d{16,19}")) return fail("银行卡号应为16-19位数字", false);
        if (m <= 0 || m > u.getDoubleValue("Cashback") + 1e-9) return fail("提现金额不正确或超过可提现金额", false);
        u.put("Cashback", round(u.getDoubleValue("Cashback") - m)); // held until the (absent) back office reviews it
        cashLogs.add(obj("User", i(u, "UserId"), "AccountName", name, "BankNo", bank, "Money", round(m), "From", arg(p, "from"),
                "Time", System.currentTimeMillis(), "State", "pending"));
        return json(200, "200", "提交成功，等待后台审核", true);
    }

    private Reply commitMessage(Map<String, String> p) {
        String msg = arg(p, "message"), phone = arg(p, "phone");
        if (msg.isEmpty() || phone.isEmpty()) return fail("请填写意见和联系电话", false);
        messages.add(obj("Message", msg, "Phone", phone, "From", arg(p, "from"), "Time", System.currentTimeMillis()));
        return json(200, "200", "感谢您的反馈", true);
    }

    private Reply urlEncode(Map<String, String> p) {
        String str = arg(p, "str");
        if (str.isEmpty()) return fail("参数为空", "");
        return ok(Base64.getUrlEncoder().withoutPadding().encodeToString(str.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- pages and images ----

    private Reply projectView(String pid) {
        JSONObject x = byId(services, "Id", pid);
        if (x == null) return notFound();
        return html(s(x, "Title"), "<img src=\"" + img("service" + i(x, "Id")) + "\" style=\"width:100%\"><p>价格：￥" + i(x, "Price")
                + "　时长：" + i(x, "Time") + "分钟　已售：" + i(x, "Count") + "</p><p>" + esc(s(x, "Desc")) + "</p>");
    }

    private Reply detailsView(String n) {
        JSONObject page = pages.getJSONObject(n);
        return page == null ? notFound() : html(s(page, "Title"), s(page, "Body"));
    }

    private static Reply html(String title, String body) {
        String h = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family:sans-serif;margin:12px\"><h3>" + esc(title) + "</h3>"
                + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", h.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Reply image(String name) {
        if (!name.matches("[A-Za-z0-9_-]{1,64}")) return notFound();
        return new Reply(200, "image/png", images.computeIfAbsent(name, Backend::png));
    }

    /** A 96x96 PNG of one solid colour, its hue picked from the name. */
    private static byte[] png(String name) {
        int x = name.hashCode() * 0x9E3779B9;
        double h = ((x ^ x >>> 16) & 0x7fffffff) % 360 / 60.0, sat = 0.55, v = 0.85, f = h - (int) h;
        double a = v * (1 - sat), b = v * (1 - sat * f), c = v * (1 - sat * (1 - f));
        double[] rgb = new double[][]{{v, c, a}, {b, v, a}, {a, v, c}, {a, b, v}, {c, a, v}, {v, a, b}}[(int) h];
        int w = 96, line = 1 + w * 3;
        byte[] raw = new byte[w * line], buf = new byte[raw.length];
        for (int k = 0; k < raw.length; k++) raw[k] = k % line == 0 ? 0 : (byte) Math.round(rgb[(k % line - 1) % 3] * 255);
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        int len = d.deflate(buf);
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", Arrays.copyOf(buf, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- helpers ----

    private static Reply json(int status, String code, String msg, Object data) {
        String body = JSON.toJSONString(obj("Code", code, "Message", msg, "Data", data), SerializerFeature.WriteMapNullValue);
        return new Reply(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object data) { return json(200, "200", "成功", data); }

    private static Reply fail(String msg, Object data) { return json(200, "400", msg, data); }

    private static Reply notFound() { return new Reply(404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); }

    private static Reply page(List<JSONObject> rows, Map<String, String> p) {
        long now = Math.max(1, num(arg(p, "pagenow"), 1)), size = num(arg(p, "pagesize"), 10);
        if (size < 1) size = 10;
        JSONArray out = new JSONArray();
        for (long k = (now - 1) * size; k < rows.size() && k < now * size; k++) out.add(rows.get((int) k));
        return ok(out);
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int k = 0; k < kv.length; k += 2) o.put((String) kv[k], kv[k + 1]);
        return o;
    }

    private static List<JSONObject> list(JSONObject o, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.getJSONArray(key);
        if (a != null) for (Object x : a) out.add((JSONObject) x);
        return out;
    }

    private static List<JSONObject> map(List<JSONObject> in, Function<JSONObject, JSONObject> f) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : in) out.add(f.apply(x));
        return out;
    }

    private static JSONArray parseArray(String text) {
        try {
            return JSON.parseArray(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void addAll(List<JSONObject> to, JSONObject city, String key) {
        for (JSONObject x : list(city, key)) {
            x.put("City", i(city, "Id"));
            to.add(x);
        }
    }

    private static JSONObject byId(List<JSONObject> l, String key, String id) {
        if (id != null && !id.trim().isEmpty()) for (JSONObject o : l) if (id.trim().equals(s(o, key))) return o;
        return null;
    }

    private static int nextId(List<JSONObject> l, String key) {
        int max = 0;
        for (JSONObject o : l) max = Math.max(max, i(o, key));
        return max + 1;
    }

    private static void bump(JSONObject o, String key, int by) {
        if (o != null) o.put(key, i(o, key) + by);
    }

    private JSONObject user(Map<String, String> p) { return byId(users, "UserId", p.get("uid")); }

    private JSONObject owner(JSONObject order) { return byId(users, "UserId", s(order, "User")); }

    private JSONObject project(JSONObject order) { return byId(services, "Id", s(order, "Pid")); }

    /** The city with that id; the first (default) city when absent or unknown. */
    private JSONObject city(String id) {
        JSONObject c = byId(cities, "Id", id);
        return c == null ? cities.get(0) : c;
    }

    private static List<JSONObject> inCity(List<JSONObject> l, JSONObject city) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : l) if (i(x, "City") == i(city, "Id")) out.add(x);
        return out;
    }

    /** Whether engineer eid has a booking (in an order not cancelled) on that day overlapping slots [from, from+len). */
    private boolean taken(int eid, long day, int from, int len) {
        for (JSONObject o : orders)
            if (i(o, "State") != 40) for (JSONObject r : list(o, "Rows")) if (overlaps(r, eid, day, from, len)) return true;
        return false;
    }

    private static boolean overlaps(JSONObject row, int eid, long day, int from, int len) {
        int st = i(row, "Slot");
        return i(row, "E") == eid && row.getLongValue("WorkDay") == day && from < st + 4 && st < from + len;
    }

    private static int slot(String code) {
        String c = code == null ? "" : code.trim().replace(":", "");
        for (int k = 0; k < CODES.length; k++) if (CODES[k].equals(c)) return k;
        return -1;
    }

    /** First slot index of "c1|c2|c3|c4" (four consecutive slot codes), or -1. */
    private static int block(String time) {
        String[] c = time == null ? new String[0] : time.split("\\|");
        if (c.length != 4) return -1;
        int st = slot(c[0]);
        for (int k = 1; k < 4; k++) if (st < 0 || slot(c[k]) != st + k) return -1;
        return st;
    }

    private static long midnight(LocalDate d) { return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    private static Long day(String text) {
        try {
            return midnight(LocalDate.parse(text.trim(), DAY_FMT));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String orderNo(int id, long ms) {
        LocalDate d = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
        return DateTimeFormatter.BASIC_ISO_DATE.format(d) + String.format("%06d", id);
    }

    private static String date(long ms) { return "/Date(" + ms + ")/"; }

    private String img(String name) { return base + "img/" + name + ".png"; }

    private static double[] where(Map<String, String> p, JSONObject city) {
        Double lat = dbl(p.get("lat")), lng = dbl(p.get("lng"));
        return lat == null || lng == null ? new double[]{city.getDoubleValue("Lat"), city.getDoubleValue("Lng")} : new double[]{lat, lng};
    }

    /** Haversine distance in km from the point to the place's Lat/Lng, rounded to 0.1. */
    private static double km(JSONObject place, double[] at) {
        double la1 = Math.toRadians(at[0]), la2 = Math.toRadians(place.getDoubleValue("Lat"));
        double dLo = Math.toRadians(place.getDoubleValue("Lng") - at[1]);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return Math.round(2 * 6371 * Math.asin(Math.sqrt(Math.min(1, h))) * 10) / 10.0;
    }

    /** Value of a key in a JSON object sent by the app, ignoring case and underscores. */
    private static String ci(JSONObject o, String key) {
        String want = key.replace("_", "").toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Object> e : o.entrySet())
            if (e.getKey().replace("_", "").toLowerCase(Locale.ROOT).equals(want)) return e.getValue() == null ? "" : e.getValue().toString();
        return "";
    }

    private static int i(JSONObject o, String key) { return o.getIntValue(key); }

    private static String s(JSONObject o, String key) { return o.getString(key); }

    private static String arg(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static int num(String v, int def) {
        Double d = dbl(v);
        return d == null ? def : (int) Math.floor(d);
    }

    private static Double dbl(String v) {
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double round(double d) { return Math.round(d * 100) / 100.0; }

    /** A money amount as a JSON number, whole amounts without ".0". */
    private static Object money(double d) {
        double r = round(d);
        return r == Math.rint(r) ? (Object) (long) r : (Object) r;
    }
}
