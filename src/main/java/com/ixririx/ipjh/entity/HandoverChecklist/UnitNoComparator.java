/*
 * Orders units by unit number, split on "-" and compared segment by segment. Two all-digit
 * segments compare as numbers, so "A-2-9" sorts before "A-2-10"; other segments use case-sensitive
 * string order. If every shared segment ties, the unit number with fewer segments sorts first, so
 * "A-2" precedes "A-2-1".
 */
package com.ixririx.ipjh.entity.HandoverChecklist;

import java.util.Comparator;

public class UnitNoComparator implements Comparator<HandoverUnits> {
    @Override
    public int compare(HandoverUnits hcis1, HandoverUnits hcis2) {
        String unitNo1 = hcis1.getUnitNo();
        String unitNo2 = hcis2.getUnitNo();

        String[] parts1 = unitNo1.split("-");
        String[] parts2 = unitNo2.split("-");

        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            if (parts1[i].matches("\\d+") && parts2[i].matches("\\d+")) {
                // A digit run beyond int range makes parseInt throw NumberFormatException out of
                // compare. Equal values such as "01" and "1" tie, and the loop moves on to the
                // next segment.
                int part1 = Integer.parseInt(parts1[i]);
                int part2 = Integer.parseInt(parts2[i]);

                if (part1 != part2) {
                    return Integer.compare(part1, part2);
                }
            } else {
                int result = parts1[i].compareTo(parts2[i]);
                if (result != 0) {
                    return result;
                }
            }
        }
        return Integer.compare(parts1.length, parts2.length);
    }
}
