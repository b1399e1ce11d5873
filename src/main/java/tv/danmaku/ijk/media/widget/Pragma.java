/*
 * Holds one compile-time flag, ENABLE_VERBOSE, set to true; as a static final boolean it is
 * inlined wherever it is read.
 */
package tv.danmaku.ijk.media.widget;

import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;

@ClassMetadata(clazz = 4164232379181533119L, container = 4164232379181533119L, user = true)
public class Pragma {
    @FieldMetadata(field = -2598935008085935995L)
    public static final boolean ENABLE_VERBOSE = true;

    @MethodMetadata(method = 263414912321003256L)
    public Pragma() {
    }
}
