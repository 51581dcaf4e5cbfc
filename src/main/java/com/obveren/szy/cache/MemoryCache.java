/*
 * Keeps a concurrent map from string keys to arbitrary object values.
 */
package com.obveren.szy.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MemoryCache {
    private ConcurrentMap<String, Object> entries = new ConcurrentHashMap<>();
}
