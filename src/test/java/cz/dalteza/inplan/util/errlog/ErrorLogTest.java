package cz.dalteza.inplan.util.errlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.util.Localizer;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ErrorLogTest {

    @BeforeAll
    static void loadBundles() {
        // Messages are read from this bundle, so it must be loaded before any item's message is
        // built.
        Localizer.addResourceBundle("ptqi.Messages");
    }

    @Test
    void itemsKeepOrderLevelFollowsPriorityAndMessageHasTheValues() {
        ErrorLog log = new ErrorLog();
        // Arguments are priority, message key, then alternating names and values; priority 2 gives
        // ERROR, 1 and 0 give WARNING.
        log.add(1, "plan.cannot_plan", "gor", "TABLE:0");
        log.add(2, "cr.invalid_qty", "cr_name", "CR7", "qty", -1.0);
        log.add(0, "no.such.key", "x", 1);

        List<ErrorLogItem> items = Lists.newArrayList(log);
        assertEquals(List.of("plan.cannot_plan", "cr.invalid_qty", "no.such.key"),
                items.stream().map(ErrorLogItem::getMessageKey).toList());
        assertEquals(List.of(ErrorLogItem.Level.WARNING, ErrorLogItem.Level.ERROR, ErrorLogItem.Level.WARNING),
                items.stream().map(ErrorLogItem::getLevel).toList());
        assertEquals("Manufacturing order TABLE:0 cannot be planned.", items.get(0).getMessage());
        assertEquals("Customer request CR7 has an invalid quantity -1.0.", items.get(1).getMessage());
        // A key missing from the bundles yields the key itself as the message.
        assertEquals("no.such.key", items.get(2).getMessage());
    }

    @Test
    void namesAndValuesMustPair() {
        // A name without a value is rejected.
        assertThrows(IllegalArgumentException.class, () -> new ErrorLog().add(1, "plan.cannot_plan", "gor"));
    }
}
