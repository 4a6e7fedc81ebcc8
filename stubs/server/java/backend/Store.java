/*
 * Replacement backend (stand-in for the app's unreachable server), see ReplacementServer.
 * The in-memory state the calls create (customers and their tokens, addresses, cards, favourites,
 * carts, orders, deliveries) and every answer computed from it. Callers hold the lock
 * (synchronized on this Store) while they call in and serialise the result.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.Model.Address;
import backend.Model.CampusCard;
import backend.Model.Cart;
import backend.Model.CartCoupon;
import backend.Model.CartItem;
import backend.Model.Coordinates;
import backend.Model.CouponDef;
import backend.Model.Credit;
import backend.Model.CreditCard;
import backend.Model.Customer;
import backend.Model.Delivery;
import backend.Model.DeliveryUpdate;
import backend.Model.DriverUpdate;
import backend.Model.LatLng;
import backend.Model.Order;
import backend.Model.Participant;
import backend.Model.Place;
import backend.Model.PromoCode;
import backend.Model.Restaurant;
import backend.Model.Transaction;
import backend.Model.TransactionItem;

final class Store {
    /** Where Pusher events go: channel, event name and the JSON text of the payload. */
    interface Publisher {
        void publish(String channel, String event, String data);
    }

    /** Who is calling: the signed-in customer (or null) and the device. */
    static final class Caller {
        final Customer customer;
        final String token;
        final String device;

        Caller(Customer customer, String token, String device) {
            this.customer = customer;
            this.token = token;
            this.device = device == null ? "" : device;
        }
    }

    /** The body of POST checkout, as the app's models/Checkout.java names it. */
    static final class CheckoutRequest {
        long cartId;
        String subtotal;
        Boolean saveCard;
        Boolean useCredit;
        Boolean useLoyaltyCash;
        String paymentMethodNonce;
        String firstName;
        String lastName;
        String expirationYear;
        Double tip;
        Long savedCardId;
        String paymentType;
        String phone;
        String expirationMonth;
        String cardNumber;
        String pinNumber;
        Long campusCardId;
        String specialInstructions;
    }

    private static final String[] STEPS = {"orderPlaced", "sent_to_restaurant", "claimed", "en_route_to_restaurant",
            "arrived", "left", "en_route_to_customer", "near_customer", "delivered"};

    final Catalog catalog;
    private final Gson gson;
    private final Publisher pusher;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private final Map<Long, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Customer> tokens = new HashMap<>();
    private final Map<Long, Address> addresses = new HashMap<>();
    private final Map<Long, Cart> carts = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Delivery> deliveries = new HashMap<>();
    private final Map<String, String> adIds = new HashMap<>();
    private final Set<String> knownDevices = new HashSet<>();
    final List<String> passwordResets = new ArrayList<>();

    Store(Catalog catalog, Gson gson, Publisher pusher) {
        this.catalog = catalog;
        this.gson = gson;
        this.pusher = pusher;
    }

    static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private long id() {
        return ++nextId;
    }

    private String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : digest) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body == null ? null : body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    Caller caller(String token, String device) {
        return new Caller(token == null ? null : tokens.get(token), token, device);
    }

    private static Customer signedIn(Caller c) {
        if (c.customer == null) {
            throw ApiError.signIn();
        }
        return c.customer;
    }

    // ---- Customers ----

    /** The customer as the app stores it, carrying the token of this session. */
    private Map<String, Object> customerResponse(Customer customer, String token, Credit credit) {
        customer.token = token;
        return Model.map("customer", customer, "credit", credit);
    }

    private String issueToken(Customer customer) {
        String token = randomToken(20);
        customer.tokens.add(token);
        tokens.put(token, customer);
        return token;
    }

    private void checkEmail(String email, Customer self) {
        if (blank(email)) {
            throw ApiError.invalid("email", "can't be blank");
        }
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw ApiError.invalid("email", "is invalid");
        }
        for (Customer other : customers.values()) {
            if (other != self && other.email.equalsIgnoreCase(email.trim())) {
                throw ApiError.invalid("email", "has already been taken");
            }
        }
    }

    private void setPassword(Customer customer, String password) {
        if (password.length() < 8) {
            throw ApiError.invalid("password", "is too short (minimum is 8 characters)");
        }
        customer.salt = randomToken(8);
        customer.passwordHash = hash(customer.salt, password);
        customer.hasPassword = true;
    }

    /**
     * Sign-up: the e-mail must be new, a password (none for a guest) at least 8 characters, and
     * a code, if given, a promo code or another customer's referral code, on a device no
     * customer has used yet.
     */
    Map<String, Object> signUp(Caller c, JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        String code = str(body, "signUpReferralCode");
        checkEmail(email, null);
        Customer customer = new Customer();
        if (!blank(password)) {
            setPassword(customer, password);
        }
        Credit credit = new Credit();
        Customer referrer = null;
        if (!blank(code)) {
            PromoCode promo = catalog.promoCode(code);
            for (Customer other : customers.values()) {
                if (code.trim().equalsIgnoreCase(other.referralCode)) {
                    referrer = other;
                }
            }
            if (promo == null && referrer == null) {
                throw ApiError.invalid("signUpReferralCode", "is invalid");
            }
            if (knownDevices.contains(c.device)) {
                throw ApiError.invalid("device", "has already been used by another customer");
            }
            credit.applied = true;
            credit.amount = promo != null ? promo.amount : catalog.market.referralAmount;
        }
        customer.id = id();
        customer.email = email.trim().toLowerCase(Locale.US);
        customer.createdAt = catalog.iso(catalog.now());
        String letters = customer.email.replaceAll("@.*", "").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        customer.referralCode = (letters.isEmpty() ? "FRIEND" : letters.substring(0, Math.min(6, letters.length()))) + customer.id;
        customer.referralAmount = catalog.market.referralAmount;
        customers.put(customer.id, customer);
        if (credit.applied) {
            customer.creditBalance += credit.amount;
            if (referrer != null) {
                referrer.creditBalance += catalog.market.referralAmount;
            }
        }
        knownDevices.add(c.device);
        claimDeviceCarts(customer, c.device);
        return customerResponse(customer, issueToken(customer), credit);
    }

    Map<String, Object> signIn(Caller c, JsonObject body) {
        String email = str(body, "email");
        String password = str(body, "password");
        for (Customer customer : customers.values()) {
            if (email != null && customer.email.equalsIgnoreCase(email.trim())) {
                if (customer.passwordHash != null && password != null
                        && customer.passwordHash.equals(hash(customer.salt, password))) {
                    knownDevices.add(c.device);
                    claimDeviceCarts(customer, c.device);
                    return customerResponse(customer, issueToken(customer), null);
                }
            }
        }
        throw ApiError.of(401, "Invalid email or password");
    }

    /** The device's anonymous carts become the customer's once they sign up or in on it. */
    private void claimDeviceCarts(Customer customer, String device) {
        for (Cart cart : carts.values()) {
            if (cart.customerId == 0 && device.equals(cart.deviceId)) {
                cart.customerId = customer.id;
            }
        }
    }

    Map<String, Object> customer(Caller c) {
        return customerResponse(signedIn(c), c.token, null);
    }

    Map<String, Object> updateCustomer(Caller c, JsonObject body) {
        Customer customer = signedIn(c);
        String email = str(body, "email");
        if (email != null && !email.trim().equalsIgnoreCase(customer.email)) {
            checkEmail(email, customer);
            customer.email = email.trim().toLowerCase(Locale.US);
        }
        String password = str(body, "password");
        if (!blank(password)) {
            setPassword(customer, password);
        }
        if (body.has("firstName")) {
            customer.firstName = str(body, "firstName");
        }
        if (body.has("lastName")) {
            customer.lastName = str(body, "lastName");
        }
        if (body.has("phone")) {
            customer.phone = str(body, "phone");
        }
        if (body.has("shouldPushNotifications")) {
            customer.shouldPushNotifications = body.get("shouldPushNotifications").getAsBoolean();
        }
        return customerResponse(customer, c.token, null);
    }

    /** Records the request when the e-mail is known; the answer never tells whether it was. */
    Map<String, Object> resetPassword(JsonObject body) {
        String email = str(body, "email");
        for (Customer customer : customers.values()) {
            if (email != null && customer.email.equalsIgnoreCase(email.trim())) {
                passwordResets.add(customer.email);
            }
        }
        return Model.map();
    }

    Map<String, Object> braintreeToken(Caller c) {
        return Model.map("braintreeToken", "sandbox_" + randomToken(4) + "_customer" + signedIn(c).id);
    }

    /**
     * A card from a tokenised nonce. The nonce carries no card number, so the brand and last
     * digits are read from it where it names them ("...-visa-...-4242"); a nonce that says
     * "declined", names no network the processor knows, or is one of the market's declined test
     * cards is refused as the processor would.
     */
    private CreditCard card(String nonce, String month, String year) {
        if (blank(nonce)) {
            throw ApiError.invalid("base", "Credit card number is invalid");
        }
        if (nonce.toLowerCase(Locale.US).contains("declined")) {
            throw ApiError.invalid("base", "Your card was declined");
        }
        String brand = "Card";
        for (String b : new String[] {"Visa", "Mastercard", "Amex", "Discover"}) {
            if (nonce.toLowerCase(Locale.US).contains(b.toLowerCase(Locale.US))) {
                brand = b;
            }
        }
        if (brand.equals("Card")) {
            throw ApiError.invalid("base", "Credit card number is invalid");
        }
        String digits = nonce.replaceAll("\\D", "");
        CreditCard card = new CreditCard();
        card.id = id();
        card.brand = brand;
        card.description = brand + ": XXXX" + (digits.length() >= 4 ? digits.substring(digits.length() - 4) : "0000");
        card.expires = (month == null ? "" : month) + "/" + (year == null ? "" : year);
        if (catalog.declinedCards.contains(card.description)) {
            throw ApiError.invalid("base", "Your card was declined");
        }
        return card;
    }

    Map<String, Object> addCreditCard(Caller c, JsonObject body) {
        Customer customer = signedIn(c);
        CreditCard card = card(str(body, "paymentMethodNonce"), str(body, "expirationMonth"), str(body, "expirationYear"));
        customer.creditCards.add(0, card);
        return Model.map("credit_card", card);
    }

    Map<String, Object> deleteCreditCard(Caller c, long id) {
        if (!signedIn(c).creditCards.removeIf(card -> card.id == id)) {
            throw ApiError.notFound("Credit card");
        }
        return Model.map();
    }

    Map<String, Object> adTracking(Caller c, JsonObject body) {
        adIds.put(c.customer != null ? "customer:" + c.customer.id : "device:" + c.device, str(body, "adId"));
        return Model.map();
    }

    // ---- Addresses ----

    private static boolean owns(Address a, Caller c) {
        return (c.customer != null && a.customerId == c.customer.id) || (a.customerId == 0 && c.device.equals(a.deviceId));
    }

    private Address newAddress(Caller c, JsonObject body) {
        Address a = gson.fromJson(body, Address.class);
        a.id = id();
        a.marketId = catalog.market.id;
        a.customerId = c.customer == null ? 0 : c.customer.id;
        a.deviceId = c.device;
        Place building = a.buildingId == null ? null : catalog.building(a.buildingId);
        if (building != null && a.latitude == 0 && a.longitude == 0) {
            a.latitude = building.latitude;
            a.longitude = building.longitude;
        }
        addresses.put(a.id, a);
        return a;
    }

    /**
     * Sets where the caller is: a known address of theirs, or a new one. Their open carts move
     * to it, so fees and the delivery-area check follow.
     */
    Map<String, Object> setLocation(Caller c, JsonObject body) {
        Address a = addresses.get(body.has("id") ? body.get("id").getAsLong() : 0L);
        if (a == null || !owns(a, c)) {
            a = newAddress(c, body);
        }
        for (Cart cart : carts.values()) {
            if (ownedBy(cart, c)) {
                cart.addressId = a.id;
            }
        }
        return Model.map("address", a);
    }

    Map<String, Object> addSavedAddress(Caller c, JsonObject body) {
        Customer customer = signedIn(c);
        Address a = addresses.get(body.has("id") ? body.get("id").getAsLong() : 0L);
        if (a == null || !owns(a, c)) {
            a = newAddress(c, body);
        }
        a.customerId = customer.id;
        if (!customer.addresses.contains(a)) {
            customer.addresses.add(0, a);
        }
        return Model.map("address", a);
    }

    Map<String, Object> deleteSavedAddress(Caller c, long id) {
        if (!signedIn(c).addresses.removeIf(a -> a.id == id)) {
            throw ApiError.notFound("Address");
        }
        return Model.map();
    }

    Map<String, Object> suggestions(Caller c, String input, int limit, Double lat, Double lon) {
        List<Address> saved = c.customer == null ? new ArrayList<>() : c.customer.addresses;
        return Model.map("suggestions", catalog.suggest(input, limit <= 0 ? 15 : limit, lat, lon, saved));
    }

    Map<String, Object> addressDetails(JsonObject body) {
        Map<String, Object> details = catalog.resolve(str(body, "id"), str(body, "address2"));
        if (details == null) {
            throw ApiError.notFound("Address");
        }
        return details;
    }

    // ---- Restaurants ----

    /**
     * Restaurants offering the order type near the point (within their delivery area), with the
     * market's banner and slug, or those of the first area holding the point.
     */
    Map<String, Object> discovery(Caller c, String orderType, double lat, double lon) {
        ZonedDateTime now = catalog.now();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Restaurant r : catalog.restaurants) {
            String type = orderType != null ? orderType : r.delivery ? "delivery" : "takeout";
            double reach = "delivery".equals(type) ? r.deliveryRadiusKm : catalog.market.takeoutRadiusKm;
            if (!Catalog.offers(r, type) || Catalog.km(lat, lon, r.latitude, r.longitude) > reach) {
                continue;
            }
            list.add(Model.map("id", r.id, "name", r.name, "slug", r.slug, "logo", r.logo, "active", r.active,
                    "isOpen", catalog.isOpen(r, type, now),
                    "favorite", c.customer != null && c.customer.favorites.contains(r.id),
                    "restaurantCategories", r.restaurantCategories, "hours", catalog.hours(r, type, now),
                    "estimatedDeliveryTimeMinutes", r.estimatedDeliveryTimeMinutes,
                    "deliveryFee", r.deliveryFee, "deliveryMinimum", r.deliveryMinimum,
                    "featuredText", r.featuredText, "ranking", r.ranking, "recommendationScore", r.recommendationScore));
        }
        Map<String, Object> answer = Model.map("restaurants", list, "promoted_content", catalog.promotedContent,
                "market_slug", catalog.market.slug);
        for (JsonElement element : catalog.areas) {
            JsonObject area = element.getAsJsonObject();
            if (Catalog.km(lat, lon, area.get("latitude").getAsDouble(), area.get("longitude").getAsDouble())
                    <= area.get("radiusKm").getAsDouble()) {
                area.getAsJsonObject("discovery").entrySet().forEach(field -> answer.put(field.getKey(), field.getValue()));
                break;
            }
        }
        return answer;
    }

    Map<String, Object> favorite(Caller c, long restaurantId, boolean on) {
        Customer customer = signedIn(c);
        if (catalog.restaurant(restaurantId) == null) {
            throw ApiError.notFound("Restaurant");
        }
        if (on) {
            customer.favorites.add(restaurantId);
        } else {
            customer.favorites.remove(restaurantId);
        }
        return Model.map();
    }

    JsonObject restaurant(String idOrSlug) {
        Restaurant r = catalog.restaurant(idOrSlug);
        if (r == null) {
            throw ApiError.notFound("Restaurant");
        }
        return catalog.restaurantJson(r.id);
    }

    JsonObject item(int id, long restaurantId) {
        JsonObject item = catalog.itemJson(id, restaurantId);
        if (item == null) {
            throw ApiError.notFound("Item");
        }
        return item;
    }

    // ---- Carts ----

    /** The caller's own cart; an anonymous cart of this device becomes the signed-in customer's. */
    private boolean ownedBy(Cart cart, Caller c) {
        if (c.customer != null && cart.customerId == c.customer.id) {
            return true;
        }
        if (cart.customerId == 0 && c.device.equals(cart.deviceId)) {
            if (c.customer != null) {
                cart.customerId = c.customer.id;
            }
            return true;
        }
        return false;
    }

    /** A cart the caller may see (their own, or any group order); owner asks for the organizer. */
    private Cart cart(Caller c, long id, boolean owner) {
        Cart cart = carts.get(id);
        if (cart == null || (!ownedBy(cart, c) && !cart.groupOrder)) {
            throw ApiError.notFound("Cart");
        }
        if (owner && !ownedBy(cart, c)) {
            throw ApiError.of(403, "Only the group order's organizer can do that");
        }
        return cart;
    }

    private Participant participant(Cart cart, Caller c) {
        for (Participant p : cart.participants) {
            if ((c.customer != null && p.customerId == c.customer.id) || c.device.equals(p.deviceId)) {
                return p;
            }
        }
        return null;
    }

    /** Recomputes the money, the credit and the issues of a cart from its items and the clock. */
    private Cart priced(Cart cart) {
        Restaurant r = catalog.restaurant(cart.restaurantId);
        boolean delivery = "delivery".equals(cart.orderType);
        boolean any = !cart.items.isEmpty();
        double subtotal = 0;
        for (CartItem item : cart.items) {
            subtotal += item.price;
        }
        cart.subtotal = round(subtotal);
        cart.discount = 0;
        cart.couponIssue = null;
        for (CartCoupon coupon : cart.coupons) {
            CouponDef def = catalog.coupon(coupon.code);
            String problem = couponProblem(def, coupon.code, cart, r);
            coupon.discountApplied = problem != null ? 0 : "percent".equals(def.kind)
                    ? round(cart.subtotal * def.amount / 100) : Math.min(def.amount, cart.subtotal);
            cart.couponIssue = problem != null ? problem : cart.couponIssue;
            cart.discount += coupon.discountApplied;
        }
        cart.deliveryFee = delivery && any ? r.deliveryFee : 0;
        cart.processingFee = any ? r.processingFee : 0;
        cart.salesTax = round(r.salesTaxRate * (cart.subtotal - cart.discount));
        cart.total = round(cart.subtotal - cart.discount + cart.deliveryFee + cart.processingFee + cart.salesTax);
        Customer owner = customers.get(cart.customerId);
        cart.applicableCredit = owner == null ? 0 : round(Math.min(owner.creditBalance, cart.total));
        cart.issue = !any ? "Your cart is empty"
                : delivery && cart.subtotal < r.deliveryMinimum
                ? String.format(Locale.US, "Add $%.2f more to meet the delivery minimum of $%.2f", r.deliveryMinimum - cart.subtotal, r.deliveryMinimum)
                : null;
        Address a = addresses.get(cart.addressId);
        cart.addressIssue = !delivery ? null : a == null ? "Please choose a delivery address"
                : Catalog.km(a.latitude, a.longitude, r.latitude, r.longitude) > r.deliveryRadiusKm
                ? r.name + " doesn't deliver to " + a.address1 : null;
        String closed = !r.active ? r.name + " is currently unavailable"
                : !catalog.isOpen(r, cart.orderType, catalog.now()) ? r.name + " is closed for " + cart.orderType : null;
        cart.deliveryAvailabilityIssue = delivery ? closed : null;
        cart.takeoutAvailabilityIssue = delivery ? null : closed;
        // Loyalty cash comes off the subtotal and total the cart shows; the app adds it back unless used.
        cart.totalLoyaltyCashForRestaurant = loyaltyCash(owner, r);
        cart.applicableLoyaltyCashForRestaurant = round(Math.min(cart.totalLoyaltyCashForRestaurant, cart.subtotal));
        cart.subtotal = round(cart.subtotal - cart.applicableLoyaltyCashForRestaurant);
        cart.total = round(cart.total - cart.applicableLoyaltyCashForRestaurant);
        return cart;
    }

    /** What a customer's past orders at a restaurant earned there at its loyalty rate, less what they spent. */
    private double loyaltyCash(Customer customer, Restaurant r) {
        double cash = 0;
        for (Order o : orders.values()) {
            if (customer != null && r.acceptsLoyaltyCash && o.customerId == customer.id && o.restaurantId == r.id) {
                cash += r.loyaltyCashRate * o.subtotal - o.loyaltyCashUsed;
            }
        }
        return round(cash);
    }

    private String couponProblem(CouponDef def, String code, Cart cart, Restaurant r) {
        if (def == null) {
            return "Coupon " + code + " is not valid";
        }
        if (def.restaurantId != 0 && def.restaurantId != cart.restaurantId) {
            return "Coupon " + def.code + " can't be used at " + r.name;
        }
        if (cart.subtotal < def.minSubtotal) {
            return String.format(Locale.US, "Coupon %s needs a subtotal of at least $%.2f", def.code, def.minSubtotal);
        }
        return null;
    }

    private Map<String, Object> cartResponse(Cart cart) {
        return Model.map("cart", priced(cart));
    }

    /** Tells a group order's members that it changed. */
    private void changed(Cart cart, String event) {
        if (cart.groupOrder) {
            pusher.publish("cart-" + cart.id, event, gson.toJson(Model.map("cartId", cart.id)));
        }
    }

    Map<String, Object> cartByRestaurant(Caller c, String idOrSlug) {
        Restaurant r = catalog.restaurant(idOrSlug);
        if (r == null) {
            throw ApiError.notFound("Restaurant");
        }
        Cart found = null;
        for (Cart cart : carts.values()) {
            if (cart.restaurantId == r.id && ownedBy(cart, c)) {
                found = cart;
            }
        }
        return Model.map("cart", found == null ? null : priced(found),
                "favorite", c.customer != null && c.customer.favorites.contains(r.id));
    }

    Map<String, Object> loadCart(Caller c, long id) {
        return cartResponse(cart(c, id, false));
    }

    Map<String, Object> cartByToken(String token) {
        for (Cart cart : carts.values()) {
            if (cart.groupOrder && cart.token != null && cart.token.equals(token)) {
                return cartResponse(cart);
            }
        }
        throw ApiError.notFound("Group order");
    }

    private void setOrderType(Cart cart, String orderType) {
        if (!"delivery".equals(orderType) && !"takeout".equals(orderType)) {
            throw ApiError.invalid("orderType", "must be delivery or takeout");
        }
        cart.orderType = orderType;
    }

    private void setAddress(Cart cart, Caller c, long addressId) {
        Address a = addresses.get(addressId);
        if (a == null || !owns(a, c)) {
            throw ApiError.invalid("addressId", "is not one of your addresses");
        }
        cart.addressId = a.id;
    }

    private void makeGroupOrder(Cart cart, Caller c) {
        Restaurant r = catalog.restaurant(cart.restaurantId);
        if (!r.groupOrdersAccepted) {
            throw ApiError.invalid("base", r.name + " doesn't take group orders");
        }
        cart.customerId = signedIn(c).id;
        cart.groupOrder = true;
        if (cart.token == null) {
            cart.token = Long.toString(Math.abs(random.nextLong()) % 2821109907456L, 36);
        }
    }

    /**
     * Body {restaurantId, orderType, groupOrder, addressId?}. The address is the one given if it
     * is the caller's, else the caller's latest location.
     */
    Map<String, Object> createCart(Caller c, JsonObject body) {
        Restaurant r = body.has("restaurantId") ? catalog.restaurant(body.get("restaurantId").getAsLong()) : null;
        if (r == null) {
            throw ApiError.notFound("Restaurant");
        }
        Cart cart = new Cart();
        cart.restaurantId = r.id;
        setOrderType(cart, str(body, "orderType"));
        cart.customerId = c.customer == null ? 0 : c.customer.id;
        cart.deviceId = c.device;
        if (body.has("groupOrder") && body.get("groupOrder").getAsBoolean()) {
            makeGroupOrder(cart, c);
        }
        Address given = body.has("addressId") ? addresses.get(body.get("addressId").getAsLong()) : null;
        for (Address a : addresses.values()) {
            if (owns(a, c) && (given != null && owns(given, c) ? a == given : a.id > cart.addressId)) {
                cart.addressId = a.id;
            }
        }
        cart.id = id();
        carts.put(cart.id, cart);
        return cartResponse(cart);
    }

    /** Either the whole cart (its groupOrder flag is honoured) or just {orderType, addressId?}. */
    Map<String, Object> updateCart(Caller c, long id, JsonObject body) {
        Cart cart = cart(c, id, true);
        if (body.has("orderType")) {
            setOrderType(cart, str(body, "orderType"));
        }
        long addressId = body.has("addressId") ? body.get("addressId").getAsLong() : 0;
        if (addressId != 0 && addressId != cart.addressId) {
            setAddress(cart, c, addressId);
        }
        if (body.has("groupOrder") && body.get("groupOrder").getAsBoolean() && !cart.groupOrder) {
            makeGroupOrder(cart, c);
        }
        changed(cart, "change");
        return cartResponse(cart);
    }

    Map<String, Object> deleteCart(Caller c, long id) {
        Cart cart = cart(c, id, true);
        carts.remove(id);
        changed(cart, "destroy");
        return Model.map();
    }

    private Object[] findItem(Caller c, long itemId) {
        for (Cart cart : carts.values()) {
            for (CartItem item : cart.items) {
                if (item.id == itemId) {
                    Participant p = cart.groupOrder ? participant(cart, c) : null;
                    if (ownedBy(cart, c) || (p != null && item.cartParticipantId == p.id)) {
                        return new Object[] {cart, item};
                    }
                    throw ApiError.of(403, "Only whoever added that item can change it");
                }
            }
        }
        throw ApiError.notFound("Cart item");
    }

    Map<String, Object> addItem(Caller c, long cartId, JsonObject body) {
        Cart cart = cart(c, cartId, false);
        CartItem item = new CartItem();
        catalog.price(catalog.restaurant(cart.restaurantId), cart.orderType, gson.fromJson(body, CartItem.class), item);
        item.id = (int) id();
        item.customerId = c.customer == null ? 0 : c.customer.id;
        if (cart.groupOrder) {
            Participant p = participant(cart, c);
            if (p == null) {
                p = new Participant();
                p.id = id();
                p.cartId = cart.id;
                p.customerId = item.customerId;
                p.deviceId = c.device;
                cart.participants.add(p);
            }
            item.cartParticipantId = p.id;
            item.cartParticipant = p;
        }
        cart.items.add(item);
        changed(cart, "change");
        return cartResponse(cart);
    }

    Map<String, Object> updateItem(Caller c, long itemId, JsonObject body) {
        Object[] found = findItem(c, itemId);
        Cart cart = (Cart) found[0];
        CartItem item = (CartItem) found[1];
        CartItem in = gson.fromJson(body, CartItem.class);
        if (in.menuItemId == 0) {
            in.menuItemId = item.menuItemId;
        }
        catalog.price(catalog.restaurant(cart.restaurantId), cart.orderType, in, item);
        changed(cart, "change");
        return cartResponse(cart);
    }

    Map<String, Object> removeItem(Caller c, long itemId) {
        Object[] found = findItem(c, itemId);
        Cart cart = (Cart) found[0];
        cart.items.remove(found[1]);
        changed(cart, "change");
        return cartResponse(cart);
    }

    /** One coupon a cart; it must exist and apply to this cart now. */
    Map<String, Object> addCoupon(Caller c, long cartId, JsonObject body) {
        Cart cart = priced(cart(c, cartId, true));
        String code = str(body, "code");
        CouponDef def = catalog.coupon(code);
        if (def == null) {
            throw ApiError.of(422, "Sorry, " + (blank(code) ? "that" : code.trim()) + " isn't a valid coupon code");
        }
        if (!cart.coupons.isEmpty()) {
            throw ApiError.of(422, "Only one coupon can be used per order");
        }
        String problem = couponProblem(def, code, cart, catalog.restaurant(cart.restaurantId));
        if (problem != null) {
            throw ApiError.of(422, problem);
        }
        CartCoupon coupon = new CartCoupon();
        coupon.id = id();
        coupon.code = def.code;
        cart.coupons.add(coupon);
        changed(cart, "change");
        return cartResponse(cart);
    }

    Map<String, Object> removeCoupon(Caller c, long couponId) {
        for (Cart cart : carts.values()) {
            for (CartCoupon coupon : cart.coupons) {
                if (coupon.id == couponId) {
                    cart(c, cart.id, true);
                    cart.coupons.remove(coupon);
                    changed(cart, "change");
                    return cartResponse(cart);
                }
            }
        }
        throw ApiError.notFound("Coupon");
    }

    private Object[] findParticipant(Caller c, long id) {
        for (Cart cart : carts.values()) {
            for (Participant p : cart.participants) {
                if (p.id == id) {
                    if (p != participant(cart, c)) {
                        throw ApiError.of(403, "That is not you");
                    }
                    return new Object[] {cart, p};
                }
            }
        }
        throw ApiError.notFound("Participant");
    }

    /** A member says they are done choosing. */
    Map<String, Object> updateParticipant(Caller c, long id, JsonObject body) {
        Object[] found = findParticipant(c, id);
        Participant p = (Participant) found[1];
        String done = str(body, "doneOrderingAt");
        p.doneOrderingAt = done != null ? done : catalog.iso(catalog.now());
        changed((Cart) found[0], "change");
        return Model.map("cartParticipant", p);
    }

    /** A member leaves, and their items with them. */
    Map<String, Object> deleteParticipant(Caller c, long id) {
        Object[] found = findParticipant(c, id);
        Cart cart = (Cart) found[0];
        cart.participants.remove(found[1]);
        cart.items.removeIf(item -> item.cartParticipantId == id);
        changed(cart, "change");
        return Model.map();
    }

    // ---- Checkout and orders ----

    private String payment(CheckoutRequest in, Restaurant r, Customer customer) {
        String type = in.paymentType == null ? "" : in.paymentType;
        switch (type) {
            case "cash":
                if (!r.acceptsCash) {
                    throw ApiError.invalid("base", r.name + " doesn't take cash");
                }
                return null;
            case "campus_card":
                for (CampusCard card : r.campusPaymentCards) {
                    if (in.campusCardId != null && card.id == in.campusCardId) {
                        if (in.cardNumber == null || !in.cardNumber.trim().matches("\\d+")
                                || in.cardNumber.trim().length() != card.numberDigits) {
                            throw ApiError.invalid("base", card.name + " number must be " + card.numberDigits + " digits");
                        }
                        if (card.pinDigits > 0 && (in.pinNumber == null || in.pinNumber.trim().length() != card.pinDigits)) {
                            throw ApiError.invalid("base", card.name + " PIN must be " + card.pinDigits + " digits");
                        }
                        return null;
                    }
                }
                throw ApiError.invalid("base", r.name + " doesn't take that campus card");
            case "credit":
                if (in.savedCardId != null && in.savedCardId != 0) {
                    for (CreditCard card : customer.creditCards) {
                        if (card.id == in.savedCardId) {
                            return null;
                        }
                    }
                    throw ApiError.invalid("base", "That saved card was not found");
                }
                if (in.paymentMethodNonce != null) {
                    CreditCard card = card(in.paymentMethodNonce, in.expirationMonth, in.expirationYear);
                    return Boolean.TRUE.equals(in.saveCard) ? gson.toJson(card) : null;
                }
                if (!r.acceptsCreditCards || r.acceptsTips || r.transmitCreditCardToRestaurant) {
                    throw ApiError.invalid("base", "Please choose how to pay");
                }
                return null;
            default:
                throw ApiError.invalid("base", "Please choose how to pay");
        }
    }

    /**
     * Places the order: the cart must be the caller's and free of issues, the details and the
     * payment valid. The order takes the cart's money plus the tip, uses account credit when
     * asked, and the cart is gone afterwards; a delivery order starts its delivery.
     */
    Map<String, Object> checkout(Caller c, JsonObject body) {
        Customer customer = signedIn(c);
        CheckoutRequest in = gson.fromJson(body, CheckoutRequest.class);
        Cart cart = priced(cart(c, in.cartId, true));
        Restaurant r = catalog.restaurant(cart.restaurantId);
        List<String> issues = new ArrayList<>();
        for (String issue : new String[] {cart.issue, cart.addressIssue, cart.deliveryAvailabilityIssue,
                cart.takeoutAvailabilityIssue, cart.couponIssue}) {
            if (issue != null) {
                issues.add(issue);
            }
        }
        if (!issues.isEmpty()) {
            throw ApiError.invalid("base", String.join(". ", issues));
        }
        if (blank(in.firstName) || blank(in.lastName)) {
            throw ApiError.invalid(blank(in.firstName) ? "firstName" : "lastName", "can't be blank");
        }
        String digits = in.phone == null ? "" : in.phone.replaceAll("\\D", "");
        if (digits.length() != 10 && !(digits.length() == 11 && digits.startsWith("1"))) {
            throw ApiError.invalid("phone", "number is invalid");
        }
        if (in.subtotal != null && !in.subtotal.matches("-?\\d+(\\.\\d+)?([eE]-?\\d+)?")
                || in.subtotal != null && Math.abs(Double.parseDouble(in.subtotal) - cart.subtotal - cart.applicableLoyaltyCashForRestaurant) > 0.005) {
            throw ApiError.invalid("base", "Your cart changed; please review it and try again");
        }
        boolean useCredit = Boolean.TRUE.equals(in.useCredit);
        if (useCredit && !r.acceptsSavedCards) {
            throw ApiError.invalid("base", "You cannot use account credit with this restaurant");
        }
        for (CartCoupon coupon : cart.coupons) {
            if (catalog.coupon(coupon.code).creditOnly && !"credit".equals(in.paymentType)) {
                throw ApiError.invalid("base", "Coupon " + coupon.code + " can only be used with credit cards");
            }
        }
        double tip = in.tip == null || !r.acceptsTips ? 0 : round(in.tip);
        if (tip < 0) {
            throw ApiError.invalid("tip", "can't be negative");
        }
        String savedCard = payment(in, r, customer);

        ZonedDateTime now = catalog.now();
        Order order = new Order();
        order.id = id();
        order.customerId = customer.id;
        order.deviceId = c.device;
        order.items = cart.items;
        order.subtotal = round(cart.subtotal + cart.applicableLoyaltyCashForRestaurant);
        order.loyaltyCashUsed = Boolean.TRUE.equals(in.useLoyaltyCash) ? cart.applicableLoyaltyCashForRestaurant : 0;
        order.salesTax = cart.salesTax;
        order.deliveryFee = cart.deliveryFee;
        order.processingFee = cart.processingFee;
        order.tip = tip;
        order.total = round(cart.total + cart.applicableLoyaltyCashForRestaurant - order.loyaltyCashUsed + tip);
        order.creditUsed = useCredit ? round(Math.min(customer.creditBalance, order.total)) : 0;
        order.amountCharged = round(order.total - order.creditUsed);
        order.createdAt = catalog.iso(now);
        order.fulfilledAt = order.createdAt;
        order.shouldDispatchAt = catalog.iso(now.plusMinutes(r.prepMinutes));
        order.shouldDispatchMillis = now.plusMinutes(r.prepMinutes).toInstant().toEpochMilli();
        order.hasDelivery = "delivery".equals(cart.orderType);
        order.orderType = cart.orderType;
        order.restaurantId = r.id;
        order.restaurantName = r.name;
        order.restaurantLogo = r.logo;
        orders.put(order.id, order);

        customer.creditBalance = round(customer.creditBalance - order.creditUsed);
        customer.orderCount++;
        customer.lastOrderCreatedAt = order.createdAt;
        customer.firstName = blank(customer.firstName) ? in.firstName.trim() : customer.firstName;
        customer.lastName = blank(customer.lastName) ? in.lastName.trim() : customer.lastName;
        customer.phone = blank(customer.phone) ? in.phone.trim() : customer.phone;
        if (savedCard != null) {
            customer.creditCards.add(0, gson.fromJson(savedCard, CreditCard.class));
        }
        if (order.hasDelivery) {
            Address a = addresses.get(cart.addressId);
            Delivery d = new Delivery();
            d.orderId = order.id;
            d.destinationCoordinates = new Coordinates(a.latitude, a.longitude);
            d.restaurantCoordinates = new Coordinates(r.latitude, r.longitude);
            deliveries.put(order.id, d);
            d.deliveryStatusUpdates.add(update(d, order, now));
        }
        carts.remove(cart.id);
        changed(cart, "checkout");

        Transaction t = new Transaction();
        t.id = String.valueOf(order.id);
        t.affiliation = r.name;
        t.revenue = order.total;
        t.tax = order.salesTax;
        t.shipping = order.deliveryFee;
        for (CartItem item : order.items) {
            TransactionItem line = new TransactionItem();
            line.name = item.name;
            line.sku = String.valueOf(item.menuItemId);
            line.category = item.category;
            line.price = round(item.price / item.quantity);
            line.quantity = item.quantity;
            t.items.add(line);
        }
        return Model.map("order", order, "transaction", t);
    }

    private Order order(Caller c, long id) {
        Order order = orders.get(id);
        if (order == null || order.customerId != signedIn(c).id) {
            throw ApiError.notFound("Order");
        }
        return order;
    }

    /** The caller's orders; signed out, those placed from the caller's device. */
    Map<String, Object> orders(Caller c) {
        List<Order> mine = new ArrayList<>();
        for (Order order : orders.values()) {
            if (c.customer == null ? order.deviceId.equals(c.device) : order.customerId == c.customer.id) {
                mine.add(0, order);
            }
        }
        return Model.map("orders", mine);
    }

    Map<String, Object> loadOrder(Caller c, long id) {
        return Model.map("order", order(c, id));
    }

    Delivery delivery(Caller c, long orderId) {
        Delivery d = deliveries.get(order(c, orderId).id);
        if (d == null) {
            throw ApiError.notFound("Delivery");
        }
        return d;
    }

    private DeliveryUpdate update(Delivery d, Order order, ZonedDateTime now) {
        DeliveryUpdate u = new DeliveryUpdate();
        u.id = id();
        u.orderId = order.id;
        u.createdAt = catalog.clock(now);
        u.statusName = STEPS[d.step];
        u.restaurantName = order.restaurantName;
        u.foodIsReady = now.toInstant().toEpochMilli() >= order.shouldDispatchMillis;
        if (d.driver != null) {
            u.driverId = d.driver.id;
            u.driverFirstName = d.driver.firstName;
            u.driverPossessivePronoun = d.driver.pronoun;
            u.driverPhotoUrl = d.driver.photoUrl;
        }
        return u;
    }

    /**
     * The restaurant and driver side: moves the order's delivery to its next status, assigns a
     * driver when it is claimed, moves the driver along the way, and tells the tracker through
     * delivery-{orderId} and tracker-driver-{driverId}-delivery-{orderId}.
     */
    DeliveryUpdate advance(long orderId) {
        Delivery d = deliveries.get(orderId);
        Order order = orders.get(orderId);
        if (d == null) {
            throw ApiError.notFound("Delivery");
        }
        if (d.step == STEPS.length - 1) {
            throw ApiError.of(409, "The order was already delivered");
        }
        d.step++;
        ZonedDateTime now = catalog.now();
        String status = STEPS[d.step];
        double[] from = {d.restaurantCoordinates.lat, d.restaurantCoordinates.lng};
        double[] to = {d.destinationCoordinates.lat, d.destinationCoordinates.lng};
        if ("claimed".equals(status)) {
            d.driver = catalog.drivers.get((int) (orderId % catalog.drivers.size()));
            d.driverAt = new double[] {from[0] + 0.012, from[1] - 0.015};
        }
        if ("delivered".equals(status)) {
            order.deliveredAt = catalog.iso(now);
        }
        DeliveryUpdate u = update(d, order, now);
        d.deliveryStatusUpdates.add(u);
        pusher.publish("delivery-" + orderId, "update", gson.toJson(u));
        if (d.driver != null) {
            double share = "en_route_to_restaurant".equals(status) ? -0.5 : "en_route_to_customer".equals(status) ? 0.5
                    : "near_customer".equals(status) ? 0.9 : "delivered".equals(status) ? 1 : 0;
            double[] target = "claimed".equals(status) ? d.driverAt : share < 0
                    ? new double[] {(d.driverAt[0] + from[0]) / 2, (d.driverAt[1] + from[1]) / 2}
                    : new double[] {from[0] + share * (to[0] - from[0]), from[1] + share * (to[1] - from[1])};
            DriverUpdate move = new DriverUpdate();
            for (int i = 1; i <= 3; i++) {
                move.recentCoordinates.add(new LatLng(Math.round((d.driverAt[0] + i * (target[0] - d.driverAt[0]) / 3) * 1e6) / 1e6,
                        Math.round((d.driverAt[1] + i * (target[1] - d.driverAt[1]) / 3) * 1e6) / 1e6));
            }
            move.latitude = move.recentCoordinates.get(2).latitude;
            move.longitude = move.recentCoordinates.get(2).longitude;
            d.driverAt = target;
            pusher.publish("tracker-driver-" + d.driver.id + "-delivery-" + orderId, "update", gson.toJson(move));
        }
        return u;
    }
}
