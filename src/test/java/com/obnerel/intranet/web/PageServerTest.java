/*
 * Drives the page server through Wire as a client would: page requests, page actions, the built-in
 * start, about and search pages, and the checks that decide whether a request is answered at all.
 * Each test starts its own host, registers pages, trees, tiles, actions or search entries in the
 * static API, and reads back the JSON page and the notice of each PagePayload. Registrations
 * outlive the host, so every test uses its own namespaces. Wire.send clears the rate limit before
 * each request; only the device test uses Wire.exchange to let requests count.
 */
package com.obnerel.intranet.web;

import static com.obnerel.intranet.web.Wire.json;
import static com.obnerel.intranet.web.Wire.load;
import static com.obnerel.intranet.web.Wire.one;
import static com.obnerel.intranet.web.Wire.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.device.Device;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.MessengerActionPayload;
import com.obnerel.intranet.network.MessengerRequestPayload;
import com.obnerel.intranet.network.NotesRequestPayload;
import com.obnerel.intranet.network.PageActionPayload;
import com.obnerel.intranet.network.PagePayload;
import com.obnerel.intranet.network.RequestPagePayload;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Page requests, page actions, the search page, device access and the rate limit, over the wire. */
class PageServerTest {
    private Host host;

    @BeforeEach
    void start() {
        host = TestHosts.start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void urlsReachDataPagesProvidersTreesIndexTreesOrNotFoundWithAutoTilesFilled() {
        IntranetApi.registerPage(id("testpage1", "hello"), r -> page("Hello " + r.param("name", "?")));
        // A page tree answers every path below its id and gets the remaining segments from rest().
        IntranetApi.registerPageTree(id("testpage1", "docs"), r -> page("Docs " + r.rest()));
        // A tree registered at "index" serves every path of its namespace.
        IntranetApi.registerPageTree(id("testpage2", "index"), r -> page("Index " + r.rest()));
        IntranetApi.registerTile(new Page.Tile(PageText.literal("Shown tile"), "intranet://testpage1/hello", null, null));
        // A tile whose condition is false must stay off the start page.
        IntranetApi.registerTile(new Page.Tile(PageText.literal("Hidden tile"), "intranet://x", null, null), () -> false);
        // A condition that throws must hide its tile without breaking the start page.
        IntranetApi.registerTile(new Page.Tile(PageText.literal("Broken tile"), "intranet://y", null, null), () -> {
            throw new IllegalStateException("config not loaded");
        });

        PagePayload about = load(host, "", "intranet://ABOUT/");
        assertEquals("intranet://about", about.url());
        assertEquals("About Intranet", title(about));
        assertEquals("", about.notice());
        PagePayload hello = load(host, "", "intranet://testpage1/hello?name=Bob");
        // The query string is kept in the answered URL.
        assertEquals("intranet://testpage1/hello?name=Bob", hello.url());
        assertEquals("Hello Bob", title(hello));
        assertEquals("Docs [a, b]", title(load(host, "", "intranet://testpage1/docs/a/b")));
        // Loading the tree's own id gives an empty rest.
        assertEquals("Docs []", title(load(host, "", "intranet://testpage1/docs")));
        assertEquals("Index [x, y]", title(load(host, "", "intranet://testpage2/x/y")));

        PagePayload missing = load(host, "", "intranet://testpage1/nothing");
        assertEquals("Page not found", title(missing));
        // texts lists the title first and then each block's text, so index 2 is the second block's
        // text, which holds the requested URL.
        assertEquals("intranet://testpage1/nothing", texts(json(missing.page())).get(2));
        // A URL with an unknown scheme is not rewritten and gets the same not-found page.
        PagePayload foreign = load(host, "", "ftp://files/x");
        assertEquals("ftp://files/x", foreign.url());
        assertEquals("ftp://files/x", texts(json(foreign.page())).get(2));

        // The start page's second block holds the tiles.
        JsonObject tiles = json(load(host, "", "intranet://start").page()).getAsJsonArray("blocks").get(1).getAsJsonObject();
        List<String> titles = new ArrayList<>();
        for (JsonElement t : tiles.getAsJsonArray("tiles")) titles.add(t.getAsJsonObject().get("title").toString());
        // Built-in tiles come first, led by About.
        assertEquals("{\"title\":\"About\",\"icon\":\"intranet:textures/gui/icons/info.png\",\"url\":\"intranet://about\"}",
                tiles.getAsJsonArray("tiles").get(0).toString());
        // Registered tiles come after them; the titles are kept as JSON text, hence the quotes.
        assertEquals("\"Shown tile\"", titles.getLast(), titles::toString);
        assertFalse(titles.contains("\"Hidden tile\"") || titles.contains("\"Broken tile\""), titles::toString);
    }

    @Test
    void failingNullAndOversizePagesGetTheirErrorPages() {
        IntranetApi.registerPage(id("testpage3", "boom"), r -> {
            throw new IllegalStateException("boom");
        });
        // A provider that returns null is answered like a missing page, showing the URL.
        IntranetApi.registerPage(id("testpage3", "none"), r -> null);
        // 300,000 characters exceed the size limit, so the page is replaced by a short too_large
        // error page.
        IntranetApi.registerPage(id("testpage3", "huge"), r -> Page.builder(PageText.literal("Huge"))
                .text(PageText.literal("x".repeat(300_000))).build());

        PagePayload boom = load(host, "", "intranet://testpage3/boom");
        assertEquals("{\"translate\":\"intranet.web.error.server\"}", texts(json(boom.page())).getLast());
        PagePayload none = load(host, "", "intranet://testpage3/none");
        assertEquals("intranet://testpage3/none", texts(json(none.page())).get(2));
        PagePayload huge = load(host, "", "intranet://testpage3/huge");
        assertTrue(huge.page().contains("intranet.web.error.too_large") && huge.page().length() < 1000, huge.page());
    }

    @Test
    void actionsGetQueryAndFormMergedAndAnswerByKind() {
        ResourceLocation shop = id("testact1", "shop");
        AtomicReference<Map<String, String>> seen = new AtomicReference<>();
        // Shows the item query parameter, which the reload answer reads.
        IntranetApi.registerPage(shop, r -> page("Shop " + r.param("item", "-")));
        IntranetApi.registerAction(shop, "buy", r -> {
            seen.set(r.query());
            // A tiles block marked auto, to check that the server fills it in action answers too.
            JsonObject auto = new JsonObject();
            auto.addProperty("type", "tiles");
            auto.addProperty("auto", true);
            return switch (r.param("do", "")) {
                case "page" -> new ActionResult(ActionResult.Kind.PAGE, Page.builder(PageText.literal("Bought")).raw(auto).build(),
                        null, PageText.literal("Thanks"), null);
                // The redirect carries notice text, but the test expects it not to be sent.
                case "redirect" -> new ActionResult(ActionResult.Kind.REDIRECT, null, "https://intranet.home/about",
                        PageText.literal("dropped"), "info");
                case "reload" -> ActionResult.reload(PageText.literal("Reloaded"), "success");
                case "boom" -> throw new IllegalStateException("boom");
                default -> ActionResult.message(PageText.literal("Only this"), "warning");
            };
        });
        String url = "intranet://testact1/shop?item=a&qty=1";

        PagePayload page = act(url, "buy", Map.of("qty", "5", "do", "page"));
        // Query and form are merged with the form winning: qty 1 from the URL becomes 5.
        assertEquals(Map.of("item", "a", "qty", "5", "do", "page"), seen.get());
        assertEquals(url, page.url());
        assertEquals("Bought", title(page));
        // The auto tiles block was filled, so the page contains the About tile's link.
        assertTrue(page.page().contains("\"url\":\"intranet://about\""), page.page());
        // A notice given a null kind is sent as info.
        assertEquals("{\"text\":\"Thanks\",\"kind\":\"info\"}", page.notice());

        PagePayload redirect = act(url, "buy", Map.of("do", "redirect"));
        assertEquals("intranet://about", redirect.url());
        assertEquals("About Intranet", title(redirect));
        assertEquals("", redirect.notice());

        PagePayload reload = act(url, "buy", Map.of("do", "reload"));
        // RELOAD renders the page at the action's URL again, which shows item a.
        assertEquals("Shop a", title(reload));
        assertEquals("{\"text\":\"Reloaded\",\"kind\":\"success\"}", reload.notice());

        PagePayload message = act(url, "buy", Map.of());
        // A message answer sends an empty page string and only the notice.
        assertEquals("", message.page());
        assertEquals("{\"text\":\"Only this\",\"kind\":\"warning\"}", message.notice());

        PagePayload boom = act(url, "buy", Map.of("do", "boom"));
        // An action that throws gives the server error notice; an action name that was never
        // registered gives the action error.
        assertEquals("{\"text\":{\"translate\":\"intranet.web.error.server\"},\"kind\":\"error\"}", boom.notice());
        PagePayload unknown = act(url, "sell", Map.of());
        assertEquals("", unknown.page());
        assertEquals("{\"text\":{\"translate\":\"intranet.web.error.action\"},\"kind\":\"error\"}", unknown.notice());
    }

    @Test
    void searchListsSearchableDataPagesAndEntriesWhoseConditionHolds() {
        IntranetApi.registerSearchEntry("intranet://testsearch1/a", PageText.literal("Shown entry"), PageText.literal("Entry text"));
        IntranetApi.registerSearchEntry("intranet://testsearch1/b", PageText.literal("Hidden"), null, () -> false);
        IntranetApi.registerSearchEntry("intranet://testsearch1/c", PageText.literal("Broken"), null, () -> {
            throw new IllegalStateException("config not loaded");
        });

        // %20 is decoded, so the search box block and the results block both carry "Shown it".
        JsonObject page = json(load(host, "", "intranet://search?q=Shown%20it").page());
        assertEquals("{\"type\":\"search\",\"query\":\"Shown it\"}", page.getAsJsonArray("blocks").get(0).toString());
        JsonObject results = page.getAsJsonArray("blocks").get(1).getAsJsonObject();
        assertEquals("Shown it", results.get("query").getAsString());
        Map<String, String> entries = new java.util.LinkedHashMap<>();
        for (JsonElement e : results.getAsJsonArray("entries")) {
            JsonObject o = e.getAsJsonObject();
            entries.put(o.get("url").getAsString(), o.get("title") + " " + o.get("text"));
        }
        // A data page is listed with its title and its block texts; the About entry is checked
        // only by its start.
        assertTrue(entries.get("intranet://about").startsWith("\"About Intranet\" [\"About Intranet\",\"The intranet is"));
        assertEquals("\"Shown entry\" [\"Entry text\"]", entries.get("intranet://testsearch1/a"));
        // The start and not-found pages are left out, as are entries whose condition is false or
        // throws.
        for (String gone : List.of("intranet://start", "intranet://not_found", "intranet://testsearch1/b", "intranet://testsearch1/c")) {
            assertFalse(entries.containsKey(gone), gone);
        }
    }

    @Test
    void noAnswerWithoutTheDeviceAndPastTenRequestsASecond() {
        // The first request is answered, so the silences below come from the device checks.
        assertEquals("About Intranet", title(load(host, "", "intranet://about")));
        // A dead player gets no answer; health is given back before the next case.
        host.player.setHealth(0);
        silent(Wire.COMPUTER);
        host.player.setHealth(20);
        host.player.setSpectator(true);
        silent(Wire.COMPUTER);
        host.player.setSpectator(false);
        // Moves the player to x 9, away from the computer the requests name.
        host.run("tp 9 64 0.5");
        silent(Wire.COMPUTER);
        host.run("tp 1.5 64 0.5");
        // A computer in an unloaded chunk is silent too.
        host.server.overworld().setLoaded(Host.COMPUTER, false);
        silent(Wire.COMPUTER);
        host.server.overworld().setLoaded(Host.COMPUTER, true);
        // Holding a tablet, a request made as a phone is ignored and one made as a tablet is
        // answered.
        host.run("hold tablet");
        silent(Device.handheld(Device.Kind.PHONE));
        assertEquals(1, Wire.send(host, request(Device.handheld(Device.Kind.TABLET))).size());
        // With the computer block gone, computer requests stay silent.
        host.server.overworld().setBlockAndUpdate(Host.COMPUTER, Blocks.AIR.defaultBlockState());
        silent(Wire.COMPUTER);

        host.player.setPos(0.5, 64, 0.5);
        // Clears the window once, then 11 requests go through exchange without a reset: only 10
        // are answered.
        PageServer.forget(host.player.getUUID());
        int answers = 0;
        for (int i = 0; i < 11; i++) answers += Wire.exchange(request(Device.handheld(Device.Kind.TABLET))).size();
        assertEquals(10, answers);
        // After 20 ticks, one second, the window has moved on and a request is answered again.
        host.run("tick 20");
        assertEquals(1, Wire.exchange(request(Device.handheld(Device.Kind.TABLET))).size());
    }

    /** Every request kind from the device goes unanswered. */
    private void silent(Device device) {
        // Page, action, notes and messenger requests; send clears the rate limit first, so the
        // silence cannot come from it.
        for (var payload : List.of(request(device),
                new PageActionPayload(1, device, "", "intranet://about", "x", Map.of()),
                new NotesRequestPayload(1, device, "list", 0, "", ""),
                new MessengerRequestPayload(1, device, "", "", ""),
                new MessengerActionPayload(1, device, "", "a:b", "c", "d", Map.of()))) {
            assertEquals(List.of(), Wire.send(host, payload), payload::toString);
        }
    }

    private static RequestPagePayload request(Device device) {
        return new RequestPagePayload(1, device, "", "intranet://about");
    }

    private PagePayload act(String url, String action, Map<String, String> params) {
        // Request id 7 from the computer with no app scope; the one page answer is returned.
        return one(Wire.send(host, new PageActionPayload(7, Wire.COMPUTER, "", url, action, params)), PagePayload.class);
    }

    private static Page page(String title) {
        return Page.builder(PageText.literal(title)).build();
    }

    /** The page's title and the text of each block, as JSON text or the literal. */
    private static List<String> texts(JsonObject page) {
        List<String> out = new ArrayList<>();
        // A title or text is a literal string or a translation object; the literal is kept as is,
        // the object as JSON text.
        out.add(page.get("title").isJsonPrimitive() ? page.get("title").getAsString() : page.get("title").toString());
        for (JsonElement b : page.getAsJsonArray("blocks")) {
            JsonElement t = b.getAsJsonObject().get("text");
            if (t != null) out.add(t.isJsonPrimitive() ? t.getAsString() : t.toString());
        }
        return out;
    }

    /**
     * Package-visible so AddonApiTest can share it.
     */
    static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
