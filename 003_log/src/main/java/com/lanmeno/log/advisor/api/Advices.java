/*
 * A list of functions, each taking two Long values and possibly producing an Advice.
 */
package com.lanmeno.log.advisor.api;

import java.util.ArrayList;
import java.util.Optional;
import java.util.function.BiFunction;

public final class Advices extends ArrayList<BiFunction<Long, Long, Optional<Advice>>> {}
