package smx.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnitsConversionTest {

	@Test
	void decimalPlacesKeepTheResolutionOfTheDefaultUnit() {
		assertEquals(5, UnitsConversion.calculateDecimalPlaces(1.0, 8, 1000.0));
		assertEquals(5, UnitsConversion.calculateDecimalPlaces(1.0, 7, 180.0 / Math.PI));
	}
}
