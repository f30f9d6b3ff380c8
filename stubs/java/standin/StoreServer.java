/*
 * Stand-in for the stores' servers behind the billing stand-ins (Google Play, Amazon Appstore,
 * Samsung Apps, GetJar): the catalog of the game's products (stubs/data/store_catalog.json, read
 * from the project folder, the working folder of the build), the device user's accounts and the
 * purchases they own. A payment stays unpaid unless a test's own approve(sku) call paid for the
 * next purchase of that product.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Parses the catalog once, on first use, and keeps shared static state: the approved skus, the
 * paid orders in payment order, and one counter that numbers order ids across all stores, so the
 * first order of a run at "samsung" is "samsung.0001". pay uses up one approval, consume removes
 * an owned order by its token, and reset clears everything except the loaded catalog.
 */
public final class StoreServer {
    private static JSONObject catalog;
    private static final Set<String> approved = new HashSet<String>();
    private static final List<JSONObject> orders = new ArrayList<JSONObject>();
    private static int orderCount;

    private StoreServer() {
    }

    private static synchronized JSONObject catalog() {
        if (catalog == null) {
            File file = new File("stubs/data/store_catalog.json");
            try {
                catalog = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("store catalog " + file.getAbsolutePath(), e);
            }
        }
        return catalog;
    }

    /** The catalog's products, each {"sku", "title", "price" (as Google Play shows it), "amount", "currency", "samsungId"}. */
    public static List<JSONObject> products() {
        JSONArray list = catalog().optJSONArray("products");
        List<JSONObject> products = new ArrayList<JSONObject>();
        for (int i = 0; i < list.length(); i++) {
            products.add(list.optJSONObject(i));
        }
        return products;
    }

    /** The catalog's product of that sku, or null. */
    public static JSONObject product(String sku) {
        for (JSONObject product : products()) {
            if (product.optString("sku").equals(sku)) {
                return product;
            }
        }
        return null;
    }

    /** The device user's account id at that store, or null when the user has none. */
    public static String user(String store) {
        JSONObject users = catalog().optJSONObject("users");
        return users == null || !users.has(store) ? null : users.optString(store);
    }

    /** A test's own call: the user pays for the next purchase of this product. */
    public static synchronized void approve(String sku) {
        approved.add(sku);
    }

    /**
     * Takes the payment for a purchase of sku at the store: null (unpaid) unless a test approved
     * it; else the new order {"store", "sku", "orderId", "token", "time"}, now owned by the user.
     */
    public static synchronized JSONObject pay(String store, String sku) {
        if (!approved.remove(sku)) {
            return null;
        }
        try {
            JSONObject order = new JSONObject();
            order.put("store", store);
            order.put("sku", sku);
            order.put("orderId", String.format("%s.%04d", store, ++orderCount));
            order.put("token", UUID.randomUUID().toString());
            order.put("time", System.currentTimeMillis());
            orders.add(order);
            return order;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The orders the user owns at the store, oldest first. */
    public static synchronized List<JSONObject> owned(String store) {
        List<JSONObject> owned = new ArrayList<JSONObject>();
        for (JSONObject order : orders) {
            if (order.optString("store").equals(store)) {
                owned.add(order);
            }
        }
        return owned;
    }

    /** Consumes the owned order with that token; false when the user owns none. */
    public static synchronized boolean consume(String store, String token) {
        for (JSONObject order : owned(store)) {
            if (order.optString("token").equals(token)) {
                return orders.remove(order);
            }
        }
        return false;
    }

    /** A new user: nothing owned, nothing approved. */
    public static synchronized void reset() {
        approved.clear();
        orders.clear();
        orderCount = 0;
    }
}
