// Stand-in for the wedding's server (stubs/server): every endpoint the app calls, answered from the
// state in Store, over the JDK's HTTP server. Start it with WeddingServer.start(port) (0 = a free
// port) or from the command line with the port as the only argument (default 8080).
package weddingserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

public final class WeddingServer {

    /** Gallery photos on one page of /api/SamsonGetImageList/N/. */
    public static final int PAGE_SIZE = 9;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Store store;
    private final Tokens tokens = new Tokens();
    private final boolean log;

    private WeddingServer(HttpServer http, Store store, boolean log) {
        this.http = http;
        this.store = store;
        this.log = log;
    }

    /** Starts on the port (0 = a free one), seeded from Store.defaultSeed(). */
    public static WeddingServer start(int port) throws IOException {
        return start(port, Store.defaultSeed());
    }

    public static WeddingServer start(int port, Path seedFile) throws IOException {
        return start(port, seedFile, false);
    }

    private static WeddingServer start(int port, Path seedFile, boolean log) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        Store store = Store.load(seedFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WeddingServer server = new WeddingServer(http, store, log);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The state; read it inside synchronized (store) { ... }, as the server writes it so. */
    public Store store() {
        return store;
    }

    /** A fresh token for the user, as SingleLogin and GuestUserLogin hand out. */
    public String tokenFor(Store.User user) {
        return tokens.issue(user);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8080;
        WeddingServer server = start(port, Store.defaultSeed(), true);
        Store.User admin = server.store.users.get(0);
        System.out.println("Stand-in for the wedding's server at " + server.baseUrl()
                + " (Admin " + admin.mobileNumber + " / " + admin.password + ")");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- plumbing

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Call {
        final String method, path, contentType, authorization;
        final byte[] body;

        Call(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            this.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange, exchange.getRequestBody().readAllBytes());
            synchronized (store) {
                reply = route(call);
            }
        } catch (Refused refused) {
            reply = message(refused.status, refused.getMessage());
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = message(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        if (log) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
    }

    private static Reply json(JsonElement element) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply message(int status, String message) {
        JsonObject object = new JsonObject();
        object.addProperty("message", message);
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply success() {
        return message(200, "success");
    }

    private static Refused failed() {
        return new Refused(400, "failed");
    }

    private Reply route(Call c) throws Refused, IOException {
        if (c.method.equals("GET") && c.path.startsWith("/media/")) {
            byte[] image = store.media.get(c.path);
            if (image == null) {
                throw new Refused(404, "no such image");
            }
            return new Reply(200, c.path.endsWith(".png") ? "image/png"
                    : c.path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", image);
        }
        String path = c.path.endsWith("/") ? c.path : c.path + "/";
        switch (c.method + " " + path) {
            // anyone
            case "POST /api/SingleLogin/": return singleLogin(c);
            case "POST /api/CreateGuestUser/": return createGuestUser(c);
            case "POST /api/GuestUserLogin/": return guestUserLogin(c);
            case "GET /api/PastMemoriesImages/": return pastMemories();
            case "GET /api/ItineraryList/": return json(store.itinerary);
            case "GET /video/":
                return new Reply(200, "text/html; charset=utf-8", store.videoPage.getBytes(StandardCharsets.UTF_8));
            case "POST /api/UploadImageWithTAg/": return uploadImage(c);
            // a guest's own RSVP, pick-up and requests
            case "POST /api/CreateRSVPForGuestUser/": return createRsvp(c);
            case "GET /api/GuestRsvpDetail/": return rsvpDetail(c);
            case "PUT /api/UpdateRSVPForGuestUser/": return updateRsvp(c);
            case "POST /api/AddExtraMemberToRsvp/": return addExtraMember(c);
            case "PUT /api/DeleteExtraMemberFromRsvp/": return deleteExtraMember(c);
            case "GET /api/GuestRsvpExtraMemberList/": return extraMemberList(c);
            case "POST /api/CreatePickUpRequestByGuest/": return createPickUp(c);
            case "GET /api/RequestedPickUpByGuest/": return requestedPickUp(c);
            case "PUT /api/UpdateRequestedPickUpByGuest/": return updatePickUp(c);
            case "POST /api/CreateRequestServiceByGuest/": return createServiceRequest(c);
            // staff (Admin or Verifier)
            case "GET /api/RSVPPendingList/": return checkedList(c, store.rsvps, false, rsvp -> rsvpJson(rsvp, "ExtraMemberDetail"));
            case "GET /api/RSVPVerifiedList/":
            case "GET /api/RSVPVerifiedListForVerifier/": return checkedList(c, store.rsvps, true, rsvp -> rsvpJson(rsvp, "ExtraMemberDetail"));
            case "PUT /api/VerifyRsvpForGuestUser/": return check(c, store.rsvps, "RsvpID");
            case "GET /api/PendingRequestServiceList/": return checkedList(c, store.requests, false, WeddingServer::requestJson);
            case "GET /api/ApprovedRequestServiceList/": return checkedList(c, store.requests, true, WeddingServer::requestJson);
            case "PUT /api/ApproveRequestServiceByVerifier/": return check(c, store.requests, "RequestID");
            case "GET /ios/api/PendingPickUpList/": return checkedList(c, store.pickUps, false, this::pickUpJson);
            case "GET /api/ApprovedPickUpList/":
            case "GET /api/VerifierApprovedPickUpList/": return checkedList(c, store.pickUps, true, this::pickUpJson);
            case "PUT /api/VerifyPickUpByVerifier/": return check(c, store.pickUps, "PickUpID");
            case "PUT /ios/api/AssignDriverForPickUp/": return assignDriver(c);
            case "POST /api/AddHotel/": return addHotel(c);
            case "GET /api/ListHotel/": return listHotels(c);
            case "GET /ios/api/RoomTypeList/": return roomTypeList(c);
            case "POST /ios/api/AddRoomToHotel/": return addRoom(c);
            case "POST /ios/api/AssignRoomToRsvp/": return assignRoom(c);
            case "POST /ios/api/AddDriver/": return addDriver(c);
            case "PUT /ios/api/UpdateDriver/": return updateDriver(c);
            case "PUT /ios/api/DeleteDriver/": return deleteDriver(c);
            case "POST /api/CreateVerifyingUser/": return createVerifier(c);
            case "GET /api/ListVerifyingUser/": return listVerifiers(c);
            case "PUT /api/DeleteGalleryImage/": return deleteImage(c);
            default: break;
        }
        String[] segments = path.substring(1).split("/");
        if (c.method.equals("GET") && segments.length == 3 && path.startsWith("/api/SamsonGetImageList/")) {
            return imageList(segments[2]);
        }
        if (c.method.equals("GET") && segments.length == 4 && path.startsWith("/ios/api/GetDriverList/")) {
            return driverList(c, segments[3]);
        }
        if (c.method.equals("GET") && segments.length == 5 && path.startsWith("/ios/api/GetRoomByHotel/")) {
            return roomList(c, segments[3], segments[4]);
        }
        throw new Refused(404, "no such endpoint: " + c.method + " " + c.path);
    }

    /** The user named by "Authorization: JWT <token>", or null. */
    private Store.User caller(Call c) {
        if (c.authorization == null || !c.authorization.startsWith("JWT ")) {
            return null;
        }
        Integer id = tokens.userId(c.authorization.substring(4).trim());
        return id == null ? null : Store.find(store.users, String.valueOf(id));
    }

    private Store.User staff(Call c) throws Refused {
        Store.User user = caller(c);
        if (user == null || "Guest".equals(user.userType)) {
            throw new Refused(401, "staff only");
        }
        return user;
    }

    private Store.User guest(Call c) throws Refused {
        Store.User user = caller(c);
        if (user == null || !"Guest".equals(user.userType)) {
            throw new Refused(401, "guests only");
        }
        return user;
    }

    private static JsonObject body(Call c) throws Refused {
        String text = new String(c.body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // answered below
        }
        throw failed();
    }

    private static Multipart multipart(Call c) throws Refused {
        Multipart form = Multipart.parse(c.contentType, c.body);
        if (form == null) {
            throw failed();
        }
        return form;
    }

    /** A string, number or boolean as text; null when absent or null. */
    private static String text(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static String required(String value) throws Refused {
        if (value == null || value.trim().isEmpty()) {
            throw failed();
        }
        return value;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return false;
        }
        return element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean()
                : "true".equalsIgnoreCase(element.getAsString());
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String countPlus(String count, int delta, int fallback) {
        int value;
        try {
            value = Integer.parseInt(count.trim());
        } catch (RuntimeException e) {
            value = fallback;
        }
        return String.valueOf(Math.max(0, value + delta));
    }

    private static <T extends Store.Item> T existing(T item) throws Refused {
        if (item == null) {
            throw failed();
        }
        return item;
    }

    // ---------------------------------------------------------------- JSON of the state

    private static JsonArray membersJson(Store.Rsvp rsvp) {
        JsonArray members = new JsonArray();
        for (Store.Member member : rsvp.members) {
            JsonObject object = new JsonObject();
            object.addProperty("Id", member.id);
            object.addProperty("Name", member.name);
            object.addProperty("PhoneNumber", member.phoneNumber);
            members.add(object);
        }
        return members;
    }

    /** membersKey: "ExtraDetails" for the guest's own view, "ExtraMemberDetail" in staff lists. */
    private static JsonObject rsvpJson(Store.Rsvp rsvp, String membersKey) {
        JsonObject object = new JsonObject();
        object.addProperty("RsvpID", rsvp.id);
        object.addProperty("Name", rsvp.guest.name);
        object.addProperty("PhoneNumber", rsvp.guest.mobileNumber);
        object.addProperty("IdProof", rsvp.guest.idProof);
        object.addProperty("Yes", rsvp.yes);
        object.addProperty("No", rsvp.no);
        object.addProperty("MayBe", rsvp.mayBe);
        object.addProperty("PersonCount", rsvp.personCount);
        object.add(membersKey, membersJson(rsvp));
        object.addProperty("VerifiedBy", rsvp.verifiedBy);
        object.addProperty("VerifiedOn", rsvp.verifiedOn);
        return object;
    }

    private JsonObject pickUpJson(Store.PickUp pickUp) {
        JsonObject object = new JsonObject();
        object.addProperty("PickUpID", pickUp.id);
        object.addProperty("RequestedBy", pickUp.guest.name);
        object.addProperty("PhoneNumber", pickUp.guest.mobileNumber);
        object.addProperty("IdProof", pickUp.guest.idProof);
        object.addProperty("ComeDate", pickUp.comeDate);
        object.addProperty("ComeTime", pickUp.comeTime);
        object.addProperty("GoDate", pickUp.goDate);
        object.addProperty("GoTime", pickUp.goTime);
        Store.Rsvp rsvp = store.rsvpOf(pickUp.guest);
        object.addProperty("ExtraPerson", rsvp == null ? "0" : rsvp.personCount);
        object.addProperty("VerifiedBy", pickUp.verifiedBy);
        object.addProperty("VerifyDate", pickUp.verifiedOn);
        object.addProperty("DriverID", pickUp.driver == null ? null : pickUp.driver.id);
        object.addProperty("DriverName", pickUp.driver == null ? "NaN" : pickUp.driver.name);
        object.addProperty("DriverPhoneNumber", pickUp.driver == null ? "NaN" : pickUp.driver.phoneNumber);
        return object;
    }

    private static JsonObject requestJson(Store.ServiceRequest request) {
        JsonObject object = new JsonObject();
        object.addProperty("RequestID", request.id);
        object.addProperty("RequestedBy", request.requestedName);
        object.addProperty("RsvpUser", request.guest.name);
        object.addProperty("PhoneNumber", request.guest.mobileNumber);
        object.addProperty("IdProof", request.guest.idProof);
        object.addProperty("Body", request.body);
        object.addProperty("VerifiedBy", request.verifiedBy);
        object.addProperty("VerifyDate", request.verifiedOn);
        return object;
    }

    private static JsonObject roomJson(Store.Room room) {
        JsonObject object = new JsonObject();
        object.addProperty("RoomID", room.id);
        object.addProperty("HotelID", room.hotel.id);
        object.addProperty("RoomNumber", room.roomNumber);
        object.addProperty("TypeID", room.type.id);
        object.addProperty("Type", room.type.type);
        object.addProperty("IsOccupied", room.occupied);
        object.addProperty("PeopleCount", room.peopleCount);
        object.addProperty("RsvpID", room.rsvp == null ? null : room.rsvp.id);
        return object;
    }

    private static JsonObject driverJson(Store.Driver driver) {
        JsonObject object = new JsonObject();
        object.addProperty("ID", driver.id);
        object.addProperty("Name", driver.name);
        object.addProperty("PhoneNumber", driver.phoneNumber);
        object.addProperty("VehicleNumber", driver.vehicleNumber);
        object.addProperty("OrganizerID", driver.organizerId);
        return object;
    }

    // ---------------------------------------------------------------- sign-in

    private Reply singleLogin(Call c) throws Refused {
        JsonObject body = body(c);
        Store.User user = store.userByMobile(orEmpty(text(body, "MobileNumber")).trim(), true);
        if (user == null || !user.password.equals(text(body, "password"))) {
            throw failed();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", tokens.issue(user));
        reply.addProperty("userType", user.userType);
        reply.addProperty("Name", user.name);
        return json(reply);
    }

    private Reply createGuestUser(Call c) throws Refused {
        Multipart form = multipart(c);
        String name = required(form.fields.get("Name"));
        String mobileNumber = required(form.fields.get("MobileNumber")).trim();
        Multipart.FilePart idProof = form.files.get("IdProof");
        if (idProof == null || idProof.data.length == 0) {
            throw failed();
        }
        if (store.userByMobile(mobileNumber, false) != null) {
            return message(200, "exist");
        }
        Store.User guest = store.addUser(name, mobileNumber, null, "Guest", null);
        guest.idProof = store.saveMedia("idproof", guest.id, idProof.data);
        return success();
    }

    private Reply guestUserLogin(Call c) throws Refused {
        Store.User guest = store.userByMobile(orEmpty(text(body(c), "MobileNumber")).trim(), false);
        if (guest == null) {
            throw failed();
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", tokens.issue(guest));
        reply.addProperty("userType", guest.userType);
        reply.addProperty("Name", guest.name);
        return json(reply);
    }

    // ---------------------------------------------------------------- anyone

    private Reply pastMemories() {
        JsonArray images = new JsonArray();
        for (Store.Image image : store.pastMemories) {
            JsonObject object = new JsonObject();
            object.addProperty("ID", image.id);
            object.addProperty("OriImage", image.path);
            object.addProperty("Thumbnail", image.thumbnail);
            images.add(object);
        }
        return json(images);
    }

    private Reply uploadImage(Call c) throws Refused {
        Multipart form = multipart(c);
        Multipart.FilePart file = form.files.get("Image");
        if (file == null) {
            throw failed();
        }
        Store.Image image = new Store.Image();
        try {
            image.thumbnail = Store.thumbnail(file.data);
        } catch (IOException e) {
            throw failed();
        }
        image.id = store.nextId();
        image.path = store.saveMedia("gallery", image.id, file.data);
        image.tag = form.fields.get("Tag");
        store.gallery.add(image);
        return success();
    }

    /** Page N (from 0) of the gallery, newest first; Index is the next page's token. */
    private Reply imageList(String token) throws Refused {
        int page;
        try {
            page = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw failed();
        }
        if (page < 0) {
            throw failed();
        }
        int size = store.gallery.size();
        int from = Math.min(size, page * PAGE_SIZE);
        int to = Math.min(size, from + PAGE_SIZE);
        JsonArray images = new JsonArray();
        for (int i = from; i < to; i++) {
            Store.Image image = store.gallery.get(size - 1 - i);
            JsonObject object = new JsonObject();
            object.addProperty("ImageID", image.id);
            object.addProperty("Photo", image.path);
            object.addProperty("Thumbnail", image.thumbnail);
            object.addProperty("Tag", image.tag);
            images.add(object);
        }
        JsonObject pageObject = new JsonObject();
        pageObject.addProperty("Index", String.valueOf(page + 1));
        pageObject.addProperty("ImageNext", to < size ? "Yes" : "No");
        pageObject.add("Images", images);
        JsonArray reply = new JsonArray();
        reply.add(pageObject);
        return json(reply);
    }

    private Reply deleteImage(Call c) throws Refused {
        staff(c);
        Store.Image image = existing(Store.find(store.gallery, text(body(c), "ImageID")));
        store.gallery.remove(image);
        store.media.remove(image.path);
        return success();
    }

    // ---------------------------------------------------------------- a guest's own RSVP

    private void setMembers(Store.Rsvp rsvp, JsonObject body) throws Refused {
        rsvp.members.clear();
        JsonElement extra = body.get("ExtraDetails");
        if (extra == null || extra.isJsonNull()) {
            return;
        }
        if (!extra.isJsonArray()) {
            throw failed();
        }
        for (JsonElement element : extra.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                throw failed();
            }
            rsvp.members.add(member(element.getAsJsonObject()));
        }
    }

    private Store.Member member(JsonObject object) throws Refused {
        Store.Member member = new Store.Member();
        member.name = required(text(object, "Name"));
        member.phoneNumber = blankToNull(text(object, "PhoneNumber"));
        member.id = store.nextId();
        return member;
    }

    private void setAnswer(Store.Rsvp rsvp, JsonObject body) throws Refused {
        rsvp.yes = flag(body, "Yes");
        rsvp.no = flag(body, "No");
        rsvp.mayBe = flag(body, "MayBe");
        setMembers(rsvp, body);
        String count = text(body, "PersonCount");
        rsvp.personCount = count != null ? count : String.valueOf(rsvp.members.size());
    }

    private Store.Rsvp ownRsvp(Store.User guest) throws Refused {
        Store.Rsvp rsvp = store.rsvpOf(guest);
        if (rsvp == null) {
            throw new Refused(404, "no RSVP yet");
        }
        return rsvp;
    }

    private Reply createRsvp(Call c) throws Refused {
        Store.User guest = guest(c);
        if (store.rsvpOf(guest) != null) {
            throw new Refused(400, "exist");
        }
        Store.Rsvp rsvp = new Store.Rsvp();
        rsvp.guest = guest;
        setAnswer(rsvp, body(c));
        rsvp.id = store.nextId();
        store.rsvps.add(rsvp);
        return success();
    }

    private Reply rsvpDetail(Call c) throws Refused {
        return json(rsvpJson(ownRsvp(guest(c)), "ExtraDetails"));
    }

    private Reply updateRsvp(Call c) throws Refused {
        Store.Rsvp rsvp = ownRsvp(guest(c));
        setAnswer(rsvp, body(c));
        return success();
    }

    private Reply addExtraMember(Call c) throws Refused {
        Store.Rsvp rsvp = ownRsvp(guest(c));
        JsonObject body = body(c);
        if (!String.valueOf(rsvp.id).equals(text(body, "RsvpID"))) {
            throw failed();
        }
        Store.Member member = member(body);
        rsvp.personCount = countPlus(rsvp.personCount, 1, rsvp.members.size());
        rsvp.members.add(member);
        return success();
    }

    private Reply deleteExtraMember(Call c) throws Refused {
        Store.Rsvp rsvp = ownRsvp(guest(c));
        Store.Member member = existing(Store.find(rsvp.members, text(body(c), "ID")));
        rsvp.personCount = countPlus(rsvp.personCount, -1, rsvp.members.size());
        rsvp.members.remove(member);
        return success();
    }

    private Reply extraMemberList(Call c) throws Refused {
        Store.Rsvp rsvp = store.rsvpOf(guest(c));
        return json(rsvp == null ? new JsonArray() : membersJson(rsvp));
    }

    // ---------------------------------------------------------------- a guest's own pick-up and requests

    private static void setTimes(Store.PickUp pickUp, JsonObject body) {
        pickUp.comeDate = orEmpty(text(body, "ComeDate"));
        pickUp.comeTime = orEmpty(text(body, "ComeTime"));
        pickUp.goDate = orEmpty(text(body, "GoDate"));
        pickUp.goTime = orEmpty(text(body, "GoTime"));
    }

    /** A guest has one pick-up: a second create reschedules it. */
    private Reply createPickUp(Call c) throws Refused {
        Store.User guest = guest(c);
        JsonObject body = body(c);
        Store.PickUp pickUp = store.pickUpOf(guest);
        if (pickUp == null) {
            pickUp = new Store.PickUp();
            pickUp.id = store.nextId();
            pickUp.guest = guest;
            store.pickUps.add(pickUp);
        }
        setTimes(pickUp, body);
        return success();
    }

    private Reply requestedPickUp(Call c) throws Refused {
        Store.PickUp pickUp = store.pickUpOf(guest(c));
        JsonArray reply = new JsonArray();
        if (pickUp != null) {
            reply.add(pickUpJson(pickUp));
        }
        return json(reply);
    }

    /** Reschedules the guest's own pick-up; a PickUpID, when sent, must name it. */
    private Reply updatePickUp(Call c) throws Refused {
        Store.User guest = guest(c);
        JsonObject body = body(c);
        Store.PickUp pickUp = existing(store.pickUpOf(guest));
        String id = blankToNull(text(body, "PickUpID"));
        if (id != null && !id.equals(String.valueOf(pickUp.id))) {
            throw failed();
        }
        setTimes(pickUp, body);
        return success();
    }

    private Reply createServiceRequest(Call c) throws Refused {
        Store.User guest = guest(c);
        JsonObject body = body(c);
        Store.ServiceRequest request = new Store.ServiceRequest();
        request.guest = guest;
        request.body = required(text(body, "Body"));
        request.requestedName = required(text(body, "RequestedName"));
        request.id = store.nextId();
        store.requests.add(request);
        return success();
    }

    // ---------------------------------------------------------------- staff: RSVPs, requests, pick-ups

    /** The staff list of the items that are (or are not yet) verified. */
    private <T extends Store.Checked> Reply checkedList(Call c, List<T> items, boolean verified,
                                                         Function<T, JsonObject> toJson) throws Refused {
        staff(c);
        JsonArray reply = new JsonArray();
        for (T item : items) {
            if ((item.verifiedBy != null) == verified) {
                reply.add(toJson.apply(item));
            }
        }
        return json(reply);
    }

    /** Verifies the pending item the body names under idKey, by the staff user, today. */
    private Reply check(Call c, List<? extends Store.Checked> items, String idKey) throws Refused {
        Store.User user = staff(c);
        Store.Checked item = existing(Store.find(items, text(body(c), idKey)));
        if (item.verifiedBy != null) {
            throw failed();
        }
        item.verifiedBy = user.name;
        item.verifiedOn = today();
        return success();
    }

    private Reply assignDriver(Call c) throws Refused {
        staff(c);
        JsonObject body = body(c);
        Store.PickUp pickUp = existing(Store.find(store.pickUps, text(body, "PickUpID")));
        Store.Driver driver = existing(Store.find(store.drivers, text(body, "DriverID")));
        if (pickUp.verifiedBy == null) {
            throw failed();
        }
        pickUp.driver = driver;
        return success();
    }

    // ---------------------------------------------------------------- staff: hotels and rooms

    private Reply addHotel(Call c) throws Refused {
        staff(c);
        JsonObject body = body(c);
        Store.Hotel hotel = new Store.Hotel();
        hotel.name = required(text(body, "Name"));
        hotel.address = required(text(body, "Address"));
        hotel.contactNumber = required(text(body, "ContactNumber"));
        hotel.id = store.nextId();
        store.hotels.add(hotel);
        return success();
    }

    private Reply listHotels(Call c) throws Refused {
        staff(c);
        JsonArray reply = new JsonArray();
        for (Store.Hotel hotel : store.hotels) {
            JsonObject object = new JsonObject();
            object.addProperty("HotelID", hotel.id);
            object.addProperty("Name", hotel.name);
            object.addProperty("Address", hotel.address);
            object.addProperty("ContactNumber", hotel.contactNumber);
            reply.add(object);
        }
        return json(reply);
    }

    private Reply roomTypeList(Call c) throws Refused {
        staff(c);
        JsonArray reply = new JsonArray();
        for (Store.RoomType type : store.roomTypes) {
            JsonObject object = new JsonObject();
            object.addProperty("ID", type.id);
            object.addProperty("Type", type.type);
            reply.add(object);
        }
        return json(reply);
    }

    private Reply addRoom(Call c) throws Refused {
        staff(c);
        JsonObject body = body(c);
        Store.Room room = new Store.Room();
        room.hotel = existing(Store.find(store.hotels, text(body, "HotelID")));
        room.type = existing(Store.find(store.roomTypes, text(body, "TypeID")));
        room.roomNumber = required(text(body, "RoomNumber")).trim();
        String organizer = blankToNull(text(body, "OrganizerID"));
        room.organizerId = organizer == null ? "1" : organizer;
        room.occupied = flag(body, "IsOccupied");
        for (Store.Room other : store.rooms) {
            if (other.hotel == room.hotel && other.roomNumber.equals(room.roomNumber)) {
                throw new Refused(400, "exist");
            }
        }
        room.id = store.nextId();
        store.rooms.add(room);
        return success();
    }

    /** /ios/api/GetRoomByHotel/<hotel>/<organizer>/: the hotel's rooms of that organizer. */
    private Reply roomList(Call c, String hotelId, String organizer) throws Refused {
        staff(c);
        Store.Hotel hotel = Store.find(store.hotels, hotelId);
        if (hotel == null) {
            throw new Refused(404, "no such hotel");
        }
        JsonArray reply = new JsonArray();
        for (Store.Room room : store.rooms) {
            if (room.hotel == hotel && room.organizerId.equals(organizer)) {
                reply.add(roomJson(room));
            }
        }
        return json(reply);
    }

    /** Puts a verified RSVP's party into a free room of the hotel. */
    private Reply assignRoom(Call c) throws Refused {
        staff(c);
        JsonObject body = body(c);
        Store.Hotel hotel = existing(Store.find(store.hotels, text(body, "HotelID")));
        Store.Room room = existing(Store.find(store.rooms, text(body, "RoomID")));
        Store.Rsvp rsvp = existing(Store.find(store.rsvps, text(body, "RsvpID")));
        if (room.hotel != hotel || room.occupied || rsvp.verifiedBy == null) {
            throw failed();
        }
        room.occupied = true;
        room.peopleCount = rsvp.personCount;
        room.rsvp = rsvp;
        return success();
    }

    // ---------------------------------------------------------------- staff: drivers and verifiers

    private static void setDriver(Store.Driver driver, JsonObject body) throws Refused {
        driver.name = required(text(body, "Name"));
        driver.phoneNumber = required(text(body, "PhoneNumber"));
        driver.vehicleNumber = required(text(body, "VehicleNumber"));
    }

    private Reply addDriver(Call c) throws Refused {
        staff(c);
        JsonObject body = body(c);
        Store.Driver driver = new Store.Driver();
        setDriver(driver, body);
        String organizer = blankToNull(text(body, "OrganizerID"));
        driver.organizerId = organizer == null ? "1" : organizer;
        driver.id = store.nextId();
        store.drivers.add(driver);
        return success();
    }

    private Reply updateDriver(Call c) throws Refused {
        staff(c);
        JsonObject body = body(c);
        Store.Driver driver = existing(Store.find(store.drivers, text(body, "ID")));
        setDriver(driver, body);
        return success();
    }

    /** Deletes the driver; the pick-ups it drove have no driver again. */
    private Reply deleteDriver(Call c) throws Refused {
        staff(c);
        Store.Driver driver = existing(Store.find(store.drivers, text(body(c), "ID")));
        store.drivers.remove(driver);
        for (Store.PickUp pickUp : store.pickUps) {
            if (pickUp.driver == driver) {
                pickUp.driver = null;
            }
        }
        return success();
    }

    /** /ios/api/GetDriverList/<organizer>/. */
    private Reply driverList(Call c, String organizer) throws Refused {
        staff(c);
        JsonArray reply = new JsonArray();
        for (Store.Driver driver : store.drivers) {
            if (driver.organizerId.equals(organizer)) {
                reply.add(driverJson(driver));
            }
        }
        return json(reply);
    }

    private Reply createVerifier(Call c) throws Refused {
        staff(c);
        JsonObject body = body(c);
        String name = required(text(body, "Name"));
        String mobileNumber = required(text(body, "MobileNumber")).trim();
        String password = required(text(body, "Password"));
        if (store.userByMobile(mobileNumber, true) != null) {
            throw new Refused(400, "exist");
        }
        store.addUser(name, mobileNumber, password, "Verifier", null);
        return success();
    }

    private Reply listVerifiers(Call c) throws Refused {
        staff(c);
        JsonArray reply = new JsonArray();
        for (Store.User user : store.users) {
            if ("Verifier".equals(user.userType)) {
                JsonObject object = new JsonObject();
                object.addProperty("ID", user.id);
                object.addProperty("Name", user.name);
                object.addProperty("PhoneNumber", user.mobileNumber);
                object.addProperty("Password", user.password);
                reply.add(object);
            }
        }
        return json(reply);
    }
}
