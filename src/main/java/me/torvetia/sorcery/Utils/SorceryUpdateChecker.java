package me.torvetia.sorcery.Utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torvetia.sorcery.SorceryJJK;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Asks the versions URL once per enable and, when the newest version differs from the running
 * one, logs it and tells operators as they join.
 */
public class SorceryUpdateChecker implements Listener {

    private static final String DEFAULT_URL = "https://api.modrinth.com/v2/project/Tn5E8cbn/version";
    /**
     * The answer is a JSON array with the newest version first, so the first match is the latest.
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final SorceryJJK plugin;
    /**
     * Null until a check finds a version other than the running one.
     */
    private String latestVersion;

    public SorceryUpdateChecker(SorceryJJK plugin) {
        this.plugin = plugin;
    }

    public void checkForUpdates() {
        // Read on the main thread, before the request leaves it.
        String url = plugin.getConfig().getString("update-check-url", DEFAULT_URL);
        String current = plugin.getDescription().getVersion();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()) {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).build();
                String body = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
                Matcher matcher = VERSION_NUMBER.matcher(body);
                // An error answer has no version_number, so it ends here too.
                if (!matcher.find()) {
                    plugin.getLogger().warning("[Sorcery] Update check failed: no version in the answer.");
                    return;
                }
                String latest = matcher.group(1);
                // Any difference counts, not only a higher number.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (latest.equals(current)) return;
                    latestVersion = latest;
                    plugin.getLogger().warning("[Sorcery] A new version is available: " + latest + " (running " + current + ")");
                });
            } catch (Exception e) {
                // The exception itself: a refused connection has no message.
                plugin.getLogger().warning("[Sorcery] Update check of " + url + " failed: " + e);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (latestVersion == null || !event.getPlayer().isOp()) return;
        event.getPlayer().sendMessage("§eA new Sorcery version is available: §f" + latestVersion
                + " §7(running " + plugin.getDescription().getVersion() + ")");
    }
}
