package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Marks the object that keeps the audio cache for the audio screens (AudioCacheService). The
 * screens hold one by this type; it declares no members of its own.
 */
public interface AudioCacheHelper {
}
