// Stand-in for the wedding's server (stubs/server): the state it keeps in memory, seeded from
// seed/seed.json. Tests read it through WeddingServer.store(), inside synchronized (store) { ... }.
package weddingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class Store {

    /** Longest side of a thumbnail, in pixels. */
    public static final int THUMBNAIL_SIZE = 60;

    public static class Item {
        public int id;
    }

    /** A staff user (userType "Admin" or "Verifier", with a password) or a guest ("Guest"). */
    public static class User extends Item {
        public String name, mobileNumber, password, userType, idProof;
    }

    public static class Member extends Item {
        public String name, phoneNumber;
    }

    /** What a staff user verifies or approves: verifiedBy and verifiedOn stay null while pending. */
    public static class Checked extends Item {
        public String verifiedBy, verifiedOn;
    }

    public static class Rsvp extends Checked {
        public User guest;
        public boolean yes, no, mayBe;
        public String personCount;
        public final List<Member> members = new ArrayList<>();
    }

    /** driver stays null until one is assigned. */
    public static class PickUp extends Checked {
        public User guest;
        public String comeDate, comeTime, goDate, goTime;
        public Driver driver;
    }

    public static class ServiceRequest extends Checked {
        public User guest;
        public String body, requestedName;
    }

    public static class Hotel extends Item {
        public String name, address, contactNumber;
    }

    public static class RoomType extends Item {
        public String type;
    }

    public static class Room extends Item {
        public Hotel hotel;
        public RoomType type;
        public String organizerId, roomNumber, peopleCount = "0";
        public boolean occupied;
        public Rsvp rsvp;
    }

    public static class Driver extends Item {
        public String organizerId, name, phoneNumber, vehicleNumber;
    }

    /** A gallery photo or a past memory: path is its /media/... path, thumbnail its Base64 PNG. */
    public static class Image extends Item {
        public String path, thumbnail, tag;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Rsvp> rsvps = new ArrayList<>();
    public final List<PickUp> pickUps = new ArrayList<>();
    public final List<ServiceRequest> requests = new ArrayList<>();
    public final List<Hotel> hotels = new ArrayList<>();
    public final List<RoomType> roomTypes = new ArrayList<>();
    public final List<Room> rooms = new ArrayList<>();
    public final List<Driver> drivers = new ArrayList<>();
    public final List<Image> gallery = new ArrayList<>();
    public final List<Image> pastMemories = new ArrayList<>();
    /** The itinerary days as seeded: [{"Date": ..., "Data": [{"Title", "Time", "Location", "Latitude", "Longitude"}]}]. */
    public JsonArray itinerary = new JsonArray();
    public String videoPage = "";
    /** Stored images by path, e.g. "/media/idproof_7.png". */
    public final Map<String, byte[]> media = new HashMap<>();

    private int lastId;

    /** One id sequence for everything, so an id of one kind never names an item of another. */
    public int nextId() {
        return ++lastId;
    }

    /** The seed file: the system property wedding.seed, else seed/seed.json under stubs/server. */
    public static Path defaultSeed() {
        String property = System.getProperty("wedding.seed");
        if (property != null) {
            return Paths.get(property);
        }
        for (String candidate : new String[]{"stubs/server/seed/seed.json", "seed/seed.json"}) {
            if (Files.isRegularFile(Paths.get(candidate))) {
                return Paths.get(candidate);
            }
        }
        throw new IllegalStateException("seed file not found: set -Dwedding.seed=<path to stubs/server/seed/seed.json>");
    }

    public static Store load(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8))
                .getAsJsonObject();
        Path dir = seedFile.toAbsolutePath().getParent();
        Store store = new Store();

        JsonObject admin = seed.getAsJsonObject("admin");
        store.addUser(admin.get("Name").getAsString(), admin.get("MobileNumber").getAsString(),
                admin.get("Password").getAsString(), "Admin", null);

        for (JsonElement type : seed.getAsJsonArray("roomTypes")) {
            RoomType roomType = new RoomType();
            roomType.id = store.nextId();
            roomType.type = type.getAsString();
            store.roomTypes.add(roomType);
        }

        store.itinerary = seed.getAsJsonArray("itinerary");

        for (JsonElement file : seed.getAsJsonArray("pastMemories")) {
            byte[] bytes = Files.readAllBytes(dir.resolve(file.getAsString()));
            Image image = new Image();
            image.id = store.nextId();
            image.path = "/media/" + file.getAsString();
            image.thumbnail = thumbnail(bytes);
            store.media.put(image.path, bytes);
            store.pastMemories.add(image);
        }

        store.videoPage = seed.get("videoPage").getAsString();
        return store;
    }

    public User addUser(String name, String mobileNumber, String password, String userType, String idProof) {
        User user = new User();
        user.id = nextId();
        user.name = name;
        user.mobileNumber = mobileNumber;
        user.password = password;
        user.userType = userType;
        user.idProof = idProof;
        users.add(user);
        return user;
    }

    /** Stores an uploaded image under /media/<prefix>_<id>.<png|jpg|bin> and gives its path. */
    String saveMedia(String prefix, int id, byte[] bytes) {
        String extension = ".bin";
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            extension = ".png";
        } else if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            extension = ".jpg";
        }
        String path = "/media/" + prefix + "_" + id + extension;
        media.put(path, bytes);
        return path;
    }

    /** The item whose id, as text, is the given one; null if none. */
    public static <T extends Item> T find(List<T> items, String id) {
        for (T item : items) {
            if (String.valueOf(item.id).equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The staff user (staff true) or the guest (staff false) with that mobile number; null if none. */
    public User userByMobile(String mobileNumber, boolean staff) {
        for (User user : users) {
            if (user.mobileNumber.equals(mobileNumber) && staff != "Guest".equals(user.userType)) {
                return user;
            }
        }
        return null;
    }

    public Rsvp rsvpOf(User guest) {
        for (Rsvp rsvp : rsvps) {
            if (rsvp.guest == guest) {
                return rsvp;
            }
        }
        return null;
    }

    public PickUp pickUpOf(User guest) {
        for (PickUp pickUp : pickUps) {
            if (pickUp.guest == guest) {
                return pickUp;
            }
        }
        return null;
    }

    /** The image scaled down to at most THUMBNAIL_SIZE pixels a side, as Base64 of a PNG. */
    static String thumbnail(byte[] bytes) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        if (source == null) {
            throw new IOException("not an image");
        }
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
