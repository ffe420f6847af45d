// Stand-in for the device's image decoder on one point: Robolectric's legacy BitmapFactory reports
// the image type (outMimeType) when it decodes a stream but not a byte array, as the device does for
// both. This shadow decodes a byte array as a stream, so the type is reported; all else is
// Robolectric's. Tests use it through @Config(shadows = ShadowBitmapFactoryMimeType.class).
package vip.artpanda.android.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowBitmapFactoryMimeType extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        return BitmapFactory.decodeStream(new ByteArrayInputStream(data, offset, length), null, options);
    }
}
