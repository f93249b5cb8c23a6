/*
 * Collects advices from every AdvicesProvider in the default Lookup whose canHandle accepts the
 * model's ID. The results are merged into one Advices list.
 */
package com.lanmeno.log.advisor.api;

import com.lanmeno.log.advisor.spi.AdvicesProvider;
import com.lanmeno.log.model.api.LogModel;

import java.util.Collection;

import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

public final class Advisor {

	/** Run individual {@link AdvicesProvider} to collect the list of advices from different modules */
	public static Lookup process(LogModel model, Lookup parserLookup) {
		Collection<? extends AdvicesProvider> providers = Lookup.getDefault().lookupAll(AdvicesProvider.class);
		Advices advices = new Advices();
		providers.stream()
				.filter(p -> p.canHandle(model.getModelID()))
				.map(p -> p.process(model, parserLookup))
				.flatMap(Collection::stream)
				.forEach(advices::add);
		// Gives Lookup.EMPTY when nothing was contributed; otherwise the lookup holds the single
		// Advices list as one instance.
		return advices.isEmpty() ? Lookup.EMPTY : Lookups.fixed(advices);
	}
}
