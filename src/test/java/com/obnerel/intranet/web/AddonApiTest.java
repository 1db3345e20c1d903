/*
 * Tests what addons register besides plain pages: apps whose sections limit which pages and
 * actions a request in their scope may reach, and domains that map host names onto namespaces.
 * Pages, actions and apps go into the static registries before TestHosts.start, and answers are
 * read back through Wire. The registries are shared across tests, so each test uses its own
 * namespaces and filters by them when it reads a whole registry.
 */
package com.obnerel.intranet.web;

import static com.obnerel.intranet.web.PageServerTest.id;
import static com.obnerel.intranet.web.Wire.load;
import static com.obnerel.intranet.web.Wire.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.api.ActionResult;
import com.obnerel.intranet.api.IntranetApi;
import com.obnerel.intranet.api.IntranetApp;
import com.obnerel.intranet.api.Page;
import com.obnerel.intranet.api.PageText;
import com.obnerel.intranet.app.AppRegistry;
import com.obnerel.intranet.example.Host;
import com.obnerel.intranet.network.DomainsPayload;
import com.obnerel.intranet.network.PageActionPayload;
import com.obnerel.intranet.network.PagePayload;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.StandInNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What addons add besides plain pages: apps with their page scope, and domains. */
class AddonApiTest {
    /**
     * One fixed look for every test app; its values are not checked.
     */
    private static final IntranetApp.Look LOOK = new IntranetApp.Look(true, 0xFF000000, 0xFF202020, 0xFF3080FF);
    private Host host;

    @AfterEach
    void stop() {
        // The app registration test never starts a host.
        if (host != null) host.stop();
    }

    @Test
    void appPagesAnswerOnlyInTheAppsScopeAndForeignSectionsAreDropped() {
        for (String path : List.of("home", "home/deep", "homely", "free")) {
            IntranetApi.registerPage(id("testapp1", path), r -> page("App " + path));
        }
        IntranetApi.registerPage(id("testapp1x", "page"), r -> page("Foreign"));
        IntranetApi.registerAction(id("testapp1", "home"), "go", r -> ActionResult.message(PageText.literal("went"), null));
        // The "other" section points into another namespace and is dropped, while the messenger
        // section may point elsewhere and becomes the app's messenger.
        IntranetApp app = AppRegistry.register(app("testapp1:app",
                section("home", IntranetApp.Kind.PAGE, "testapp1:home"),
                section("other", IntranetApp.Kind.PAGE, "testapp1x:page"),
                section("chat", IntranetApp.Kind.MESSENGER, "testapp1x:chat")));
        assertEquals(List.of("home", "chat"), app.sections().stream().map(IntranetApp.Section::id).toList());
        assertEquals(id("testapp1x", "chat"), app.messenger());
        host = TestHosts.start();

        String scope = "testapp1:app";
        // In the app's scope the home section answers for itself and the paths below it.
        assertEquals("App home", title(load(host, scope, "intranet://testapp1/home")));
        assertEquals("App home/deep", title(load(host, scope, "intranet://testapp1/home/deep")));
        // Without a scope, pages of an app's section are not served.
        assertEquals("Page not found", title(load(host, "", "intranet://testapp1/home")));
        assertEquals("Page not found", title(load(host, "", "intranet://testapp1/home/deep")));
        // homely only shares the prefix "home", so it is outside the section and answers in the
        // browser instead.
        assertEquals("Page not found", title(load(host, scope, "intranet://testapp1/homely")));
        assertEquals("App homely", title(load(host, "", "intranet://testapp1/homely")));
        assertEquals("Foreign", title(load(host, "", "intranet://testapp1x/page")));
        // A page of another namespace answers in the browser but not inside the app.
        assertEquals("Page not found", title(load(host, scope, "intranet://testapp1x/page")));
        // Actions follow the same scope: "go" runs in the app and gives the action error in the
        // browser.
        assertEquals("{\"text\":\"went\",\"kind\":\"info\"}", go(scope).notice());
        assertEquals("{\"text\":{\"translate\":\"intranet.web.error.action\"},\"kind\":\"error\"}", go("").notice());
    }

    @Test
    void appRegistrationRefusesEmptyDuplicateAndTakenMessengerApps() {
        // An app left with no section after foreign pages are dropped is not registered, and
        // register returns null.
        assertNull(AppRegistry.register(app("testapp2:empty", section("x", IntranetApp.Kind.PAGE, "testapp2x:page"))));
        AppRegistry.register(app("testapp2:one", section("chat", IntranetApp.Kind.MESSENGER, "testapp2:chat")));
        assertThrows(IllegalStateException.class,
                () -> AppRegistry.register(app("testapp2:one", section("home", IntranetApp.Kind.PAGE, "testapp2:home"))));
        // An app claiming a messenger another app already has is refused too.
        assertThrows(IllegalStateException.class,
                () -> AppRegistry.register(app("testapp2:two", section("chat", IntranetApp.Kind.MESSENGER, "testapp2:chat"))));
        // Only the first testapp2 app remains; the prefix filter ignores apps from other tests.
        assertEquals(List.of("testapp2:one"), AppRegistry.apps().stream().map(a -> a.id().toString())
                .filter(s -> s.startsWith("testapp2")).toList());
    }

    @Test
    void domainsReachThePlayerAtLoginAndLeadToTheirNamespace() {
        // Registered with a leading space, capitals and www; the synced map holds it as
        // shop.testdom1.com.
        Domains.register(" WWW.Shop.Testdom1.com", "testdom1");
        // A name without a dot and a namespace with capitals and a space are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Domains.register("testdom1", "testdom1"));
        assertThrows(IllegalArgumentException.class, () -> Domains.register("bad.testdom1.com", "Bad NS"));
        IntranetApi.registerPage(id("testdom1", "index"), r -> page("Dom home"));
        IntranetApi.registerPage(id("testdom1", "items"), r -> page("Items " + r.param("x", "")));
        host = TestHosts.start();

        // The first DomainsPayload sent to this player at login is taken.
        Map<String, String> synced = StandInNetwork.SENT.stream().filter(s -> s.toClient() && s.target() == host.player)
                .map(StandInNetwork.Sent::payload).filter(DomainsPayload.class::isInstance)
                .map(p -> ((DomainsPayload) p).domains()).findFirst().orElseThrow();
        assertEquals(Domains.registered(), synced);
        assertEquals("testdom1", synced.get("shop.testdom1.com"));
        // The built-in intranet.home domain is in the map too.
        assertEquals("intranet", synced.get("intranet.home"));

        PagePayload items = load(host, "", "shop.testdom1.com/items?x=1");
        assertEquals("intranet://testdom1/items?x=1", items.url());
        assertEquals("Items 1", title(items));
        // Scheme, case, www and the trailing slash are ignored, and the bare domain leads to the
        // namespace's index page.
        PagePayload home = load(host, "", "HTTPS://www.shop.TESTDOM1.com/");
        assertEquals("intranet://testdom1", home.url());
        assertEquals("Dom home", title(home));
        assertEquals("About Intranet", title(load(host, "", "http://intranet.home/about")));
        // display turns the intranet URL back into its domain form.
        assertEquals("shop.testdom1.com/items?x=1", IntranetUrl.display(items.url()));
    }

    private PagePayload go(String scope) {
        // Request id 3 from the computer in the given scope; send clears the rate limit first.
        return Wire.one(Wire.send(host, new PageActionPayload(3, Wire.COMPUTER, scope, "intranet://testapp1/home", "go", Map.of())),
                PagePayload.class);
    }

    private static IntranetApp app(String id, IntranetApp.Section... sections) {
        // Label equal to the id, the info icon, the shared look and null as the last argument.
        return new IntranetApp(ResourceLocation.parse(id), PageText.literal(id),
                id("intranet", "textures/gui/icons/info.png"), LOOK, List.of(sections), null);
    }

    private static IntranetApp.Section section(String id, IntranetApp.Kind kind, String target) {
        return new IntranetApp.Section(id, PageText.literal(id), kind, ResourceLocation.parse(target));
    }

    private static Page page(String title) {
        return Page.builder(PageText.literal(title)).build();
    }
}
