package com.lanmeno.log.advisor.spi;

import com.lanmeno.log.advisor.api.Advices;
import com.lanmeno.log.model.api.LogModel;

import org.openide.util.Lookup;

/**
 * SPI used to create an advice from an existing model structure
 */
public interface AdvicesProvider {

	/** @return true when the given modelID can be handled by this implementation */
	boolean canHandle(String modelID);

	/**
	 * Create all the advices
	 *
	 * @param model         that contains all the data from the log file
	 * @param parserLookup  that contains the metadata info from the parser
	 */
	Advices process(LogModel model, Lookup parserLookup);
}
