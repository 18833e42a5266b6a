// Stand-in for the portal crawler library's setting names (outside product, not available).
package com.lansadex.remote.crawler;

public class CrawlerConstants
{
    public static final String TAG_DEPTH = "PTC_CRAWL_DEPTH";
    public static final String TAG_PATH = "PTC_CRAWL_PATH";
}
