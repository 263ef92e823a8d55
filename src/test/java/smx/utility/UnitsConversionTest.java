package smx.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UnitsConversionTest {

	@Test
	void decimalPlacesKeepTheResolutionOfTheDefaultUnit() {
		// 1e-8 in the default unit times 1000 is 1e-5, which needs five places.
		assertEquals(5, UnitsConversion.calculateDecimalPlaces(1.0, 8, 1000.0));
		// 1e-7 rad is 5.7e-6 degrees: six places keep it
		assertEquals(6, UnitsConversion.calculateDecimalPlaces(1.0, 7, 180.0 / Math.PI));
	}
}
