/*
 * Replacement backend (stand-in for the app's unreachable server), see ReplacementServer.
 * The seed data read from stubs/server/data (market, restaurants with their menus, coupons,
 * drivers, the address gazetteer) and the rules that only read it: opening hours, menu items
 * and their prices, address suggestions.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Model.Address;
import backend.Model.CartItem;
import backend.Model.Category;
import backend.Model.CouponDef;
import backend.Model.DayHours;
import backend.Model.Driver;
import backend.Model.Item;
import backend.Model.ItemOption;
import backend.Model.ItemSize;
import backend.Model.Market;
import backend.Model.Option;
import backend.Model.OptionGroup;
import backend.Model.Place;
import backend.Model.Price;
import backend.Model.PromoCode;
import backend.Model.Restaurant;
import backend.Model.SelectedOption;
import backend.Model.Timeset;

/**
 * Loads the seed JSON once from a directory through load, and serves read-only queries over it.
 * Before binding restaurants to Model types it completes the JSON: it adds each restaurant's
 * market id and slug, each item's price range and each option's group id. It also indexes every
 * item by id to its restaurant and category, so lookups need no walk of the menus. The other
 * methods only read this data: lookups by id, slug or code, opening hours in the market's zone,
 * checking and pricing a cart item, and suggesting or resolving addresses. The one field meant to
 * be set afterwards is timeOfDay, which pins what now() returns.
 */
final class Catalog {
    /**
     * Timestamps with milliseconds and a numeric offset; the XXX pattern prints Z for a zero
     * offset.
     */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
    /**
     * Parses the data's slot times; hh takes exactly two digits, so "09:30 PM" parses and "9:30
     * PM" does not.
     */
    private static final DateTimeFormatter HOURS = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    /**
     * Splits a leading number from the rest, e.g. "120 main st" gives 120 and "main st"; the
     * digits must be followed by whitespace.
     */
    private static final Pattern HOUSE_NUMBER = Pattern.compile("^(\\d+)\\s+(.*)$");

    /**
     * The market's zone, or the JVM default when market.json gives none; ZoneId.of throws on an
     * unknown id.
     */
    final ZoneId zone;
    final Market market;
    final JsonObject settings;
    final JsonObject promotedContent;
    /** Parts of the map whose discovery answer differs (market.json's areasAbout). */
    final JsonArray areas;
    final List<Driver> drivers;
    final List<Restaurant> restaurants = new ArrayList<>();
    /**
     * Keyed by the upper-cased code so lookups ignore case; of two coupons with one code, the
     * later one read is kept.
     */
    private final Map<String, CouponDef> coupons = new HashMap<>();
    final List<String> declinedCards;
    private final Map<String, PromoCode> promoCodes = new HashMap<>();
    private final List<Place> places;
    /**
     * Holds the very JsonObjects that were prepared and bound, so they carry marketId, priceRange
     * and optionGroupId.
     */
    private final Map<Long, JsonObject> restaurantJson = new HashMap<>();
    /**
     * Item ids are keys across all restaurants: an id used by two restaurants maps to the last one
     * read.
     */
    private final Map<Integer, JsonObject> itemJson = new HashMap<>();
    private final Map<Integer, Item> items = new HashMap<>();
    private final Map<Integer, Long> itemRestaurant = new HashMap<>();
    private final Map<Integer, String> itemCategory = new HashMap<>();

    /**
     * Market data is read first because each restaurant's JSON gets the market's id and slug, and
     * categories are prepared before gson binds them so the bound Restaurant and the kept JSON
     * match.
     */
    private Catalog(File dir, Gson gson) throws IOException {
        JsonObject marketFile = read(new File(dir, "market.json")).getAsJsonObject();
        market = gson.fromJson(marketFile.get("market"), Market.class);
        zone = market.timeZone != null ? ZoneId.of(market.timeZone) : ZoneId.systemDefault();
        settings = marketFile.getAsJsonObject("settings");
        declinedCards = gson.fromJson(marketFile.get("declinedCards"), new TypeToken<List<String>>() {}.getType());
        promotedContent = marketFile.getAsJsonObject("promotedContent");
        areas = marketFile.getAsJsonArray("areas");
        drivers = gson.fromJson(marketFile.get("drivers"), new TypeToken<List<Driver>>() {}.getType());
        // market.json must give coupons and promoCodes arrays and every entry a code; otherwise
        // loading fails with an exception.
        for (CouponDef c : gson.<List<CouponDef>>fromJson(marketFile.get("coupons"), new TypeToken<List<CouponDef>>() {}.getType())) {
            coupons.put(c.code.toUpperCase(Locale.US), c);
        }
        for (PromoCode p : gson.<List<PromoCode>>fromJson(marketFile.get("promoCodes"), new TypeToken<List<PromoCode>>() {}.getType())) {
            promoCodes.put(p.code.toUpperCase(Locale.US), p);
        }
        places = gson.fromJson(read(new File(dir, "places.json")).getAsJsonObject().get("places"), new TypeToken<List<Place>>() {}.getType());
        for (JsonElement element : read(new File(dir, "restaurants.json")).getAsJsonObject().getAsJsonArray("restaurants")) {
            JsonObject json = element.getAsJsonObject();
            // Written into the JSON that restaurantJson keeps, so clients of that JSON see the
            // market too.
            json.addProperty("marketId", market.id);
            json.addProperty("marketSlug", market.slug);
            for (JsonElement category : json.getAsJsonArray("menuCategories")) {
                prepareCategory(category.getAsJsonObject());
            }
            Restaurant r = gson.fromJson(json, Restaurant.class);
            restaurants.add(r);
            restaurantJson.put(r.id, json);
            for (Category category : r.menuCategories) {
                indexCategory(r.id, category);
            }
        }
    }

    static Catalog load(File dir, Gson gson) throws IOException {
        return new Catalog(dir, gson);
    }

    private static JsonElement read(File file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Fills what the data leaves implicit: each item's price range, each option's group id. */
    private void prepareCategory(JsonObject category) {
        // Subcategories are prepared first; their items land in itemJson the same way as top-level
        // ones.
        if (category.has("subcategories")) {
            for (JsonElement sub : category.getAsJsonArray("subcategories")) {
                prepareCategory(sub.getAsJsonObject());
            }
        }
        for (JsonElement element : category.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            // Example: sizes priced 8.5 and 12 give [8.5, 12]; one size, or equal prices, give
            // just [8.5]. An item with no sizes gets [Double.MAX_VALUE].
            double min = Double.MAX_VALUE;
            double max = 0;
            for (JsonElement size : item.getAsJsonArray("sizes")) {
                double price = size.getAsJsonObject().get("price").getAsDouble();
                min = Math.min(min, price);
                max = Math.max(max, price);
            }
            JsonArray range = new JsonArray();
            range.add(min);
            if (max > min) {
                range.add(max);
            }
            item.add("priceRange", range);
            // An empty array is added so that prepareGroups and the binding always find one.
            if (!item.has("optionGroups")) {
                item.add("optionGroups", new JsonArray());
            }
            prepareGroups(item.getAsJsonArray("optionGroups"));
            itemJson.put(item.get("id").getAsInt(), item);
        }
    }

    /**
     * Gives each option its group's id as a string, recursing into groups nested under an option.
     */
    private static void prepareGroups(JsonArray groups) {
        for (JsonElement group : groups) {
            for (JsonElement option : group.getAsJsonObject().getAsJsonArray("options")) {
                JsonObject o = option.getAsJsonObject();
                o.addProperty("optionGroupId", group.getAsJsonObject().get("id").getAsString());
                if (o.has("optionGroups")) {
                    prepareGroups(o.getAsJsonArray("optionGroups"));
                }
            }
        }
    }

    /**
     * Items of a subcategory are recorded under the subcategory's name, not the parent's.
     */
    private void indexCategory(long restaurantId, Category category) {
        for (Category sub : category.subcategories) {
            indexCategory(restaurantId, sub);
        }
        for (Item item : category.items) {
            items.put(item.id, item);
            itemRestaurant.put(item.id, restaurantId);
            itemCategory.put(item.id, category.name);
        }
    }

    // ---- Look-ups ----

    Restaurant restaurant(long id) {
        // Linear scan; the first restaurant with that id wins.
        for (Restaurant r : restaurants) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    Restaurant restaurant(String idOrSlug) {
        for (Restaurant r : restaurants) {
            // Matches the id's decimal text or the slug ignoring case; a null idOrSlug throws.
            if (String.valueOf(r.id).equals(idOrSlug) || idOrSlug.equalsIgnoreCase(r.slug)) {
                return r;
            }
        }
        return null;
    }

    JsonObject restaurantJson(long id) {
        return restaurantJson.get(id);
    }

    /** The item as the menu holds it, or null when it is not on that restaurant's menu. */
    JsonObject itemJson(int id, long restaurantId) {
        Long owner = itemRestaurant.get(id);
        // A restaurantId of 0 accepts the item from any restaurant; otherwise item 7 owned by
        // restaurant 3 is null when asked for under restaurant 4.
        return owner == null || (restaurantId != 0 && owner != restaurantId) ? null : itemJson.get(id);
    }

    CouponDef coupon(String code) {
        // Trims and upper-cases to match the keys; null gives null.
        return code == null ? null : coupons.get(code.trim().toUpperCase(Locale.US));
    }

    PromoCode promoCode(String code) {
        // Unlike coupon, needs a non-null code.
        return promoCodes.get(code.trim().toUpperCase(Locale.US));
    }

    String categoryOf(int itemId) {
        return itemCategory.get(itemId);
    }

    // ---- Times ----

    /** The market's time of day when set (ReplacementServer.setClock), else the real clock's. */
    LocalTime timeOfDay;

    ZonedDateTime now() {
        // Keeps today's date and zone in the market but replaces hour, minute, second and
        // nanosecond with the pinned time.
        return timeOfDay == null ? ZonedDateTime.now(zone) : ZonedDateTime.now(zone).with(timeOfDay);
    }

    String iso(ZonedDateTime time) {
        return ISO.format(time);
    }

    String clock(ZonedDateTime time) {
        // No leading zero, e.g. 9:05 PM.
        return DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(time);
    }

    private static LocalTime start(DayHours hours) {
        // A missing start means midnight and a missing end 23:59, so with the strict test in
        // isOpen the day's very first and last minutes stay closed.
        return hours.start == null ? LocalTime.MIDNIGHT : LocalTime.parse(hours.start, HOURS);
    }

    private static LocalTime end(DayHours hours) {
        return hours.end == null ? LocalTime.of(23, 59) : LocalTime.parse(hours.end, HOURS);
    }

    private static String dayName(DayOfWeek day) {
        return day.name().toLowerCase(Locale.US);
    }

    static boolean offers(Restaurant r, String orderType) {
        // Any order type other than delivery or takeout is never offered.
        return "delivery".equals(orderType) ? r.delivery : "takeout".equals(orderType) && r.takeout;
    }

    /** The first timeset for that order type whose dates hold the day; null when none does. */
    private Timeset timeset(Restaurant r, String orderType, LocalDate day) {
        // Dates are the first ten characters of startDate and endDate; the start day is included
        // and the end day is not. Any non-delivery type checks the takeout flag.
        for (Timeset t : r.timesets) {
            boolean type = "delivery".equals(orderType) ? t.delivery : t.takeout;
            boolean started = t.startDate == null || !day.isBefore(LocalDate.parse(t.startDate.substring(0, 10)));
            boolean ended = t.endDate != null && !day.isBefore(LocalDate.parse(t.endDate.substring(0, 10)));
            if (type && started && !ended) {
                return t;
            }
        }
        return null;
    }

    /**
     * Open when active, offering the order type, and the time lies strictly inside one of the
     * day's slots (the app's own rule: bounds exclusive, a slot with no start and no end closes
     * the day). A restaurant with no timesets is always open.
     */
    boolean isOpen(Restaurant r, String orderType, ZonedDateTime time) {
        if (!r.active || !offers(r, orderType)) {
            return false;
        }
        // Reached only after the active and order-type checks, so a restaurant without timesets is
        // open at every hour of every day.
        if (r.timesets.isEmpty()) {
            return true;
        }
        Timeset t = timeset(r, orderType, time.toLocalDate());
        // No timeset for the date, or no entry for that weekday, means closed.
        List<DayHours> day = t == null || t.hours == null ? null : t.hours.get(dayName(time.getDayOfWeek()));
        if (day != null) {
            LocalTime now = time.toLocalTime();
            for (DayHours slot : day) {
                // Slots are read in order: a marker with neither bound closes the day even if a
                // later slot would match.
                if (slot.start == null && slot.end == null) {
                    return false;
                }
                // Strict bounds: for 11:00 AM to 02:00 PM, 11:00 exactly is closed, 11:00:01 open,
                // 02:00 PM closed.
                if (start(slot).isBefore(now) && now.isBefore(end(slot))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The opening windows as [start, end] instants from yesterday to a week ahead. */
    List<List<String>> hours(Restaurant r, String orderType, ZonedDateTime now) {
        List<List<String>> windows = new ArrayList<>();
        LocalDate today = now.toLocalDate();
        if (r.timesets.isEmpty()) {
            // Without timesets, one window from the start of yesterday to the start of the eighth
            // day ahead.
            windows.add(List.of(iso(today.minusDays(1).atStartOfDay(zone)), iso(today.plusDays(8).atStartOfDay(zone))));
            return windows;
        }
        // Nine days: yesterday, today and the seven that follow, each looking up its own timeset.
        for (LocalDate day = today.minusDays(1); day.isBefore(today.plusDays(8)); day = day.plusDays(1)) {
            Timeset t = timeset(r, orderType, day);
            List<DayHours> slots = t == null || t.hours == null ? null : t.hours.get(dayName(day.getDayOfWeek()));
            if (slots == null) {
                continue;
            }
            for (DayHours slot : slots) {
                if (slot.start == null && slot.end == null) {
                    // The closed-day marker drops that day's remaining slots, as isOpen does.
                    break;
                }
                // Both ends are placed on that same day in the market's zone.
                windows.add(List.of(iso(day.atTime(start(slot)).atZone(zone)), iso(day.atTime(end(slot)).atZone(zone))));
            }
        }
        return windows;
    }

    // ---- Menu items ----

    /**
     * Checks the requested item against the menu (size, each option's group, price for the size,
     * half and repeat rules, every shown group's choice limits) and fills in what the server
     * computes: name, line price, option texts and the order-summary options.
     */
    void price(Restaurant r, String orderType, CartItem in, CartItem out) {
        Item item = items.get(in.menuItemId);
        // The item must belong to this restaurant, not just exist.
        if (item == null || itemRestaurant.get(item.id) != r.id) {
            throw ApiError.invalid("menuItemId", "is not on this menu");
        }
        // Every order type other than delivery is checked against the item's Takeout label.
        String label = "delivery".equals(orderType) ? "Delivery" : "Takeout";
        if (!item.visible || !item.available || item.orderType == null || !item.orderType.contains(label)) {
            throw ApiError.invalid("base", item.name + " is currently unavailable");
        }
        if (in.quantity < 1 || in.quantity > 40) {
            throw ApiError.invalid("quantity", "must be between 1 and 40");
        }
        ItemSize size = null;
        // A matching sizeId picks the size; with no sizeId, an item of exactly one size takes that
        // one.
        for (ItemSize s : item.sizes) {
            if (s.id.equals(in.sizeId) || (in.sizeId == null && item.sizes.size() == 1)) {
                size = s;
            }
        }
        if (size == null) {
            throw ApiError.invalid("sizeId", "is not a size of " + item.name);
        }
        // A null list counts as no options, and that empty list is what out receives.
        List<SelectedOption> selected = in.selectedOptions == null ? new ArrayList<>() : in.selectedOptions;
        Map<String, Integer> counts = new HashMap<>();
        // Starts with the top-level groups; a chosen option's nested groups are added below, so
        // their limits are checked too.
        List<OptionGroup> shown = new ArrayList<>(item.optionGroups);
        double unit = size.price;
        List<String> texts = new ArrayList<>();
        List<ItemOption> options = new ArrayList<>();
        // The size appears as a line only when there is more than one to choose from.
        if (item.sizes.size() > 1) {
            texts.add(size.name);
            ItemOption line = new ItemOption();
            line.optionGroupName = "Size";
            line.name = size.name;
            line.quantity = 1;
            options.add(line);
        }
        for (SelectedOption choice : selected) {
            OptionGroup group = null;
            Option option = null;
            // Searches groups at every depth, so a nested option whose parent was not chosen is
            // still found here; the visibility pass after this loop rejects it.
            for (OptionGroup g : allGroups(item.optionGroups, new ArrayList<>())) {
                for (Option o : g.options) {
                    if (o.id.equals(choice.optionId) && g.id.equals(choice.optionGroupId)) {
                        group = g;
                        option = o;
                    }
                }
            }
            if (option == null) {
                throw ApiError.invalid("selectedOptions", "name an option " + item.name + " does not have");
            }
            Price price = null;
            for (Price p : option.prices) {
                if (p.sizeId.equals(size.id)) {
                    price = p;
                }
            }
            // half 1 is the left half and 2 the right; any other value is the whole item.
            boolean half = choice.half == 1 || choice.half == 2;
            Double amount = price == null ? null : half ? price.halfPrice : price.wholePrice;
            // A quantity below 1 counts as 1.
            int quantity = Math.max(1, choice.quantity);
            // Rejects an option with no price for this size, a half where the group allows none,
            // and a repeat where the group allows none.
            if (amount == null || (half && !group.halfSizes) || (quantity > 1 && !group.repeatSelections)) {
                throw ApiError.invalid("selectedOptions", option.name + " can't be chosen that way for " + size.name);
            }
            // Example: a 10.00 size plus an option at 1.50 chosen twice gives a unit price of
            // 13.00.
            unit += amount * quantity;
            // Counts sum per group: a single choice and one chosen x2 in the same group count 3.
            counts.merge(group.id, quantity, Integer::sum);
            shown.addAll(option.optionGroups);
            texts.add(option.name + (choice.half == 1 ? " (left half)" : choice.half == 2 ? " (right half)" : "")
                    + (quantity > 1 ? " x" + quantity : ""));
            ItemOption line = new ItemOption();
            line.optionGroupName = group.name;
            line.name = option.name;
            line.quantity = quantity;
            line.half = choice.half;
            options.add(line);
        }
        // Run once all choices have added their groups, so the order of the choices does not
        // matter.
        for (SelectedOption choice : selected) {
            boolean visible = false;
            for (OptionGroup g : shown) {
                visible |= g.id.equals(choice.optionGroupId);
            }
            if (!visible) {
                throw ApiError.invalid("selectedOptions", "include a choice whose group is not shown");
            }
        }
        for (OptionGroup group : shown) {
            int count = counts.getOrDefault(group.id, 0);
            String type = group.restriction == null ? "" : group.restriction.type;
            // Must choose needs the exact count and Can choose at most that many; a missing or
            // other type sets no limit. E.g. "Sauce: must choose 2" when one was picked.
            if (("Must choose".equals(type) && count != group.restriction.amount)
                    || ("Can choose".equals(type) && count > group.restriction.amount)) {
                throw ApiError.invalid("base", group.name + ": " + type.toLowerCase(Locale.US) + " " + group.restriction.amount);
            }
        }
        out.menuItemId = item.id;
        out.name = item.name;
        out.sizeId = size.id;
        out.quantity = in.quantity;
        out.selectedOptions = selected;
        out.labelFor = in.labelFor;
        out.specialInstructions = in.specialInstructions;
        // Unit price times quantity, rounded by Store.round: 13.00 for three items gives 39.00.
        out.price = Store.round(unit * in.quantity);
        out.optionsText = texts;
        out.options = options;
        out.category = itemCategory.get(item.id);
    }

    /**
     * Depth-first: each group comes before the groups nested under its options, all appended to
     * into.
     */
    private static List<OptionGroup> allGroups(List<OptionGroup> groups, List<OptionGroup> into) {
        for (OptionGroup g : groups) {
            into.add(g);
            for (Option o : g.options) {
                allGroups(o.optionGroups, into);
            }
        }
        return into;
    }

    // ---- Places ----

    static double km(double lat1, double lon1, double lat2, double lon2) {
        // Great-circle distance by the haversine formula on a sphere of radius 6371 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean matches(String text, String[] words) {
        String haystack = text.toLowerCase(Locale.US);
        for (String word : words) {
            // Each word must be a substring of the lower-cased text; empty words are skipped, so
            // empty input matches everything.
            if (!word.isEmpty() && !haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Address suggestions for what was typed: the caller's saved addresses, then streets (a
     * leading house number in the street's range gives that house) and campus buildings, nearest
     * first when the phone's position is known.
     */
    List<Map<String, Object>> suggest(String input, int limit, Double lat, Double lon, List<Address> saved) {
        // A null input counts as empty and so matches every saved address and place.
        String text = input == null ? "" : input.trim().toLowerCase(Locale.US);
        Matcher m = HOUSE_NUMBER.matcher(text);
        // "12" alone gives no number since a space must follow; a digit run beyond int range
        // throws NumberFormatException.
        Integer number = m.matches() ? Integer.valueOf(m.group(1)) : null;
        String[] words = text.split("\\s+");
        // Streets are matched without the house number; saved addresses and buildings use every
        // word, number included.
        String[] streetWords = (number != null ? m.group(2) : text).split("\\s+");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Address a : saved) {
            if (matches(a.address1 + " " + a.address2 + " " + a.city, words)) {
                Map<String, Object> d = detail(String.valueOf(a.id), "saved_address", a.address1, a.city, a.state, a.zip);
                d.put("address2", a.address2);
                d.put("latitude", a.latitude);
                d.put("longitude", a.longitude);
                out.add(Model.map("address", a.address1, "location", a.city + ", " + a.state, "details", d));
            }
        }
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            // A place with a number range is a street; one without is a campus building.
            boolean street = p.numbers != null;
            // With range [100, 199], "150 main" finds the street and "250 main" does not.
            if (street ? matches(p.name + " " + p.city, streetWords)
                    && (number == null || (number >= p.numbers[0] && number <= p.numbers[1]))
                    : matches(p.name + " " + p.location, words)) {
                found.add(p);
            }
        }
        if (lat != null && lon != null) {
            // Only places are sorted, nearest first; saved addresses stay ahead of them.
            found.sort(Comparator.comparingDouble(p -> km(lat, lon, p.latitude, p.longitude)));
        }
        for (Place p : found) {
            if (p.numbers != null) {
                // The id "placeId:number" is what resolve splits on the colon.
                String address = number != null ? number + " " + p.name : p.name;
                out.add(Model.map("address", address, "location", p.city + ", " + p.state,
                        "details", detail(number != null ? p.id + ":" + number : p.id, "address", address, p.city, p.state, p.zip)));
            } else {
                Map<String, Object> d = detail(p.id, "campus_address", p.name, p.city, p.state, p.zip);
                d.put("latitude", p.latitude);
                d.put("longitude", p.longitude);
                out.add(Model.map("address", p.name, "location", p.location, "details", d));
            }
        }
        // The limit is applied after everything is gathered, so saved addresses count toward it.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    private static Map<String, Object> detail(String id, String type, String address1, String city, String state, String zip) {
        return Model.map("id", id, "type", type, "address1", address1, "city", city, "state", state, "zip", zip);
    }

    /** The full details of a suggested street address, its position found along the street. */
    Map<String, Object> resolve(String id, String address2) {
        // Only the first part picks the place; the second, when given, is the house number.
        String[] parts = id == null ? new String[0] : id.split(":");
        for (Place p : places) {
            if (parts.length > 0 && p.id.equals(parts[0])) {
                Map<String, Object> d;
                if (p.numbers == null) {
                    d = detail(p.id, "campus_address", p.name, p.city, p.state, p.zip);
                    d.put("latitude", p.latitude);
                    d.put("longitude", p.longitude);
                } else {
                    // Without a number the middle of the range is used (integer division) and
                    // address1 is the bare street name; a non-numeric second part throws.
                    int number = parts.length > 1 ? Integer.parseInt(parts[1]) : (p.numbers[0] + p.numbers[1]) / 2;
                    // Fraction along the street: range [100, 200] and number 150 give 0.5; a
                    // one-number range gives 0, the street's start.
                    double f = p.numbers[1] == p.numbers[0] ? 0 : (number - p.numbers[0]) / (double) (p.numbers[1] - p.numbers[0]);
                    d = detail(id, "address", (parts.length > 1 ? number + " " : "") + p.name, p.city, p.state, p.zip);
                    // Interpolates from the street's start toward its end point, rounded to six
                    // decimals.
                    d.put("latitude", Math.round((p.latitude + f * (p.end[0] - p.latitude)) * 1e6) / 1e6);
                    d.put("longitude", Math.round((p.longitude + f * (p.end[1] - p.longitude)) * 1e6) / 1e6);
                }
                d.put("address2", address2);
                return d;
            }
        }
        // Unknown or null id.
        return null;
    }

    /** A campus building by its id, for addresses that name one. */
    Place building(long id) {
        for (Place p : places) {
            // Streets are skipped; the id is compared as decimal text.
            if (p.numbers == null && p.id.equals(String.valueOf(id))) {
                return p;
            }
        }
        return null;
    }
}
