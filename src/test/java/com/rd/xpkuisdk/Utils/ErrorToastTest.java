package com.rd.xpkuisdk.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorToastTest {

    @Test
    public void rotationSnapsToQuartersOnlyPastTheBorderMargin() {
        assertEquals(0, ErrorToast.smoothRotation(350, -1));
        assertEquals(90, ErrorToast.smoothRotation(100, -1));
        assertEquals(0, ErrorToast.smoothRotation(50, 0));
        assertEquals(90, ErrorToast.smoothRotation(60, 0));
        assertEquals(270, ErrorToast.smoothRotation(300, 0));
        assertEquals(270, ErrorToast.smoothRotation(320, 270));
        assertEquals(0, ErrorToast.smoothRotation(330, 270));
    }
}
