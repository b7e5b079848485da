package unnamed;

/** Cache upkeep between large loads. */
final class CacheManager {

    /** Drops the cached images, data and animations that were kept at tier 0 only, and collects. */
    static void flush() {
        ResourceCache.evictUnused(0);
    }
}
