/*
 * Stand-in for the support library's android.support.v4.util.LruCache, which no package registry
 * serves: it hands on to the platform's android.util.LruCache, which has the same behaviour.
 */
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

	public LruCache(int maxSize) {
		super(maxSize);
	}
}
