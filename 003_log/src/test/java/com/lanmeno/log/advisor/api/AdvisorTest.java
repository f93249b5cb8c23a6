/*
 * Tests Advisor through a test-only provider registered for the C4 model ID: on the sample log its
 * advice comes back in the returned lookup, and a model the provider does not handle yields
 * Lookup.EMPTY. Also checks that advices sort by severity and stay stable within a severity.
 */
package com.lanmeno.log.advisor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanmeno.log.advisor.spi.AdvicesProvider;
import com.lanmeno.log.model.api.LogModel;
import com.lanmeno.log.parser.impl.c4.C4_LogParser;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;

class AdvisorTest {

    /** Registered in the tests' META-INF/services; advises on C4 logs only. */
    public static final class C4AdvicesProvider implements AdvicesProvider {
        @Override
        public boolean canHandle(String modelID) {
            return C4_LogParser.MODEL_ID.equals(modelID);
        }

        @Override
        public Advices process(LogModel model, Lookup parserLookup) {
            Advices advices = new Advices();
            // The advice text carries the record count, so asserting "14 records" confirms both
            // that this provider ran and how many records the sample gives.
            advices.add((a, b) -> Optional.of(new Advice(model.getRecords().size() + " records", "none")));
            return advices;
        }
    }

    @Test
    void advicesOfTheProvidersThatHandleTheModel() throws Exception {
        LogModel c4 = C4_LogParser.open(List.of(Path.of(getClass().getResource("/c4/sample.log").toURI())));
        Lookup advices = Advisor.process(c4, c4.getLookup());
        assertEquals("14 records", advices.lookup(Advices.class).get(0).apply(0L, 0L).get().advice);

        // Every call on this proxy returns the string "other", so the model does not identify as a
        // C4 model.
        LogModel other = (LogModel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LogModel.class},
                (proxy, method, args) -> "other");
        assertSame(Lookup.EMPTY, Advisor.process(other, Lookup.EMPTY));
    }

    @Test
    void advicesSortBySeverityAndKeepTheirOrderWithin() {
        // Only c has severity L1 set explicitly; a and b take the two-argument constructor's
        // default. The expected order c, a, b shows L1 sorts first, and Collections.sort being
        // stable keeps a before b.
        Advice a = new Advice("a", "r"), b = new Advice("b", "r"), c = new Advice("c", "r", Advice.Severity.L1, null);
        List<Advice> advices = new ArrayList<>(List.of(a, b, c));
        Collections.sort(advices);
        assertEquals(List.of(c, a, b), advices);
    }
}
