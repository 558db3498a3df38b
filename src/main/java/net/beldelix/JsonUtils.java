package net.beldelix;

import app.kpu.json.OwnerModelFilterFactory;
import app.kpu.json.PolicyModelFilterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The one Gson instance that stores and reads the policies, reports and preference maps as JSON.
 */
public final class JsonUtils {
    public static final Gson GSON = new Gson();

    /**
     * Writes the policy models through the owner and policy filter factories (the policy filter is asked first),
     * pretty printed and without HTML escaping.
     */
    public static final Gson FILTERED_GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new OwnerModelFilterFactory())
            .registerTypeAdapterFactory(new PolicyModelFilterFactory())
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    private JsonUtils() {
    }
}
