/*
 * Checks SuggestionsRestClient.call for each provider name the client accepts. Every test puts the
 * reply text in body, calls with a keyword, a language and a provider name, and compares the
 * returned list with the requests the server logged. Results come back lowercased and without
 * duplicates. The keyword itself goes right after the first suggestion, goes first when there are
 * no suggestions, and is left out when a suggestion already equals it.
 */
package com.jalnetra.wearlibrary.phone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The suggestion hosts resolve to 127.0.0.1 through src/test/resources/suggestions-hosts
 * (jdk.net.hosts.file, set by this test's own surefire execution); a local server on port 80
 * answers for them.
 */
public class SuggestionsRestClientTest {
    /**
     * Synchronized because the server thread adds entries while the test thread reads and clears
     * the list.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile so that a reply set on the test thread is seen by the server's request thread.
     */
    private static volatile String body;
    private static NanoHTTPD server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new NanoHTTPD("127.0.0.1", 80) {
            @Override
            public Response serve(IHTTPSession s) {
                // Host header, path and query together record which provider the client asked and
                // with what, since every provider host reaches this one server.
                requests.add(s.getHeaders().get("host") + s.getUri() + "?" + s.getQueryParameterString());
                return newFixedLengthResponse(Response.Status.OK, "application/json", body);
            }
        };
        server.start(10000, true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clear() {
        // The log is shared by all tests, so it is emptied before each one.
        requests.clear();
    }

    @Test
    public void googleSuggestionsAreLowercasedDedupedWithKeywordSecond() throws Exception {
        body = "[\"cat\",[\"Cat Food\",\"cat food\",\"CAT TOYS\"]]";
        // Cat Food and cat food both lowercase to cat food and collapse into one entry; the
        // keyword then goes second.
        assertEquals(Arrays.asList("cat food", "cat", "cat toys"), SuggestionsRestClient.call("cat", "en", "google"));
        // The language is sent as hl and the keyword as q.
        assertEquals(Arrays.asList("suggestqueries.google.com/complete/search?client=firefox&hl=en&q=cat"), requests);
        // A keyword already suggested is not added again; with no suggestions it comes first.
        body = "[\"cat\",[\"cats\",\"Cat\"]]";
        assertEquals(Arrays.asList("cats", "cat"), SuggestionsRestClient.call("cat", "en", "google"));
        body = "[\"cat\",[]]";
        assertEquals(Arrays.asList("cat"), SuggestionsRestClient.call("cat", "en", "google"));
    }

    @Test
    public void bingYoutubeDropsDottedSuggestionsButBingKeepsThem() throws Exception {
        body = "[\"a b\",[\"a.com\",\"A Bc\"]]";
        // With bing_youtube, a.com is dropped for containing a dot, which leaves a bc with the
        // keyword after it; with plain bing, a.com stays first.
        assertEquals(Arrays.asList("a bc", "a b"), SuggestionsRestClient.call("a b", "en", "bing_youtube"));
        assertEquals(Arrays.asList("a.com", "a b", "a bc"), SuggestionsRestClient.call("a b", "en", "bing"));
        // The space in the keyword is form-encoded as + in the query.
        assertEquals("api.bing.com/osjson.aspx?query=a+b", requests.get(0));
    }

    @Test
    public void youtubeReadsWrappedArraysAndSkipsBadItems() throws Exception {
        // The reply is wrapped in a function call, and each suggestion is an array that starts
        // with its text; the plain string item is skipped, and the object after the list is
        // ignored.
        body = "window.google.ac.h([\"q\",[[\"Q One\",0,[]],\"bad\",[\"q two\",0]],{\"k\":1}])";
        assertEquals(Arrays.asList("q one", "q", "q two"), SuggestionsRestClient.call("q", "fr", "youtube"));
        assertEquals(Arrays.asList("suggestqueries.google.com/complete/search?client=youtube&ds=yt&hl=fr&q=q"), requests);
    }

    @Test
    public void yahooIsAskedOnItsOwnHost() throws Exception {
        body = "[\"x\",[\"xy\"]]";
        assertEquals(Arrays.asList("xy", "x"), SuggestionsRestClient.call("x", "en", "yahoo"));
        assertEquals(Arrays.asList("ff.search.yahoo.com/gossip?output=fxjson&command=x"), requests);
    }

    @Test
    public void unreadableResponseThrowsIOException() {
        body = "<html>busy</html>";
        // A reply that is not the expected JSON gives an IOException for both reply formats,
        // wrapped and unwrapped.
        assertThrows(IOException.class, () -> SuggestionsRestClient.call("x", "en", "google"));
        assertThrows(IOException.class, () -> SuggestionsRestClient.call("x", "en", "youtube"));
    }

    @Test
    public void emptyKeywordGivesEmptyListWithoutRequest() throws Exception {
        assertTrue(SuggestionsRestClient.call("", "en", "google").isEmpty());
        assertTrue(SuggestionsRestClient.call(null, "en", "google").isEmpty());
        // A null or empty keyword returns at once, so the server logs nothing.
        assertTrue(requests.isEmpty());
    }
}
