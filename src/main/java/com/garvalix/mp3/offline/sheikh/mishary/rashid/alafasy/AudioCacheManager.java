package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * The audio cache as the screens hold it; AudioCacheService implements it. The screens only keep
 * and clear a reference of this type, so it declares no members.
 */
public interface AudioCacheManager {
}
