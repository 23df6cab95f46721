package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

final class Util {
    private Util() {}

    /**
     * A view holder for a size given in dp, converted to the Activity's pixels.
     */
    static AdfurikunViewHolder createViewHolder(Activity activity, int width, int height) {
        float density = activity.getResources().getDisplayMetrics().density;
        // The cast truncates: 101 dp at density 1.5 is 151.5, giving 151 px.
        return new AdfurikunViewHolder((int) (width * density), (int) (height * density));
    }
}
