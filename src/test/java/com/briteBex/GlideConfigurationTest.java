/*
 * Checks that the Glide singleton built for the test application prefers ARGB_8888 decoding,
 * reading the value through reflection.
 */
package com.briteBex;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideFromManifestDecodesArgb8888() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// Glide 3 keeps the builder's decode format in a field with no public getter.
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		// setAccessible is needed because the field is private; get then returns the stored
		// DecodeFormat.
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
	}
}
