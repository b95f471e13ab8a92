package com.melnetra.baltimore98rockapp;

/**
 * What the cache service offers its clients: downloads, the cached files and the per-URL state and
 * stored position of the cache index.
 */
public interface AudioCacheManager {
    /**
     * ms is the stored play position in milliseconds.
     */
    void setProgress(String url, int ms);

    void setStatus(String url, CacheItem.CacheState status);

    boolean downloadFile(String url);

    void cancelDownload(String url);

    boolean deleteCachedFile(String url);

    boolean hasFile(String url);

    String getItemPath(String url);

    void selectFile(String cacheFile);

    /**
     * Merges the named index into the current one; see AudioCacheMap.merge.
     */
    void loadAndMerge(String cacheFile);
}
