package com.mopub.volley.toolbox;

import android.content.Context;

import com.mopub.volley.RequestQueue;

import java.io.File;

/**
 * Replaces the class of the same name in com.mopub.volley:mopub-volley 2.1.0, which lacks
 * newRequestQueue(Context): builds and starts a queue from the jar's own disk cache and
 * HttpURLConnection network.
 */
public class Volley {
    private static final String DEFAULT_CACHE_DIR = "volley";

    public static RequestQueue newRequestQueue(Context context) {
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
