// Stand-in for the support library's ContextCompat (not served by Maven Central): the one call
// the code makes, handed on to the platform.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        // Context.getColor needs API 23; the support library falls back below that, this stub does
        // not.
        return context.getColor(id);
    }
}
