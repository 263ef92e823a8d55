/*
 * Checks value equality of measurement setup objects without any device. A filter or trigger
 * equals another of the same class, and an IntervalTrigger must also have the same interval; each
 * differs from other classes and from null. VideoCfg compares by its constructor values, and equal
 * configurations give equal hash codes.
 */
package smx.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MeasureSetupEqualityTest {

	@Test
	void filtersAndTriggersMatchOnTypeAndValue() {
		ContinueTrigger everyHalfSecond = new IntervalTrigger(0.5);
		assertTrue(everyHalfSecond.equals(new IntervalTrigger(0.5)));
		assertFalse(everyHalfSecond.equals(new IntervalTrigger(0.004)));
		assertFalse(everyHalfSecond.equals(new ExternalContinueTrigger()));
		assertFalse(everyHalfSecond.equals((ContinueTrigger) null));

		ContinueTrigger external = new ExternalContinueTrigger();
		assertTrue(external.equals(new ExternalContinueTrigger()));
		assertFalse(external.equals(everyHalfSecond));

		StartTrigger externalStart = new ExternalStartTrigger();
		assertTrue(externalStart.equals(new ExternalStartTrigger()));
		assertFalse(externalStart.equals(new NullStartTrigger()));

		Filter interpolation = new InterpolationFilter();
		assertTrue(interpolation.equals(new InterpolationFilter()));
		assertFalse(interpolation.equals(new NullFilter()));
		assertFalse(interpolation.equals((Filter) null));
	}

	@Test
	void videoCfgComparesByValue() {
		VideoCfg cfg = new VideoCfg(10, 640, 480, 1);
		assertEquals(new VideoCfg(10, 640, 480, 1), cfg);
		assertEquals(new VideoCfg(10, 640, 480, 1).hashCode(), cfg.hashCode());
		// Changing only the last value, or only the first, breaks equality, so both values take
		// part in it.
		assertNotEquals(new VideoCfg(10, 640, 480, 2), cfg);
		assertNotEquals(new VideoCfg(15, 640, 480, 1), cfg);
		assertFalse(cfg.equals(null));
	}
}
