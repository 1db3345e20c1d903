/*
 * Browses and buys from the AE2 shop in the browser of the example desktop, paying from the Money
 * balance. Each test starts a host, sets the player's balance before opening the browser and then
 * drives pages through Desk. Balances are counted in cents: 10,000 is shown as $100.00.
 */
package com.obnerel.intranet.client.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obnerel.intranet.TestHosts;
import com.obnerel.intranet.example.Host;
import com.obnerel.money.api.MoneyAPI;

import net.minecraft.locale.Language;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AE2 shop (mestore.com) in the browser, paid from the Money balance. */
class ShopBrowserTest {
    private Host host;
    private Desk desk;

    @BeforeEach
    void open() {
        host = TestHosts.start();
        // Set before the browser opens, so the first shop page already shows the $100.00 balance.
        MoneyAPI.setBalance(host.player.getUUID(), 10_000);
        desk = new Desk(host).icon("web");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void browsesDepartmentsAndArticlesThroughTilesCardsChipsAndCrumbs() {
        desk.click("AE2 Shop");                                     // the start page's tile
        assertTrue(desk.texts().containsAll(List.of("Departments", "Balance", "$100.00")));
        desk.click("Devices");                                      // a department card
        assertTrue(desk.texts().containsAll(List.of("mestore.com/gruppe/devices", "Quantity per click", "item.ae2.drive")));
        desk.click("Cables");                                       // a department chip
        assertTrue(desk.texts().containsAll(List.of("mestore.com/gruppe/cables", "item.ae2.fluix_glass_cable")));
        desk.click("AE2 Shop");                                     // the breadcrumb
        assertTrue(desk.shows("Departments"));
        // END scrolls to the bottom of the page, where the popular cards are.
        desk.key("END").click("item.ae2.drive");                    // a popular card
        assertTrue(desk.texts().containsAll(List.of("mestore.com/artikel/ae2/drive", "Made by", "$26.30", "Buy")));
    }

    @Test
    void buysWithTheBalanceAndRefusesWhenMoneyIsShort() {
        desk.go("mestore.com/artikel/ae2/drive");
        // The plus button raises the quantity from 1 to 2, so the purchase costs 2 × $26.30 =
        // $52.60.
        desk.click("+").click("Buy");
        // The balance drops from 10,000 to 4,740 cents, shown as $47.40.
        assertTrue(desk.texts().containsAll(List.of("Bought 2× item.ae2.drive for $52.60.", "$47.40")), desk.texts()::toString);
        assertEquals(List.of("balance 4740", "item 2 ae2:drive"), host.run("inv"));
        MoneyAPI.setBalance(host.player.getUUID(), 1_000);
        desk.click("Buy");
        // At 1,000 cents ($10.00) a single drive at $26.30 is too dear, so the purchase is refused
        // and nothing changes.
        assertTrue(desk.shows("Not enough money: this costs $26.30."));   // the reloaded page asks 1 again
        assertEquals(List.of("balance 1000", "item 2 ae2:drive"), host.run("inv"));
    }

    @Test
    void searchFindsArticlesByTheirNameInTheClientsLanguage() {
        Language english = Language.getInstance();
        // The language data is copied into a new map, so the German name can be added without
        // changing the language that is restored afterwards.
        Map<String, String> table = new HashMap<>(english.getLanguageData());
        table.put("item.ae2.drive", "ME-Laufwerk");
        Language.inject(Language.of(table));
        try {
            desk.go("mestore.com").click("Search cells, cables, terminals ...").type("laufwerk").key("ENTER");
            // The search payload sent to the server carries the matching item drive, found under
            // its German name in the client's language.
            assertTrue(desk.out.stream().anyMatch(l -> l.contains("url=intranet://ae2/suche?q=laufwerk&ai=drive,")), desk.out::toString);
            assertTrue(desk.texts().containsAll(List.of("ME-Laufwerk", "Buy")), desk.texts()::toString);
        } finally {
            // Restored whatever the checks did, so later tests see the original names again.
            Language.inject(english);
        }
    }
}
