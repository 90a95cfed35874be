/*
 * Checks that generateFacilityUser only ever returns keys of the weight dictionary. Keys 3 and 5
 * have weights 2 and 1, and 300 calls with different arguments must between them yield both keys
 * and nothing else.
 */
package com.velvovan.prettytemplate;

import static org.junit.Assert.assertEquals;

import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PrettyFacilityUserGeneratorTest {

	@Test
	public void theWeightedPickAlwaysNamesAUserOfTheDictionary() {
		NSMutableDictionary weights = new NSMutableDictionary();
		weights.setObject(new NSNumber(2), "3");
		weights.setObject(new NSNumber(1), "5");
		PrettyFacilityUserGenerator generator = new PrettyFacilityUserGenerator();
		generator.setDnaIDDict(weights);
		// The maximum is the sum of the weights, 2 + 1 = 3.
		generator.setMaxWeight(3);
		Set<Integer> picked = new HashSet<Integer>();
		// Set equality fails if either key is never drawn or if any other value, such as -1,
		// appears.
		for (int i = 0; i < 300; i++) {
			picked.add(generator.generateFacilityUser(i));
		}
		// a draw of the full weight (3) used to match no range and give -1
		assertEquals(Set.of(3, 5), picked);
	}
}
