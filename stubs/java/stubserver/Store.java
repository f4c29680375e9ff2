// Stand-in for the app's server: the store, seeded from stubs/data/seed.json, and every answer
// computed from the request and the store.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
    private static final String[] VEHICLE_IN = {"Barcode", "Equipment_Project_FK", "Model_FK", "Floor_FK", "Description",
            "Additional_Text", "Equipment_MFG_FK", "Date_Modified", "Next_Service_Date", "Next_Service_Type_FK",
            "Next_Service_Date2", "Next_Service_Type_FK2", "Year", "Dynamic_Values", "GPS_Lat", "GPS_Long"};
    private static final String[] INSPECTION_IN = {"Notes", "Date_Modified", "Date_Scanned", "Status", "Vehicle_Barcode",
            "User_Id", "Permission_Level", "Equipment_Cause_Code_FK", "Random_ID", "Dynamic_Answers", "GPS_Lat", "GPS_Long"};
    private static final String[] INSPECTION_OUT = {"Id", "Equipment_FK", "Notes", "Date_Modified", "Status",
            "Vehicle_Barcode", "User_Id", "Permission_Level", "Dynamic_Answers"};
    private static final String[] MODEL_OUT = {"ID", "Name", "Make_FK", "Lite_Mode", "Dynamic_Fields", "Dynamic_Questions",
            "Next_Service_Type_FK", "Next_Service_Interval", "Next_Service_Type_FK2", "Next_Service_Interval2",
            "Require_Questions", "Require_Service1", "Require_Service2", "Sort"};

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Store(String seedJson) {
        ((Map<String, Object>) Json.parse(seedJson)).forEach((name, rows) -> {
            if (rows instanceof List) tables.put(name, (List<Map<String, Object>>) rows);
        });
    }

    /** A copy of one table's rows, for looking at the store. */
    public synchronized List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> row : table(table)) copy.add(new LinkedHashMap<>(row));
        return copy;
    }

    // ---- check_user.php
    synchronized Map<String, Object> checkUser(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        String company = form.getOrDefault("company", "").trim();
        Map<String, Object> account = first("accounts", "Email", email);
        Map<String, Object> comp = first("companies", "Name", company);
        int id = 0, level = 0, registered = 0, notAllowing = 0, needsReset = 0;
        String msg;
        if (account == null) {
            msg = "No account is registered for " + email + ".";
        } else if (decodePin(form.getOrDefault("password", "")) != number(account.get("PIN"))
                || !company.equalsIgnoreCase(text(account.get("Company")))) {
            msg = "The PIN or the company does not match the account " + email + ".";
        } else {
            Map<String, Object> scanner = scannerFor(form.getOrDefault("serial", ""), company);
            if (!company.equalsIgnoreCase(text(scanner.get("Company")))) {
                notAllowing = 1;
                msg = "This scanner is registered to " + text(scanner.get("Company")) + ".";
            } else {
                id = (int) number(account.get("Id"));
                level = (int) number(account.get("Permission_Level"));
                registered = 1;
                needsReset = (int) number(scanner.get("Needs_Reset"));
                msg = "";
            }
        }
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("Id", id);
        a.put("Permission_Level", level);
        a.put("Scanner_Registered", registered);
        a.put("Launch_On_Boot", comp == null ? 0 : number(comp.get("Launch_On_Boot")));
        a.put("Scanner_Not_Allowing_User", notAllowing);
        a.put("Scanner_Needs_Reset", needsReset);
        a.put("Auto_Logout_Minutes", comp == null ? 0 : number(comp.get("Auto_Logout_Minutes")));
        a.put("Require_2FA", comp == null ? 0 : number(comp.get("Require_2FA")));
        for (String label : new String[]{"Label_Territory", "Label_Building", "Label_Floor", "Label_Status_AIO", "Label_Status_AR",
                "Label_Status_SR", "Label_Status_NIU", "Label_Status_IR", "Label_PL1", "Label_PL2"})
            a.put(label, comp == null ? "" : text(comp.get(label)));
        a.put("secret", "");   // the app's own value is not known here, so its check stays in force
        a.put("msg", msg);
        return a;
    }

    /** Undoes the app's encoding: each digit c of PIN+27 travels as "(3c+5)-(2c+49)". -1 when malformed. */
    static long decodePin(String encoded) {
        String[] parts = encoded.split("-");
        if (parts.length % 2 != 0) return -1;
        StringBuilder digits = new StringBuilder();
        try {
            for (int i = 0; i < parts.length; i += 2) {
                int a = Integer.parseInt(parts[i]) - 5, b = Integer.parseInt(parts[i + 1]) - 49;
                if (a % 3 != 0 || b != 2 * (a / 3)) return -1;
                digits.append((char) (a / 3));
            }
            return Long.parseLong(digits.toString()) - 27;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- sync_data.php
    synchronized Map<String, Object> sync(Map<String, String> form) {
        Map<String, Object> a = new LinkedHashMap<>();
        Map<String, Object> account = first("accounts", "Id", form.get("user_id"));
        a.put("success", account != null);
        a.put("date", now());
        a.put("news", account == null ? "" : text(first("companies", "Name", text(account.get("Company"))).get("News")));
        if (account == null) {
            a.put("Login_Session", "");
            a.put("msg", "Unknown user " + form.get("user_id") + ": log in again.");
            return a;
        }
        List<Object> vehicles = list(form.get("vehicles")), inspections = list(form.get("vehicle_inspections"));
        for (Object v : vehicles) storeVehicle(map(v));
        for (Object i : inspections) storeInspection(map(i));
        for (Object m : list(form.get("Equipment_MFGs"))) {
            String name = text(map(m).get("Name")).trim();
            Object group = map(m).get("Equipment_Group_FK");
            boolean known = table("mfgs").stream().anyMatch(r -> text(r.get("Name")).equalsIgnoreCase(name)
                    && number(r.get("Equipment_Group_FK")) == number(group));
            if (!name.isEmpty() && !known) table("mfgs").add(row("Name", name, "Equipment_Group_FK", number(group)));
        }
        String feedback = form.getOrDefault("Feedback", "").trim();
        if (!feedback.isEmpty())
            table("feedback").add(row("User_FK", account.get("Id"), "Serial", form.get("serial"), "Feedback", feedback, "Date", now()));
        String session = UUID.randomUUID().toString().replace("-", "");
        table("sessions").add(row("Login_Session", session, "User_FK", account.get("Id"), "Serial", form.get("serial"), "Date", now()));
        a.put("Login_Session", session);
        a.put("Equipment_MFGs", mfgsOut());
        a.put("vehicles", vehiclesOut());
        a.put("vehicle_inspections", inspectionsOut());
        a.put("msg", "Sync complete: " + vehicles.size() + " equipment and " + inspections.size()
                + " inspections received; " + table("equipment").size() + " equipment on the server.");
        return a;
    }

    private void storeVehicle(Map<String, Object> v) {
        Map<String, Object> row = number(v.get("ID")) > 0 ? first("equipment", "ID", v.get("ID")) : null;
        if (row == null) {
            for (Map<String, Object> r : table("equipment"))
                if (text(r.get("Barcode")).equals(text(v.get("Barcode"))) && number(r.get("Model_FK")) == number(v.get("Model_FK"))) row = r;
        }
        if (row == null) {
            row = row("ID", nextId("equipment", "ID", 1001), "Help_Check_List", "", "Help_Launch", 0, "Help_Notes", "");
            table("equipment").add(row);
        }
        for (String key : VEHICLE_IN) if (v.containsKey(key)) row.put(key, v.get(key));
    }

    private void storeInspection(Map<String, Object> i) {
        Map<String, Object> equipment = first("equipment", "ID", i.get("Equipment_FK"));
        if (equipment == null) equipment = first("equipment", "Barcode", text(i.get("Vehicle_Barcode")));
        Map<String, Object> row = row("Id", nextId("inspections", "Id", 5001), "Equipment_FK", equipment == null ? 0 : equipment.get("ID"));
        for (String key : INSPECTION_IN) row.put(key, i.containsKey(key) ? i.get(key) : "");
        table("inspections").add(row);
    }

    // ---- sync_photo.php
    synchronized Map<String, Object> photo(Map<String, String> form) {
        Map<String, Object> a = new LinkedHashMap<>();
        List<Object> photos = list(form.get("inspection_photos"));
        StringBuilder msg = new StringBuilder();
        for (Object o : photos) {
            Map<String, Object> p = map(o);
            byte[] data = Base64.getMimeDecoder().decode(text(p.get("path")));
            if (data.length == 0) continue;
            table("photos").add(row("vehicle_barcode", p.get("vehicle_barcode"), "Random_ID", p.get("Random_ID"),
                    "Date_Taken", p.get("Date_Taken"), "User_FK", form.get("user_id"), "Serial", form.get("serial"),
                    "Bytes", data.length, "Data", data));
            msg.append("Photo of ").append(text(p.get("vehicle_barcode"))).append(" stored (").append(data.length).append(" bytes). ");
        }
        a.put("success", msg.length() > 0);
        a.put("msg", msg.length() > 0 ? msg.toString().trim() : "No photo in the upload.");
        return a;
    }

    // ---- reset_data.php
    synchronized Map<String, Object> reset(Map<String, String> form) {
        Map<String, Object> a = new LinkedHashMap<>();
        Map<String, Object> account = first("accounts", "Id", form.get("user_id"));
        Map<String, Object> scanner = account == null ? null : scannerFor(form.getOrDefault("serial", ""), text(account.get("Company")));
        boolean ok = scanner != null && text(scanner.get("Company")).equalsIgnoreCase(text(account.get("Company")));
        a.put("date", now());
        a.put("success", ok ? "true" : "false");
        a.put("Scanner_FK", ok ? number(scanner.get("ID")) : 0);
        if (!ok) {
            a.put("msg", account == null ? "Unknown user " + form.get("user_id") + ": log in again."
                    : "This scanner is registered to " + text(scanner.get("Company")) + ".");
            return a;
        }
        scanner.put("Needs_Reset", 0);
        a.put("vehicles", vehiclesOut());
        a.put("vehicle_inspections", inspectionsOut());
        a.put("makes", out("makes", "ID", "Name", "Sort"));
        a.put("projects", out("projects", "ID", "Name", "Sort"));
        a.put("models", out("models", MODEL_OUT));
        a.put("territories", out("territories", "ID", "Name"));
        a.put("buildings", out("buildings", "ID", "Name", "Territory_FK"));
        a.put("floors", out("floors", "ID", "Name", "Building_FK", "Sort"));
        a.put("next_service_types", out("next_service_types", "ID", "Name", "Model_FK"));
        a.put("Equipment_MFGs", mfgsOut());
        a.put("Equipment_Cause_Codes", out("cause_codes", "ID", "Name", "Equipment_Group_FK", "Sort"));
        a.put("msg", "Reset complete: " + table("equipment").size() + " equipment on " + table("floors").size() + " floors.");
        return a;
    }

    // ---- /secure_mobile/logout/?User_FK=N
    synchronized String logout(String userFk) {
        table("logouts").add(row("User_FK", userFk, "Date", now()));
        table("sessions").removeIf(s -> number(s.get("User_FK")) == number(userFk));
        return "Logged out user " + userFk + ".";
    }

    // ---- /secure_mobile/?pageview=...; null when the session is not valid
    synchronized String page(Map<String, String> q) {
        Map<String, Object> session = first("sessions", "Login_Session", q.getOrDefault("Login_Session", ""));
        if (session == null || !text(session.get("Serial")).equals(q.getOrDefault("Serial", ""))) return null;
        Map<String, Object> company = first("companies", "Name", text(first("accounts", "Id", session.get("User_FK")).get("Company")));
        String barcode = q.getOrDefault("barcode", "");
        StringBuilder b = new StringBuilder();
        if ("equipment_map_edit".equals(q.get("pageview"))) {
            Map<String, Object> building = first("buildings", "ID", q.get("Building_FK"));
            if (building == null) return "<h1>No building " + esc(q.get("Building_FK")) + "</h1>";
            b.append("<h1>").append(esc(text(building.get("Name")))).append("</h1>");
            for (Map<String, Object> floor : table("floors")) {
                if (number(floor.get("Building_FK")) != number(building.get("ID"))) continue;
                b.append("<h2>").append(esc(text(floor.get("Name")))).append("</h2><ul>");
                for (Map<String, Object> e : table("equipment"))
                    if (number(e.get("Floor_FK")) == number(floor.get("ID")))
                        b.append(text(e.get("Barcode")).equals(barcode) ? "<li><b>" : "<li>").append(esc(text(e.get("Barcode"))))
                                .append(" ").append(esc(text(e.get("Description")))).append(text(e.get("Barcode")).equals(barcode) ? "</b>" : "");
                b.append("</ul>");
            }
        } else if ("equipment_general".equals(q.get("pageview"))) {
            b.append("<h1>").append(barcode.isEmpty() ? "All equipment" : "Tag " + esc(barcode)).append("</h1>");
            for (Map<String, Object> e : table("equipment")) {
                if (!barcode.isEmpty() && !text(e.get("Barcode")).equals(barcode)) continue;
                Map<String, Object> floor = first("floors", "ID", e.get("Floor_FK"));
                Map<String, Object> building = floor == null ? null : first("buildings", "ID", floor.get("Building_FK"));
                Map<String, Object> last = latestInspection(e.get("ID"));
                b.append("<p>").append(esc(text(e.get("Barcode")))).append(": ").append(esc(text(e.get("Description"))))
                        .append(building == null ? "" : ", " + esc(text(building.get("Name"))) + " / " + esc(text(floor.get("Name"))))
                        .append(last == null ? ", never inspected" : ", " + esc(statusLabel(company, last.get("Status")))
                                + " on " + esc(text(last.get("Date_Modified"))))
                        .append("</p>");
            }
            if (b.indexOf("<p>") < 0) b.append("<p>No equipment is registered under this tag.</p>");
        } else {
            return "<h1>Unknown page " + esc(q.get("pageview")) + "</h1>";
        }
        return b.toString();
    }

    private static String statusLabel(Map<String, Object> company, Object status) {
        String[] labels = {"", "Label_Status_SR", "Label_Status_AIO", "", "Label_Status_NIU", "Label_Status_IR", "Label_Status_AR"};
        int s = (int) number(status);
        return s > 0 && s < labels.length && !labels[s].isEmpty() ? text(company.get(labels[s])) : "status " + s;
    }

    // ---- answers built from the tables
    private List<Object> vehiclesOut() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : table("equipment")) {
            Map<String, Object> model = first("models", "ID", e.get("Model_FK"));
            Map<String, Object> v = new LinkedHashMap<>();
            for (String key : new String[]{"ID", "Barcode", "Description", "Additional_Text", "Equipment_MFG_FK", "Date_Modified",
                    "Equipment_Project_FK", "Model_FK", "Floor_FK", "Help_Check_List", "Help_Launch", "Help_Notes",
                    "Next_Service_Date", "Next_Service_Type_FK", "Next_Service_Date2", "Next_Service_Type_FK2", "Year", "Dynamic_Values"})
                v.put(key, wire(e.get(key)));
            // the interval and the questions are the model's
            v.put("Days_Between_Check", model == null ? 0 : number(model.get("Days_Between_Check")));
            v.put("Hours_Between_Check", model == null ? 0 : number(model.get("Hours_Between_Check")));
            v.put("Dynamic_Questions", model == null ? "[]" : wire(model.get("Dynamic_Questions")));
            out.add(v);
        }
        return out;
    }

    private List<Object> inspectionsOut() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> e : table("equipment")) {
            Map<String, Object> last = latestInspection(e.get("ID"));
            if (last == null) continue;
            Map<String, Object> i = new LinkedHashMap<>();
            for (String key : INSPECTION_OUT) i.put(key, wire(last.get(key)));
            out.add(i);
        }
        return out;
    }

    private Map<String, Object> latestInspection(Object equipmentId) {
        Map<String, Object> last = null;
        for (Map<String, Object> i : table("inspections"))
            if (number(i.get("Equipment_FK")) == number(equipmentId)
                    && (last == null || text(i.get("Date_Modified")).compareTo(text(last.get("Date_Modified"))) >= 0)) last = i;
        return last;
    }

    private List<Object> mfgsOut() { return out("mfgs", "Equipment_Group_FK", "Name"); }

    private List<Object> out(String table, String... keys) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : table(table)) {
            Map<String, Object> o = new LinkedHashMap<>();
            for (String key : keys) o.put(key, wire(r.get(key)));
            out.add(o);
        }
        return out;
    }

    /** Finds the scanner with this serial, registering it to the company when it is new. */
    private Map<String, Object> scannerFor(String serial, String company) {
        Map<String, Object> scanner = first("scanners", "Serial", serial);
        if (scanner == null) {
            scanner = row("ID", nextId("scanners", "ID", 1), "Serial", serial, "Company", company, "Needs_Reset", 0);
            table("scanners").add(scanner);
        }
        return scanner;
    }

    // ---- helpers
    private List<Map<String, Object>> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    /** First row whose key equals the value: as numbers when the value is a number, else as text ignoring case. */
    private Map<String, Object> first(String table, String key, Object value) {
        for (Map<String, Object> r : table(table)) {
            Object v = r.get(key);
            if (v instanceof Number || value instanceof Number ? isNumber(value) && isNumber(v) && number(v) == number(value)
                    : text(v).equalsIgnoreCase(text(value))) return r;
        }
        return null;
    }

    private long nextId(String table, String key, long first) {
        long max = first - 1;
        for (Map<String, Object> r : table(table)) max = Math.max(max, number(r.get(key)));
        return max + 1;
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(String json) {
        if (json == null || json.isEmpty()) return new ArrayList<>();
        Object o = Json.parse(json);
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || (v != null && text(v).trim().matches("-?\\d+(\\.\\d+)?"));
    }

    static long number(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try { return v == null ? 0 : (long) Double.parseDouble(text(v).trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String text(Object v) { return v == null ? "" : v instanceof String ? (String) v : Json.write(v); }

    /** Lists and objects travel as JSON text inside a string, as the app reads them; null as "". */
    private static Object wire(Object v) { return v == null ? "" : v instanceof Number ? v : text(v); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
