package com.sydavel.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libmutils' licence and signature values keep the checks closed (without the library they would pass). */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

    @Test
    public void signatureAndLicenceChecksRefuse() {
        assertNotEquals(String.valueOf(NativeUtils.safeLong()), NativeUtils.safeString());
        assertFalse(NativeUtils.safeBoolean(NativeUtils.safeInt()));
    }
}
