/*
 * Parses a text spec of integer codes into either a set of discrete values or an inclusive span,
 * and answers membership, floor and ceiling queries on it. parse removes all spaces; a comma then
 * selects DiscreteRange, and otherwise the text is split on hyphens for ContinuousRange. Both
 * subclasses fill the shared min and max, which contains uses as an inclusive bounding test. A
 * query that finds nothing returns NO_MATCH.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Filter;

import java.util.Arrays;

abstract class NumberRange {
    static final int NO_MATCH = -1;
    int min, max;

    static NumberRange parse(String snippet) {
        // Spaces are removed first because Integer.parseInt throws NumberFormatException on text
        // such as " 3".
        String raw = snippet.replace(" ", "");
        if (raw.contains(",")) {
            return new DiscreteRange(raw.split(","));
        }

        // "10-20" splits into ["10","20"]; a bare "7" gives one element, so min and max are both
        // 7.
        return new ContinuousRange(raw.split("-"));
    }

    boolean contains(int itemCode) {
        return itemCode >= min && itemCode <= max;
    }

    abstract boolean matches(int itemCode);

    abstract int floor(int itemCode);

    abstract int ceiling(int itemCode);

    public static class ContinuousRange extends NumberRange {
        ContinuousRange(String[] bounds) {
            min = Integer.parseInt(bounds[0]);
            // The last element is used, not index 1, so a one-element array still gives min equal
            // to max.
            max = Integer.parseInt(bounds[bounds.length - 1]);
        }

        @Override
        boolean matches(int itemCode) {
            return contains(itemCode);
        }

        /**
         * For 10-20, floor(15) is 15, floor(25) is 20 and floor(5) is NO_MATCH.
         */
        @Override
        int floor(int itemCode) {
            // A code above max clamps down to max; only a code below min has no floor.
            return itemCode < min ? NO_MATCH : Math.min(itemCode, max);
        }

        @Override
        int ceiling(int itemCode) {
            // For 10-20, ceiling(5) is 10, ceiling(15) is 15 and ceiling(25) is NO_MATCH.
            return itemCode > max ? NO_MATCH : Math.max(itemCode, min);
        }

        @Override
        public String toString() {
            return "Continuous{"
                    + "min=" + min
                    + ", max=" + max
                    + '}';
        }
    }

    public static class DiscreteRange extends NumberRange {
        private final int[] numbers;

        DiscreteRange(String[] numberStr) {
            numbers = new int[numberStr.length];
            for (int i = 0; i < numberStr.length; i++) {
                // Every comma-separated part must parse as an int; "1,,2" gives an empty part and
                // throws NumberFormatException.
                numbers[i] = Integer.parseInt(numberStr[i]);
            }
            // Sorting lets findFirst return the smallest accepted value and findLast the largest:
            // "5,1,3" becomes [1,3,5], so floor(4) is 3 and ceiling(4) is 5.
            Arrays.sort(numbers);

            min = numbers[0];
            max = numbers[numbers.length - 1];
        }

        private int findFirst(Filter<Integer> filter) {
            for (int i : numbers) {
                if (filter.accept(i)) {
                    return i;
                }
            }

            return NO_MATCH;
        }

        private int findLast(Filter<Integer> filter) {
            // The bound i > NO_MATCH is i > -1, so the loop still checks index 0.
            for (int i = numbers.length - 1; i > NO_MATCH; i--) {
                if (filter.accept(numbers[i])) {
                    return numbers[i];
                }
            }

            return NO_MATCH;
        }

        @Override
        boolean matches(int itemCode) {
            // Unlike contains, this is true only for listed values: for [1,3,5], 2 is inside
            // min..max but does not match.
            return findFirst(new Filter<Integer>() {
                @Override
                public boolean accept(Integer input) {
                    return itemCode == input;
                }
            }) != NO_MATCH;
        }

        @Override
        int floor(int itemCode) {
            return findLast(new Filter<Integer>() {
                @Override
                public boolean accept(Integer input) {
                    return input <= itemCode;
                }
            });
        }

        @Override
        int ceiling(int itemCode) {
            return findFirst(new Filter<Integer>() {
                @Override
                public boolean accept(Integer input) {
                    return itemCode <= input;
                }
            });
        }

        @Override
        public String toString() {
            return "Discrete{"
                    + "range=" + Arrays.toString(numbers)
                    + '}';
        }
    }
}
