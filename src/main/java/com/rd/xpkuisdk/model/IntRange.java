/*
 * A pair of integer start and end values whose length is end minus start: 100 to 250 gives 150,
 * and reversed bounds give a negative value.
 */
package com.rd.xpkuisdk.model;

public class IntRange {

    private int start;

    public int getStart() {
        return start;
    }

    /**
     * @return the end
     */
    public int getEnd() {
        return end;
    }

    private int end;

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getLength() {
        return (end - start);
    }

}
