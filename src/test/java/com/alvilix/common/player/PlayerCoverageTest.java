/*
 * Checks PlayerCoverage, which splits a time range into count segments and marks the segment a
 * complete point falls in. For a short range it marks scale segments per point. Out-of-range
 * points and reversed ranges are refused with false.
 */
package com.alvilix.common.player;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerCoverageTest {
    @Test
    public void completePointsMarkSegmentsOfTheRange() {
        PlayerCoverage coverage = new PlayerCoverage(100);
        assertTrue(coverage.setRanger(0, 600000));
        assertTrue(coverage.setCompletePoint(300000));
        // With range 600000 split into 100 segments of 6000, point 300000 lands in segment 50. One
        // marked segment out of 100 is 1 percent.
        assertEquals(1, coverage.getPercent());
        assertTrue(coverage.isCompleted(50));
        assertFalse(coverage.setCompletePoint(700000));
        assertFalse(coverage.setRanger(10, 5));
    }

    @Test
    public void shortClipsMarkExtraSegmentsByScale() {
        PlayerCoverage coverage = new PlayerCoverage(100);
        coverage.setRanger(0, 90000);
        // The 90000 range is far shorter than 600000 and gets scale 4, so one point marks four
        // segments, which is 4 percent of 100.
        assertEquals(4, coverage.scale);
        coverage.setCompletePoint(45000);
        assertEquals(4, coverage.getPercent());
    }

    @Test
    public void pointsLateInTheRangeMarkSegmentsUpToCount() {
        PlayerCoverage coverage = new PlayerCoverage(150);
        coverage.setRanger(0, 600000);
        coverage.setCompletePoint(500000);
        // 150 segments over 600000 gives 4000 per segment, and 500000 / 4000 is segment 125.
        assertTrue(coverage.isCompleted(125));

        PlayerCoverage shortClip = new PlayerCoverage(50);
        shortClip.setRanger(0, 90000);
        shortClip.setCompletePoint(90000);
        // only segment 49, bit 1 of the ninth group
        assertEquals("aaaaaaaac", shortClip.getString());
    }
}
