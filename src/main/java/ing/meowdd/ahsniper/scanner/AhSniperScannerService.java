/*
 * Polls the paged auctions endpoint of the Hypixel API on one daemon thread, keeps only buy-it-now
 * listings, and groups them by a variant key built from the cleaned name, tier, category, star
 * counts and lore signatures. Each poll loads a market snapshot, reusing the cached one when page
 * zero reports an unchanged lastUpdated value, then compares it with the auction ids and cheapest
 * prices saved by the previous poll. New listings that undercut their variant's previous cheapest
 * price become opportunities. The first poll after start or stop only records that baseline.
 * Results, baseline and alert cooldowns are written under the instance lock, and at most three
 * alerts per poll go to the listener outside the lock.
 */
package ing.meowdd.ahsniper.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ing.meowdd.ahsniper.AhSniperMod;
import ing.meowdd.ahsniper.config.AhSniperConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight local scanner for detecting potential best-deal opportunities.
 *
 * Safety:
 * - Fail-safe fallbacks instead of crashing.
 */
public class AhSniperScannerService {

    /**
     * Filled with the base URL, taken from the ahsniper.hypixelApi system property or a default,
     * and a page number clamped to zero or more.
     */
    private static final String AUCTIONS_PAGE_URI = "%s/v2/skyblock/auctions?page=%d";

    /**
     * Caps how many opportunities are passed to the listener per poll; those past the cap are not
     * entered into the cooldown map.
     */
    private static final int MAX_EMITTED_ALERTS_PER_POLL = 3;
    /**
     * Only this many of the highest-undercut opportunities survive each detection pass.
     */
    private static final int MAX_OPPORTUNITIES = 8;
    /**
     * Upper bound on notifiedAuctions, enforced at the end of each collectFreshAlertsLocked call.
     */
    private static final int MAX_TRACKED_IDS = 9000;
    /**
     * Pages fetched per refresh stop here even if the API reports more.
     */
    private static final int MAX_PAGES_SAFETY_LIMIT = 140;

    /**
     * Removes a section sign together with the single character after it.
     */
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("§.");
    /**
     * A trailing run of star characters and the whitespace around it, cut from names to get the
     * base name.
     */
    private static final Pattern STAR_SUFFIX_PATTERN = Pattern.compile("\\s*[✪✫➊➋➌➍➎]+\\s*$");
    /**
     * Any leading run of non-alphanumeric characters plus following whitespace, such as decorative
     * symbols before the name.
     */
    private static final Pattern LEADING_DECOR_PATTERN = Pattern.compile("^[^\\p{Alnum}]+\\s*");
    /**
     * Case-insensitive, so any trailing word made only of these letters is dropped; "Name III" and
     * "Name mix" both become "Name".
     */
    private static final Pattern ROMAN_SUFFIX_PATTERN = Pattern.compile("\\s+[IVXLCM]+$", Pattern.CASE_INSENSITIVE);
    /**
     * The capture cannot cross a line break and ends at the first run of two or more whitespace
     * characters or at the end of input.
     */
    private static final Pattern ABILITY_PATTERN = Pattern.compile("Ability:\\s*([^\\r\\n]+?)(?:\\s{2,}|$)", Pattern.CASE_INSENSITIVE);

    /**
     * A single thread with fixed-delay scheduling means polls never overlap, so the poll path
     * needs no lock around the network work.
     */
    private final ScheduledExecutorService scheduler;
    private final HttpClient httpClient;

    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Alert key to time of last alert; a plain HashMap, so it is only touched inside synchronized
     * code.
     */
    private final Map<String, Long> notifiedAuctions = new HashMap<>();

    /**
     * Handle of the scheduled poll; null while stopped.
     */
    private ScheduledFuture<?> task;

    /**
     * Written by the poll thread inside synchronized blocks and read through synchronized getters,
     * so callers see a consistent set after each poll.
     */
    private volatile long totalPolls;
    private volatile long lastPollEpochMs;
    private volatile String lastOpportunity = "none";
    private volatile String lastScannerStatus = "idle";
    /**
     * Always replaced with an unmodifiable list, never mutated in place.
     */
    private volatile List<Opportunity> latestOpportunities = List.of();
    /**
     * A no-op default keeps the listener non-null, so the poll never has to check it.
     */
    private volatile AlertListener alertListener = opportunities -> {
    };

    /**
     * The page-zero lastUpdated value of the last full refresh; a matching value on the next poll
     * lets the cached rows be reused without fetching the other pages.
     */
    private volatile long lastMarketSnapshotId;
    private volatile int lastMarketPages;
    private volatile long lastMarketRefreshEpochMs;

    /**
     * Cache of the last full refresh; an empty cachedAuctions means there is no fallback snapshot
     * at all.
     */
    private volatile Map<String, Long> cachedCheapestByVariant = Map.of();
    private volatile List<AuctionRow> cachedAuctions = List.of();

    /**
     * Baseline from the previous poll: listings in it are never treated as new, and its cheapest
     * prices are the reference for undercut checks.
     */
    private volatile Set<String> baselineAuctionIds = Set.of();
    private volatile Map<String, Long> baselineCheapestByVariant = Map.of();
    private volatile boolean baselineReady;

    /**
     * The daemon thread does not keep the JVM alive; connections time out after six seconds, and
     * each request gets its own ten-second timeout in fetchAuctionsPage.
     */
    public AhSniperScannerService() {
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "AH-Sniper-Scanner");
            thread.setDaemon(true);
            return thread;
        };
        this.scheduler = Executors.newSingleThreadScheduledExecutor(factory);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .build();
    }

    public synchronized boolean isRunning() {
        return running.get();
    }

    public synchronized long getTotalPolls() {
        return totalPolls;
    }

    public synchronized long getLastPollEpochMs() {
        return lastPollEpochMs;
    }

    public synchronized String getLastOpportunity() {
        return lastOpportunity;
    }

    public synchronized String getLastScannerStatus() {
        return lastScannerStatus;
    }

    /**
     * The stored list is already unmodifiable, so the copy guards only against later reassignment
     * by the poll thread.
     */
    public synchronized List<Opportunity> getLatestOpportunities() {
        return List.copyOf(latestOpportunities);
    }

    /**
     * Passing null restores the no-op listener.
     */
    public synchronized void setAlertListener(AlertListener listener) {
        this.alertListener = listener == null ? opportunities -> {
        } : listener;
    }

    /**
     * Calling start while running does nothing. Only the poll interval is read from this config;
     * the thresholds are re-read from the config manager on every poll. The interval has a floor
     * of one second, so 250 ms becomes 1000 ms. The first poll runs at once, and each later one
     * begins the interval after the previous finishes.
     */
    public synchronized void start(AhSniperConfig config) {
        if (running.get()) {
            return;
        }

        long intervalMs = Math.max(1000, config.pollIntervalMs);

        task = scheduler.scheduleWithFixedDelay(this::pollHypixelAuctions, 0L, intervalMs, TimeUnit.MILLISECONDS);
        running.set(true);
        AhSniperMod.LOGGER.info("[AH-Sniper] Scanner started ({} ms delay).", intervalMs);
    }

    /**
     * cancel(false) does not interrupt a poll already in progress. Clearing the baseline and
     * caches means the next start begins with a warmup poll and a full page fetch.
     */
    public synchronized void stop() {
        if (!running.get()) {
            return;
        }

        if (task != null) {
            task.cancel(false);
            task = null;
        }

        running.set(false);
        lastScannerStatus = "stopped";
        notifiedAuctions.clear();
        latestOpportunities = List.of();
        baselineReady = false;
        baselineAuctionIds = Set.of();
        baselineCheapestByVariant = Map.of();
        cachedAuctions = List.of();
        cachedCheapestByVariant = Map.of();
        AhSniperMod.LOGGER.info("[AH-Sniper] Scanner stopped.");
    }

    public synchronized void restart(AhSniperConfig config) {
        stop();
        start(config);
    }

    /**
     * Runs on the scanner thread. Every threshold is read in millions, floored at one million and
     * converted to coins; with minProfitMillions 3 and minGapToNextBinMillions 5, a listing must
     * undercut by at least 5,000,000 coins. A maxBuyPriceMillions of 0 becomes a 1,000,000-coin
     * cap.
     */
    private void pollHypixelAuctions() {
        long now = System.currentTimeMillis();
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        long minProfitCoins = Math.max(1, config.minProfitMillions) * 1_000_000L;
        long minGapToNextBinCoins = Math.max(1, config.minGapToNextBinMillions) * 1_000_000L;
        long requiredUndercutCoins = Math.max(minProfitCoins, minGapToNextBinCoins);
        long maxBuyCoins = Math.max(1, config.maxBuyPriceMillions) * 1_000_000L;

        // These defaults remain when both the refresh and the cache fallback fail, leaving an
        // empty opportunity list and no baseline update.
        List<Opportunity> opportunities = List.of();
        List<Opportunity> alertsToEmit = List.of();
        DetectionResult detection = null;
        String status;

        try {
            // Network work runs outside the lock; only the three baseline fields are read under
            // it, so they come from the same poll.
            MarketSnapshot snapshot = loadMarketSnapshot(now);
            Set<String> baselineIdsSnapshot;
            Map<String, Long> baselineCheapestSnapshot;
            boolean baselineReadySnapshot;
            synchronized (this) {
                baselineIdsSnapshot = baselineAuctionIds;
                baselineCheapestSnapshot = baselineCheapestByVariant;
                baselineReadySnapshot = baselineReady;
            }

            detection = detectOpportunities(
                    snapshot.auctions,
                    snapshot.cheapestByVariant,
                    baselineIdsSnapshot,
                    baselineCheapestSnapshot,
                    baselineReadySnapshot,
                    requiredUndercutCoins,
                    maxBuyCoins,
                    now
            );
            opportunities = detection.opportunities;

            // A warmup status means no baseline existed to compare against, so no opportunities
            // could be found.
            if (!detection.baselineWasReady) {
                status = String.format(
                        Locale.US,
                        "warmup | auctions %d | variants %d | pages %d | %s",
                        snapshot.auctions.size(),
                        snapshot.cheapestByVariant.size(),
                        snapshot.totalPages,
                        snapshot.refreshed ? "refreshed" : "cached"
                );
            } else {
                status = String.format(
                        Locale.US,
                        "ok %d opp | new %d | variants %d | pages %d | %s",
                        opportunities.size(),
                        detection.newAuctionCount,
                        snapshot.cheapestByVariant.size(),
                        snapshot.totalPages,
                        snapshot.refreshed ? "refreshed" : "cached"
                );
            }
        } catch (Exception refreshError) {
            // Any failure, whether HTTP, JSON or interruption, falls back to the last full
            // snapshot. Because detection still runs, the baseline moves to the cached data and
            // polling continues.
            MarketSnapshot fallback = getCachedSnapshotFallback();
            if (fallback != null) {
                Set<String> baselineIdsSnapshot;
                Map<String, Long> baselineCheapestSnapshot;
                boolean baselineReadySnapshot;
                synchronized (this) {
                    baselineIdsSnapshot = baselineAuctionIds;
                    baselineCheapestSnapshot = baselineCheapestByVariant;
                    baselineReadySnapshot = baselineReady;
                }
                detection = detectOpportunities(
                        fallback.auctions,
                        fallback.cheapestByVariant,
                        baselineIdsSnapshot,
                        baselineCheapestSnapshot,
                        baselineReadySnapshot,
                        requiredUndercutCoins,
                        maxBuyCoins,
                        now
                );
                opportunities = detection.opportunities;
                if (!detection.baselineWasReady) {
                    status = String.format(
                            Locale.US,
                            "warmup cache | auctions %d | variants %d | pages %d",
                            fallback.auctions.size(),
                            fallback.cheapestByVariant.size(),
                            fallback.totalPages
                    );
                } else {
                    status = String.format(
                            Locale.US,
                            "degraded cache | opp %d | new %d | variants %d | pages %d",
                            opportunities.size(),
                            detection.newAuctionCount,
                            fallback.cheapestByVariant.size(),
                            fallback.totalPages
                    );
                }
                AhSniperMod.LOGGER.debug("[AH-Sniper] Refresh failed, using cached market snapshot.", refreshError);
            } else {
                // With no cache there is no detection, so the baseline stays as it was and the
                // status carries a shortened error message.
                status = "error: " + compactError(refreshError.getMessage());
                AhSniperMod.LOGGER.debug("[AH-Sniper] Poll failed", refreshError);
            }
        }

        AlertListener listenerSnapshot;
        // Status, baseline and cooldown updates happen in one locked block, so getters never see a
        // status from one poll alongside opportunities from another.
        synchronized (this) {
            totalPolls++;
            lastPollEpochMs = now;
            latestOpportunities = opportunities;
            lastScannerStatus = status;
            // After a warmup pass this marks the baseline ready, so the next poll compares against
            // this one.
            if (detection != null) {
                baselineAuctionIds = detection.currentAuctionIds;
                baselineCheapestByVariant = detection.currentCheapestByVariant;
                baselineReady = true;
            }
            // Must run under the lock because notifiedAuctions is an unsynchronized HashMap.
            alertsToEmit = collectFreshAlertsLocked(opportunities, now, config.alertCooldownSeconds);
            listenerSnapshot = this.alertListener;

            if (!opportunities.isEmpty()) {
                // Opportunities are sorted by undercut, largest first, so index zero is the best.
                Opportunity top = opportunities.get(0);
                lastOpportunity = top.itemName + " +" + formatMillions(top.estimatedProfitCoins);
            } else if (status.startsWith("ok") || status.startsWith("degraded")) {
                lastOpportunity = "none";
            }
        }

        // The listener runs outside the lock, so a slow listener does not block the getters, and
        // its exceptions are only logged.
        if (!alertsToEmit.isEmpty()) {
            try {
                listenerSnapshot.onOpportunities(alertsToEmit);
            } catch (Exception e) {
                AhSniperMod.LOGGER.debug("[AH-Sniper] Alert listener failed", e);
            }
        }
    }

    /**
     * Page zero is always fetched, and its lastUpdated value acts as the snapshot id. The reported
     * page count is clamped to 1 through 140, so 0 becomes 1 and 200 becomes 140. If any later
     * page fails, the exception escapes before the cache is touched, so the cache only ever holds
     * complete refreshes.
     */
    private MarketSnapshot loadMarketSnapshot(long now) throws IOException, InterruptedException {
        PagePayload pageZero = fetchAuctionsPage(0);
        long snapshotId = pageZero.lastUpdated;
        int totalPages = Math.max(1, Math.min(MAX_PAGES_SAFETY_LIMIT, pageZero.totalPages));

        MarketSnapshot cached = getCachedSnapshotFallback();
        // The cached copy comes back with refreshed=false, which the status shows as "cached".
        if (cached != null && cached.snapshotId == snapshotId) {
            return cached;
        }

        List<AuctionRow> auctions = new ArrayList<>(parseAuctionRows(pageZero.auctions));
        for (int page = 1; page < totalPages; page++) {
            PagePayload payload = fetchAuctionsPage(page);
            auctions.addAll(parseAuctionRows(payload.auctions));
        }
        Map<String, Long> cheapestByVariant = computeCheapestByVariant(auctions);

        // Unmodifiable copies are shared between the cache and the returned snapshot.
        MarketSnapshot refreshed = new MarketSnapshot(snapshotId, totalPages, List.copyOf(auctions), Map.copyOf(cheapestByVariant), true);
        synchronized (this) {
            lastMarketSnapshotId = snapshotId;
            lastMarketPages = totalPages;
            lastMarketRefreshEpochMs = now;
            cachedAuctions = refreshed.auctions;
            cachedCheapestByVariant = refreshed.cheapestByVariant;
        }
        return refreshed;
    }

    /**
     * Returns null when the last refresh kept no rows. In that case no snapshot can be reused, and
     * every poll fetches all pages again.
     */
    private synchronized MarketSnapshot getCachedSnapshotFallback() {
        if (cachedAuctions.isEmpty()) {
            return null;
        }
        return new MarketSnapshot(lastMarketSnapshotId, lastMarketPages, cachedAuctions, cachedCheapestByVariant, false);
    }

    /**
     * Throws IOException on a non-200 status, a missing or false success flag, or a missing
     * auctions array. Gson parse errors also propagate, and the poll's catch handles them all. A
     * missing totalPages counts as 1, and a missing lastUpdated as 0.
     */
    private PagePayload fetchAuctionsPage(int page) throws IOException, InterruptedException {
        URI uri = URI.create(String.format(Locale.US, AUCTIONS_PAGE_URI, System.getProperty("ahsniper.hypixelApi", "https://api.hypixel.net"), Math.max(0, page)));

        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "AH-Sniper-Mod/1.0")
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode());
        }

        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
        if (!root.has("success") || !root.get("success").getAsBoolean()) {
            throw new IOException("Hypixel API response success=false");
        }

        if (!root.has("auctions") || !root.get("auctions").isJsonArray()) {
            throw new IOException("Hypixel API response missing auctions array");
        }

        int totalPages = getIntOr(root, "totalPages", 1);
        long lastUpdated = getLongOr(root, "lastUpdated", 0L);
        return new PagePayload(totalPages, lastUpdated, root.getAsJsonArray("auctions"));
    }

    /**
     * Skips non-object elements, listings whose bin flag is missing or false, prices that are
     * missing or not positive, and listings whose variant key is blank. A missing uuid becomes an
     * empty string; such rows still count toward cheapest prices but are never new or alertable.
     */
    private List<AuctionRow> parseAuctionRows(JsonArray auctions) {
        List<AuctionRow> rows = new ArrayList<>();

        for (JsonElement element : auctions) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject auction = element.getAsJsonObject();
            if (!auction.has("bin") || !auction.get("bin").getAsBoolean()) {
                continue;
            }

            long buyPrice = getLongOr(auction, "starting_bid", -1L);
            if (buyPrice <= 0) {
                continue;
            }

            String itemName = getStringOr(auction, "item_name", "Unknown Item");
            String auctionUuid = getStringOr(auction, "uuid", "");
            String variantKey = buildVariantKey(auction, itemName);
            long startEpochMs = getLongOr(auction, "start", 0L);
            if (variantKey.isBlank()) {
                continue;
            }

            rows.add(new AuctionRow(auctionUuid, itemName, variantKey, buyPrice, startEpochMs));
        }

        return rows;
    }

    /**
     * Minimum price per variant key; rows at 5M and 3M for the same key give 3M.
     */
    private Map<String, Long> computeCheapestByVariant(List<AuctionRow> auctions) {
        Map<String, Long> cheapest = new HashMap<>();
        for (AuctionRow row : auctions) {
            if (row.buyPriceCoins <= 0) {
                continue;
            }

            Long current = cheapest.get(row.variantKey);
            if (current == null || row.buyPriceCoins < current) {
                cheapest.put(row.variantKey, row.buyPriceCoins);
            }
        }
        return cheapest;
    }

    /**
     * Warmup returns no opportunities while keeping the current ids and prices as the next
     * baseline. After that, only listings whose uuid was absent last poll are examined, oldest
     * first with ties broken by lower price. They are checked against a running cheapest map that
     * starts from the previous poll's prices. With a previous cheapest of 20M, a 5M requirement
     * and a 50M cap, a new listing at 14M undercuts by 6M and qualifies. The running price then
     * drops to 14M, so a later new listing at 12M undercuts by only 2M and fails.
     */
    private DetectionResult detectOpportunities(List<AuctionRow> auctions,
                                                Map<String, Long> currentCheapestByVariant,
                                                Set<String> previousAuctionIds,
                                                Map<String, Long> previousCheapestByVariant,
                                                boolean baselineWasReady,
                                                long requiredUndercutCoins,
                                                long maxBuyCoins,
                                                long now) {
        Set<String> currentAuctionIds = new HashSet<>(Math.max(16, auctions.size() * 2));
        for (AuctionRow row : auctions) {
            if (row.auctionUuid != null && !row.auctionUuid.isBlank()) {
                currentAuctionIds.add(row.auctionUuid);
            }
        }

        // An empty previous baseline is also treated as warmup and reported as
        // baselineWasReady=false.
        if (!baselineWasReady || previousAuctionIds.isEmpty() || previousCheapestByVariant.isEmpty()) {
            return new DetectionResult(List.of(), Set.copyOf(currentAuctionIds), Map.copyOf(currentCheapestByVariant), 0, false);
        }

        List<AuctionRow> newRows = new ArrayList<>();
        for (AuctionRow row : auctions) {
            if (row.auctionUuid == null || row.auctionUuid.isBlank()) {
                continue;
            }
            if (!previousAuctionIds.contains(row.auctionUuid)) {
                newRows.add(row);
            }
        }

        if (newRows.isEmpty()) {
            return new DetectionResult(List.of(), Set.copyOf(currentAuctionIds), Map.copyOf(currentCheapestByVariant), 0, true);
        }

        newRows.sort(Comparator
                .comparingLong((AuctionRow row) -> row.startEpochMs)
                .thenComparingLong(row -> row.buyPriceCoins)
        );

        Map<String, Long> workingCheapest = new HashMap<>(previousCheapestByVariant);
        Map<String, Opportunity> bestByVariant = new HashMap<>();

        for (AuctionRow row : newRows) {
            if (row.buyPriceCoins <= 0) {
                continue;
            }

            // A variant missing from the running map reads as Long.MAX_VALUE and never qualifies,
            // but its first listing below that value still seeds the running price.
            long previousCheapest = workingCheapest.getOrDefault(row.variantKey, Long.MAX_VALUE);
            if (previousCheapest != Long.MAX_VALUE && row.buyPriceCoins < previousCheapest && row.buyPriceCoins <= maxBuyCoins) {
                long undercutCoins = previousCheapest - row.buyPriceCoins;
                if (undercutCoins >= requiredUndercutCoins) {
                    Opportunity current = new Opportunity(
                            row.auctionUuid,
                            row.variantKey,
                            row.itemName,
                            row.buyPriceCoins,
                            previousCheapest,
                            undercutCoins,
                            now
                    );
                    Opportunity previous = bestByVariant.get(row.variantKey);
                    // Keeps one opportunity per variant, the one with the largest undercut; on a
                    // tie the earlier listing stays.
                    if (previous == null || current.estimatedProfitCoins > previous.estimatedProfitCoins) {
                        bestByVariant.put(row.variantKey, current);
                    }
                }
            }

            if (row.buyPriceCoins < previousCheapest) {
                workingCheapest.put(row.variantKey, row.buyPriceCoins);
            }
        }

        List<Opportunity> sorted = new ArrayList<>(bestByVariant.values());
        sorted.sort((a, b) -> Long.compare(b.estimatedProfitCoins, a.estimatedProfitCoins));
        if (sorted.size() > MAX_OPPORTUNITIES) {
            sorted = new ArrayList<>(sorted.subList(0, MAX_OPPORTUNITIES));
        }
        // The next baseline holds the cheapest prices over all current rows, not the running map
        // built from new rows alone.
        return new DetectionResult(List.copyOf(sorted), Set.copyOf(currentAuctionIds), Map.copyOf(currentCheapestByVariant), newRows.size(), true);
    }

    /**
     * Caller must hold the instance lock. The cooldown has a floor of five seconds, so a setting
     * of 0 gives 5000 ms and 30 gives 30000 ms. Expired keys are purged first. Then opportunities
     * are taken in the given order, skipping keys alerted within the cooldown and stamping each
     * accepted one with now, until three are collected.
     */
    private List<Opportunity> collectFreshAlertsLocked(List<Opportunity> opportunities, long now, int cooldownSeconds) {
        long cooldownMs = Math.max(5, cooldownSeconds) * 1000L;
        notifiedAuctions.entrySet().removeIf(entry -> now - entry.getValue() > cooldownMs);

        List<Opportunity> fresh = new ArrayList<>();
        for (Opportunity opportunity : opportunities) {
            String key = alertKey(opportunity);
            Long lastAlert = notifiedAuctions.get(key);
            if (lastAlert != null && now - lastAlert < cooldownMs) {
                continue;
            }

            notifiedAuctions.put(key, now);
            fresh.add(opportunity);

            if (fresh.size() >= MAX_EMITTED_ALERTS_PER_POLL) {
                break;
            }
        }

        // Trimming follows HashMap iteration order, so the removed entries are arbitrary rather
        // than the oldest.
        if (notifiedAuctions.size() > MAX_TRACKED_IDS) {
            int overflow = notifiedAuctions.size() - MAX_TRACKED_IDS;
            Iterator<Map.Entry<String, Long>> iterator = notifiedAuctions.entrySet().iterator();
            while (iterator.hasNext() && overflow > 0) {
                iterator.next();
                iterator.remove();
                overflow--;
            }
        }

        return fresh;
    }

    /**
     * Prefers the auction uuid, then the variant key, then the normalized name joined with the
     * price, so repeat sightings of the same listing share one cooldown entry.
     */
    private static String alertKey(Opportunity opportunity) {
        if (opportunity.auctionUuid != null && !opportunity.auctionUuid.isBlank()) {
            return opportunity.auctionUuid;
        }
        if (opportunity.variantKey != null && !opportunity.variantKey.isBlank()) {
            return opportunity.variantKey;
        }
        return normalizeItemKey(opportunity.itemName) + ":" + opportunity.buyPriceCoins;
    }

    /**
     * Tier and category are normalized, with "unknown" and "misc" used when blank. Stars are
     * counted on the raw name, and lore signatures are appended only when found. For example,
     * "§6Sword ✪✪" with tier LEGENDARY and category WEAPON and no lore gives
     * "sword|t=legendary|c=weapon|s=2|ms=0". If neither the cleaned nor the raw name normalizes to
     * text, it returns "" and the row is dropped.
     */
    private static String buildVariantKey(JsonObject auction, String rawItemName) {
        String safeRawName = rawItemName == null ? "" : rawItemName;
        String itemLoreRaw = getStringOr(auction, "item_lore", "");
        String extraRaw = getStringOr(auction, "extra", "");
        // Lore and the extra field are searched together, joined with a newline so their lines
        // stay separate.
        String combinedDetail = itemLoreRaw.isBlank() ? extraRaw : (itemLoreRaw + "\n" + extraRaw);

        String baseName = sanitizeBaseName(safeRawName);
        String baseKey = normalizeItemKey(baseName);
        if (baseKey.isBlank()) {
            baseKey = normalizeItemKey(safeRawName);
        }
        if (baseKey.isBlank()) {
            return "";
        }

        String tier = normalizeItemKey(getStringOr(auction, "tier", "unknown"));
        String category = normalizeItemKey(getStringOr(auction, "category", "misc"));
        int stars = countChar(safeRawName, '✪');
        int masterStars = countAnyChar(safeRawName, "➊➋➌➍➎");

        String ultimateEnchant = normalizeItemKey(extractUltimateEnchantSignature(combinedDetail));
        String abilitySignature = normalizeItemKey(extractAbilitySignature(combinedDetail));

        // normalizeItemKey strips | and =, so no component can contain the separators used here.
        StringBuilder key = new StringBuilder(baseKey.length() + 48);
        key.append(baseKey)
                .append("|t=").append(tier.isBlank() ? "unknown" : tier)
                .append("|c=").append(category.isBlank() ? "misc" : category)
                .append("|s=").append(stars)
                .append("|ms=").append(masterStars);
        if (!ultimateEnchant.isBlank()) {
            key.append("|u=").append(ultimateEnchant);
        }
        if (!abilitySignature.isBlank()) {
            key.append("|ab=").append(abilitySignature);
        }
        return key.toString();
    }

    /**
     * Strips color codes, leading decoration and the trailing star run, then collapses whitespace.
     * If the stripping leaves nothing, the color-stripped original is used instead, so "✦ Sword
     * ✪✪✪" becomes "Sword".
     */
    private static String sanitizeBaseName(String rawItemName) {
        String plain = stripColorCodes(rawItemName);
        if (plain.isBlank()) {
            return "";
        }

        String withoutLead = LEADING_DECOR_PATTERN.matcher(plain).replaceFirst("").trim();
        String withoutStars = STAR_SUFFIX_PATTERN.matcher(withoutLead).replaceFirst("").trim();
        String selected = withoutStars.isBlank() ? plain : withoutStars;
        return selected.replaceAll("\\s+", " ").trim();
    }

    /**
     * Removes every "Â" character before stripping codes, then trims; null or blank input gives
     * "".
     */
    private static String stripColorCodes(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String normalized = value.replace("Â", "");
        String withoutCodes = COLOR_CODE_PATTERN.matcher(normalized).replaceAll("");
        return withoutCodes.trim();
    }

    private static int countChar(String text, char needle) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == needle) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts each character of text that appears anywhere in needles, so two characters from the
     * set anywhere in the name count as 2.
     */
    private static int countAnyChar(String text, String needles) {
        if (text == null || text.isBlank() || needles == null || needles.isBlank()) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            if (needles.indexOf(text.charAt(i)) >= 0) {
                total++;
            }
        }
        return total;
    }

    /**
     * Checks the literal "§d§l" marker before stripping colors. From the first such line it keeps
     * the text before the first comma and drops a trailing roman numeral; a line "§d§lName V,
     * §9Other IV" yields "Name". Lines mentioning DUNGEON or RARITY in any case, or longer than 32
     * characters after cleanup, are skipped, and "" is returned if none remain.
     */
    private static String extractUltimateEnchantSignature(String loreRaw) {
        if (loreRaw == null || loreRaw.isBlank()) {
            return "";
        }

        String normalizedRaw = loreRaw.replace("Â", "");
        String[] lines = normalizedRaw.split("\\r?\\n");
        for (String line : lines) {
            if (line == null || !line.contains("§d§l")) {
                continue;
            }

            String plain = stripColorCodes(line);
            if (plain.isBlank()) {
                continue;
            }

            String firstSegment = plain.split(",")[0].trim();
            firstSegment = ROMAN_SUFFIX_PATTERN.matcher(firstSegment).replaceAll("").trim();
            String upper = firstSegment.toUpperCase(Locale.ROOT);
            if (upper.contains("DUNGEON") || upper.contains("RARITY") || firstSegment.length() > 32) {
                continue;
            }

            return firstSegment;
        }
        return "";
    }

    /**
     * Collects up to three distinct cleaned ability names in lore order and joins them with "+".
     * Matching runs on the color-stripped lore, so codes inside the ability line do not break the
     * capture.
     */
    private static String extractAbilitySignature(String loreRaw) {
        if (loreRaw == null || loreRaw.isBlank()) {
            return "";
        }

        String plainLore = stripColorCodes(loreRaw);
        if (plainLore.isBlank()) {
            return "";
        }

        Set<String> signatures = new LinkedHashSet<>();
        Matcher matcher = ABILITY_PATTERN.matcher(plainLore);
        while (matcher.find()) {
            String ability = cleanupSignatureToken(matcher.group(1));
            if (!ability.isBlank()) {
                signatures.add(ability);
            }
            if (signatures.size() >= 3) {
                break;
            }
        }

        if (signatures.isEmpty()) {
            return "";
        }
        return String.join("+", signatures);
    }

    /**
     * Cuts from the first standalone RIGHT CLICK, LEFT CLICK, SHIFT, SNEAK or HOLD word, in any
     * case, to the end, so "Shield RIGHT CLICK" becomes "Shield". Characters other than letters,
     * digits, space, plus, apostrophe and hyphen then become spaces, and whitespace is collapsed.
     */
    private static String cleanupSignatureToken(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String cleaned = value.replaceAll("(?i)\\b(RIGHT CLICK|LEFT CLICK|SHIFT|SNEAK|HOLD)\\b.*$", "");
        cleaned = cleaned.replaceAll("[^A-Za-z0-9 +'\\-]", " ");
        return cleaned.replaceAll("\\s+", " ").trim();
    }

    /**
     * Lowercases and keeps only a-z, digits, whitespace, hyphens and square brackets, so "§6Sword
     * [Lvl 5]!" becomes "sword [lvl 5]".
     */
    private static String normalizeItemKey(String input) {
        String plain = stripColorCodes(input);
        if (plain.isBlank()) {
            return "";
        }
        return plain
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9\\s\\-\\[\\]]", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Missing keys, JSON nulls and values Gson cannot read as a string all yield the fallback.
     */
    private static String getStringOr(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A non-numeric value makes getAsInt throw, and that gives the fallback as well.
     */
    private static int getIntOr(JsonObject object, String key, int fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as getIntOr; parseAuctionRows relies on the -1 fallback to drop listings
     * with no readable price.
     */
    private static long getLongOr(JsonObject object, String key, long fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsLong();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Collapses whitespace and truncates to 64 characters plus "..." so the status line stays
     * short; null or blank gives "unknown".
     */
    private static String compactError(String message) {
        if (message == null || message.isBlank()) {
            return "unknown";
        }
        String cleaned = message.replaceAll("\\s+", " ").trim();
        if (cleaned.length() > 64) {
            return cleaned.substring(0, 64) + "...";
        }
        return cleaned;
    }

    /**
     * One decimal place in millions, so 12,340,000 coins gives "12.3M".
     */
    private static String formatMillions(long coins) {
        return String.format(Locale.US, "%.1fM", coins / 1_000_000.0);
    }

    /**
     * One parsed buy-it-now listing with a positive price and a non-blank variant key; the uuid
     * may be empty.
     */
    private static final class AuctionRow {
        private final String auctionUuid;
        private final String itemName;
        private final String variantKey;
        private final long buyPriceCoins;
        private final long startEpochMs;

        private AuctionRow(String auctionUuid, String itemName, String variantKey, long buyPriceCoins, long startEpochMs) {
            this.auctionUuid = auctionUuid;
            this.itemName = itemName;
            this.variantKey = variantKey;
            this.buyPriceCoins = buyPriceCoins;
            this.startEpochMs = startEpochMs;
        }
    }

    /**
     * Raw data from one page, before BIN filtering.
     */
    private static final class PagePayload {
        private final int totalPages;
        private final long lastUpdated;
        private final JsonArray auctions;

        private PagePayload(int totalPages, long lastUpdated, JsonArray auctions) {
            this.totalPages = totalPages;
            this.lastUpdated = lastUpdated;
            this.auctions = auctions;
        }
    }

    /**
     * Set of rows and per-variant minimums for one lastUpdated value; refreshed is true only when
     * the pages were just fetched rather than taken from the cache.
     */
    private static final class MarketSnapshot {
        private final long snapshotId;
        private final int totalPages;
        private final List<AuctionRow> auctions;
        private final Map<String, Long> cheapestByVariant;
        private final boolean refreshed;

        private MarketSnapshot(long snapshotId, int totalPages, List<AuctionRow> auctions, Map<String, Long> cheapestByVariant, boolean refreshed) {
            this.snapshotId = snapshotId;
            this.totalPages = totalPages;
            this.auctions = auctions;
            this.cheapestByVariant = cheapestByVariant;
            this.refreshed = refreshed;
        }
    }

    /**
     * currentAuctionIds and currentCheapestByVariant become the next baseline.
     * baselineWasReady=false marks a warmup pass that had nothing to compare against.
     */
    private static final class DetectionResult {
        private final List<Opportunity> opportunities;
        private final Set<String> currentAuctionIds;
        private final Map<String, Long> currentCheapestByVariant;
        private final int newAuctionCount;
        private final boolean baselineWasReady;

        private DetectionResult(List<Opportunity> opportunities,
                                Set<String> currentAuctionIds,
                                Map<String, Long> currentCheapestByVariant,
                                int newAuctionCount,
                                boolean baselineWasReady) {
            this.opportunities = opportunities;
            this.currentAuctionIds = currentAuctionIds;
            this.currentCheapestByVariant = currentCheapestByVariant;
            this.newAuctionCount = newAuctionCount;
            this.baselineWasReady = baselineWasReady;
        }
    }

    /**
     * referencePriceCoins is the running cheapest price for the variant just before this listing,
     * and estimatedProfitCoins is that price minus buyPriceCoins, with no other costs subtracted.
     */
    public static final class Opportunity {
        public final String auctionUuid;
        public final String variantKey;
        public final String itemName;
        public final long buyPriceCoins;
        public final long referencePriceCoins;
        public final long estimatedProfitCoins;
        public final long detectedAtEpochMs;

        public Opportunity(String auctionUuid, String variantKey, String itemName, long buyPriceCoins, long referencePriceCoins, long estimatedProfitCoins, long detectedAtEpochMs) {
            this.auctionUuid = auctionUuid;
            this.variantKey = variantKey;
            this.itemName = itemName;
            this.buyPriceCoins = buyPriceCoins;
            this.referencePriceCoins = referencePriceCoins;
            this.estimatedProfitCoins = estimatedProfitCoins;
            this.detectedAtEpochMs = detectedAtEpochMs;
        }
    }

    /**
     * Called on the scanner thread with one to three opportunities not alerted within the
     * cooldown, largest undercut first; exceptions thrown here are logged and swallowed.
     */
    @FunctionalInterface
    public interface AlertListener {
        void onOpportunities(List<Opportunity> opportunities);
    }
}
