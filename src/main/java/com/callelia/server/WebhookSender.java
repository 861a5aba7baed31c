/*
 * Builds a JSON body with one embed listing the joining player's name, UUID, address, client brand
 * and mod names, and posts it to the given URL on the shared HttpClient without waiting for the
 * answer. The outcome reaches only the completion callback, which logs a transport error, a
 * non-2xx status or a success, each at its own level. A malformed URL is caught before anything is
 * sent, so the caller never sees an exception from here.
 */
package com.callelia.server;

import com.callelia.CalleLia;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/**
 * Posts a player's mod list to a Discord-style webhook, as one embed.
 *
 * <p>Requests are sent asynchronously; the answer or the failure is only logged, so nothing is
 * thrown into the network thread.</p>
 */
public class WebhookSender {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public static void sendAsync(String url, String playerName, String playerUuid, String playerIp,
                                 String clientBrand, List<String> modNames) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "CalleLia: " + playerName + " joined");
        JsonArray fields = new JsonArray();
        fields.add(field("Player", playerName, true));
        fields.add(field("UUID", playerUuid, true));
        fields.add(field("IP", playerIp, true));
        fields.add(field("Client Brand", clientBrand, true));
        // The count goes into the field name and the names are joined one per line, so three mods
        // give a field named "Mods (3)" whose value has three lines.
        fields.add(field("Mods (" + modNames.size() + ")", String.join("\n", modNames), false));
        embed.add("fields", fields);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);

        try {
            // URI.create and the request builder throw IllegalArgumentException for a malformed
            // URL or one without a usable scheme; the catch below logs it and the join goes on.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
            CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
                if (error != null) {
                    CalleLia.LOGGER.error("WebhookSender: Request for {} failed: {}", playerName, error.toString());
                } else if (response.statusCode() / 100 != 2) {
                    CalleLia.LOGGER.warn("WebhookSender: Webhook answered {} for {}", response.statusCode(), playerName);
                } else {
                    CalleLia.LOGGER.info("WebhookSender: Webhook answered {} for {}", response.statusCode(), playerName);
                }
            });
        } catch (IllegalArgumentException e) {
            CalleLia.LOGGER.error("WebhookSender: Invalid webhook URL '{}': {}", url, e.getMessage());
        }
    }

    private static JsonObject field(String name, String value, boolean inline) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", inline);
        return field;
    }
}
